/*
 * Gives the web page native video playback behind its transparent WebView. Each screenId gets a
 * PlayerSlot that holds an ExoPlayer, a video view inside a FrameLayout at the back of the
 * activity's content view, and a black shutter over the video. The main screen's slot also gets a
 * subtitle view. play creates the slot, resets the figures of the page's load and calls load,
 * which prepares the media item and posts that load's runnables on mainHandler. Those runnables
 * and the listeners from buildPlayer call back into the internal methods to open the shutter,
 * catch up live, reconnect, rebuild or send events, comparing currentUrl or the `loads` counter so
 * that work queued for an older load does nothing. The activity's stop parks the main film and its
 * start prepares it again paused, while one Wi-Fi lock is held as long as any slot buffers or
 * plays.
 */
package com.quaralia.app.player

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.SubtitleView
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/** Plex URL checks by path: /library/parts/ is a file, /transcode/universal/ a transcode. */
internal fun isPlexStream(uri: Uri): Boolean =
    uri.path?.let { it.contains("/library/parts/") || it.contains("/transcode/universal/") } == true
/**
 * A Uri with no path gives null here, and `== true` turns that into false.
 */
internal fun isPlexTranscode(uri: Uri): Boolean =
    uri.path?.contains("/transcode/universal/") == true
internal fun isPlexFile(uri: Uri): Boolean =
    uri.path?.contains("/library/parts/") == true

/**
 * Video slots for the page, one per `screenId` (`"main"` is the main screen), each an ExoPlayer
 * behind the page with its video view, a shutter over it and, on main, the subtitles.
 */
@CapacitorPlugin(name = "ApsPlayer")
class ApsPlayerPlugin : Plugin() {

    /** One screen's player, views and the figures of its stream and load. */
    internal class PlayerSlot(val screenId: String) {
        /**
         * Null after releasePlayer (stop, parking, off-air give-up); load builds a new one when it
         * finds null.
         */
        var player: ExoPlayer? = null
        /**
         * Set by every buildPlayer and kept after release, so getStats can still read its budget.
         */
        var loadControl: SteadyLoadControl? = null
        /**
         * Made by the slot's first buildPlayer and reused by every later rebuild; play calls
         * newLoad on it for each page load.
         */
        var rangeShared: RangeLoad? = null
        /**
         * Null means the views are not built; play then builds them before loading.
         */
        var container: FrameLayout? = null
        var videoView: View? = null
        var shutter: View? = null
        var subtitleView: SubtitleView? = null

        // What the page asked for.
        var currentUrl: String? = null
        var isLive = false
        var rangeFetch = false
        var matchFrameRate = false
        var audioMode: String? = null
        /**
         * Changing this between plays makes play release the player and rebuild the views.
         */
        var wantsSurfaceView = false
        /**
         * Zero for a film; for live, the page's value after LiveCushion.clamp.
         */
        var liveStartMs = 0
        var liveRebufferMs = 0
        /**
         * Kept across plays and setFormat calls that omit "format".
         */
        var format = "fill"
        var boxX = 0
        var boxY = 0
        /**
         * readBox treats a width above zero as "a box was already given".
         */
        var boxW = 0
        var boxH = 0

        // The current load.
        var loads = 0
        var loadStartWallMs = 0L
        var firstFrameSeen = false
        var playedThisLoad = false
        /**
         * True while the pre-buffer hold keeps playWhenReady false; reconnect does not count this
         * as a page pause.
         */
        var holding = false
        var tunneled = false
        var audioChoiceDone = false
        var preBufferRunnable: Runnable? = null
        var positionTick: Runnable? = null
        /**
         * Posted once per slot and kept through loads; only stopSlot cancels and clears it.
         */
        var bandwidthTick: Runnable? = null
        /**
         * Only set for live loads.
         */
        var watchdogRunnable: Runnable? = null
        /**
         * The resume anchor that seek, the position tick, reconnect, parking and the next return
         * all use.
         */
        var lastPositionMs = 0L
        var parked = false

        // The video.
        var videoW = 0
        var videoH = 0
        var pixelRatio = 1f
        /**
         * Read by buildPlayer, so a changed order only takes effect on the next rebuild.
         */
        var videoOrder = NoPictureRescue.ORDER_DEFAULT
        /**
         * matchFrameRate sets this and modeWaitUntilMs to the same deadline. inModeSwitch reads
         * this one, and load and the pre-buffer tick read the other.
         */
        var modeSwitchUntilMs = 0L
        var modeWaitUntilMs = 0L

        // Recovery.
        var reconnecting = false
        var reconnectAttempts = 0
        var transcodeHttpFails = 0
        var deadKind: DeadStreamRule.Kind? = null
        var deadStreak = 0
        var busySinceMs = 0L
        var busyTries = 0
        var lastHttpAddress = false
        var recentHttpStatus: Int? = null
        var recentHttpAtMs = 0L
        /**
         * When true, buildPlayer prefers extension renderers; play clears it once the title key
         * changes.
         */
        var audioSwFallback = false
        var audioSwFallbackTitle: String? = null
        /**
         * Zero means not stuck; checkStuck sets it at the first stuck tick.
         */
        var stuckSinceMs = 0L
        var stuckSteps = 0
        var noPicture: NoPictureRescue.Ladder? = null
        var noPictureTick: Runnable? = null
        var noPictureSound = false
        /**
         * -1 is reset on every load.
         */
        var noPictureLastPos = -1L
        /**
         * While non-null, openShutterIfReady keeps the shutter closed.
         */
        var blankGuard: Runnable? = null
        var blankUrl: String? = null
        var blankLoads = 0
        var blankStartedAtMs = 0L

