/*
 * Positive-button handler for a picker dialog. It reads lower and upper speed limits from the
 * holder's primary and secondary pickers, writes them into the holder's interval object in place,
 * then redraws the holder's header and the editor's goal view.
 */
package com.mivatec.fragments.goals.installed;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import app.workout3.WorkoutInterval;

public final class PickerOkListener implements DialogInterface.OnClickListener {
    /**
     * The holder whose picker values are applied to its interval.
     */
    public final GoalPickerHolder holder;

    public PickerOkListener(GoalPickerHolder pickerHolder) {
        this.holder = pickerHolder;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Both bounds are read with the same pace flag taken from the interval, so lower and upper
        // use one unit convention.
        double lower = GoalPickerHolder.readPickerValue(this.holder.unitFormatter, this.holder.lowerPrimaryPicker,
                this.holder.lowerSecondaryPicker, this.holder.interval.isPaceType);
        NumberPicker upperPicker = this.holder.upperPrimaryPicker;
        NumberPicker secondaryUpper = this.holder.upperSecondaryPicker;
        boolean pace = this.holder.interval.isPaceType;
        double upper = GoalPickerHolder.readPickerValue(this.holder.unitFormatter, upperPicker, secondaryUpper, pace);
        WorkoutInterval interval = this.holder.interval;
        interval.minSpeed = lower;
        interval.maxSpeed = upper;
        // Picker-set limits mark the interval with indication 2, while
        // TraningeditorFragmentV2.createDefaultInterval starts new intervals at 1.
        interval.indication = 2;
        // The header is redrawn only after minSpeed, maxSpeed and indication are all set, so it
        // shows the new limits.
        this.holder.bindHeader();
        GoalsAdapter.Callbacks adapterListener = this.holder.adapterListener;
        // A null callback skips the goal view refresh. Otherwise the callback is used as the
        // editor fragment so its goal view shows the new limits.
        if (adapterListener != null) ((TraningeditorFragmentV2)adapterListener).updateGoalView();
    }
}
