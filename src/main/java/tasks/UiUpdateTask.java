package tasks;

import app.prefs.SettingsFragment;
import app.sensor.model.WeatherData;

/**
 * Posted to the UI thread by the settings screen when a weather sample arrives (kind 5): the
 * sample becomes the weather row's status and the row's text is refreshed.
 */
public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final SettingsFragment fragment;
    public final WeatherData sample;

    public UiUpdateTask(int kind, SettingsFragment fragment, WeatherData sample) {
        this.kind = kind;
        this.fragment = fragment;
        this.sample = sample;
    }

    @Override
    public void run() {
        fragment.syncStatus = sample;
        fragment.updateSyncSummary();
    }
}
