/*
 * Builds axis tick values from zero up to a maximum. The spacing is 0.5, 1 or 2 times a base
 * section length scaled by powers of ten. The base depends on whether the axis is a time axis, an
 * imperial length axis or another length axis.
 */
package com.mivatec.dataplot.axis;

import com.jalsarix.global.types.UnitLength;

import java.util.ArrayList;

public class AxisCalculatorV2 {

    private static final String TAG = "com.mivatec.dataplot.axis.AxisCalculatorV2";

    private              ArrayList<Float> axisvalues = new ArrayList<>();

    public boolean calculateAxis(float maximum, float ticksnumber, UnitLength length, boolean isTimeAxis) {

        int numtabs2;
        double intervall2;

        // A non-positive maximum empties the list and returns false.
        if (maximum <= 0) { axisvalues.clear(); return false; }
        if (isTimeAxis) {
            intervall2 = getIntervallength(maximum, (int) ticksnumber, 60000.0);
        } else {
            if (length == UnitLength.IMPERIAL) {
                intervall2 = getIntervallength(maximum, (int) ticksnumber, 0.001609344);
            } else {
                intervall2 = getIntervallength(maximum, (int) ticksnumber, 1.0);
            }
        }
        // Ticks step by the interval from zero. When the maximum is not a multiple of the
        // interval, it is added as a final tick; for example, 7.3 with interval 2 gives 0, 2, 4,
        // 6, 7.3.
        numtabs2 = (int) Math.abs(maximum / intervall2);
        axisvalues.clear();
        axisvalues.add(0f);
        float value = 0;
        for(int i = 1; i <= numtabs2; i++) {
            value = (float) (i * intervall2);
            axisvalues.add(value);
        }
        if (maximum > value) {
            axisvalues.add(maximum);
        }

        return true;
    }


    public ArrayList<Float> getAxisValues() { return axisvalues; }

    /**
     * Returns the first candidate whose truncated count distance/interval is at most numtabs. For
     * 7.3 and 5 ticks at base 1, the candidates 0.5 and 1 give 14 and 7, and 2 gives 3, so 2 is
     * returned. After ten decades it returns the last candidate tried.
     */
    private double getIntervallength(double distance, int numtabs, double sectionlength) {
        // distance ... a temporary distance in same units as the sectionlength

        boolean exit = false;
        int numtabhelp;
        double intervalllengthhelp = 0.0;

        final double[] cuts = {0.5, 1.0, 2.0}; // full exponent are in sectionlength
        int counter = 0;
        do {
            counter++;
            for (double cut : cuts) {
                intervalllengthhelp = cut * sectionlength;
                numtabhelp = (int) (distance / intervalllengthhelp);
                if (numtabhelp <= numtabs) {
                    exit = true;
                    break;
                }
            }
            sectionlength = 10.0*sectionlength;
        } while (!exit && (counter < 10));
        return intervalllengthhelp;
    }
}
