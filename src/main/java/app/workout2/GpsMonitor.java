/*
 * Tracks how many GPS, speed and heart-rate samples were usable during a workout and turns the
 * counts into ratios when saveMonitorState runs. Each ratio is used only after its total passes 30
 * and is capped at 1.0; below that it counts as 1.0. The speed and heart-rate ratios decide a data
 * warning flag, and the GPS ratio decides a rating flag, both written to the default shared
 * preferences. checkScreenState reads the screen state from the PowerManager and sets the
 * heart-rate counters to 30 when the screen turns off.
 */
package app.workout2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import app.prefs2.TimeSource;

/**
 * <p>
 * Keeps a track of the number of GPS + HR received during a workout.
 */
public final class GpsMonitor
{
    /**
     * Read by checkScreenState to learn whether the device is interactive.
     */
    public final PowerManager powerManager;

    /**
     * Holds the last heart-rate ratio computed from more than 30 samples; it keeps its old value
     * while the total is 30 or less.
     */
    public double hrRatio = 1.0d;
    public final SharedPreferences preferences;
    public double speedRatio = 1.0d;
    /**
     * Fix count over total count gives the GPS ratio; both start at 20, so the ratio is 1.0 until
     * the counts change.
     */
    public long gpsTotalSamples;
    public long gpsFixSamples;

    public long speedTotalSamples;
    public long speedValidSamples;
    public long hrTotalSamples;
    public long hrValidSamples;

    public int serviceState;
    public boolean wasInteractive;

    /**
     * Boxed so null can mean no screen state has been seen yet.
     */
    public Boolean lastInteractive;

    /**
     * create a new gps monitor
     */
    public GpsMonitor(Context context)
    {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // All six counters start at 20, below the threshold of 30, so no ratio is computed until
        // more than 10 further samples are added to a total.
        gpsTotalSamples = 20;
        gpsFixSamples = 20;
        speedTotalSamples = 20;
        speedValidSamples = 20;
        hrTotalSamples = 20;
        hrValidSamples = 20;
    }

    public final void saveMonitorState(boolean sensorsOnly)
    {
        double gpsRatio = 1.0d;
        // Example: 25 fixes out of 40 samples gives 0.625; with 30 or fewer samples the ratio
        // stays 1.0.
        if (gpsTotalSamples > 30)
        {
            gpsRatio = (double) gpsFixSamples / gpsTotalSamples;
            // Caps the ratio at 1.0 when the fix count runs ahead of the total.
            if (gpsRatio > 1)
            {
                gpsRatio = 1.0d;
            }
        }

        double hrRatio = 1.0d;
        if (hrTotalSamples > 30)
        {
            hrRatio = (double) hrValidSamples / hrTotalSamples;
            if (hrRatio > 1)
            {
                hrRatio = 1.0d;
            }
            this.hrRatio = hrRatio;
        }

        double speedRatio = 1.0d;
        if (speedTotalSamples > 30)
        {
            speedRatio = (double) speedValidSamples / speedTotalSamples;
            if (speedRatio > 1)
            {
                speedRatio = 1.0d;
            }
            this.speedRatio = speedRatio;
        }

        SharedPreferences.Editor editor = preferences.edit();

        // When sensorsOnly is true the warning keys are left as they were and only the rating flag
        // is written.
        if (!sensorsOnly)
        {
            // warn only when the speed data is fine but the heart rate data is not
            boolean dataWarning;
            // The branches reduce to one case: speedRatio at least 0.7 and hrRatio below 0.7; for
            // example 0.9 and 0.5 sets the warning, while 0.5 and 0.5 does not.
            if (speedRatio >= 0.7d && hrRatio >= 0.7d)
            {
                dataWarning = false;
            }
            else if (speedRatio >= 0.7d && hrRatio < 0.7d)
            {
                dataWarning = true;
            }
            else if (speedRatio < 0.7d && hrRatio >= 0.7d)
            {
                dataWarning = false;
            }
            else if (speedRatio < 0.7d && hrRatio < 0.7d)
            {
                dataWarning = false;
            }
            else
            {
                dataWarning = false;
            }

            editor.putBoolean("SP_KEY_GPSMONITOR_WARN", dataWarning);
            if (dataWarning)
            {
                // The timestamp is written only when the warning is set, so an earlier timestamp
                // stays in place otherwise.
                editor.putLong("SP_KEY_GPSMONITOR_WARN_TIMESTAMP", TimeSource.getInstance2().now());
            }
        }

        // Written on every call, whatever sensorsOnly is; 0.65 sets the flag and 0.7 clears it.
        editor.putBoolean("SP_KEY_GPSMONITOR_DONTASKFORRATING", gpsRatio < 0.7d);

        editor.apply();
    }

    public final boolean checkScreenState()
    {
        boolean interactive = powerManager.isInteractive();
        // The first call only records the state and resets nothing.
        if (lastInteractive == null)
        {
            lastInteractive = interactive;
        }
        else if (lastInteractive != interactive)
        {
            if (!interactive)
            {
                // Only a change to non-interactive sets both counters to 30, which is not above
                // 30, so the next save treats the heart-rate ratio as 1.0.
                hrTotalSamples = hrValidSamples = 30;
            }
            lastInteractive = interactive;
        }

        return interactive;
    }
}
