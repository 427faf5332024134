package app.sensor.model;

/**
 * One snapshot of the GPS and sensor status: what the satellite callbacks saw, sent to the
 * screens as the GPS status and written to the debug log as a detail record. gpsState is the
 * engine state (0 stopped, 1 started, 3 fixed); the location filter turns it into gpsStatus.
 */
public final class TrackingState {
    public long timestamp;
    public int gpsStatus;
    public int locationMode;
    public boolean gpsEnabled;
    public boolean networkConnected;
    public int gpsViewMode;
    public int satellitesInView;
    public int satellitesUsedInFix;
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
        locationMode = 0;
        gpsEnabled = false;
        networkConnected = false;
        gpsViewMode = 0;
        satellitesInView = 0;
        satellitesUsedInFix = 0;
        lat = 0.0;
        lon = 0.0;
        startTimeMs = 0L;
        elapsed = 0L;
        gpsState = 0;
        speed = 0.0;
        accuracy = 0.0;
    }
}
