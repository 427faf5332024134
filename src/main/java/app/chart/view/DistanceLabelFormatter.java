/*
 * Labels chart axis values as distances with one decimal, through a UnitFormatter made once from
 * the context and reused for every label.
 */
package app.chart.view;

import android.content.Context;

import app.workout2.UnitFormatter;

public final class DistanceLabelFormatter implements LabelFormatter {
    public final UnitFormatter formatter;

    public DistanceLabelFormatter(final Context context) {
        formatter = new UnitFormatter(context);
    }

    @Override
    public String format(final float value) {
        return formatter.formatDistanceDecimals(value, 1, false);
    }
}
