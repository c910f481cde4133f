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

    private fun slot(id: String = "main") = app.player.slots.getValue(id)

    private fun playBoth() {
        app.call("ApsPlayer", "play", """{"url":"${server.url("/film.mp4")}"}""")
        app.call("ApsPlayer", "play", """{"screenId":"side","url":"${server.url("/side.mp4")}"}""")
        app.waitFor(6000) { slot().player?.isPlaying == true }
        app.pass(2000)
    }

    @Test
    fun mainFilmParksAndComesBackPausedWhereItWas() {
        playBoth()
        val at = slot().player!!.currentPosition
        app.background()
        assertTrue(slot().parked && slot().player == null && slot().lastPositionMs == at)
        assertFalse(slot("side").parked)
        assertNotNull(slot("side").player)
        app.foreground()
        app.pass(BackgroundFilmRule.RETURN_PREPARE_DELAY_MS - 100)
        assertNull(slot().player)
        app.pass(200)
        val player = slot().player!!
        assertEquals(at, player.currentPosition)
        assertFalse(player.playWhenReady || slot().parked)
    }

    @Test
    fun streamStoppedWhileParkedIsForgotten() {
        playBoth()
        app.background()
        app.call("ApsPlayer", "stop")
        app.foreground()
        app.pass(2000)
        assertFalse(slot().parked)
        assertNull(slot().player)
    }
}
