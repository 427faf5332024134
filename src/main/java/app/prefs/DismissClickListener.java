/*
 * Dismisses the dialog only when kind is 0; for any other kind this listener does nothing with the
 * click.
 */
package app.prefs;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public DismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                return;
            default:
                return;

        }
    }
}
