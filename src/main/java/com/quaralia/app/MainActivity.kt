package com.quaralia.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener
import com.quaralia.app.appmanager.AppManagerPlugin
import com.quaralia.app.player.ApsPlayerPlugin

class MainActivity : BridgeActivity() {

    // Page height in CSS px that a sideways touch screen is zoomed to
    // fit when its short side is smaller than that.
    private val TV_HEIGHT_CSS = 540f

    // Smallest width in dp below which a touch screen with an
    // accelerometer is treated as turned in the hand.
    private val UPRIGHT_MAX_DP = 820f

    // True on a touch screen, where orientation and zoom are fitted.
    private var fitsTouchScreen = false

    // The signature of the last fitting, so that configuration changes
    // that keep the same shape do not refit.
    private var fittedOrientation = Configuration.ORIENTATION_UNDEFINED
    private var fittedScreen = -1

    // True once the renderer is gone, until the activity is recreated.
    private var pageGone = false

    // True when the device may be turned freely in the hand; it is then
    // never zoomed.
    private var turnsInHand = false

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("APS-Activity", "APS-Activity created")
        // Plugins and the listener below are added before super.onCreate, where the bridge is
        // built from bridgeBuilder.
        registerPlugin(AppManagerPlugin::class.java)
        registerPlugin(ApsPlayerPlugin::class.java)

        // A dead renderer must not finish the task: the players are
        // released, the event is recorded and the activity is recreated.
        bridgeBuilder.addWebViewListener(object : WebViewListener() {
            override fun onRenderProcessGone(webView: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.e(
                    "APS-WebView",
                    "Renderer process gone. didCrash=" + detail.didCrash() +
                        " priority=" + detail.rendererPriorityAtExit()
                )
                // Set first, so key handling and configuration changes stop touching the dying
                // WebView.
                pageGone = true
                val wasPlaying = try {
                    val player = bridge?.getPlugin("ApsPlayer")?.instance as? ApsPlayerPlugin
                    player?.releaseForDeadPage() ?: false
                } catch (e: Throwable) {
                    Log.w("APS-WebView", "Players not released before the restart", e)
                    false
                }
                // Kept for the next page to read.
                RendererGone.save(
                    this@MainActivity,
                    detail.didCrash(),
                    detail.rendererPriorityAtExit(),
                    wasPlaying
                )
                // The dead WebView is detached and destroyed before the activity is recreated.
                try {
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView.destroy()
                } catch (e: Exception) {
                    Log.w("APS-WebView", "Failed to destroy crashed WebView cleanly", e)
                }
                // Posted, so this callback returns before recreate runs, 350 ms later.
                Handler(Looper.getMainLooper()).postDelayed({
                    recreate()
                }, 350L)
                return true // handled: the task does not finish
            }
        })

        super.onCreate(savedInstanceState)

        // Runs after super.onCreate, once the bridge's WebView exists for setInitialScale.
        fitTouchScreen()

