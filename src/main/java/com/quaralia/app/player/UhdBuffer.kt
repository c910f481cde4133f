package com.quaralia.app.player

/** Which tracks get the UHD buffer. */
object UhdBuffer {
    /** A 4K-size track: 3840 wide or 2160 high, or more. */
    fun isUhd(width: Int, height: Int): Boolean = width >= 3840 || height >= 2160
}
