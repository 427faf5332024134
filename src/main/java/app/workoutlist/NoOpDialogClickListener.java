/*
 * Dialog click listener that ignores every click, whichever button was pressed.
 */
package app.workoutlist;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
