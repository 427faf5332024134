/*
 * Passes each incoming location through isValidLocation and records the caller-supplied time of
 * the latest one that passes. It also holds an availability flag, which isAvailable returns, and a
 * Kalman filter field.
 */
package com.mivatec.services.AutomaticPause;

import android.location.Location;

public class SpeedMovingDetector {

    private static final String TAG = SpeedMovingDetector.class.getSimpleName();

    private long mLastLoactionTime = 0;
    private boolean mIsAvailable = false;
    private SimpleKalmanFilter mSimpleKalmanFilter;

    private static final long DURATION_WITHOUT_GPS_MS = 3 * 1000;   // 3 seconds
    private static final double MAX_ALTITUDE_BEFORE_SKIP = 8000;
    private static final double MIN_ALTITUDE_BEFORE_SKIP = -100;
    private static final double MAX_VELOCITY_BEFORE_SKIP = 83.10000000000001;
    private static final double MAX_ACCURACY_BEFORE_SKIP = 80.0;
    private static final double MINIMUM_QUALITY = 1.0;
    private static final double SPEED_THRESHOLD_MPS = 0.277778;
    private static final boolean DEBUG = false;

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public boolean isMoving(long startTime) {
        return false;
    }

    public void setLocation(long startTime, Location location) {
        // A rejected fix leaves mLastLoactionTime unchanged, so the stored time always belongs to
        // the last accepted fix.
        if (!isValidLocation(location)) return;
        mLastLoactionTime = startTime;
    }

    /**
     * Rejects null, a fix at exactly latitude 0 and longitude 0, altitude outside -100 to 8000,
     * and accuracy that is absent, not positive or above 80. For example, accuracy 80.0 passes and
     * 80.1 fails.
     */
    public static boolean isValidLocation(Location location) {
        if (location == null) return false;
        if (location.getLatitude() == 0 && location.getLongitude() == 0) return false;
        if (location.getAltitude() > MAX_ALTITUDE_BEFORE_SKIP) return false;
        if (location.getAltitude() < MIN_ALTITUDE_BEFORE_SKIP) return false;
        if (!location.hasAccuracy()) return false;
        if (location.getAccuracy() > MAX_ACCURACY_BEFORE_SKIP) return false;
        if (location.getAccuracy() <= 0) return false;
        return true;
    }
}
