/*
 * Dialog button handler whose behaviour is chosen by the kind passed to the constructor. Kind 0
 * cancels the dialog, kinds 1 to 3 return without touching it, and any other value dismisses it.
 */
package app.ui2;

import android.content.DialogInterface;

import com.mivatec.activity.ProviderLoginAcivity;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.fragments.developer.DeveloperFragment;
import com.mivatec.fragments.goals.installed.GoalPickerHolder;

import app.prefs.SettingsFragment;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                int defaultState = ProviderLoginAcivity.DEFAULT_STATE;
                // Unlike dismiss, cancel also fires the dialog's cancel listener before closing
                // it.
                dialog.cancel();
                return;
            case 1:
                int initialMode = WorkoutDetailsV2Activity.initialMode;
                return;
            case 2:
                int zero = DeveloperFragment.ZERO;
                return;
            case 3:
                int defaultMode = GoalPickerHolder.defaultMode;
                return;
            default:
                String[] str = SettingsFragment.BLUETOOTH_PERMISSIONS;
                dialog.dismiss();
                return;
        }
    }

    public DialogActionListener(int kind) {
        this.kind = kind;
    }

}
