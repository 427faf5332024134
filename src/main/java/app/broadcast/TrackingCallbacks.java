package app.broadcast;

import android.location.Location;

import app.sensor.model.WeatherData;

/**
 * The service's replies, as ServiceEventReceiver hands them to its dataListener. Each method
 * names the broadcast it carries.
 */
public interface TrackingCallbacks {
    // BC_SEND_LOCATION
    void onLocationChanged(Location location);

    // BC_SEND_RECORDINGSTATE: the recording state
    void onAccuracy(int accuracy);

    // BC_SEND_TEXTTOSPEECHSTATUS: the voice state
    void onCadence(int cadence);

    // BC_SEND_COUNTDOWN: seconds left
    void onSpeed(int speed);

    // BC_SEND_COMPASSBEARING
    void onCalibrated();

    // BC_SEND_LASTKNOWNLOCATION
    void onFirstLocation(Location location);

    // BC_SEND_ISSELFSTARTED
    void onStopped();

    // BC_SEND_GPSSTATUS: error, location mode, internet on, view mode, satellites in view, satellites in fix
    void onSummary(int distance, int duration, boolean paused, int count, int level, int state);

    // BC_SEND_SENSORDATASET: heart rate, sensor battery
    void onRange(int min, int max);

    // BC_SEND_SERVICEWEATHERSTATE
    void onLap(int lap);

    // BC_SEND_SENSORSTATE
    void onMode(int mode);

    // BC_SEND_WORKOUTID
    void onElapsed(long elapsed);

    // BC_SEND_ISWORKOUTSAVING: workout id, status, goal uuid, goal type
    void onEvent(long time, int type, String text, int value);

    // BC_SEND_GOALUPDATE: goal id, goal status
    void onNote(long time, String text);

    // BC_SEND_AUTOPAUSESTATE
    void onHeartRate(int hr);

    // BC_SEND_WEATHER
    void onSampleReady(WeatherData sample);
}
