/*
 * Bundles the per-session state of GPS location filtering: motion flags, a speed history, an
 * accelerometer filter, short- and long-term speed smoothers, several retained fixes and altitude
 * smoothing.
 */
package app.filter;

import app.speed.LocationBuffer;

import android.location.Location;

public final class GpsTracker {

    public final MotionState stateFlags = new MotionState();
    public int fixState;
    public Location referenceFix;
    public final SpeedHistory speedHistory = new SpeedHistory();
    public long lastUpdateTime;
    public final AccelerometerFilter accelFilter = new AccelerometerFilter();
    public SpeedSmoother shortTermSpeed = new SpeedSmoother();
    public SpeedSmoother longTermSpeed = new SpeedSmoother();
    public boolean started = false;
    public boolean paused = false;
    public Location lastRawFix;
    public Location lastFix;
    public Location speedFix;
    public Location accelFix;
    public Location smoothedFix;
    public int stableCount;
    public int pendingCount;
    public boolean moving;
    public Location filteredFix;
    public final LocationBuffer altitudeFilter = new LocationBuffer();
    public final app.speed.SpeedSmoother altitudeSmoother = new app.speed.SpeedSmoother();

    /**
     * Overwrites the speed of the given location in place: 0 when useCurrentSpeed is true,
     * otherwise the speed of lastFix, or 0 while no fix has been stored.
     */
    public void applyFallbackSpeed(Location location, boolean useCurrentSpeed) {
        if (useCurrentSpeed) {
            location.setSpeed(0.0f);
        } else {
            Location prev = lastFix;
            if (prev != null) {
                location.setSpeed(prev.getSpeed());
            } else {
                location.setSpeed(0.0f);
            }
        }
    }
}
