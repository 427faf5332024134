/*
 * Closes the dialog it was built with whenever the view it is attached to is clicked, whatever
 * state the input is in.
 */
package com.mivatec.fragments.workouteditor;

import android.content.DialogInterface;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {

    public final DialogInterface dialog;

    public DialogDismissListener(DialogInterface dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }

}
