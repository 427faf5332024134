package app.chart.view;

import com.jalsarix.global.types.UnitLength;
import com.mivatec.dataplot.axis.AxisCalculatorV2;

import java.util.ArrayList;

/**
 * Ticks from 0 up to a maximum (AxisCalculatorV2's rules) for a unit system given by its ordinal.
 */
public final class TickSeries extends AxisCalculatorV2 {
    public final ArrayList<Float> values = getAxisValues();

    public final void setRange(float maximum, int ticksNumber, int unitLength, boolean timeAxis) {
        calculateAxis(maximum, ticksNumber, UnitLength.values()[unitLength], timeAxis);
    }
}
