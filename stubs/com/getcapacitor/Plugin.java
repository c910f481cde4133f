// Stand-in for Capacitor's Plugin (Capacitor's Android library is not served here): a native plugin
// of the bridge, with its events to the page and the activity's lifecycle.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {
    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public String getPluginId() {
        return getClass().getAnnotation(CapacitorPlugin.class).name();
    }

    /** Called once the plugin is created and joined to the bridge. */
    public void load() {}

    /** Hands an event to the page's listeners of this plugin. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.toPage(new JSObject().put("pluginId", getPluginId()).put("eventName", eventName).put("data", data));
    }

    protected void handleOnStart() {}

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}
}
