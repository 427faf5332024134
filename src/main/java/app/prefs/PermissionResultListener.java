/*
 * Receives the result of a multiple-permission request and keeps the fragment's permission
 * checkbox in step with it. Separately, it acts as a summary provider for a VO2 max preference.
 */
package app.prefs;

import androidx.preference.Preference;

import app.dialogs.ButtonClickHandler;
import app.workout2.PermissionUtils;

import androidx.activity.result.ActivityResultCallback;

import com.mivatec.R;
import com.mivatec.settings.SpXNumeric2Preference;

import java.util.Map;
import java.util.Set;

public final class PermissionResultListener implements ActivityResultCallback, Preference.SummaryProvider {
    public final SettingsFragment fragment;

    public PermissionResultListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object value) {
        // The result maps each requested permission to whether it was granted. A single denial
        // makes the whole result a denial, and an empty map counts as granted.
        Map<String, Boolean> result = (Map) value;
        boolean granted = true;
        Set<Map.Entry<String, Boolean>> entrySet = result.entrySet();
        for (Map.Entry<String, Boolean> entry : entrySet) {
            if (!entry.getValue()) {
                granted = false;
            }
        }

        // On denial the box is unchecked and a confirm dialog explains the Bluetooth permission.
        // Its positive action goes to ButtonClickHandler kind 1, and the other button only
        // dismisses.
        if (!granted) {
            fragment.permissionCheck.setChecked(false);
            fragment.showConfirmDialog(fragment.getString(R.string.bt_permission_message) + " " +
                            fragment.getString(R.string.bt_permission_first_line) + " " +
                            fragment.getString(R.string.bt_permission_second_line),
                    new ButtonClickHandler(fragment, 1),
                    new DismissOnlyClickListener());
            return;
        }

        // Even when every entry was granted, the box follows
        // PermissionUtils.hasBluetoothPermissions, so it stays unchecked if that check still
        // fails.
        if (PermissionUtils.hasBluetoothPermissions(fragment.context)) {
            fragment.permissionCheck.setChecked(true);
        } else {
            fragment.permissionCheck.setChecked(false);
        }

    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        SpXNumeric2Preference preference2 = (SpXNumeric2Preference) preference;
        float vo2Max = preference2.loadValue();
        // A negative stored value shows the none string instead of a formatted number.
        if (vo2Max < 0) {
            return fragment.getString(R.string.sp_max_vo2_none);
        }
        return fragment.formatter.formatVo2Max(vo2Max);
    }
}
