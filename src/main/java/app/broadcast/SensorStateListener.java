package app.broadcast;

/**
 * Changes of the general settings, as ServiceEventReceiver hands them to its settingsListener.
 */
public interface SensorStateListener {
    // proxy host or port changed
    void onLocked();

    // energy store setting changed
    void onUnlocked();

    // SHOWENERGYMANAGERWARNING_KEY changed
    void onActiveChanged(boolean active);

    // VO2max setting changed
    void onBatteryLow();

    // the sport (general goal setting) changed
    void onPowerChanged(int level);

    // countdown setting changed
    void onSatelliteCount(int count);

    // distance unit changed
    void onSignalLost();
}
