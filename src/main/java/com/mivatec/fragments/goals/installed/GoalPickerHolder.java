/*
 * Binds one workout interval to a row of controls for its length and its goal, and writes each
 * edit straight back into the WorkoutInterval held in the base holder's interval field. The time
 * and distance buttons, two main number pickers and a goal spinner edit the interval in place.
 * Tapping the summary text builds a dialog with a second pair of pickers for a lower and an upper
 * speed or pace bound. The adapter sets interval and position, then calls bindActions,
 * bindDetails, bindHeader and updateValues, and the handlers read those same fields. After an
 * edit, the holder casts callbacks to TraningeditorFragmentV2 and calls it when callbacks is not
 * null.
 */
package com.mivatec.fragments.goals.installed;

import app.broadcast.SharedHelpers;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivatec.R;

import app.ui.PaddedDigitFormatter;
import app.ui.TwoDigitFormatter;
import app.ui.VariantDigitFormatter;
import app.ui2.DialogActionListener;
import app.workout2.KeyCount;
import app.workout2.SelectableItemAdapter;
import app.workout2.UnitFormatter;
import app.workout3.WorkoutInterval;

import enums.EnumCodes;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * One object is the click, spinner-selection and picker-value listener for every view it wires up.
 * Each callback tells its source apart only by view id, so a new control also needs an id branch
 * in the matching handler.
 */
public final class GoalPickerHolder extends IntervalViewHolder implements View.OnClickListener, AdapterView.OnItemSelectedListener, NumberPicker.OnValueChangeListener {
    public static final int defaultMode;
    public final Button distanceModeButton;
    public final NumberPicker primaryPicker;
    public final NumberPicker secondaryPicker;
    public final TextView separatorText;
    public final SelectableItemAdapter typeAdapter;
    public final Spinner typeSpinner;
    /**
     * Set true by the warning animation's start callback and false by its end callback, so
     * showWarning does not start a second flash while one is running.
     */
    public boolean animating;
    /**
     * The fields from here on that hold dialog views stay null until the summary text is clicked,
     * and each later click replaces them with the views of a newly inflated dialog.
     */
    public Button paceButton;
    public NumberPicker lowerPrimaryPicker;
    public NumberPicker lowerSecondaryPicker;
    public TextView lowerSeparator;
    public Button speedButton;
    /**
     * Whole-unit part of the main value (minutes or whole distance units), copied from the first
     * main picker and used to compute interval.size.
     */
    public double primaryValue;
    public final TextView summaryText;
    public final Button timeModeButton;
    public NumberPicker upperPrimaryPicker;
    public NumberPicker upperSecondaryPicker;
    public TextView upperSeparator;
    public TextView warningText;

    static {
        defaultMode = 0;
    }

