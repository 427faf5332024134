package app.sensor.model;

/**
 * One snapshot of the GPS and sensor status: what the satellite callbacks saw, sent to the
 * screens as the GPS status and written to the debug log as a detail record. gpsState is the
 * engine state (0 stopped, 1 started, 3 fixed); the location filter turns it into gpsStatus.
 * sensorState is the location mode, level the satellites in view, speedState those in the fix.
 */
public final class TrackingState {
    public long timestamp;
    public int gpsStatus;
    public int sensorState;
    public boolean gpsEnabled;
    public boolean networkConnected;
    public int satellites;
    public int level;
    public int speedState;
    public double lat;
    public double lon;
    public long startTimeMs;
    public long elapsed;
    public int gpsState;
    public double speed;
    public double accuracy;

    public void reset() {
        timestamp = 0L;
        gpsStatus = 0;
        sensorState = 0;
        gpsEnabled = false;
        networkConnected = false;
        satellites = 0;
        level = 0;
        speedState = 0;
        lat = 0.0;
        lon = 0.0;
        startTimeMs = 0L;
        elapsed = 0L;
        gpsState = 0;
        speed = 0.0;
        accuracy = 0.0;
    }
}
