/*
 * Empty click listener for the OK button of the permission-settings alert.
 */
package app.zalretec.backup;

import android.content.DialogInterface;

public final class PermissionSettingsListener implements DialogInterface.OnClickListener {
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
