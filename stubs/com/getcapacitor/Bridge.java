// Stand-in for Capacitor's Bridge, which Maven Central does not serve: it only holds the
// activity's WebView. The web app's plugins and loading are not part of this repository.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
