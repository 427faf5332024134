/*
 * Edits a body length in centimetres or a weight in kilograms for a SpXZalreTecPreference,
 * displayed in metric or imperial units. onCreate must run first, because binding and closing both
 * read context and prefs. Binding reads the stored value from UserSettings under its read lock,
 * sets the picker ranges in one pass and converts the metric value into the pickers' units in a
 * second. Confirming converts the picker values back to metric. A length (unitSystem 1) is written
 * to SharedPreferences, while any other unitSystem builds a BodyMeasurement that is saved on a
 * background executor and passed to UserSettings.setMetric.
 */
package settings.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mivatec.R;
import com.mivatec.settings.SpXZalreTecPreference;

import app.workout.model.BodyMeasurement;
import app.workout.model.UserSettings;

import com.mivatec.global_utils.Appversion;
import app.prefs2.TimeSource;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ZalreTecDialog extends PreferenceDialogFragmentCompat {

    public Context context;

    public NumberPicker integerPicker;
    public NumberPicker decimalPicker;
    public TextView separatorText;
    public TextView unitLabel;

    /**
     * 1 selects the length pickers and 2 the weight pickers. It stays 0 when the preference is not
     * a SpXZalreTecPreference, and then no picker is configured.
     */
    public int unitSystem;

    /**
     * The unit settings are stored as strings and parsed with Integer.parseInt, which throws on
     * non-numeric text.
     */
    public SharedPreferences prefs;

    public static ZalreTecDialog newInstance(String key) {
        final ZalreTecDialog dialog = new ZalreTecDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Callback to setup dialog view
     * @param view
     */
    @Override
    public final void onBindDialogView(View view) {
        integerPicker = view.findViewById(R.id.wholePicker);
        decimalPicker = view.findViewById(R.id.fractionPicker);
        separatorText = view.findViewById(R.id.separatorLabel);
        unitLabel = view.findViewById(R.id.unitLabel);

        // Used only when the preference is not a SpXZalreTecPreference.
        float value = 10.1f;
        DialogPreference pref = this.getPreference();
        if (pref instanceof SpXZalreTecPreference) {
            SpXZalreTecPreference fbp = (SpXZalreTecPreference)pref;
            // read the stored value under the settings lock
            UserSettings settings = fbp.measureHelper;
            ReentrantReadWriteLock lock = settings.metricLock;
            // The read lock covers only the single read, and finally releases it even if the read
            // throws.
            lock.readLock().lock();
            try {
                value = settings.metric;
            } finally {
                lock.readLock().unlock();
            }
            // Keeps the preference's storedValue equal to the value the pickers start from.
            fbp.storedValue = value;
            this.unitSystem = fbp.unitType;
        }

        // The first pass sets only ranges and visibility. A unit setting other than 0 or 1 leaves
        // the pickers as the layout defines them.
        if (unitSystem == 1) {
            String key = context.getResources().getString(R.string.key_unit_size);
            int setting = Integer.parseInt(prefs.getString(key, "0"));
            switch (setting) {
                case 0: // metric
                    separatorText.setText(context.getResources().getString(R.string.unit_size_meters));
                    decimalPicker.setVisibility(View.GONE);
                    unitLabel.setVisibility(View.GONE);
                    // Metric length uses whole centimetres from 90 to 250, and the decimal picker
                    // is hidden.
                    integerPicker.setMinValue(90);
                    integerPicker.setMaxValue(250);
                    break;
                case 1: // imperial
                    separatorText.setText("'");
                    unitLabel.setText("\"");
                    decimalPicker.setVisibility(View.VISIBLE);
                    unitLabel.setVisibility(View.VISIBLE);
                    // Imperial length uses feet from 3 to 7 and inches from 0 to 11.
                    integerPicker.setMinValue(3);
                    integerPicker.setMaxValue(7);
                    decimalPicker.setMinValue(0);
                    decimalPicker.setMaxValue(11);
                    break;
            }
        }

        if (unitSystem == 2) {
            String key = context.getResources().getString(R.string.key_unit_weight);
            int setting = Integer.parseInt(prefs.getString(key, "0"));
            switch (setting) {
                case 0: // metric
                    separatorText.setText(".");
                    unitLabel.setText(context.getResources().getString(R.string.unit_weight_kg));
                    decimalPicker.setVisibility(View.VISIBLE);
                    unitLabel.setVisibility(View.VISIBLE);
                    // Metric weight uses whole kilograms from 30 to 250 plus one digit of tenths.
                    integerPicker.setMinValue(30);
                    integerPicker.setMaxValue(250);
                    decimalPicker.setMinValue(0);
                    decimalPicker.setMaxValue(9);
                    break;
                case 1: // imperial
                    separatorText.setText(".");
                    unitLabel.setText(context.getResources().getString(R.string.unit_weight_lbs));
                    decimalPicker.setVisibility(View.VISIBLE);
                    unitLabel.setVisibility(View.VISIBLE);
                    // Imperial weight uses whole pounds from 66 to 550 plus one digit of tenths.
                    integerPicker.setMinValue(66);
                    integerPicker.setMaxValue(550);
                    decimalPicker.setMinValue(0);
                    decimalPicker.setMaxValue(9);
                    break;
            }
        }

        // The second pass runs after the ranges are in place, because each setValue is applied
        // against the current min and max. A value that is not positive falls back to a default.
        if (unitSystem == 1) {
            String key = context.getResources().getString(R.string.key_unit_size);
            int setting = Integer.parseInt(prefs.getString(key, "0"));
            switch (setting) {
                case 0: // metric
                    if (value > 0) {
                        // The cast truncates, so 175.9 cm shows as 175.
                        integerPicker.setValue((int)value);
                    } else {
                        integerPicker.setValue(170);
                    }
                    break;
                case 1: // imperial
                    if (value > 0) {
                        // Example: 175 cm is 68.9 in, which rounds to 69 in: 5 ft 9 in.
                        int totalInches = Math.round(value/2.54f);
                        int feet = totalInches/12;
                        float inches = totalInches%12;
                        integerPicker.setValue(feet);
                        decimalPicker.setValue((int)inches);
                    } else {
                        integerPicker.setValue(5);
                        decimalPicker.setValue(7);
                    }
                    break;
            }
        }

        if (unitSystem == 2) {
            String key = context.getResources().getString(R.string.key_unit_weight);
            int setting = Integer.parseInt(prefs.getString(key, "0"));
            switch (setting) {
                case 0: // metric
                    if (value > 0) {
                        // Rounding to tenths first keeps the digit between 0 and 9. For example,
                        // 72.46 rounds to 725, giving 72 and 5, and 72.96 rounds to 730, giving 73
                        // and 0 rather than 72 and 10.
                        int tenths = Math.round(10f*value);
                        int weight = tenths/10;
                        float diff = tenths%10;
                        integerPicker.setValue(weight);
                        decimalPicker.setValue((int)diff);
                    } else {
                        integerPicker.setValue(70);
                        decimalPicker.setValue(0);
                    }
                    break;
                case 1: // imperial
                    if (value > 0) {
                        // For example, 80 kg divided by 0.45359236 is 176.37 lb, which rounds to
                        // 1764 tenths and shows as 176 and 4.
                        float lbs = value /.45359236f;
                        int tenths = Math.round(10f*lbs);
                        int weight = tenths/10;
                        float diff = tenths%10;
                        integerPicker.setValue(weight);
                        decimalPicker.setValue((int)diff);
                    } else {
                        // 154 lb is close to the 70 kg used as the metric default.
                        integerPicker.setValue(154);
                        decimalPicker.setValue(0);
                    }
                    break;
            }
        }

        // Called after the ranges are set, because setMinValue and setMaxValue recompute wrapping.
        // It keeps the wheels from jumping from one end of the range to the other.
        integerPicker.setWrapSelectorWheel(false);
        decimalPicker.setWrapSelectorWheel(false);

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
        if (!(pref instanceof SpXZalreTecPreference)) {
            return;
        }

        // value stays 0 when the unit setting is neither 0 nor 1, or when unitSystem is neither 1
        // nor 2.
        float value = 0;
        if (unitSystem == 1) {
            String key = context.getResources().getString(R.string.key_unit_size);
            int setting = Integer.parseInt(prefs.getString(key, "0"));
            switch (setting) {
                case 0: // metric
                    value = integerPicker.getValue();
                    break;
                case 1: // imperial
                    // For example, 5 ft 9 in is 152.4 + 22.86 = 175.26 cm, so a height shown from
                    // 175 cm comes back as 175.26.
                    float feet = integerPicker.getValue()*30.48f;
                    float inches = 2.54f*decimalPicker.getValue();
                    value = feet + inches;
                    break;
            }
        }
        if (unitSystem == 2) {
            String key = context.getResources().getString(R.string.key_unit_weight);
            int setting = Integer.parseInt(prefs.getString(key, "0"));
            switch (setting) {
                case 0: // metric
                    float kg = integerPicker.getValue();
                    // For example, 72 and 5 give 72.5 kg.
                    kg = decimalPicker.getValue()/10f + kg;
                    value = kg;
                    break;
                case 1: // imperial
                    float lbs = integerPicker.getValue();
                    lbs = decimalPicker.getValue()/10f + lbs;
                    // For example, 176.4 lb times 0.45359236 is about 80.014 kg, so a weight shown
                    // from 80 kg comes back slightly different.
                    value = lbs*0.45359236f;
                    break;
            }
        }

        SpXZalreTecPreference bmp = (SpXZalreTecPreference)pref;
        bmp.storedValue = value;
        double measure = value;
        long time = TimeSource.getInstance2().now();
        UserSettings settings = bmp.measureHelper;
        // A length returns here and never creates a BodyMeasurement. apply() writes to disk
        // asynchronously.
        if (unitSystem == 1) {
            // A height is stored in centimetres under the size key, where UserSettings reads it.
            prefs.edit().putFloat(settings.sizeKey, value).apply();
            bmp.callChangeListener(bmp.storedValue);
            bmp.notifyChanged();
            return;
        }
        // Every other confirm creates a new measurement. Timestamp, createdAt and modifiedAt share one
        // time, id and remoteId are -1, and synced is false.
        BodyMeasurement measurement = new BodyMeasurement();
        measurement.date = time;
        measurement.category = 2;
        // Any confirm that gets past the length branch stores value as the weight.
        measurement.weight = measure;
        measurement.adipose = -1.0;
        measurement.provider = "Fitlane";
        measurement.providerId = -1L;
        measurement.providerDate = time;
        // Gender, height and age are read from UserSettings at confirm time, so the measurement
        // holds whatever those settings contain at that moment.
        measurement.gender = settings.getGender();
        measurement.height = settings.getSize();
        measurement.age = settings.getAge();
        measurement.id = -1L;
        measurement.workoutVersion = time;
        Context settingsContext = settings.context;
        measurement.appVersionCode = Appversion.getAppVersionCode(settingsContext.getApplicationContext());
        measurement.dirty = false;
        // THREAD_POOL_EXECUTOR runs the save in parallel instead of on AsyncTask's serial queue.
        // setMetric and the listeners run at once, without waiting for the save to finish.
        new UserSettings.SaveTask(settingsContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BodyMeasurement[]{measurement});
        settings.setMetric((float) measure);
        bmp.callChangeListener(bmp.storedValue);
        bmp.notifyChanged();

    }

    /**
     * Setup Members
     *
     * @param bundle Bundle containing onCreate args
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onBindDialogView and onDialogClosed both depend on the context and prefs set here.
        this.context = this.getContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Create the Dialogs Content View
     *
     * @param context {@code null} if the method is called by the
     *         dialog itself, otherwise must be the context
     * @return the {@code View} to be displayed in this dialog
     */
    @Override
    public final View onCreateDialogView(Context context) {
        return super.onCreateDialogView(context);
    }

    /**
     * Prepare the dialog builder.
     *
     * @param builder the builder to supply a dialog style
     */
    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            // take default looks
    }
}
