package com.quaralia.app.player

import android.os.SystemClock
import androidx.media3.common.Player
import com.quaralia.app.App
import com.quaralia.app.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live streams, from the start as a user has them. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val server = Server()
    private val app = App()

    @Test
    fun cushionGatesTheStartAndFilmsCarryNone() {
        app.play(""""url":"${server.url("/live.ts")}","live":true,"liveStartMs":8000,"liveRebufferMs":45000""")
        assertEquals(8000 to 30_000, app.slot().loadControl!!.let { it.liveStartMs to it.liveRebufferMs })
        assertTrue(app.waitFor(5000) { app.slot().player!!.playbackState == Player.STATE_READY })
        assertTrue(app.slot().player!!.totalBufferedDuration >= 8000)
        assertEquals("live 8 / 30 s", app.call("ApsPlayer", "getStats")!!.getJSONObject("data").getString("cushion"))
        app.play(""""screenId":"side","url":"${server.url("/film.mp4")}","liveStartMs":8000""")
        assertEquals(0, app.slot("side").loadControl!!.liveStartMs)
    }

    @Test
    fun liveShortOfItsCushionCatchesUpUntilPaused() {
        app.play(""""url":"${server.url("/live.ts?bytes=500000")}","live":true,"liveStartMs":10000""")
        assertTrue(app.waitFor(3000) { app.events("catchUp").isNotEmpty() })
        assertEquals(LiveCushion.CATCH_UP_SPEED, app.slot().player!!.playbackParameters.speed)
        app.call("ApsPlayer", "pause")
        assertEquals("paused", app.events("catchUp").last().getString("reason"))
        assertEquals(1f, app.slot().player!!.playbackParameters.speed)
    }

    @Test
    fun liveStreamThatEndsIsReconnected() {
        app.play(""""url":"${server.url("/live.ts?bytes=300000")}","live":true""")
        assertTrue(app.waitFor(6000) { app.events("reconnecting").isNotEmpty() })
        assertEquals("live stream ended", app.events("reconnecting").first().getString("reason"))
        assertFalse(app.events("playerState").any { it.optString("state") == "ended" })
    }

    @Test
    fun deadFeedIsRetriedThenGivenUpOffAir() {
        val start = SystemClock.elapsedRealtime()
        app.play(""""url":"${server.url("/status/404/live.ts")}","live":true""")
        assertTrue(app.waitFor(15_000) { app.events("playerError").isNotEmpty() })
        assertTrue(SystemClock.elapsedRealtime() - start >= DeadStreamRule.FLOOR_MS)
        val error = app.events("playerError").single()
        assertEquals("OFF_AIR" to 404, error.getString("code") to error.getInt("httpStatus"))
        assertTrue(app.events("reconnecting").size >= DeadStreamRule.GONE_TRIES)
        assertNull(app.slot().player)
    }

    @Test
    fun forbiddenLiveFeedTakesTheGenericRestarts() {
        app.play(""""url":"${server.url("/status/403/live.ts")}","live":true""")
        assertTrue(app.waitFor(40_000) { app.events("reconnecting").size >= 2 })
        assertEquals("server answered HTTP 403", app.events("reconnecting").first().getString("reason"))
        assertTrue(app.events("playerError").isEmpty())
    }

    @Test
    fun givenUpLiveSlotStaysQuietUntilPlayedAgain() {
        val url = server.url("/status/403/live.ts")
        app.play(""""url":"$url","live":true""")
        assertTrue(app.waitFor(400_000) { app.events("playerError").isNotEmpty() })
        val heard = app.received.size to server.requests.size
        app.pass(ApsPlayerPlugin.FIRST_FRAME_BASE_MS + 5000)
        assertEquals(heard, app.received.size to server.requests.size)
        app.play(""""url":"$url","live":true""")
        assertFalse(app.events("playerState").last().has("reconnect"))
    }
}
