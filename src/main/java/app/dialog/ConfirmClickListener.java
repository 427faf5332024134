/*
 * Button click handler that passes the owning speed/pace dialog's current speed and range index to
 * that dialog's listener, then dismisses the dialog.
 */
package app.dialog;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final SpeedPaceDialogFragment dialog;

    @Override
    public final void onClick(DialogInterface xface, int button) {
        SpeedPaceDialogFragment dialog = this.dialog;
        dialog.listener.onValueChanged(dialog.speed, dialog.index);
        dialog.dismiss();
    }

    public ConfirmClickListener(SpeedPaceDialogFragment dialog) {
        this.dialog = dialog;
    }
}
