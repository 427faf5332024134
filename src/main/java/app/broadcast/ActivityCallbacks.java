package app.broadcast;

/**
 * Requests to the recording side, as ServiceEventReceiver hands them to its recordingListener.
 * Each method names the broadcast it carries.
 */
public interface ActivityCallbacks {
    // BC_REQUEST_LOCATION
    void onUpdate();

    // BC_REQUEST_WEATHER
    void onRefresh();

    // BC_SEND_TESTTEXTTOSPEECH
    void onInit();

    // BC_REQUEST_ISWORKOUTSAVING
    void onSaved();

    // BC_REQUEST_GOALUPDATE
    void onDisconnected();

    // BC_REQUEST_WEATHERSTATE
    void onZoomChanged();

    // BC_REQUEST_SENSORSTATE
    void onHeartRateChanged();

    // BC_SEND_STARTRECORDING: sport id
    void onSpeedChanged(int speed);

    // BC_REQUEST_AUTOPAUSESTATE
    void onIntervalChanged();

    // BC_REQUEST_GPSSTATUS
    void onFix();

    // BC_REQUEST_RECORDINGSTATE
    void onVisible();

    // BC_REQUEST_COUNTDOWN
    void onTick();

    // BC_SEND_RECODRINGKEYSLOCKED
    void setAutoPause(boolean enable);

    // BC_SEND_ADDCOUNTDOWN: seconds to add
    void onProgress(int progress);

    // BC_SEND_STOPRECORDING
    void onVisibilityChanged();

    // BC_SEND_SETCOUNTDOWN: seconds
    void onAltitudeChanged(int altitude);

    // BC_SEND_PAUSERECODRING
    void onPrepared();

    // BC_REQUEST_ISSELFSTARTED
    void onConnected2();

    // BC_SEND_RESUMERECORDING
    void onCleared();

    // BC_SEND_SETTEXTTOSPEECH: voice on
    void setMuted(boolean muted);

    // BC_REQUEST_TEXTTOSPEECHSTATUS
    void onTimeout();

    // BC_SEND_REINITTEXTTOSPEECH
    void onGoalReached();

    // BC_REQUEST_LASTKNOWNLOCATION
    void onLapChanged();
}