    /**
     * Looks up the row views once and makes this holder their listener. It also fills the spinner
     * with nine goal choices keyed 0 to 8 in order, the same positions that onItemSelected and
     * bindDetails translate to and from interval fields.
     */
    public GoalPickerHolder(Context context, GoalsAdapter.Callbacks callbacks, UnitFormatter unitFormatter, ViewGroup viewGroup) {
        super(context, callbacks, unitFormatter, viewGroup);
        SelectableItemAdapter selectableItemAdapter = new SelectableItemAdapter(this.context, R.layout.selectable_list_item, new KeyCount[]{new KeyCount(this.context.getString(2131952224), 0), new KeyCount(this.context.getString(2131952222), 1), new KeyCount(this.context.getString(2131952221), 2), new KeyCount(this.context.getString(2131952220), 3), new KeyCount(this.context.getString(2131951912), 4), new KeyCount(this.context.getString(2131951909), 5), new KeyCount(this.context.getString(2131951911), 6), new KeyCount(this.context.getString(2131951908), 7), new KeyCount(this.context.getString(2131951910), 8)}, true);
        this.typeAdapter = selectableItemAdapter;
        this.timeModeButton = (Button) viewGroup.findViewById(R.id.f1_button_goalmode_time);
        Button button = (Button) viewGroup.findViewById(R.id.f1_button_goalmode_distance);
        this.distanceModeButton = button;
        // The distance button shows the formatter's distance unit, so its label follows the user's
        // unit setting.
        button.setText(this.unitFormatter.getDistanceUnit());
        // previousIcon and nextIcon belong to the base holder; the adapter hides or shows them by
        // row position.
        this.previousIcon = (ImageView) viewGroup.findViewById(R.id.f1_image_goal_left);
        this.nextIcon = (ImageView) viewGroup.findViewById(R.id.f1_image_goal_right);
        NumberPicker firstPicker = (NumberPicker) viewGroup.findViewById(R.id.f1_picker_main_first);
        this.primaryPicker = firstPicker;
        this.separatorText = (TextView) viewGroup.findViewById(R.id.f1_text_goal_separator);
        NumberPicker secondPicker = (NumberPicker) viewGroup.findViewById(R.id.f1_picker_main_second);
        this.secondaryPicker = secondPicker;
        Spinner spinner = (Spinner) viewGroup.findViewById(R.id.f1_spinner_goal);
        this.typeSpinner = spinner;
        spinner.setAdapter(selectableItemAdapter);
        spinner.setOnItemSelectedListener(this);
        TextView textView = (TextView) viewGroup.findViewById(R.id.f1_text_goal_summary);
        this.summaryText = textView;
        textView.setOnClickListener(this);
        // The insert and remove icons are not kept as fields, because onClick only needs their
        // ids.
        ImageView insertBeforeIcon = (ImageView) viewGroup.findViewById(R.id.f1_image_insert_before);
        ImageView removeIcon = (ImageView) viewGroup.findViewById(R.id.f1_image_remove);
        ImageView insertAfterIcon = (ImageView) viewGroup.findViewById(R.id.f1_image_insert_after);
        this.nextIcon.setOnClickListener(this);
        this.previousIcon.setOnClickListener(this);
        firstPicker.setOnValueChangedListener(this);
        secondPicker.setOnValueChangedListener(this);
        secondPicker.setFormatter(new TwoDigitFormatter());
        button.setOnClickListener(this);
        this.timeModeButton.setOnClickListener(this);
        insertBeforeIcon.setOnClickListener(this);
        removeIcon.setOnClickListener(this);
        insertAfterIcon.setOnClickListener(this);
    }

    /**
     * Sets the maximum first, then the minimum, then the value. If any setter throws, the trace is
     * printed and the picker falls back to range 1..99 with value 1.
     */
    public static void setupPicker(NumberPicker numberPicker, int value, int minValue, int maxValue) {
        try {
            numberPicker.setMaxValue(maxValue);
            numberPicker.setMinValue(minValue);
            numberPicker.setValue(value);
        } catch (Exception e2) {
            e2.printStackTrace();
            numberPicker.setMaxValue(99);
            numberPicker.setMinValue(1);
            numberPicker.setValue(1);
        }
        numberPicker.getMaxValue();
        numberPicker.getMinValue();
        numberPicker.getValue();
    }

    /**
     * Splits one stored speed across two pickers in either pace or speed form and sets the
     * separator to match. readPickerValue turns the two picker values back into one number.
     */
    public static void fillPickers(UnitFormatter unitFormatter, NumberPicker firstPicker, NumberPicker secondPicker, TextView textView, boolean isPace, double value) {
        if (isPace) {
            int[] secondsToHmsParts = unitFormatter.secondsToHmsParts(value);
            firstPicker.setMaxValue(99);
            firstPicker.setMinValue(0);
            // Pace form puts hours and minutes into the first picker as total minutes and seconds
            // into the second. For example, parts {0, 5, 30} give 5 and 30.
            firstPicker.setValue((secondsToHmsParts[0] * 60) + secondsToHmsParts[1]);
            secondPicker.setMaxValue(59);
            secondPicker.setMinValue(0);
            secondPicker.setValue(secondsToHmsParts[2]);
            textView.setText(":");
            return;
        }
        double mpsToDisplaySpeed = unitFormatter.mpsToDisplaySpeed(value);
        // Speed form rounds the display speed to hundredths once and then splits it. For example,
        // 12.347 becomes 1235 hundredths, giving 12 and 35.
        long hundredths = Math.round(mpsToDisplaySpeed * 100.0d);
        firstPicker.setMinValue(0);
        firstPicker.setMaxValue(99);
        firstPicker.setValue((int) (hundredths / 100));
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(99);
        secondPicker.setValue((int) (hundredths % 100));
        // The separator is the default locale's decimal separator, or "." when the NumberFormat is
        // not a DecimalFormat.
        NumberFormat numberInstance = NumberFormat.getInstance();
        if (numberInstance instanceof DecimalFormat) {
            textView.setText(Character.toString(((DecimalFormat) numberInstance).getDecimalFormatSymbols().getDecimalSeparator()));
        } else {
            textView.setText(".");
        }
    }

