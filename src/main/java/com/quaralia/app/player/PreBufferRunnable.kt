package com.quaralia.app.player

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Player
import com.getcapacitor.JSObject

/** Pre-buffer tick — runs every 500 ms after a load while `url` is still the slot's
 *  current stream. Once PreBufferRule says done (or straight away for `modeOnly`),
 *  and the mode-wait deadline has passed, it releases the hold, starts playback and
 *  opens the shutter. For the main screen it reports progress as a `preBuffer` event.
 *  Stops when done, when the stream changes or is torn down, or when the slot parks. */
internal class PreBufferRunnable(
    private val slot: ApsPlayerPlugin.PlayerSlot,
    private val url: String,
    private val startedAt: Long,
    private var flowAt: Long,
    private val midFile: Boolean,
    private val modeOnly: Boolean,
    private val screenId: String,
    private val plugin: ApsPlayerPlugin,
) : Runnable {
    override fun run() {
        // Without a player the tick ends without reposting.
        val player = slot.player ?: return
        // Stream changed or was torn down: stop.
        if (slot.currentUrl == null || slot.currentUrl != url) return
        // Parked in the background: stop and drop the pending tick.
        if (slot.parked) { slot.preBufferRunnable = null; return }
        // Clamped to zero so a playhead past the buffered edge reads as nothing ahead, never
        // negative.
        val bufferedAhead = (player.bufferedPosition - player.currentPosition).coerceAtLeast(0L)
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - startedAt
        val playbackState = player.playbackState
        val ready = playbackState == Player.STATE_READY
        // flowAt is kept on this runnable, so the flow start persists across ticks.
        flowAt = PreBufferRule.flowStart(flowAt, now, midFile, bufferedAhead, ready)
        val uhd = slot.loadControl?.uhd == true
        // modeOnly skips PreBufferRule entirely. The ended argument also counts a buffer reaching
        // within 500 ms of a known positive duration. For example, duration 60,000 with 59,600
        // buffered qualifies. An unset duration never qualifies.
        val done = (modeOnly ||
            PreBufferRule.isDone(
                midFile,
                elapsed,
                flowAt,
                now,
                bufferedAhead,
                ready,
                PreBufferRule.loadingFor(uhd, player.isLoading, slot.loadControl?.wantsMore == true),
                playbackState == Player.STATE_ENDED ||
                    (player.duration != C.TIME_UNSET && player.duration > 0L && player.bufferedPosition >= player.duration - 500L),
                uhd,
            )) &&
            // Hold the reveal until the mode-wait deadline, if one is set.
            (slot.modeWaitUntilMs == 0L || now >= slot.modeWaitUntilMs)
        if (screenId == "main") {
            // A fresh load reports time since startedAt. A mid-file load reports time since flow
            // began, and 0 until it begins.
            val elapsedMs = if (!midFile) elapsed else if (flowAt > 0) now - flowAt else 0L
            // targetMs is reported as the rule's TARGET_MS, also for UHD.
            plugin.notifyListeners("preBuffer", JSObject().put("screenId", screenId).put("bufferedMs", bufferedAhead).put("targetMs", PreBufferRule.TARGET_MS).put("elapsedMs", elapsedMs).put("maxWaitMs", PreBufferRule.maxWaitMs(uhd)).put("done", done))
        }
        if (done) {
            // Release the hold, start playback and open the shutter.
            slot.holding = false
            player.playWhenReady = true
            plugin.openShutterIfReady(slot)
            // Clearing the reference marks pre-buffering finished, and the tick is not reposted.
            slot.preBufferRunnable = null
            return
        }
        plugin.mainHandler.postDelayed(this, ApsPlayerPlugin.PRE_BUFFER_TICK_MS)
    }
}