        // Live catch-up.
        var catchingUp = false
        var catchUpStartedAtMs = 0L
        var catchUpRunnable: Runnable? = null

        // Figures for getStats.
        val netBytes = AtomicLong()
        var lastKbps = 0L
        /**
         * -1 until a tick with traffic; getStats then reports null.
         */
        var kbpsMin = -1L
        var kbpsMax = 0L
        var kbpsSum = 0L
        var kbpsSamples = 0L
        var stalls = 0
        var stallSec = 0.0
        var stallStartedAtMs = 0L
        var stallUncounted = false
        var firstFrameMs: Long? = null
        var lastError: String? = null
        var lastHttpStatus: Int? = null
    }

    /**
     * Entries are only added, by play; stop keeps the slot so that its views and settings can be
     * reused.
     */
    internal val slots = HashMap<String, PlayerSlot>()
    /**
     * Every tick, delayed reload and return-prepare is posted here; runnables outside the class
     * repost themselves through it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** True between the activity's stop and its next start. */
    var appStopped = false
        private set

    /**
     * Created on the first holdWifi and not reference-counted, so one release drops it however
     * often it was acquired.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Made public so that the runnables in other files can send events to the page.
     */
    public override fun notifyListeners(eventName: String, data: JSObject) = super.notifyListeners(eventName, data)

    // ---- the page's calls ----

    @PluginMethod
    fun play(call: PluginCall) {
        // call.reject returns Unit, so this rejects and leaves play.
        val url = call.getString("url") ?: return call.reject("url is required")
        val screenId = call.getString("screenId", MAIN)!!
        val slot = slots.getOrPut(screenId) { PlayerSlot(screenId) }
        // A new URL counts as replacing only if the old one had already shown a frame; only then
        // does the blank guard start.
        val replacing = slot.currentUrl != null && slot.currentUrl != url && slot.firstFrameSeen
        slot.isLive = call.getBoolean("live", false)!!
        slot.rangeFetch = call.getBoolean("rangeFetch", false)!!
        slot.matchFrameRate = call.getBoolean("matchFrameRate", false)!!
        slot.audioMode = call.getString("audioMode")
        // Films get 0 for both cushion values.
        slot.liveStartMs = if (slot.isLive) LiveCushion.clamp(call.getDouble("liveStartMs")) else 0
        slot.liveRebufferMs = if (slot.isLive) LiveCushion.clamp(call.getDouble("liveRebufferMs")) else 0
        // Keeps the slot's previous format when the call has none.
        slot.format = call.getString("format", slot.format)!!
        readBox(slot, call)
        // A software-audio fallback sticks to its title.
        if (slot.audioSwFallbackTitle != AudioOrder.titleKey(url)) {
            // A player built with extension renderers preferred is released, so the next load
            // builds one without them.
            if (slot.audioSwFallback) releasePlayer(slot)
            slot.audioSwFallback = false
            slot.audioSwFallbackTitle = null
        }
        // The page's load: retries and reloads count from here.
        slot.loadStartWallMs = SystemClock.elapsedRealtime()
        slot.playedThisLoad = false
        slot.reconnecting = false
        slot.reconnectAttempts = 0
        slot.transcodeHttpFails = 0
        slot.deadKind = null
        slot.deadStreak = 0
        slot.busySinceMs = 0
        slot.busyTries = 0
        // getStats figures reset only here, so a reconnect or rebuild adds to the same totals.
        slot.stalls = 0
        slot.stallSec = 0.0
        slot.firstFrameMs = null
        slot.kbpsMin = -1
        slot.kbpsMax = 0
        slot.kbpsSum = 0
        slot.kbpsSamples = 0
        slot.lastError = null
        slot.lastHttpStatus = null
        slot.parked = false
        slot.rangeShared?.newLoad()
        // Only a Plex stream that is not live counts as a film for the no-picture ladder.
        val plexFilm = isPlexStream(Uri.parse(url)) && !slot.isLive
        // A fresh ladder for each page play; its flag says whether this is the main screen.
        slot.noPicture = if (NoPictureRescue.applies(true, plexFilm)) NoPictureRescue.Ladder(screenId == MAIN) else null
        val wantsSurface = VideoFit.useSurfaceView(screenId == MAIN, call.getBoolean("surfaceView", false)!!)
        // The player is released before the views go, because it is bound to the old video view.
        if (slot.container == null || slot.wantsSurfaceView != wantsSurface) {
            releasePlayer(slot)
            removeViews(slot)
            slot.wantsSurfaceView = wantsSurface
            addViews(slot, screenId)
        }
        // A missing position starts at 0, and fractional milliseconds are cut off.
        load(slot, screenId, url, (call.getDouble("position") ?: 0.0).toLong(), false)
        // Started after load, so the guard records the load number of this play's load.
        if (replacing) startBlankGuard(slot, url)
        holdWifi()
        call.resolve()
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        // slotOf has already rejected the call for an unknown screenId.
        val slot = slotOf(call) ?: return
        // A parked or stopped slot has no player, so pausing does nothing.
        slot.player?.pause()
        // A pause during the pre-buffer hold ends the hold, so that the hold does not start the film.
        slot.preBufferRunnable?.let {
            mainHandler.removeCallbacks(it)
            slot.preBufferRunnable = null
            slot.holding = false
            openShutterIfReady(slot)
        }
        call.resolve()
    }

