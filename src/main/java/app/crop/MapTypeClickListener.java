/*
 * One click handler serves four dialogs. The mode given at construction picks the branch, and
 * target must be the fragment type that branch casts to, or the cast throws ClassCastException.
 * Mode 0 sets and saves a crop map type, mode 1 opens the app's system settings, mode 2 reports
 * the sport list, and any other mode only dismisses a confirmation fragment.
 */
package app.crop;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import app.dialog.SportSelectDialogFragment;
import app.prefs.SettingsFragment;
import app.workout2.PermissionUtils;
import app.workoutlist.WorkoutListFragment;

import com.mivatec.fragments.crop.CropFragment;

public final class MapTypeClickListener implements DialogInterface.OnClickListener {
    public final Fragment target;
    public final int mode;

    @Override public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                CropFragment cf = (CropFragment) target;
                // Button index 0, 1 or 2 maps to map type 1, 2 or 3, and any other index falls
                // back to 1, so an unexpected index still yields a valid type.
                switch (i) {
                    case 0:
                        cf.mapType = 1;
                        break;
                    case 1:
                        cf.mapType = 2;
                        break;
                    case 2:
                        cf.mapType = 3;
                        break;
                    default:
                        cf.mapType = 1;
                        break;
                }
                // The choice is applied to the live map first and then stored under CropMapType;
                // apply() writes the preference asynchronously.
                cf.map.setMapType(cf.mapType);
                SharedPreferences.Editor editor = cf.prefs.edit();
                editor.putInt("CropMapType", cf.mapType);
                editor.apply();
                return;
            case 1:
                SettingsFragment settings = (SettingsFragment) target;
                String[] strArr = SettingsFragment.BLUETOOTH_PERMISSIONS;
                settings.getClass();
                // The dialog is dismissed before the app settings screen is opened with the
                // settings fragment's context.
                dialogInterface.dismiss();
                PermissionUtils.openAppSettings(settings.context);
                return;
            case 2:
                SportSelectDialogFragment sportDialog = (SportSelectDialogFragment) target;
                // Passes the static sports list with false, while ProgressClickListener's default
                // branch passes the same list with true, so the flag is what tells the two
                // outcomes apart.
                sportDialog.listener.onItemsDone(SportSelectDialogFragment.sports, false);
                sportDialog.dismiss();
                return;
            default:
                WorkoutListFragment.ConfirmDialogFragment confirm = (WorkoutListFragment.ConfirmDialogFragment) target;
                confirm.dismiss();
                return;
        }
    }
    public MapTypeClickListener(Fragment target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
