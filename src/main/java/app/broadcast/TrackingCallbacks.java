package app.broadcast;

import android.location.Location;

import app.sensor.model.WeatherData;

/**
 * Tracking callbacks for location, sensor values, laps, events and notes. onSummary bundles
 * distance, duration, pause flag and counters in one call.
 */
public interface TrackingCallbacks {
    void onLocationChanged(Location location);

    void onAccuracy(int accuracy);

    void onCadence(int cadence);

    void onSpeed(int speed);

    void onCalibrated();

    void onFirstLocation(Location location);

    void onStopped();

    void onSummary(int distance, int duration, boolean paused, int count, int level, int state);

    void onRange(int min, int max);

    void onLap(int lap);

    void onMode(int mode);

    void onElapsed(long elapsed);

    void onEvent(long time, int type, String text, int value);

    void onNote(long time, String text);

    void onHeartRate(int hr);

    void onSampleReady(WeatherData sample);
}
