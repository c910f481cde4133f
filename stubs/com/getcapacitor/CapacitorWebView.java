// Stand-in for Capacitor's CapacitorWebView (Capacitor's Android library is not served here). All that
// the page is handed passes through evaluateJavascript, where a caller may watch it.
package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CapacitorWebView extends WebView {
    /** Hear every script handed to the page, by any WebView of the app. */
    public static final List<ValueCallback<String>> WATCHERS = new CopyOnWriteArrayList<>();

    public CapacitorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        for (ValueCallback<String> watcher : WATCHERS) watcher.onReceiveValue(script);
    }
}
