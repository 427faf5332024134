/*
 * Closes the dialog on any button click, ignoring which button was pressed.
 */
package app.prefs;

import android.content.DialogInterface;

public final class DismissOnlyClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
