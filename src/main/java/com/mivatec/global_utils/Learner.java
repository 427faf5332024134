package com.mivatec.global_utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Learner {

    //SingleToneForFun
    private static Learner mLearner = null;
    private Context mContext;

    private Learner(Context context) {
        mContext = context;
    }

    public static Learner getInstance(Context context) {
        if (mLearner == null)
            mLearner = new Learner(context.getApplicationContext());
        return mLearner;
    }

    public boolean isKitkatWithStepSensor() {

        // Require at least Android KitKat
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        PackageManager packageManager = mContext.getPackageManager();
        // Check that the device supports the step counter and detector sensors
        // could use a test to see if step counter enabled but that is not
        // really distinct from presence of sensor
        return currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT
                && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
                && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
    }

}
