/*
 * Shows a two-wheel number picker for entering one speed threshold, either as a decimal speed
 * (whole units and hundredths) or as a pace (total minutes and seconds). setValue turns a stored
 * value into two wheel positions through UnitFormatter, and updateLabels sets the separator, unit
 * label and wheel ranges for the current paceMode. When the user turns a wheel, onValueChange
 * converts both wheels back into one value and writes it into the listener fragment's speeds array
 * at that fragment's selectedRow. It then lets the fragment keep the thresholds apart with
 * adjustSpeeds and asks it to redraw.
 */
package com.mivatec.fragments.sporteditor;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mivatec.R;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import app.workout2.UnitFormatter;

public final class SpeedPicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    public NumberPicker wholePicker;
    public NumberPicker fractionPicker;
    public TextView separatorView;
    public TextView unitView;

    /**
     * Last value given to setValue, which setPaceMode shows again in the new mode; in this class
     * only setValue assigns it, so turning the wheels leaves it unchanged.
     */
    public double value;

    public boolean paceMode;
    /**
     * Must be a SporteditorFragment once set, because onValueChange casts it to that class to
     * reach its speeds, selectedRow and adjustSpeeds.
     */
    public ValueChangeListener listener;
    public UnitFormatter unitFormatter;

    public SpeedPicker(FragmentActivity activity) {
        super(activity);

        unitFormatter = new UnitFormatter(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.view_speedpicker, this);

        View v = view;

        separatorView = v.findViewById(R.id.separator);
        unitView = v.findViewById(R.id.unit);

        wholePicker = v.findViewById(R.id.numberPicker1);
        wholePicker.setOnValueChangedListener(this);

        fractionPicker = v.findViewById(R.id.numberPicker2);
        fractionPicker.setOnValueChangedListener(this);

        tintDivider(wholePicker,
                activity.getResources().getColor(R.color.background_invisible));
        tintDivider(fractionPicker,
                activity.getResources().getColor(R.color.background_invisible));

        updateLabels();
    }

    /**
     * Finds the NumberPicker field by name and replaces its drawable with a flat ColorDrawable of
     * the given color. Only the first matching field is changed, and if no field has that name
     * nothing happens. Any failure while setting it is printed and ignored, so the picker keeps
     * its default divider.
     */
    public static void tintDivider(NumberPicker picker, int color) {
        // the divider drawable is only reachable through reflection
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    private void setValueInputView(double val) {
        int wholeValue;
        int fractionValue;
        if (paceMode) {
            // secondsToHmsParts gives three parts, and the first two are folded into one minute
            // count for the left wheel; for example, parts {1, 15, 30} show as 75 and 30.
            int[] hms = unitFormatter.secondsToHmsParts(val);
            int min = hms[1];
            int hour = hms[0];
            wholeValue = hour * 60 + min;
            fractionValue = hms[2]; // seconds
        } else {
            // The value is converted to the display unit and rounded once to whole hundredths, so
            // both wheels come from the same rounded number.
            long hundredths = Math.round(unitFormatter.mpsToDisplaySpeed(val) * 100);
            wholeValue = (int) (hundredths / 100);
            // Rounded to hundredths. E.g. 12.344 gives 12 and 34, 7.29 gives 7 and 29.
            fractionValue = (int) (hundredths % 100);
        }
        wholePicker.setValue(wholeValue);
        fractionPicker.setValue(fractionValue);
    }

    /**
     * Configures both wheels for the current paceMode. In pace mode the separator is a colon, the
     * left wheel runs from 0 to 200 and the right from 0 to 59. Otherwise the separator is the
     * default locale's decimal separator, for example a comma where the locale uses one, with a
     * dot as fallback, and the wheels run from 0 to 250 and from 0 to 99.
     */
    public final void updateLabels() {
        if (paceMode) {
            separatorView.setText(":");
            unitView.setText(unitFormatter.getPaceUnit());

            wholePicker.setMaxValue(200);
            wholePicker.setMinValue(0);

            fractionPicker.setMaxValue(59);
            fractionPicker.setMinValue(0);
        } else {
            NumberFormat format = NumberFormat.getInstance();
            if (format instanceof DecimalFormat) {
                DecimalFormatSymbols symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
                char seperator = symbols.getDecimalSeparator();

                separatorView.setText(Character.toString(seperator));
            } else {
                separatorView.setText(".");
            }
            unitView.setText(unitFormatter.getSpeedUnit());

            wholePicker.setMaxValue(250);
            wholePicker.setMinValue(0);

            fractionPicker.setMaxValue(99);
            fractionPicker.setMinValue(0);
        }
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Ignores events in which the wheel value did not change.
        if (oldVal == newVal) {
            return;
        }
        double newValue;
        if (paceMode) {
            // The left wheel holds total minutes, so dividing by 60 and keeping the remainder
            // rebuilds the parts that secondsToHmsParts gave; for example, wheels 75 and 30 give
            // {1, 15, 30} for paceFromTime.
            int minutes = (int) (wholePicker.getValue() / 60.0);
            int seconds = wholePicker.getValue() - minutes * 60;

            int[] hms = new int[3];
            hms[0] = minutes;
            hms[1] = seconds;
            hms[2] = fractionPicker.getValue();

            newValue = unitFormatter
                    .paceFromTime(hms);
        } else {
            double wholeNumber = wholePicker.getValue();
            double fraction = fractionPicker.getValue();

            // The hundredths wheel is scaled back, so wheels 12 and 34 give 12.34 in the display
            // unit before it is converted.
            double combined = wholeNumber + fraction / 100.0;
            newValue = unitFormatter.displaySpeedToMps(combined);
        }
        ValueChangeListener listener = this.listener;
        if (listener != null) {
            SporteditorFragment fragment = (SporteditorFragment) listener;
            int row = fragment.selectedRow;
            // A negative selectedRow means no row is being edited, so nothing is stored, but the
            // fragment is still refreshed.
            if (row >= 0) {
                double[] speeds = fragment.speeds;
                if (row < speeds.length) {
                    // The value is stored first, and then adjustSpeeds may clamp this entry and
                    // push its neighbours apart.
                    speeds[row] = newValue;
                    // minimum spacing between thresholds in m/s
                    if (fragment.usePreset) {
                        if (fragment.paceMode) {
                            fragment.adjustSpeeds(newValue, 0.4470388888888889, row);
                        } else {
                            fragment.adjustSpeeds(newValue, 0.4470388888888889, row);
                        }
                    } else if (fragment.paceMode) {
                        fragment.adjustSpeeds(newValue, 0.2777777777777778, row);
                    } else {
                        fragment.adjustSpeeds(newValue, 0.2777777777777778, row);
                    }
                }
            }
            fragment.refreshUi();
        }
    }

    public void setPaceMode(boolean mode) {
        paceMode = mode;
        // updateLabels applies the new mode's ranges before the wheels are set.
        updateLabels();
        setValueInputView(value);
    }

    /**
     * paceMode does not change here, so the later updateLabels call only reapplies the same ranges
     * and labels.
     */
    public void setValue(double value) {
        this.value = value;
        setValueInputView(value);
        updateLabels();
    }

    public void setMaxValue(double value) {
    }

    public void setMinValue(double value) {
    }

    public void setOnValueChangedListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Declares no methods; SpeedPicker uses it only as the type of its listener, which
     * onValueChange casts to SporteditorFragment.
     */
    public interface ValueChangeListener {

    }

}
