/*
 * Routes an alert dialog button click to one of three actions chosen by kind: 0 for a checklist
 * fragment, 1 for a settings fragment, and any other value for a training selection dialog; target
 * is cast to the type that matches kind, so a mismatched pair throws ClassCastException.
 */
package app.dialogs;

import app.R;

import android.content.DialogInterface;

import app.workout2.PermissionUtils;

import app.dialog.TrainingSelectDialog2;

import app.prefs.SettingsFragment;

import app.userdata.ActivityTracker;

public final class ButtonClickHandler implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    public ButtonClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {


        switch (kind) {
            case 0: {
                ChecklistDialogFragment fragment = (ChecklistDialogFragment) target;
                ActivityTracker.getInstance(fragment.activity.getApplicationContext());
                break;
            }
            case 1: {
                SettingsFragment fragment = (SettingsFragment) target;
                dialog.dismiss();
                PermissionUtils.openAppSettings(fragment.context);
                break;

            }
            // Every kind other than 0 or 1 lands here and reports selection 0 to the dialog's
            // listener before dismissing; the clicked button (which) is not consulted in any
            // branch.
            default: {
                TrainingSelectDialog2 dlg = (TrainingSelectDialog2)target;
                dlg.listener.onTrainingSelected(0);
                dialog.dismiss();
                break;
            }
        }
    }
}
