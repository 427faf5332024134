/*
 * Records the time of the latest step and reports movement while less than five seconds have
 * passed since it; the first step marks the detector available.
 */
package com.mivatec.services.AutomaticPause;

public class StepMovingDetector {

    private long mLastStepTime = 0;
    private boolean mIsAvailable = false;

    private static final long DURATION_WITHOUT_STEPS_MS = 5 * 1000;    // 5 seconds

    public boolean isMoving(long startTime) {
        return (startTime - mLastStepTime < DURATION_WITHOUT_STEPS_MS) && (startTime - mLastStepTime >= 0);
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public void setStep(long startTime) {
        mLastStepTime = startTime;
        mIsAvailable = true;
    }
}
