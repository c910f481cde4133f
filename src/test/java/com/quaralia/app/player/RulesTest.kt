/*
 * Plain JUnit checks, with no Robolectric and no running player, of the pure rule functions the
 * player's jobs use. Each test pins a rule at the values just either side of its thresholds, so a
 * change to a limit shows up as an exact pair of failing inputs. Times are in milliseconds unless
 * a name ends in Us, and SteadyLoadControl is fed LoadControl.Parameters directly instead of
 * playing media.
 */
package com.quaralia.app.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import com.quaralia.app.health.DeviceScan
import com.quaralia.app.player.DeadStreamRule.Kind
import com.quaralia.app.player.NoPictureRescue.Cover
import com.quaralia.app.player.NoPictureRescue.Playback
import com.quaralia.app.player.NoPictureRescue.Step
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the player's jobs rest on, at their edges. */
class RulesTest {
    @Test
    fun deadStreamRule() {
        // 404 with the flag false and 403 with it true give no kind; 410 is GONE and 504 is
        // SERVER.
        assertEquals(listOf(null, Kind.GONE, Kind.SERVER, null),
            listOf(404 to false, 410 to true, 504 to true, 403 to true).map { DeadStreamRule.kindOf(it.first, it.second) })
        // With no previous kind the streak is 0, the same kind extends 2 to 3, and a different
        // kind restarts it at 1.
        assertEquals(listOf(0, 3, 1), listOf(Kind.GONE to null, Kind.GONE to Kind.GONE, Kind.GONE to Kind.SERVER)
            .map { DeadStreamRule.streak(it.first, 2, it.second) })
        assertFalse(DeadStreamRule.givesUp(true, false, Kind.GONE, 2, 7_999))
        assertFalse(DeadStreamRule.givesUp(true, false, Kind.SERVER, 3, 9_000))
        // SERVER gives up at 4 failures by 8,000 ms, but not at 3 failures even at 9,000 ms.
        assertTrue(DeadStreamRule.givesUp(true, false, Kind.SERVER, 4, 8_000))
        // For 4 failures, 6,500 ms gives 1,500, landing on 8,000; 7,800 gives 500, where 8,000 −
        // 7,800 would be only 200.
        assertEquals(listOf(1500L, 500L, 4000L, 8000L), listOf(4 to 6500L, 4 to 7800L, 3 to 9000L, 9 to 9000L)
            .map { DeadStreamRule.retryDelayMs(it.first, it.second) })
        assertFalse(DeadStreamRule.skipLoaderRetry(true, true, 404, true))
    }

    @Test
    fun liveCushion() {
        // Null and NaN become 0, 1234.9 truncates to 1234, and 45,000 is capped at 30,000.
        assertEquals(listOf(0, 0, 1234, 30_000), listOf(null, Double.NaN, 1234.9, 45_000.0).map { LiveCushion.clamp(it) })
        fun starts(bufferedMs: Long, rebuffering: Boolean = false, offsetUs: Long = C.TIME_UNSET, loading: Boolean = true) =
            LiveCushion.startsNow(bufferedMs * 1000, rebuffering, 10_000, 4_000, offsetUs, loading, C.TIME_UNSET)
        assertFalse(starts(9_999))
        // 6,000 ms starts when the offset is 12 s, 4,000 ms starts while rebuffering, and 0 ms
        // starts once loading has stopped.
        assertTrue(starts(6_000, offsetUs = 12_000_000) && starts(4_000, rebuffering = true) && starts(0, loading = false))
        // Reaching the 10,000 target gives "filled", 180,000 ms gives "timeout", and one short of
        // each gives null.
        assertEquals(listOf("filled", "timeout", null), listOf(10_000L to 0L, 0L to 180_000L, 9_999L to 179_999L)
            .map { LiveCushion.catchUpEnd(it.first, 10_000, it.second) })
        // Catch-up is needed only at 1,000 ms or more below the target: 9,000 is, 9,001 is not.
        assertTrue(LiveCushion.needsCatchUp(true, 9_000, 10_000))
        assertFalse(LiveCushion.needsCatchUp(true, 9_001, 10_000) || LiveCushion.needsCatchUp(false, 0, 10_000))
        // 1,500 ms shows as 1.5 s. With both figures 0 there is no label.
        assertEquals("live 1.5 / 0 s", LiveCushion.label(1_500, 0))
        assertNull(LiveCushion.label(0, 0))
    }

