package com.mivatec.services.AutomaticPause;

public class SimpleKalmanFilter {

    /**
     * A negative variance marks the filter as uninitialised, so the first process call takes its
     * measurement unchanged.
     */
    private float mVariance = -1;
    private long mTimestampMs;
    private double mLat;
    private double mLng;
    private final float mQMetresPerSecond;

    public SimpleKalmanFilter(float qMetresPerSecond) {
        mQMetresPerSecond = qMetresPerSecond;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public float getAccuracy() {
        // Before any setState or process call the variance is -1, and Math.sqrt returns NaN.
        return (float) Math.sqrt(mVariance);
    }

    public void setState(double lat, double lng, float accuracy, long timestampMs) {
        mLat = lat;
        mLng = lng;
        mVariance = accuracy * accuracy;
        mTimestampMs = timestampMs;
    }

    /**
     * Kalman filter processing for latitude and longitude
     * @param lat new measurement of latitude
     * @param lng new measurement of longitude
     * @param accuracy measurement of 1 standard deviation error in metres
     * @param timestamp time of measurement in milliseconds(ms)
     */
    public void process(double lat, double lng, float accuracy, long timestamp) {
        // Accuracy is clamped to at least 1 m, so the measurement variance is at least 1 and the
        // gain's denominator is never zero.
        if (accuracy < 1) accuracy = 1;
        if (mVariance < 0){
            // if variance < 0, object is uninitialised, set initial values
            mTimestampMs = timestamp;
            mLat = lat;
            mLng = lng;
            mVariance = accuracy*accuracy;
        } else {
            //else apply Kalman filter methodology
            long timeIncMs = timestamp - mTimestampMs;
            // Equal or earlier timestamps neither grow the variance nor move mTimestampMs back.
            if (timeIncMs > 0){
                // time has moved on, so the uncertainty in the current position increase
                mVariance += timeIncMs * mQMetresPerSecond * mQMetresPerSecond / 1000;
                mTimestampMs = timestamp;
            }

            // Kalman gain matrix K = Covariance * Inverse(Covariance + MeasurementVariance)
            // NB: because K is dimensionless, it doesn't matter that variance has different units to lat and lng
            float K = mVariance / (mVariance + accuracy * accuracy);
            // new state is on a line between the current state and the measurement
            mLat += K * (lat - mLat);
            mLng += K * (lng - mLng);
            // set variance to remaining uncertainty
            mVariance *= (1 - K);
        }
    }
}
