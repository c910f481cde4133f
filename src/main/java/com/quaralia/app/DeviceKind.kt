package com.quaralia.app

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager

/**
 * Tells whether the app is running on a box, that is to say a TV box,
 * stick or anything else that is not held in the hand.
 *
 * Two answers are merged: whether the device looks like a TV, and
 * whether it looks like something handheld.
 */
object DeviceKind {

    // Identifies a box in the user agent sent to the pages.
    const val UA_MARK = "APS-TV"

    /**
     * A device is a box when it looks like a TV, or when nothing about
     * it says it is handheld.
     */
    fun isTvBox(ctx: Context): Boolean {
        // A device with no telephony, a large screen and no battery counts as a box even with a
        // touch screen and accelerometer.
        return lookLikeTv(ctx) || !isHandheld(ctx)
    }

    // TV ui mode, Leanback or Fire TV, or a device lacking either a touch
    // screen or an accelerometer. When in doubt it counts as a TV.
    private fun lookLikeTv(ctx: Context): Boolean {
        return try {
            val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val pm = ctx.packageManager
            (ui != null && ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                pm.hasSystemFeature("android.software.leanback") ||
                pm.hasSystemFeature("amazon.hardware.fire_tv") ||
                !pm.hasSystemFeature("android.hardware.touchscreen") ||
                !pm.hasSystemFeature("android.hardware.sensor.accelerometer")
        } catch (_: Throwable) {
            // A failure makes isTvBox true.
            true
        }
    }

    // Handheld means telephony, a small or normal screen size, or a
    // battery that is present.
    private fun isHandheld(ctx: Context): Boolean {
        return try {
            val pm = ctx.packageManager
            // The mask keeps only the size bits of screenLayout, so large and xlarge screens are
            // not counted as handheld.
            val size = ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            pm.hasSystemFeature("android.hardware.telephony") ||
                size == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                size == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                hasBattery(ctx)
        } catch (_: Throwable) {
            // A failure counts as not handheld, which also makes isTvBox true.
            false
        }
    }

    private fun hasBattery(ctx: Context): Boolean {
        return try {
            // With a null receiver nothing is registered; only the last sticky battery broadcast
            // is read, and null means no battery.
            val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            battery?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) == true
        } catch (_: Throwable) {
            false
        }
    }
}
