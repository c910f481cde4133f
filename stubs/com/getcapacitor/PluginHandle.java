// Stand-in for Capacitor's PluginHandle (Capacitor's Android library is not served here): one plugin
// instance of the bridge and its page methods.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * An unknown method name is rejected to the page here, whereas Capacitor's PluginHandle throws
 * InvalidPluginMethodException for it.
 */
public class PluginHandle {
    private final Plugin instance;
    private final String id;
    private final Map<String, Method> methods = new HashMap<>();

    PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        id = pluginClass.getAnnotation(CapacitorPlugin.class).name();
        for (Method m : pluginClass.getMethods()) {
            if (m.isAnnotationPresent(PluginMethod.class)) methods.put(m.getName(), m);
        }
        instance = pluginClass.getDeclaredConstructor().newInstance();
        instance.setBridge(bridge);
        instance.load();
    }

    public String getId() {
        return id;
    }

    public Plugin getInstance() {
        return instance;
    }

    void invoke(PluginCall call) {
        Method m = methods.get(call.getMethodName());
        if (m == null) {
            call.reject("Method " + call.getMethodName() + " not implemented by " + id);
            return;
        }
        try {
            m.invoke(instance, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }
}
