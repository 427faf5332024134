/*
 * Dismisses the dialog, then opens the app's settings page with the settings fragment's context;
 * the button index is ignored.
 */
package app.prefs;

import android.content.DialogInterface;

import app.workout2.PermissionUtils;

public final class ClearCacheClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment fragment;

    public ClearCacheClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PermissionUtils.openAppSettings(fragment.context);
    }
}
