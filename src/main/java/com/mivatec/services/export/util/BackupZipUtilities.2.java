package com.mivatec.services.export.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jalsarix.db.MatDbProviderUtils;
import com.mivatec.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports other devices' backup zips from a Drive folder and deletes superseded ones.
 */
public class BackupZipUtilities {

	private static final String TAG;

	/**
	 * Polled between steps so a running sync can be aborted part-way.
	 */
	public interface StopSyncInterface {
		boolean getStop();
	}


	/**
	 * reads the latest backup zip of every other device and deletes older backup zips
	 *
	 * @param sif stop sync Interface
	 */
	public static void readBackupZipV2(Context c, DriveResourceClient mDriveClient, BackupZipCallback zca, DriveFolder pMatFolder, String accountName, StopSyncInterface sif, ArrayList<Integer[]> pResultErrors){
		// Get the files
		MatDbProviderUtils tDbProviderUtils = new MatDbProviderUtils(c);
		// Maps each device id to the newest backup timestamp seen in its zip titles.
		Map<String, Long> tLatestBackups = new HashMap<String, Long>();
		// Drive ids collected here are deleted only after the import, and only if no stop was
		// requested.
		ArrayList<DriveId> tObsoleteZips = new ArrayList<DriveId>();

		//each table stores local ids and the timestamps of these entries
		//-> to get the right local ids while changing the ids in the entries of the related tables
		HashMap<Long, Long> tLocalIdAndTimeStampBodyMeasurements = new HashMap<Long, Long>();
		HashMap<String, Long> tLocalIdAndTimeStampWorkouts = new HashMap<String, Long>();
		HashMap<String, Long> tLocalIdAndTimeStampTrainings = new HashMap<String, Long>();

		Task<MetadataBuffer> tMdbTask_order;

		// Newest-first order means the first zip met for a device is normally kept, and later ones
		// go to the obsolete list.
		SortOrder sortOrder = new SortOrder.Builder()
				.addSortDescending(SortableField.CREATED_DATE).build();

		Query query_order = new Query.Builder()
				.addFilter(Filters.contains(SearchableField.TITLE, "__backup.zip"))
				.addFilter(Filters.eq(SearchableField.TRASHED, false))
				.setSortOrder(sortOrder)
				.build();

		tMdbTask_order = mDriveClient.queryChildren(pMatFolder, query_order);

		try {
			// Each await gives up after 100 s. On failure, whatever was already collected is still
			// imported below.
			MetadataBuffer mdb = Tasks.await(tMdbTask_order, 100000L, TimeUnit.MILLISECONDS);
			int tBufferC = mdb.getCount();
			Log.v(TAG,"readBackupZip: parse " + tBufferC + " zip files");

			Long tTimeStamp, tLatest;

			for (Metadata data : mdb) {
				String entryName = data.getTitle();
				String tTargetUniqueDeviceId;

				// title format: <timestamp>__<device id>__backup.zip
				String[] tArrEntryName = entryName.split("__");
				// "1500__devA__backup.zip" splits into ["1500", "devA", "backup.zip"], giving
				// timestamp 1500 and device "devA".
				tTimeStamp = Long.parseLong(tArrEntryName[0]);
				tTargetUniqueDeviceId = tArrEntryName[1];

				if (tLatestBackups.containsKey(tTargetUniqueDeviceId)) {
					tLatest = tLatestBackups.get(tTargetUniqueDeviceId);
					// An equal timestamp is not newer, so that zip is marked obsolete.
					if (tLatest < tTimeStamp) {
						//setTimestamp
						tLatestBackups.put(tTargetUniqueDeviceId, tTimeStamp);
					} else {
						tObsoleteZips.add(data.getDriveId());
					}
				} else {
					tLatestBackups.put(tTargetUniqueDeviceId, tTimeStamp);
				}
			}

			mdb.release();
		} catch (ExecutionException e) {
			Log.e(TAG, getPosition(74) + ": " + e.getMessage());
			BackupZipUtilities.setErrorResultForExecutionException(e, c, pResultErrors, 74);
		} catch (InterruptedException e) {
			Log.e(TAG, getPosition(74) + ": " + e.getMessage());
			BackupZipUtilities.setErrorResult(c, pResultErrors, 74, 14, null);
		} catch (TimeoutException e) {
			Log.e(TAG, getPosition(74) + ": " + e.getMessage());
			BackupZipUtilities.setErrorResult(c, pResultErrors,74, 15, null);
		}

		Task<MetadataBuffer> tMDBTaskZips;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);

