package com.quaralia.app.player

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.quaralia.app.player.ApsPlayerPlugin.PlayerSlot
import com.getcapacitor.JSObject
import org.json.JSONObject

/**
 * The playback listener installed on a slot's player at build time. It keeps
 * the slot's stall and first-frame bookkeeping, reports state, track and
 * error events to the web layer, and decides how to recover from errors.
 */
internal class BuildPlayerListener(
    private val slot: PlayerSlot,
    private val plugin: ApsPlayerPlugin,
    private val screenId: String,
    private val player: ExoPlayer,
) : Player.Listener {

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        slot.videoW = videoSize.width
        slot.videoH = videoSize.height
        // A zero or unknown pixel ratio is treated as square pixels, so the format math never
        // divides by zero.
        slot.pixelRatio = if (videoSize.pixelWidthHeightRatio > 0f) videoSize.pixelWidthHeightRatio else 1f
        plugin.applyFormat(slot)
    }

    // Buffering after the first frame counts as stall time; leaving
    // BUFFERING closes the stall.
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_BUFFERING && slot.firstFrameSeen) {
            if (slot.stallStartedAtMs == 0L) {
                if (plugin.inModeSwitch(slot)) {
                    // During a display mode switch the stall clock starts
                    // when the switch window ends.
                    slot.stallStartedAtMs = slot.modeSwitchUntilMs
                    slot.stallUncounted = true
                } else {
                    slot.stallStartedAtMs = SystemClock.elapsedRealtime()
                    slot.stalls++
                }
            }
        } else if (slot.stallStartedAtMs != 0L) {
            val now = SystemClock.elapsedRealtime()
            // If buffering ends before the mode-switch window closes, the start time is still in
            // the future: no stall time is added and the stall is never counted.
            if (now > slot.stallStartedAtMs) {
                // For example, a stall that started at 10000 ms and ends at 12500 ms adds 2.5 s.
                slot.stallSec += (now - slot.stallStartedAtMs) / 1000.0
                // A mode-switch stall that outlasted the switch counts now.
                if (slot.stallUncounted) slot.stalls++
            }
            slot.stallStartedAtMs = 0L
            slot.stallUncounted = false
        }
        // READY clears the dead-feed streak.
        if (state == Player.STATE_READY) {
            slot.deadKind = null
            slot.deadStreak = 0
        }
        // This returns before the generic report, so a live stream never sends "ended" and a
        // pending reconnect flag is not cleared here.
        if (state == Player.STATE_ENDED && slot.currentUrl != null) {
            if (slot.isLive) plugin.reconnect(slot, screenId, "live stream ended")
            else plugin.notifyListeners("playerState",
                JSObject().put("screenId", screenId).put("state", "ended"))
            return
        }
        val name = when (state) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "unknown"
        }
        // Any buffering ends catch-up, including buffering before the first frame.
        if (state == Player.STATE_BUFFERING) plugin.endCatchUp(slot, "stall")
        val payload = JSObject().put("screenId", screenId).put("state", name)
        // A reconnect is in progress: tag the state so it reads as recovery.
        if (slot.reconnecting) payload.put("reconnect", true)
        // READY ends the reconnect.
        if (state == Player.STATE_READY) slot.reconnecting = false
        plugin.notifyListeners("playerState", payload)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Playing proves this load; clear the dead-feed streak.
        if (isPlaying) { slot.playedThisLoad = true; slot.deadKind = null; slot.deadStreak = 0 }
        if (!isPlaying) plugin.endCatchUp(slot, "paused")
        plugin.notifyListeners("playerState",
            JSObject().put("screenId", screenId).put("playing", isPlaying))
    }

    // Catch-up only survives steady drift; a jump ends it.
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only user or adjusted seeks end catch-up; automatic transitions and other jumps keep it
        // running.
        if (reason == Player.DISCONTINUITY_REASON_SEEK ||
            reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) plugin.endCatchUp(slot, "seek")
    }

    /**
     * This fires for every reason, so a pause forced by audio focus or a lost output is reported
     * too.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        plugin.reportPaused(slot, screenId)
    }

    override fun onRenderedFirstFrame() {
        // Time to first frame, measured from the load start.
        if (slot.firstFrameMs == null && slot.loadStartWallMs > 0)
            slot.firstFrameMs = SystemClock.elapsedRealtime() - slot.loadStartWallMs
        slot.firstFrameSeen = true
        // A frame is on screen: this load is proven.
        slot.playedThisLoad = true
        slot.deadKind = null
        slot.deadStreak = 0
        plugin.openShutterIfReady(slot)
        // A frame on screen resets the retry budget, so the caps on restarts apply only to
        // failures in a row.
        slot.reconnectAttempts = 0
        // Recovered from a busy server while range-fetching: start a new
        // shared range load.
        if (slot.busySinceMs != 0L && slot.rangeFetch)
            slot.rangeShared?.newLoad()
        slot.busySinceMs = 0; slot.busyTries = 0
        slot.watchdogRunnable?.let { plugin.mainHandler.removeCallbacks(it) }; slot.watchdogRunnable = null
    }

    /**
     * The checks run in order and the first match returns, so audio recovery beats HTTP and live
     * handling.
     */
    override fun onPlayerError(error: PlaybackException) {
        val code = error.errorCode
        slot.lastError = error.errorCodeName
        // The audio sink failed to open or to write.
        val deviceReset = code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
            code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
        // A decoder failure on an audio renderer.
        val audioDecode = (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            code == PlaybackException.ERROR_CODE_DECODING_FAILED) &&
            error is ExoPlaybackException &&
                error.rendererFormat?.sampleMimeType?.startsWith("audio/") == true
        val httpStatus = if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
            plugin.httpStatusOf(error) else null
        slot.lastHttpStatus = httpStatus
        // A sound reset during a display mode switch: reload the same stream.
        if (deviceReset && plugin.inModeSwitch(slot) && slot.currentUrl != null && !slot.isLive &&
            slot.reconnectAttempts < 3) {
            plugin.reconnect(slot, screenId, "sound reset by a display mode switch")
            return
        }
        // Audio failure on the main on-demand stream: switch to software audio.
        if ((audioDecode || deviceReset) && screenId == "main" && !slot.isLive && slot.currentUrl != null &&
            AudioOrder.canFallBack(slot.audioMode, slot.audioSwFallback)) {
            val url = slot.currentUrl
            val reason = error.errorCodeName
            slot.audioSwFallback = true
            slot.audioSwFallbackTitle = url?.let(AudioOrder::titleKey)
            // The restart is posted so it runs after this callback returns. By then the slot may
            // hold a new player or URL.
            plugin.mainHandler.post {
                // Restart only if the failed player and its URL still
                // belong to this slot.
                if (slot.player !== player || slot.currentUrl != url) return@post
                plugin.restartWithSoftwareAudio(slot, screenId, reason)
            }
            return
        }
        // An audio failure with no software fallback left: report it.
        if (audioDecode || deviceReset) {
            plugin.releaseWifiIfStopped(slot)
            plugin.notifyListeners("playerError", JSObject()
                .put("screenId", screenId)
                .put("code", "AUDIO_DECODE")
                .put("message", error.message ?: "Audio decoder failed"))
            return
        }
        // A Plex transcode answering with a bad HTTP status gets one restart,
        // then it is reported.
        if (!audioDecode && !deviceReset && slot.currentUrl != null && !slot.isLive &&
            code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS && isPlexTranscode(Uri.parse(slot.currentUrl!!))) {
            slot.transcodeHttpFails++
            if (slot.transcodeHttpFails < 2 && slot.reconnectAttempts < 20) {
                plugin.reconnect(slot, screenId, plugin.httpRestartReason(error, httpStatus))
                return
            }
            plugin.releaseWifiIfStopped(slot)
            plugin.notifyListeners("playerError", JSObject()
                .put("screenId", screenId).put("code", "PLEX_TRANSCODE_HTTP")
                .put("message", plugin.exhaustedMessage(error, slot.currentUrl!!)).apply {
                    if (httpStatus != null) put("httpStatus", httpStatus) })
            return
        }
        // Live: give up on a feed the dead-stream rule calls dead; otherwise,
        // while nothing has played this load, retry with the rule's backoff.
        if (slot.isLive && slot.currentUrl != null) {
            // kind is null for statuses the rule doesn't treat as dead. The streak grows only
            // while the same kind repeats.
            val kind = DeadStreamRule.kindOf(httpStatus, slot.lastHttpAddress)
            slot.deadStreak = DeadStreamRule.streak(slot.deadKind, slot.deadStreak, kind)
            slot.deadKind = kind
            // aliveFor is measured from the load start, not the last frame.
            val aliveFor = SystemClock.elapsedRealtime() - slot.loadStartWallMs
            if (DeadStreamRule.givesUp(
                    true, slot.playedThisLoad,
                    kind, slot.deadStreak, aliveFor,
                )) {
                plugin.giveUpOffAir(slot, screenId, httpStatus)
                return
            }
            // A null kind, or a load that already played, falls through to the busy and generic
            // rules below.
            if (kind != null && !slot.playedThisLoad && slot.reconnectAttempts < 20) {
                plugin.reconnect(slot, screenId, plugin.httpRestartReason(error, httpStatus),
                    DeadStreamRule.retryDelayMs(slot.deadStreak, aliveFor))
                return
            }
        }
        // On-demand Plex stream on a server error: keep retrying with the
        // busy-server backoff.
        if (!slot.isLive && slot.currentUrl != null &&
            isPlexStream(Uri.parse(slot.currentUrl!!)) &&
            ServerBusyRule.isServerError(httpStatus)) {
            val now = SystemClock.elapsedRealtime()
            // busySinceMs stays set across retries until a frame renders, so the window spans the
            // whole busy run.
            if (slot.busySinceMs == 0L) { slot.busySinceMs = now; slot.busyTries = 0 }
            if (ServerBusyRule.keepsTrying(false, httpStatus, now - slot.busySinceMs)) {
                slot.busyTries++
                plugin.reconnect(slot, screenId, plugin.httpRestartReason(error, httpStatus),
                    ServerBusyRule.retryDelayMs(slot.busyTries), httpStatus)
                return
            }
        }
        // On-demand streams get three restarts, live ones up to twenty.
        val exhausted = !slot.isLive && (slot.reconnectAttempts >= 3)
        if (slot.currentUrl != null && !exhausted && slot.reconnectAttempts < 20) {
            // Connection failures read as the server going quiet.
            val stalled = code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            plugin.reconnect(slot, screenId, if (stalled) "server stopped responding" else plugin.httpRestartReason(error, httpStatus))
            return
        }
        // Out of retries: release the Wi-Fi claim and report the error.
        plugin.releaseWifiIfStopped(slot)
        // Only I/O errors on an exhausted on-demand stream are reported as RECONNECT_EXHAUSTED.
        // Everything else keeps its Media3 code name.
        if (slot.currentUrl != null && exhausted && error.errorCodeName.startsWith("ERROR_CODE_IO_")) {
            plugin.notifyListeners("playerError", JSObject()
                .put("screenId", screenId)
                .put("code", "RECONNECT_EXHAUSTED")
                .put("message", plugin.exhaustedMessage(error, slot.currentUrl!!))
                .put("httpStatus", httpStatus ?: JSONObject.NULL))
            return
        }
        plugin.notifyListeners("playerError", JSObject()
            .put("screenId", screenId)
            .put("code", error.errorCodeName)
            .put("message", error.message ?: "Playback error"))
    }

    // Reports track changes, matches the frame rate and picks the audio on
    // the main screen, and signals audio that no renderer can decode.
    override fun onTracksChanged(tracks: Tracks) {
        plugin.notifyListeners("tracksChanged", JSObject().put("screenId", screenId))
        if (screenId == "main" && slot.matchFrameRate) plugin.matchFrameRate(slot, screenId, plugin.selectedVideoFormat(tracks))
        // Audio is chosen once per load, and only once tracks are known.
        if (screenId == "main" && !slot.isLive && !slot.audioChoiceDone && !tracks.isEmpty) {
            plugin.chooseLighterAudio(slot, player, tracks)
        }
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) return
        // A group Exo decodes natively = we can play it = nothing to say.
        if (audioGroups.any { g -> (0 until g.length).any { g.isTrackSupported(it) } }) return
        val codecs = audioGroups.flatMap { g ->
            (0 until g.length).map { g.getTrackFormat(it) }
        }.mapNotNull { it.sampleMimeType ?: it.codecs }.distinct().joinToString(", ")
        plugin.notifyListeners("audioUnsupported", JSObject()
            .put("screenId", screenId).put("codecs", codecs)
            // Whether the FFmpeg extension is usable; the check itself may throw.
            .put("ffmpegAvailable", try { FfmpegLibrary.isAvailable() } catch (_: Throwable) { false }))
    }

    override fun onCues(cueGroup: CueGroup) {
        slot.subtitleView?.setCues(cueGroup.cues)
    }
}