    @Test
    fun noPictureRescue() {
        // Different ids, a false flag or differing counts leave the cover; buffering waits;
        // showing with everything matching lifts it.
        assertEquals(listOf(Cover.LEAVE, Cover.LEAVE, Cover.WAIT, Cover.LIFT, Cover.LEAVE), listOf(
            NoPictureRescue.blankGuard("a", "b", 1, 1, true, Playback.SHOWING),
            NoPictureRescue.blankGuard("a", "a", 1, 1, false, Playback.SHOWING),
            NoPictureRescue.blankGuard("a", "a", 1, 1, true, Playback.BUFFERING),
            NoPictureRescue.blankGuard("a", "a", 1, 1, true, Playback.SHOWING),
            NoPictureRescue.blankGuard("a", "a", 1, 2, true, Playback.SHOWING)))
        val seen = NoPictureRescue.Seen(false, true, true, true, false, true, false, false)
        assertTrue(NoPictureRescue.soundWithoutPicture(seen))
        // Taking the view off screen, or holding, stops the check from firing.
        assertFalse(NoPictureRescue.soundWithoutPicture(seen.copy(onScreen = false)))
        assertFalse(NoPictureRescue.soundWithoutPicture(seen.copy(holding = true)))
        val side = NoPictureRescue.Ladder(main = false)
        // The side ladder gives SURFACE at 4,000 and none while the flag is false at 5,000. It
        // then gives REBUILD at 8,500 and GIVE_UP at 11,500, 3,000 ms apart.
        assertEquals(listOf(null, null, Step.SURFACE, null, null, Step.REBUILD, Step.GIVE_UP),
            listOf(0L to true, 3_999L to true, 4_000L to true, 5_000L to false, 5_500L to true, 8_500L to true, 11_500L to true)
                .map { side.tick(it.first, it.second) { true } })
        val main = NoPictureRescue.Ladder(main = true)
        listOf(0L, 4_000L, 7_000L).forEach { main.tick(it, true) { true } }
        // After ticks at 0, 4,000 and 7,000, a failing check at 10,000 makes main give up.
        assertEquals(Step.GIVE_UP, main.tick(10_000, true) { false })
        val decoders = listOf(NoPictureRescue.Decoder("OMX.hw.avc", false), NoPictureRescue.Decoder("c2.android.avc", true))
        // The current decoder is the software one, so the other order puts hardware first.
        assertEquals(NoPictureRescue.ORDER_HARDWARE_FIRST, NoPictureRescue.otherOrder("c2.android.avc", decoders))
        // With no current decoder and only one candidate, there is no other order.
        assertNull(NoPictureRescue.otherOrder(null, decoders.take(1)))
        // The matching item moves to the front, and the rest keep their order.
        assertEquals(listOf(2, 1, 3), NoPictureRescue.reorder(listOf(1, 2, 3), NoPictureRescue.ORDER_SOFTWARE_FIRST) { it == 2 })
    }

    @Test
    fun preBufferRule() {
        // Fixes the lookup time at 100,000, so flowAt 90,000 means 10,000 ms of flow.
        fun done(mid: Boolean, since: Long, flowAt: Long = 0, buffered: Long = 0, uhd: Boolean = false) =
            PreBufferRule.isDone(mid, since, flowAt, 100_000, buffered, true, true, false, uhd)
        // A fresh start is done at 10,000 ms. Mid-film, it is done after 10,000 ms of flow or at
        // 30,000 ms since.
        assertEquals(listOf(false, true, false, true, true), listOf(
            done(false, 9_999), done(false, 10_000), done(true, 29_999, flowAt = 90_001), done(true, 29_999, flowAt = 90_000),
            done(true, 30_000)))
        // UHD at 10,000 ms also needs 25,000 buffered; at 40,000 ms it is done regardless.
        assertEquals(listOf(false, true, true), listOf(done(false, 10_000, buffered = 24_999, uhd = true),
            done(false, 10_000, buffered = 25_000, uhd = true), done(false, 40_000, uhd = true)))
        assertTrue(PreBufferRule.isDone(false, 0, 0, 0, 10_000, true, false, false))
        // Gives 0 when the count is 0 and 5 when it is 1, but keeps 3 when the last flag is set.
        assertEquals(listOf(0L, 5L, 3L), listOf(PreBufferRule.flowStart(0, 5, true, 0, false),
            PreBufferRule.flowStart(0, 5, true, 1, false), PreBufferRule.flowStart(3, 5, true, 1, true)))
        assertTrue(PreBufferRule.loadingFor(true, false, true) && !PreBufferRule.loadingFor(false, false, true))
    }

