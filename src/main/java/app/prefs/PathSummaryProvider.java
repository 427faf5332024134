/*
 * Provides summaries for two kinds. Kind 0 shows the last path segment of a stored URI string,
 * falling back to the default workout directory text. Any other kind reads a metric from
 * UserSettings under its read lock, stores it on the preference and formats it as a weight.
 */
package app.prefs;

import android.net.Uri;

import androidx.preference.Preference;

import app.workout.model.UserSettings;

import com.mivatec.R;
import com.mivatec.settings.SpXZalreTecPreference;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class PathSummaryProvider implements Preference.SummaryProvider {
    public final int kind;
    public final SettingsFragment fragment;

    public PathSummaryProvider(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        switch (kind) {
            case 0:
                String summary = fragment.getString(R.string.pref_workout_dir_default);
                try {
                    String XmlPreferenceVar = preference.getSharedPreferences().getString(preference.getKey(), "");
                    // The last segment comes back decoded, so a tree URI ending in
                    // primary%3AWorkouts shows primary:Workouts. A null or empty segment keeps the
                    // default.
                    String path = Uri.parse(XmlPreferenceVar).getLastPathSegment();
                    if (path != null && !path.isEmpty()) {
                        summary = path;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return summary;

            default:
                SpXZalreTecPreference measurePreference = (SpXZalreTecPreference) preference;
                UserSettings userSettings = measurePreference.measureHelper;
                ReentrantReadWriteLock lock = userSettings.metricLock;
                // Holding the read lock keeps the read from overlapping a holder of the write
                // lock. The finally block releases it even if the read fails.
                lock.readLock().lock();
                float zalreTec;
                try {
                    zalreTec = userSettings.metric;
                } finally {
                    lock.readLock().unlock();
                }
                measurePreference.storedValue = zalreTec;
                // A negative metric selects a fixed string resource instead of the formatted
                // weight.
                return zalreTec < 0.0F ? fragment.getString(2131952940) : fragment.formatter.formatWeight(zalreTec, true);
        }
    }
}
