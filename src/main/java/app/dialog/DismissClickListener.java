package app.dialog;

import android.content.DialogInterface;

/*
 * The "Cancel" button dismisses the dialog without reporting the value.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final HeartRateZoneDialog owner;
    public DismissClickListener(HeartRateZoneDialog dialog) {
        this.owner = dialog;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Dismisses the owning fragment, not the passed dialog, so the fragment is removed along
        // with it.
        owner.dismiss();
    }
}
