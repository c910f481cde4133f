/*
 * Picks one of four delegate sources on each open by testing the URI, then sends reads, URI,
 * headers and close to the one picked. That choice lives in current from open until close, so
 * reads with nothing open return end of input.
 */
package com.quaralia.app.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Routes each open to the source matching the URI: Plex transcodes, Plex
 * files fetched by range (when [rangeFetch] allows), other Plex streams, or
 * the normal source.
 */
internal class PlexAwareDataSource(
    private val normal: DataSource,
    private val plex: DataSource,
    private val transcode: DataSource,
    private val range: DataSource,
    private val rangeFetch: () -> Boolean,
) : DataSource {
    private var current: DataSource? = null

    /**
     * All four get the listener because which delegate serves a request is only known at open
     * time.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        normal.addTransferListener(transferListener)
        plex.addTransferListener(transferListener)
        transcode.addTransferListener(transferListener)
        range.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        // Order matters: a transcode test wins over the file test, and rangeFetch is asked on
        // every open, so a file URI falls to the later checks when it returns false.
        val src: DataSource = when {
            isPlexTranscode(uri) -> transcode
            isPlexFile(uri) && rangeFetch() -> range
            isPlexStream(uri) -> plex
            else -> normal
        }
        current = src
        return src.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        current?.read(buffer, offset, length) ?: C.RESULT_END_OF_INPUT

    override fun getUri(): Uri? = current?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        current?.responseHeaders ?: emptyMap()

    /**
     * current is cleared before closing, so a throwing close still leaves no source in use.
     */
    override fun close() {
        val c = current
        current = null
        c?.close()
    }
}
