/*
 * Records in the default SharedPreferences the app's version code and the time that version was
 * first seen, and accumulates total operation time from a stored start timestamp. The constructor
 * writes the install entries. accumulateOperationTime folds an open FM_STARTTIME into
 * FM_OPERATIONTIME. toString dumps the install, rating, feedback, reminder and operation keys as
 * text. All timestamps here come from TimeSource.getInstance2().now().
 */
package app.workout2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import app.prefs2.DateUtils2;
import app.prefs2.TimeSource;

public final class InstallTracker {
    public final Context context;

    public int checkInterval = 107;
    public int pendingOpCount;
    public final SharedPreferences prefs;
    public int versionCode;

    public InstallTracker(Context context) {
        // The application context is kept, so the tracker does not hold a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        try {
            this.versionCode = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = this.prefs;
        int storedCode = prefs.getInt("FM_INSTVERSIONCODE", 0);
        // Only a strictly higher version is recorded. A first run (stored 0, current e.g. 42) or
        // an upgrade writes the code and the date, while the same version or a downgrade keeps the
        // earlier entries.
        if (storedCode < this.versionCode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("FM_INSTVERSIONCODE", this.versionCode);
            editor.putLong("FM_INSTVERSIONDATE", TimeSource.getInstance2().now());
            editor.apply();
        }
        this.checkInterval = 107;
    }

    @Override
    public final String toString() {
        SharedPreferences prefs = this.prefs;
        // Each key appears only if present, in this fixed order, one per line with the platform
        // line separator. Version keys print as ints, date keys go through DateUtils2.formatIso,
        // and FM_OPERATIONTIME and FM_STARTTIME print as raw longs. With none of the keys set the
        // result is an empty string.
        StringBuilder sb = new StringBuilder();
        if (prefs.contains(
                "FM_INSTVERSIONCODE")) {
            sb.append("FM_INSTVERSIONCODE=");
            sb.append(prefs.getInt("FM_INSTVERSIONCODE", 0));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains(
                "FM_INSTVERSIONDATE")) {
            sb.append("FM_INSTVERSIONDATE=");
            sb.append(
                    DateUtils2.formatIso(
                            prefs.getLong("FM_INSTVERSIONDATE",
                                    0)));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains("FM_RATEDVERSION")) {
            sb.append("FM_RATEDVERSION=");
            sb.append(prefs.getInt("FM_RATEDVERSION", 0));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains("FM_RATEDDATE")) {
            sb.append("FM_RATEDDATE=");
            sb.append(
                    DateUtils2.formatIso(prefs.getLong("FM_RATEDDATE", 0)));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains(
                "FM_FEDDBACKVERSION")) {
            sb.append("FM_FEDDBACKVERSION=");
            sb.append(prefs.getInt("FM_FEDDBACKVERSION", 0));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains("FM_FEDDBACKDATE")) {
            sb.append("FM_FEDDBACKDATE=");
            sb.append(
                    DateUtils2.formatIso(prefs.getLong("FM_FEDDBACKDATE", 0)));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains(
                "FM_REMINDMELATERVERSION")) {
            sb.append("FM_REMINDMELATERVERSION=");
            sb.append(prefs.getInt("FM_REMINDMELATERVERSION", 0));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains("FM_REMINDMELATERDATE")) {
            sb.append("FM_REMINDMELATERDATE=");
            sb.append(
                    DateUtils2.formatIso(prefs.getLong("FM_REMINDMELATERDATE", 0)));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains(
                "FM_FORCEDFEEDBACKVERSION")) {
            sb.append("FM_FORCEDFEEDBACKVERSION=");
            sb.append(prefs.getInt("FM_FORCEDFEEDBACKVERSION", 0));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains(
                "FM_FORCEDFEEDBACKRDATE")) {
            sb.append("FM_FORCEDFEEDBACKRDATE=");
            sb.append(
                    DateUtils2.formatIso(prefs.getLong("FM_FORCEDFEEDBACKRDATE", 0)));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains(
                "FM_OPERATIONVERSION")) {
            sb.append("FM_OPERATIONVERSION=");
            sb.append(prefs.getInt("FM_OPERATIONVERSION", 0));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains(
                "FM_OPERATIONTIME")) {
            sb.append("FM_OPERATIONTIME=");
            sb.append(prefs.getLong("FM_OPERATIONTIME", 0));
            sb.append(System.getProperty("line.separator"));
        }
        if (prefs.contains("FM_STARTTIME")) {
            sb.append("FM_STARTTIME=");
            sb.append(prefs.getLong("FM_STARTTIME", 0));
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }

    public final void accumulateOperationTime() {
        SharedPreferences prefs = this.prefs;
        // A missing or zero FM_STARTTIME means no open session, so nothing is added.
        long startTime = prefs.contains("FM_STARTTIME") ? prefs.getLong("FM_STARTTIME", 0L) : 0L;
        if (startTime != 0) {
            long now = TimeSource.getInstance2().now();
            long elapsed = now - startTime;
            // Time is added only when positive: with start 1000, now 4000 and a stored total of
            // 500, FM_OPERATIONTIME becomes 3500. A zero or negative difference leaves both keys
            // untouched.
            if (elapsed > 0) {
                long op_time = prefs.getLong("FM_OPERATIONTIME", 0L);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("FM_OPERATIONTIME", op_time + elapsed);
                // Removing the start in the same edit stops a repeated call from counting the same
                // span twice. apply writes to disk asynchronously, but the in-memory values change
                // at once.
                edit.remove("FM_STARTTIME");
                edit.apply();
            }
        }
    }
}
