/*
 * Click listener with an empty handler, set as the delete dialog's cancel button.
 */
package app.zalretec.backup;

import android.content.DialogInterface;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
