/*
 * Dialog click handler whose onClick only reads a static field of the share activity and does
 * nothing to the dialog.
 */
package app.ui2;

import android.content.DialogInterface;

import com.mivatec.activity.ShareActivityV4;

public final class ShareDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String[] str = ShareActivityV4.PERMISSIONS;
    }
}
