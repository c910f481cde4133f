// Stand-in for Capacitor's PluginCall (Capacitor's Android library is not served here): one call of
// the page, its options and its answer.
package com.getcapacitor;

/**
 * Reads only strings, booleans and doubles from the options, whereas Capacitor's PluginCall also
 * has getInt, getObject and getArray, and a reject overload with an error code.
 */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public Double getDouble(String name) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public void resolve(JSObject result) {
        answer(true, "data", result);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        answer(false, "error", new JSObject().put("message", message));
    }

    private void answer(boolean success, String key, JSObject value) {
        bridge.toPage(new JSObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("success", success)
            .put(key, value));
    }
}
