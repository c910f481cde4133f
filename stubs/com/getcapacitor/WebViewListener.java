// Stand-in for Capacitor's WebViewListener (Capacitor's Android library is not served here): hears
// the WebView's events that the bridge forwards.
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public abstract class WebViewListener {
    /** True when the listener handled the loss of the renderer. */
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        return false;
    }
}
