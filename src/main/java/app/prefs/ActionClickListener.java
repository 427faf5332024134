/*
 * Handles a dialog button click in one of two ways chosen by kind. Kind 0 treats target as a
 * SettingsFragment, dismisses the dialog and opens the app settings screen. Any other kind treats
 * target as a HeartRateZoneDialog, passes its heart rate and zone id to its listener, then
 * dismisses it.
 */
package app.prefs;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import app.dialog.HeartRateZoneDialog;
import app.workout2.PermissionUtils;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Fragment target;

    public ActionClickListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.target = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                SettingsFragment settingsFragment = ((SettingsFragment) target);
                dialog.dismiss();
                PermissionUtils.openAppSettings(settingsFragment.context);
                break;
            default:
                ((HeartRateZoneDialog) target).listener.onPairSelected(((HeartRateZoneDialog) target).heartRate, ((HeartRateZoneDialog) target).zoneId);
                ((HeartRateZoneDialog) target).dismiss();
                break;
        }
    }
}
