/*
 * Exports one stored workout as a TCX XML file. onHandleIntent reads the "workoutId" extra, loads
 * that workout's summary row, and opens an output stream in one of two places: a new document in
 * the tree given by the intent's data URI, or a file in the app's export folder. It then calls
 * writeTcxFile, which writes a single Lap holding one Track per run of consecutive rows that share
 * a segment number, followed by an Author block. A write failure deletes the partial file. The
 * outcome is reported by a local broadcast and by a notification that reuses the progress
 * notification's id.
 */
package com.mivatec.services;

import app.util.NotificationChannelFactory;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Xml;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import app.storage.StoragePaths;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import app.prefs2.DateUtils2;

import androidx.core.app.NotificationCompat;

/**
 * IntentService runs each request on its single worker thread, so exports are handled one at a
 * time, off the main thread.
 */
public class TcxExportIntentService extends IntentService {
	/**
	 * Set by either show method and left null if the system service is unavailable; onHandleIntent
	 * checks it to cancel the progress notification.
	 */
	public NotificationManager notificationManager;
	public NotificationCompat.Builder notificationBuilder;
	/**
	 * Both the progress and the result notifications are posted under this one id, so each post
	 * replaces whatever is currently shown.
	 */
	public final int notificationId = 42;

	public TcxExportIntentService() {
		super(TcxExportIntentService.class.getName());
	}

	/**
	 * Picks the text and icon from result: 1 gives the success text, 3 gives the I/O error text,
	 * and any other value gives the generic error text. onHandleIntent passes 3 for its
	 * write-failure code 2 and passes 2 for its code 3 or 0, so those two codes arrive here
	 * swapped.
	 */
	public final void showResultNotification( int result)
	{
		// With no NotificationManager nothing is shown, and the field stays null.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
		notificationBuilder = mBuilder;

		mBuilder.setContentTitle( getApplicationContext().getResources().getString(R.string.app_name));
		Resources r = getResources();
		Bitmap bm = BitmapFactory.decodeResource(r, R.drawable.dangerous_dog_icon);
		mBuilder.setLargeIcon(bm);

		if (result == 1) {
			mBuilder.setContentText( getApplicationContext().getResources().getString(R.string.exporting_tcx_done));
			mBuilder.setSmallIcon(R.drawable.icon_checkmark);
			mBuilder.setTicker( "");
		}
		else if (result == 3) {
			mBuilder.setContentText( getApplicationContext().getResources().getString(R.string.exporting_tcx_error_io));
			mBuilder.setSmallIcon(R.drawable.error_symbol_icon);
			mBuilder.setTicker( "");
		}
		else {
			mBuilder.setContentText( getApplicationContext().getResources().getString(R.string.exporting_tcx_error));
			mBuilder.setSmallIcon(R.drawable.error_symbol_icon);
			mBuilder.setTicker( "");
		}

		// Channels exist only from Android O. Creating a channel with an id that already exists
		// keeps the existing channel, so calling this on every notification is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel =
					NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Export Import Channel", importance, "Export Import Channel");
			notificationManager.createNotificationChannel(mChannel);
		}

