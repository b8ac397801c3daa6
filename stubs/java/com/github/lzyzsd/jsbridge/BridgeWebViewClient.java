/*
 * Stand-in for the JsBridge library's web view client: a plain WebViewClient made for a
 * BridgeWebView (callers override onPageFinished and call super). The page provides its own
 * bridge object (see BridgeWebView), so nothing is injected into it.
 */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(BridgeWebView webView) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