        // Back that the page does not handle leaves the app open.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.i("APS-Back", "Back with no page handler: the app stays open")
            }
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first down of an OK press notifies the page.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // Tell the page about the OK key, then let it go on as usual.
            if (!pageGone) bridge?.webView?.evaluateJavascript("window.dispatchEvent(new Event('aps:okkey'))", null)
            return super.dispatchKeyEvent(event)
        }
        // While a field is accepting text, the menu key is left to the system.
        if (event.keyCode == KeyEvent.KEYCODE_MENU && !typingInField()) {
            // The menu key becomes a ContextMenu keydown on the focused
            // element, only with a live page.
            val webView = if (!pageGone) bridge?.webView else null
            if (webView != null) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    webView.evaluateJavascript("(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('keydown',{key:'ContextMenu',code:'ContextMenu',bubbles:true,cancelable:true}))", null)
                }
                // Down, up and repeats are all consumed, so the system never acts on the menu key
                // here.
                return true
            }
        }
        val key: String? = when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "playpause"
            KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
            KeyEvent.KEYCODE_MEDIA_NEXT -> "next"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "prev"
            KeyEvent.KEYCODE_MEDIA_REWIND -> "rw"
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "ff"
            else -> null
        }
        if (key != null && !pageGone && bridge?.webView != null) {
            // Media keys go to the page and are consumed. Play and pause
            // are sent once per press, the others also while held.
            val repeatable = key == "playpause" || key == "play" || key == "pause"
            if (event.action == KeyEvent.ACTION_DOWN && (!repeatable || event.repeatCount <= 0)) {
                bridge?.webView?.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('aps:mediakey',{detail:'" + key + "'}))", null
                )
            }
            // Key up and the held presses that are not sent are consumed too, so nothing else sees
            // media keys while the page lives.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // True while the input method is accepting text for a field.
    private fun typingInField(): Boolean {
        return try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.isAcceptingText == true
        } catch (_: Throwable) {
            false
        }
    }

    // On a touch screen, pick the allowed orientation and fit the page
    // to the current one. A box is left as it is.
    private fun fitTouchScreen() {
        // A box keeps its manifest orientation and default scale; fitsTouchScreen stays false, so
        // configuration changes are ignored.
        if (DeviceKind.isTvBox(this)) return
        fitsTouchScreen = true
        // For example, a smallest width of 411dp turns freely, while 900dp is held to landscape,
        // either way up.
        turnsInHand = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) &&
            resources.configuration.smallestScreenWidthDp < UPRIGHT_MAX_DP
        requestedOrientation = if (turnsInHand) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        fitOrientation(resources.configuration.orientation)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Once the renderer is gone the WebView is destroyed, so nothing is refitted until the
        // activity is recreated.
        if (fitsTouchScreen && !pageGone) {
            // Refit only when the orientation or the screen size changed.
            val screen = newConfig.screenWidthDp * 10000 + newConfig.screenHeightDp
            val orientation = newConfig.orientation
            if (orientation != fittedOrientation || screen != fittedScreen) {
                fitOrientation(orientation)
            }
        }
    }

    // The short side of the screen in px, the larger of the real display
    // and the app's display metrics.
    private fun screenShortPx(): Int {
        val metrics = resources.displayMetrics
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(dm)
        // For example, a real 1080x1920 with app metrics 1080x1776 gives 1080.
        return minOf(dm.widthPixels, dm.heightPixels)
            .coerceAtLeast(minOf(metrics.widthPixels, metrics.heightPixels))
    }

    private fun fitOrientation(orientation: Int) {
        // Stored with the same formula as onConfigurationChanged, so a change of the same shape is
        // skipped there.
        fittedOrientation = orientation
        fittedScreen = resources.configuration.screenWidthDp * 10000 + resources.configuration.screenHeightDp
        val upright = orientation == Configuration.ORIENTATION_PORTRAIT
        // Upright the system bars show; sideways they are hidden and come
        // back with a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, upright)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (upright) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Sideways on a device not turned in the hand, a short side below
        // TV_HEIGHT_CSS dp is zoomed so the page height fits; otherwise
        // the WebView keeps its own scale.
        val short = screenShortPx()
        // For example, a short side of 720px at density 2 is 360, below 540, so the zoom is 720 *
        // 100 / 540 = 133%.
        val zoom = if (!upright && !turnsInHand && short / resources.displayMetrics.density < TV_HEIGHT_CSS) {
            (short * 100 / TV_HEIGHT_CSS).toInt()
        } else {
            // Zero leaves the WebView's default scale.
            0
        }
        Log.i(
            "APS-Phone",
            "Touch screen: " + (if (upright) "upright, phone layout" else "sideways") + " at " +
                (if (zoom == 0) "its own size" else "$zoom%") + " (short side " + short + "px)"
        )
        bridge?.webView?.setInitialScale(zoom)
    }
}
