// Stand-in for Media3 (not served here), no player engine: which renderers a player would build. Nothing is
// decoded here; the player keeps the choices (decoder selector, extension renderers) as made.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;
    public MediaCodecSelector mediaCodecSelector;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
        this.mediaCodecSelector = mediaCodecSelector;
        return this;
    }
}
