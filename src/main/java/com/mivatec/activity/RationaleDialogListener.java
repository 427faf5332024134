/*
 * Handles the OK button of the permissions rationale dialog; its onClick does nothing.
 */
package com.mivatec.activity;

import android.content.DialogInterface;

public final class RationaleDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
