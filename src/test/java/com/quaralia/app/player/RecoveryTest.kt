/*
 * Checks recovery end to end by making the local Server fail on purpose, through /status/NNN/
 * paths, stopping and restarting it, or a run of canned 503 answers. It also feeds made-up errors
 * and tracks straight into BuildPlayerListener. The tests read the page's "reconnecting" events
 * (reason, httpStatus, delayMs) and the final "playerError" code, and check slot fields such as
 * reconnectAttempts, busySinceMs, busyTries and audioSwFallback.
 */
package com.quaralia.app.player

import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import com.quaralia.app.App
import com.quaralia.app.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recovery of films and Plex streams, from the start as a user has them. */
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val server = Server()
    private val app = App()

    /**
     * Lists the reason of every reconnecting event so far, oldest first.
     */
    private fun reasons() = app.events("reconnecting").map { it.getString("reason") }

    @Test
    fun filmIsRestartedThreeTimesThenReportedExhausted() {
        app.play(""""url":"${server.url("/status/403/film.mp4")}"""")
        // Three restarts plus their delays take a while, so the test allows 90 s.
        assertTrue(app.waitFor(90_000) { app.events("playerError").isNotEmpty() })
        // Each of the three restarts names the 403 status, and a fourth failure is reported rather
        // than retried.
        assertEquals(List(3) { "server answered HTTP 403" }, reasons())
        val error = app.events("playerError").single()
        assertEquals("RECONNECT_EXHAUSTED" to 403, error.getString("code") to error.getInt("httpStatus"))
    }

    @Test
    fun silentServerRestartsAtTheAnchorAndAFrameResetsTheCount() {
        app.play(""""url":"${server.url("/film.mp4?bytes=9000000")}"""")
        app.waitFor(5000) { app.slot().player!!.isPlaying }
        // Stopping the server and then seeking to 80 s forces a load that gets no answer.
        server.stop()
        app.call("ApsPlayer", "seek", """{"position":80000}""")
        assertTrue(app.waitFor(30_000) { reasons().isNotEmpty() })
        assertEquals("server stopped responding", reasons().single())
        // A new Server on the same port stands in for the old one coming back.
        val restarted = Server(server.port)
        // Passes RECONNECT_DELAY_MS plus a 200 ms margin, so the restart has run.
        app.pass(RECONNECT_MS)
        // The restart resumes at the 80 s anchor, within 0 to 1,000 ms after it.
        assertTrue(app.slot().player!!.currentPosition - 80_000 in 0..1000)
        assertTrue(app.waitFor(5000) { app.slot().firstFrameSeen })
        // The first frame after the restart resets the attempt count to 0.
        assertEquals(0, app.slot().reconnectAttempts)
        restarted.stop()
    }

    @Test
    fun filmThatThePagePausedIsRestartedPaused() {
        app.play(""""url":"${server.url("/film.mp4?bytes=9000000")}"""")
        app.waitFor(5000) { app.slot().player!!.isPlaying }
        app.call("ApsPlayer", "pause")
        server.stop()
        app.call("ApsPlayer", "seek", """{"position":80000}""")
        assertTrue(app.waitFor(30_000) { reasons().isNotEmpty() })
        val restarted = Server(server.port)
        app.pass(15_000)
        // The page's pause from before the outage still holds after the restart.
        assertFalse(app.slot().player!!.playWhenReady)
        restarted.stop()
    }

    @Test
    fun busyPlexServerIsRetriedWithBackoffForFourMinutes() {
        app.play(""""url":"${server.url("/library/parts/1/status/503/f.mkv")}"""")
        // Busy retries go on for four minutes, so the test allows 400 s.
        assertTrue(app.waitFor(400_000) { app.events("playerError").isNotEmpty() })
        val busy = app.events("reconnecting").filter { it.optInt("httpStatus") == 503 }
        // Delays double from 2 s and stop at 15 s: 2, 4, 8, 15, 15.
        assertEquals(listOf(2000L, 4000L, 8000L, 15_000L, 15_000L), busy.take(5).map { it.getLong("delayMs") })
        assertEquals("RECONNECT_EXHAUSTED", app.events("playerError").single().getString("code"))
    }

    @Test
    fun busyRunEndsWithAFrame() {
        // The first fourteen answers are 503.
        server.answer(*IntArray(14) { 503 })
        app.play(""""url":"${server.url("/library/parts/1/f.mkv")}","rangeFetch":true""")
        assertTrue(app.waitFor(60_000) { app.slot().firstFrameSeen })
        assertEquals(2, app.events("reconnecting").size)
        // Once a frame shows, the busy clock and the try count are both back to 0.
        assertEquals(0L to 0, app.slot().busySinceMs to app.slot().busyTries)
    }

    @Test
    fun plexTranscodeWithABadStatusIsRestartedOnceThenReported() {
        app.play(""""url":"${server.url("/video/:/transcode/universal/status/500/start")}"""")
        assertTrue(app.waitFor(60_000) { app.events("playerError").isNotEmpty() })
        // A transcode with a bad status gets one restart, not three, before it is reported.
        assertEquals(1, reasons().size)
        val error = app.events("playerError").single()
        assertEquals("PLEX_TRANSCODE_HTTP" to 500, error.getString("code") to error.getInt("httpStatus"))
    }

    /**
     * A renderer failure on an E-AC-3 audio format, with the decoder-init error code.
     */
    private fun audioFailure() = ExoPlaybackException.createForRenderer(IllegalStateException("decoder"),
        Format.Builder().setSampleMimeType("audio/eac3").build(), PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)

    @Test
    fun audioFailureFallsBackToSoftwareAudioOnceForThatTitle() {
        app.play(""""url":"${server.url("/films/a.mp4?t=1")}"""")
        val first = app.slot().player!!
        BuildPlayerListener(app.slot(), app.player, "main", first).onPlayerError(audioFailure())
        app.idle()
        val second = app.slot().player!!
        // The failure rebuilds the player as a new instance, with software audio turned on.
        assertTrue(second !== first && app.slot().audioSwFallback)
        assertEquals(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER, second.renderersFactory.extensionRendererMode)
        // Only the query differs, so this is still the same title; a second audio failure is
        // reported as AUDIO_DECODE instead of another fallback.
        app.play(""""url":"${server.url("/films/a.mp4?t=2")}"""")
        BuildPlayerListener(app.slot(), app.player, "main", app.slot().player!!).onPlayerError(audioFailure())
        assertEquals("AUDIO_DECODE", app.events("playerError").single().getString("code"))
    }

    @Test
    fun softwareAudioEndsWithItsTitle() {
        app.play(""""url":"${server.url("/films/a.mp4")}"""")
        BuildPlayerListener(app.slot(), app.player, "main", app.slot().player!!).onPlayerError(audioFailure())
        app.idle()
        app.play(""""url":"${server.url("/films/b.mp4")}"""")
        // A different title starts with the fallback off and extension renderers off.
        assertFalse(app.slot().audioSwFallback)
        assertEquals(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF, app.slot().player!!.renderersFactory.extensionRendererMode)
    }

    @Test
    fun audioThatNoRendererPlaysIsToldToThePage() {
        app.play(""""url":"${server.url("/a.mp4")}"""")
        val dts = TrackGroup(Format.Builder().setSampleMimeType("audio/vnd.dts").build())
        BuildPlayerListener(app.slot(), app.player, "main", app.slot().player!!)
            .onTracksChanged(Tracks(listOf(Tracks.Group(dts, booleanArrayOf(false), booleanArrayOf(true)))))
        val told = app.events("audioUnsupported").single()
        assertEquals("audio/vnd.dts", told.getString("codecs"))
        // codecs carries the MIME type, and ffmpegAvailable is false in this setup.
        assertFalse(told.getBoolean("ffmpegAvailable"))
    }

    private companion object {
        /**
         * The 200 ms margin makes a pass of this length land after the reconnect delay.
         */
        const val RECONNECT_MS = ApsPlayerPlugin.RECONNECT_DELAY_MS + 200
    }
}
