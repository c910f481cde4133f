// Stand-in for Media3 (not served here), no player engine: the player's states, reasons and listener.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

/**
 * Declares no player methods, only state and reason constants and a listener. PositionInfo carries
 * just positionMs, where the library's also holds the item index, content position and ad fields.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int DISCONTINUITY_REASON_SEEK = 1;
    int DISCONTINUITY_REASON_SEEK_ADJUSTMENT = 2;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    final class PositionInfo {
        public final long positionMs;

        public PositionInfo(long positionMs) {
            this.positionMs = positionMs;
        }
    }

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onIsLoadingChanged(boolean isLoading) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}

        default void onRenderedFirstFrame() {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onCues(CueGroup cueGroup) {}

        default void onPlayerError(PlaybackException error) {}
    }
}
