package com.mivatec.gpsfilter;

/**
 * Simplified Kalman Algorithm
 *
 */
public class SimpleKalmanFilter {

    private final float mQMetresPerSecond;
    private double mLat;
    private double mLng;
    private float mVariance = -1; // P matrix.  Negative means object uninitialised.  NB: units irrelevant, as long as same units used throughout
    private long mTimestampMs;

    /**
     * The argument is used as process noise per second in process(), not as a starting accuracy.
     * The state stays uninitialised until the first process() or setState().
     */
    public SimpleKalmanFilter(float initialVAccuracy) {
        mQMetresPerSecond = initialVAccuracy;
    }
    
    public double getLat()
    {
    	return mLat;
    }
    
    public double getLng()
    {
    	return mLng;
    }
    
    public float getAccuracy()
    {
    	// Before initialisation the variance is -1, so this returns NaN.
    	return (float) Math.sqrt(mVariance);
    }
    
    /**
     * Accuracy 0 gives variance 0. The next process() then has gain 0 unless time has passed, so
     * that measurement is ignored.
     */
    public void setState(double lat, double lng, float accuracy, long timestampMs)
    {
    	mLat = lat;
        mLng = lng;
        mVariance = accuracy * accuracy;
        mTimestampMs = timestampMs;
    }

    /// <summary>
    /// Kalman filter processing for lattitude and longitude
    /// </summary>
    /// <param name="lat">new measurement of lattidude</param>
    /// <param name="lng">new measurement of longitude</param>
    /// <param name="accuracy">measurement of 1 standard deviation error in metres</param>
    /// <param name="timestampMs">time of measurement</param>
    public void process(double lat, double lng, float accuracy, long timestampMs) {
        // A floor of 1 m keeps the measurement variance at least 1, so the gain stays below 1 and
        // the divisor is never zero.
        if (accuracy < 1) {
            accuracy = 1;
        }
        if (mVariance < 0) {
            // if variance < 0, object is unitialised, so initialise with current values
            mTimestampMs = timestampMs;
            mLat = lat;
            mLng = lng;
            mVariance = accuracy * accuracy;
        } 
        else 
        {
            // else apply Kalman filter methodology

            long TimeInc_ms = timestampMs - mTimestampMs;
            // Uncertainty grows linearly with elapsed time, e.g. Q 3 m/s over 2000 ms adds 2000 *
            // 9 / 1000 = 18. Equal or older timestamps add nothing and keep the stored time.
            if (TimeInc_ms > 0) {
                // time has moved on, so the uncertainty in the current position increases
                mVariance += TimeInc_ms * mQMetresPerSecond * mQMetresPerSecond / 1000;
                mTimestampMs = timestampMs;
                // TO DO: USE VELOCITY INFORMATION HERE TO GET A BETTER ESTIMATE OF CURRENT POSITION
            }

            // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
            // NB: because K is dimensionless, it doesn't matter that variance has different units to lat and lng
            float k = mVariance / (mVariance + accuracy * accuracy);
            // apply K
            mLat = mLat + k * (lat - mLat);
            // Both axes use the same gain. Variance 9 with accuracy 3 gives k 0.5: the estimate
            // moves halfway to the measurement and the variance halves to 4.5.
            mLng = mLng + k * (lng - mLng);
            // new Covarariance  matrix is (IdentityMatrix - K) * Covarariance 
            mVariance = (1 - k) * mVariance;
        }
    }
}
