package com.quaralia.app.player

/**
 * Pre-buffer a film to a target before playback starts, so it begins clean.
 *
 * UHD films get longer waits: up to [UHD_MAX_WAIT_MS] from the start of the flow, and a
 * mid-file cap of [UHD_MID_FILE_CAP_MS] instead of [MID_FILE_CAP_MS].
 */
object PreBufferRule {
    const val TARGET_MS = 25_000L
    const val FULL_MIN_MS = 10_000L
    const val MAX_WAIT_MS = 10_000L
    const val MID_FILE_CAP_MS = 30_000L

    // UHD only.
    const val UHD_START_MS = 25_000L
    /**Longest UHD wait, counted from load (or from flow-start mid-file).*/
    const val UHD_MAX_WAIT_MS = 40_000L
    /**Hard cap for a mid-file UHD load, counted from load.*/
    const val UHD_MID_FILE_CAP_MS = 55_000L

    /**
     * @param uhd use the longer UHD waits.
     */
    fun isDone(
        midFile: Boolean,
        sinceLoadMs: Long,
        flowAt: Long,
        now: Long,
        bufferedMs: Long,
        ready: Boolean,
        loading: Boolean,
        ended: Boolean,
        uhd: Boolean = false,
    ): Boolean {
        // An ended stream or a buffer at the 25 s target ends the wait, whatever the clock says.
        if (ended || bufferedMs >= TARGET_MS) return true
        // A ready player that has stopped loading with at least 10 s buffered gains nothing by
        // waiting longer.
        if (ready && !loading && bufferedMs >= FULL_MIN_MS) return true
        if (uhd) {
            // Mid-file, the clock runs from flow-start (0 until bytes flow); otherwise from load.
            val floor = if (!midFile) sinceLoadMs else if (flowAt > 0L) now - flowAt else 0L
            if (floor >= MAX_WAIT_MS && bufferedMs >= UHD_START_MS) return true
            if (floor >= UHD_MAX_WAIT_MS) return true
            // Counted from load, so it fires even if flow-start never seeds and the floor stays 0.
            return midFile && sinceLoadMs >= UHD_MID_FILE_CAP_MS
        }
        if (!midFile) return sinceLoadMs >= MAX_WAIT_MS
        if (sinceLoadMs >= MID_FILE_CAP_MS) return true  // guaranteed go even with no flow-start
        // Example: flow started 12 000 ms ago, so 12 000 ≥ 10 000 and playback goes.
        return flowAt > 0 && now - flowAt >= MAX_WAIT_MS
    }

    /**Seed the flow-start of a mid-file load once something is buffered or the player is ready.*/
    fun flowStart(flowAt: Long, now: Long, midFile: Boolean, bufferedMs: Long, ready: Boolean): Long {
        // A seeded flow-start is kept; loads that are not mid-file never get one.
        if (!midFile || flowAt > 0) return flowAt
        // Stays 0 until bytes are buffered or the player reports ready.
        return if (bufferedMs <= 0 && !ready) 0L else now
    }

    fun maxWaitMs(uhd: Boolean): Long = if (uhd) UHD_MAX_WAIT_MS else MAX_WAIT_MS

    /**Actual [isDone] loading arg: UHD also counts [controlWantsMore] from the load control.
     * HD == raw.*/
    fun loadingFor(uhd: Boolean, playerLoading: Boolean, controlWantsMore: Boolean): Boolean =
        if (uhd) (playerLoading || controlWantsMore) else playerLoading
}
