// Stand-in for Media3 (not served here), no player engine: the track groups of a source.
package androidx.media3.exoplayer.source;

import androidx.media3.common.TrackGroup;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        length = groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }
}
