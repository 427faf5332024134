/*
 * Declares the display heights and enlargement state that workout layouts query.
 */
package com.mivatec.fragments.workout;

public interface WorkoutLayoutMetrics {
    public int getSmallDisplayHeight();
    public int getBigDisplayHeigt();
    public int getRecordingContainerHeight();
    public boolean getIsEnlarged();
}