		//read the latest zip of every other device
		Long tBackupTimeStamp;
		// HashMap iteration order is unspecified, so devices are processed in no fixed order.
		for (String s : tLatestBackups.keySet()) {
			// Zips whose device id equals accountName are skipped.
			if(s.equals(accountName)){
				continue;
			}
			if(sif.getStop()){
				break;
			}
			tBackupTimeStamp = tLatestBackups.get(s);

			SortOrder sortOrderBackups = new SortOrder.Builder().addSortAscending(SortableField.CREATED_DATE).build();
			// The "<timestamp>__<device>" fragment narrows the search to that device's newest zip.
			Query queryBackups = new Query.Builder()
					.addFilter(Filters.contains(SearchableField.TITLE, tBackupTimeStamp + "__" + s))
					.addFilter(Filters.eq(SearchableField.TRASHED, false))
					.setSortOrder(sortOrderBackups)
					.build();

			tMDBTaskZips = mDriveClient.queryChildren(pMatFolder, queryBackups);
			try {
				MetadataBuffer mdb = Tasks.await(tMDBTaskZips, 100000L, TimeUnit.MILLISECONDS);
				Iterator<Metadata> it = mdb.iterator();
				Metadata m;
				// Labelled so that a failure to open one file moves on to the next file.
				INNER:while (it.hasNext()) {
					m = it.next();
					if (sif.getStop()) {
						break INNER;
					}
					if (m == null) {
						continue INNER;
					}
					boolean tSuccess = true;
					Task<DriveContents> fileTask = mDriveClient.openFile(m.getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY);

					DriveContents contents;
					try {
						contents = Tasks.await(fileTask, 100000L, TimeUnit.MILLISECONDS);
						// The local id lookups are re-read for every zip, so they include rows
						// added by zips imported earlier.
						readLocalWorkouts(c, tLocalIdAndTimeStampWorkouts, pResultErrors);
						readLocalZalretec(c, tLocalIdAndTimeStampBodyMeasurements, pResultErrors);
					} catch (ExecutionException e) {
						Log.e(TAG,getPosition(76)+": "+e.getMessage());
						setErrorResultForExecutionException(e, c, pResultErrors, 76);
						continue INNER;
					} catch (InterruptedException e) {
						Log.e(TAG,getPosition(76)+": "+e.getMessage());
						setErrorResult(c, pResultErrors, 76, 14, null);
						continue INNER;
					} catch (TimeoutException e) {
						Log.e(TAG,getPosition(76)+": "+e.getMessage());
						setErrorResult(c, pResultErrors,76, 15, null);
						continue INNER;
					}
					readLocalTrainings(c, tLocalIdAndTimeStampTrainings, pResultErrors);
					ZipInputStream zin = new ZipInputStream(contents.getInputStream());
					ZipEntry ze;
					// The totals only feed progress messages. If the index entry is missing or
					// comes later, they read "n/0".
					int tCZalreTec = 0, tCWorkout = 0, tCTrainings = 0, tCBadges = 0;
					int tBodyMeasures = 0, tWorkouts = 0, tTrainings = 0, tBadges = 0;
					try {
						while ((ze = zin.getNextEntry()) != null) {
							String entryName = ze.getName();
							Log.v(TAG, "readBackupZip:" + entryName);

							// A missing "workouts" or "bodymeasures" key is only logged;
							// "trainings" and "badges" default to 0.
							if (entryName.contains("index")) {
								JSONObject jObj = loadJsonFile(c, zin, pResultErrors);
								try {
									tWorkouts = jObj.getInt("workouts");
									tBodyMeasures = jObj.getInt("bodymeasures");
									tTrainings = jObj.optInt("trainings");
									tBadges = jObj.optInt("badges");
								} catch (JSONException e) {
									Log.e(TAG, "readBackupZip: could not read index: " + e.getMessage());
								}
							} else if (entryName.contains("__header")) {
								tCWorkout++;
								if (zca != null) {
									zca.onStateMassage(c.getString(R.string.Read_workout) + " " + tCWorkout + "/" + tWorkouts);
								}
								try {
									// A false return clears tSuccess. An exception is only
									// recorded in pResultErrors.
									if (!importWorkoutHeader(c, tLocalIdAndTimeStampWorkouts, entryName, zin, tDbProviderUtils, pResultErrors)) {
										tSuccess = false;
									}
								} catch (Exception e) {
									Log.e(TAG, getPosition(90) + ": " + e.getMessage());
									setErrorResult(c, pResultErrors, 90, 13, null);
								}
								// Leaving the entry loop on stop also keeps LAST_SNC_KEY from
								// being advanced below.
								if (sif.getStop()) {
									break;
								}
							} else if (entryName.contains("__bodymeasuerdata")) {
								tCZalreTec++;
								if (zca != null) {
									zca.onStateMassage(c.getString(R.string.Read_body_measure) + " " + tCZalreTec + "/" + tBodyMeasures);
								}
								try {
									if (!importZalretec(c, tLocalIdAndTimeStampBodyMeasurements, entryName, zin, tDbProviderUtils, pResultErrors)) {
										tSuccess = false;
									}
								} catch (Exception e) {
									Log.e(TAG, getPosition(91) + ": " + e.getMessage());
									setErrorResult(c, pResultErrors, 91, 13, null);
								}
								if (sif.getStop()) {
									break;
								}
							} else if (entryName.contains("__trainingdata")) {
								tCTrainings++;
								if (zca != null) {
									zca.onStateMassage(c.getString(R.string.Read_goal_and_training) + " " + tCTrainings + "/" + tTrainings);
								}
								try {
									if (!importTrainings(c, tLocalIdAndTimeStampTrainings, entryName, zin, tDbProviderUtils, pResultErrors)) {
										tSuccess = false;
									}
								} catch (Exception e) {
									Log.e(TAG, getPosition(93) + ": " + e.getMessage());
									setErrorResult(c, pResultErrors, 93, 13, null);
								}
								if (sif.getStop()) {
									break;
								}
							} else if (entryName.contains("__badgedata")) {
								tCBadges++;
								if (zca != null) {
									zca.onStateMassage(c.getString(R.string.Read_Badge) + " " + tCBadges + "/" + tBadges);
								}
								try {
									if (!importBadges(c, entryName, zin, tDbProviderUtils, pResultErrors)) {
										tSuccess = false;
									}
								} catch (Exception e) {
									Log.e(TAG, getPosition(94) + ": " + e.getMessage());
									setErrorResult(c, pResultErrors, 94, 13, null);
								}
								if (sif.getStop()) {
									break;
								}
							}
						}

						// remember the modification date of the last completely imported zip
						if(!sif.getStop() && tSuccess) {
							// LAST_SNC_KEY only ever moves forward, to the largest modification
							// date of a fully read zip.
							long tModified = m.getModifiedDate().getTime();
							if(tModified > sp.getLong("LAST_SNC_KEY", 0)){
								SharedPreferences.Editor edit = sp.edit();
								edit.putLong("LAST_SNC_KEY", tModified);
								edit.apply();
							}
						}
					}
					catch (IOException e) {
						Log.e(TAG, getPosition(78)+": " + e.getMessage());
						setErrorResult(c, pResultErrors, 78, 13, null);
					}
					catch (Exception e) {
						Log.e(TAG, getPosition(75)+": " + e.getMessage());
						setErrorResult(c, pResultErrors, 75, 13, null);
					}
					finally {
						try {
							// Closing the zip stream also closes the underlying DriveContents
							// stream.
							zin.close();
						} catch (IOException e) {
							Log.e(TAG, getPosition(75)+" ZipStreamClose: " + e.getMessage());
						}
					}
				}
				mdb.release();
			} catch (ExecutionException e) {
				Log.e(TAG, getPosition(77) + ": " + e.getMessage());
				setErrorResultForExecutionException(e, c, pResultErrors, 77);
			} catch (InterruptedException e) {
				Log.e(TAG, getPosition(77) + ": " + e.getMessage());
				setErrorResult(c, pResultErrors, 77, 14, null);
			} catch (TimeoutException e) {
				Log.e(TAG, getPosition(77) + ": " + e.getMessage());
				setErrorResult(c, pResultErrors, 77, 15, null);
			}
		}


		// delete obsolete zips
		if(!sif.getStop()) {
			Task<Void> tDriveTask;
			// Each delete is awaited on its own; a failure is recorded and the loop continues with
			// the next id.
			for (DriveId tId : tObsoleteZips) {
				tDriveTask = mDriveClient.delete(tId.asDriveFile());
				try {
					Tasks.await(tDriveTask, 100000L, TimeUnit.MILLISECONDS);
					Log.v(TAG, "Deleted older Version");
				} catch (ExecutionException e) {
					Log.v(TAG, "Error: Could not delete older Version");
					Log.e(TAG, getPosition(92) + ": " + e.getMessage());
					BackupZipUtilities.setErrorResultForExecutionException(e, c, pResultErrors, 92);
				} catch (InterruptedException e) {
					Log.e(TAG, getPosition(92) + ": " + e.getMessage());
					BackupZipUtilities.setErrorResult(c, pResultErrors, 92, 14, null);
				} catch (TimeoutException e) {
					Log.e(TAG, getPosition(92) + ": " + e.getMessage());
					BackupZipUtilities.setErrorResult(c, pResultErrors, 92, 15, null);
				}
			}
		}
	}
}
