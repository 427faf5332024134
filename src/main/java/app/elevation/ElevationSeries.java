/*
 * Appends samples as six-slot records: time, value, group, scale and two running offset
 * coordinates that leave out the jump across each group increase. Each record feeds eight trackers
 * and, when the group changes, a pair of gap markers, and then widens the tracked range.
 */
package app.elevation;

import app.chart.layers.SeriesStats;
import app.chart.view.LineSegment;

public final class ElevationSeries extends SeriesStats {
    public double[] lastPoint1;
    public double offsetX = 0.0;
    public double offsetY = 0.0;
    public int lastGroup = 1;

    public ElevationSeries(final double hugeScale, final long fastWindow, final long slowWindow) {
        super(hugeScale, fastWindow, slowWindow);
        new PointBuffer();
    }

    public final void addPoint(
        final long timeStamp,
        final double value,
        final int group,
        final double scale)
    {
        // Slots 0 to 3 hold the inputs; slots 4 and 5 get the offsets computed below.
        final double[] next = new double[6];
        next[0] = timeStamp;
        next[1] = value;
        next[2] = group;
        next[3] = scale;

        if (lastPoint1 != null) {
            // Offsets move by the step from the previous record only when the group has not grown;
            // the 0.1 margin absorbs double rounding. For example, after time 100 in group 1, time
            // 160 in group 2 keeps offsetX, and a later time 170 in group 2 adds 10.
            if (lastPoint1[2] + 0.1 >= group) {
                offsetX += next[0] - lastPoint1[0];
                offsetY += next[1] - lastPoint1[1];
            }
        }
        else {
            offsetX = timeStamp;
            offsetY = value;
        }

        next[4] = offsetX;
        next[5] = offsetY;

        leftTrackerFast.add(timeStamp, scale, group);
        leftTrackerSlow.add(next[0], next[3], (int) next[2]);
        valueTrackerFast.add(next[1], next[3], (int) next[2]);
        valueTrackerSlow.add(next[1], next[3], (int) next[2]);

        timeTrackerFast.add(next[4], next[3], (int) next[2]);
        timeTrackerSlow.add(next[4], next[3], (int) next[2]);
        scaledTrackerFast.add(next[5], next[3], (int) next[2]);
        scaledTrackerSlow.add(next[5], next[3], (int) next[2]);

        // Same gap rule as the chart: lastGroup starts at 1, and the first record only updates it.
        if ((int) next[2] != lastGroup) {
            if (lastPoint1 != null) {
                final LineSegment marker1 = new LineSegment(lastPoint1[0], next[0], lastPoint1[1], next[1]);
                markersA.add(marker1);
                final LineSegment marker2 = new LineSegment(lastPoint1[4], next[4], lastPoint1[5], next[5]);
                markersB.add(marker2);
            }
            lastGroup = (int) next[2];
        }

        lastPoint1 = next;
        updateRange(next);
    }
}
