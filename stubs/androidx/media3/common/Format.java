// Stand-in for Media3 (not served here), no player engine: what is known of one track.
package androidx.media3.common;

/**
 * Keeps only seven of the library Format's fields. bitrate comes from setAverageBitrate alone,
 * since there is no peak bitrate here that the library would prefer when it is set.
 */
public final class Format {
    public final String sampleMimeType;
    public final String codecs;
    public final String language;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int bitrate;

    private Format(Builder b) {
        sampleMimeType = b.sampleMimeType;
        codecs = b.codecs;
        language = b.language;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        bitrate = b.bitrate;
    }

    public static final class Builder {
        private String sampleMimeType;
        private String codecs;
        private String language;
        private int width = -1;
        private int height = -1;
        private float frameRate = -1f;
        private int bitrate = -1;

        public Builder setSampleMimeType(String v) { sampleMimeType = v; return this; }
        public Builder setCodecs(String v) { codecs = v; return this; }
        public Builder setLanguage(String v) { language = v; return this; }
        public Builder setWidth(int v) { width = v; return this; }
        public Builder setHeight(int v) { height = v; return this; }
        public Builder setFrameRate(float v) { frameRate = v; return this; }
        public Builder setAverageBitrate(int v) { bitrate = v; return this; }
        public Format build() { return new Format(this); }
    }
}
