package app.broadcast;

/**
 * Requests to the recording side, as ServiceEventReceiver hands them to its recordingListener.
 * Each method names the broadcast it carries.
 */
public interface ActivityCallbacks {
    // BC_REQUEST_LOCATION
    void onRequestLocation();

    // BC_REQUEST_WEATHER
    void onRequestWeather();

    // BC_SEND_TESTTEXTTOSPEECH
    void onTestTextToSpeech();

    // BC_REQUEST_ISWORKOUTSAVING
    void onRequestIsWorkoutSaving();

    // BC_REQUEST_GOALUPDATE
    void onRequestGoalUpdate();

    // BC_REQUEST_WEATHERSTATE
    void onRequestWeatherState();

    // BC_REQUEST_SENSORSTATE
    void onRequestSensorState();

    // BC_SEND_STARTRECORDING: sport id
    void onStartRecording(int sportModeId);

    // BC_REQUEST_AUTOPAUSESTATE
    void onRequestAutoPauseState();

    // BC_REQUEST_GPSSTATUS
    void onRequestGpsStatus();

    // BC_REQUEST_RECORDINGSTATE
    void onRequestRecordingState();

    // BC_REQUEST_COUNTDOWN
    void onRequestCountdown();

    // BC_SEND_RECODRINGKEYSLOCKED
    void onRecordingKeysLocked(boolean keysLocked);

    // BC_SEND_ADDCOUNTDOWN: seconds to add
    void onAddCountdown(int seconds);

    // BC_SEND_STOPRECORDING
    void onStopRecording();

    // BC_SEND_SETCOUNTDOWN: seconds
    void onSetCountdown(int seconds);

    // BC_SEND_PAUSERECODRING
    void onPauseRecording();

    // BC_REQUEST_ISSELFSTARTED
    void onRequestIsSelfStarted();

    // BC_SEND_RESUMERECORDING
    void onResumeRecording();

    // BC_SEND_SETTEXTTOSPEECH: voice on
    void onSetTextToSpeech(boolean enabled);

    // BC_REQUEST_TEXTTOSPEECHSTATUS
    void onRequestTextToSpeechStatus();

    // BC_SEND_REINITTEXTTOSPEECH
    void onReinitTextToSpeech();

    // BC_REQUEST_LASTKNOWNLOCATION
    void onRequestLastKnownLocation();
}
