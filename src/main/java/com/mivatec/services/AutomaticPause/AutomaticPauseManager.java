/*
 * Owns three detectors, created in the constructor, and forwards each timestamped step, location
 * and acceleration sample to the detector that handles it. setSportNumber looks up the sport's
 * auto-pause type. The private isAvailable check uses that type to combine the detectors'
 * availability flags. A listener can be stored to receive pause and resume times.
 */
package com.mivatec.services.AutomaticPause;

import android.hardware.SensorEvent;
import android.location.Location;

import com.mivatec.utils.Sports;

public class AutomaticPauseManager {
    private AccelerationMovingDetector mAccelerationMovingDetector;
    private SpeedMovingDetector mSpeedMovingDetector;
    private StepMovingDetector mStepMovingDetector;
    private AutomaticPauseListener mAutomaticPauseListener;
    private int mAutoPauseType;

    public AutomaticPauseManager() {
        mAccelerationMovingDetector = new AccelerationMovingDetector();
        mSpeedMovingDetector = new SpeedMovingDetector();
        mStepMovingDetector = new StepMovingDetector();
    }

    public void setAutomaticPauseListener(AutomaticPauseListener automaticPauseListener) {
        mAutomaticPauseListener = automaticPauseListener;
    }

    /**
     * Must run before isAvailable can return true, since mAutoPauseType starts at 0.
     */
    public void setSportNumber(int sportNumber) {
        mAutoPauseType = Sports.getSportParameter(sportNumber).autoPauseType;
    }

    public void trigger(long startTime) {
    }

    public void setStep(long startTime) {
        mStepMovingDetector.setStep(startTime);
    }

    public void setLocation(long startTime, Location location) {
        mSpeedMovingDetector.setLocation(startTime, location);
    }

    public void setAcceleration(long startTime, SensorEvent event) {
        mAccelerationMovingDetector.setAcceleration(startTime, event);
    }

    private boolean isAvailable() {
        boolean result = false;
        switch (mAutoPauseType) {
            case 1:
                // speed and (step or acceleration)
                if (mSpeedMovingDetector.isAvailable() && (mStepMovingDetector.isAvailable() || mAccelerationMovingDetector.isAvailable()))
                    result = true;
                break;
            case 2:
                // speed only
                result = mSpeedMovingDetector.isAvailable();
                break;
            case 3:
                // step or acceleration
                if (mStepMovingDetector.isAvailable() || mAccelerationMovingDetector.isAvailable())
                    result = true;
                break;
            // Any type other than 1, 2 or 3, including the initial 0, counts as unavailable.
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Implemented by the object passed to setAutomaticPauseListener; each callback receives the
     * time of the detected pause or resume.
     */
    public interface AutomaticPauseListener {
        void onAutomaticPauseDetected(long pauseTime);
        void onAutomaticResumeDetected(long resumeTime);
    }
}
