// Stand-in for Media3 (not served here), no player engine: the plain default load control. It loads below the
// minimum buffer, stops at the maximum and keeps its last answer between them; it starts playback
// once the start (or rebuffer) buffer is there, at most half a live offset.
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {
    public static final int DEFAULT_BACK_BUFFER_DURATION_MS = 0;
    /** The least byte budget, and each audio track's. */
    private static final int MIN_BUFFER_BYTES = 200 * C.DEFAULT_BUFFER_SEGMENT_SIZE;
    private static final int VIDEO_BUFFER_BYTES = 2000 * C.DEFAULT_BUFFER_SEGMENT_SIZE;

    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    private final int targetBufferBytesOverwrite;
    private int targetBufferBytes;
    private boolean isLoading;

    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs, int targetBufferBytes, boolean prioritizeTimeOverSizeThresholds,
            int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
        minBufferUs = minBufferMs * 1000L;
        maxBufferUs = maxBufferMs * 1000L;
        bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        targetBufferBytesOverwrite = targetBufferBytes;
        this.targetBufferBytes = targetBufferBytes == C.LENGTH_UNSET ? MIN_BUFFER_BYTES : targetBufferBytes;
    }

    /** The byte budget for the selected tracks: each type's share, at least MIN_BUFFER_BYTES. */
    protected int calculateTargetBufferBytes(ExoTrackSelection[] trackSelectionArray) {
        int total = 0;
        for (ExoTrackSelection s : trackSelectionArray) {
            if (s == null) continue;
            String mime = s.getSelectedFormat().sampleMimeType;
            total += mime != null && mime.startsWith("video/") ? VIDEO_BUFFER_BYTES : MIN_BUFFER_BYTES;
        }
        return Math.max(MIN_BUFFER_BYTES, total);
    }

    @Override
    public void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        targetBufferBytes = targetBufferBytesOverwrite == C.LENGTH_UNSET
            ? calculateTargetBufferBytes(trackSelections) : targetBufferBytesOverwrite;
    }

    @Override
    public boolean shouldContinueLoading(Parameters parameters) {
        if (parameters.bufferedDurationUs < Math.max(minBufferUs, 500_000L)) isLoading = true;
        else if (parameters.bufferedDurationUs >= maxBufferUs) isLoading = false;
        return isLoading;
    }

    @Override
    public boolean shouldStartPlayback(Parameters parameters) {
        long needUs = parameters.rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        if (parameters.targetLiveOffsetUs != C.TIME_UNSET) needUs = Math.min(parameters.targetLiveOffsetUs / 2, needUs);
        return needUs <= 0 || parameters.bufferedDurationUs >= needUs;
    }
}
