/*
 * Turns an axis value in milliseconds into an hours:minutes:seconds label.
 */
package com.mivatec.fragments.chart.formater;

import com.mivatec.dataplot.axis.IAxisLabelFormatter;

public class TimeAxisLabelFormater implements IAxisLabelFormatter {


    @Override
    public String Format(float value) {
        // For example, 3723000 gives 3723 seconds, so 1 hour, then 123 seconds for 2 minutes and 3
        // seconds, shown as "01:02:03".
        double dSeconds = value / 1000f;
        double dSecondsMinutes = dSeconds % 3600;
        return String.format("%02d:%02d:%02d", (int) (dSeconds / 3600), (int) (dSecondsMinutes / 60), (int) (dSecondsMinutes % 60));
    }


}
