package editor;

import android.content.DialogInterface;

/** Dismiss button of the duration dialog: closes it and keeps the duration. */
public final class DurationDismissListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
