// Stand-in for Media3 (not served here), no player engine: one decoder of the device.
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final boolean softwareOnly;

    public MediaCodecInfo(String name, String mimeType, boolean softwareOnly) {
        this.name = name;
        this.mimeType = mimeType;
        this.softwareOnly = softwareOnly;
    }
}
