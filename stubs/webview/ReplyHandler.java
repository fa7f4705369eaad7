// Stand-in for webview_flutter's reply handler: what Dart's answer to a sent message goes to.
package webview;

import support.ReplyCallback;

public final class ReplyHandler {
    public final ReplyCallback callback;
    public final int selector;

    public ReplyHandler(ReplyCallback callback, int selector) {
        this.callback = callback;
        this.selector = selector;
    }
}
