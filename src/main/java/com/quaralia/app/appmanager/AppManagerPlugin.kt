package com.quaralia.app.appmanager

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.quaralia.app.RendererGone
import com.quaralia.app.health.DeviceScan
import org.json.JSONObject

/** The app's own facts for the page: the last renderer loss and the device inventory. */
@CapacitorPlugin(name = "AppManager")
class AppManagerPlugin : Plugin() {

    /** The report of the last renderer loss, once; null after that. */
    @PluginMethod
    fun rendererGone(call: PluginCall) {
        call.resolve(JSObject().put("report", RendererGone.take(context) ?: JSONObject.NULL))
    }

    @PluginMethod
    fun deviceScan(call: PluginCall) {
        call.resolve(JSObject(DeviceScan.read(context).toString()))
    }
}