		// Same id as the progress notification, so the result replaces it in place.
		notificationManager.notify(notificationId, mBuilder.build());
	}

	/**
	 * Posts an "exporting" notification with a progress bar at 0 of 100; nothing in this class
	 * moves the bar later.
	 */
	public final void showProgressNotification()
	{
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
		notificationBuilder = mBuilder;

		mBuilder.setContentTitle( getApplicationContext().getResources().getString(R.string.app_name));
		mBuilder.setContentText( getApplicationContext().getResources().getString(R.string.notification_loading_export_text));
		mBuilder.setSmallIcon(R.drawable.file_download_icon);
		mBuilder.setProgress(100, 0, false);
		mBuilder.setTicker( "");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel =
					NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Export Import Channel", importance, "Export Import Channel");
			notificationManager.createNotificationChannel(mChannel);
		}

		// notificationBuilder was set to mBuilder just above, so both names refer to the same
		// builder.
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	/**
	 * Streams a complete TCX document for the workout into fos. It returns true on success and
	 * false if any exception escapes the XML writing. fos is closed in the finally block on both
	 * paths, so the caller receives an already closed stream. c is used only for its
	 * ContentResolver, which reads the workout's point rows.
	 */
	public final boolean writeTcxFile(Context c, FileOutputStream fos, WorkoutSummary workout) {
		// Empty strings remain if the package lookup fails, and the Author/Build tags are then
		// written empty.
		String versionMajor = "";
		String versionMinor = "";
		String versionBuild = "";
		try {
			PackageInfo info;
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Splits the versionName on dots, e.g. "2.5.13" gives major "2", minor "5", build
			// "13". The indexing expects at least three parts.
			String[] versionTokens = info.versionName.split("[.]", 0);
			versionMajor = versionTokens[0];
			versionMinor = versionTokens[1];
			versionBuild = versionTokens[2];
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ContentResolver cr = c.getContentResolver();

		// The ISO start time serves as both the Activity Id and the Lap StartTime.
		String workoutId = DateUtils2.formatIso(workout.startTime);

		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(fos, "UTF-8");

			xmlSerializer.startDocument("UTF-8", true);

			xmlSerializer.text("\n");
			// Each setPrefix binds a prefix that is declared on the next start tag, the root.
			// Later tags in the ActivityExtension namespace are therefore written as ns3:TPX,
			// ns3:Speed and so on.
			xmlSerializer.setPrefix("ns5", "http://www.garmin.com/xmlschemas/ActivityGoals/v1");
			xmlSerializer.setPrefix("ns4", "http://www.garmin.com/xmlschemas/ProfileExtension/v1");
			xmlSerializer.setPrefix("ns3", "http://www.garmin.com/xmlschemas/ActivityExtension/v2");
			xmlSerializer.setPrefix("ns2", "http://www.garmin.com/xmlschemas/UserProfile/v2");
			xmlSerializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xmlSerializer.startTag("", "TrainingCenterDatabase");
			// The default namespace is written as a literal xmlns attribute, and every element
			// started with namespace "" falls under it.
			xmlSerializer.attribute("", "xmlns", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2");
			xmlSerializer.attribute("http://www.w3.org/2001/XMLSchema-instance","schemaLocation","http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd");
			// Indentation is produced by hand with text() calls of newlines and tabs, so the tab
			// count before each tag must match its nesting depth for the output to stay readable.
			xmlSerializer.text("\n");
			xmlSerializer.text("\t");
			xmlSerializer.startTag("", "Activities");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t");
			xmlSerializer.startTag("", "Activity");
			xmlSerializer.attribute("", "Sport", getSportName(workout));
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t");
			xmlSerializer.startTag("", "Id");
			xmlSerializer.text(workoutId);
			xmlSerializer.endTag("", "Id");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t");
			xmlSerializer.startTag("", "Lap");
			xmlSerializer.attribute("", "StartTime", workoutId);
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "TotalTimeSeconds");
			// segmentsDuration is divided by 1000 and printed with one decimal, e.g. 3725400 gives
			// "3725.4". Locale.US keeps the decimal separator a dot whatever the device locale.
			xmlSerializer.text(String.format(Locale.US,"%.1f", (workout.segmentsDuration/1000.)));
			xmlSerializer.endTag("", "TotalTimeSeconds");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "DistanceMeters");
			xmlSerializer.text(String.format(Locale.US,"%.1f", (workout.totDist)));
			xmlSerializer.endTag("", "DistanceMeters");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "MaximumSpeed");
			xmlSerializer.text(String.format(Locale.US,"%.1f", (workout.maxV)));
			xmlSerializer.endTag("", "MaximumSpeed");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "Calories");
			// energy is scaled by 0.0002388459 and rounded to a whole number, e.g. 1000000 gives
			// 238.8459, printed as "239".
			xmlSerializer.text(String.format(Locale.US,"%.0f", (0.0002388459*workout.energy)));
			xmlSerializer.endTag("", "Calories");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "AverageHeartRateBpm");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t\t\t");
			xmlSerializer.startTag("", "Value");
			// The cast truncates rather than rounds, e.g. 142.8 is written as 142.
			xmlSerializer.text("" + (int)workout.evrHr);
			xmlSerializer.endTag("", "Value");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.endTag("", "AverageHeartRateBpm");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "MaximumHeartRateBpm");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t\t\t");
			xmlSerializer.startTag("", "Value");
			xmlSerializer.text("" + workout.maxHr);
			xmlSerializer.endTag("", "Value");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.endTag("", "MaximumHeartRateBpm");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "Intensity");
			xmlSerializer.text("Active");
			xmlSerializer.endTag("", "Intensity");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "TriggerMethod");
			xmlSerializer.text("Manual");
			xmlSerializer.endTag("", "TriggerMethod");
			// -1 means no Track element is open yet.
			int segmentNumber = -1;
			// Point rows are requested by passing the workout id as the only selection argument,
			// with no sort order. Tracks follow row order, so a segment whose rows are not
			// consecutive produces more than one Track.
			try (Cursor cursor = cr.query(MatDbProvider.WORKOUTPOINTS_URI, null,
					null,
					new String[] { String.valueOf(workout.getId()) }, null)) {
				// A null cursor writes no Tracks, but the Lap is still completed below.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						cursor.getLong(cursor.getColumnIndex("workoutid"));
						Double lat = null, lon = null;
						Double altitude = null;
						Double speed = null;
						Integer hr = null;
						if (!cursor.isNull(cursor.getColumnIndex("lat")))
							lat = (double)cursor.getInt(cursor.getColumnIndex("lat"))/1e6;
						if (!cursor.isNull(cursor.getColumnIndex("lon")))
							lon = (double)cursor.getInt(cursor.getColumnIndex("lon"))/1e6;
						if (!cursor.isNull(cursor.getColumnIndex("altitude")))
							altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));

						if (!cursor.isNull(cursor.getColumnIndex("speed")))
							speed = cursor.getDouble(cursor.getColumnIndex("speed"));

						// duration is an offset in milliseconds from the workout start; it is
						// added to startTime to give the point's Time.
						long timeStamp = (cursor.getLong(cursor.getColumnIndex("duration")));
						if (!cursor.isNull(cursor.getColumnIndex("heartrate")))
							hr = cursor.getInt(cursor.getColumnIndex("heartrate"));

						double wpDistance = cursor.getDouble(cursor.getColumnIndex("distance"));
						int wpSegmentNumber = cursor.getInt(cursor.getColumnIndex("segment"));

						// A new segment closes the previous track and opens a new one
						if (wpSegmentNumber != segmentNumber) {
							// Skipped for the first point, because no Track is open yet to close.
							if (segmentNumber != -1) {
								xmlSerializer.text("\n");
								xmlSerializer.text("\t\t\t\t\t");
								xmlSerializer.endTag("", "Track");
							}
							segmentNumber = wpSegmentNumber;
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t");
							xmlSerializer.startTag("", "Track");
						}

						xmlSerializer.text("\n");
						xmlSerializer.text("\t\t\t\t\t\t");
						xmlSerializer.startTag("", "Trackpoint");
						xmlSerializer.text("\n");
						xmlSerializer.text("\t\t\t\t\t\t\t");
						xmlSerializer.startTag("", "Time");
						xmlSerializer.text(DateUtils2.formatIso(workout.startTime + timeStamp));
						xmlSerializer.endTag("", "Time");
						// Position is written only when both coordinates are present; a point
						// without a fix still gets Time and any other values it has.
						if (lat != null && lon != null) {
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t");
							xmlSerializer.startTag("", "Position");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t\t");
							xmlSerializer.startTag("", "LatitudeDegrees");
							xmlSerializer.text("" + lat);
							xmlSerializer.endTag("", "LatitudeDegrees");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t\t");
							xmlSerializer.startTag("", "LongitudeDegrees");
							xmlSerializer.text("" + lon);
							xmlSerializer.endTag("", "LongitudeDegrees");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t");
							xmlSerializer.endTag("", "Position");
						}

						if (altitude != null) {
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t");
							xmlSerializer.startTag("", "AltitudeMeters");
							xmlSerializer.text("" + altitude);
							xmlSerializer.endTag("", "AltitudeMeters");
						}

						// Per-point DistanceMeters is written only for workouts whose gps field is
						// positive.
						if (workout.gps > 0) {
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t");
							xmlSerializer.startTag("", "DistanceMeters");
							xmlSerializer.text("" + wpDistance);
							xmlSerializer.endTag("", "DistanceMeters");
						}

						if (hr != null) {
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t");
							xmlSerializer.startTag("", "HeartRateBpm");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t\t");
							xmlSerializer.startTag("", "Value");
							xmlSerializer.text("" + hr);
							xmlSerializer.endTag("", "Value");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t");
							xmlSerializer.endTag("", "HeartRateBpm");
						}

						// Speed is written inside the ActivityExtension TPX element, using the ns3
						// prefix bound earlier.
						if (speed != null) {
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t");
							xmlSerializer.startTag("", "Extensions");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t\t");
							xmlSerializer.startTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "TPX");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t\t\t");
							xmlSerializer.startTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "Speed");
							xmlSerializer.text("" + speed);
							xmlSerializer.endTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "Speed");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t\t");
							xmlSerializer.endTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "TPX");
							xmlSerializer.text("\n");
							xmlSerializer.text("\t\t\t\t\t\t\t");
							xmlSerializer.endTag("", "Extensions");
						}

						xmlSerializer.text("\n");
						xmlSerializer.text("\t\t\t\t\t\t");
						xmlSerializer.endTag("", "Trackpoint");
					}
					// Closes the last open Track; if there were no rows, segmentNumber is still -1
					// and nothing was opened.
					if (segmentNumber != -1) {
						xmlSerializer.text("\n");
						xmlSerializer.text("\t\t\t\t\t");
						xmlSerializer.endTag("", "Track");
					}
				}
			}


			// The lap-level extension carries the workout's average speed from evrV.
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "Extensions");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t\t");
			xmlSerializer.startTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "LX");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t\t\t");
			xmlSerializer.startTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "AvgSpeed");
			xmlSerializer.text("" + workout.evrV);
			xmlSerializer.endTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "AvgSpeed");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t\t");
			xmlSerializer.endTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "LX");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.endTag("", "Extensions");

			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t");
			xmlSerializer.endTag("", "Lap");

			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t");
			xmlSerializer.endTag("", "Activity");

			xmlSerializer.text("\n");
			xmlSerializer.text("\t");
			xmlSerializer.endTag("", "Activities");

			// The Author block follows Activities and holds the application name and the version
			// parts parsed above.
			xmlSerializer.text("\n");
			xmlSerializer.text("\t");
			xmlSerializer.startTag("", "Author");
			// The type attribute is written in the XMLSchema-instance namespace, so it appears as
			// xsi:type.
			xmlSerializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "type", "Application_t");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t");
			xmlSerializer.startTag("", "Name");
			xmlSerializer.text("Mivatec");
			xmlSerializer.endTag("", "Name");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t");
			xmlSerializer.startTag("", "Build");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t");
			xmlSerializer.startTag("", "Version");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "VersionMajor");
			xmlSerializer.text(versionMajor);
			xmlSerializer.endTag("", "VersionMajor");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "VersionMinor");
			xmlSerializer.text(versionMinor);
			xmlSerializer.endTag("", "VersionMinor");
			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t\t");
			xmlSerializer.startTag("", "BuildMajor");
			xmlSerializer.text(versionBuild);
			xmlSerializer.endTag("", "BuildMajor");

			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t\t");
			xmlSerializer.endTag("", "Version");

			xmlSerializer.text("\n");
			xmlSerializer.text("\t\t");
			xmlSerializer.endTag("", "Build");

			xmlSerializer.text("\n");
			xmlSerializer.text("\t");
			xmlSerializer.endTag("", "Author");
			xmlSerializer.text("\n");
			xmlSerializer.endTag("", "TrainingCenterDatabase");

			// endDocument finishes the document, and the flushes then push the buffered bytes down
			// to the file descriptor.
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Maps the numeric sport field to a TCX Sport value. The listed codes give "Running" or
	 * "Biking", and every other code gives "Other", e.g. 2 gives "Biking" and 7 gives "Other".
	 */
	public static String getSportName(WorkoutSummary w) {
		switch(w.sport) {
			case 16:
			case 17:
			case 18:
			case 14:
			case 15:
			case 39:
				return "Running";
			case 0:
				return "Running";
			case 25:
			case 41:
			case 1:
			case 2:
			case 3:
				return "Biking";
		}

		return "Other";
	}

	/**
	 * Handles one export request. The data URI is optional: when present, a new document is
	 * created under that tree; otherwise the file goes to StoragePaths.gpxExportPath. resultCode
	 * then chooses the broadcast and the notification sent at the end.
	 */
	@Override
	public final void onHandleIntent(Intent workIntent) {
		int resultCode = 0; // 0 = no workout, 1 = done, 2 = write error, 3 = I/O error
		Uri treeUri = workIntent.getData();
		// A missing extra gives -1, which skips the export and leaves resultCode 0, reported below
		// as the generic error.
		long workoutId = workIntent.getLongExtra("workoutId", -1);

		if (workoutId >= 0) {
			ContentResolver cr = getApplicationContext().getContentResolver();
			WorkoutSummary workout = null;
			if (workoutId >= 0) {
				// Only the first row matching the id is read into the summary.
				try (Cursor cursor = cr.query(MatDbProvider.WORKOUTS_URI, null,
						"_id=?",
						new String[] { Long.toString(workoutId) }, "_id")) {
					if (cursor != null && cursor.moveToNext()) {
						workout = new WorkoutSummary();
						MatDbProviderUtils.readWorkout(workout, cursor);
					}
				}
			}

			if (workout != null) {
			String workoutDate = DateUtils2.formatFileStamp(workout.startTime);

			// The file name comes from the workout's start time, e.g. "Workout-<stamp>.tcx".
			String fileName = "Workout-" + workoutDate + ".tcx";

			FileOutputStream fos = null;
			File gpxFile = null;
			Uri createdFileUri = null;
			ParcelFileDescriptor pfd = null;
			try {
				if (treeUri != null) {
					// If createFile or openFileDescriptor returns null, fos stays null and the
					// request ends with resultCode 3.
					DocumentFile newFile = DocumentFile.fromTreeUri(this, treeUri).createFile("application/vnd.garmin.tcx+xml", fileName);

					if (newFile != null) {
						createdFileUri = newFile.getUri();
						// The FileOutputStream wraps the descriptor's raw file descriptor, so pfd
						// must still be closed on its own, as the code below does.
						pfd = getContentResolver().openFileDescriptor(createdFileUri, "rw");
						if (pfd != null) {
							fos = new FileOutputStream(pfd.getFileDescriptor());
						}
					}
				}
				else {
					Context applicationContext = getApplicationContext();
					String workoutPath = StoragePaths.workoutPath;
					// Makes sure the app's external files directory exists before the export file
					// is created.
					applicationContext.getExternalFilesDir(null).mkdirs();
					gpxFile = new File(StoragePaths.gpxExportPath + File.separator + fileName);

					// createNewFile just returns false if the file already exists; the
					// FileOutputStream then truncates it, so an earlier export with the same name
					// is overwritten.
					gpxFile.createNewFile();
					fos = new FileOutputStream(gpxFile);
				}
				if (fos != null) {
					// The progress notification appears only once an output stream is open.
					showProgressNotification();
					if (writeTcxFile(getApplicationContext(), fos, workout))
						resultCode = 1;
					else {
						resultCode = 2;
						// On a write failure the partial output is removed: the created document
						// is deleted through DocumentsContract, or the local file is deleted.
						if (treeUri != null) {
							DocumentsContract.deleteDocument(getContentResolver(), createdFileUri);
						}
						else {
							if (gpxFile.exists())
								gpxFile.delete();
						}
					}
					// writeTcxFile has already closed fos. FileOutputStream ignores a second
					// close, and its flush does nothing.
					fos.flush();
					fos.close();
				}
				else {
					// No stream could be opened, so nothing was written.
					resultCode = 3;
				}
				if (pfd != null)
					pfd.close();
			}
			catch (NullPointerException e) {
				Log.e("com.mivatec.services.TcxExportIntentService", e.toString());
				resultCode = 3;
			} catch (Exception e) {
				Log.e("com.mivatec.services.TcxExportIntentService", e.toString());
				resultCode = 3;
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (pfd != null)
						pfd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Removes the progress notification; the field is null only if no notification was
			// ever shown.
			if (notificationManager != null)
				notificationManager.cancel(notificationId);
			}
		}

		// Success and write failure send MSG_TYPE 1; other outcomes, including resultCode 0 when
		// no workout was found, send MSG_TYPE 0. Each case then posts a result notification under
		// the shared id.
		switch (resultCode) {
			case 1: {
				// Sent through LocalBroadcastManager, so only receivers registered in this process
				// for this action receive it.
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				msgIntent.putExtra("MSG_TYPE", 1);
				msgIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(R.string.exporting_tcx_saved));
				LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

				showResultNotification(1);
			}
			break;
			case 2: {
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				msgIntent.putExtra("MSG_TYPE", 1);
				msgIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(R.string.exporting_tcx_error_io));
				LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

				showResultNotification(3);
			}
			break;
			case 3:
			default: {
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				msgIntent.putExtra("MSG_TYPE", 0);
				msgIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(R.string.exporting_tcx_error));
				LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

				showResultNotification(2);
			}
			break;
		}
	}
}
