/*
 * A dialog that lets the user pick an elevation threshold from a fixed list of steps on a SeekBar,
 * showing the current value and the lower and upper elevation bounds. The steps come from a string
 * array resource loaded in onStart, which also moves the SeekBar to the step closest to the preset
 * threshold. Releasing the SeekBar queues a CropLoadTask on a single background thread.
 * SpeedUpdateTask, run against this fragment, writes new bounds into minValue and maxValue and
 * hides the progress bar. Either button reports the threshold and bounds to the callback.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.R;
import app.workout2.UnitFormatter;

public class ElevationThresholdDialogFragment extends DialogFragment
           implements
           DialogInterface.OnClickListener,
           SeekBar.OnSeekBarChangeListener {
    /**
     * Whole-number threshold sent to the callback; onProgressChanged sets it by truncating the
     * parsed step value.
     */
    public int threshold;
    public double maxValue;
    public double minValue;
    public long lastChangeTime;

    public SeekBar seekBar;
    /**
     * Step values as strings, filled in onStart; null until then, so SeekBar events before onStart
     * end in the caught exception.
     */
    public String[] values;
    public TextView upperText;
    public TextView lowerText;
    public TextView currentText;
    public ProgressBar progressBar;

    public UnitFormatter formatter;

    // This is the Activity or Fragment that instantiates this dialog
    // fragment and which implements its callback interface
    // in order to communicate events back to the outside.
    public ThresholdCallback callback;

    /**
     * One worker thread, so loads queued by successive touch releases run in order, one at a time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    // =============================================
    // Interface that defines the callbacks for this dialog
    // =============================================

    public interface ThresholdCallback {
        public void onThresholdSelected(boolean accept, int threshold, double maxElevation, double minElevation);
    }

    // =============================================
    // Members
    // =============================================

    public Activity activity;

    // =============================================
    // Base methods
    // =============================================

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        formatter = new UnitFormatter(activity);

        // The target fragment wins over the host activity; whichever is used must implement
        // ThresholdCallback, or the cast fails and is rethrown with a message.
        Fragment targetFragment = getTargetFragment();
        try {
            if (targetFragment != null) {
                callback = (ThresholdCallback)getTargetFragment();
            } else {
                callback = (ThresholdCallback)activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnElevationThresholdEditorCallback");
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            int tagId = args.getInt("tagId", 0);
        }
    }

    @Override
    public final void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is destroyed on a configuration change.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because AlertDialog supplies the container through setView.
        View v = inflater.inflate(R.layout.elevation_editor_layout, null);

        upperText = (TextView) v.findViewById(R.id.elev_upper_text);
        lowerText = (TextView) v.findViewById(R.id.elev_lower_text);
        currentText = (TextView) v.findViewById(R.id.elev_cur_text);

        seekBar = (SeekBar) v.findViewById (R.id.elev_seek);
        seekBar.setOnSeekBarChangeListener(this);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.elev_dlg_title);
        builder.setView(v);
        builder.setPositiveButton(R.string.alert_dialog_ok, this);
        builder.setNegativeButton(R.string.elev_dlg_negative, this);
        final AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public final void onClick(DialogInterface xface, int which) {
        // Both buttons report the same values, told apart only by the accept flag; callback is
        // null after onDetach, so nothing is reported then, but the dialog is still dismissed.
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null) {
                callback.onThresholdSelected(true, threshold, maxValue, minValue);
        } else if (which == DialogInterface.BUTTON_NEGATIVE && callback != null) {
            callback.onThresholdSelected(false, threshold, maxValue, minValue);
        }
        dismiss();
    }

    /**
     * Takes the threshold from the selected SeekBar step
     */
    @Override
    public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
        // onStart calls setProgress before the fragment is resumed, so this guard keeps the preset
        // threshold from being replaced by the value of the nearest step.
        if (!isResumed()) return;

        try {
            progress = seekBar.getProgress();
            if (progress >= 0 && progress < values.length) {
                // A value that does not parse throws and is swallowed below, leaving threshold
                // unchanged; a value such as 12.9 is stored as 12.
                double value = Double.parseDouble(values[progress]);
                threshold = (int) value;
                currentText.setText(formatter.formatElevationPlain(value));
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Bounds and current value are shown before the steps load, so they reflect the fields as
        // preset by the caller.
        lowerText.setText(formatter.formatElevation(minValue, true, false));
        upperText.setText(formatter.formatElevation(maxValue, true, false));
        currentText.setText(formatter.formatElevationPlain(threshold));

        Resources res = activity.getResources();
        values = res.getStringArray(R.array.elev_thresholds);
        // One SeekBar position per step, from 0 to values.length - 1.
        seekBar.setMax(values.length-1);

        // Find the closest step for the current setting
        int step = 0;
        // The loop picks the first step whose range (previous step, step] holds the threshold;
        // with steps 10, 20, 50 and threshold 15, step 0 fails (15 > 10), step 1 matches since 10
        // < 15 <= 20. A threshold above every step leaves step equal to values.length, which
        // setProgress clamps to the last position.
        double prevStep = - 1;
        double current = threshold;

        if (values != null && values.length > 1) {
            for (step = 0; step < values.length; ++step) {
                double value = Double.parseDouble(values[step]);
                if (current > prevStep && current <= value) {
                    break;
                }
                prevStep = value;
            }
        }
        seekBar.setProgress(step);
        // The progress bar stays hidden until the user starts dragging.
        progressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Saves instance state
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause()  {
        super.onPause();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so onClick does not call a host that is no longer attached.
        callback = null;
    }

    @Override
    public final void onDestroy() {
        // Stops the worker from taking new tasks once the fragment is destroyed.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Shown while dragging and hidden again by SpeedUpdateTask once new bounds arrive.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // The threshold passed is the one set by the last onProgressChanged during the drag.
        executor.execute(new CropLoadTask(this, lastChangeTime, threshold));
    }
}
