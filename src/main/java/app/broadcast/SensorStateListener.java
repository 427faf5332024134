package app.broadcast;

/**
 * Sensor and lock state callbacks, including battery, power level and satellite count.
 */
public interface SensorStateListener {
    void onLocked();

    void onUnlocked();

    void onActiveChanged(boolean active);

    void onBatteryLow();

    void onPowerChanged(int level);

    void onSatelliteCount(int count);

    void onSignalLost();
}
