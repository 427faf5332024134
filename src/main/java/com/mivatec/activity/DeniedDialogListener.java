/*
 * Handles the OK button of the permanently-denied permissions dialog; its onClick does nothing.
 */
package com.mivatec.activity;

import android.content.DialogInterface;

public final class DeniedDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
