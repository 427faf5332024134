/*
 * Formats a chart-axis value as a distance label by passing it to WorkoutFormater.formatDistance
 * with false as the second argument.
 */
package com.mivatec.fragments.chart.formater;

import android.content.Context;

import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.utils.WorkoutFormater;

public class DistanceAxisLabelFormaterV2 implements IAxisLabelFormatter {

    /**
     * Built from the Context given to the constructor and reused for every label.
     */
    WorkoutFormater mWorkoutFormater;

    public DistanceAxisLabelFormaterV2(Context context) {
        this.mWorkoutFormater = new WorkoutFormater(context);
    }

    @Override
    public String Format(float value) {
        return mWorkoutFormater.formatDistance(value, false);
    }

}
