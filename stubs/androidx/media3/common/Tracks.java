// Stand-in for Media3 (not served here), no player engine: the tracks of what plays. The stand-in player parses nothing, so it reports EMPTY.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

/**
 * Group takes one supported flag per track, where the library's takes a support level per track
 * plus an adaptive flag. The list of groups is kept as passed, not copied into an immutable list
 * as the library does.
 */
public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public boolean isTypeSelected(int trackType) {
        for (Group g : groups) if (g.getType() == trackType && g.isSelected()) return true;
        return false;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] supported;
        private final boolean[] selected;

        public Group(TrackGroup mediaTrackGroup, boolean[] supported, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.supported = supported;
            this.selected = selected;
            length = mediaTrackGroup.length;
        }

        public int getType() {
            return mediaTrackGroup.type;
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public Format getTrackFormat(int index) {
            return mediaTrackGroup.getFormat(index);
        }

        public boolean isTrackSupported(int index) {
            return supported[index];
        }

        public boolean isTrackSelected(int index) {
            return selected[index];
        }

        public boolean isSelected() {
            for (boolean s : selected) if (s) return true;
            return false;
        }
    }
}
