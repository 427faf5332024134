package app.filter;

/**
 * Two second-order low-pass sections (Butterworth, 3 Hz cutoff) that smooth the accelerometer
 * signal so that steps show as single swings.
 */
public final class LowPassFilterChain extends SignalFilter {
    public static final double CUTOFF_HZ = 3.0;

    /**
     * Builds the sections for samples arriving at sampleRate Hz.
     */
    public final void setup(double sampleRate) {
        double k = Math.tan(Math.PI * CUTOFF_HZ / sampleRate);
        double q = Math.sqrt(0.5);
        double norm = 1.0 / (1.0 + k / q + k * k);
        double b0 = k * k * norm;
        double[] c = {b0, 2.0 * b0, b0, 2.0 * (k * k - 1.0) * norm, (1.0 - k / q + k * k) * norm};
        stageCount = 2;
        stages = new FilterStage[]{new FilterStage(), new FilterStage()};
        coefficients = new double[][]{c, c};
    }
}