    /**
     * Pace form passes {0, first, second} to paceFromTime, with the first picker's total minutes
     * as the middle element. Speed form rebuilds first + second / 100, so 12 and 35 give 12.35
     * before displaySpeedToMps converts it.
     */
    public static double readPickerValue(UnitFormatter unitFormatter, NumberPicker firstPicker, NumberPicker secondPicker, boolean isPace) {
        if (isPace) {
            return unitFormatter.paceFromTime(new int[]{0, firstPicker.getValue(), secondPicker.getValue()});
        }
        return unitFormatter.displaySpeedToMps(secondPicker.getValue() / 100.0d + firstPicker.getValue());
    }

    // Keeps both bounds inside the allowed window and at least a fixed gap apart.
    public final void clampRange(boolean updateLowerFirst) {
        // Reads both bounds from the dialog pickers, so the dialog must already exist.
        // updateLowerFirst names the bound the user moved, and only that bound is adjusted. Both
        // results are then stored in minSpeed and maxSpeed, and refreshUnitButtons refills all
        // four pickers from them.
        double lowerSpeed = readPickerValue(this.unitFormatter, this.lowerPrimaryPicker, this.lowerSecondaryPicker, this.interval.isPaceType);
        double upperSpeed = readPickerValue(unitFormatter, this.upperPrimaryPicker, this.upperSecondaryPicker, this.interval.isPaceType);
        if (updateLowerFirst) {
            // A lower value below 0.5555555555555556 is raised to it with a warning; a value above
            // 26.38888888888889 is lowered to it without one.
            if (lowerSpeed < 0.5555555555555556d) {
                showWarning(R.string.no_negative_pace_values);
                lowerSpeed = 0.5555555555555556d;
            } else if (lowerSpeed > 26.38888888888889d) {
                lowerSpeed = 26.38888888888889d;
            }
            // Gap check for the lower bound. With lower 26.0 and upper 26.5, 26.0 +
            // 1.1111111111111112 >= 26.5, so lower becomes about 25.389, exactly the gap below
            // upper. Equal values also trigger the check.
            if (lowerSpeed + 1.1111111111111112d >= upperSpeed) {
                lowerSpeed = upperSpeed - 1.1111111111111112d;
                showWarning(R.string.negative_speed_ranges);
            }
        } else {
            // An upper value above 27.5 is capped with a warning; a value below 1.6666666666666667
            // is raised to it without one.
            if (upperSpeed > 27.5d) {
                showWarning(R.string.no_more_than_99_values);
                upperSpeed = 27.5d;
            } else if (upperSpeed < 1.6666666666666667d) {
                upperSpeed = 1.6666666666666667d;
            }
            // Here the gap is kept by pushing the upper bound up instead. For example, lower 10.0
            // and upper 10.5 give upper of about 11.111.
            double minUpper = 1.1111111111111112d + lowerSpeed;
            if (minUpper >= upperSpeed) {
                showWarning(R.string.negative_speed_ranges);
                upperSpeed = minUpper;
            }
        }
        WorkoutInterval workoutInterval = this.interval;
        workoutInterval.minSpeed = lowerSpeed;
        workoutInterval.maxSpeed = upperSpeed;
        refreshUnitButtons();
    }

