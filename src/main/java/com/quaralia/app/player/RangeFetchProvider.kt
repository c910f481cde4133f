package com.quaralia.app.player

import com.quaralia.app.player.ApsPlayerPlugin.PlayerSlot

/**
 * The `() -> Boolean` range-fetch switch installed at
 * [ApsPlayerPlugin.buildPlayer] into the data source factory. It reads the
 * slot's current flag on every call rather than a snapshot.
 */
internal class RangeFetchProvider(private val slot: PlayerSlot) : () -> Boolean {
    /**
     * Read on every call, so a change to rangeFetch affects later opens without a rebuild.
     */
    override fun invoke(): Boolean {
        return slot.rangeFetch
    }
}
