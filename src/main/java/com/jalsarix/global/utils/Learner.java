package com.jalsarix.global.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Learner {

    private static Learner mLearner;
    private Context mContext;
    private Learner(Context context) {
        mContext = context;
    }

    /**
     * Provides an instance of the Learner.
     * @param context the calling context.
     * @return the Learner instance.
     */
    public static Learner getInstance(Context context) {
        if (mLearner == null) {
            // Keeps the application context rather than the caller's, so the shared instance never
            // holds on to an activity.
            mLearner = new Learner(context.getApplicationContext());
        }
        return mLearner;
    }

    /**
     * True only on API 19 or higher when the device reports both the step counter and the step
     * detector; either one alone gives false.
     */
    public boolean isKitkatWithStepSensor() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        PackageManager packageManager = mContext.getPackageManager();
        // Step Sensor has been introduced in API level 19 (KitKat)
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER) && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
            return true;
        } else {
            return false;
        }
    }
}
