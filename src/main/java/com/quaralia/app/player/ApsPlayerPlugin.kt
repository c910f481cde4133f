package com.quaralia.app.player

import android.net.Uri

/** Plex URL checks by path: /library/parts/ is a file, /transcode/universal/ a transcode. */
private fun isPlexStream(uri: Uri): Boolean =
    uri.path?.let { it.contains("/library/parts/") || it.contains("/transcode/universal/") } == true
/**
 * A null path yields false. Each fragment matches anywhere in the path, not only as a prefix.
 */
private fun isPlexTranscode(uri: Uri): Boolean =
    uri.path?.contains("/transcode/universal/") == true
private fun isPlexFile(uri: Uri): Boolean =
    uri.path?.contains("/library/parts/") == true
