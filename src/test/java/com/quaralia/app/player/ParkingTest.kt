package com.quaralia.app.player

import com.quaralia.app.App
import com.quaralia.app.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main film parked in the background, from the start as a user has it. */
@RunWith(RobolectricTestRunner::class)
class ParkingTest {
    private val server = Server()
    private val app = App()

    private fun playBoth() {
        app.call("ApsPlayer", "play", """{"url":"${server.url("/film.mp4")}"}""")
        app.call("ApsPlayer", "play", """{"screenId":"side","url":"${server.url("/side.mp4")}"}""")
        app.waitFor(6000) { app.slot().player?.isPlaying == true }
        app.pass(2000)
    }

    @Test
    fun mainFilmParksAndComesBackPausedWhereItWas() {
        playBoth()
        val at = app.slot().player!!.currentPosition
        app.background()
        assertTrue(app.slot().parked && app.slot().player == null && app.slot().lastPositionMs == at)
        assertFalse(app.slot("side").parked)
        assertNotNull(app.slot("side").player)
        app.foreground()
        app.pass(BackgroundFilmRule.RETURN_PREPARE_DELAY_MS - 100)
        assertNull(app.slot().player)
        app.pass(200)
        val player = app.slot().player!!
        assertEquals(at, player.currentPosition)
        assertFalse(player.playWhenReady || app.slot().parked)
        assertTrue(app.events("playerState").last { it.has("paused") }.getBoolean("paused"))
    }

    @Test
    fun streamStoppedWhileParkedIsForgotten() {
        playBoth()
        app.background()
        app.call("ApsPlayer", "stop")
        app.foreground()
        app.pass(2000)
        assertFalse(app.slot().parked)
        assertNull(app.slot().player)
    }
}