    @Test
    fun busyStuckAndParking() {
        // Server errors are 500 through 599 inclusive.
        assertEquals(listOf(false, true, true, false), listOf(499, 500, 599, 600).map { ServerBusyRule.isServerError(it) })
        assertFalse(ServerBusyRule.keepsTrying(false, 503, 240_000) || ServerBusyRule.keepsTrying(true, 503, 0))
        // Retry n waits 2,000 × 2^(n−1), capped at 15,000.
        assertEquals(listOf(2000L, 4000L, 8000L, 15_000L, 15_000L), (1..5).map { ServerBusyRule.retryDelayMs(it) })
        fun stuck(loading: Boolean, ahead: Long, frame: Boolean = true, holding: Boolean = false) =
            StuckBufferRule.stuck(false, true, true, frame, holding, loading, ahead)
        // Stuck needs 30,000 ahead while loading, or 20,000 when not. With no frame yet, or while
        // holding, it is never stuck.
        assertEquals(listOf(false, true, false, true, false, false), listOf(stuck(true, 29_999), stuck(true, 30_000),
            stuck(false, 19_999), stuck(false, 20_000), stuck(false, 40_000, frame = false), stuck(false, 40_000, holding = true)))
        // Below 5,000 ms nothing happens. Then the first try seeks, the second rebuilds, and after
        // two tries there are no more steps.
        assertEquals(listOf(StuckBufferRule.Step.NONE, StuckBufferRule.Step.SEEK, StuckBufferRule.Step.REBUILD, StuckBufferRule.Step.NONE),
            listOf(4_999L to 0, 5_000L to 0, 5_000L to 1, 5_000L to 2).map { StuckBufferRule.step(it.first, it.second) })
        assertEquals(listOf(true, false, false), listOf(false to true, true to true, false to false)
            .map { BackgroundFilmRule.parks(true, it.second, it.first, true) })
        assertEquals(BackgroundFilmRule.Return.NOTHING, BackgroundFilmRule.onReturn(false, false))
    }

    @Test
    fun videoFit() {
        // A 2.39:1 film in 1920×1080: original keeps width 1920 and gets 1920·1000/2390 = 803.3,
        // so 803. Zoom keeps height 1080 and gets 2581.
        assertArrayEquals(intArrayOf(1920, 803), VideoFit.viewSize("original", 1920, 1080, 2390, 1000, 1f))
        assertArrayEquals(intArrayOf(2581, 1080), VideoFit.viewSize("zoom", 1920, 1080, 2390, 1000, 1f))
        // 720 × 1.0667 ≈ 768, and 768:576 is 4:3, so the film fills 1080 high at 1440 wide.
        assertArrayEquals(intArrayOf(1440, 1080), VideoFit.viewSize("original", 1920, 1080, 720, 576, 1.0667f))
        // A zero dimension or a NaN pixel ratio gives null instead of a size.
        assertNull(VideoFit.viewSize("fill", 0, 1080, 0, 0, 1f))
        assertNull(VideoFit.viewSize("original", 1920, 1080, 1920, 1080, Float.NaN))
    }

    @Test
    fun steadyLoadControl() {
        // The sixth argument, 20,000, is where loading stops; the seventh is the budget picked for
        // UHD.
        val control = SteadyLoadControl(5_000, 10_000, 1_000, 2_000, C.LENGTH_UNSET, 20_000, 200_000_000)
        fun params(bufferedMs: Long, rebuffering: Boolean = false) =
            LoadControl.Parameters(bufferedMs * 1000, 1f, true, rebuffering, C.TIME_UNSET)
        control.beginStream(true)
        assertTrue(control.shouldContinueLoading(params(15_000)))
        // Loading continues at 15,000 ms buffered and stops at 20,000.
        assertFalse(control.shouldContinueLoading(params(20_000)))
        val uhd = ExoTrackSelection { Format.Builder().setSampleMimeType("video/hevc").setWidth(3840).setHeight(2160).build() }
        control.onTracksSelected(params(0), TrackGroupArray.EMPTY, arrayOf(uhd))
        assertEquals(200_000_000, control.budgetBytes)
        control.shouldContinueLoading(params(3_000))
        assertFalse(control.shouldStartPlayback(params(17_999, rebuffering = true)))
        // After the UHD tracks are chosen, a rebuffer needs 18,000 ms buffered before play starts.
        assertTrue(control.shouldStartPlayback(params(18_000, rebuffering = true)))
    }

    @Test
    fun deviceScanReadings() {
        // RSSI is kept only from −126 to −1. Link speed is kept only from 1 to 100,000.
        assertEquals(listOf(null, -126, -1, null), listOf(-127, -126, -1, 0).map { DeviceScan.rssiOf(it) })
        assertEquals(listOf(null, 1, 100_000, null), listOf(0, 1, 100_000, 100_001).map { DeviceScan.linkOf(it) })
        assertTrue(listOf("OMX.google.h264", "c2.android.vp9", "OMX.x.sw", "vendor.software.dec").all { DeviceScan.looksSoftware(it) })
        assertFalse(DeviceScan.looksSoftware("OMX.qcom.video.decoder.avc"))
        // HEVC profile 2 and Dolby Vision profile 1 count as 10-bit; HEVC profile 1 and AVC do
        // not.
        assertTrue(DeviceScan.tenBitProfile("video/hevc", 2) && DeviceScan.tenBitProfile("video/dolby-vision", 1))
        assertFalse(DeviceScan.tenBitProfile("video/hevc", 1) || DeviceScan.tenBitProfile("video/avc", 2))
    }
}
