package com.quaralia.app.player

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Player

/** The half-second probe behind the no picture rescue ladder. Dissolves by itself on any sign of life
 *  (frames, a new title, a replaced or stopped player) and runs the ladder steps when due. */
internal class NoPictureTick(
    private val slot: ApsPlayerPlugin.PlayerSlot,
    private val url: String,
    private val ladder: NoPictureRescue.Ladder,
    private val plugin: ApsPlayerPlugin,
    private val screenId: String,
) : Runnable {
    override fun run() {
        // Superseded by another tick: leave the slot alone.
        if (slot.noPictureTick !== this) return

        // Dissolve if: a newer URL arrived, the ladder was replaced, or the player is gone.
        if (slot.currentUrl != url ||
            slot.noPicture !== ladder ||
            slot.player == null
        ) {
            slot.noPictureTick = null
            // Clear the flag so a stale "sound without picture" state is not left behind.
            slot.noPictureSound = false
            return
        }

        val player = slot.player!!
        // A frame has arrived — the ladder's work is done.
        if (slot.firstFrameSeen) {
            ladder.taken?.let { step ->
                Log.i(
                    "ApsPlayer",
                    "no picture: the picture started after " +
                        "\"${NoPictureRescue.reason(step, slot.videoOrder)}\" ($screenId)"
                )
            }
            slot.noPictureTick = null
            slot.noPictureSound = false
            return
        }

        val pos = player.currentPosition
        // The first sample after a reset (negative last position) never counts as advancing, so
        // motion needs two samples, e.g. 1000 then 1500 ms.
        val advancing = slot.noPictureLastPos >= 0 && pos > slot.noPictureLastPos
        slot.noPictureLastPos = pos

        val seen = NoPictureRescue.Seen(
            firstFrameSeen = slot.firstFrameSeen,
            ready = player.playbackState == Player.STATE_READY,
            playing = player.isPlaying,
            videoSelected = player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO),
            holding = slot.holding,
            advancing = advancing,
            tunneled = slot.tunneled,
            rewindBuffer = false,
            onScreen = !plugin.appStopped,
        )
        val broken = NoPictureRescue.soundWithoutPicture(seen)
        slot.noPictureSound = broken

        var flipTo: Int? = null
        // The lambda runs only if the ladder wants to flip video order; a null other order refuses
        // the flip, and the step then gets ORDER_DEFAULT.
        val step = ladder.tick(SystemClock.elapsedRealtime(), broken) {
            flipTo = plugin.otherVideoOrder(slot)
            flipTo != null
        }
        step?.let { plugin.takeNoPictureStep(slot, screenId, it, flipTo ?: NoPictureRescue.ORDER_DEFAULT) }

        // The step just taken may have put another tick in the slot; if so, stop here so only one
        // probe keeps rescheduling.
        if (slot.noPictureTick !== this) return
        if (ladder.finished) {
            slot.noPictureTick = null
            return
        }
        plugin.mainHandler.postDelayed(this, NoPictureRescue.TICK_MS)
    }
}
