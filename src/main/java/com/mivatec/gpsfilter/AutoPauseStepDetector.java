package com.mivatec.gpsfilter;

import android.hardware.SensorEvent;

import com.sport2track.debug.SeriesMemory;

import uk.me.berndporr.iirj.Butterworth;

/**
 * AutoPauseStepDetector - A step based motion detector for the auto pause function
 */

public class AutoPauseStepDetector {

    private static final String TAG = AutoPauseStepDetector.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final int TYPE_MAXIMUM = 1;

    private static final int TYPE_MINIMUM = -1;

    private static final int TYPE_NOTHING = 0;

    /** Mean gravity value during the motion detection */
    private double gravity;

    /** Number of samples for the average gravity */
    private long sampleCount;

    /** First acceleration sensor is not valid. In the beginning, no values are available for calculation. */
    private boolean mHasPrevSensorEvent;

    /** Previous timestamp */
    private long mPrevSensorEventTimeStamp;

    /** Previous acceleration */
    private double accPrevSensorEvent;

    private double mPrevAcc;
    private double mPrevRawAcc;

    /** A dynamic threshold for step / motion detection */
    private double mThreshold = 5.0;

    /** Flag that determines whether the motion is recognized or not */
    private boolean mIsMoving;

    /** Sensor sampling frequency in Hz */
    private double mSampleFrequenzy;

    /** Previous low pass filtered jerk */
    private double mJerkPrev;

    /** Maximum value */
    private double mMaxValue;

    /** Minimum value */
    private double mMinValue;

    /** Time of the last passed step */
    private long mLastStepTime;

    /** All steps (for debugging purposes) */
    private int mSteps;

    /** Time of the sensor events */
    private long mLastSensorEventTime;

    /** If acceleration values are constant and do not differ */
    private boolean mConstantValues = true;

    /** Minimum threshold (3.0) */
    private static final double MINTHRESHOLD = 3;

    /** Maximum threshold (7.0) */
    private static final double MAXTHRESHOLD = 7;

    /** Medium threshold (5.0) */
    private static final double AVRTHRESHOLD = (MINTHRESHOLD + MAXTHRESHOLD) / 2;

    /** Time window in which the sensor values are valid (200 ms) */
    private static final long VALID_WINDOW_MS = 200;

    /** Time window after the last step in which the motion is valid (5000 ms) */
    private static final long ISMOVINGWINDOW_MS = 5000;

    private Butterworth mButterworth;
    private Butterworth mButterworthJerk;

    private AutoPauseStepDetectorCallback mAutoPauseStepDetectorCallback;

    /**
     * A gravity outside 9.78..9.9 is replaced by 9.81. sampleCount starts at 1000 in both cases,
     * so each averaged sample later moves the gravity by only about 1/1000 of its difference.
     */
    public AutoPauseStepDetector(final double gravity){
        this.gravity = gravity;
        if ((this.gravity > 9.9) || (this.gravity < 9.78)){
            this.gravity = 9.81;
            this.sampleCount = 1000;
        }else{
            // use the delivered gravity
            this.sampleCount = 1000;
        }
    }

    public void setCallback(AutoPauseStepDetectorCallback autoPauseStepDetectorCallback) {
        this.mAutoPauseStepDetectorCallback = autoPauseStepDetectorCallback;
    }