    /**
     * Turns the two main pickers into interval.size and notifies the editor. It also raises the
     * second picker's minimum whenever the first picker reads 0, so a goal cannot be set below a
     * floor.
     */
    public final void onPickerChanged() {
        int intervalType = this.interval.intervalType;
        UnitFormatter unitFormatter = this.unitFormatter;
        NumberPicker firstPicker = this.primaryPicker;
        NumberPicker secondPicker = this.secondaryPicker;
        if (intervalType == 2) {
            // In time mode the floor is 15 seconds: with 0 minutes, a lower seconds value is
            // raised to 15 and the range starts at 15. Any non-zero minute resets the range start
            // to 0.
            if (firstPicker.getValue() == 0) {
                if (secondPicker.getValue() < 15.0d) {
                    secondPicker.setValue(15);
                }
                secondPicker.setMinValue(15);
            } else {
                secondPicker.setMinValue(0);
            }
        } else {
            // The distance floor is 100 meters in display units, expressed in hundredths. For
            // example, a conversion result of 0.1 gives a floor of 10, so 0.10 is the smallest
            // selectable distance.
            double metersToDisplayDistance = unitFormatter.metersToDisplayDistance(100.0d);
            if (firstPicker.getValue() == 0) {
                int value = secondPicker.getValue();
                int minHundredths = (int) (metersToDisplayDistance * 100.0d);
                if (value < minHundredths) {
                    secondPicker.setValue(minHundredths);
                }
                secondPicker.setMinValue(minHundredths);
            } else {
                secondPicker.setMinValue(0);
            }
        }
        this.primaryValue = firstPicker.getValue();
        double secondValue = secondPicker.getValue();
        WorkoutInterval workoutInterval = this.interval;
        if (workoutInterval.intervalType == 2) {
            // Time size is in milliseconds. For example, 2 minutes and 30 seconds give 30 * 1000 +
            // 2 * 60 * 1000 = 150000.
            workoutInterval.size = (secondValue * 1000.0d) + (this.primaryValue * 60.0d * 1000.0d);
        } else {
            // Distance pickers 1 and 25 give 1.25 display units, which displayDistanceToMeters
            // converts back to meters.
            workoutInterval.size = unitFormatter.displayDistanceToMeters((secondValue / 100.0d) + this.primaryValue);
        }
        GoalsAdapter.Callbacks callbacks = this.adapterListener;
        if (callbacks != null) {
            ((TraningeditorFragmentV2) callbacks).updateGoalView();
        }
    }

    /**
     * Requires the dialog views from the summary click. Calling it before the dialog is built
     * fails on the null picker fields. paceButton is selected in pace mode, speedButton otherwise.
     */
    public final void refreshUnitButtons() {
        if (this.interval.isPaceType) {
            this.paceButton.setSelected(true);
            this.speedButton.setSelected(false);
        } else {
            this.paceButton.setSelected(false);
            this.speedButton.setSelected(true);
        }
        // Both bound pairs are refilled from the stored minSpeed and maxSpeed. A pace/speed switch
        // therefore redraws the same stored values in the other form, and any picker position
        // rejected by clampRange is replaced.
        fillPickers(this.unitFormatter, this.lowerPrimaryPicker, this.lowerSecondaryPicker, this.lowerSeparator, this.interval.isPaceType, this.interval.minSpeed);
        fillPickers(this.unitFormatter, this.upperPrimaryPicker, this.upperSecondaryPicker, this.upperSeparator, this.interval.isPaceType, this.interval.maxSpeed);
    }

