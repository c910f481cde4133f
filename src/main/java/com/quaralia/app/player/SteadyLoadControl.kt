package com.quaralia.app.player

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Load control for steady playback: keeps loading up to a buffered floor, raises the byte
 * budget for UHD films, and gates live start/resume on [LiveCushion].
 */
internal class SteadyLoadControl(
    minBufferMs: Int,
    maxBufferMs: Int,
    bufferForPlaybackMs: Int,
    bufferForPlaybackAfterRebufferMs: Int,
    targetBufferBytes: Int,
    floorMs: Int,
    val uhdBudgetBytes: Int,
) : DefaultLoadControl(
    DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
    minBufferMs,
    maxBufferMs,
    bufferForPlaybackMs,
    bufferForPlaybackAfterRebufferMs,
    targetBufferBytes,
    false,
    DefaultLoadControl.DEFAULT_BACK_BUFFER_DURATION_MS,
    false,
) {
    /**
     * bufferedDurationUs is in microseconds, so 20 000 ms becomes 20 000 000 µs.
     */
    private val floorUs = floorMs * 1_000L

    /**True while the buffer wants refilling (set in [shouldContinueLoading]).*/
    @Volatile
    var wantsMore: Boolean = true
        private set

    /**Live only: [liveStartMs] is the start cushion, [liveRebufferMs] the resume cushion
     * after a rebuffer; both are handed to [LiveCushion].*/
    @Volatile
    var liveStartMs = 0
        private set

    @Volatile
    var liveRebufferMs = 0
        private set

    /**True for a film; live streams use the live cushion instead.*/
    @Volatile
    private var vod = false

    /**
     * uhd is cleared for every new stream and set again only by onTracksSelected.
     */
    fun beginStream(film: Boolean, liveStartMs: Int = 0, liveRebufferMs: Int = 0) {
        vod = film
        uhd = false
        // Films never carry a live cushion.
        setLiveCushion(if (film) 0 else liveStartMs, if (film) 0 else liveRebufferMs)
    }

    fun setLiveCushion(startMs: Int, rebufferMs: Int) {
        // Values are clamped to 0..30 s, so negatives become 0.
        liveStartMs = startMs.coerceIn(0, LiveCushion.MAX_MS)
        liveRebufferMs = rebufferMs.coerceIn(0, LiveCushion.MAX_MS)
    }

    /**
     * The UHD budget can only raise the default figure, never lower it; the result is kept for the
     * overlay.
     */
    override fun calculateTargetBufferBytes(trackSelectionArray: Array<ExoTrackSelection?>): Int =
        super.calculateTargetBufferBytes(trackSelectionArray)
            .let { if (uhd && uhdBudgetBytes > it) uhdBudgetBytes else it }
            .also { budgetBytes = it }

    /**Last computed buffer-byte budget, for the diagnostic overlay.*/
    @Volatile
    var budgetBytes: Int = 0
        private set

    /**True when a film's selected track is UHD; gates the rebuffer resume in shouldStartPlayback.*/
    @Volatile
    var uhd: Boolean = false
        private set

    /**
     * 18 s in microseconds.
     */
    private val uhdRebufferUs = 18_000_000L

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>,
    ) {
        // One selected track at UHD size is enough, and only films count.
        uhd = vod && trackSelections.any {
            it?.selectedFormat?.let { f -> UhdBuffer.isUhd(f.width, f.height) } == true
        }
        // New tracks mean refilling until shouldContinueLoading answers again.
        wantsMore = true
        super.onTracksSelected(parameters, trackGroups, trackSelections)
    }

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        val byDefault = super.shouldContinueLoading(parameters)
        // Loading goes on below the floor even when the default policy would stop.
        val more = byDefault || parameters.bufferedDurationUs < floorUs
        wantsMore = more
        return more
    }

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        // The default start check must pass first; the live and UHD rules only add conditions on
        // top of it.
        if (!super.shouldStartPlayback(parameters)) return false
        // Live streams start and resume on the live cushion.
        if (!vod) {
            return LiveCushion.startsNow(
                bufferedUs = parameters.bufferedDurationUs,
                rebuffering = parameters.rebuffering,
                startMs = liveStartMs,
                rebufferMs = liveRebufferMs,
                targetLiveOffsetUs = parameters.targetLiveOffsetUs,
                stillLoading = wantsMore,
                unset = C.TIME_UNSET,
            )
        }
        // UHD film rebuffering: resume only at the UHD cushion, or once loading has stopped.
        if (!uhd || !parameters.rebuffering) return true
        // Once loading has stopped the buffer cannot grow, so waiting for 18 s could stall
        // forever.
        return parameters.bufferedDurationUs >= uhdRebufferUs || !wantsMore
    }
}
