package com.quaralia.app.player

/**
 * Live-TV dead-stream policy (plain Kotlin — unit-testable, no Android / Media3 / coroutines).
 *
 * A load outcome is classified by [kindOf] from the HTTP status seen and whether the stream's
 * address was reached:
 *
 *   - reached + a *gone* status (404 / 410)        → [Kind.GONE],   [GONE_TRIES] tries
 *   - reached + a server error (500/502/503/504)   → [Kind.SERVER], [SERVER_TRIES] tries
 *   - anything else (including no address)         → no kind, never gives up on its own
 *
 * The give-up condition is the same for both kinds: the kind's try budget is used up AND
 * [FLOOR_MS] has passed since the load started.
 *
 * The counter is meant to count reload attempts, tracked per kind via [streak]: it grows while
 * the same kind repeats, restarts at 1 on a kind change and drops to 0 when there is no kind.
 */
object DeadStreamRule {

    /** Outcome kinds that count toward giving up on a stream. */
    enum class Kind {
        /** A definitive end-of-stream status — 404 / 410. Gets the short 2-try budget. */
        GONE,
        /** A server-side error — 500/502/503/504. Gets the longer 4-try budget. */
        SERVER,
    }

    /** Don't give up within this window of a load, however fast the loader fails. */
    const val FLOOR_MS: Long = 8_000

    /** Tries before giving up on a channel that is gone (HTTP 404 / 410). */
    const val GONE_TRIES: Int = 2

    /** Tries before giving up on a channel whose server keeps failing (HTTP 5xx). */
    const val SERVER_TRIES: Int = 4

    /** Lower bound (ms) for a retry delay while still inside the [FLOOR_MS] window. */
    const val MIN_GAP_MS: Long = 500

    /** Maps what we saw at load time to an outcome kind (null = no verdict for recovery). */
    fun kindOf(httpStatus: Int?, address: Boolean): Kind? = when {
        // The address check comes first, so a 404 or 5xx without a reached address still yields no
        // kind.
        !address -> null                                             // no address reached → no verdict
        httpStatus == 404 || httpStatus == 410 -> Kind.GONE          // definitive end-of-stream
        httpStatus == 500 || httpStatus == 502 || httpStatus == 503 || httpStatus == 504 -> Kind.SERVER
        else -> null                                                 // any other status → no verdict
    }

    /** The try-budget for an outcome kind: GONE gets the short one, SERVER the longer one. */
    fun tries(kind: Kind): Int = if (kind == Kind.GONE) GONE_TRIES else SERVER_TRIES

    /**
     * Give up only if this is a live load that has not played yet, the outcome kind is known,
     * the kind's try budget is used up, AND at least [FLOOR_MS] has passed since the load start.
     */
    fun givesUp(
        live: Boolean,
        played: Boolean,
        kind: Kind?,
        streak: Int,
        sinceLoadMs: Long,
    ): Boolean = live && !played && kind != null && streak >= tries(kind) && sinceLoadMs >= FLOOR_MS

    /**
     * Exponential backoff 1s,2s,4s,8s (cap) for attempt N≥1. Inside the floor window the delay is
     * clamped to the time left until [FLOOR_MS], but never below [MIN_GAP_MS].
     */
    fun retryDelayMs(streak: Int, sinceLoadMs: Long): Long {
        // The clamp applies to the shift count, so streak 0 or below gives 1000 ms and streak 5 or
        // more stays at 8000 ms. For example, streak 3 gives 1000 shl 2 = 4000 ms.
        val base = 1_000L shl (streak - 1).coerceIn(0, 3)            // 1,2,4,8 s
        val untilFloor = FLOOR_MS - sinceLoadMs
        // Inside the window the delay lands retries near the floor: streak 4 (base 8000) at 6500
        // ms since load waits 1500 ms, and at 7800 ms it is raised from 200 to 500 ms. Past the
        // floor the full base applies.
        return if (untilFloor > 0) base.coerceAtMost(untilFloor).coerceAtLeast(MIN_GAP_MS) else base
    }

    /**
     * True when the loader's own retry should be skipped: a live load that has not played yet
     * and whose outcome has a kind (GONE or SERVER). Other outcomes are left to the loader.
     */
    fun skipLoaderRetry(live: Boolean, played: Boolean, httpStatus: Int?, address: Boolean): Boolean =
        live && !played && kindOf(httpStatus, address) != null

    /** Outcome streak for a new outcome: 0 without a kind, +1 within the same kind, 1 on a kind change. */
    fun streak(prevKind: Kind?, prevStreak: Int, kind: Kind?): Int =
        when {
            kind == null -> 0
            // A null kind is already handled above, so this only extends a streak of the same
            // known kind. A first kind after none starts at 1.
            kind == prevKind -> prevStreak + 1
            else -> 1
        }
}
