/*
 * Drives films end to end under Robolectric: each test serves media from a local Server, starts it
 * with App.play, steers it with App.call on "ApsPlayer", and checks the slot's player and views
 * and the events sent to the page. App.play takes bare JSON members without braces: "url" and,
 * optionally, "screenId", "surfaceView", "box" and "rangeFetch". App.pass and App.waitFor advance
 * time until a deadline or a condition. Slots are looked up by screen id, and slot() with no id is
 * the one the listener calls "main".
 */
package com.quaralia.app.player

import android.net.Uri
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.net.wifi.WifiManager
import androidx.media3.common.C
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.quaralia.app.App
import com.quaralia.app.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Films on the page's screens, from the start as a user has them. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * JUnit builds a new PlayerTest for every test method, so each test gets its own server and
     * app and shares no state with the others.
     */
    private val server = Server()
    private val app = App()

    @Test
    fun filmHoldsUntilPreBufferedThenPlaysToTheEnd() {
        app.play(""""url":"${server.url("/film.mp4?bytes=1500000")}"""")
        // Straight after play the slot is holding for its pre-buffer, with playWhenReady still
        // false.
        assertTrue(app.slot().holding && !app.slot().player!!.playWhenReady)
        assertEquals(View.VISIBLE, app.slot().shutter!!.visibility)
        assertTrue(app.waitFor(5000) { app.slot().player!!.isPlaying })
        val pre = app.events("preBuffer")
        // The first preBuffer event reports done false and the last reports done true, so the hold
        // is both announced and ended.
        assertTrue(!pre.first().getBoolean("done") && pre.last().getBoolean("done"))
        assertEquals(View.GONE, app.slot().shutter!!.visibility)
        app.pass(20_000)
        // optString gives "" for events without a state, so the filter keeps only state changes;
        // exactly buffering, ready, ended is expected, with no repeats.
        val states = app.events("playerState").map { it.optString("state") }.filter { it.isNotEmpty() }
        assertEquals(listOf("buffering", "ready", "ended"), states)
        val kbps = app.events("bandwidth").map { it.getLong("kbps") }
        // The first bandwidth reading must be positive, and zero must appear exactly once, as the
        // last reading.
        assertTrue(kbps.first() > 0 && kbps.last() == 0L && kbps.count { it == 0L } == 1)
    }

    @Test
    fun pageSteersPauseResumeSeekAndStop() {
        app.play(""""url":"${server.url("/film.mp4")}"""")
        app.waitFor(5000) { app.slot().player!!.isPlaying }
        app.call("ApsPlayer", "pause")
        // last { it.has("paused") } takes the newest event carrying a paused flag, and throws if
        // there is none.
        assertTrue(app.events("playerState").last { it.has("paused") }.getBoolean("paused"))
        app.call("ApsPlayer", "resume")
        assertFalse(app.events("playerState").last { it.has("paused") }.getBoolean("paused"))
        // Positions are in milliseconds, so this seeks to 20 s.
        app.call("ApsPlayer", "seek", """{"position":20000}""")
        assertTrue(app.slot().player!!.currentPosition >= 20_000)
        app.call("ApsPlayer", "stop")
        assertNull(app.slot().player)
        assertEquals(1, app.activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }

    @Test
    fun pauseDuringThePreBufferHoldKeepsTheFilmPaused() {
        app.play(""""url":"${server.url("/film.mp4")}"""")
        // The pause arrives while the pre-buffer hold is still on.
        app.call("ApsPlayer", "pause")
        // 12 s passes the 10 s point at which RulesTest's PreBufferRule counts a fresh start as
        // done, so the hold has ended. The shutter is gone, but the page's pause still leaves
        // playWhenReady false.
        app.pass(12_000)
        assertFalse(app.slot().player!!.playWhenReady)
        assertEquals(View.GONE, app.slot().shutter!!.visibility)
    }

    @Test
    fun secondScreenPlaysBesideMainOnATextureView() {
        app.play(""""url":"${server.url("/a.mp4")}","surfaceView":true""")
        // The side screen asks for a SurfaceView too, but is expected to get a TextureView while
        // main holds one.
        app.play(""""screenId":"side","url":"${server.url("/b.mp4")}","surfaceView":true""")
        assertTrue(app.slot().videoView is SurfaceView && app.slot("side").videoView is TextureView)
        app.call("ApsPlayer", "stop")
        // Stopping main clears its player but keeps its SurfaceView.
        assertTrue(app.slot().player == null && app.slot().videoView is SurfaceView)
        app.play(""""url":"${server.url("/a.mp4")}"""")
        // Replayed without surfaceView while side still plays, main gets a TextureView.
        assertTrue(app.slot().videoView is TextureView)
        assertTrue(app.waitFor(5000) { app.slot().player!!.isPlaying && app.slot("side").player!!.isPlaying })
    }

    @Test
    fun formatSizesTheVideoInItsBox() {
        // Reads the video view's layout params as a (width, height) pair.
        fun size() = app.slot().videoView!!.layoutParams.let { it.width to it.height }
        app.play(""""url":"${server.url("/a.mp4")}","box":{"width":1000,"height":1000}""")
        assertEquals(1000 to 1000, size())
        app.call("ApsPlayer", "setFormat", """{"format":"wide"}""")
        // "wide" gives 1000 × 9 / 16 = 562.5, which rounds to 563.
        assertEquals(1000 to 563, size())
        app.call("ApsPlayer", "setFormat", """{"format":"original"}""")
        // Before any video size is known, "original" keeps the 563 height.
        assertEquals(1000 to 563, size())
        // Feeds the listener an 800×400 size directly: 2:1 in a 1000-wide box gives 1000×500.
        BuildPlayerListener(app.slot(), app.player, "main", app.slot().player!!).onVideoSizeChanged(VideoSize(800, 400, 1f))
        assertEquals(1000 to 500, size())
    }

    @Test
    fun plexFilesAreReadByRangeOnlyWhenThePageAsks() {
        // The last expected range ends at 2499999, so bytes=2500000 sets the file's length. Reads
        // come in 1,048,576-byte chunks: 0–1048575, 1048576–2097151, and a short tail of
        // 2097152–2499999.
        app.play(""""url":"${server.url("/library/parts/1/file.mkv?bytes=2500000")}","rangeFetch":true""")
        app.pass(3000)
        assertTrue(server.requests.containsAll(listOf(
            "/library/parts/1/file.mkv bytes=0-1048575", "/library/parts/1/file.mkv bytes=1048576-2097151",
            "/library/parts/1/file.mkv bytes=2097152-2499999")))
        // Without rangeFetch the request is logged as the bare path, with no range after it.
        app.play(""""url":"${server.url("/library/parts/2/file.mkv")}"""")
        app.pass(1000)
        assertTrue(server.requests.contains("/library/parts/2/file.mkv"))
    }

    /**
     * A DataSource that only records its name in the shared list when opened. It reports length 0
     * and gives end of input on every read.
     */
    private class Named(val name: String, val opened: MutableList<String>) : DataSource {
        override fun addTransferListener(transferListener: TransferListener) {}
        override fun open(dataSpec: DataSpec): Long = 0L.also { opened.add(name) }
        override fun read(buffer: ByteArray, offset: Int, length: Int) = C.RESULT_END_OF_INPUT
        override fun getUri(): Uri? = null
        override fun getResponseHeaders() = emptyMap<String, List<String>>()
        override fun close() {}
    }

    @Test
    fun plexRoutingPicksTheSourceByPath() {
        val opened = mutableListOf<String>()
        var rangeFetch = false
        // The last argument is read each time open is called, so flipping the captured rangeFetch
        // below changes routing with no new source.
        val source = PlexAwareDataSource(Named("normal", opened), Named("plex", opened),
            Named("transcode", opened), Named("range", opened)) { rangeFetch }
        for (path in listOf("/a.mp4", "/library/parts/1/f.mkv", "/video/:/transcode/universal/start")) {
            source.open(DataSpec(Uri.parse("http://h$path")))
        }
        rangeFetch = true
        source.open(DataSpec(Uri.parse("http://h/library/parts/1/f.mkv")))
        // Each open reaches exactly one source: a plain path goes to normal, /library/parts/ to
        // plex, /video/:/transcode/ to transcode, and /library/parts/ with rangeFetch on goes to
        // range.
        assertEquals(listOf("normal", "plex", "transcode", "range"), opened)
    }

    @Test
    fun statsTellTheSlotsFigures() {
        app.play(""""url":"${server.url("/film.mp4?bytes=8000000")}"""")
        app.waitFor(5000) { app.slot().player!!.isPlaying }
        app.pass(3000)
        app.call("ApsPlayer", "seek", """{"position":75000}""")
        app.waitFor(5000) { app.slot().player!!.isPlaying }
        app.pass(3000)
        val stats = app.call("ApsPlayer", "getStats")!!.getJSONObject("data")
        // Exactly one stall is expected over the start, the seek to 75 s and the resumed play.
        assertEquals(1, stats.getInt("stalls"))
        assertTrue(stats.getDouble("stallSec") > 0 && stats.getLong("firstFrameMs") > 0)
        assertTrue(stats.getLong("kbpsMin") in 1..stats.getLong("kbpsAvg") && stats.getLong("kbpsAvg") <= stats.getLong("kbpsMax"))
        // 13,107,200 bytes is 12.5 × 1,048,576, a 12.5 MiB budget.
        assertEquals(13_107_200, stats.getInt("budgetBytes"))
        // A plain film with no failures leaves cushion, lastError and lastHttpStatus null.
        assertTrue(stats.isNull("cushion") && stats.isNull("lastError") && stats.isNull("lastHttpStatus"))
        // An unknown screenId makes getStats report success false rather than throw.
        assertFalse(app.call("ApsPlayer", "getStats", """{"screenId":"nope"}""")!!.getBoolean("success"))
    }

    @Test
    fun wifiIsHeldWhileASlotPlays() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)!!
        // Robolectric's shadow counts the WifiManager locks that are currently held.
        fun held() = shadowOf(wifi).activeLockCount > 0
        app.play(""""url":"${server.url("/a.mp4")}"""")
        app.play(""""screenId":"side","url":"${server.url("/b.mp4")}"""")
        app.call("ApsPlayer", "stop")
        // Main is stopped, but side still plays, so the lock stays held.
        assertTrue(held())
        app.call("ApsPlayer", "stop", """{"screenId":"side"}""")
        assertFalse(held())
    }
}