    /**
     * Sends row actions to the editor with this row's position and does nothing for them when
     * callbacks is null. Dialog-button clicks reach this handler too, because the dialog views
     * also get this listener.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int id = view.getId();
        GoalsAdapter.Callbacks callbacks = this.adapterListener;
        if (id == R.id.f1_image_insert_before) {
            if (callbacks != null) {
                ((TraningeditorFragmentV2) callbacks).insertIntervalBefore(this.position);
            }
            return;
        }
        if (id == R.id.f1_image_remove) {
            if (callbacks != null) {
                ((TraningeditorFragmentV2) callbacks).removeInterval(this.position);
            }
            return;
        }
        if (id == R.id.f1_image_insert_after) {
            if (callbacks != null) {
                ((TraningeditorFragmentV2) callbacks).insertIntervalAfter(this.position);
            }
            return;
        }
        // Switching to time sets size to 15000, which bindHeader reads as 0 whole minutes, so the
        // seconds picker gets the 15..59 range. bindActions updates the button highlight first,
        // then bindHeader refills the pickers from the new size.
        if (id == R.id.f1_button_goalmode_time) {
            WorkoutInterval workoutInterval = this.interval;
            workoutInterval.intervalType = 2;
            bindActions();
            workoutInterval.size = 15000.0d;
            bindHeader();
            if (callbacks != null) {
                ((TraningeditorFragmentV2) callbacks).updateGoalView();
                return;
            }
            return;
        }
        // Switching to distance resets size to 100, the same meter figure onPickerChanged uses as
        // its floor when the first picker is 0.
        if (id == R.id.f1_button_goalmode_distance) {
            WorkoutInterval workoutInterval = this.interval;
            workoutInterval.intervalType = 1;
            bindActions();
            workoutInterval.size = 100.0d;
            bindHeader();
            if (callbacks != null) {
                ((TraningeditorFragmentV2) callbacks).updateGoalView();
                return;
            }
            return;
        }
        // Each click inflates a new dialog and stores its views in the fields that
        // refreshUnitButtons, clampRange and showWarning use. Those fields must be assigned before
        // refreshUnitButtons runs below.
        if (id == R.id.f1_text_goal_summary) {
            Context context = this.context;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.enter_pace));
            View inflate = LayoutInflater.from(context).inflate(R.layout.pace_picker, null);
            this.speedButton = (Button) inflate.findViewById(R.id.f1_button_goalmode_minutesper);
            this.speedButton.setOnClickListener(this);
            this.paceButton = (Button) inflate.findViewById(R.id.f1_button_goalmode_kmper);
            this.paceButton.setOnClickListener(this);
            this.lowerPrimaryPicker = (NumberPicker) inflate.findViewById(R.id.f1_picker_lower_speed_first);
            this.lowerPrimaryPicker.setOnValueChangedListener(this);
            this.lowerSecondaryPicker = (NumberPicker) inflate.findViewById(R.id.f1_picker_lower_speed_second);
            this.lowerSecondaryPicker.setOnValueChangedListener(this);
            this.lowerSecondaryPicker.setFormatter(new PaddedDigitFormatter());
            this.lowerSeparator = (TextView) inflate.findViewById(R.id.f1_text_lower_speed_separator);
            this.upperPrimaryPicker = (NumberPicker) inflate.findViewById(R.id.f1_picker_upper_speed_first);
            this.upperPrimaryPicker.setOnValueChangedListener(this);
            this.upperSecondaryPicker = (NumberPicker) inflate.findViewById(R.id.f1_picker_upper_speed_second);
            this.upperSecondaryPicker.setOnValueChangedListener(this);
            this.upperSecondaryPicker.setFormatter(new VariantDigitFormatter(0));
            this.upperSeparator = (TextView) inflate.findViewById(R.id.f1_text_upper_speed_separator);
            this.warningText = (TextView) inflate.findViewById(R.id.f1_picker_warning_message);
            Button button = this.speedButton;
            UnitFormatter unitFormatter = this.unitFormatter;
            button.setText(unitFormatter.getSpeedUnit());
            this.paceButton.setText(unitFormatter.getPaceUnit());
            // The pickers are filled from the stored bounds first; clampRange(true) then corrects
            // the lower bound if the stored pair breaks the limits or the gap.
            refreshUnitButtons();
            clampRange(true);
            builder.setView(inflate);
            // minSpeed and maxSpeed are already rewritten by clampRange while the pickers move,
            // before either dialog button is pressed.
            builder.setPositiveButton(context.getResources().getString(R.string.ok), new PickerOkListener(this));
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogActionListener(3));
            builder.create().show();
            return;
        }
        if (id == R.id.f1_image_goal_left) {
            if (callbacks != null) {
                ((TraningeditorFragmentV2) callbacks).selectPreviousInterval(this.position);
            }
            return;
        }
        if (id == R.id.f1_image_goal_right) {
            if (callbacks != null) {
                ((TraningeditorFragmentV2) callbacks).selectNextInterval(this.position);
            }
            return;
        }
        // The button stored as speedButton turns pace form off and the one stored as paceButton
        // turns it on. Both then redraw the pickers and re-run the lower-bound clamp.
        if (id == R.id.f1_button_goalmode_minutesper) {
            this.interval.isPaceType = false;
            refreshUnitButtons();
            clampRange(true);
        } else if (id == R.id.f1_button_goalmode_kmper) {
            this.interval.isPaceType = true;
            refreshUnitButtons();
            clampRange(true);
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
        // Selection events that arrive while no interval is bound are ignored.
        if (this.interval == null) {
            return;
        }
        if (adapterView.getId() == R.id.f1_spinner_goal) {
            // Positions 0-3 are speed goals, 4-8 heart rate zones.
            switch (itemPosition) {
                // Positions 0 to 2 set speed 1 to 3 with indication 1. Position 3 keeps the
                // current speed and sets indication 2, which is the only case where updateValues
                // shows the speed range summary. Positions 4 to 8 set hrZone 1 to 5 with
                // indication 1.
                case 0:
                    WorkoutInterval workoutInterval = this.interval;
                    workoutInterval.speed = 1;
                    workoutInterval.indication = 1;
                    workoutInterval.goalType = 1;
                    break;
                case 1:
                    WorkoutInterval workoutInterval2 = this.interval;
                    workoutInterval2.speed = 2;
                    workoutInterval2.indication = 1;
                    workoutInterval2.goalType = 1;
                    break;
                case 2:
                    WorkoutInterval workoutInterval3 = this.interval;
                    workoutInterval3.speed = 3;
                    workoutInterval3.indication = 1;
                    workoutInterval3.goalType = 1;
                    break;
                case 3:
                    WorkoutInterval workoutInterval4 = this.interval;
                    workoutInterval4.indication = 2;
                    workoutInterval4.goalType = 1;
                    break;
                case 4:
                    WorkoutInterval workoutInterval5 = this.interval;
                    workoutInterval5.indication = 1;
                    workoutInterval5.hrZone = 1;
                    workoutInterval5.goalType = 2;
                    break;
                case 5:
                    WorkoutInterval workoutInterval6 = this.interval;
                    workoutInterval6.indication = 1;
                    workoutInterval6.hrZone = 2;
                    workoutInterval6.goalType = 2;
                    break;
                case 6:
                    WorkoutInterval workoutInterval7 = this.interval;
                    workoutInterval7.indication = 1;
                    workoutInterval7.hrZone = 3;
                    workoutInterval7.goalType = 2;
                    break;
                case 7:
                    WorkoutInterval workoutInterval8 = this.interval;
                    workoutInterval8.indication = 1;
                    workoutInterval8.hrZone = 4;
                    workoutInterval8.goalType = 2;
                    break;
                case 8:
                    WorkoutInterval workoutInterval9 = this.interval;
                    workoutInterval9.indication = 1;
                    workoutInterval9.hrZone = 5;
                    workoutInterval9.goalType = 2;
                    break;
                default:
                    break;
            }
            // The summary is redrawn for the new goal; the editor is notified below even when the
            // event came from another AdapterView.
            updateValues();
        }
        GoalsAdapter.Callbacks callbacks = this.adapterListener;
        if (callbacks != null) {
            ((TraningeditorFragmentV2) callbacks).updateGoalView();
        }
    }

    @Override // android.widget.NumberPicker.OnValueChangeListener
    public final void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // The main pickers feed onPickerChanged. The dialog's lower pickers clamp the lower bound
        // and the upper pickers clamp the upper bound.
        int id = numberPicker.getId();
        if (id == R.id.f1_picker_main_first) {
            this.primaryValue = newValue;
            onPickerChanged();
            return;
        }
        if (id == R.id.f1_picker_main_second) {
            onPickerChanged();
            return;
        }
        if (id == R.id.f1_picker_lower_speed_first) {
            clampRange(true);
            return;
        }
        if (id == R.id.f1_picker_lower_speed_second) {
            clampRange(true);
            return;
        }
        if (id == R.id.f1_picker_upper_speed_first) {
            clampRange(false);
        } else if (id == R.id.f1_picker_upper_speed_second) {
            clampRange(false);
        }
    }

    @Override // com.mivatec.fragments.goals.installed.IntervalViewHolder
    public final void bindHeader() {
        // Fills the main pickers from interval.size: time mode shows whole minutes and seconds of
        // a millisecond size, and other types show whole and hundredth display-distance units.
        int intervalType = this.interval.intervalType;
        NumberPicker firstPicker = this.primaryPicker;
        TextView textView = this.separatorText;
        NumberPicker secondPicker = this.secondaryPicker;
        if (intervalType == 2) {
            textView.setText(":");
            double sizeMs = this.interval.size;
            int minutes = (int) (sizeMs / 60000.0d);
            int seconds = (int) SharedHelpers.solveLinear(minutes, 60000.0d, sizeMs, 1000.0d);
            setupPicker(firstPicker, minutes, 0, 99);
            // With no whole minutes the seconds picker starts at 15, matching the floor that
            // onPickerChanged enforces.
            if (minutes > 0) {
                setupPicker(secondPicker, seconds, 0, 59);
            } else {
                setupPicker(secondPicker, seconds, 15, 59);
            }
        } else {
            NumberFormat numberInstance = NumberFormat.getInstance();
            if (numberInstance instanceof DecimalFormat) {
                textView.setText(Character.toString(((DecimalFormat) numberInstance).getDecimalFormatSymbols().getDecimalSeparator()));
            } else {
                textView.setText(".");
            }
            double sizeMeters = this.interval.size;
            UnitFormatter unitFormatter = this.unitFormatter;
            // The display distance is rounded to hundredths once and then split. For example,
            // 1.256 becomes 1.26, giving 1 and 26.
            double round = Math.round(unitFormatter.metersToDisplayDistance(sizeMeters) * 100.0d) / 100.0d;
            int wholeUnits = (int) round;
            setupPicker(firstPicker, wholeUnits, 0, 99);
            setupPicker(secondPicker, (int) Math.round((round - wholeUnits) * 100.0d), 0, 99);
        }
        this.primaryValue = firstPicker.getValue();
        secondPicker.getValue();
    }

    @Override // com.mivatec.fragments.goals.installed.IntervalViewHolder
    public final void updateValues() {
        // Shows the min-max summary only when indication is 2 and otherwise makes it INVISIBLE,
        // which keeps its layout space. Speed goals format minSpeed and maxSpeed as pace or speed
        // according to isPaceType; heart-rate goals format minHr and maxHr. Any other goalType
        // leaves the text untouched.
        WorkoutInterval workoutInterval = this.interval;
        int goalType = workoutInterval.goalType;
        UnitFormatter unitFormatter = this.unitFormatter;
        TextView textView = this.summaryText;
        if (goalType == 1) {
            if (workoutInterval.indication != 2) {
                textView.setVisibility(View.INVISIBLE);
                return;
            }
            textView.setVisibility(View.VISIBLE);
            String lower;
            String upper;
            if (this.interval.isPaceType) {
                lower = unitFormatter.formatSpeedAsPace(this.interval.minSpeed, true);
                upper = unitFormatter.formatSpeedAsPace(this.interval.maxSpeed, true);
            } else {
                lower = unitFormatter.formatSpeed(this.interval.minSpeed, true);
                upper = unitFormatter.formatSpeed(this.interval.maxSpeed, true);
            }
            textView.setText(lower + " - " + upper);
            return;
        }
        if (goalType == 2) {
            if (workoutInterval.indication != 2) {
                textView.setVisibility(View.INVISIBLE);
                return;
            }
            textView.setVisibility(View.VISIBLE);
            textView.setText(unitFormatter.formatHeartRate(this.interval.minHr, true) + " - " + unitFormatter.formatHeartRate(this.interval.maxHr, true));
        }
    }

    @Override // com.mivatec.fragments.goals.installed.IntervalViewHolder
    public final void bindDetails() {
        // Maps the stored goal back to a spinner position, setting both the adapter's selected
        // position and the spinner selection.
        WorkoutInterval workoutInterval = this.interval;
        int goalType = workoutInterval.goalType;
        AdapterView adapterView = this.typeSpinner;
        SelectableItemAdapter selectableItemAdapter = this.typeAdapter;
        if (goalType == 1) {
            // For speed goals, any indication other than 1 selects position 3 whatever the speed
            // value.
            if (workoutInterval.indication != 1) {
                selectableItemAdapter.setSelectedPosition(3);
                adapterView.setSelection(3);
                return;
            }
            // Speed values whose ordinal is 0, 1 or 2 map to positions 0 to 2; any other ordinal
            // leaves the selection unchanged.
            int speedOrdinal = EnumCodes.ordinal(workoutInterval.speed);
            if (speedOrdinal == 0) {
                selectableItemAdapter.setSelectedPosition(0);
                adapterView.setSelection(0);
                return;
            } else if (speedOrdinal == 1) {
                selectableItemAdapter.setSelectedPosition(1);
                adapterView.setSelection(1);
                return;
            } else {
                if (speedOrdinal != 2) {
                    return;
                }
                selectableItemAdapter.setSelectedPosition(2);
                adapterView.setSelection(2);
                return;
            }
        }
        if (goalType == 2) {
            // Heart-rate zone ordinals 0 to 4 map to positions 4 to 8; any other ordinal leaves
            // the selection unchanged.
            int zoneOrdinal = EnumCodes.ordinal(workoutInterval.hrZone);
            if (zoneOrdinal == 0) {
                selectableItemAdapter.setSelectedPosition(4);
                adapterView.setSelection(4);
                return;
            }
            if (zoneOrdinal == 1) {
                selectableItemAdapter.setSelectedPosition(5);
                adapterView.setSelection(5);
                return;
            }
            if (zoneOrdinal == 2) {
                selectableItemAdapter.setSelectedPosition(6);
                adapterView.setSelection(6);
            } else if (zoneOrdinal == 3) {
                selectableItemAdapter.setSelectedPosition(7);
                adapterView.setSelection(7);
            } else {
                if (zoneOrdinal != 4) {
                    return;
                }
                selectableItemAdapter.setSelectedPosition(8);
                adapterView.setSelection(8);
            }
        }
    }

    @Override // com.mivatec.fragments.goals.installed.IntervalViewHolder
    public final void bindActions() {
        // Type 1 highlights the distance button; any other type highlights the time button.
        int intervalType = this.interval.intervalType;
        Button distanceButton = this.distanceModeButton;
        Button timeButton = this.timeModeButton;
        if (intervalType == 1) {
            timeButton.setSelected(false);
            distanceButton.setSelected(true);
        } else {
            timeButton.setSelected(true);
            distanceButton.setSelected(false);
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Writes the message into the dialog's warning text, so the dialog must exist. It then flashes
     * the background from the accent color to the row color and back: 1500 ms each way, one
     * reversed repeat, 3000 ms in total.
     */
    public final void showWarning(int messageId) {
        Context context = this.context;
        int accentColor = ContextCompat.getColor(context, R.color.accent);
        int rowColor = ContextCompat.getColor(context, R.color.interval_bg);
        this.warningText.setText(messageId);
        ObjectAnimator colorAnimator = ObjectAnimator.ofInt(this.warningText, "backgroundColor", accentColor, rowColor).setDuration(1500L);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setRepeatCount(1);
        colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimator.addListener(new Animator.AnimatorListener() {
            @Override // android.animation.Animator.AnimatorListener
            public final void onAnimationCancel(Animator animator) {
            }

            @Override // android.animation.Animator.AnimatorListener
            public final void onAnimationEnd(Animator animator) {
                GoalPickerHolder.this.animating = false;
            }

            @Override // android.animation.Animator.AnimatorListener
            public final void onAnimationRepeat(Animator animator) {
            }

            @Override // android.animation.Animator.AnimatorListener
            public final void onAnimationStart(Animator animator) {
                GoalPickerHolder.this.animating = true;
            }
        });
        // If a flash is already running, the message still changes but no new animation starts.
        if (!this.animating) {
            colorAnimator.start();
        }
    }
}
