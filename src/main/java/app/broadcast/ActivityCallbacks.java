package app.broadcast;

/**
 * UI-side callbacks for activity updates. Only onSpeedChanged, setAutoPause, onProgress,
 * onAltitudeChanged and setMuted take arguments.
 */
public interface ActivityCallbacks {
    void onUpdate();

    void onRefresh();

    void onInit();

    void onSaved();

    void onDisconnected();

    void onZoomChanged();

    void onHeartRateChanged();

    void onSpeedChanged(int speed);

    void onIntervalChanged();

    void onFix();

    void onVisible();

    void onTick();

    void setAutoPause(boolean enable);

    void onProgress(int progress);

    void onVisibilityChanged();

    void onAltitudeChanged(int altitude);

    void onPrepared();

    void onConnected2();

    void onCleared();

    void setMuted(boolean muted);

    void onTimeout();

    void onGoalReached();

    void onLapChanged();
}
