/*
 * Lets the user pick a heart rate within one zone using a NumberPicker bounded by the zone's lower
 * and upper values. The zone id, bounds and current rate come from the saved state after
 * recreation, otherwise from the fragment arguments. onSaveInstanceState writes them back under
 * the same keys. The result listener is the target fragment if one is set, else the activity.
 * onValueChange keeps heartRate inside the bounds and blinks the range row when an end is reached.
 * The OK button is handled by ActionClickListener with code 1, and Cancel only dismisses.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.mivatec.R;

import app.prefs.ActionClickListener;
import app.workout2.UnitFormatter;

/*
 * Dialog for picking a heart rate between a zone's lower and upper bound.
 */
public class HeartRateZoneDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {

    public Context appContext;
    public OnPairSelectedListener listener;
    public UnitFormatter formatter;
    public NumberPicker picker;
    public View blinkTarget;
    public TextView rangeView;
    public int zoneId;
    /**
     * heartRate is the current selection; onValueChange keeps it between lowerBound and
     * upperBound, and it is saved across recreation.
     */
    public int heartRate, lowerBound, upperBound;
    /**
     * True while a flash animation runs, so that overlapping flashes are not started.
     */
    public boolean animating;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        formatter = new UnitFormatter(getActivity());
        final Bundle bundle = getArguments();
        // Device state change event
        if (savedInstanceState != null) {
            this.zoneId = savedInstanceState.getInt("HRZ_ID");
            this.lowerBound = savedInstanceState.getInt("HRZ_LOWER_HR_BOUND");
            this.upperBound = savedInstanceState.getInt("HRZ_UPPER_HR_BOUND");
            this.heartRate = savedInstanceState.getInt("HRZ_HEARTRATE");
        }
        // First time setup
        else if (bundle != null) {
            this.zoneId = bundle.getInt("HRZ_ID");
            this.lowerBound = bundle.getInt("HRZ_LOWER_HR_BOUND");
            this.upperBound = bundle.getInt("HRZ_UPPER_HR_BOUND");
            this.heartRate = bundle.getInt("HRZ_HEARTRATE");
        }
        else {
            // With neither source, only zoneId is marked as -1; the bounds and rate stay 0, giving
            // a picker range of 0 to 0.
            this.zoneId = -1;
        }

        // A host that does not implement OnPairSelectedListener fails here, at creation time,
        // rather than when OK is pressed.
        try {
            if (getTargetFragment() != null) {
                listener = (OnPairSelectedListener)getTargetFragment();
            }
            else {
                listener = (OnPairSelectedListener)getActivity();
            }
        }
        catch (final ClassCastException cce) {
            throw new ClassCastException(getActivity().toString() + " must implement IOnSetSpeedPaceDialogDoneListener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.heartrate_zone_dialog, null);
        rangeView = (TextView)view.findViewById(R.id.hrzRange);
        blinkTarget = view.findViewById(R.id.hrzRangeLayout);

        final String lowerText = formatter.formatHeartRate(lowerBound, true);
        final String upperText = formatter.formatHeartRate(upperBound, true);
        rangeView.setText(lowerText + " ... " + upperText);

        this.picker = (NumberPicker)view.findViewById(R.id.hrzPicker);

        picker.setOnValueChangedListener(this);
        picker.setMaxValue(upperBound);
        picker.setMinValue(lowerBound);
        picker.setValue(heartRate);
        // Without wrapping, scrolling past an end stops there instead of jumping to the other
        // bound.
        picker.setWrapSelectorWheel(false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.heartrate_zone_dialog_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.action_ok, new ActionClickListener(this, 1));
        builder.setNegativeButton(R.string.action_cancel, new DismissClickListener(this));
        return builder.create();
    }

    @Override
    public final void onDestroyView() {
        // Dropped so the dialog keeps no reference to its host once its view is gone; onCreate
        // resolves the listener again.
        listener = null;
        if (getDialog() != null) {
            if (getRetainInstance()) {
                // For a retained instance this stops the dialog from being dismissed when its view
                // is torn down during a configuration change.
                getDialog().setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // Save the stuff that we will need to recreate the dialog UI.
        // This WILL NOT include listeners - we'll reset them up ourselves.
        state.putInt("HRZ_ID", zoneId);
        state.putInt("HRZ_LOWER_HR_BOUND", lowerBound);
        state.putInt("HRZ_UPPER_HR_BOUND", upperBound);
        state.putInt("HRZ_HEARTRATE", heartRate);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reapplied on each resume, and animating is reset so that a flash cut short while paused
        // does not block later flashes.
        picker.setMaxValue(upperBound);
        picker.setMinValue(lowerBound);
        picker.setValue(heartRate);
        picker.setWrapSelectorWheel(false);
        this.animating = false;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Changes divider color. If omitted, the default android color is used
        final String packageName = "android";
        // Looked up by name in the platform package; if the theme has no such view, the lookup
        // finds nothing and the default color stays.
        final int dividerId = getResources().getIdentifier("titleDivider", "id", packageName);
        final View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(appContext, 2131100523));
        }
    }

    @Override
    public final void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
        if (oldVal == newVal) {
            return;
        }
        // Reaching an end counts as leaving the range. For example, with bounds 120 to 150,
        // scrolling to 150 flashes and pins heartRate at 150, while 149 is stored as is.
        if (newVal >= upperBound) {
            // INFORM USER that range has been exceeded
            flashOutOfRange();
            picker.setValue(upperBound);
            this.heartRate = upperBound;
        }
        else if (newVal <= lowerBound) {
            flashOutOfRange();
            picker.setValue(lowerBound);
            this.heartRate = lowerBound;
        }
        else {
            this.heartRate = newVal;
        }
    }

    public final void flashOutOfRange() {
        final Context instance = this.appContext;
        final int red = ContextCompat.getColor(instance, 2131100453);
        final int white = ContextCompat.getColor(instance, 2131100523);
        // Alpha runs from 0 to 1 over 500 ms and then once in reverse, about one second in all.
        final ObjectAnimator anim = ObjectAnimator.ofFloat(blinkTarget, View.ALPHA, 0f, 1f);
        anim.setDuration(500);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Start the animation
        if (!animating) {
            anim.start();
        }
    }

}
