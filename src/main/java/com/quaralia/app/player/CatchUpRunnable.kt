package com.quaralia.app.player

import android.os.SystemClock

/** Catch-up watcher — every 500 ms asks LiveCushion whether catch-up should end,
 *  given the buffered duration, the live start and the time since catch-up began,
 *  and ends it with the returned value. */
internal class CatchUpRunnable(
    private val slot: ApsPlayerPlugin.PlayerSlot,
    private val plugin: ApsPlayerPlugin,
) : Runnable {
    override fun run() {
        val player = slot.player ?: return
        // Both times come from elapsedRealtime, so wall-clock changes cannot skew the duration.
        val elapsed = SystemClock.elapsedRealtime() - slot.catchUpStartedAtMs
        when (val end = LiveCushion.catchUpEnd(player.totalBufferedDuration, slot.liveStartMs, elapsed)) {
            // Null means catch-up continues, so poll again. Any value ends catch-up without
            // reposting.
            null -> plugin.mainHandler.postDelayed(this, ApsPlayerPlugin.CATCH_UP_TICK_MS)
            else -> plugin.endCatchUp(slot, end)
        }
    }
}
