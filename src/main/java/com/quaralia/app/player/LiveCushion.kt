package com.quaralia.app.player

import java.util.Locale

/**
 * The live-stream cushion: pure rules for how much to buffer before playing,
 * when to slow down and build it back, and the stats label.
 */
object LiveCushion {

    /** Upper bound for a cushion, in ms. */
    const val MAX_MS = 30_000

    /**
     * Null, NaN, zero and negative give 0; larger values cap at MAX_MS, and fractions are
     * truncated (1234.9 -> 1234, 45000.0 -> 30000).
     */
    fun clamp(ms: Double?): Int =
        when {
            ms == null || ms.isNaN() || ms <= 0 -> 0
            else -> ms.coerceAtMost(MAX_MS.toDouble()).toInt()
        }

    /**
     * "Have we accumulated enough to start / resume playing?" The bar is the
     * start or rebuffer cushion, capped at half the target live offset when
     * one is set. Playback also starts once loading has stopped, since the
     * buffer cannot grow any further.
     */
    fun startsNow(
        bufferedUs: Long,
        rebuffering: Boolean,
        startMs: Int,
        rebufferMs: Int,
        targetLiveOffsetUs: Long,
        stillLoading: Boolean,
        unset: Long,
    ): Boolean {
        // The 1000L widens to Long before multiplying, converting ms to µs (5000 -> 5_000_000).
        val targetUs = (if (rebuffering) rebufferMs else startMs) * 1000L
        // A zero or negative cushion means no buffering wait.
        if (targetUs <= 0L) return true
        val barUs =
            if (targetLiveOffsetUs != unset && targetLiveOffsetUs > 0L) {
                // Example: start 10 000 ms and live offset 12 s give a bar of min(10_000_000,
                // 6_000_000) = 6_000_000 µs.
                minOf(targetUs, targetLiveOffsetUs / 2L)
            } else {
                targetUs
            }
        // Once loading stops the buffer cannot grow, so waiting for the bar would stall playback.
        return bufferedUs >= barUs || !stillLoading
    }

    /** Catch-up absolute ceiling. */
    const val CATCH_UP_MAX_MS = 3 * 60 * 1000L

    /** Minimum shortfall worth slowing down for. */
    const val CATCH_UP_MIN_SHORT_MS = 1000L

    /**
     * Speed (per ExoPlayer PlaybackParameters) while buffered < target:
     * slightly slower than 1x, so the buffer can fill while playing.
     */
    const val CATCH_UP_SPEED = 0.93f

    /**
     * Catch-up end, decided purely on (buffered, elapsed): "filled" once the
     * buffer reaches [startMs], "timeout" after [CATCH_UP_MAX_MS], else null.
     */
    fun catchUpEnd(
        bufferedMs: Long,
        startMs: Int,
        elapsedMs: Long,
    ): String? =
        if (bufferedMs >= startMs) "filled" else if (elapsedMs >= CATCH_UP_MAX_MS) "timeout" else null

    /**
     * Per-attempt first-frame deadline: a fixed base plus the cushion being
     * built, the cushion bounded to [MAX_MS].
     */
    fun firstFrameTimeoutMs(
        baseMs: Long,
        startMs: Int,
    ): Long = baseMs + startMs.coerceIn(0, MAX_MS)

    /** "12" for whole seconds, else one decimal. */
    private fun labelSec(ms: Int): String =
        if (ms % 1000 == 0) {
            (ms / 1000).toString()
        } else {
            // Locale.US keeps a dot separator on every device: 1500 -> "1.5", 12000 -> "12".
            String.format(Locale.US, "%.1f", ms / 1000.0)
        }

    /**
     * "live 12 / 5 s" for the stats panel; null = unbuffered (no
     * label).
     */
    fun label(
        startMs: Int,
        rebufferMs: Int,
    ): String? {
        // The label is null only when both cushions are unset; a single unset one shows as "0".
        if (startMs <= 0 && rebufferMs <= 0) return null
        return "live ${labelSec(startMs)} / ${labelSec(rebufferMs)} s"
    }

    /**
     * Whether playback should slow down to build the cushion: playing, a
     * cushion is set, and the buffer is at least [CATCH_UP_MIN_SHORT_MS]
     * short of [startMs].
     */
    fun needsCatchUp(
        playing: Boolean,
        bufferedMs: Long,
        startMs: Int,
    ): Boolean = playing && startMs > 0 && (startMs - bufferedMs) >= CATCH_UP_MIN_SHORT_MS
}
