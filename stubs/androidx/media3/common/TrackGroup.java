// Stand-in for Media3 (not served here), no player engine: formats of one track group.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        length = formats.length;
        String mime = formats.length > 0 ? formats[0].sampleMimeType : null;
        type = MimeTypes.isVideo(mime) ? C.TRACK_TYPE_VIDEO
            : MimeTypes.isAudio(mime) ? C.TRACK_TYPE_AUDIO
            : mime != null && mime.startsWith("text/") ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_UNKNOWN;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
