/*
 * Smooths Location speeds. averageSpeed takes fixes ordered oldest to newest and returns a
 * time-weighted mean speed over a trailing window, optionally trimming older fixes from the list
 * itself. applySpeed picks the window from distance divided by duration and writes the averaged
 * speed of the points vector into the location.
 */
package app.speed;

import android.location.Location;

import app.broadcast.SharedHelpers;

import telemetry.TelemetryHolder;

import java.util.Vector;

public final class SpeedSmoother {
    public final int slowWindow = 9000; //ms
    public final int mediumWindow = 7000; //ms
    public final int fastWindow = 5000; //ms
    public final int stillWindow = 1000; //ms
    public final double slowRatio = 0.03f;
    public final double fastRatio = 0.2f;
    public final double minSpeed = 1.0;
    public double lastSpeed = 0;
    public long lastTime = -1;
    public final int longWindow = 4000;
    public final Vector points = new Vector();

    /**
     * Works in getSpeed's meters per second, and averages below minSpeed/3.6, about 0.278, become
     * 0. With shorten, the caller's vector is modified.
     */
    public final double averageSpeed(int duration, Vector locations, boolean shorten) {
        if (locations == null || locations.isEmpty()) {
            return 0.0;
        }

        // A non-positive window uses one fix's speed and skips the floor. With shorten, all but
        // the last fix are removed first, so get(0) is the newest.
        if (duration <= 0) { // speed point - take speed field
            if (shorten) {
                int locationCount = locations.size();
                if (locationCount > 1) {
                    locations.subList(0, locationCount - 1).clear();
                }
            }
            return ((Location) locations.get(0)).getSpeed();
        }

        // Example: newest fix at 20000 with duration 5000 gives 15000, and srcPos becomes the
        // first fix newer than that. The newest fix always qualifies, so the loop always sets
        // srcPos.
        long timeRef = ((Location) locations.get(locations.size() - 1)).getTime() - duration;

        // Find first index where location time > timeRef
        int srcPos = 1;
        int size = locations.size();
        for (int i = 0; i < size; i++) {
            if (((Location) locations.get(i)).getTime() > timeRef) {
                srcPos = i;
                break;
            }
        }

        // Shorten if requested
        if (shorten) {
            if (srcPos > 0) {
                locations.subList(0, srcPos).clear();
            }
            if (locations.isEmpty()) {
                return 0.0;
            }
        }

        double avgSpeed;

        if (locations.size() == 1) {
            avgSpeed = ((Location) locations.get(0)).getSpeed();
        } else {
            // Each interval is weighted by its length and uses the later fix's speed. Fixes at 0,
            // 1000 and 3000 with speeds 2, 4 and 6 give (6·2000 + 4·1000) / 3000 ≈ 5.33.
            int start = shorten ? 0 : srcPos;
            if (start < locations.size() - 1) {
                float totalSpeed = 0.0F;
                long totalTime = 0;
                for (int i = locations.size() - 1; i > start; i--) {
                    Location loc = (Location) locations.get(i);
                    Location prevLoc = (Location) locations.get(i - 1);
                    long timeDiff = loc.getTime() - prevLoc.getTime();
                    totalSpeed = (float) ((double) loc.getSpeed() * timeDiff + totalSpeed);
                    totalTime += timeDiff;
                }
                avgSpeed = totalTime != 0 ? (double) totalSpeed / totalTime
                        : ((Location) locations.get(locations.size() - 1)).getSpeed();
            } else {
                avgSpeed = ((Location) locations.get(locations.size() - 1)).getSpeed();
            }
        }

        double min = minSpeed / 3.6;
        if (avgSpeed < min) {
            avgSpeed = 0.0;
        }

        return avgSpeed;
    }

    public final void applySpeed(Location location, double distance, double duration) {
        int duration2 = 0;
        // Durations outside (0.5556, 2.7778] use the 1000 ms window. Otherwise a ratio of at least
        // 0.2 picks 5000 ms, at least 0.03 picks 7000 ms, and anything less picks 9000 ms;
        // distance 1 over duration 2 gives 0.5 and therefore 5000 ms.
        if (duration <= 0 || duration <= 0.5555555555555556 || duration > 2.7777777777777777) {
            duration2 = stillWindow;
        } else {
            double speed = distance / duration;
            if (speed >= fastRatio) {
                duration2 = fastWindow;
            } else {
                duration2 = (speed >= slowRatio) ? mediumWindow : slowWindow;
            }
        }
        if (duration > 0L) {
            SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);
        } else {
            SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);
        }
        // points is trimmed to the chosen window before its average is stored in the location as a
        // float.
        double speed = this.averageSpeed(duration2, this.points, true);
        location.setSpeed((float) speed);
    }
}
