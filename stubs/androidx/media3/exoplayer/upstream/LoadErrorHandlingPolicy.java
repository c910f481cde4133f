// Stand-in for Media3 (not served here), no player engine: decides whether and when a failed load is retried.
package androidx.media3.exoplayer.upstream;

import androidx.media3.exoplayer.source.MediaLoadData;
import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    /** The delay before the next try, or C.TIME_UNSET to fail the load now. */
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    int getMinimumLoadableRetryCount(int dataType);

    final class LoadErrorInfo {
        public final MediaLoadData mediaLoadData;
        public final IOException exception;
        /** Errors in a row for this load, this one included. */
        public final int errorCount;

        public LoadErrorInfo(MediaLoadData mediaLoadData, IOException exception, int errorCount) {
            this.mediaLoadData = mediaLoadData;
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }
}
