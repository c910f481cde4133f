package com.quaralia.app.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * The slot's shared range load ([ApsPlayerPlugin.PlayerSlot.rangeShared]): its sources read a Plex
 * file with bounded HTTP `Range` requests of [CHUNK_BYTES] over the Plex source. What they share is
 * what the load has learned, the file's length from `Content-Range`; [newLoad] forgets it.
 */
internal class RangeLoad(private val plex: DataSource.Factory) : DataSource.Factory {
    /** The file's length once a response has told it. */
    @Volatile
    var fileLength = C.LENGTH_UNSET.toLong()
        private set

    fun newLoad() {
        fileLength = C.LENGTH_UNSET.toLong()
    }

    override fun createDataSource(): DataSource = Source(plex.createDataSource())

    private inner class Source(private val upstream: DataSource) : DataSource {
        private var uri: Uri? = null
        private var position = 0L
        private var end = C.LENGTH_UNSET.toLong()
        private var chunkLeft = 0L

        override fun addTransferListener(transferListener: TransferListener) =
            upstream.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            position = dataSpec.position
            end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) C.LENGTH_UNSET.toLong() else position + dataSpec.length
            openChunk()
            val last = last()
            return if (last == C.LENGTH_UNSET.toLong()) last else last - dataSpec.position
        }

        /** Where this read ends: its own end, else the file's once known. */
        private fun last() = if (end != C.LENGTH_UNSET.toLong()) end else fileLength

        private fun openChunk() {
            val last = last()
            val want = if (last == C.LENGTH_UNSET.toLong()) CHUNK_BYTES else minOf(CHUNK_BYTES, last - position)
            upstream.open(DataSpec(uri!!, position, want))
            // "bytes 0-1048575/4000000": the total after the slash.
            upstream.responseHeaders.entries.firstOrNull { it.key.equals("Content-Range", ignoreCase = true) }
                ?.value?.firstOrNull()?.substringAfter('/')?.toLongOrNull()?.let { fileLength = it }
            chunkLeft = want
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (chunkLeft == 0L) {
                upstream.close()
                val last = last()
                if (last != C.LENGTH_UNSET.toLong() && position >= last) return C.RESULT_END_OF_INPUT
                openChunk()
            }
            val n = upstream.read(buffer, offset, minOf(length.toLong(), chunkLeft).toInt())
            // A short chunk is the end of the file.
            if (n == C.RESULT_END_OF_INPUT) return n
            position += n
            chunkLeft -= n
            return n
        }

        override fun getUri(): Uri? = uri

        override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

        override fun close() = upstream.close()
    }

    companion object {
        /** The most one request asks for. */
        const val CHUNK_BYTES = 1L shl 20
    }
}
