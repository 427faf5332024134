package app.dialogs;

import app.R;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * This class sets a margin on the dialog's negative button. Attach this class with setOnShowListener on the Dialog object
 *
 */
public final class ButtonMarginListener implements
        DialogInterface.OnShowListener {

    @Override
    public void onShow(DialogInterface dialog) {

        // getButton returns the button only after the dialog is shown, which is why this runs on
        // show. The cast requires an androidx AlertDialog.
        Button negative = ((AlertDialog) dialog)
                .getButton(DialogInterface.BUTTON_NEGATIVE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels: 20 on the left and right.
		layoutParams.setMargins(20, 0, 20, 0);

		negative.setLayoutParams(layoutParams);

    }

}
