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
    void onRecordingState(int recordingState);

    // BC_SEND_TEXTTOSPEECHSTATUS: the voice state
    void onTextToSpeechStatus(int ttsStatus);

    // BC_SEND_COUNTDOWN: seconds left
    void onCountdown(int countdown);

    // BC_SEND_COMPASSBEARING
    void onCompassBearing();

    // BC_SEND_LASTKNOWNLOCATION
    void onLastKnownLocation(Location location);

    // BC_SEND_ISSELFSTARTED
    void onIsSelfStarted();

    // BC_SEND_GPSSTATUS: error, location mode, internet on, view mode, satellites in view, satellites in fix
    void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewMode, int satellitesInView, int satellitesUsedInFix);

    // BC_SEND_SENSORDATASET: heart rate, sensor battery
    void onSensorDataSet(int heartRate, int batteryLeft);

    // BC_SEND_SERVICEWEATHERSTATE
    void onServiceWeatherState(int weatherServiceState);

    // BC_SEND_SENSORSTATE
    void onSensorState(int sensorState);

    // BC_SEND_WORKOUTID
    void onWorkoutId(long workoutId);

    // BC_SEND_ISWORKOUTSAVING: workout id, status, goal uuid, goal type
    void onIsWorkoutSaving(long workoutId, int goalStatus, String goalUuid, int goalType);

    // BC_SEND_GOALUPDATE: goal id, goal status
    void onGoalUpdate(long goalId, String goalStatus);

    // BC_SEND_AUTOPAUSESTATE
    void onAutoPauseState(int autoPauseState);

    // BC_SEND_WEATHER
    void onWeather(WeatherData sample);
}
