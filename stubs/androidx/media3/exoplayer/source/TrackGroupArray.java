// Stand-in for Media3 (not served here), no player engine: the track groups of a source.
package androidx.media3.exoplayer.source;

import androidx.media3.common.TrackGroup;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public final int length;

    public TrackGroupArray(TrackGroup... groups) {
        length = groups.length;
    }
}
