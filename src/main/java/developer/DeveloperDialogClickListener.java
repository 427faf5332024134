/*
 * Dialog click listener; onClick ignores its dialog and button, reads DeveloperFragment.ZERO into
 * a local and returns.
 */
package developer;

import android.content.DialogInterface;

import com.mivatec.fragments.developer.DeveloperFragment;

public final class DeveloperDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which ) {
        int directoryCount = DeveloperFragment.ZERO;
    }
}
