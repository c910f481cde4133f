package com.quaralia.app.player

/**
 * View-size computation for the picture formats (fill / wide / zoom / original), plus
 * small gates for the video surface.
 */
object VideoFit {

    /**Keep the view box after stop only for a SurfaceView on the Exo path.*/
    fun keepBoxAfterStop(surfaceView: Boolean, exo: Boolean): Boolean = surfaceView && exo

    /**Shutter opens once the first frame is seen and nothing holds the picture.*/
    fun shutterOpen(firstFrameSeen: Boolean, holding: Boolean): Boolean = firstFrameSeen && !holding

    /**Build a SurfaceView only on the main screen and when requested.*/
    fun useSurfaceView(isMain: Boolean, requested: Boolean): Boolean = isMain && requested

    /**View size `[w, h]` for [format] in a [boxW]×[boxH] box.
     * null when the box is empty or the aspect cannot be computed.*/
    fun viewSize(
        format: String,
        boxW: Int, boxH: Int,
        videoW: Int, videoH: Int, pixelRatio: Float,
    ): IntArray? {
        if (boxW <= 0 || boxH <= 0) return null
        if (format == "fill") return intArrayOf(boxW, boxH) // fills the whole box
        val aspect = when (format) {
            "wide" -> 16f / 9f
            else -> {
                // Only formats other than "wide" need the video size; "fill" has already returned
                // without it.
                if (videoW <= 0 || videoH <= 0) return null
                // video width corrected by the pixel aspect ratio
                (videoW * pixelRatio) / videoH
            }
        }
        // A zero, negative or NaN pixelRatio would otherwise yield an unusable size.
        if (aspect <= 0f || aspect.isInfinite() || aspect.isNaN()) return null
        val r = boxW.toFloat() / boxH
        // "zoom" covers the box and may overflow it; the other formats fit inside, clamped.
        val wide = aspect > r
        // Example, box 1920×1080 (r≈1.78), aspect 2.39: a fit format gives [1920, 803]; zoom gives
        // [2581, 1080].
        val byHeight = wide != (format == "zoom")
        return if (byHeight) {
            val h = Math.round(boxW / aspect)
            // The clamp keeps rounding inside the box and never yields 0.
            intArrayOf(boxW, if (format == "zoom") h else h.coerceIn(1, boxH))
        } else {
            val w = Math.round(boxH * aspect)
            intArrayOf(if (format == "zoom") w else w.coerceIn(1, boxW), boxH)
        }
    }
}
