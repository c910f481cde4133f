// Stand-in for Capacitor's Bridge (Capacitor's Android library is not served here): shows the app's
// layout, creates the registered plugins, forwards the WebView's events to the listeners, loads the
// start page, takes the page's calls (postMessage) and hands the page its answers and events.
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each page call on the main thread, unlike Capacitor's Bridge, which runs plugin methods on
 * its own background handler thread. It only loads START_URL, with no local server behind it to
 * answer from the app's assets as Capacitor's does.
 */
public class Bridge {
    /** The page the app starts on. */
    public static final String START_URL = "https://localhost/";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses, List<WebViewListener> listeners) {
        this.activity = activity;
        String pkg = activity.getPackageName();
        activity.setContentView(activity.getResources().getIdentifier("capacitor_bridge_layout_main", "layout", pkg));
        webView = activity.findViewById(activity.getResources().getIdentifier("webview", "id", pkg));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean handled = false;
                for (WebViewListener listener : listeners) handled |= listener.onRenderProcessGone(view, detail);
                return handled;
            }
        });
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                PluginHandle handle = new PluginHandle(this, pluginClass);
                plugins.put(handle.getId(), handle);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + pluginClass.getName() + " could not be created", e);
            }
        }
        webView.loadUrl(START_URL);
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public PluginHandle getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /** What the page's script posts: {callbackId, pluginId, methodName, options}. */
    @JavascriptInterface
    public void postMessage(String message) {
        handler.post(() -> {
            try {
                JSONObject m = new JSONObject(message);
                JSONObject options = m.optJSONObject("options");
                PluginCall call = new PluginCall(this, m.optString("callbackId"), m.getString("pluginId"),
                    m.getString("methodName"), new JSObject(options == null ? "{}" : options.toString()));
                PluginHandle handle = plugins.get(m.getString("pluginId"));
                if (handle == null) call.reject(m.getString("pluginId") + " plugin is not implemented");
                else handle.invoke(call);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Not a plugin call: " + message, e);
            }
        });
    }

    /** The one way to the page: answers and events, in order. */
    void toPage(JSObject message) {
        webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null);
    }

    void onStart() {
        for (PluginHandle h : plugins.values()) h.getInstance().handleOnStart();
    }

    void onStop() {
        for (PluginHandle h : plugins.values()) h.getInstance().handleOnStop();
    }

    void onDestroy() {
        for (PluginHandle h : plugins.values()) h.getInstance().handleOnDestroy();
    }

    public static class Builder {
        private final Activity activity;
        private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
        private final List<WebViewListener> listeners = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addPlugin(Class<? extends Plugin> plugin) {
            plugins.add(plugin);
            return this;
        }

        public Builder addWebViewListener(WebViewListener listener) {
            listeners.add(listener);
            return this;
        }

        public Bridge create() {
            return new Bridge(activity, plugins, listeners);
        }
    }
}
