/*
 * Callback receiving heart rate, speed or pace, and elevation value arrays with average and marker
 * flags, plus marker events.
 */
package com.mivatec.dataplot.touch;

public interface DataValueCallback {
	public void onHeartrateData(double value[], boolean isAverage, boolean marker);
	public void onSpeedPaceData(double value[], boolean usePace, boolean isAverage, boolean marker);
	public void onElevationData(double value[], boolean isAverage, boolean marker);
	public void onMarker(double value, boolean marker, boolean hasData);
}
