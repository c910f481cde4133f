// Stand-in for Media3 (not served here), no player engine: MIME type checks.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }
}
