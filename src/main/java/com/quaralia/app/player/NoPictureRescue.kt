package com.quaralia.app.player

/**
 * Escalating recovery for a player that plays sound but never shows a first
 * frame: re-attach the surface, then rebuild the whole player, then switch
 * the decoder, then give up. Steps run only while the stuck state is still
 * proven.
 */
object NoPictureRescue {
    /** How long sound-without-picture must last before the first repair ([Step.SURFACE]). */
    const val SURFACE_AFTER_MS = 4_000L

    /** Delay between later repair attempts. */
    const val NEXT_STEP_AFTER_MS = 3_000L

    /** How often the ladder re-reads the proof. */
    const val TICK_MS = 500L

    /** Error code reported for a missing picture. */
    const val ERROR_CODE = "NO_PICTURE"

    /** Time window of the URL-swap blank guard. */
    const val BLANK_GUARD_MS = 5_000L

    /** Decoder orders: unchanged, software decoders first, hardware decoders first. */
    const val ORDER_DEFAULT = 0
    const val ORDER_SOFTWARE_FIRST = 1
    const val ORDER_HARDWARE_FIRST = 2

    /** Human-readable reason for a repair step. */
    fun reason(step: Step, order: Int = ORDER_DEFAULT): String =
        when (step) {
            Step.SURFACE -> "no picture: surface re-attached"
            Step.REBUILD -> "no picture: player rebuilt"
            Step.DECODER ->
                if (order == ORDER_HARDWARE_FIRST) "no picture: hardware decoder" else "no picture: software decoder"
            Step.GIVE_UP -> "no picture: gave up"
        }

    /**
     * The URL-swap blank guard's decision. A blank only counts for the URL
     * and load it was seen on; once a frame has shown, the cover follows the
     * playback state.
     */
    enum class Cover { LIFT, WAIT, LEAVE }

    /**
     * LEAVE unless a frame has shown for this same URL and load; after that, lift only while
     * showing and wait while buffering.
     */
    fun blankGuard(
        blankUrl: String?,
        nowUrl: String?,
        loadsAtBlank: Int,
        loadsNow: Int,
        firstFrameSeen: Boolean,
        playback: Playback,
    ): Cover =
        if (blankUrl == null || nowUrl != blankUrl || loadsNow != loadsAtBlank) {
            // Nothing to guard: no blank, or the blank belongs to another URL or load.
            Cover.LEAVE
        } else if (!firstFrameSeen) {
            // Still black since this URL loaded.
            Cover.LEAVE
        } else {
            when (playback) {
                Playback.STOPPED -> Cover.LEAVE
                Playback.BUFFERING -> Cover.WAIT
                Playback.SHOWING -> Cover.LIFT
            }
        }

    /** Playback state as seen by the blank guard. */
    enum class Playback { STOPPED, BUFFERING, SHOWING }

    /** What the player has shown about playback. */
    data class Seen(
        val firstFrameSeen: Boolean,
        val ready: Boolean,
        val playing: Boolean,
        val videoSelected: Boolean,
        val holding: Boolean,
        val advancing: Boolean,
        val tunneled: Boolean,
        val rewindBuffer: Boolean,
        // Defaults to true: callers without a visibility signal count as on screen.
        val onScreen: Boolean = true,
    )

    /**
     * The decisive proof: sound flows while no picture has shown, and nothing
     * (hold, tunneling, rewind buffer, off-screen view) explains it.
     */
    fun soundWithoutPicture(s: Seen): Boolean =
        !s.firstFrameSeen && s.ready && s.playing && s.videoSelected && s.advancing &&
            !s.holding && !s.tunneled && !s.rewindBuffer && s.onScreen

    /** One escalating repair. */
    enum class Step { SURFACE, REBUILD, DECODER, GIVE_UP }

