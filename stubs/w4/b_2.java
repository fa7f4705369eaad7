// Stand-in for a plugin holding its event sink: k0 is null until Dart listens.
package w4;

import io.flutter.plugin.common.EventChannel;

public final class b_2 {
    public EventChannel.EventSink k0;
}
