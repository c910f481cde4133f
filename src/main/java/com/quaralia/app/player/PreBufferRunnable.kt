package com.quaralia.app.player

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Player
import com.getcapacitor.JSObject
import kotlin.jvm.internal.Ref

/** Pre-buffer tick — runs every 500 ms after a load while `url` is still the slot's
 *  current stream. Once PreBufferRule says done (or straight away for `modeOnly`),
 *  and the mode-wait deadline has passed, it releases the hold, starts playback and
 *  opens the shutter. For the main screen it reports progress as a `preBuffer` event.
 *  Stops when done, when the stream changes or is torn down, or when the slot parks. */
internal class PreBufferRunnable(
    private val slot: ApsPlayerPlugin.PlayerSlot,
    private val url: String,
    private val startedAt: Long,
    private val flowAt: Ref.LongRef,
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
        // flowAt lives in a shared Ref so the flow start persists across ticks.
        flowAt.element = PreBufferRule.flowStart(flowAt.element, now, midFile, bufferedAhead, ready)
        val uhd = slot.loadControl?.uhd == true
        // modeOnly skips PreBufferRule entirely. The ended argument also counts a buffer reaching
        // within 500 ms of a known positive duration. For example, duration 60,000 with 59,600
        // buffered qualifies. An unset duration never qualifies.
        val done = (modeOnly ||
            PreBufferRule.isDone(
                midFile,
                elapsed,
                flowAt.element,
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
            val elapsedMs = if (!midFile) elapsed else if (flowAt.element > 0) now - flowAt.element else 0L
            // targetMs is reported as a fixed 25,000 regardless of the rule's own thresholds.
            plugin.notifyListeners("preBuffer", JSObject().put("screenId", screenId).put("bufferedMs", bufferedAhead).put("targetMs", 25_000L).put("elapsedMs", elapsedMs).put("maxWaitMs", PreBufferRule.maxWaitMs(uhd)).put("done", done))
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
        plugin.mainHandler.postDelayed(this, 500)
    }
}
