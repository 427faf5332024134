package app.chart.view;

import com.mivatec.dataplot.axis.AxisCalculator;

import java.util.ArrayList;

/**
 * Tick values of an axis for a data range (AxisCalculator's rules), with optional scale limits.
 */
public final class AxisScale extends AxisCalculator {
    public Float minimumScale;
    public Float maximumScale;
    public Float minimumDeltaScale;
    public final ArrayList<Float> ticks = getAxisValues();

    public final void calculate(float min, float max, int ticksNumber, boolean rounded) {
        setMinimumScaleValue(minimumScale);
        setMaximumScaleValue(maximumScale);
        setMinimumDeltaScale(minimumDeltaScale);
        calculateAxis(min, max, ticksNumber, rounded);
    }
}
