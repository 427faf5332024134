/*
 * Holds one sport's fixed settings and keeps its adjustable speed thresholds and pace flag in the
 * default shared preferences. Every stored value is keyed by "Sport", then the sport number, then
 * a suffix, so sport 3's lower bound lives under "Sport3speedtooslow". Each getter returns the
 * stored value when its key exists and otherwise a default taken from MIN_SPEED, scaleVMax or the
 * constructor's pace flag. Each setter writes with apply, and reset removes all five keys so the
 * getters fall back to those defaults.
 */
package com.mivatec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A sport specific container class
 */

public class Sport {
    // Output for error messages
    private static final String TAG = "Sport";

    // Constants
    public static final double MAX_SPEED = 69.444444444;
    /**
     * Floor for the too-slow threshold: it is the default when nothing is stored, and
     * setSpeedTooSlow raises any smaller value to it.
     */
    public static final double MIN_SPEED = 0.554;

    /**
     * Both constructors store the application context rather than the context they are given.
     */
    public Context context;

    public enum Type {
        OUTDOOR,
        INDOOR,
        INACTIVE,
        IMPORTED,
        MANUAL
    }

    /**
     * Copies the parameter's fields, with scaleValuesType becoming scaleVMax; autoPauseType is not
     * copied.
     */
    public Sport(Context pcontext, SportParameter parameter) {
        context = pcontext.getApplicationContext();

        number = parameter.number;
        name = parameter.name;
        scaleVMax = parameter.scaleValuesType;
        drawable = parameter.drawable;
        type = parameter.type;
        speedfilterdepth = parameter.speedfilterdepth;
        drawableWhite = parameter.drawableWhite;
        mIsPacetype = parameter.isPacetype;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pcontext);
    }

    // The id number of this sport
    public int number;
    public int name;
    // The maximum speed of the scale
    public double scaleVMax;
    // The corresponding drawable resource;
    public int drawable;
    public int drawableWhite;

    public Type type;
    // Depth of the speed filter
    public int speedfilterdepth;
    private boolean mIsPacetype;

    private SharedPreferences mSharedPreferences;

    public Sport(Context context, int pnumber, double pscaleVMax, int pname, int pdrawable, int pDrawableWhite, Type ptype, int pspeedfilterdepth, boolean pIsPaceType) {
        this.context = context.getApplicationContext();
        number = pnumber;
        name = pname;
        scaleVMax = pscaleVMax;
        drawable = pdrawable;
        type = ptype;
        speedfilterdepth = pspeedfilterdepth;
        drawableWhite = pDrawableWhite;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mIsPacetype = pIsPaceType;
    }

    public double getSpeedTooSlow() {
        double ret = MIN_SPEED;
        // Thresholds are stored as float, so a read returns the float-rounded value, not the exact
        // double that was set.
        String key = "Sport" + number + "speedtooslow";
        if (mSharedPreferences.contains(key)) {
            ret = mSharedPreferences.getFloat(key, (float) MIN_SPEED);
        }

        return ret;
    }

    public void setSpeedTooSlow(double v) {
        String key = "Sport" + number + "speedtooslow";
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Clamped from below: 0.3 is stored as MIN_SPEED, while 2.5 is stored as 2.5.
        if (v > MIN_SPEED) {
            editor.putFloat(key, (float) v);
        } else {
            editor.putFloat(key, (float) MIN_SPEED);
        }
        editor.apply();
    }

    public double getSpeedSlowSteady() {
        // Defaults split the scale into thirds: with scaleVMax 12 this boundary is 4, the
        // steady/fast boundary is 8 and the too-fast bound is 12.
        double ret = scaleVMax / 3.0;
        String key = "Sport" + number + "speedslowsteady";
        if (mSharedPreferences.contains(key)) {
            ret = mSharedPreferences.getFloat(key, (float) ret);
        }

        return ret;
    }

    /**
     * Unlike setSpeedTooSlow, this setter and the other two store v unchecked, so the four
     * thresholds are not kept in increasing order.
     */
    public void setSpeedSlowSteady(double v) {
        String key = "Sport" + number + "speedslowsteady";
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(key, (float) v);
        editor.apply();
    }

    public double getSpeedSteadyFast() {
        // Two thirds of scaleVMax when no value is stored.
        double ret = scaleVMax * 2.0 / 3.0;
        String key = "Sport" + number + "speedsteadyfast";
        if (mSharedPreferences.contains(key)) {
            ret = mSharedPreferences.getFloat(key, (float) ret);
        }

        return ret;
    }

    public void setSpeedSteadyFast(double v) {
        String key = "Sport" + number + "speedsteadyfast";
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(key, (float) v);
        editor.apply();
    }

    public double getSpeedTooFast() {
        // The full scale maximum is used when no value is stored.
        double ret = scaleVMax;
        String key = "Sport" + number + "speedtoofast";
        if (mSharedPreferences.contains(key)) {
            ret = mSharedPreferences.getFloat(key, (float) ret);
        }

        return ret;
    }

    public void setSpeedTooFast(double v) {
        String key = "Sport" + number + "speedtoofast";
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(key, (float) v);
        editor.apply();
    }

    public void setIsPacetype(boolean value) {
        String key = "Sport" + number + "ispacetype";
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
        mIsPacetype = value;
    }

    /**
     * A stored key takes precedence, and mIsPacetype answers only when nothing is stored.
     */
    public boolean getIsPacetype() {
        boolean ret = mIsPacetype;
        String key = "Sport" + number + "ispacetype";
        if (mSharedPreferences.contains(key)) {
            ret = mSharedPreferences.getBoolean(key, mIsPacetype);
        }

        return ret;
    }

    /**
     * Afterwards getIsPacetype falls back to mIsPacetype, which holds the last value given to
     * setIsPacetype, if that was called, rather than the constructor's flag.
     */
    public void reset() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove("Sport" + number + "ispacetype");
        editor.remove("Sport" + number + "speedtoofast");
        editor.remove("Sport" + number + "speedsteadyfast");
        editor.remove("Sport" + number + "speedslowsteady");
        editor.remove("Sport" + number + "speedtooslow");
        editor.apply();
    }
}
