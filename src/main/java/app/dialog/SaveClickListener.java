/*
 * Reports the owner's current speed and index to its listener, then dismisses the owner;
 * owner.listener must be non-null when clicked.
 */
package app.dialog;

import android.content.DialogInterface;

public final class SaveClickListener implements DialogInterface.OnClickListener {

    public final SpeedPaceDialogFragment owner;

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        owner.listener.onValueChanged(owner.speed, owner.index);
        owner.dismiss();
    }

    public SaveClickListener(SpeedPaceDialogFragment dialog) {
        this.owner = dialog;
    }
}
