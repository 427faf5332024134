/*
 * Tracks a 2D position with a single shared variance. Each update grows the variance by process
 * noise in proportion to elapsed milliseconds, then moves both estimates toward the measurement
 * through SharedHelpers.scaleOffset using the gain.
 */
package app.filter;

import app.broadcast.SharedHelpers;

public final class KalmanFilter {

    public final float noise;
    public long lastTime;
    public double estimateY;
    public double estimateX;
    public float variance = -1.0f;

    public KalmanFilter(float noise) {
        this.noise = noise;
    }

    public void update(double measurementX, double measurementY, float accuracy, long reading) {
        // Accuracy is floored at 1, so the measurement variance is at least 1.
        float acc = accuracy < 1.0f ? 1.0f : accuracy;

        // A negative variance marks the first reading, which seeds the estimate with variance
        // equal to accuracy squared.
        if (this.variance < 0.0f) {
            this.lastTime = reading;
            this.estimateY = measurementY;
            this.estimateX = measurementX;
            this.variance = acc * acc;
            return;
        }

        long deltaMs = reading - this.lastTime;

        // Repeated or earlier timestamps add no noise and leave lastTime as is; noise 3 over 2000
        // ms adds 2000 × 9 / 1000 = 18.
        if (deltaMs > 0L) {
            float q = deltaMs * this.noise * this.noise / 1000.0f;
            this.variance += q;
            this.lastTime = reading;
        }

        float totalVariance = this.variance + acc * acc;
        // Gain lies between 0 and 1: variance 16 and accuracy 4 give 16 / 32 = 0.5, and the
        // variance then halves to 8.
        float gain = this.variance / totalVariance;

        this.estimateY = SharedHelpers.scaleOffset(measurementY, this.estimateY, (double) gain, this.estimateY);
        this.estimateX = SharedHelpers.scaleOffset(measurementX, this.estimateX, (double) gain, this.estimateX);
        this.variance = (1.0f - gain) * this.variance;
    }
}
