/*
 * Holds one lap's figures; getAverageSpeed divides distance by duration/1000, or returns 0 when
 * duration is 7200 or less.
 */
package app.workout.model;

public final class Lap {
    public long time;
    public long duration;
    public double distance;
    public double altitude;
    public double climbing;
    public double descent;
    public boolean paused;

    public final double getAverageSpeed() {
        return duration > 7200 ? distance / (duration / 1000d) : 0;
    }
}
