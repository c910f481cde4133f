// Stand-in for Media3 (not served here), no player engine: decides when to load and when to play.
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;

/**
 * Declares only three callbacks, unlike Media3's LoadControl, which also has getAllocator and
 * lifecycle callbacks such as onPrepared.
 */
public interface LoadControl {
    void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections);

    boolean shouldContinueLoading(Parameters parameters);

    boolean shouldStartPlayback(Parameters parameters);

    final class Parameters {
        public final long bufferedDurationUs;
        public final float playbackSpeed;
        public final boolean playWhenReady;
        public final boolean rebuffering;
        public final long targetLiveOffsetUs;

        public Parameters(long bufferedDurationUs, float playbackSpeed, boolean playWhenReady, boolean rebuffering, long targetLiveOffsetUs) {
            this.bufferedDurationUs = bufferedDurationUs;
            this.playbackSpeed = playbackSpeed;
            this.playWhenReady = playWhenReady;
            this.rebuffering = rebuffering;
            this.targetLiveOffsetUs = targetLiveOffsetUs;
        }
    }
}
