/*
 * Forwards a tap on an ArrayChoiceDialog list item to that dialog's listener with its tagId, then
 * dismisses the dialog.
 */
package app.dialog;

import android.content.DialogInterface;

public final class SelectDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * The dialog whose listener and tagId are read on each click.
     */
    public final ArrayChoiceDialog dialog;

    // Reports the chosen list position and closes the dialog.
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.listener.onValuesChanged(which, this.dialog.tagId);
        this.dialog.dismiss();
    }

    public SelectDialogClickListener(ArrayChoiceDialog dialog) {
        this.dialog = dialog;
    }
}
