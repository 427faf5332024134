/*
 * Holds the state of accelerometer-based motion filtering as public fields. Two static helpers go
 * with it: one gives the length of an acceleration vector and the other a slow running average.
 */
package app.filter;

import android.hardware.SensorEvent;


public class AccelerometerFilter {

    public SignalFilter gravityFilter;
    public SignalFilter motionFilter;
    public double baseline = 9.81;
    public boolean hasGravity;

    public boolean calibrated = true;
    public double threshold;
    public double gravity;
    public double limit = 5.0;

    public boolean initialized;
    public long startTime = 0;
    public long lastEventTime;
    public long lastTime;
    public double smoothedMagnitude;
    public double lastMagnitude;
    public double peakValue;
    public double prevValue;
    public double sampleRate;
    public double lastDerivative;
    /** Time of the last detected step; moving means one within the last 5 s. */
    public long lastStepTime;
    public boolean moving;

    /**
     * Squares the first three event values as x, y and z and returns the root of their sum, e.g.
     * 3, 4, 0 gives 5.
     */
    public static double magnitude(SensorEvent e) {
        double x = Math.pow(e.values[0], 2.0);
        double y = Math.pow(e.values[1], 2.0);
        double z = Math.pow(e.values[2], 2.0);
        return Math.sqrt(x + y + z);
    }

    /**
     * Keeps 99% of the old value and adds 1% of the new one: previous 9.81 and current 10.81 give
     * 9.82.
     */
    public static double weightedAverage(double previous, double current) {
        return (previous * 99.0 + current) / 100.0;
    }
}
