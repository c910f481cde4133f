package com.quaralia.app.player

/**
 * Busy-server retry policy: a non-live stream that hits an HTTP 5xx keeps retrying with
 * backoff until an overall window since the first 5xx lapses.
 */
object ServerBusyRule {
    /**Cap between 5xx retries.*/
    const val MAX_GAP_MS = 15_000L
    /**Overall give-up window since the first 5xx in a run (4 min).*/
    const val MAX_MS = 240_000L

    /**Only [500..599] counts as a server error; other codes and null do not.*/
    fun isServerError(httpStatus: Int?): Boolean = httpStatus != null && httpStatus in 500..599

    /**Keep retrying a non-live server error?*/
    fun keepsTrying(live: Boolean, httpStatus: Int?, sinceFirstMs: Long): Boolean =
        !live && isServerError(httpStatus) && sinceFirstMs < MAX_MS

    /**Wait before this retry (2 s, then 4/8 s, then capped at [MAX_GAP_MS]).*/
    fun retryDelayMs(tries: Int): Long =
        minOf(MAX_GAP_MS, 2_000L shl (tries - 1).coerceIn(0, 3))
}
