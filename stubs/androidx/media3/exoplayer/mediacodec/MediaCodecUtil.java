// Stand-in for Media3 (not served here), no player engine: the device's decoders for a type, read from
// android.media.MediaCodecList.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists matching decoders from MediaCodecList afresh on each call, with no cache and no
 * DecoderQueryException, unlike Media3's MediaCodecUtil.
 */
public final class MediaCodecUtil {
    private MediaCodecUtil() {}

    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling) {
        List<MediaCodecInfo> out = new ArrayList<>();
        for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) continue;
                android.media.MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                if (secure && !caps.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) continue;
                if (tunneling && !caps.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) continue;
                out.add(new MediaCodecInfo(info.getName(), info.isSoftwareOnly()));
            }
        }
        return out;
    }
}
