/*
 * Turns a data range into a list of axis tick values. calculateAxis first widens the range by the
 * optional scale bounds and minimum span. It then either snaps the range to steps of 1, 2 or 5
 * times a power of ten, or divides it evenly. getAxisValues returns the list from the latest call,
 * which is cleared at the start of each call.
 */
package com.mivatec.dataplot.axis;

import java.util.ArrayList;

public class AxisCalculator {

    private static final String TAG                         = "com.mivatec.dataplot.axis.AxisCalculator";

    private              float  maxPoint                    = 0;
    private              float  minPoint                    = 0;
    private              float  maxTicks                    = 5;
    private              float  range;
    private              float  niceMin;
	private 			 float 	niceMax;

    private              float  tickSpacing;
    private              float  max_abschnitte;
    private              ArrayList<Float> axisvalues = new ArrayList<>();
    private              Float  mMaximumScale = null;
    private              Float  mMinimumScale = null;
    private              Float  mMinimumDeltaScale = null;

    public AxisCalculator() {
        max_abschnitte = 0;
    }

    /**
     * Setzt Minimum fuer Skalierung y oder x (sonst automatisch berechnet)
     */
    public void             setMinimumScaleValue(Float minimumScale) { this.mMinimumScale = minimumScale; }

    /**
     * Setzt Maximum fuer Skalierung y oder x (sonst automatisch berechnet)
     */
    public void             setMaximumScaleValue(Float maximumScale) { this.mMaximumScale = maximumScale; }

    /**
     * Setzt minimale Bereich fuer y oder x (sonst automatisch berechnet)
     */
    public void             setMinimumDeltaScale(Float minimumDeltaScale) { this.mMinimumDeltaScale = minimumDeltaScale; }

    /**
     * Returns false for an inverted range or for fewer than two ticks, leaving the value list
     * empty.
     */
    public boolean calculateAxis(float minimum, float maximum, float ticksnumber, boolean ganzzahligeZwischentabs) {
        // Scale bounds only widen the range; a maximum scale below the data maximum has no effect.
        if (mMaximumScale != null) {
            maxPoint = Math.max(mMaximumScale, maximum);
        } else {
            maxPoint = maximum;
        }

        if (mMinimumScale != null) {
            minPoint = Math.min(mMinimumScale, minimum);
        } else {
            minPoint = minimum;
        }

        // Checked after the scale bounds and computed from the raw data, so when the span is too
        // small it replaces any bound applied above. For example, 10 to 12 with a minimum span of
        // 10 becomes 6 to 16.
        if ((mMinimumDeltaScale != null)) {
            final float delta = (maximum - minimum);
            if (mMinimumDeltaScale > delta) {
                minPoint = minimum - 0.5f * (mMinimumDeltaScale - delta);
                maxPoint = maximum + 0.5f * (mMinimumDeltaScale - delta);
            }
        }

        max_abschnitte = ticksnumber;
        maxTicks       = ticksnumber + 1;

        axisvalues.clear();

        if (minimum > maximum)
            return false;

        if (ticksnumber < 2)
            return false;

        // A flat range would make the spacing zero, so it is widened to one unit.
        if (minPoint == maxPoint)
            maxPoint =  minPoint + 1;

        if (ganzzahligeZwischentabs) {
            calculate_axe();
        } else {
            calculate_axe_nonauto();
        }
        return true;
    }


    public ArrayList<Float> getAxisValues()         { return axisvalues; }


    private void calculate_axe_nonauto() {
        // Uses the tick count minus two segments, with at least one. For example, 5 ticks over 0
        // to 90 gives three steps of 30, i.e. 0, 30, 60, 90, ending exactly on the points.
        int    anzahl  = Math.max((int) max_abschnitte - 2, 1);             // ohne Anfangs- und Endpunkt
        float dist     = (maxPoint - minPoint) / anzahl;
        for(int i = 0; i <= anzahl; i++) {
          float value = minPoint + i * dist;
          axisvalues.add(value);
        }
    }

    private void calculate_axe() {                                          // ganzzahlige Zwischenwerte
        // Example for 0 to 87 with 5 ticks: the range rounds up to 100, the spacing niceNum(20) is
        // 20, and the ends snap to 0 and 100, giving 0, 20, 40, 60, 80, 100. The ends may
        // therefore lie outside the data.
        range          = niceNum(maxPoint - minPoint, false);
        tickSpacing    = niceNum(range / (maxTicks - 1), true);
        niceMin        = (float) Math.floor(minPoint / tickSpacing) * tickSpacing;
        niceMax        = (float) Math.ceil(maxPoint / tickSpacing) * tickSpacing;
        // Rounded rather than truncated so that float error in the division does not drop the last
        // tick.
        int anzahl     = (int) Math.round((Math.abs(niceMax - niceMin)/ tickSpacing));

        axisvalues.clear();
        for (int i = 0; i <= anzahl; ++i) {
            float value = niceMin + i * tickSpacing;
            axisvalues.add(value);
        }
    }

    /**
     * Divides range by its power of ten to get a fraction in [1,10), then picks 1, 2, 5 or 10
     * times that power. With round set, the thresholds pick the nearest step (below 1.5, 3 or 7);
     * otherwise the result is the first step at or above the fraction.
     */
    private float niceNum(float range, boolean round) {
        float    nicefrac;
        float fraction = range / (float) Math.pow(10, (float) Math.floor(Math.log10(range)));

        if (round) {
            if (fraction < 1.5)
                nicefrac = 1;
            else if (fraction < 3)
                nicefrac = 2;
            else if (fraction < 7)
                nicefrac = 5;
            else
                nicefrac = 10;
        } else {                                                            // no round
            if (fraction <= 1)
                nicefrac = 1;
            else if (fraction <= 2)
                nicefrac = 2;
            else if (fraction <= 5)
                nicefrac = 5;
            else
                nicefrac = 10;
        }
        return nicefrac * (float) Math.pow(10, (float) Math.floor(Math.log10(range)));
    }
}
