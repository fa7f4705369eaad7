// Stand-in for webview_flutter's native WebViewClient: the API that reports its events to Dart.
package webview;

public final class WebViewClientImpl {
    public final WebViewClientApi api;

    public WebViewClientImpl(WebViewClientApi api) {
        this.api = api;
    }
}
