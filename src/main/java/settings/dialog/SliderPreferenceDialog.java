/*
 * Picks one entry from the bound SpXSliderPreference's values array with a SeekBar. Binding loads
 * the stored index, sizes the bar to the array and shows the initial text. Each progress change
 * updates index and the text through formatValue. A positive close persists index and notifies the
 * preference.
 */
package settings.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mivatec.R;
import com.mivatec.settings.SpXSliderPreference;

public class SliderPreferenceDialog extends PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {

    public TextView valueText;
    public String[] values;
    /**
     * Current position in values, shared between the progress listener, which sets it, and
     * onDialogClosed, which saves it.
     */
    public int index;

    @Override
    public final void onBindDialogView(View view) {

        SeekBar seekBar = view.findViewById(R.id.slider_bar);
        seekBar.setOnSeekBarChangeListener(this);
        
        valueText = view.findViewById(R.id.slider_value);

        DialogPreference preference = getPreference();
        if (preference instanceof SpXSliderPreference) {
            SpXSliderPreference slider = (SpXSliderPreference) preference;
            values = slider.values;
            index = slider.loadProgress();
            // Progress is set before the max, so it is first clamped against the SeekBar's default
            // max of 100; setMax then lowers the progress if it exceeds values.length - 1.
            seekBar.setProgress(index);
            seekBar.setMax(values.length - 1);
            // Called directly because SeekBar does not report an unchanged progress, and index and
            // the text must reflect the starting position.
            onProgressChanged(seekBar, seekBar.getProgress(), false);
        }

        super.onBindDialogView(view);
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public final View onCreateDialogView(Context context) {

        return super.onCreateDialogView(context);
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof SpXSliderPreference) {
                SpXSliderPreference slider = (SpXSliderPreference)preference;
                try {
                    // If persistInt throws, the index is stored as a float instead, and a second
                    // failure is ignored; the progress field and callbacks below still run either
                    // way.
                    slider.persistInt(index);
                } catch (Exception e) {
                    // fall back to storing the index as float
                    try {
                        slider.persistFloat(index);
                    } catch (Exception e1) {
                        // ignored
                    }
                }
                slider.progress = index;
                slider.onValueChanged(index);
                slider.updateSummary();
            }
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Out-of-range progress leaves index unchanged and only shows an error text, so a later
        // save keeps the last valid index.
        if (progress >= 0 && progress < values.length) {
            index = progress;
            SpXSliderPreference preference = (SpXSliderPreference) getPreference();
            valueText.setText(preference.formatValue(index));
        } else {
            valueText.setText("Index Error: " + progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
