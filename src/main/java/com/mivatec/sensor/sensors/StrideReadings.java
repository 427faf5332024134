package com.mivatec.sensor.sensors;

import java.util.LinkedList;
import java.util.List;

/**
 * Maintains a list of stride readings and exposes cadence as a property. The
 * stride readings should be updated at a set frequency (e.g., once per second).
 * This way, the timing of the stride readings is known.
 *
 * This class minimizes jitter by looking at the whole history of readings,
 * rather than just the change in the last two readings.
 */
@Deprecated
public class StrideReadings {
    /** A stride cadence that will never be hit **/
    protected static final int CADENCE_NOT_AVAILABLE = -1;

    /** How many readings are required for the average to be given **/
    protected static final int MIN_READINGS_FOR_AVERAGE = 5;

    /** Depth of the stride history to keep **/
    protected static final int NUM_READINGS_FOR_AVERAGE = 10;

    /** The list of the stride readings **/
    private final List<Integer> strideReadingsHistory;

    /**
     * Default constructor
     */
    public StrideReadings() {
        this.strideReadingsHistory = new LinkedList<Integer>();
    }

    /**
     * Updates the stride reading. The stride reading should be at value
     * mod 128, and be monotonically increasing. Intended to be called with
     * a fixed frequency.
     * @param reading the stride reading
     */
    public void updateStrideReading(int reading) {
        // add reading & remove old ones (if any).
        strideReadingsHistory.add(0, reading);
        // The newest reading is at index 0, and only the ten most recent are kept.
        while(strideReadingsHistory.size() > NUM_READINGS_FOR_AVERAGE) {
            strideReadingsHistory.remove(strideReadingsHistory.size() - 1);
        }
    }

    /**
     * Get the current cadence of the reading. This is the cadence, over a span
     * of stride readings at a set frequency.
     * @return the most recent cadence in steps per minute.
     */
    public int getCadence() {
        if (strideReadingsHistory.size() < MIN_READINGS_FOR_AVERAGE) {
            return CADENCE_NOT_AVAILABLE;
        }

        // With n readings there are n - 1 intervals between oldest and newest.
        final int readingIntervals = strideReadingsHistory.size() - 1;
        final int oldReading = strideReadingsHistory.get(strideReadingsHistory.size() - 1);
        // The counter wraps at 128, so more than 127 strides across the span are undercounted.
        // Example: oldest 125, newest 3, four intervals: diff 6, cadence 6 / 4 * 60 = 90. The
        // factor 60 gives per-minute values only for one reading per second.
        int strideDiff = mod(strideReadingsHistory.get(0) - oldReading, 128);
        return Math.round(strideDiff / ((float) readingIntervals) * 60.0F);
    }

    /** Utility method to perform modulo on negative numbers. **/
    private static int mod(int value, int mod) {
        // Java's % keeps the dividend's sign, so -122 % 128 is -122, corrected here to 6.
        int result = value % mod;
        return (result < 0) ? result + mod : result;
    }
}
