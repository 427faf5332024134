/*
 * Starts DataSyncService with ACTION_SYNC and an export extra, but only when a SyncManagerV2 for
 * the "GoogleDrive" target reports that it is configured; otherwise it only logs a rejection. The
 * callfrom text is used only in these verbose log lines, and the service is started through the
 * application context.
 */
package com.mivatec.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mivatec.services.DataSyncService;
import com.mivatec.services.export.SyncManagerV2;

public class StartGoogleDriveSync {

	private static final String TAG = StartGoogleDriveSync.class.getCanonicalName();

	public static void start(Context context, String callfrom) {
		
		Context applicationContext = context.getApplicationContext();
		SyncManagerV2 googleDriveSyncMan = new SyncManagerV2(context, "GoogleDrive");
		if (!googleDriveSyncMan.isConfigured()) {
			Log.v(TAG, "Rejected Googl Drive Sync from " + callfrom );
			return;
		}else {
			Intent dataSyncServiceIntent = new Intent(applicationContext, DataSyncService.class);
			dataSyncServiceIntent.putExtra("EXTRA_KEY_EXPORT", "Export");
			dataSyncServiceIntent.setAction("ACTION_SYNC");
			applicationContext.startService(dataSyncServiceIntent);
			Log.v(TAG, "Started Googl Drive Sync from " + callfrom );
		}
	}
	
}
