/*
 * Computes the magnitude of a three-axis sensor reading and logs it when it is above 7.0. Movement
 * is reported from a last-step time that must fall within a five-second window.
 */
package com.mivatec.services.AutomaticPause;

import android.hardware.SensorEvent;
import android.util.Log;

public class AccelerationMovingDetector {

    private static final String TAG = AccelerationMovingDetector.class.getSimpleName();

    private long mLastStepTime = 0;
    private boolean mIsAvailable = false;

    private static final long DURATION_WITHOUT_STEPS_MS = 5 * 1000;

    public boolean isMoving(long startTime) {
        // Example: with the last step at 1000, startTime 1000 through 5999 gives true, and 6000 or
        // 999 gives false.
        return (startTime - mLastStepTime < DURATION_WITHOUT_STEPS_MS) && (startTime - mLastStepTime >= 0);
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public void setAcceleration(long startTime, SensorEvent event) {
        double magnitude = Math.pow(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2) + Math.pow(event.values[2], 2), 0.5);
        if (magnitude > 7.0) {
            Log.v(TAG, "STEP" + magnitude);
        }
    }
}
