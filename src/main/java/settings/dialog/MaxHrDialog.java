/*
 * Edits a maximum heart rate for a SpXMaxHrPreference with one NumberPicker. Binding wires the
 * reset button and calls updateRange, which loads the value from the preference's heartRateStore,
 * clamps it and sets the picker to 120–255. Confirming reads the picker, clamps the value, saves
 * it through heartRateStore and notifies listeners. Cancelling writes nothing, but a reset is
 * written to the store as soon as it is tapped.
 */
package settings.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mivatec.R;
import com.mivatec.settings.SpXMaxHrPreference;

public class MaxHrDialog extends PreferenceDialogFragmentCompat implements View.OnClickListener {

    public NumberPicker hrPicker;

    /**
     * The 0–255 range applies only when the preference is not a SpXMaxHrPreference. Otherwise
     * updateRange sets 120–255.
     */
    public int minHr = 0;
    public int maxHr = 255;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final View onCreateDialogView(Context context) {
        return super.onCreateDialogView(context);
    }

    @Override
    public final void onBindDialogView(View view) {
        // Setup callback for reset Button
        Button reset = view.findViewById(R.id.reset_max_hr);
        reset.setOnClickListener(this);
        hrPicker = view.findViewById(R.id.picker_body_measure_left);
        updateRange();
        super.onBindDialogView(view);

    }

    /**
     * @param positiveResult true if the positive button was clicked
     */
    @Override
    public final void onDialogClosed(boolean positiveResult) {

        if (!positiveResult) {
            return;
        }

        DialogPreference pref = this.getPreference();
        if (!(pref instanceof SpXMaxHrPreference)) {
            return;
        }

        SpXMaxHrPreference mhp = (SpXMaxHrPreference)pref;
        mhp.maxHr = hrPicker.getValue();
        // clampMaxHr runs before saving, so the stored and reported value is the clamped one,
        // which may differ from what the picker showed.
        mhp.clampMaxHr();
        mhp.heartRateStore.saveHeartRateSettings(mhp.maxHr, null);
        mhp.callChangeListener(mhp.maxHr);
        mhp.notifyChanged();

    }

    /**
     * Loads the stored maximum heart rate and sets up the picker range.
     */
    public final void updateRange() {
        // Used only when the preference is not a SpXMaxHrPreference.
        int value = 170;
        DialogPreference pref = this.getPreference();
        if (pref instanceof SpXMaxHrPreference) {
            SpXMaxHrPreference mhp = (SpXMaxHrPreference)pref;
            mhp.maxHr = mhp.heartRateStore.getMaxHeartRate();
            mhp.clampMaxHr();
            value = mhp.maxHr;
            maxHr = 255;
            minHr = 120;
        }
        // The bounds are set before the value so that the value is applied within the new range.
        hrPicker.setMinValue(minHr);
        hrPicker.setMaxValue(maxHr);
        hrPicker.setValue(value);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset_max_hr:
                DialogPreference pref = this.getPreference();
                if (pref instanceof SpXMaxHrPreference) {
                    SpXMaxHrPreference fbp = (SpXMaxHrPreference)pref;
                    // The reset reaches the store right away, even if the dialog is then
                    // cancelled. updateRange re-reads the store to show the reset value.
                    fbp.heartRateStore.resetMaxHeartRate();
                    fbp.maxHr = fbp.heartRateStore.getMaxHeartRate();
                    fbp.clampMaxHr();
                    this.updateRange();
                }
                break;
        }
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    }

}
