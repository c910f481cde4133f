// Stand-in for Media3 (not served here), no player engine: the FFmpeg extension, whose native library is not here.
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {
    private FfmpegLibrary() {}

    public static boolean isAvailable() {
        return false;
    }
}
