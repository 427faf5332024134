/*
 * A dialog for editing one boundary in an ordered list of speeds, shown either as a pace (minutes
 * and seconds) or as a speed (whole units and hundredths) on two NumberPickers. onCreate chooses
 * the value and the allowed range from the chosen index and its neighbours; each picker change
 * rebuilds a speed from both pickers, clamps it to that range, and writes it back into the
 * pickers. Clamping flashes the range label. The positive and negative buttons hand this fragment
 * to SaveClickListener and ConfirmClickListener, which report speed and index to the listener
 * found in onCreate.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormatSymbols;

import app.R;
import androidx.core.content.ContextCompat;
import app.ui.VariantDigitFormatter;
import app.workout2.UnitFormatter;

public class SpeedPaceDialogFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {
    public final static int INITIAL_VALUE = 0;

    /**
     * Boundary speeds in ascending order; the range computed in onCreate assumes each neighbour is
     * lower before and higher after the edited entry.
     */
    public double[] speeds;
    public double speed;
    public double minSpeed;
    public double maxSpeed;
    public boolean isPace;

    public Context context;
    public SharedPreferences prefs;
    public NumberPicker primaryPicker;
    public NumberPicker secondaryPicker;
    public TextView rangeText;
    public TextView unitText;
    public TextView separatorText;

    /**
     * Position in speeds of the value being edited; it also selects how the allowed range is
     * derived.
     */
    public int index;
    public int pickerId;
    /**
     * True while the range flash runs, so a further clamp does not start an overlapping animation.
     */
    public boolean animating;

    public OnValueChangedListener listener;
    public UnitFormatter formatter;


// *****************************************************************************************
// New instance creation
// =========================================================================================
    public static SpeedPaceDialogFragment newInstance(double[] speeds, int index, boolean isPace) {
        SpeedPaceDialogFragment fragment = new SpeedPaceDialogFragment();
        Bundle args = new Bundle();

        args.putInt("SSP_ID", 234);
        args.putDoubleArray("SSP_SPEEDARRAY", speeds);
        args.putInt("SSP_INDEX", index);
        args.putBoolean("SSP_ISPACE", isPace);
        fragment.setArguments(args);
        return fragment;
    }

    public final void flashBackground() {
        final int from = ContextCompat.getColor(context, R.color.dialog_pick_range_highlight);
        final int to = ContextCompat.getColor(context, R.color.dialog_divider_color);

        // Fades the range label's background from the highlight color to the divider color over
        // 500 ms, then back in reverse, 1000 ms in all.
        ObjectAnimator colorFade = ObjectAnimator.ofInt(rangeText, "backgroundColor", from, to);
        colorFade.setDuration(500);
        colorFade.setEvaluator(new ArgbEvaluator());
        colorFade.setRepeatCount(1);
        colorFade.setRepeatMode(ValueAnimator.REVERSE);
        colorFade.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }
        });
        if (!animating)
            colorFade.start();
    }

    /**
     * Pace mode returns the seconds part; speed mode returns hundredths of the display speed
     * rounded to two decimals, so 12.347 becomes 12.35 and yields 35.
     */
    public final int getSecondaryValue(double speed) {
        if (isPace) {
            int[] hmsValues = formatter.secondsToHmsParts(speed);
            return hmsValues[2];
        } else {
            // Two decimal places of the display speed
            double displaySpeed = formatter.mpsToDisplaySpeed(speed);
            double displayRoundedSpeed = (Math.round(displaySpeed*100)/100.0);
            return (int) (Math.round(displayRoundedSpeed*100) % 100);
        }
    }

    /**
     * Pace mode folds hours into minutes, so 1 h 15 min gives 75; speed mode takes the whole part
     * after the same rounding, so 9.996 gives 10 and getSecondaryValue gives 0.
     */
    public final int getPrimaryValue(double speed) {
        if (isPace) {
            int[] time = formatter.secondsToHmsParts(speed);
            return 60*time[0] + time[1];
        } else {
            return (int) (Math.round(formatter.mpsToDisplaySpeed(speed)*100)/100.0);
        }
    }

