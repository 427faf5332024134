package com.mivatec.fragments.goals.installed;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import app.workout3.WorkoutInterval;

/**
 * OK handler of the speed range picker. It writes the lower and upper picker values to the
 * interval's minSpeed and maxSpeed.
 */
public final class PickerOkListener implements DialogInterface.OnClickListener {
    /**
     * The holder whose picker values are applied to its interval.
     */
    public final GoalPickerHolder dialog;

    public PickerOkListener(GoalPickerHolder pickerHolder) {
        this.dialog = pickerHolder;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Both bounds are read with the interval's pace flag, so lower and upper are interpreted
        // the same way.
        double lower = GoalPickerHolder.readPickerValue(this.dialog.intervalListener, this.dialog.lowerPrimaryPicker,
                this.dialog.lowerSecondaryPicker, this.dialog.interval.isPaceType);
        NumberPicker upperPicker = this.dialog.upperPrimaryPicker;
        NumberPicker secondaryUpper = this.dialog.upperSecondaryPicker;
        boolean pace = this.dialog.interval.isPaceType;
        double upper = GoalPickerHolder.readPickerValue(this.dialog.intervalListener, upperPicker, secondaryUpper, pace);
        WorkoutInterval Me = this.dialog.interval;
        Me.minSpeed = lower;
        Me.maxSpeed = upper;
        // Indication becomes 2; createDefaultInterval starts it at 1.
        Me.indication = 2;
        this.dialog.bindHeader();
        GoalsAdapter.Callbacks adapterListener = this.dialog.adapterListener;
        // The cast requires the callbacks object to be the editor fragment.
        if (adapterListener != null) ((TraningeditorFragmentV2)adapterListener).updateGoalView();
    }
}