    /** The next step up the ladder. Without [main] the decoder step is skipped. */
    fun next(taken: Step?, main: Boolean): Step =
        when (taken) {
            // Each call climbs one rung from the last step taken.
            null -> Step.SURFACE
            Step.SURFACE -> Step.REBUILD
            // Without main, the ladder goes straight from REBUILD to GIVE_UP.
            Step.REBUILD -> if (main) Step.DECODER else Step.GIVE_UP
            // GIVE_UP is terminal; asking again returns it again.
            Step.DECODER, Step.GIVE_UP -> Step.GIVE_UP
        }

    /** The delay BEFORE [step] fires. */
    fun waitBefore(step: Step): Long =
        if (step == Step.SURFACE) SURFACE_AFTER_MS else NEXT_STEP_AFTER_MS

    /** Whether a codec name looks like a software decoder. */
    fun looksSoftware(name: String): Boolean =
        name.startsWith("c2.android.", ignoreCase = true) ||
            name.startsWith("OMX.google.", ignoreCase = true) ||
            name.startsWith("c2.google.", ignoreCase = true)

    /**
     * The decoder order that prefers the other kind than [used], or null when
     * no decoder of that kind is available.
     */
    fun otherOrder(used: String?, decoders: List<Decoder>): Int? {
        // The used decoder may be missing from the list; its name is then tested instead, and a
        // null name counts as hardware, so software is wanted.
        val current = decoders.firstOrNull { it.name == used }
        // Example: "c2.android.avc.decoder" looks software, so hardware is wanted.
        val wantSoftware = !(current?.software ?: (used != null && looksSoftware(used)))
        return if (decoders.any { it.software == wantSoftware }) {
            if (wantSoftware) ORDER_SOFTWARE_FIRST else ORDER_HARDWARE_FIRST
        } else {
            null
        }
    }

    /** [list] with the preferred kind of decoder first; unchanged for [ORDER_DEFAULT]. */
    fun <T> reorder(list: List<T>, order: Int, software: (T) -> Boolean): List<T> {
        if (order != ORDER_SOFTWARE_FIRST && order != ORDER_HARDWARE_FIRST) return list
        // partition keeps the original order within each kind.
        val (first, rest) = list.partition { software(it) == (order == ORDER_SOFTWARE_FIRST) }
        return first + rest
    }

    /** The rescue runs on ExoPlayer, but not for Plex films. */
    fun applies(exo: Boolean, plexFilm: Boolean): Boolean = exo && !plexFilm

    /** An available decoder and whether it is a software one. */
    data class Decoder(
        val name: String,
        val software: Boolean,
    )

    /**
     * The repair ladder as a clock-injected state machine: the proof must
     * hold for [waitBefore] the next step before that step fires, and losing
     * the proof restarts the clock.
     */
    class Ladder(private val main: Boolean) {
        /**
         * NONE marks that no proven run is currently being timed.
         */
        private var since = NONE
        var taken: Step? = null
            private set

        /** True once the ladder has given up. */
        val finished get() = taken == Step.GIVE_UP

        /** Feed one proof; the next repair to perform, or null. */
        fun tick(nowMs: Long, soundWithoutPicture: Boolean, canSwitchDecoder: () -> Boolean): Step? {
            // After GIVE_UP, ticks do nothing; a new Ladder is needed to start again.
            if (finished) return null
            if (!soundWithoutPicture) {
                // Released or held: the clock restarts.
                since = NONE
                return null
            }
            // The first proven tick only starts the clock, so SURFACE fires no sooner than
            // SURFACE_AFTER_MS after it.
            if (since == NONE) {
                since = nowMs
                return null
            }
            var step = next(taken, main)
            // Example: proof first seen at 1000 fires SURFACE at 5000 or later, then REBUILD at
            // 8000 or later.
            if (nowMs - since < waitBefore(step)) return null
            // canSwitchDecoder is asked only when the decoder step is due; if it says no, the
            // ladder gives up at once.
            if (step == Step.DECODER && !canSwitchDecoder()) step = Step.GIVE_UP
            taken = step
            // Restart the clock: each following wait is measured from the
            // repair just performed, not from the sound run's start.
            since = nowMs
            return step
        }

        private companion object {
            const val NONE = Long.MIN_VALUE
        }
    }
}