    @PluginMethod
    fun resume(call: PluginCall) {
        val slot = slotOf(call) ?: return
        // With no player, as after parking, the call only resolves.
        slot.player?.play()
        call.resolve()
    }

    @PluginMethod
    fun seek(call: PluginCall) {
        val slot = slotOf(call) ?: return
        val to = (call.getDouble("position") ?: return call.reject("position is required")).toLong()
        // The anchor moves even without a player, so a parked film is prepared again at this
        // position.
        slot.lastPositionMs = to
        slot.player?.seekTo(to)
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        val slot = slotOf(call) ?: return
        stopSlot(slot)
        // Releases the Wi-Fi lock only if no other slot still buffers or plays.
        releaseWifiIfStopped(slot)
        call.resolve()
    }

    @PluginMethod
    fun setFormat(call: PluginCall) {
        val slot = slotOf(call) ?: return
        slot.format = call.getString("format", slot.format)!!
        readBox(slot, call)
        // The container moves to the new box before the video view inside it is sized again.
        slot.container?.layoutParams = boxParams(slot)
        applyFormat(slot)
        call.resolve()
    }

    @PluginMethod
    fun getStats(call: PluginCall) {
        val slot = slotOf(call) ?: return
        // kbpsAvg is an integer division: a sum of 9000 over 4 samples gives 2250.
        call.resolve(JSObject()
            .put("screenId", slot.screenId)
            .put("stalls", slot.stalls)
            .put("stallSec", slot.stallSec)
            .put("firstFrameMs", slot.firstFrameMs ?: JSONObject.NULL)
            .put("kbpsMin", if (slot.kbpsMin < 0) JSONObject.NULL else slot.kbpsMin)
            .put("kbpsAvg", if (slot.kbpsSamples > 0) slot.kbpsSum / slot.kbpsSamples else JSONObject.NULL)
            .put("kbpsMax", slot.kbpsMax)
            .put("budgetBytes", slot.loadControl?.budgetBytes ?: 0)
            .put("cushion", LiveCushion.label(slot.liveStartMs, slot.liveRebufferMs) ?: JSONObject.NULL)
            .put("lastError", slot.lastError ?: JSONObject.NULL)
            .put("lastHttpStatus", slot.lastHttpStatus ?: JSONObject.NULL))
    }

    private fun slotOf(call: PluginCall): PlayerSlot? {
        val screenId = call.getString("screenId", MAIN)!!
        // Rejects the call and returns null, so every caller only has to return.
        return slots[screenId] ?: run { call.reject("unknown screenId: $screenId"); null }
    }

    private fun readBox(slot: PlayerSlot, call: PluginCall) {
        // Without a box the slot keeps its own, or fills the screen.
        val box = call.data.optJSONObject("box") ?: if (slot.boxW > 0) return else JSONObject()
        val metrics = context.resources.displayMetrics
        slot.boxX = box.optInt("x", 0)
        slot.boxY = box.optInt("y", 0)
        // Width and height default to the display's pixel size, x and y to 0.
        slot.boxW = box.optInt("width", metrics.widthPixels)
        slot.boxH = box.optInt("height", metrics.heightPixels)
    }

    // ---- the player ----

