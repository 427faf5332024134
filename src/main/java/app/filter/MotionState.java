/*
 * Motion flags and counters; stopRequested is volatile for cross-thread visibility.
 */
package app.filter;

public final class MotionState {
    public int sampleCount;
    public float distanceOffset;
    public boolean moving;
    public boolean sensorReady;
    public float speedLimit;
    public volatile boolean stopRequested;
}
