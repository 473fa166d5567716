package com.w2.libraries.chrome.views;

import android.webkit.WebViewClient;

/**
 * WebViewClient of the video WebView (used with VideoWebChromeClient): with a client set, pages and the links
 * followed inside them load in the WebView instead of the browser. Callers override onReceivedError.
 */
public class VideoWebViewClient extends WebViewClient {
}