    /** A new player for [slot]: its load control, data sources, error policy, renderers and listener. */
    internal fun buildPlayer(slot: PlayerSlot, screenId: String): ExoPlayer {
        // The buffer constants from the companion plus the pre-buffer target and the UHD budget go
        // to SteadyLoadControl.
        val loadControl = SteadyLoadControl(
            MIN_BUFFER_MS, MAX_BUFFER_MS, START_BUFFER_MS, REBUFFER_MS,
            C.LENGTH_UNSET, PreBufferRule.TARGET_MS.toInt(), UHD_BUDGET_BYTES,
        )
        // Stored so that load can begin each stream on it and getStats can read its budget.
        slot.loadControl = loadControl
        // Counts every transferred byte into the slot's netBytes, which the bandwidth tick turns
        // into kbps.
        val counter = object : TransferListener {
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
                slot.netBytes.addAndGet(bytesTransferred.toLong())
            }
        }
        // Each call makes a new factory, and every factory shares the same byte counter.
        fun http() = DefaultHttpDataSource.Factory().setTransferListener(counter)
        // Reused across rebuilds, so the range loader stays the same one for the slot.
        val range = slot.rangeShared ?: RangeLoad(http()).also { slot.rangeShared = it }
        val sources = PlexAwareFactory(http(), http(), http(), range, RangeFetchProvider(slot))
        // The decoder order and the software-audio flag are read now, so changing either needs a
        // rebuild.
        val renderers = DefaultRenderersFactory(context)
            .setMediaCodecSelector(VideoDecoderOrder(slot.videoOrder))
            .setExtensionRendererMode(
                if (slot.audioSwFallback) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            )
        val player = ExoPlayer.Builder(context, renderers)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(sources).setLoadErrorHandlingPolicy(BuildPlayerLoadErrorPolicy(slot)))
            .build()
        // BuildPlayerListener receives the player, so it acts on this instance even after the slot
        // gets a newer one.
        player.addListener(BuildPlayerListener(slot, this, screenId, player))
        // A live slot that starts showing or resumes short of its cushion catches up.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) startCatchUp(slot, screenId)
            }
        })
        // Binds the current surface or texture view; other view types leave the player without a
        // video output.
        attachVideo(slot, player)
        return player
    }

    private fun attachVideo(slot: PlayerSlot, player: ExoPlayer) {
        // A videoView that is null or of any other type binds nothing.
        when (val v = slot.videoView) {
            is SurfaceView -> player.setVideoSurfaceView(v)
            is TextureView -> player.setVideoTextureView(v)
        }
    }

    /** Loads [url] into [slot] and starts the load's runnables. */
    private fun load(slot: PlayerSlot, screenId: String, url: String, positionMs: Long, paused: Boolean) {
        // An existing player is reused for the new item; a player is built only after a release.
        val player = slot.player ?: buildPlayer(slot, screenId).also { slot.player = it }
        val now = SystemClock.elapsedRealtime()
        slot.currentUrl = url
        // Invalidates the watchdog and reconnects captured for the previous load.
        slot.loads++
        slot.firstFrameSeen = false
        slot.audioChoiceDone = false
        slot.noPictureLastPos = -1
        slot.stallStartedAtMs = 0
        slot.stallUncounted = false
        slot.stuckSinceMs = 0
        slot.stuckSteps = 0
        slot.lastPositionMs = positionMs
        // Closed until a first frame shows and the hold ends.
        slot.shutter?.visibility = View.VISIBLE
        slot.loadControl?.beginStream(!slot.isLive, slot.liveStartMs, slot.liveRebufferMs)
        val modeWait = slot.modeWaitUntilMs > now
        // Films are always held unless loaded paused; live is held only while a display-mode wait
        // is running.
        slot.holding = !paused && (!slot.isLive || modeWait)
        // Live starts from position 0 of the item; a film starts at the requested position.
        player.setMediaItem(MediaItem.fromUri(url), if (slot.isLive) 0 else positionMs)
        // While holding, PreBufferRunnable later sets playWhenReady to true.
        player.playWhenReady = !paused && !slot.holding
        player.prepare()

        // Cancels the previous load's ticks; the bandwidth tick and the blank guard are left
        // running.
        listOf(slot.preBufferRunnable, slot.positionTick, slot.watchdogRunnable, slot.noPictureTick)
            .forEach { it?.let(mainHandler::removeCallbacks) }
        // positionMs > 0 makes this a mid-file start, and a live load is only held for the mode
        // wait.
        slot.preBufferRunnable = if (slot.holding) {
            PreBufferRunnable(slot, url, now, 0L, positionMs > 0, slot.isLive, screenId, this)
                .also { mainHandler.postDelayed(it, PRE_BUFFER_TICK_MS) }
        } else {
            null
        }
        // Only the first load of a slot, or the first after stopSlot, posts a bandwidth tick.
        if (slot.bandwidthTick == null) {
            slot.bandwidthTick = BandwidthTickRunnable(slot, now, slot.netBytes.get(), this, screenId)
                .also { mainHandler.postDelayed(it, BANDWIDTH_TICK_MS) }
        }
        slot.positionTick = PositionTickRunnable(slot, this).also { mainHandler.postDelayed(it, POSITION_TICK_MS) }
        slot.noPictureTick = slot.noPicture?.let { ladder ->
            NoPictureTick(slot, url, ladder, this, screenId).also { mainHandler.postDelayed(it, NoPictureRescue.TICK_MS) }
        }
        // A live load that shows no frame in time is tried again; a slot given up (player released,
        // or its error reported) sits idle and is left alone.
        val loadNo = slot.loads
        // The timeout comes from LiveCushion.firstFrameTimeoutMs, with 20 s as the base and the
        // live start cushion as input.
        slot.watchdogRunnable = if (slot.isLive) {
            Runnable {
                // A released player counts as idle, because the elvis gives STATE_IDLE.
                val idle = (slot.player?.playbackState ?: Player.STATE_IDLE) == Player.STATE_IDLE
                if (slot.loads == loadNo && !slot.firstFrameSeen && !idle) reconnect(slot, screenId, "no first frame")
            }.also { mainHandler.postDelayed(it, LiveCushion.firstFrameTimeoutMs(FIRST_FRAME_BASE_MS, slot.liveStartMs)) }
        } else {
            null
        }
    }

    /** Builds a new player for the slot's stream, at [positionMs]. */
    private fun rebuild(slot: PlayerSlot, screenId: String, positionMs: Long) {
        // Without a current URL (after stop) nothing is rebuilt.
        val url = slot.currentUrl ?: return
        // Releasing first makes load build a new player, so the current decoder order and audio
        // flag apply.
        releasePlayer(slot)
        load(slot, screenId, url, positionMs, false)
    }

    private fun releasePlayer(slot: PlayerSlot) {
        // Catch-up ends while the player still exists, so its speed can go back to 1.
        endCatchUp(slot, "paused")
        slot.player?.release()
        slot.player = null
    }

    private fun stopSlot(slot: PlayerSlot) {
        releasePlayer(slot)
        // Every runnable is cancelled. bandwidthTick and blankGuard are cleared so the next play
        // posts fresh ones.
        listOf(slot.preBufferRunnable, slot.positionTick, slot.bandwidthTick, slot.watchdogRunnable,
            slot.noPictureTick, slot.blankGuard).forEach { it?.let(mainHandler::removeCallbacks) }
        slot.preBufferRunnable = null
        slot.bandwidthTick = null
        slot.blankGuard = null
        // A null URL also stops a bandwidth or pre-buffer tick that is already running.
        slot.currentUrl = null
        // A SurfaceView's box stays for the next play, under the closed shutter.
        if (VideoFit.keepBoxAfterStop(slot.wantsSurfaceView, true)) slot.shutter?.visibility = View.VISIBLE
        else removeViews(slot)
    }

    // ---- the views ----

    private fun addViews(slot: PlayerSlot, screenId: String) {
        val act = activity
        // The choice was made earlier in play through VideoFit.useSurfaceView.
        val video = if (slot.wantsSurfaceView) SurfaceView(act) else TextureView(act)
        val shutter = View(act).apply { setBackgroundColor(Color.BLACK) }
        val container = FrameLayout(act)
        // Starts at the box size; applyFormat resizes it once the format and video size are known.
        container.addView(video, FrameLayout.LayoutParams(slot.boxW, slot.boxH, Gravity.CENTER))
        // Added after the video, so the black shutter sits on top of it.
        container.addView(shutter, FrameLayout.LayoutParams(MATCH, MATCH))
        if (screenId == MAIN) {
            // Only the main screen gets subtitles, added last so they sit above the shutter.
            slot.subtitleView = SubtitleView(act).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL }
            container.addView(slot.subtitleView, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        // Behind the page, which lets the video show through.
        act.findViewById<ViewGroup>(android.R.id.content)?.addView(container, 0, boxParams(slot))
        // Without a transparent background, the WebView would hide the views placed behind it.
        bridge.webView.setBackgroundColor(Color.TRANSPARENT)
        slot.container = container
        slot.videoView = video
        slot.shutter = shutter
        applyFormat(slot)
    }

    private fun removeViews(slot: PlayerSlot) {
        // Detaches the container from whichever parent holds it; a null container does nothing.
        slot.container?.let { (it.parent as? ViewGroup)?.removeView(it) }
        slot.container = null
        slot.videoView = null
        slot.shutter = null
        slot.subtitleView = null
    }

    /**
     * The box's x and y become margins inside the content view.
     */
    private fun boxParams(slot: PlayerSlot) = FrameLayout.LayoutParams(slot.boxW, slot.boxH).apply {
        leftMargin = slot.boxX
        topMargin = slot.boxY
    }

    /** Sizes the video view for the slot's format in its box; original waits for a video size. */
    internal fun applyFormat(slot: PlayerSlot) {
        val view = slot.videoView ?: return
        // A null size from VideoFit leaves the view as it is.
        val size = VideoFit.viewSize(slot.format, slot.boxW, slot.boxH, slot.videoW, slot.videoH, slot.pixelRatio) ?: return
        view.layoutParams = FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER)
    }

    /** Opens the shutter once a frame shows and nothing holds it, unless the blank guard runs. */
    internal fun openShutterIfReady(slot: PlayerSlot) {
        // Called from several places, so each one opens the shutter only when every condition
        // holds.
        if (slot.blankGuard != null || !VideoFit.shutterOpen(slot.firstFrameSeen, slot.holding)) return
        slot.shutter?.visibility = View.GONE
        // Live catch-up is tried at the moment the picture is revealed.
        if (slot.isLive) startCatchUp(slot, slot.screenId)
    }

    private fun startBlankGuard(slot: PlayerSlot, url: String) {
        // Records the URL, load number and start time that blankVerdict compares against.
        slot.blankUrl = url
        slot.blankLoads = slot.loads
        slot.blankStartedAtMs = SystemClock.elapsedRealtime()
        slot.blankGuard = BlankGuardRunnable(slot, this).also { mainHandler.postDelayed(it, BLANK_GUARD_TICK_MS) }
    }

    /** The blank guard's verdict; LEAVE hands the picture back to the shutter. */
    internal fun blankVerdict(slot: PlayerSlot): NoPictureRescue.Cover {
        val player = slot.player
        // A missing player counts as stopped, the same as any state other than playing or
        // buffering.
        val playback = when {
            player == null -> NoPictureRescue.Playback.STOPPED
            player.isPlaying -> NoPictureRescue.Playback.SHOWING
            player.playbackState == Player.STATE_BUFFERING -> NoPictureRescue.Playback.BUFFERING
            else -> NoPictureRescue.Playback.STOPPED
        }
        // After BLANK_GUARD_MS the verdict is LEAVE, whatever the state.
        val verdict = if (SystemClock.elapsedRealtime() - slot.blankStartedAtMs >= NoPictureRescue.BLANK_GUARD_MS) {
            NoPictureRescue.Cover.LEAVE
        } else {
            NoPictureRescue.blankGuard(slot.blankUrl, slot.currentUrl, slot.blankLoads, slot.loads, slot.firstFrameSeen, playback)
        }
        // Posted instead of called, because openShutterIfReady does nothing while slot.blankGuard
        // is still set.
        if (verdict == NoPictureRescue.Cover.LEAVE) mainHandler.post { openShutterIfReady(slot) }
        return verdict
    }

    internal fun liftBlank(slot: PlayerSlot) {
        // Hides the shutter without the checks in openShutterIfReady.
        slot.shutter?.visibility = View.GONE
    }

    // ---- display mode ----

    internal fun inModeSwitch(slot: PlayerSlot): Boolean = SystemClock.elapsedRealtime() < slot.modeSwitchUntilMs

    /** On main: switches to a display mode of the same size whose refresh rate fits the frame rate. */
    internal fun matchFrameRate(slot: PlayerSlot, screenId: String, format: Format?) {
        // A null format or frame rate gives no switch.
        val fps = format?.frameRate ?: return
        if (fps <= 0f || screenId != MAIN) return
        val window = activity?.window ?: return
        @Suppress("DEPRECATION")
        val display = activity.windowManager.defaultDisplay
        val current = display.mode
        // How far the ratio of refresh rate to fps is from a whole number: 50 Hz for 25 fps gives
        // 0, and 60 Hz for 23.976 fps gives about 0.50.
        fun miss(m: android.view.Display.Mode): Float = (m.refreshRate / fps).let { abs(it - it.roundToInt()) }
        // Keeps modes of the same resolution whose refresh rate is at least the frame rate, less
        // 1%, and a near whole multiple of it. For 23.976 fps, 24 Hz passes with a miss of about
        // 0.001.
        val best = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .filter { it.refreshRate >= fps * 0.99f && miss(it) < 0.01f }
            .minByOrNull { miss(it) } ?: return
        // The current mode fits as well (it may be the best), or the best was already asked for.
        if (miss(current) <= miss(best) || window.attributes.preferredDisplayModeId == best.modeId) return
        // The attributes are assigned back so that the window applies the new preferred mode.
        window.attributes = window.attributes.apply { preferredDisplayModeId = best.modeId }
        // For 4 s, loads hold for the mode wait and inModeSwitch reports true.
        val until = SystemClock.elapsedRealtime() + MODE_SWITCH_MS
        slot.modeSwitchUntilMs = until
        slot.modeWaitUntilMs = until
        Log.i(TAG, "display mode ${best.refreshRate} Hz for $fps fps ($screenId)")
    }

    // ---- tracks ----

    internal fun selectedVideoFormat(tracks: Tracks): Format? {
        // The first selected track in the first video group that has one.
        for (g in tracks.groups) {
            if (g.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until g.length) if (g.isTrackSelected(i)) return g.getTrackFormat(i)
        }
        return null
    }

    /** Once per load: the lightest supported audio track of the selected language. */
    internal fun chooseLighterAudio(slot: PlayerSlot, player: ExoPlayer, tracks: Tracks) {
        // Marked done first, so an early return still counts as this load's choice.
        slot.audioChoiceDone = true
        // Flattens every audio group into (group, index) pairs.
        val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            .flatMap { g -> (0 until g.length).map { g to it } }
        val selected = audio.firstOrNull { (g, i) -> g.isTrackSelected(i) } ?: return
        // The language may be null; null then matches only tracks that have no language.
        val language = selected.first.getTrackFormat(selected.second).language
        val lightest = audio
            .filter { (g, i) -> g.isTrackSupported(i) && g.getTrackFormat(i).language == language }
            .minByOrNull { (g, i) -> g.getTrackFormat(i).bitrate.let { if (it > 0) it else Int.MAX_VALUE } } ?: return
        // Pair equality, so the same group and index mean the selected track is already the
        // lightest.
        if (lightest == selected) return
        // The override replaces the selection for the audio type only.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(lightest.first.mediaTrackGroup, lightest.second))
            .build()
    }

    // ---- live catch-up ----

    private fun startCatchUp(slot: PlayerSlot, screenId: String) {
        val player = slot.player ?: return
        // Live only, and never started twice.
        if (!slot.isLive || slot.catchingUp) return
        if (!LiveCushion.needsCatchUp(player.playWhenReady, player.totalBufferedDuration, slot.liveStartMs)) return
        slot.catchingUp = true
        slot.catchUpStartedAtMs = SystemClock.elapsedRealtime()
        // The speed stays until endCatchUp, which CatchUpRunnable calls when LiveCushion gives an
        // end reason.
        player.setPlaybackSpeed(LiveCushion.CATCH_UP_SPEED)
        notifyListeners("catchUp", JSObject().put("screenId", screenId).put("active", true)
            .put("speed", LiveCushion.CATCH_UP_SPEED.toDouble()))
        slot.catchUpRunnable = CatchUpRunnable(slot, this).also { mainHandler.postDelayed(it, CATCH_UP_TICK_MS) }
    }

    internal fun endCatchUp(slot: PlayerSlot, reason: String) {
        // Safe to call repeatedly: with no catch-up running, it sends no event.
        if (!slot.catchingUp) return
        slot.catchingUp = false
        slot.catchUpRunnable?.let(mainHandler::removeCallbacks)
        slot.catchUpRunnable = null
        slot.player?.setPlaybackSpeed(1f)
        notifyListeners("catchUp", JSObject().put("screenId", slot.screenId).put("active", false).put("reason", reason))
    }

    internal fun reportPaused(slot: PlayerSlot, screenId: String) {
        val player = slot.player ?: return
        // Paused means playWhenReady is false.
        notifyListeners("playerState", JSObject().put("screenId", screenId).put("paused", !player.playWhenReady))
    }

    // ---- recovery ----

    /** Counts the attempt, tells the page, and reloads the same URL after [delayMs] at the resume anchor. */
    internal fun reconnect(slot: PlayerSlot, screenId: String, reason: String, delayMs: Long = RECONNECT_DELAY_MS, httpStatus: Int? = null) {
        // A stopped slot has no URL and is not reconnected.
        val url = slot.currentUrl ?: return
        // Counted from the last play, which resets it to 0.
        slot.reconnectAttempts++
        slot.reconnecting = true
        notifyListeners("reconnecting", JSObject().put("screenId", screenId).put("attempt", slot.reconnectAttempts)
            .put("reason", reason).put("delayMs", delayMs).put("httpStatus", httpStatus ?: JSONObject.NULL))
        // Captured so that a newer load before the delay cancels this reconnect.
        val loadNo = slot.loads
        // A stream that the page paused comes back paused.
        val paused = slot.player?.playWhenReady == false && !slot.holding
        mainHandler.postDelayed({
            // Skipped if the page changed URL, another load ran, or the player was released by
            // stop, parking or giving up.
            if (slot.currentUrl == url && slot.loads == loadNo && slot.player != null) {
                load(slot, screenId, url, slot.lastPositionMs, paused)
            }
        }, delayMs)
    }

    /** A live feed that is gone: the player is released and the page told. */
    internal fun giveUpOffAir(slot: PlayerSlot, screenId: String, httpStatus: Int?) {
        // Releasing makes the player idle or null, so the first-frame watchdog and pending
        // reconnects leave the slot alone.
        releasePlayer(slot)
        releaseWifiIfStopped(slot)
        notifyListeners("playerError", JSObject().put("screenId", screenId).put("code", "OFF_AIR")
            .put("message", "The channel is off the air").put("httpStatus", httpStatus ?: JSONObject.NULL))
    }

    internal fun httpStatusOf(error: PlaybackException): Int? {
        // Walks the cause chain and returns the first HTTP response code it finds.
        var cause: Throwable? = error.cause
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
            cause = cause.cause
        }
        return null
    }

    internal fun httpRestartReason(error: PlaybackException, httpStatus: Int?): String =
        if (httpStatus != null) "server answered HTTP $httpStatus" else error.errorCodeName

    /**
     * Only the URL's path goes into the message, followed by the HTTP status when one is found in
     * the causes.
     */
    internal fun exhaustedMessage(error: PlaybackException, url: String): String =
        "Could not play ${Uri.parse(url).path}: ${error.errorCodeName}" +
            (httpStatusOf(error)?.let { " (HTTP $it)" } ?: "")

    internal fun restartWithSoftwareAudio(slot: PlayerSlot, screenId: String, reason: String) {
        notifyListeners("reconnecting", JSObject().put("screenId", screenId).put("reason", "software audio after $reason"))
        // rebuild reads slot.audioSwFallback, so renderers only change if that flag is already
        // set.
        rebuild(slot, screenId, slot.player?.currentPosition ?: slot.lastPositionMs)
    }

    /** Seeks a film stuck with plenty buffered, then rebuilds it; true when rebuilt. */
    internal fun checkStuck(slot: PlayerSlot, player: ExoPlayer): Boolean {
        // How far the buffer reaches past the playing position, in milliseconds.
        val ahead = player.bufferedPosition - player.currentPosition
        if (!StuckBufferRule.stuck(slot.isLive, player.playWhenReady, player.playbackState == Player.STATE_BUFFERING,
                slot.firstFrameSeen, slot.holding, player.isLoading, ahead)) {
            // Any tick that is not stuck restarts the ladder from scratch.
            slot.stuckSinceMs = 0
            slot.stuckSteps = 0
            return false
        }
        val now = SystemClock.elapsedRealtime()
        if (slot.stuckSinceMs == 0L) slot.stuckSinceMs = now
        // StuckBufferRule decides from the stuck time and steps taken: nothing yet, a seek, or a
        // rebuild.
        return when (StuckBufferRule.step(now - slot.stuckSinceMs, slot.stuckSteps)) {
            StuckBufferRule.Step.NONE -> false
            StuckBufferRule.Step.SEEK -> {
                Log.i(TAG, "stuck with ${ahead} ms ahead: seek (${slot.screenId})")
                // The timer restarts at the seek, so REBUILD waits are counted from the seek.
                slot.stuckSteps = 1
                slot.stuckSinceMs = now
                player.seekTo(player.currentPosition)
                false
            }
            StuckBufferRule.Step.REBUILD -> {
                Log.i(TAG, "still stuck: rebuild (${slot.screenId})")
                // Returning true stops the old position tick; the rebuild's load posts a new one.
                rebuild(slot, slot.screenId, player.currentPosition)
                true
            }
        }
    }

    internal fun otherVideoOrder(slot: PlayerSlot): Int? {
        // Null when no video track is selected or its MIME type is unknown.
        val mime = slot.player?.let { selectedVideoFormat(it.currentTracks) }?.sampleMimeType ?: return null
        val decoders = MediaCodecUtil.getDecoderInfos(mime, false, false).map { NoPictureRescue.Decoder(it.name, it.softwareOnly) }
        // The decoder in use is the one that the slot's order puts first.
        val used = VideoDecoderOrder(slot.videoOrder).getDecoderInfos(mime, false, false).firstOrNull()?.name
        // NoPictureRescue chooses the other order from the decoder now in use and the available
        // decoders.
        return NoPictureRescue.otherOrder(used, decoders)
    }

    internal fun takeNoPictureStep(slot: PlayerSlot, screenId: String, step: NoPictureRescue.Step, flipTo: Int) {
        // Flipped before rebuilding, so buildPlayer and the reason text both use the new order.
        if (step == NoPictureRescue.Step.DECODER) slot.videoOrder = flipTo
        val reason = NoPictureRescue.reason(step, slot.videoOrder)
        Log.i(TAG, "$reason ($screenId)")
        // The step is logged even when there is no player; then nothing else happens.
        val player = slot.player ?: return
        when (step) {
            NoPictureRescue.Step.SURFACE -> {
                // Detaches the surface, then binds the same view again.
                player.clearVideoSurface()
                attachVideo(slot, player)
            }
            NoPictureRescue.Step.REBUILD, NoPictureRescue.Step.DECODER -> rebuild(slot, screenId, player.currentPosition)
            NoPictureRescue.Step.GIVE_UP -> notifyListeners("playerError", JSObject().put("screenId", screenId)
                .put("code", NoPictureRescue.ERROR_CODE).put("message", reason))
        }
    }

    // ---- Wi-Fi ----

    private fun holdWifi() {
        // Made once; if the system has no WifiManager, nothing is held.
        val lock = wifiLock ?: (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG)?.apply { setReferenceCounted(false) }
            ?.also { wifiLock = it } ?: return
        // Acquired only when not held, so repeated plays do not stack acquisitions.
        if (!lock.isHeld) lock.acquire()
    }

    /** Lets the Wi-Fi lock go once no slot plays. */
    internal fun releaseWifiIfStopped(slot: PlayerSlot) {
        // A slot with no player gives a null state and counts as not playing.
        val playing = slots.values.any { s ->
            s.player?.playbackState.let { it == Player.STATE_BUFFERING || it == Player.STATE_READY }
        }
        if (!playing) wifiLock?.takeIf { it.isHeld }?.release()
    }

    // ---- the activity and the page ----

    /** Releases every player for a page that is gone; true if one was playing. */
    fun releaseForDeadPage(): Boolean {
        // Measured before stopping, since stopSlot releases every player.
        val wasPlaying = slots.values.any { it.player?.isPlaying == true }
        slots.values.forEach { stopSlot(it) }
        // Released even if another page might still expect it, because every slot has just
        // stopped.
        wifiLock?.takeIf { it.isHeld }?.release()
        return wasPlaying
    }

    override fun handleOnStop() {
        // Set before the loop, because BackgroundFilmRule.parks takes it as a condition.
        appStopped = true
        for ((id, slot) in slots) {
            val player = slot.player ?: continue
            // Only the main film parks; live and secondary slots keep their players.
            if (!BackgroundFilmRule.parks(appStopped, id == MAIN, slot.isLive, true)) continue
            // Saved before release, so the return prepares the film at this position.
            slot.lastPositionMs = player.currentPosition
            releasePlayer(slot)
            slot.parked = true
            releaseWifiIfStopped(slot)
        }
    }

    override fun handleOnStart() {
        appStopped = false
        for ((id, slot) in slots) {
            // FORGET applies when stop or another play cleared the URL while the slot was parked.
            when (BackgroundFilmRule.onReturn(slot.parked, slot.currentUrl != null)) {
                BackgroundFilmRule.Return.NOTHING -> Unit
                BackgroundFilmRule.Return.FORGET -> slot.parked = false
                BackgroundFilmRule.Return.PREPARE_PAUSED -> mainHandler.postDelayed({
                    val url = slot.currentUrl
                    // Checked again after the delay, since the app may have stopped again or the
                    // page may have stopped the slot.
                    if (slot.parked && url != null && !appStopped) {
                        slot.parked = false
                        // Prepared paused, and the page is told, so the film waits for resume.
                        load(slot, id, url, slot.lastPositionMs, true)
                        reportPaused(slot, id)
                        holdWifi()
                    }
                }, BackgroundFilmRule.RETURN_PREPARE_DELAY_MS)
            }
        }
    }

    override fun handleOnDestroy() {
        // Same teardown as for a dead page; whether a slot was playing is not needed here.
        releaseForDeadPage()
    }

    companion object {
        const val MAIN = "main"
        private const val TAG = "ApsPlayer"
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * These four buffer sizes in milliseconds go to SteadyLoadControl in buildPlayer.
         */
        const val MIN_BUFFER_MS = 30_000
        const val MAX_BUFFER_MS = 60_000
        const val START_BUFFER_MS = 2_500
        const val REBUFFER_MS = 5_000
        /**
         * 200 MiB, that is 209,715,200 bytes.
         */
        const val UHD_BUDGET_BYTES = 200 * 1024 * 1024
        const val RECONNECT_DELAY_MS = 2_000L
        /**
         * The base that LiveCushion.firstFrameTimeoutMs turns into the live first-frame timeout.
         */
        const val FIRST_FRAME_BASE_MS = 20_000L
        /**
         * Both mode deadlines are set this long after a switch is asked for.
         */
        const val MODE_SWITCH_MS = 4_000L
        internal const val PRE_BUFFER_TICK_MS = 500L
        internal const val BANDWIDTH_TICK_MS = 3_000L
        internal const val POSITION_TICK_MS = 5_000L
        internal const val BLANK_GUARD_TICK_MS = 500L
        internal const val CATCH_UP_TICK_MS = 500L
    }
}
