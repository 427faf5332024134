/*
 * Holds a time span with its points; pointCount is stored as given and is never checked against
 * the size of points.
 */
package track.model;

import java.util.ArrayList;
import java.util.List;

public final class Segment {
    public final long startTime;
    public final long endTime;
    public final int pointCount;

    public List<Point2> points = null;

    public Segment(long startTime, long endTime, int pointCount, ArrayList points) {

        super();
        this.startTime = startTime;
        this.endTime = endTime;
        this.pointCount = pointCount;
        this.points = points;
    }
}
