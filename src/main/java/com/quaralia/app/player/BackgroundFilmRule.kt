package com.quaralia.app.player

/**
 * Pure decisions of background parking: whether a slot parks when the app stops,
 * and what a parked slot does when the app returns.
 */
object BackgroundFilmRule {
    enum class Return { NOTHING, FORGET, PREPARE_PAUSED }

    /**
     * On return: nothing for a slot that isn't parked, FORGET a parked slot whose
     * stream is gone, otherwise prepare it PAUSED.
     */
    fun onReturn(parked: Boolean, hasStream: Boolean): Return = when {
        // Parked is tested first, so an unparked slot with no stream gets NOTHING, not FORGET.
        !parked -> Return.NOTHING
        !hasStream -> Return.FORGET
        else -> Return.PREPARE_PAUSED
    }

    /**
     * Parks only the main, non-live ExoPlayer slot, and only when the app stops.
     */
    fun parks(appStopped: Boolean, main: Boolean, live: Boolean, exo: Boolean): Boolean =
        appStopped && main && !live && exo

    /** Delay before a return's paused prepare, in ms. */
    const val RETURN_PREPARE_DELAY_MS = 1500L
}
