package com.quaralia.app.player

import com.quaralia.app.player.ApsPlayerPlugin.PlayerSlot

/**
 * The blank-screen guard ([PlayerSlot.blankGuard]): polls the no-picture
 * verdict every 500 ms until it says to lift or to leave the cover.
 */
internal class BlankGuardRunnable(
    private val slot: PlayerSlot,
    private val plugin: ApsPlayerPlugin,
) : Runnable {
    override fun run() {
        // This check lets a replaced guard stop itself even if it was already posted.
        if (slot.blankGuard !== this) return // superseded or released
        when (plugin.blankVerdict(slot)) {
            // Only WAIT reposts. LIFT and LEAVE clear the guard so the loop ends.
            NoPictureRescue.Cover.WAIT -> plugin.mainHandler.postDelayed(this, ApsPlayerPlugin.BLANK_GUARD_TICK_MS)
            NoPictureRescue.Cover.LIFT -> {
                slot.blankGuard = null
                plugin.liftBlank(slot)
            }
            NoPictureRescue.Cover.LEAVE -> slot.blankGuard = null
        }
    }
}
