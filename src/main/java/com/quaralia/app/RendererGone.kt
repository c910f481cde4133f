/*
 * Keeps one report of the last renderer loss in private shared preferences. save writes it with
 * device, memory and WebView details, and take returns it as a JSObject and then clears it. save
 * reads the stored count before writing, so repeated losses add up until a take clears the store
 * and the count starts again at 1.
 */
package com.quaralia.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.getcapacitor.JSObject

/**
 * The memory of the last time the page's renderer went away: saved when
 * it happens, handed to the page once at the next opening.
 */
object RendererGone {

    private const val PREFS = "aps_renderer_gone"
    /**
     * One mebibyte in bytes, so 3,221,225,472 bytes of memory is stored as 3072.
     */
    private const val MIB = 1L shl 20

    fun save(ctx: Context, didCrash: Boolean, priority: Int, playerActive: Boolean) {
        try {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val mem = ActivityManager.MemoryInfo()
            (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mem)
            p.edit()
                .putLong("at", System.currentTimeMillis())
                .putBoolean("didCrash", didCrash)
                .putInt("priority", priority)
                .putBoolean("playerActive", playerActive)
                .putString("model", (Build.MANUFACTURER + " " + Build.MODEL).take(80))
                .putInt("sdk", Build.VERSION.SDK_INT)
                .putLong("totalMemMb", mem.totalMem / MIB)
                .putLong("availMemMb", mem.availMem / MIB)
                .putBoolean("lowMemory", mem.lowMemory)
                .putString("webView", webViewVersion())
                .putInt("count", p.getInt("count", 0) + 1)
                .commit() // written synchronously
        } catch (_: Throwable) {
            // nothing is recorded this time
        }
    }

    fun take(ctx: Context): JSObject? {
        return try {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // With no timestamp there is no report and null is returned; any failure below also
            // gives null.
            if (!p.contains("at")) return null
            // The defaults only apply if a key is missing; count falls back to 1 because a saved
            // report stands for at least one loss.
            val o = JSObject()
                .put("at", p.getLong("at", 0))
                .put("didCrash", p.getBoolean("didCrash", false))
                .put("priority", p.getInt("priority", -1))
                .put("playerActive", p.getBoolean("playerActive", false))
                .put("model", p.getString("model", "") ?: "")
                .put("sdk", p.getInt("sdk", 0))
                .put("totalMemMb", p.getLong("totalMemMb", 0))
                .put("availMemMb", p.getLong("availMemMb", 0))
                .put("lowMemory", p.getBoolean("lowMemory", false))
                .put("webView", p.getString("webView", "") ?: "")
                .put("count", p.getInt("count", 1))
            // cleared once read, so the report is handed over only once
            p.edit().clear().commit()
            o
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Gives "package version" of the current WebView provider, or empty below API 26, with no
     * provider, or on failure.
     */
    private fun webViewVersion(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val info = WebView.getCurrentWebViewPackage()
                if (info != null) "${info.packageName} ${info.versionName}" else ""
            } else {
                ""
            }
        } catch (_: Throwable) {
            ""
        }
    }
}