// *******************************************************  
// Base methods
// *******************************************************  

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = Integer.parseInt(prefs.getString(context.getResources().getString(R.string.pref_pace_ranges_key), "0"));
        formatter = new UnitFormatter(getActivity());
        final Bundle args = getArguments();

        // Saved state takes priority over the arguments, and defaults are used only when neither
        // exists.
        if (savedInstanceState != null) {
            speeds = savedInstanceState.getDoubleArray("SSP_SPEEDARRAY");
            index = savedInstanceState.getInt("SSP_INDEX");
            isPace = savedInstanceState.getBoolean("SSP_ISPACE");
            pickerId = savedInstanceState.getInt("SSP_ID");
        } else if (args != null) {
            speeds = args.getDoubleArray("SSP_SPEEDARRAY");
            index = args.getInt("SSP_INDEX");
            isPace = args.getBoolean("SSP_ISPACE");
            pickerId = args.getInt("SSP_ID");
        } else {
            speeds = new double[4];
            index = 0;
            isPace = false;
            pickerId = -1;
        }

        // The range keeps a gap of 0.277 from each neighbour; with speeds {2.0, 3.0, 4.0} and
        // index 1 it is 2.277 to 3.723. The first entry gets a fixed floor, the last a fixed
        // ceiling, and an index outside the array falls back to speed 0 with both fixed limits.
        if (index == 0) {
            minSpeed = 0.554;
            speed = speeds[0];
            maxSpeed = speeds[1] - 0.277;
        } else if (index > 0 && index < speeds.length - 1) {
            minSpeed = speeds[index - 1] + 0.277;
            speed = speeds[index];
            maxSpeed = speeds[index + 1] - 0.277;
        } else if (index == speeds.length-1) {
            minSpeed = speeds[index - 1] + 0.277;
            speed = speeds[index];
            maxSpeed = 69.444444444;
        } else {
            minSpeed = 0.554;
            speed = 0;
            maxSpeed = 69.444444444;
        }

        // Verify that the host implements the callback interface
        try {
            // Use the target fragment, or else the host activity, as listener
            if (getTargetFragment() != null) {
                // The target fragment is preferred over the host activity; a host without
                // OnValueChangedListener fails the cast, which is rethrown with a message.
                listener = (OnValueChangedListener)getTargetFragment();
            } else {
                listener = (OnValueChangedListener)getActivity();
            }
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString() + " must implement IOnSetSpeedPaceDialogDoneListener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View ll = inflater.inflate(R.layout.layout_speed_picker, null);

        rangeText = (TextView) ll.findViewById(R.id.speed_picker_range);
        unitText = (TextView) ll.findViewById(R.id.speed_picker_units);
        separatorText = (TextView) ll.findViewById(R.id.speed_picker_middle);
        // Pace shows minutes:seconds; speed mode uses the locale's decimal separator so the two
        // pickers read as one decimal number.
        if (isPace) {
            separatorText.setText(":");
            unitText.setText(formatter.getPaceUnit());

            String minKey = formatter.formatSpeedAsPace(minSpeed, true);
            String maxKey = formatter.formatSpeedAsPace(maxSpeed, true);
            rangeText.setText(minKey + " ... " + maxKey);
        } else {
            char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            separatorText.setText(Character.toString(decimalSeparator));
            unitText.setText(formatter.getSpeedUnit());

            String minKey = formatter.formatSpeed(minSpeed, true);
            String maxKey = formatter.formatSpeed(maxSpeed, true);
            rangeText.setText(minKey + " ... " + maxKey);
        }

        primaryPicker = (NumberPicker) ll.findViewById(R.id.speed_picker1);
        secondaryPicker = (NumberPicker) ll.findViewById(R.id.speed_picker2);
        primaryPicker.setOnValueChangedListener(this);
        secondaryPicker.setOnValueChangedListener(this);

        secondaryPicker.setFormatter(new VariantDigitFormatter(1));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_speed_pace_dlg_title);

        builder.setView(ll);
        builder.setPositiveButton(R.string.alert_dialog_ok,
                new SaveClickListener(this));
        builder.setNegativeButton(R.string.alert_dialog_cancel,
                new ConfirmClickListener(this));
        return builder.create();
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // Programmatic updates that leave a picker's value as it was need no recalculation.
        if (oldVal == newVal)
            return;

        double newSpeed;
        if (isPace) {
            int[] pace = new int[3];
            // The primary picker holds total minutes, so 75 splits into 1 hour and 15 minutes
            // before the seconds are added.
            pace[0] = (int) (primaryPicker.getValue() / 60.0);
            pace[1] = primaryPicker.getValue() - (pace[0]*60);
            pace[2] = secondaryPicker.getValue();
            newSpeed = formatter.paceFromTime(pace);
        } else {
            double speed = primaryPicker.getValue();
            speed += (secondaryPicker.getValue()/100.0);
            newSpeed = formatter.displaySpeedToMps(speed);
        }

        // Values at or beyond a limit snap to the limit, with the flash as feedback.
        if (newSpeed >= maxSpeed) {
            speed = maxSpeed;
            flashBackground();
        } else if (newSpeed <= minSpeed) {
            speed = minSpeed;
            flashBackground();
        } else {
            speed = newSpeed;
        }

        // Writes the clamped value back so the pickers always show the stored speed; setValue does
        // not fire onValueChange, so this does not recurse.
        primaryPicker.setValue(getPrimaryValue(speed));
        secondaryPicker.setValue(getSecondaryValue(speed));
    }

    @Override
    public final void onStart() {
        super.onStart();
        int titleId = getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = getDialog().findViewById(titleId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.dialog_divider_color));

        }
    }

    /**
     * Saves instance state
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate and newInstance, so either source restores the same
        // fields.
        outState.putDoubleArray("SSP_SPEEDARRAY", speeds);
        outState.putInt("SSP_INDEX", index);
        outState.putBoolean("SSP_ISPACE", isPace);
        outState.putInt("SSP_ID", pickerId);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isPace) {
            // Both modes allow 0 to 250 on the primary picker; the secondary picker covers seconds
            // (0 to 59) for pace or hundredths (0 to 99) for speed.
            primaryPicker.setMinValue(0);
            primaryPicker.setMaxValue(250);
            secondaryPicker.setMinValue(0);
            secondaryPicker.setMaxValue(59);
        } else {
            primaryPicker.setMinValue(0);
            primaryPicker.setMaxValue(250);
            secondaryPicker.setMinValue(0);
            secondaryPicker.setMaxValue(99);
        }

        // The values are set after the ranges because a NumberPicker clamps setValue to its
        // current minimum and maximum.
        primaryPicker.setValue(getPrimaryValue(speed));
        secondaryPicker.setValue(getSecondaryValue(speed));
        // Resets the flag in case an animation was left unfinished while the fragment was paused.
        animating = false;
    }

    @Override
    public final void onDestroyView() {
        // Dropped so the fragment does not hold the host once its view is gone.
        listener = null;
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
