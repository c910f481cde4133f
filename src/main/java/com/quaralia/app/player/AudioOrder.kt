package com.quaralia.app.player

import android.net.Uri

/** When a title may fall back to software audio, and which title a fallback belongs to. */
object AudioOrder {
    /** The page's audio mode that keeps to the device's own audio decoders. */
    const val HARDWARE_ONLY = "hardware"

    /** True while the page's audio mode allows the fallback and it has not happened yet. */
    fun canFallBack(audioMode: String?, audioSwFallback: Boolean): Boolean =
        audioMode != HARDWARE_ONLY && !audioSwFallback

    /** The title a URL plays: its path without the query. */
    fun titleKey(url: String): String = Uri.parse(url).path ?: url
}
