// Stand-in for Media3 (not served here), no player engine: the playback speed.
package androidx.media3.common;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
