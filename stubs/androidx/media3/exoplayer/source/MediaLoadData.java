// Stand-in for Media3 (not served here), no player engine: what a load was for.
package androidx.media3.exoplayer.source;

import androidx.media3.common.Format;

public final class MediaLoadData {
    public final int dataType;
    public final Format trackFormat;

    public MediaLoadData(int dataType, Format trackFormat) {
        this.dataType = dataType;
        this.trackFormat = trackFormat;
    }
}
