/*
 * Holds a mutable list of segments, stored as passed in.
 */
package track.model;

import java.util.ArrayList;
import java.util.List;

public final class Track {
    public List<Segment> segments = null;

    public Track(ArrayList segments) {

        this.segments = segments;
    }
}
