package com.quaralia.app.player

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.quaralia.app.player.ApsPlayerPlugin.PlayerSlot

/**
 * The load-error policy installed at [ApsPlayerPlugin.buildPlayer]: six
 * attempts by default, records HTTP failures on the slot, and fails a load
 * at once when the dead-stream rule says retrying is pointless.
 */
internal class BuildPlayerLoadErrorPolicy(private val slot: PlayerSlot) : DefaultLoadErrorHandlingPolicy(6) {

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val e = loadErrorInfo.exception
        if (e is HttpDataSource.InvalidResponseCodeException) {
            val mld = loadErrorInfo.mediaLoadData
            // The failed request hit the stream address: a playlist, or a
            // media load without a known track format.
            val address = mld.dataType == C.DATA_TYPE_MANIFEST ||
                (mld.dataType == C.DATA_TYPE_MEDIA && mld.trackFormat == null)
            slot.lastHttpAddress = address
            // Only server-error statuses update the recent status and its time.
            if (ServerBusyRule.isServerError(e.responseCode)) {
                slot.recentHttpStatus = e.responseCode
                slot.recentHttpAtMs = SystemClock.elapsedRealtime()
            }
            // Fail the load now instead of retrying it.
            if (DeadStreamRule.skipLoaderRetry(slot.isLive, slot.playedThisLoad, e.responseCode, address)) {
                // C.TIME_UNSET stops retries, so the error reaches onPlayerError without waiting
                // through the attempts.
                return C.TIME_UNSET
            }
        }
        // Otherwise the default backoff applies, with the minimum retry count of six.
        return super.getRetryDelayMsFor(loadErrorInfo)
    }
}
