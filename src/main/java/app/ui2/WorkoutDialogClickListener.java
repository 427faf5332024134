/*
 * Dialog click handler whose onClick only reads a static field of the workout details activity and
 * does nothing to the dialog.
 */
package app.ui2;

import android.content.DialogInterface;

import com.mivatec.activity.WorkoutDetailsV2Activity;

public final class WorkoutDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int initialMode = WorkoutDetailsV2Activity.initialMode;
    }
}
