/*
 * Records elevation samples as six-value rows: time, elevation, level, adder, and a running offset
 * x and y. The offsets advance by each time and elevation step unless the level rises. Each row
 * feeds eight trackers, two for each of columns 0, 1, 4 and 5, adds a segment to both marker lists
 * when the level changes, and is passed to updateRange. addOriginPoint follows the same path with
 * time 0 and level 1.
 */
package app.elevation;

import app.chart.layers.SeriesStats;
import app.chart.view.LineSegment;

public final class ElevationTrack extends SeriesStats {
	public double offsetX = 0.0d;
	public double offsetY = 0.0d;
	public int lastLevel = 1;
	public double[] lastPoint;
	
	public final void addPoint(final double elevation, final int level, final int adder, final long timeMs) {
		final double[] data = new double[6];
		data[0] = timeMs;
		data[1] = elevation;
		data[2] = level;
		data[3] = adder;
		
		// Offsets only accumulate while the level does not rise.
		if (lastPoint != null) {
			// Example: last point at t=1000, elevation 50, level 1; a new point at t=3000,
			// elevation 55, level 1 adds 2000 and 5. A rise from level 2 to 3 fails 2.1 ≥ 3, so
			// the offsets hold.
			if (lastPoint[2] + 0.1 >= level) {
				offsetX += timeMs - lastPoint[0];
				this.offsetY += elevation - lastPoint[1];
			}
		} else {
			// The first point seeds the offsets with its own time and elevation, so the offset
			// columns start equal to columns 0 and 1.
			offsetX = timeMs;
			offsetY = elevation;
		}
		
		data[4] = offsetX;
		data[5] = offsetY;
		
		leftTrackerFast.add(data[0], data[3], (int)data[2]);
		leftTrackerSlow.add(data[0], data[3], (int)data[2]);
		valueTrackerFast.add(data[1], data[3], (int)data[2]);
		valueTrackerSlow.add(data[1], data[3], (int)data[2]);
		timeTrackerFast.add(data[4], data[3], (int)data[2]);
		timeTrackerSlow.add(data[4], data[3], (int)data[2]);
		scaledTrackerFast.add(data[5], data[3], (int)data[2]);
		scaledTrackerSlow.add(data[5], data[3], (int)data[2]);
		
		// Same rule as the chart's segment building, with lastLevel starting at 1.
		if (lastLevel != (int)data[2]) {
			if (lastPoint != null) {
				markersA.add(new LineSegment(lastPoint[0], data[0], lastPoint[1], data[1]));
				markersB.add(new LineSegment(lastPoint[4], data[4], lastPoint[5], data[5]));
			}
			
			lastLevel = (int)data[2];
		}
		
		lastPoint = data;
		
		this.updateRange(data);
	}
	
	public final void addOriginPoint(final long startTimeMs, final double elevation, final int level, final double adder) {
		final double[] data = new double[6];
		// Always 0, and the level is stored as 1 whatever the arguments.
		data[0] = startTimeMs - startTimeMs;
		data[1] = elevation;
		data[2] = 1;
		data[3] = adder;
		
		if (lastPoint != null) {
			if (lastPoint[2] + 0.1 >= data[2]) {
				offsetX += data[0] - lastPoint[0];
				offsetY += elevation - lastPoint[1];
			}
		} else {
			offsetX = data[0];
			offsetY = elevation;
		}
		
		data[4] = offsetX;
		data[5] = offsetY;
		
		leftTrackerFast.add(data[0], data[3], (int)data[2]);
		leftTrackerSlow.add(data[0], data[3], (int)data[2]);
		valueTrackerFast.add(data[1], data[3], (int)data[2]);
		valueTrackerSlow.add(data[1], data[3], (int)data[2]);
		timeTrackerFast.add(data[4], data[3], (int)data[2]);
		timeTrackerSlow.add(data[4], data[3], (int)data[2]);
		scaledTrackerFast.add(data[5], data[3], (int)data[2]);
		scaledTrackerSlow.add(data[5], data[3], (int)data[2]);
		
		if (lastLevel != (int)data[2]) {
			if (lastPoint != null) {
				markersA.add(new LineSegment(lastPoint[0], data[0], lastPoint[1], data[1]));
				markersB.add(new LineSegment(lastPoint[4], data[4], lastPoint[5], data[5]));
			}
			
			lastLevel = (int)data[2];
		}
		
		lastPoint = data;
		
		this.updateRange(data);
	}

	public ElevationTrack(final double scale, final long startTimeMs, final long endTimeMs) {
		super(scale, startTimeMs, endTimeMs);
	}
}
