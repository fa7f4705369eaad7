// Stand-in for webview_flutter's WebViewClient API: the registrar its callbacks go through.
package webview;

import support.ProxyRegistrar;

public final class WebViewClientApi {
    public final ProxyRegistrar registrar;

    public WebViewClientApi(ProxyRegistrar registrar) {
        this.registrar = registrar;
    }
}
