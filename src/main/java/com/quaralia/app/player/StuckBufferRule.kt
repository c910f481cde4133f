package com.quaralia.app.player

/**
 * Self-unstick for a non-live stream: a stall that persists although plenty is buffered
 * ahead is treated as stuck, and answered first with a seek, then with a rebuild.
 */
object StuckBufferRule {
    /**Stalled this long = stuck.*/
    const val STUCK_MS = 5_000L

    /**Buffering with this much ahead while still loading = stuck.*/
    const val AHEAD_LOADING_MS = 30_000L

    /**Buffering with this much ahead and the loader idle = stuck.*/
    const val AHEAD_MS = 20_000L

    enum class Step { NONE, SEEK, REBUILD }

    /**
     * The first frame must be seen, so initial buffering never counts. While loading, 30 s ahead
     * is needed; with the loader idle, 20 s is enough.
     */
    fun stuck(
        live: Boolean,
        playWhenReady: Boolean,
        buffering: Boolean,
        firstFrameSeen: Boolean,
        holding: Boolean,
        loading: Boolean,
        aheadMs: Long,
    ): Boolean = !live && playWhenReady && buffering && firstFrameSeen && !holding &&
        (aheadMs >= AHEAD_LOADING_MS || (!loading && aheadMs >= AHEAD_MS))

    /**@param stuckForMs how long this stall has held.
     * @param stepsTaken 0 first, 1 second, then stop. The caller must reset it for a new
     * stall, or a later stall starts mid-ladder and never rebuilds.*/
    fun step(stuckForMs: Long, stepsTaken: Int): Step = when {
        // Under 5 s no step is taken, whatever stepsTaken is.
        stuckForMs < STUCK_MS -> Step.NONE
        stepsTaken == 0 -> Step.SEEK
        stepsTaken == 1 -> Step.REBUILD
        else -> Step.NONE
    }
}