    public double getKalib() {
        return (gravity);
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(final int steps) {
        this.mSteps = steps;
    }

    public boolean isMoving() {
        return mIsMoving;
    }
    /**
     * True only if the last event is at most 200 ms older than timeStamp and the raw magnitude has
     * changed at least once. Example: timeStamp 10000, last event 9850 gives true; last event 9790
     * gives false.
     */
    public boolean isValid(final long timeStamp) {
        long timestampStart = timeStamp - VALID_WINDOW_MS;
        if (mLastSensorEventTime >= timestampStart && !mConstantValues) {
            return true;
        }
        return false;
    }

    /**
     * currentTimestamp is in ms and is compared with the ms windows; sensorEvent.timestamp is in
     * ns and is divided by 1e9. The first call only stores the event, because rate and jerk need
     * two samples.
     */
    public void setSensorEvent(long currentTimestamp, double currentRawAcc, SensorEvent sensorEvent) {

        mLastSensorEventTime = currentTimestamp;
        long fixedTimeStamp = mLastSensorEventTime;

        /** Step detected within last X seconds */
        long startTimeStamp = mLastSensorEventTime - ISMOVINGWINDOW_MS;
        // mIsMoving is set before this sample is processed, so a step found in this call shows
        // only on the next call. Example: now 20000, last step 15500 gives moving; last step 14900
        // gives not moving.
        if (mLastStepTime > startTimeStamp) {
            mIsMoving = true;
        } else {
            mIsMoving = false;
        }

        SeriesMemory.logSeries().get("SC_IsMoving_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), mIsMoving ? (float)1.0 : (float)0.0);
        long currentSensorTimeStamp = sensorEvent.timestamp;

        /** If we have an old measurement */
        if ( mHasPrevSensorEvent) {

            /** Sampling frequency from the time between two samples in seconds */
            mSampleFrequenzy = 1 / ((double) (currentSensorTimeStamp - mPrevSensorEventTimeStamp) / 1000000000.0d);

            /** Absolute acceleration */
            double currentAcc = getAccAbs(sensorEvent);
            // mPrevRawAcc starts at 0.0, so the first magnitude is never compared. Once a change
            // is seen, mConstantValues stays false.
            if (mPrevRawAcc != (double)0.0){
                if (currentAcc != mPrevRawAcc){
                    mConstantValues = false;
                }
            }
            mPrevRawAcc = currentAcc;
            SeriesMemory.logSeries().get("SC_accWithG_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) currentAcc);

            /** Counter for the calculation of the average g for the next measurements */
            sampleCount += 1;
            gravity = average(gravity, currentAcc, sampleCount);
            SeriesMemory.logSeries().get("SC_G_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) this.gravity);

            /** Set direct version of Acc - Gravity */
            double currentAccSumWithGravity = currentAcc - gravity;

            SeriesMemory.logSeries().get("SC_acc_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) currentAccSumWithGravity);

            // The filter is built once, from the rate of the first sample pair above 20 Hz: 5th
            // order low pass at 3.6 Hz. Later rate changes do not reach it, and until it exists
            // the filtered value stays 0.0.
            if (mButterworth == null && mSampleFrequenzy > 20) {
                double fc = 3.6f;
                mButterworth = new Butterworth();
                mButterworth.lowPass(5, mSampleFrequenzy, fc);
            }

            /** Remove too high frequencies Low Pass */
            double currentAccLowpass = 0.0;
            if (mButterworth != null) {
                currentAccLowpass =  mButterworth.filter(currentAccSumWithGravity);
            }

            SeriesMemory.logSeries().get("SC_accfiltered_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) currentAccLowpass);

            if (mHasPrevSensorEvent) {

                /** Time for a sample in seconds  */
                double sampleTime = (double) (sensorEvent.timestamp - mPrevSensorEventTimeStamp) / 1000000000.0d;

                /**  Calculate jerk (unit is m / s ^ 3) */
                double jerk = (getAccAbs(sensorEvent) - accPrevSensorEvent) / sampleTime;

                /** Limited jerk, only for logging */
                double jerkLimited = jerk;
                // The clamp to ±100 applies only to the logged series; the jerk filter receives
                // the unclamped jerk.
                if (jerk > 100.0) {
                    jerkLimited = 100.0;
                } else if (jerk < -100.0) {
                    jerkLimited = -100.0;
                }
                SeriesMemory.logSeries().get("SC_dev_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) jerkLimited);

                if (mButterworthJerk == null && mSampleFrequenzy > 20) {
                    double fc  = 3.6f;
                    mButterworthJerk = new Butterworth();
                    mButterworthJerk.lowPass(5, mSampleFrequenzy, fc);
                }

                /** Remove too high frequencies - Low Pass */
                double jerkLowpass = 0.0;
                double peakToPeak = 0.0;
                double detectStepType = TYPE_NOTHING;

                // A sign change of the filtered jerk marks an extreme of the filtered
                // acceleration, so mPrevAcc, the previous sample's value, is taken as the peak. A
                // step is counted only at a minimum.
                if (mButterworthJerk != null) {
                    jerkLowpass  = mButterworthJerk.filter(jerk);
                    /** If jerk before positive and now negative then maximum  */
                    if (mJerkPrev > 0 && jerkLowpass < 0) {
                        mMaxValue = mPrevAcc;
                        detectStepType = TYPE_MAXIMUM;
                    }
                    /** If jerk before negative and now positive then minimum (and then check if the vibration is greater than threshold)  */
                    else if (mJerkPrev < 0 && jerkLowpass > 0) {
                        mMinValue = mPrevAcc;
                        // Uses the most recent maximum, which is 0.0 if none has been seen yet.
                        // Example: max 4.0 and min -2.5 give 6.5; against a threshold near 5.0
                        // that is a step.
                        peakToPeak = mMaxValue - mMinValue;
                        detectStepType = TYPE_MINIMUM;

                        /** Adaptive threshold, limited to the minimum and maximum threshold */
                        double threshold = adaptiveThreshold(peakToPeak);
                        // adaptiveThreshold has already folded this peakToPeak into the threshold
                        // before the comparison below.
                        SeriesMemory.logSeries().get("SC_threshold_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) threshold);

                        /** Step recognized - if the peak to peak value exceeds the threshold  */
                        if (peakToPeak > threshold) {

                            mLastStepTime = mLastSensorEventTime;

                            mSteps += 1;

                            if (mAutoPauseStepDetectorCallback != null) {
                                 mAutoPauseStepDetectorCallback.onStep(mLastSensorEventTime);
                            }

                            // Three points around the step time draw a spike 10 ms wide on each
                            // side in the series plot.
                            SeriesMemory.logSeries().get("SC_step_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime() - 10, (float) 0.0);
                            SeriesMemory.logSeries().get("SC_step_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) 1.0);
                            SeriesMemory.logSeries().get("SC_step_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime() + 10.0f, (float) 0.0);

                        }
                    }
                    // Only updated while the jerk filter exists, so zero crossings are judged
                    // against the last filtered jerk.
                    mJerkPrev = jerkLowpass;
                }
                SeriesMemory.logSeries().get("SC_JerkIsMoving_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float)  ((float) jerkLowpass > 3.0f ? 1.0 : 0.0));
                SeriesMemory.logSeries().get("SC_accfilteredJerk_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) jerkLowpass);
                SeriesMemory.logSeries().get("SC_type_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) detectStepType);
                SeriesMemory.logSeries().get("SC_peakToPeak_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), (float) peakToPeak);
                SeriesMemory.logSeries().get("SC_steps_t").addPoint(fixedTimeStamp - SeriesMemory.logSeries().getStarttime(), mSteps);
            }

            // Stored for the next sample, where a jerk zero crossing takes it as the maximum or
            // minimum.
            mPrevAcc = currentAccLowpass;
            storePrevSensorEventValues(sensorEvent);
        }else{
            storePrevSensorEventValues(sensorEvent);
        }
    }

    /**
     * Moving average with weight 1/100. The input is clamped to 3..7, so starting from 5.0 the
     * threshold stays within 3..7. Example: mThreshold 5.0 and peakToPeak 10 → clamped to 7 →
     * (99*5 + 7)/100 = 5.02.
     */
    private double adaptiveThreshold(double threshold) {
        /** It should be between 3.0 and 7.0 */
        if (threshold >= MINTHRESHOLD && threshold <= MAXTHRESHOLD) {
            mThreshold = average(mThreshold, threshold, 100);
        }
        else if (threshold < MINTHRESHOLD) {
            mThreshold = average(mThreshold, MINTHRESHOLD, 100);
        }
        else if (threshold > MAXTHRESHOLD) {
            mThreshold = average(mThreshold, MAXTHRESHOLD, 100);
        }
        return mThreshold;
    }

    /**
     * Magnitude of the first three values; the event must carry at least three values.
     */
    private double getAccAbs(SensorEvent sensorEvent) {
        return Math.sqrt(Math.pow(sensorEvent.values[0], 2) + Math.pow(sensorEvent.values[1], 2) + Math.pow(sensorEvent.values[2], 2));
    }

    private void storePrevSensorEventValues(SensorEvent sensorEvent) {
        this.mPrevSensorEventTimeStamp = sensorEvent.timestamp;
        this.accPrevSensorEvent = getAccAbs(sensorEvent);
        this.mHasPrevSensorEvent = true;
    }

    /**
     * Running mean where sampleCount already includes currentValue; a count of 0 returns
     * currentValue. Example: old 9.81, value 10.81, count 1001 gives about 9.811.
     */
    private double average(double oldAvr, double currentValue, long sampleCount) {
        if (sampleCount != 0) {
            return ((sampleCount - 1) * oldAvr + currentValue) / sampleCount;
        }
        return currentValue;
    }


    // a simple callback that we're setting from the caller
    public interface AutoPauseStepDetectorCallback {
        void onStep(long timestamp);
    }


}
