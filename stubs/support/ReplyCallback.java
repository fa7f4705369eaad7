// Stand-in for webview_flutter's reply callback: only which callback (selector) it answers for.
package support;

public final class ReplyCallback {
    public final int selector;

    public ReplyCallback(int selector) {
        this.selector = selector;
    }
}
