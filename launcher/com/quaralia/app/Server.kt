package com.quaralia.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A small HTTP server on 127.0.0.1 for trying the player. Every path serves [size] bytes (or
 * `?bytes=N`), honouring `Range`; a path holding `/status/NNN/` answers NNN instead; statuses
 * queued with [answer] are given first, one a request; [requests] records each request's path and
 * Range.
 */
class Server(port: Int = 0, private val size: Int = 4_000_000) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val queued = ConcurrentLinkedQueue<Int>()
    val requests = CopyOnWriteArrayList<String>()
    val port get() = http.address.port

    init {
        http.createContext("/") { serve(it) }
        http.start()
    }

    fun url(path: String) = "http://127.0.0.1:$port$path"

    /** The next requests get these statuses, one each. */
    fun answer(vararg statuses: Int) = queued.addAll(statuses.toList())

    /** Stops answering: connections are refused from now on. */
    fun stop() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        val uri = ex.requestURI
        val range = ex.requestHeaders.getFirst("Range")
        requests.add(uri.path + (range?.let { " $it" } ?: ""))
        val status = queued.poll() ?: Regex("/status/(\\d{3})/").find(uri.path)?.groupValues?.get(1)?.toInt()
        if (status != null) {
            ex.sendResponseHeaders(status, -1)
            ex.close()
            return
        }
        val total = Regex("bytes=(\\d+)").find(uri.query ?: "")?.groupValues?.get(1)?.toLong() ?: size.toLong()
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        val from = m?.groupValues?.get(1)?.toLong() ?: 0L
        val to = m?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
        if (m != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/$total")
        val length = (to - from + 1).coerceAtLeast(0)
        ex.sendResponseHeaders(if (m != null) 206 else 200, if (length == 0L) -1 else length)
        try {
            ex.responseBody.use { out ->
                val chunk = ByteArray(64 * 1024) { (it % 251).toByte() }
                var left = length
                while (left > 0) {
                    val n = minOf(left, chunk.size.toLong()).toInt()
                    out.write(chunk, 0, n)
                    left -= n
                }
            }
        } catch (_: java.io.IOException) {
            // the player closed the connection
        }
    }
}
