/*
 * Records elevation samples as six-value rows (time, altitude, zone, weight, running time offset,
 * running altitude offset), feeds the columns to fast and slow inherited trackers, and logs
 * segments at zone changes. lastSample, the offsets and lastZone carry over between calls, so each
 * sample is measured against the one before it.
 */
package app.elevation;

import app.chart.layers.SeriesStats;
import app.chart.view.LineSegment;

public final class ElevationTrace extends SeriesStats {
    public double[] lastSample;
    public double timeOffset = 0;
    public double altitudeOffset = 0;
    public int lastZone = 1;

    public ElevationTrace(double weight, long timeWindow, long segmentWindow) {
        super(weight, timeWindow, segmentWindow);
    }

    public final void addSample(long time, double altitude, int zone, double weight) {
        double[] sample = new double[6];

        sample[0] = time;
        sample[1] = altitude;
        sample[2] = zone;
        sample[3] = weight;

        // Offsets only accumulate while the zone does not increase.
        if (lastSample != null) {
            // Zones are whole numbers, so this holds unless the zone rises; on a rise, the gap
            // from the previous sample is dropped. E.g. time 100 in zone 1, then time 160 in zone
            // 2, leaves timeOffset unchanged.
            if (lastSample[2] + 0.1 >= zone) {
                timeOffset += time - lastSample[0];
                altitudeOffset += altitude - lastSample[1];
            }
        } else {
            timeOffset = time;
            altitudeOffset = altitude;
        }

        sample[4] = timeOffset;
        sample[5] = altitudeOffset;

        leftTrackerFast.add(time, sample[3], (int) zone);
        leftTrackerSlow.add(sample[0], sample[3], (int) sample[2]);
        valueTrackerFast.add(sample[1], sample[3], (int) sample[2]);
        valueTrackerSlow.add(sample[1], sample[3], (int) sample[2]);
        timeTrackerFast.add(sample[4], sample[3], (int) sample[2]);
        timeTrackerSlow.add(sample[4], sample[3], (int) sample[2]);
        scaledTrackerFast.add(sample[5], sample[3], (int) sample[2]);
        scaledTrackerSlow.add(sample[5], sample[3], (int) sample[2]);

        // lastZone starts at 1, so a first sample in another zone only updates it; later changes
        // log the step in raw values (markersA) and in offsets (markersB).
        if ((int) sample[2] != lastZone) {
            if (lastSample != null) {
                LineSegment seg = new LineSegment(lastSample[0], sample[0], lastSample[1], sample[1]);
                markersA.add(seg);
                seg = new LineSegment(lastSample[4], sample[4], lastSample[5], sample[5]);
                markersB.add(seg);
            }
            lastZone = (int) sample[2];
        }

        lastSample = sample;
        updateRange(sample);
    }
}
