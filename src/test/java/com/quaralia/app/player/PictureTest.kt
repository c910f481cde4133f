package com.quaralia.app.player

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.view.Display
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.quaralia.app.App
import com.quaralia.app.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList

/** The picture's rescues and choices, from the start where the stand-in can, else handed in. */
@RunWith(RobolectricTestRunner::class)
class PictureTest {
    private val server = Server()
    private val app = App()

    private fun group(vararg formats: Format, selected: Int = 0) = Tracks.Group(TrackGroup(*formats),
        BooleanArray(formats.size) { true }, BooleanArray(formats.size) { it == selected })

    private fun video(fps: Float = 25f) =
        group(Format.Builder().setSampleMimeType("video/avc").setWidth(1920).setHeight(1080).setFrameRate(fps).build())

    private fun steps() = ShadowLog.getLogsForTag("ApsPlayer").map { it.msg }.filter { it.startsWith("no picture") }

    @Test
    fun soundWithoutPictureClimbsTheLadder() {
        for ((name, software) in listOf("OMX.vendor.avc.decoder" to false, "c2.android.avc.decoder" to true)) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsSoftwareOnly(software).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                    .setProfileLevels(arrayOf()).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        }
        ExoPlayer.tracksFound = Tracks(listOf(video()))
        ExoPlayer.framesShown = false
        app.play(""""url":"${server.url("/live.ts")}","live":true""")
        assertTrue(app.waitFor(20_000) { app.events("playerError").isNotEmpty() })
        assertEquals(listOf("no picture: surface re-attached", "no picture: player rebuilt",
            "no picture: software decoder", "no picture: gave up"), steps().map { it.substringBefore(" (") })
        assertEquals(NoPictureRescue.ORDER_SOFTWARE_FIRST, app.slot().videoOrder)
        assertEquals("NO_PICTURE", app.events("playerError").single().getString("code"))
        // The next title starts on the software decoder, so its switch goes back to hardware.
        app.play(""""url":"${server.url("/live2.ts")}","live":true""")
        assertTrue(app.waitFor(20_000) { app.events("playerError").size == 2 })
        assertEquals("no picture: hardware decoder", steps()[6].substringBefore(" ("))
    }

    @Test
    fun aFrameEndsTheLadderAndANewUrlStartsAnother() {
        ExoPlayer.tracksFound = Tracks(listOf(video()))
        ExoPlayer.framesShown = false
        app.play(""""url":"${server.url("/a.ts")}","live":true""")
        val ladder = app.slot().noPicture
        app.pass(3000)
        ExoPlayer.framesShown = true
        app.waitFor(5000) { app.slot().firstFrameSeen }
        app.pass(1000)
        assertEquals(listOf("no picture: surface re-attached", "no picture: the picture started after"),
            steps().map { it.substringBefore(" (").substringBefore(" \"") })
        app.play(""""url":"${server.url("/b.ts")}","live":true""")
        assertNotSame(ladder, app.slot().noPicture)
    }

    @Test
    fun replacedUrlStaysCoveredUntilTheNewOneShows() {
        app.play(""""url":"${server.url("/a.ts")}","live":true""")
        app.waitFor(3000) { app.slot().shutter!!.visibility == View.GONE }
        app.play(""""url":"${server.url("/b.ts")}","live":true""")
        assertEquals(View.VISIBLE, app.slot().shutter!!.visibility)
        app.waitFor(3000) { app.slot().firstFrameSeen }
        assertEquals(View.VISIBLE, app.slot().shutter!!.visibility)
        assertTrue(app.waitFor(1000) { app.slot().blankGuard == null })
        assertEquals(View.GONE, app.slot().shutter!!.visibility)
    }

    @Test
    fun stuckFilmIsSoughtThenRebuiltAtItsPosition() {
        app.play(""""url":"${server.url("/film.mp4")}"""")
        app.waitFor(5000) { app.slot().player!!.isPlaying }
        var stuck = true
        var seeks = 0
        val jammed = object : ExoPlayer(ExoPlayer.Builder(app.activity)) {
            override fun getPlaybackState() = if (stuck) Player.STATE_BUFFERING else Player.STATE_READY
            override fun getPlayWhenReady() = true
            override fun isLoading() = true
            override fun getCurrentPosition() = 10_000L
            override fun getBufferedPosition() = 40_000L
            override fun seekTo(toMs: Long) { seeks++ }
        }
        app.slot().player!!.release()
        app.slot().player = jammed
        app.pass(10_000)
        assertEquals(1, seeks)
        stuck = false
        app.pass(5000)
        stuck = true
        app.pass(10_000)
        assertEquals(2, seeks)
        app.pass(5000)
        assertNotSame(jammed, app.slot().player)
        assertEquals(10_000L, app.slot().lastPositionMs)
    }

    @Test
    fun frameRatePicksTheDisplayModeAndTheRevealWaits() {
        val size = app.activity.windowManager.defaultDisplay.mode
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, size,
            Display.Mode(7, size.physicalWidth, size.physicalHeight, 50f))
        ExoPlayer.tracksFound = Tracks(listOf(video(25f)))
        app.play(""""url":"${server.url("/film.mp4?bytes=1000000")}","matchFrameRate":true""")
        app.pass(3000)
        assertEquals(7, app.activity.window.attributes.preferredDisplayModeId)
        assertTrue(app.player.inModeSwitch(app.slot()) && app.slot().holding)
        BuildPlayerListener(app.slot(), app.player, "main", app.slot().player!!).onPlayerError(ExoPlaybackException.createForRenderer(
            IllegalStateException(), null, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED))
        assertEquals("sound reset by a display mode switch", app.events("reconnecting").single().getString("reason"))
        app.pass(ApsPlayerPlugin.MODE_SWITCH_MS)
        assertTrue(!app.slot().holding && app.slot().player!!.isPlaying)
    }

    @Test
    fun mainFilmTakesTheLightestAudioOfItsLanguage() {
        fun audio(lang: String, kbps: Int) =
            Format.Builder().setSampleMimeType("audio/ac3").setLanguage(lang).setAverageBitrate(kbps * 1000).build()
        val audio = group(audio("en", 640), audio("en", 192), audio("fr", 96))
        ExoPlayer.tracksFound = Tracks(listOf(video(), audio))
        app.play(""""url":"${server.url("/film.mp4")}"""")
        app.pass(2000)
        val chosen = app.slot().player!!.trackSelectionParameters.overrides.getValue(C.TRACK_TYPE_AUDIO)
        assertSame(audio.mediaTrackGroup, chosen.mediaTrackGroup)
        assertEquals(1, chosen.trackIndex)
    }

    @Test
    fun subtitleCuesShowOnMain() {
        app.play(""""url":"${server.url("/film.mp4")}"""")
        BuildPlayerListener(app.slot(), app.player, "main", app.slot().player!!)
            .onCues(CueGroup(listOf(Cue.Builder().setText("Hello").build()), 0))
        assertEquals("Hello", app.slot().subtitleView!!.text.toString())
    }
}
