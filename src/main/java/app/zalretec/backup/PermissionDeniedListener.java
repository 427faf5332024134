/*
 * Empty click listener for the OK button of the permission-denied alert.
 */
package app.zalretec.backup;

import android.content.DialogInterface;

public final class PermissionDeniedListener implements DialogInterface.OnClickListener {
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
