/*
 * Stand-in for Capacitor's Bridge (its runtime is not served here): only what the app calls, the
 * WebView that hosts the page.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
  private final WebView webView;

  Bridge(WebView webView) {
    this.webView = webView;
  }

  public WebView getWebView() {
    return webView;
  }
}
