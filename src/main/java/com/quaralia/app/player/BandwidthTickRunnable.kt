package com.quaralia.app.player

import android.os.SystemClock
import com.getcapacitor.JSObject

/** Bandwidth sampler — every 3 s: bytes counted in `netBytes` since the last tick → kbps
 *  (bits ÷ elapsed ms), reported as a `bandwidth` event and folded into the slot's
 *  min/max/sum/sample counters. Stops once the slot has no current URL. */
internal class BandwidthTickRunnable(
    private val slot: ApsPlayerPlugin.PlayerSlot,
    private var lastAt: Long,
    private var lastBytes: Long,
    private val plugin: ApsPlayerPlugin,
    private val screenId: String,
) : Runnable {
    /**
     * Returning here without reposting ends the loop, so a slot whose URL is cleared stops
     * sampling.
     */
    override fun run() {
        if (slot.currentUrl == null) return
        val now = SystemClock.elapsedRealtime()
        val bytes = slot.netBytes.get()
        val dt = now - lastAt
        if (dt > 0) {
            // Bytes × 8 ÷ ms gives bits per ms, which equals kbps. For example, 1,500,000 bytes
            // over 3,000 ms gives 4,000 kbps, with integer division truncating.
            val kbps = (bytes - lastBytes) * 8L / dt
            // Report one zero after traffic stops so the meter drops to 0; stay quiet while idle.
            if (kbps > 0 || slot.lastKbps != 0L) {
                plugin.notifyListeners("bandwidth", JSObject().put("screenId", screenId).put("kbps", kbps).put("arrival", true).put("arrivalKbps", kbps))
            }
            slot.lastKbps = kbps
            if (kbps > 0) {
                if (slot.kbpsMin < 0 || kbps < slot.kbpsMin) slot.kbpsMin = kbps
                if (kbps > slot.kbpsMax) slot.kbpsMax = kbps
                slot.kbpsSum += kbps
                slot.kbpsSamples += 1
            }
            // Idle ticks stay out of the min/max/avg.
        }
        // The baseline advances even when dt is not positive, so no bytes are counted twice.
        lastBytes = bytes
        lastAt = now
        plugin.mainHandler.postDelayed(this, ApsPlayerPlugin.BANDWIDTH_TICK_MS)
    }
}
