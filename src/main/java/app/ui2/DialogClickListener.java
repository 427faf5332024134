/*
 * Dialog button handler whose effect depends on kind: 0 cancels the dialog, 1 returns without
 * touching it, and any other value dismisses it.
 */
package app.ui2;

import android.content.DialogInterface;

import com.mivatec.activity.MainActivity;
import com.mivatec.activity.ShareActivityV4;

import app.prefs.SettingsFragment;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String[] descriptor;
        switch (kind) {
            case 0:
                int mode = MainActivity.DEFAULT_MODE;
                // Unlike dismiss, cancel also notifies any cancel listener before closing the
                // dialog.
                dialog.cancel();
                return;
            case 1:
                descriptor = ShareActivityV4.PERMISSIONS;
                return;
            default:
                descriptor = SettingsFragment.BLUETOOTH_PERMISSIONS;
                dialog.dismiss();
                return;
        }
    }

    public DialogClickListener(int kind) {
        this.kind = kind;
    }
}
