package com.quaralia.app

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.webkit.RenderProcessGoneDetail
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.getcapacitor.CapacitorWebView
import com.quaralia.app.player.ApsPlayerPlugin
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as a user has it, under Robolectric: MainActivity started as the launcher starts it,
 * with the page's and the device's part played from here. [received] holds everything the page is
 * handed, in order.
 */
class App(private val echo: Boolean = false) {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val received = mutableListOf<String>()
    private var callbacks = 0

    init {
        ExoPlayer.tracksFound = Tracks.EMPTY
        ExoPlayer.framesShown = true
        CapacitorWebView.WATCHERS.clear()
        CapacitorWebView.WATCHERS.add { script ->
            received.add(script)
            if (echo) println("page <- " + script.removeSurrounding("window.Capacitor.fromNative(", ")"))
        }
        controller.setup()
    }

    val activity: MainActivity get() = controller.get()
    val bridge get() = activity.bridge
    val player get() = bridge.getPlugin("ApsPlayer").instance as ApsPlayerPlugin

    /** The page calls PLUGIN.METHOD with its options; the answer, once it has come. */
    fun call(plugin: String, method: String, options: String = "{}"): JSONObject? {
        val id = "c" + ++callbacks
        bridge.postMessage("""{"callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        idle()
        return messages().firstOrNull { it.optString("callbackId") == id }
    }

    /** The page plays on a screen: ApsPlayer.play with these options (inside the braces). */
    fun play(options: String) = call("ApsPlayer", "play", "{$options}")!!

    internal fun slot(id: String = "main") = player.slots.getValue(id)

    /** What the page got from the plugins: answers and events. */
    fun messages(): List<JSONObject> = received.filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }

    /** The data of each [event] the page got so far. */
    fun events(event: String): List<JSONObject> = messages().filter { it.optString("eventName") == event }.map { it.getJSONObject("data") }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Clock time passes, in steps, so the loader keeps up. */
    fun pass(ms: Long) {
        val until = SystemClock.elapsedRealtime() + ms
        while (SystemClock.elapsedRealtime() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(50L, until - SystemClock.elapsedRealtime())))
        }
    }

    /** Waits up to [maxMs] of clock time for [done]. */
    fun waitFor(maxMs: Long, done: () -> Boolean): Boolean {
        val until = SystemClock.elapsedRealtime() + maxMs
        while (!done()) {
            if (SystemClock.elapsedRealtime() >= until) return false
            pass(50)
        }
        return true
    }

    /** Sends one key event; true when the app consumed it. */
    fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0): Boolean {
        val now = SystemClock.uptimeMillis()
        return activity.dispatchKeyEvent(KeyEvent(now, now, action, code, repeat)).also { idle() }
    }

    fun background() = controller.pause().stop().also { idle() }

    fun foreground() = controller.restart().resume().also { idle() }

    /** The page's renderer goes away, as the WebView reports it. */
    fun rendererGone(crashed: Boolean = true) {
        val webView = bridge.webView
        shadowOf(webView).webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = crashed
            override fun rendererPriorityAtExit() = 2
        })
        idle()
    }
}
