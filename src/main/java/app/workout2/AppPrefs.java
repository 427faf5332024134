/*
 * Stores the workout editor's workout id in the default shared preferences and reads those
 * preferences back to decide whether setup still has to run.
 */
package app.workout2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivatec.R;

public final class AppPrefs {
    public static void saveId(long j, Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(context.getString(R.string.workout_editor_workout_id_key), j);
        edit.apply();
    }

    /**
     * True only when the int stored under the first key is below 234 and no workout id has been
     * saved. Missing entries read as 0, so a fresh install returns true, and saving id 0 keeps it
     * true.
     */
    public static boolean needsSetup(Context context) {
        int i = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.workout_editor_app_version_when_business_logic_changed), 0);
        return 234 > i && PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.workout_editor_workout_id_key), 0) == 0;
    }
}
