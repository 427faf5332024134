package editor;

import android.content.DialogInterface;

import app.workout2.UnitFormatter;

import com.mivatec.R;
import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

/**
 * OK button of the duration dialog: the hours, minutes and seconds pickers become the workout's
 * duration in milliseconds. A zero duration counts as no duration.
 */
public final class DurationOkListener implements DialogInterface.OnClickListener {
    public final WorkoutEditortFragmentV7 fragment;

    public DurationOkListener(WorkoutEditortFragmentV7 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WorkoutEditortFragmentV7 f = fragment;
        f.duration = f.hoursPicker.getValue() * 3600000L + f.minutesPicker.getValue() * 60000L
                + f.secondsPicker.getValue() * 1000L;
        f.hasDuration = f.duration > 0;
        if (f.hasDuration) {
            f.durationText.setText(UnitFormatter.formatHms(f.duration));
        } else {
            f.durationText.setText(R.string.no_value);
        }
        dialog.dismiss();
    }
}
