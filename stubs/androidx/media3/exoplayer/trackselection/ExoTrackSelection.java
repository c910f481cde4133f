// Stand-in for Media3 (not served here), no player engine: a selected track.
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.Format;

public interface ExoTrackSelection {
    Format getSelectedFormat();
}
