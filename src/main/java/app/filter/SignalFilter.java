package app.filter;

/**
 * A chain of filter stages applied in order; stage i runs with coefficients[i]. The
 * accelerometer's magnitude and derivative signals each pass through one.
 */
public class SignalFilter {
    public int stageCount;
    public FilterStage[] stages;
    public double[][] coefficients;
}
