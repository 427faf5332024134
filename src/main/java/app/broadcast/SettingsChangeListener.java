package app.broadcast;

/**
 * Changes of the general settings, as ServiceEventReceiver hands them to its settingsListener.
 */
public interface SettingsChangeListener {
    // proxy host or port changed
    void onProxyChanged();

    // energy store setting changed
    void onEnergyStoreChanged();

    // SHOWENERGYMANAGERWARNING_KEY changed
    void onShowEnergyManagerWarning(boolean showWarning);

    // VO2max setting changed
    void onVo2maxChanged();

    // the sport (general goal setting) changed
    void onSportChanged(int sportType);

    // countdown setting changed
    void onCountdownChanged(int countdown);

    // distance unit changed
    void onDistanceUnitChanged();
}
