package com.mivatec.dataplot.axis;

/**
 * LeftAxis falls back to Float.toString when no formatter is set.
 */
public interface IAxisLabelFormatter {
    /**
     * Called for every label that is to be displayed by an axis.
     * 
     * @param value - the original value which is to be formatted
     * @return the formatted label ready for display
     */
    public String Format(float value);
}
