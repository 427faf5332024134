/*
 * Derives speed bounds as a percentage band around a reference speed taken from the current
 * session's stored workout. The threshold percent comes from the SettingsActivity preferences and
 * is refreshed by a change listener. update reloads the session speed and moves the reference only
 * on a large change, and the bound setters do nothing.
 */
package app.route.render;

import com.mivatec.R;
import android.content.Context;
import android.content.SharedPreferences;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackRecorder;

public final class SpeedThresholdTracker implements RangeTracker {

    /**
     * The percentage width of the band, which is 25 when the preference is unset.
     */
    public int threshold;

    public final Context context;

    public double lastSpeed;

    /**
     * The listener is kept in a field because SharedPreferences holds its listeners only weakly,
     * so an unreferenced listener could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public SpeedThresholdTracker(final Context context) {
        class SPLC implements SharedPreferences.OnSharedPreferenceChangeListener {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                // A null key comes from the constructor's own call, which loads the threshold at
                // once.
                if (key == null || key.equals(SpeedThresholdTracker.this.context.getString(R.string.spk_speed_threashold))) {
                    SharedPreferences sp2 = SpeedThresholdTracker.this.context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
                    SpeedThresholdTracker tracker = SpeedThresholdTracker.this;
                    tracker.threshold = sp2.getInt(tracker.context.getString(R.string.spk_speed_threashold), 25);
                }
            }
        }
        this.context = context;
        SharedPreferences sp = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        SPLC listener = new SPLC();
        this.prefListener = listener;
        sp.registerOnSharedPreferenceChangeListener(listener);
        listener.onSharedPreferenceChanged(null, null);
    }

    @Override
    public double getLowerBound() {
        // With lastSpeed 20 and threshold 25 the band is 15 to 25. Results are truncated toward
        // zero, so 18 with 25 percent gives a lower bound of 13, not 13.5.
        return (int) (lastSpeed - ((lastSpeed * ((double) threshold)) / 100.0));
    }

    @Override
    public double getUpperBound() {
        return (int) (lastSpeed + ((lastSpeed * ((double) threshold)) / 100.0));
    }

    @Override
    public boolean update() {
        boolean shouldUpdate;
        double newSpeed;
        long sessionId = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).getLong(this.context.getString(R.string.spk_session_id), -1L);
        // Without a stored session id or workout, the reference speed stays as it was.
        if (sessionId == -1) {
            return false;
        }
        TrackRecorder recorder = new MatDbProviderUtils(context).loadWorkoutHolderById(sessionId);
        if (recorder == null) {
            return false;
        }
        newSpeed = (int) Math.floor(recorder.getSession().evrV * 1);
        // a change counts once the speed differs by at least 20 percent
        if (lastSpeed == 0) {
            shouldUpdate = (newSpeed != 0);
        } else {
            double max = Math.max(lastSpeed, newSpeed);
            // For example, a change from 20 to 16 is 4 / 20 = 20 percent and counts; a change from
            // 20 to 17 is 15 percent and does not.
            shouldUpdate = (Math.abs(lastSpeed - newSpeed) / max) * 100.0 >= 20;
        }
        if (shouldUpdate) {
            lastSpeed = newSpeed;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setLowerBound(double x) {
    }

    @Override
    public void setUpperBound(double x) {
    }
}
