// Stand-in for Media3 (not served here), no player engine: a playback error from the source or a renderer.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

public final class ExoPlaybackException extends PlaybackException {
    /** The format of the renderer that failed; null for a source error. */
    public final Format rendererFormat;

    private ExoPlaybackException(String message, Throwable cause, int errorCode, Format rendererFormat) {
        super(message, cause, errorCode);
        this.rendererFormat = rendererFormat;
    }

    public static ExoPlaybackException createForSource(Exception cause, int errorCode) {
        return new ExoPlaybackException("Source error", cause, errorCode, null);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, Format rendererFormat, int errorCode) {
        return new ExoPlaybackException("Renderer error", cause, errorCode, rendererFormat);
    }
}
