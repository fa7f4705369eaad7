// Stand-in for webview_flutter's instance manager: the native objects Dart knows, by identifier.
package webview;

import java.util.IdentityHashMap;
import java.util.Map;

public final class InstanceManager {
    public final Map<Object, Long> identifiers = new IdentityHashMap<>();

    public boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }
}
