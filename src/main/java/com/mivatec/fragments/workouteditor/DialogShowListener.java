/*
 * Once a dialog appears, its OK and Cancel buttons get their own click handlers. OK goes to
 * DistanceConfirmListener and Cancel to DialogDismissListener, and both receive the dialog itself.
 */
package com.mivatec.fragments.workouteditor;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final WorkoutEditortFragmentV7 fragment;

    public DialogShowListener(WorkoutEditortFragmentV7 edtV7) {
        this.fragment = edtV7;
    }

    @Override
    public final void onShow(final DialogInterface dialog) {
        AlertDialog alert = (AlertDialog) dialog;
        // The handlers are replaced only after show(), when the buttons exist, so OK closes the
        // dialog only when DistanceConfirmListener calls dismiss.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DistanceConfirmListener(this, dialog));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DialogDismissListener(dialog));
    }

}
