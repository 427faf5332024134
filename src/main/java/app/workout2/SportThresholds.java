/*
 * Holds one sport's speed thresholds and pace flag, taking defaults from a SportType and letting
 * SharedPreferences override them per sport. Each value lives under a key built from "Sport", the
 * sport id and a suffix, so sport 4's upper limit is "Sport4speedtoofast". Getters return the
 * stored float when the key exists and otherwise a default derived from maxSpeed. Setters write
 * floats and apply asynchronously, and clearSettings removes all five keys so the defaults apply
 * again.
 */
package app.workout2;

import android.content.SharedPreferences;

public final class SportThresholds {

    public final int sportId;
    public final int sportType;
    public final double maxSpeed;
    public final int sportGroup;
    public final int resourceId;

    /**
     * Starts from the SportType and follows setPaceType; isPaceType uses it when no preference is
     * stored.
     */
    public boolean paceType;

    /**
     * Copies settings fields as named: sportType takes nameRes, maxSpeed takes speedTooFast,
     * sportGroup takes iconRes and resourceId takes chartIconRes.
     */
    public SportThresholds(SportType settings) {
        this.sportId = settings.id;
        this.sportType = settings.nameRes;
        this.maxSpeed = settings.speedTooFast;
        this.sportGroup = settings.iconRes;
        this.resourceId = settings.chartIconRes;

        this.paceType = settings.isPaceType;
    }

    public final boolean isPaceType(SharedPreferences sp) {
        final String prefKey = "Sport" + this.sportId + "ispacetype";
        boolean def = this.paceType;

        if (sp.contains(prefKey)) {
            return sp.getBoolean(prefKey, def);
        } else {
            return def;
        }
    }

    public final double getSlowSteadySpeed(SharedPreferences sp) {
        final String prefKey = "Sport" + this.sportId + "speedslowsteady";
        // The default band boundaries split maxSpeed in thirds, so with maxSpeed 9.0, slow/steady
        // is 3.0 and steady/fast is 6.0.
        double def = this.maxSpeed / 3;

        if (sp.contains(prefKey)) {
            // Values are stored as float, so a read returns the float widened to double; 0.1, for
            // example, comes back as about 0.10000000149.
            return sp.getFloat(prefKey, (float) def);
        } else {
            return def;
        }
    }

    public final double getSteadyFastSpeed(SharedPreferences sp) {
        final String prefKey = "Sport" + this.sportId + "speedsteadyfast";
        double def = this.maxSpeed * 2 / 3;

        if (sp.contains(prefKey)) {
            return sp.getFloat(prefKey, (float) def);
        } else {
            return def;
        }
    }

    public final double getTooFastSpeed(SharedPreferences sp) {
        final String prefKey = "Sport" + this.sportId + "speedtoofast";
        double def = this.maxSpeed;

        if (sp.contains(prefKey)) {
            return sp.getFloat(prefKey, (float) def);
        } else {
            return def;
        }
    }

    public final double getTooSlowSpeed(SharedPreferences sp) {
        final String prefKey = "Sport" + this.sportId + "speedtooslow";
        // The lower limit does not scale with maxSpeed; it is 0.554 for every sport unless a value
        // is stored.
        double def = 0.554;

        if (sp.contains(prefKey)) {
            return sp.getFloat(prefKey, (float) def);
        } else {
            return def;
        }
    }

    /**
     * The in-memory paceType is not reset here, so afterwards isPaceType returns the last value
     * set rather than the SportType's.
     */
    public final void clearSettings(SharedPreferences sp) {
        final SharedPreferences.Editor sed = sp.edit();

        sed.remove("Sport" + this.sportId + "ispacetype");
        sed.remove("Sport" + this.sportId + "speedtoofast");
        sed.remove("Sport" + this.sportId + "speedsteadyfast");
        sed.remove("Sport" + this.sportId + "speedslowsteady");
        sed.remove("Sport" + this.sportId + "speedtooslow");

        sed.apply();
    }

    public final void setPaceType(SharedPreferences sp, boolean paceType) {
        final String prefKey = "Sport" + this.sportId + "ispacetype";
        final SharedPreferences.Editor sed = sp.edit();
        sed.putBoolean(prefKey, paceType);
        sed.apply();
        // Also updates the field, which isPaceType falls back to once clearSettings removes the
        // key.
        this.paceType = paceType;
    }

    public final void setSlowSteadySpeed(SharedPreferences sp, double speed) {
        final String prefKey = "Sport" + this.sportId + "speedslowsteady";
        final SharedPreferences.Editor sed = sp.edit();

        sed.putFloat(prefKey, (float) speed);

        sed.apply();
    }

    public final void setSteadyFastSpeed(SharedPreferences sp, double speed) {
        final String prefKey = "Sport" + this.sportId + "speedsteadyfast";
        final SharedPreferences.Editor sed = sp.edit();

        sed.putFloat(prefKey, (float) speed);

        sed.apply();
    }

    public final void setTooFastSpeed(SharedPreferences sp, double speed) {
        final String prefKey = "Sport" + this.sportId + "speedtoofast";
        final SharedPreferences.Editor sed = sp.edit();

        sed.putFloat(prefKey, (float) speed);

        sed.apply();
    }

    public final void setTooSlowSpeed(SharedPreferences sp, double speed) {
        final String prefKey = "Sport" + this.sportId + "speedtooslow";
        final SharedPreferences.Editor sed = sp.edit();

        // never store less than the minimum speed
        if (speed > 0.554) {
            sed.putFloat(prefKey, (float) speed);
        } else {
            sed.putFloat(prefKey, 0.554F);
        }

        sed.apply();
    }

}
