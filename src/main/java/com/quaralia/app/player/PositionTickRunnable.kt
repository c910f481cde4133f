package com.quaralia.app.player

/** Position heartbeat — every 5 s records the playing position as the resume anchor
 *  (`lastPositionMs`) and, for the main slot, runs the stall watchdog. Stops once
 *  `checkStuck` returns true. */
internal class PositionTickRunnable(
    private val slot: ApsPlayerPlugin.PlayerSlot,
    private val plugin: ApsPlayerPlugin,
) : Runnable {
    override fun run() {
        val player = slot.player
        // A paused or zero position never overwrites the last anchor.
        if (player != null && player.isPlaying && player.currentPosition > 0) {
            slot.lastPositionMs = player.currentPosition
        }
        // The watchdog runs only for the exact slot object registered as "main". A true result
        // skips the repost and ends the heartbeat.
        if (player != null && plugin.slots["main"] === slot && plugin.checkStuck(slot, player)) return
        plugin.mainHandler.postDelayed(this, ApsPlayerPlugin.POSITION_TICK_MS)
    }
}
