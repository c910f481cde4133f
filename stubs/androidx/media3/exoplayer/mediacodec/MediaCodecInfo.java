// Stand-in for Media3 (not served here), no player engine: one decoder of the device.
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final String name;
    public final boolean softwareOnly;

    public MediaCodecInfo(String name, boolean softwareOnly) {
        this.name = name;
        this.softwareOnly = softwareOnly;
    }
}
