/*
 * Reads and writes the app's records through the ContentResolver against MatDbProvider URIs:
 * workout headers, waypoints, datapoints, markers, zalretec rows and installed goals. Writes turn
 * objects into ContentValues with the createContentValues overloads. Reads open a cursor through
 * one of the private getXCursor helpers, then copy the row into an object. Zalretec, waypoint,
 * datapoint and marker rows are copied by column name through the Cached…Indexes classes; workout
 * headers and goals are read by fixed column position. Waypoints, datapoints and markers can be
 * walked with lazy iterators that fetch fixed-size batches and resume one id past the last row
 * read. Methods that open and consume a cursor close it in a finally block; the public cursor
 * getters and the iterators leave closing to the caller.
 */
package com.jalsarix.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.jalsarix.db.interfaces.IMatDbProviderUtils;
import com.jalsarix.global.types.Gender;
import com.mivatec.global_utils.Swatch;
import com.mivatec.global_utils.TimeConverter;
import com.mivatec.goals.Goal;
import com.mivatec.goals.ParameterGoal;
import com.mivatec.goals.Training;

import java.util.NoSuchElementException;

import org.json.JSONObject;

/**
 * Keeps only the resolver and context given at construction and caches no rows, so every call
 * sends a new query or write to the provider.
 */
public class MatDbProviderUtils implements IMatDbProviderUtils {
	/**
	 * Source codes for insertOrReplaceZalretec. 1, 2 and 4 match existing rows by date; 3 and 5
	 * match by id.
	 */
	public static final int BM_SOURCE_CSV = 1;
	public static final int BM_SOURCE_SYNC = 2;
	public static final int BM_SOURCE_EDITOR = 3;
	public static final int BM_SOURCE_WITHINGS = 4;
	public static final int BM_SOURCE_PREFERENCES = 5;

	/**
	 * Taken from the context once in the constructor. Every query, insert, update, delete and bulk
	 * insert in this class goes through it.
	 */
	private ContentResolver mContentResolver;
	/**
	 * Passed to the Training and ParameterGoal constructors in getGoal. Its application context is
	 * given to each MatDbWorkout created in getWorkout.
	 */
	private Context mContext;

	private static final boolean DEBUG = false;
	private final static String TAG = "MatDbProviderUtils";

	/**
	 * Row limit of each batch the three iterators fetch. A batch that comes back with exactly this
	 * many rows means more rows may follow; a shorter batch ends the walk. Example: 100000
	 * waypoints are read as batches of 40000, 40000 and 20000.
	 */
	private final int defaultCursorBatchSize = 40000;

	/**
	 * 
	 * @param context
	 *            The context
	 */
	public MatDbProviderUtils(final Context context) {
		mContentResolver = context.getContentResolver();
		mContext = context;
	}

	/**
	 * Get the position in the List View for the workout with a given value. The returning array contains two values: the workout category position (or -1) and the
	 * workout position (or -1)
	 * 
	 * @param workoutId
	 *            The id of the workout to be located
	 * @return The workout category and workout position as an array
	 */
	@Override
	public int[] getListPosition(final long workoutId) {
		// Both entries start at -1. An entry stays -1 when the provider returns a null cursor or
		// the matching column holds NULL.
		int[] pos = new int[] { -1, -1 };
		Cursor cur = null;
		try {
			// The workout id is the only selection argument and the selection itself is null, so
			// the provider's handling of LISTPOSITION_URI decides how the id is used.
			cur = mContentResolver.query(MatDbProvider.LISTPOSITION_URI, null, null, new String[] { String.valueOf(workoutId) }, null);
			if (cur != null) {
				// Only the first row is read. Column 0 holds the category position and column 1
				// the workout position.
				cur.moveToFirst();
				if (!cur.isNull(0))
					pos[0] = cur.getInt(0);
				if (!cur.isNull(1))
					pos[1] = cur.getInt(1);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return pos;
	}

	public void repairUUIDs(final String filter) {
		// A null or empty filter issues no update at all. Otherwise the filter is passed as the
		// where clause with null ContentValues, and the provider decides what a repair changes.
		if (filter != null && !filter.isEmpty()) {
			mContentResolver.update(MatDbProvider.REPAIR_UUIDS_URI, null, filter, null);
		}
	}

	@Override
	public MatDbZalretec getLastZalretec() {
		MatDbZalretec zalretec = null;
		Cursor cur = null;
		try {
			// The inner select finds the newest date among rows with deleted=0. The join on t is
			// not filtered by deleted, so it returns every row with that date. Only the first
			// returned row is turned into an object.
			final String query = "Select * from zalretec t " + " inner join (" + " Select MAX(date) as max_date" + " FROM zalretec WHERE deleted=0"
					+ " ) a on a.max_date = t.date";
			cur = getZalretecCursor(query, new String[] {});
			// The cursor is closed in the finally block on every path, including when
			// createMatDbZalretec throws.
			if (cur != null && cur.moveToFirst()) {
				zalretec = createMatDbZalretec(cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return zalretec;
	}

	@Override
	public MatDbZalretec getZalretec(final long zalretecId) {
		MatDbZalretec zalretec = null;
		Cursor cur = null;
		// A negative id returns null before any query is sent, so an unsaved object with id -1
		// never reaches the provider.
		if (zalretecId < 0)
			return null;
		try {
			cur = getZalretecCursor("Select * FROM zalretec WHERE _id=?", new String[] { Long.toString(zalretecId) });
			if (cur != null && cur.moveToNext()) {
				zalretec = createMatDbZalretec(cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return zalretec;
	}

	public MatDbZalretec getZalretecByDate(final long dateUtc) {
		MatDbZalretec zalretec = null;
		Cursor cur = null;
		try {
			// Matches the exact stored date and does not filter on deleted. If several rows share
			// the date, the first row the query returns is used.
			cur = getZalretecCursor("Select * FROM zalretec WHERE date=?", new String[] { Long.toString(dateUtc) });
			if (cur != null && cur.moveToNext()) {
				zalretec = createMatDbZalretec(cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return zalretec;
	}

	private Uri insertZalretec(final MatDbZalretec zalretec) {
		final ContentValues values = createContentValues(zalretec);
		// The item URI is built with id 0. The id actually stored depends on whether
		// createContentValues put _id into the values, and on the provider.
		final Uri itemUri = ContentUris.appendId(MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(), 0L).build();
		return mContentResolver.insert(itemUri, values);
	}

	private int updateZalretec(final MatDbZalretec zalretec) {
		final ContentValues values = createContentValues(zalretec);
		int rows = 0;
		long id = zalretec.getId();
		// A negative id logs an error and returns 0 with no provider call. Otherwise the id goes
		// both into the URI and into the _id=? argument, and the provider's count is returned.
		if (id >= 0) {
			final String[] whereArgs = new String[] { Long.toString(id) };
			final Uri itemUri = ContentUris.appendId(MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(), id).build();
			rows = mContentResolver.update(itemUri, values, "_id=?", whereArgs);
		} else {
			Log.e(TAG, "updateZalretec id=-1 ERROR");
		}
		return rows;
	}

	/**
	 * Returns the smaller of two times: the newest date of this provider's live rows (deleted=0)
	 * and the oldest date of its deleted rows. When no usable deleted date exists, the current
	 * time is compared instead. Example: newest live 1000 and oldest deleted 800 gives 800. Newest
	 * live 1000 and no deleted rows gives min(now, 1000) = 1000. With no live rows, maxDate stays
	 * 0 and the result is 0.
	 */
	public long getLoadFromProviderMeasureTime(final String provider) {
		Cursor cur = null;
		Cursor cur2 = null;
		long maxTime;
		long maxDate = 0;
		try {
			cur = getZalretecCursor("Select MAX(date) FROM zalretec WHERE provider =? AND deleted = 0", new String[] { provider });
			if (cur != null && cur.moveToNext()) {
				maxDate = cur.getLong(0);
			}

			// Fallback for the second comparison value when the provider has no deleted rows or
			// their MIN is not positive.
			maxTime = Swatch.getInstance().currentTimeMillis();
			cur2 = getZalretecCursor("Select MIN(date) FROM zalretec WHERE provider =? AND deleted = 1", new String[] { provider });
			if (cur2 != null && cur2.moveToNext()) {
				// MIN over no rows is NULL, which getLong reads as 0. The > 0 test then keeps the
				// current time.
				if (cur2.getLong(0) > 0) {
					maxTime = cur2.getLong(0);
				}
			}
		} finally {
			if (cur != null)
				cur.close();
			if (cur2 != null)
				cur2.close();
		}
		// Example: maxDate 1500, oldest deleted 2000, so min(2000, 1500) = 1500.
		return Math.min(maxTime, maxDate);
	}

	/**
	 * Returns -1 when no live row has a weight above 0, when the cursor is null, or when the query
	 * or read throws. A thrown exception is only printed.
	 */
	public double getLastUserWeight() {
		Cursor cur = null;
		double lastUserWeight = -1;
		try {
			try {
				// Newest date first, so the first row is the most recent live measure with a
				// positive weight.
				cur = getZalretecCursor("Select * FROM zalretec WHERE weight>? AND deleted=0" + " ORDER BY date desc",
						new String[] { Integer.toString(0) });
				if (cur != null && cur.moveToNext()) {
					// Column 7 is read by position from SELECT *, so this depends on the
					// zalretec table's column order and not on the name-based indexes.
					if (!cur.isNull(7)) {
						lastUserWeight = cur.getDouble(7);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return lastUserWeight;
	}

	/**
	 * Set the insync flag of a body measure
	 * 
	 * @param zalretecId
	 *            The id of the body measure
	 * @param inSync
	 *            sync or not
	 * @return Number of updated rows
	 */
	public int setZalretecInSyncFlag(final long zalretecId, final boolean inSync) {
		int rows = 0;
		// A negative id logs an error and returns 0 without an update. Otherwise only the insync
		// column of that row is written.
		if (zalretecId >= 0) {
			final Uri itemUri = ContentUris.appendId(MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(), zalretecId).build();
			final ContentValues values = new ContentValues();
			values.put("insync", inSync);
			final String[] whereArgs = new String[] { Long.toString(zalretecId) };
			rows = mContentResolver.update(itemUri, values, "_id=?", whereArgs);
		} else {
			Log.e(TAG, "setZalretecInSyncFlag id=-1 ERROR");
		}
		return rows;
	}

	/**
	 * Insert a zalretec only if no existing zalretec with the same date exists, otherwise update the existing zalretec.
	 * 
	 * @param bm
	 *            The body measure
	 * @param source
	 *            The source, e.g. MatDbProviderUtils.BM_SOURCE_WITHINGS
	 * @return Number of inserted or updated rows. Note: a updated rows can be 0 if the same data exists
	 */
	public int insertOrReplaceZalretec(final MatDbZalretec bm, final int source) {
		// The match rule depends on source. Sources 1, 2 and 4 look for an existing row by date; 3
		// and 5 by id. Any other value logs an error, writes nothing and returns 0.
		int rows = 0;
		boolean isSyncOrCsvImport = source == BM_SOURCE_CSV || source == BM_SOURCE_SYNC;
		boolean isEditorOrPreference = (source == BM_SOURCE_EDITOR) || (source == BM_SOURCE_PREFERENCES);
		boolean isFromWithings = source == BM_SOURCE_WITHINGS;
		if (isSyncOrCsvImport || isFromWithings) {
			// For date-matched sources the passed object's own id is set to -1 before the lookup,
			// changing the caller's object in place. A new row then gets its id from the provider,
			// and an update uses the id of the row found by date.
			final long date = bm.getDate();
			// replace zalretec with same date
			bm.setId(-1);
			// A negative date skips the lookup and inserts a new row.
			if (date >= 0) {
				boolean found = false;
				long rowId = -1;
				Cursor cur = null;
				try {
					// The lookup also matches rows marked deleted. The update that follows writes
					// every column of the incoming object, its deleted flag included, over the
					// found row.
					cur = getZalretecCursor("Select _id FROM zalretec WHERE date=? ", new String[] { Long.toString(date) });
					if (cur != null && cur.moveToNext()) {
						found = true;
						rowId = cur.getLong(0);
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
				// Example: a row with date 1700 and _id 12 exists. An incoming measure with date
				// 1700 gets id 12 and updates that row. The provider's count is returned, which
				// can be 0.
				if (found && rowId >= 0) {
					bm.setId(rowId);
					rows = updateZalretec(bm);
				} else {
					// The count 1 is set without reading the Uri that insertZalretec returns.
					insertZalretec(bm);
					rows = 1;
				}
			} else {
				insertZalretec(bm);
				rows = 1;
			}
		} else if (isEditorOrPreference) {
			// Editor and preference sources keep the caller's id. Example: id 7 with no row 7 in
			// the table inserts values that carry _id 7; id -1 inserts without _id.
			final long rowId = bm.getId();
			if (rowId >= 0) {
				// check if rowId exists
				boolean found = false;
				Cursor cur = null;
				try {
					// Existence check only. A row marked deleted counts as found and is then
					// updated.
					cur = getZalretecCursor("Select * FROM zalretec WHERE _id=? ", new String[] { Long.toString(rowId) });
					if (cur != null && cur.moveToNext()) {
						found = true;
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
				if (found) {
					rows = updateZalretec(bm);
				} else {
					insertZalretec(bm);
					rows = 1;
				}
			} else {
				insertZalretec(bm);
				rows = 1;
			}
		} else {
			Log.e(TAG, "Could not save or update Zalretec");
		}
		return rows;
	}

	/**
	 * A null object, or one with a negative id, returns with no write. Only the database row
	 * changes; the passed object keeps its old version and flags.
	 */
	public void deleteZalretec(final MatDbZalretec zalretec) {
		if (zalretec == null || zalretec.getId() < 0)
			return;
		final long id = zalretec.getId();
		final long oldVersion = zalretec.getVersion();
		long version = Swatch.getInstance().currentTimeMillis();
		// The stored version must strictly increase even when the clock is behind. Example: old
		// version 5000 and clock 4990 give 5001; clock 6000 gives 6000.
		if (version <= oldVersion) {
			version = oldVersion + 1;
		}
		// Soft delete: the row stays in the table with deleted=1, the new version and insync=0.
		// deleteZalretecFinally is the method that sends a provider delete.
		final ContentValues values = new ContentValues();
		values.put("deleted", 1);
		values.put("version", version);
		values.put("insync", 0);

		final String[] whereArgs = new String[] { Long.toString(id) };
		final Uri itemUri = ContentUris.appendId(MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(), id).build();
		mContentResolver.update(itemUri, values, "_id=?", whereArgs);
	}

	/**
	 * Clears insync on all zalretec, workout header and installed goal rows. Returns the sum of
	 * the three update counts.
	 */
	public int unsyncAllData() {
		ContentValues bmValues = new ContentValues();
		bmValues.put("insync", 0);
		// With a null where clause, each of the three updates covers every row of its table, rows
		// marked deleted included.
		int rows = mContentResolver.update(MatDbProvider.ZALRETEC_DIR_URI, bmValues, null, null);

		ContentValues workoutValues = new ContentValues();
		workoutValues.put("insync", 0);
		rows += mContentResolver.update(MatDbProvider.WORKOUTHEADER_DIR_URI, workoutValues, null, null);

		ContentValues goalValues = new ContentValues();
		goalValues.put("insync", 0);
		rows += mContentResolver.update(MatDbProvider.GOALINSTALLED_DIR_URI, goalValues, null, null);

		return rows;
	}

	public void deleteZalretecFinally(final long id) {
		// Unlike deleteZalretec, the id is not range-checked and no flags or versions are written.
		// A delete with an empty selection goes straight to the item URI.
		final Uri itemUri = ContentUris.appendId(MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(), id).build();
		mContentResolver.delete(itemUri, "", null);
	}

	/**
	 * Marks every zalretec row deleted and not in sync, and stamps all of them with the same
	 * current-clock version.
	 */
	public void setDeletedAllZalretec() {
		final ContentValues values = new ContentValues();
		values.put("deleted", 1);
		// The time is read once, so every row gets this same version no matter what version it
		// held before.
		values.put("version", Swatch.getInstance().currentTimeMillis());
		values.put("insync", 0);
		mContentResolver.update(MatDbProvider.ZALRETEC_DIR_URI, values, null, null);
	}

	/**
	 * Get the content cursor of all body measures.
	 * 
	 * Call cursor.close() after using.
	 * 
	 * @return The cursor
	 */
	public Cursor getZalretecCursor() {
		// Returns all rows, rows marked deleted included. The result can be null if the provider
		// returns no cursor.
		final String sql = "Select * FROM zalretec";
		final String[] whereArgs = new String[] {};
		return getZalretecCursor(sql, whereArgs);
	}

	public Goal getGoal(final long goalId) {
		Goal goal = null;
		// A negative id returns null with no query.
		if (goalId < 0) {
			return null;
		}
		Cursor cur = null;
		try {
			// Rows with deleted=1 are skipped. A NULL deleted value counts as not deleted.
			cur = getGoalCursor(null, "_id=? AND (deleted!=1 OR deleted IS NULL )", new String[] { Long.toString(goalId) }, "_id");
			if (cur != null && cur.moveToNext()) {
				// Columns are read by position: 5 holds the goal type as a Goal.GoalType ordinal
				// and 2 holds the goal's JSON text. These reads depend on the installed-goal
				// table's column order.
				final int goaltype = cur.getInt(5);
				final String bytes = cur.getString(2);
				JSONObject json;
				try {
					json = new JSONObject(bytes);
					// Only the TRAINING and GOAL ordinals produce an object; any other type leaves
					// goal null. Example: a row whose type equals Goal.GoalType.GOAL.ordinal()
					// becomes a ParameterGoal carrying the requested id.
					if (goaltype == Goal.GoalType.TRAINING.ordinal()) {
						goal = new Training(mContext, json);
						goal.setId(goalId);
					} else if (goaltype == Goal.GoalType.GOAL.ordinal()) {
						goal = new ParameterGoal(mContext, json);
						goal.setId(goalId);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				} catch (StackOverflowError e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return goal;
	}

	/**
	 * Set the insync flag of a workout header
	 * 
	 * @param workoutId
	 *            The id of the workout
	 * @param inSync
	 *            sync or not
	 * @return Number of updated rows
	 */
	public int setMatDbWorkoutHeaderInSyncFlag(final long workoutId, final boolean inSync) {
		int rows = 0;
		// Same pattern as setZalretecInSyncFlag, but against the workout header item URI. A
		// negative id logs an error and returns 0.
		if (workoutId >= 0) {
			final Uri itemUri = ContentUris.appendId(MatDbProvider.WORKOUTHEADER_ITEM_URI.buildUpon(), workoutId).build();
			final ContentValues values = new ContentValues();
			values.put("insync", inSync);
			final String[] whereArgs = new String[] { Long.toString(workoutId) };
			rows = mContentResolver.update(itemUri, values, "_id=?", whereArgs);
		} else {
			Log.e(TAG, "setMatDbWorkoutHeaderInSyncFlag id=-1 ERROR");
		}
		return rows;
	}

	/**
	 * 
	 * @return true on success, false on error
	 */
	public boolean insertManualWorkout(final MatDbWorkoutHeader workout, final String deviceId, final int appVersionCode) {
		// Uses two provider calls. The insert yields the row id needed to build the UUID, then
		// updateWorkout writes the completed header. Any exception returns false, including a null
		// Uri from insert or a non-numeric last path segment. The method issues no delete for a
		// row already inserted.
		boolean success = true;
		try {
			final ContentValues initialValues = createContentValues(workout);
			final Uri itemUri = ContentUris.appendId(MatDbProvider.RECORDING_URI.buildUpon(), 0L).build();
			final Uri uri = mContentResolver.insert(itemUri, initialValues);
			// The new row id is parsed from the last segment of the returned Uri and stored on the
			// object before the UUID is built from it.
			final long workoutId = Long.parseLong(uri.getLastPathSegment());
			workout.setId(workoutId);
			if (deviceId != null && !deviceId.isEmpty()) {
				// Example: device id "abc" and new row id 42 give UUID "abc_42". A null or empty
				// device id leaves the UUID as the caller set it.
				workout.setUUID(deviceId + "_" + workoutId);
			}
			workout.setAppVersionCode(appVersionCode);
			workout.setWorkoutVersion(Swatch.getInstance().currentTimeMillis());
			// The offset is divided by 1000 and cast to int before it is stored. Example: 7200000
			// becomes 7200.
			int tzo = (int) (TimeConverter.getLocalDateOffset() / 1000);
			workout.setTzo(tzo);
			workout.setHasTzo(true);
			// updateWorkout matches on _id, which was set from the insert above. This second write
			// stores the UUID, app version, workout version and offset set here; its count is not
			// checked.
			updateWorkout(workout);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Insert a workout. Only workouts which are furthermore not recorded.
	 */
	public long insertImportedWorkout(final MatDbWorkoutHeader workout) {
		// Unlike insertManualWorkout, the object is not changed and the id is only returned. A
		// null Uri from insert throws NullPointerException, and a non-numeric last segment throws
		// NumberFormatException, to the caller.
		final ContentValues initialValues = createContentValues(workout);
		final Uri itemUri = ContentUris.appendId(MatDbProvider.RECORDING_URI.buildUpon(), 0L).build();
		final Uri uri = mContentResolver.insert(itemUri, initialValues);
		final long rowId = Long.parseLong(uri.getLastPathSegment());
		return rowId;
	}

	public int updateImportedWorkout(MatDbWorkoutHeader workout) {
		// Writes every header column to the row whose _id matches the header's id, and returns the
		// provider's count.
		ContentValues values = createContentValues(workout);
		final String[] whereArgs = new String[] { Long.toString(workout.getId()) };
		int rows = mContentResolver.update(MatDbProvider.WORKOUTS_URI, values, "_id=?", whereArgs);
		return rows;
	}

	/**
	 * Insert a recording workout. Only workouts which are currently recorded.
	 */
	@Override
	public Uri insertRecordingWorkout(final MatDbWorkout workout) {
		// Only the workout's header is turned into values. The provider's Uri for the new row is
		// returned unchanged.
		final ContentValues initialValues = createContentValues(workout);
		final Uri itemUri = ContentUris.appendId(MatDbProvider.RECORDING_URI.buildUpon(), 0L).build();
		return mContentResolver.insert(itemUri, initialValues);
	}

	@Override
	public int updateRecordingWorkout(final MatDbWorkout recordingWorkout) {
		final ContentValues values = createContentValues(recordingWorkout);
		final long rowId = recordingWorkout.getMatDbWorkoutHeader().getId();
		final String[] whereArgs = new String[] { Long.toString(rowId) };
		// Unlike updateWorkout(MatDbWorkout), this update goes to the recording item URI with the
		// row id appended, as well as matching _id=?.
		final Uri itemUri = ContentUris.appendId(MatDbProvider.RECORDING_URI.buildUpon(), rowId).build();
		return mContentResolver.update(itemUri, values, "_id=?", whereArgs);
	}

	/**
	 * Refresh the header content of the workout from the database.
	 */
	public void refreshWorkoutContent(final MatDbWorkout workout) {
		if (workout == null)
			return;
		// A null workout, a null header or a negative id returns without a query. If no row
		// matches, the header keeps its current fields.
		if (workout.getMatDbWorkoutHeader() == null || workout.getMatDbWorkoutHeader().getId() < 0) {
			return;
		}
		long rowId = workout.getMatDbWorkoutHeader().getId();
		Cursor cur = null;
		try {
			cur = getWorkoutCursor(null, "_id=?", new String[] { Long.toString(rowId) }, "_id");
			if (cur != null && cur.moveToNext()) {
				createMatDbWorkout(workout, cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Refresh the header of the workout
	 */
	public void refreshWorkoutHeaderContent(final MatDbWorkoutHeader workoutHeader) {
		if (workoutHeader == null)
			return;
		// Same as refreshWorkoutContent but on a bare header. A negative id or a missing row
		// leaves the header unchanged.
		if (workoutHeader.getId() < 0) {
			return;
		}
		long rowId = workoutHeader.getId();
		Cursor cur = null;
		try {
			cur = getWorkoutCursor(null, "_id=?", new String[] { Long.toString(rowId) }, "_id");
			if (cur != null && cur.moveToNext()) {
				createMatDbWorkoutHeader(workoutHeader, cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Update the header of the workout
	 * 
	 * @return Number of updated rows
	 */
	public int updateWorkout(final MatDbWorkoutHeader workoutHeader) {
		ContentValues values = createContentValues(workoutHeader);
		final long rowId = workoutHeader.getId();
		final String[] whereArgs = new String[] { Long.toString(rowId) };
		// Goes to WORKOUTS_URI with _id=?, not to the header item URI that the in-sync and delete
		// calls use. Returns the provider's count.
		int rows = mContentResolver.update(MatDbProvider.WORKOUTS_URI, values, "_id=?", whereArgs);
		return rows;
	}

	@Override
	public int updateWorkout(final MatDbWorkout workout) {
		final ContentValues values = createContentValues(workout);
		final long rowId = workout.getMatDbWorkoutHeader().getId();
		final String[] whereArgs = new String[] { Long.toString(rowId) };
		// Same write as updateWorkout(MatDbWorkoutHeader), using the header held by the workout.
		return mContentResolver.update(MatDbProvider.WORKOUTS_URI, values, "_id=?", whereArgs);
	}

	@Override
	public void deleteWorkout(final MatDbWorkout workout) {
		if (workout == null)
			return;
		// The caller's header object is changed in place: marked deleted and out of sync before it
		// is written.
		final MatDbWorkoutHeader workoutHeader = workout.getMatDbWorkoutHeader();
		workoutHeader.setDeleted(true);
		workoutHeader.setInSync(false);
		long oldWorkoutVersion = workoutHeader.getWorkoutVersion();
		// The version must strictly increase, as in deleteZalretec: the clock value if it is
		// later, otherwise the old version plus 1.
		long newWorkoutVersion = Swatch.getInstance().currentTimeMillis();
		if (oldWorkoutVersion < newWorkoutVersion) {
			workoutHeader.setWorkoutVersion(newWorkoutVersion);
		} else {
			workoutHeader.setWorkoutVersion(oldWorkoutVersion + 1);
		}
		// The header row is first updated with the deleted flag and the new version, then a delete
		// is sent to the header item URI. What that delete removes is decided by the provider.
		updateWorkout(workoutHeader);
		long rowId = workout.getMatDbWorkoutHeader().getId();
		final Uri headerUri = ContentUris.appendId(MatDbProvider.WORKOUTHEADER_ITEM_URI.buildUpon(), rowId).build();
		mContentResolver.delete(headerUri, "", null);
	}

	public void deleteCompleteWorkout(final long rowId) {
		// A single delete to the complete-workout item URI. Unlike deleteWorkout, no flags or
		// versions are written first, and the id is not checked.
		final Uri headerUri = ContentUris.appendId(MatDbProvider.COMPLETEWORKOUT_ITEM_URI.buildUpon(), rowId).build();
		mContentResolver.delete(headerUri, "", null);
	}

	@Override
	public MatDbWorkout getWorkout(final long workoutid) {
		MatDbWorkout workout = null;
		if (workoutid < 0) {
			return null;
		}
		Cursor cur = null;
		try {
			cur = getWorkoutCursor(null, "_id=?", new String[] { Long.toString(workoutid) }, "_id");
			if (cur != null && cur.moveToNext()) {
				// The new workout gets the application context, not mContext. A missing row
				// returns null.
				workout = new MatDbWorkout(mContext.getApplicationContext());
				createMatDbWorkout(workout, cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return workout;
	}

	public MatDbWorkoutHeader getWorkoutHeader(final long workoutid) {
		MatDbWorkoutHeader workout = null;
		Cursor cur = null;
		if (workoutid < 0) {
			return null;
		}
		try {
			// Same lookup as getWorkout(long), but it fills a plain MatDbWorkoutHeader instead of
			// a MatDbWorkout.
			cur = getWorkoutCursor(null, "_id=?", new String[] { Long.toString(workoutid) }, "_id");
			if (cur != null && cur.moveToNext()) {
				workout = new MatDbWorkoutHeader();
				createMatDbWorkoutHeader(workout, cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return workout;
	}

	public long getLastSegmentStarttimeRelative(final long workoutId, final int segment) {
		long starttime = 0;
		// Returns 0 without a query for a negative workout id or a segment below 2.
		if (workoutId < 0 || segment < 2) {
			return starttime;
		}
		// Takes the waypoint with the smallest _id in the given segment, which is the first point
		// stored for it.
		MatDbWaypoint trackPoint = findMatDbWaypointsPointBy("_id=(select min(_id) from waypoints WHERE workoutid=? AND segment=? )",
				new String[] { Long.toString(workoutId), Integer.toString(segment) });
		if (trackPoint != null) {
			// Example: segment 3 whose first stored waypoint has duration 125000 returns 125000. A
			// segment with no points returns 0.
			starttime = trackPoint.getTimeRelative();
		}
		return starttime;
	}

	public MatDbWorkout getWorkout(final String UUID) {
		MatDbWorkout workout = null;
		// A null or empty UUID returns null. If several rows share the UUID, the first row in uuid
		// order is used.
		if (UUID == null || UUID.isEmpty()) {
			return null;
		}
		Cursor cur = null;
		try {
			cur = getWorkoutCursor(null, "uuid=?", new String[] { UUID }, "uuid");
			if (cur != null && cur.moveToNext()) {
				workout = new MatDbWorkout(mContext.getApplicationContext());
				createMatDbWorkout(workout, cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return workout;
	}

	/**
	 * Get the number of workout rows received by calling mContentResolver.query().
	 * 
	 */
	@Override
	public int getNumberWorkouts() {
		Cursor cur = null;
		try {
			// An unfiltered header query; no deleted filter is applied here. A null cursor returns
			// 0.
			cur = getWorkoutCursor(null, null, null, null);
			if (cur != null) {
				return cur.getCount();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return 0;
	}

	public int deletAllWorkoutWaypoints(final long workoutId) {
		final String[] whereArgs = new String[] { Long.toString(workoutId) };
		// Deletes every waypoint row of the workout and returns the provider's count. The id is
		// not range-checked.
		return mContentResolver.delete(MatDbProvider.WAYPOINTS_URI, "workoutid=? ", whereArgs);
	}

	@Override
	public Uri insertWaypoint(final MatDbWaypoint point) {
		// The Uri of the new row comes from the provider. _id is written only when the point
		// already has a non-negative waypoint id.
		return mContentResolver.insert(MatDbProvider.WAYPOINTS_URI, createContentValues(point));
	}

	public int updateWaypoint(final MatDbWaypoint point) {
		// Returns -1 when building the values or the update throws; the exception is dropped
		// without logging.
		int rows = -1;
		try {
			// The row is chosen by getWaypointId, the point's own id. getId on a waypoint holds
			// the workout id.
			String[] whereArgs = new String[] { Long.toString(point.getWaypointId()) };
			rows = mContentResolver.update(MatDbProvider.WAYPOINTS_URI, createContentValues(point), "_id=? ", whereArgs);
		} catch (Exception e) {
		}
		return rows;
	}

	/**
	 * Return the id of the last trackpoint of a workout.
	 * 
	 * @param workoutId
	 * @return The id of the last trackpoint, or -1 on error or if no trackpoint exists.
	 */
	@Override
	public long getLastWaypointId(final long workoutId) {
		if (workoutId < 0)
			return -1;
		Cursor cur = null;
		try {
			final String[] whereArgs = new String[] { Long.toString(workoutId) };

			// The subquery picks the highest _id of the workout, so "last" means last inserted by
			// id, not latest in time. Only _id is projected.
			cur = getMatDbWaypointCursor(new String[] { "_id" }, "_id=(select max(_id) from waypoints WHERE workoutid=?)", whereArgs,
					"_id");
			if (cur != null && cur.moveToFirst()) {
				int index = cur.getColumnIndexOrThrow("_id");
				long id = cur.getLong(index);
				return id;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return -1;
	}

	@Override
	public Cursor getWaypointCursor(final long workoutId, final long startTrackPointId, final int limit, final boolean reverse) {
		// A negative workout id returns null. A start id of 0 or more keeps ids at or after it, or
		// at or before it when reverse. The limit is appended to the sort order, so the provider
		// has to place the sort order at the end of its SQL. A negative limit adds no limit.
		// Example: workout 5, start 100, limit 50, reverse gives "workoutid=? AND _id<=?" sorted
		// "_id DESC LIMIT 50".
		if (workoutId < 0) {
			return null;
		}
		String where;
		String[] whereArgs;
		if (startTrackPointId >= 0) {
			where = "workoutid" + "=?" + " AND " + "_id" + ((reverse) ? "<=" : ">=") + "?";
			whereArgs = new String[] { Long.toString(workoutId), Long.toString(startTrackPointId) };
		} else {
			where = "workoutid" + "=?";
			whereArgs = new String[] { Long.toString(workoutId) };
		}
		String sortOrder = "_id";
		if (reverse) {
			sortOrder += " DESC";
		}
		if (limit >= 0) {
			sortOrder += " LIMIT " + limit;
		}
		return getMatDbWaypointCursor(null, where, whereArgs, sortOrder);
	}

	/**
	 * Get the last trackpoint of a workout.
	 *
	 * @param workoutId
	 *            The workout id
	 * @return The last trackpoint
	 */
	@Override
	public MatDbWaypoint getLastWaypoint(final long workoutId) {
		MatDbWaypoint point = null;
		if (workoutId < 0) {
			return null;
		}
		// The point with the highest _id of the workout, or null when the workout has no waypoints
		// or the id is negative.
		point = findMatDbWaypointsPointBy("_id=(select max(_id) from waypoints WHERE workoutid=? )",
				new String[] { Long.toString(workoutId) });
		return point;
	}

	/**
	 * Get the number of trackpoints of a workout.
	 * 
	 * @param workoutId
	 *            The workout id
	 * @return The number of trackpoints
	 */
	@Override
	public int getNumberWaypoints(final long workoutId) {
		if (workoutId < 0) {
			return 0;
		}
		// Returns 0 for a negative id. Returns -1 when the cursor is null or the query throws; a
		// thrown exception is logged as a warning.
		int rows = -1;
		Cursor cur = null;
		try {
			// Only _id is projected, because the rows are only counted.
			String[] columns = new String[] { "_id" };
			String[] whereArgs = new String[] { Long.toString(workoutId) };
			cur = getMatDbWaypointCursor(columns, "workoutid" + "=? ", whereArgs, "");
			if (cur != null) {
				rows = cur.getCount();
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return rows;
	}

	public static MatDbWaypoint createMatDbWaypoint(final Cursor cur) {
		// Column indexes are looked up for this single row. The iterators instead look them up
		// once and reuse them for every row. The cursor must already be on a row.
		MatDbWaypoint gpsPoint = new MatDbWaypoint();
		CachedTrackPointsIndexes indexes = new CachedTrackPointsIndexes(cur);
		fillMatDbWaypoint(cur, indexes, gpsPoint);
		return gpsPoint;
	}

	/**
	 * Returns a lazy iterator that holds one cursor of at most defaultCursorBatchSize waypoints.
	 * Each new batch is queried from one id past the last row read, or one id below it in reverse.
	 * This relies on ids being ordered and unique within the workout. The caller must call close
	 * to release the open cursor.
	 */
	@Override
	public MatDbWaypointIterator getMatDbWaypointIterator(final long workoutId, long startTrackPointId, final boolean reverse) {
		// iterates over the waypoints, loading them in batches of defaultCursorBatchSize
		return new MatDbWaypointIterator() {

			// Opened as the iterator is created, so the first batch is queried at construction
			// time.
			private Cursor cursor = getCursor(startTrackPointId);
			// Stays -1 until next or current reads a row. If a batch is fetched while it is still
			// -1, the query starts again from the beginning, not from an id.
			private long lastTrackPointId = -1;
			// Indexes are taken from the first cursor and reused for later batches, which come
			// from the same query shape and so have the same columns. The field is null when the
			// first query returned no cursor.
			private final CachedTrackPointsIndexes indexes = (cursor != null) ? new CachedTrackPointsIndexes(cursor) : null;

			@Override
			public int getCount() {
				// Count of the current batch only, not of all the workout's waypoints.
				return (cursor != null) ? cursor.getCount() : 0;
			}

			@Override
			public void moveToPosition(int pos) {
				if (cursor != null) {
					final int count = cursor.getCount();
					// -1 and count are the before-first and after-last positions. Values outside
					// that range are ignored. The position is within the current batch, and
					// lastTrackPointId is not updated here.
					if ((-1 <= pos) && (pos <= count)) {
						cursor.moveToPosition(pos);
					}
				}
			}

			private Cursor getCursor(long startTrackPointId) {
				return MatDbProviderUtils.this.getTrackPointCursor(workoutId, startTrackPointId, defaultCursorBatchSize, reverse);
			}

			private boolean advanceCursorToNextBatch() {
				// Example: forward, last id read 40000, so the next batch starts at _id>=40001. In
				// reverse, last id 500 gives _id<=499.
				long startTrackPointId = -1;
				if (lastTrackPointId != -1) {
					startTrackPointId = lastTrackPointId + ((reverse) ? -1 : +1);
				}
				// The old cursor is closed before the new query. A null result leaves cursor null,
				// so hasNext then returns false and next throws.
				cursor.close();
				cursor = getCursor(startTrackPointId);
				return (cursor != null);
			}

			@Override
			public long getMatDbWaypointId() {
				return lastTrackPointId;
			}

			@Override
			public boolean hasNext() {
				if (cursor == null) {
					return false;
				} else if (cursor.isAfterLast()) {
					return false;
				} else if (cursor.isLast()) {
					if (cursor.getCount() != defaultCursorBatchSize) {
						return false;
					} else {
						final boolean advanceSuccess = advanceCursorToNextBatch();
						return (advanceSuccess && !cursor.isAfterLast());
					}
				} else {
					return true;
				}
			}

			@Override
			public MatDbWaypoint next() {
				if (cursor == null) {
					throw new NoSuchElementException();
				}
				// moveToNext moves within the current batch. When it fails, the next batch is
				// loaded and its first row read, so next works without a prior hasNext call. The
				// row's id is kept as the resume point.
				if (cursor.moveToNext() || (advanceCursorToNextBatch() && cursor.moveToNext())) {
					lastTrackPointId = cursor.getLong(indexes.idIndex);
					MatDbWaypoint point = new MatDbWaypoint();
					fillMatDbWaypoint(cursor, indexes, point);
					return point;
				} else {
					throw new NoSuchElementException();
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public MatDbWaypoint current() {
				// Reads the row the cursor is already on without moving it, and records that row's
				// id as the resume point. Returns null when the cursor is not on a row.
				if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
					return null;
				} else {
					lastTrackPointId = cursor.getLong(indexes.idIndex);
					MatDbWaypoint point = new MatDbWaypoint();
					fillMatDbWaypoint(cursor, indexes, point);
					return point;
				}
			}

			@Override
			public void close() {
				if (cursor != null) {
					// Setting cursor to null makes later hasNext calls return false and next throw
					// NoSuchElementException.
					cursor.close();
					cursor = null;
				}
			}
		};
	}

	/**
	 * Builds the same where clause and sort order as getWaypointCursor. The waypoint iterator
	 * fetches its batches through this method.
	 */
	private Cursor getTrackPointCursor(final long workoutId, final long startTrackPointId, final int limit, final boolean reverse) {
		if (workoutId < 0) {
			return null;
		}
		String where;
		String[] whereArgs;
		if (startTrackPointId >= 0) {
			where = "workoutid" + "=?" + " AND " + "_id" + ((reverse) ? "<=" : ">=") + "?";
			whereArgs = new String[] { Long.toString(workoutId), Long.toString(startTrackPointId) };
		} else {
			where = "workoutid" + "=?";
			whereArgs = new String[] { Long.toString(workoutId) };
		}
		String sortOrder = "_id";
		if (reverse) {
			sortOrder += " DESC";
		}
		if (limit >= 0) {
			sortOrder += " LIMIT " + limit;
		}
		return getMatDbWaypointCursor(null, where, whereArgs, sortOrder);
	}

	/**
	 * Bulk insert of waypoints. If rows is -1, all points are inserted.
	 * 
	 * @return Number of inserted rows
	 */
	@Override
	public int bulkInsertWaypoint(final MatDbWaypoint[] points, int rows) {
		// rows -1 means the whole array. Any other value takes that many points from the start and
		// must lie between 0 and points.length. Example: an array of 500 with rows 120 inserts
		// points 0 to 119. Returns the provider's count.
		if (rows == -1) {
			rows = points.length;
		}
		final ContentValues[] values = new ContentValues[rows];
		for (int i = 0; i < rows; i++) {
			values[i] = createContentValues(points[i]);
		}
		return mContentResolver.bulkInsert(MatDbProvider.WAYPOINTS_URI, values);
	}

	public int deletAllWorkoutDatapoints(final long workoutId) {
		final String[] whereArgs = new String[] { Long.toString(workoutId) };
		// Deletes every datapoint row of the workout and returns the provider's count. The id is
		// not range-checked.
		return mContentResolver.delete(MatDbProvider.DATAPOINTS_URI, "workoutid=? ", whereArgs);
	}

	/**
	 * Return the id of the last datapoint of a workout.
	 * 
	 * @param workoutId
	 * @return The id of the last datapoint, or -1 on error or if no datapoint exists.
	 */
	@Override
	public long getLastDatapointId(final long workoutId) {
		if (workoutId < 0)
			return -1;
		Cursor cur = null;
		try {
			final String[] whereArgs = new String[] { Long.toString(workoutId) };

			// The highest datapoint _id of the workout, or -1 when none exists or the id is
			// negative.
			cur = getMatDbDatapointCursor(new String[] { "_id" }, "_id=(select max(_id) from datapoints WHERE workoutid=?)", whereArgs,
					"_id");
			if (cur != null && cur.moveToFirst()) {
				int index = cur.getColumnIndexOrThrow("_id");
				long id = cur.getLong(index);
				return id;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return -1;
	}

	@Override
	public Cursor getDatapointCursor(final long workoutId, final long startDataPointId, final int limit, final boolean reverse) {
		// Same where and sort building as getWaypointCursor, on the datapoints table. The
		// datapoint iterator fetches its batches through this public method.
		if (workoutId < 0) {
			return null;
		}
		String where;
		String[] whereArgs;
		if (startDataPointId >= 0) {
			where = "workoutid" + "=?" + " AND " + "_id" + ((reverse) ? "<=" : ">=") + "?";
			whereArgs = new String[] { Long.toString(workoutId), Long.toString(startDataPointId) };
		} else {
			where = "workoutid" + "=?";
			whereArgs = new String[] { Long.toString(workoutId) };
		}
		String sortOrder = "_id";
		if (reverse) {
			sortOrder += " DESC";
		}
		if (limit >= 0) {
			sortOrder += " LIMIT " + limit;
		}
		return getMatDbDatapointCursor(null, where, whereArgs, sortOrder);
	}

	@Override
	public Uri insertDatapoint(MatDbDatapoint point) {
		// _id is written only when the point's own id is 0 or more.
		return mContentResolver.insert(MatDbProvider.DATAPOINTS_URI, createContentValues(point));
	}

	@Override
	public MatDbDatapoint createMatDbDatapoint(final Cursor cur) {
		// Indexes are looked up for this one row. The cursor must already be positioned.
		MatDbDatapoint epoint = new MatDbDatapoint();
		CachedDataPointsIndexes indexes = new CachedDataPointsIndexes(cur);
		fillMatDbDatapoint(cur, indexes, epoint);
		return epoint;
	}

	/**
	 * Bulk insert of datapoints. If rows is -1, all points are inserted.
	 * 
	 * @return Number of inserted rows
	 */
	@Override
	public int bulkInsertDatapoint(MatDbDatapoint[] points, int rows) {
		// Same row rule as bulkInsertWaypoint: -1 means all points, otherwise the first rows
		// points, with rows between 0 and points.length.
		if (rows == -1) {
			rows = points.length;
		}
		final ContentValues[] values = new ContentValues[rows];
		for (int i = 0; i < rows; i++) {
			values[i] = createContentValues(points[i]);
		}
		return mContentResolver.bulkInsert(MatDbProvider.DATAPOINTS_URI, values);
	}

	@Override
	public MatDbDatapointIterator getMatDbDatapointIterator(final long workoutId, long startDataPointId, final boolean reverse) {
		// iterates over the datapoints, loading them in batches of defaultCursorBatchSize
		return new MatDbDatapointIterator() {

			// The first datapoint batch is queried when the iterator is built. Its count is what
			// getCount reports until the next batch replaces it.
			private Cursor cursor = getCursor(startDataPointId);
			private long lastDataPointId = -1;
			// Reused for every batch. The field is null when the first query returned no cursor,
			// and in that case hasNext returns false and next throws.
			private final CachedDataPointsIndexes indexes = (cursor != null) ? new CachedDataPointsIndexes(cursor) : null;

			@Override
			public int getCount() {
				return (cursor != null) ? cursor.getCount() : 0;
			}

			@Override
			public void moveToPosition(int pos) {
				if (cursor != null) {
					final int count = cursor.getCount();
					if ((-1 <= pos) && (pos <= count)) {
						cursor.moveToPosition(pos);
					}
				}
			}

			private Cursor getCursor(long startDatapointId) {
				return MatDbProviderUtils.this.getDatapointCursor(workoutId, startDatapointId, defaultCursorBatchSize, reverse);
			}

			private boolean advanceCursorToNextBatch() {
				long startDatapointId = -1;
				// Example: forward, last datapoint id 80000, so the next query starts at
				// _id>=80001. A -1 here restarts from the beginning.
				if (lastDataPointId != -1) {
					startDatapointId = lastDataPointId + ((reverse) ? -1 : +1);
				}
				// The closed cursor is replaced by the new batch, or by null if the query failed.
				cursor.close();
				cursor = getCursor(startDatapointId);
				return (cursor != null);
			}

			@Override
			public long getMatDbDatapointId() {
				return lastDataPointId;
			}

			@Override
			public boolean hasNext() {
				if (cursor == null) {
					return false;
				} else if (cursor.isAfterLast()) {
					return false;
				} else if (cursor.isLast()) {
					// Full batch on its last row: fetch the next batch now. A short batch is the
					// end of the data.
					if (cursor.getCount() != defaultCursorBatchSize) {
						return false;
					} else {
						final boolean advanceSuccess = advanceCursorToNextBatch();
						return (advanceSuccess && !cursor.isAfterLast());
					}
				} else {
					return true;
				}
			}

			@Override
			public MatDbDatapoint next() {
				if (cursor == null) {
					throw new NoSuchElementException();
				}
				// Falls through to a new batch when the current one is used up, then records the
				// id that the next batch query will resume from.
				if (cursor.moveToNext() || (advanceCursorToNextBatch() && cursor.moveToNext())) {
					lastDataPointId = cursor.getLong(indexes.idIndex);
					MatDbDatapoint point = new MatDbDatapoint();
					fillMatDbDatapoint(cursor, indexes, point);
					return point;
				} else {
					throw new NoSuchElementException();
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public MatDbDatapoint current() {
				// Returns null unless the cursor is on a row. Also updates the resume id to the
				// current row's id.
				if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
					return null;
				} else {
					lastDataPointId = cursor.getLong(indexes.idIndex);
					MatDbDatapoint point = new MatDbDatapoint();
					fillMatDbDatapoint(cursor, indexes, point);
					return point;
				}
			}

			@Override
			public void close() {
				if (cursor != null) {
					// Nulling the field keeps later calls from using the closed cursor.
					cursor.close();
					cursor = null;
				}
			}
		};
	}

	/**
	 * Return the id of the last marker of a workout.
	 * 
	 * @param workoutId
	 * @return The id of the last marker, or -1 on error or if no marker exists.
	 */
	@Override
	public long getLastMarkerId(final long workoutId) {
		if (workoutId < 0)
			return -1;
		Cursor cur = null;
		try {
			final String[] whereArgs = new String[] { Long.toString(workoutId) };

			// The highest marker _id of the workout regardless of unit, or -1 when none exists or
			// the id is negative.
			cur = getMatDbMarkerCursor(new String[] { "_id" }, "_id=(select max(_id) from marker WHERE workoutid=?)", whereArgs,
					"_id");
			if (cur != null && cur.moveToFirst()) {
				int index = cur.getColumnIndexOrThrow("_id");
				long id = cur.getLong(index);
				return id;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return -1;
	}

	@Override
	public Cursor getMarkerCursor(final long workoutId, final long startMarkerId, final int limit, final boolean reverse, final int unit) {
		if (workoutId < 0) {
			return null;
		}
		String where;
		String[] whereArgs;
		// Every where clause also filters on unit, so each cursor and each batch holds markers of
		// one unit only. Example: workout 8, unit 1, no start id gives "workoutid=? AND unit=?"
		// with arguments 8 and 1.
		if (startMarkerId >= 0) {
			where = "workoutid" + "=?" + " AND " + "_id" + ((reverse) ? "<=" : ">=") + "?" + " AND " + "unit"
					+ "=?";
			whereArgs = new String[] { Long.toString(workoutId), Long.toString(startMarkerId), Integer.toString(unit) };
		} else {
			where = "workoutid" + "=?" + " AND " + "unit" + "=?";
			whereArgs = new String[] { Long.toString(workoutId), Integer.toString(unit) };
		}
		String sortOrder = "_id";
		if (reverse) {
			sortOrder += " DESC";
		}
		if (limit >= 0) {
			sortOrder += " LIMIT " + limit;
		}
		return getMatDbMarkerCursor(null, where, whereArgs, sortOrder);
	}

	@Override
	public Uri insertMarker(MatDbMarker mat) {
		// _id is written only when the marker's own id is 0 or more.
		return mContentResolver.insert(MatDbProvider.MARKER_URI, createContentValues(mat));
	}

	@Override
	public MatDbMarker createMatDbMarker(final Cursor cur) {
		MatDbMarker mat = new MatDbMarker();
		CachedMarkerIndexes indexes = new CachedMarkerIndexes(cur);
		fillMatDbMarker(cur, indexes, mat);
		return mat;
	}

	/**
	 * Bulk insert of markers. If rows is -1, all markers are inserted.
	 * 
	 * @return Number of inserted rows
	 */
	@Override
	public int bulkInsertMarker(MatDbMarker[] mat, int rows) {
		// -1 inserts every marker; any other value takes that many from the start and must lie
		// between 0 and mat.length.
		if (rows == -1) {
			rows = mat.length;
		}
		final ContentValues[] values = new ContentValues[rows];
		for (int i = 0; i < rows; i++) {
			values[i] = createContentValues(mat[i]);
		}
		return mContentResolver.bulkInsert(MatDbProvider.MARKER_URI, values);
	}

	@Override
	public MatDbMarkerIterator getMatDbMarkerIterator(final long workoutId, long startMarkerId, final boolean reverse, final int unit) {
		// iterates over the markers, loading them in batches of defaultCursorBatchSize
		return new MatDbMarkerIterator() {

			// Same batching as the waypoint and datapoint iterators, with unit fixed for every
			// batch it fetches.
			private Cursor cursor = getCursor(startMarkerId);
			private long lastMarkerId = -1;
			private final CachedMarkerIndexes indexes = (cursor != null) ? new CachedMarkerIndexes(cursor) : null;

			private Cursor getCursor(long startMarkerId) {
				return MatDbProviderUtils.this.getMarkerCursor(workoutId, startMarkerId, defaultCursorBatchSize, reverse, unit);
			}

			private boolean advanceCursorToNextBatch() {
				long startMarkerId = -1;
				// Example: unit 2, forward, last marker id 300, so the next batch is markers of
				// unit 2 with _id>=301.
				if (lastMarkerId != -1) {
					startMarkerId = lastMarkerId + ((reverse) ? -1 : +1);
				}
				cursor.close();
				cursor = getCursor(startMarkerId);
				return (cursor != null);
			}

			@Override
			public long getMatDbMarkerId() {
				return lastMarkerId;
			}

			@Override
			public boolean hasNext() {
				if (cursor == null) {
					return false;
				} else if (cursor.isAfterLast()) {
					return false;
				} else if (cursor.isLast()) {
					// A full batch on its last row triggers the next query from inside hasNext. A
					// shorter batch ends the walk.
					if (cursor.getCount() != defaultCursorBatchSize) {
						return false;
					} else {
						final boolean advanceSuccess = advanceCursorToNextBatch();
						return (advanceSuccess && !cursor.isAfterLast());
					}
				} else {
					return true;
				}
			}

			@Override
			public MatDbMarker next() {
				if (cursor == null) {
					throw new NoSuchElementException();
				}
				// Loads the next batch when the current one is used up. The marker's id becomes
				// the resume point.
				if (cursor.moveToNext() || (advanceCursorToNextBatch() && cursor.moveToNext())) {
					lastMarkerId = cursor.getLong(indexes.idIndex);
					MatDbMarker mat = new MatDbMarker();
					fillMatDbMarker(cursor, indexes, mat);
					return mat;
				} else {
					throw new NoSuchElementException();
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
				// A closed iterator reports no more markers and next throws.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		};
	}

	/**
	 * Searches the first matching trackpoint with a provided where and whereArgs statement.
	 * 
	 * @param where
	 *            The where clause
	 * @param whereArgs
	 *            The where arguments
	 * @return The first track point, if found. Or null.
	 */
	private MatDbWaypoint findMatDbWaypointsPointBy(final String where, final String[] whereArgs) {
		Cursor cur = null;
		final String orderBy = "_id";
		try {
			// Only the first row in _id order is used. The cursor is closed even when
			// createMatDbWaypoint throws.
			cur = getMatDbWaypointCursor(null, where, whereArgs, orderBy);
			if (cur != null && cur.moveToNext()) {// if the result set is not empty then
				return createMatDbWaypoint(cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return null;
	}

	public static MatDbWorkoutHeader createMatDbWorkoutHeader(final Cursor cur) {
		// Allocates a new header and fills it from the cursor's current row.
		MatDbWorkoutHeader wh = new MatDbWorkoutHeader();
		createMatDbWorkoutHeader(wh, cur);
		return wh;
	}

	private static void createMatDbWorkout(final MatDbWorkout workout, final Cursor cur) {
		// Fills the header the workout already holds, so the workout must carry a non-null header.
		final MatDbWorkoutHeader wh = workout.getMatDbWorkoutHeader();
		createMatDbWorkoutHeader(wh, cur);
	}

	/**
	 * Fill a MatDbWorkoutHeader from the current cursor row.
	 */
	private static void createMatDbWorkoutHeader(final MatDbWorkoutHeader wh, final Cursor cur) {
		// Reads by fixed column position, not by name. This only works on a cursor that has the
		// header table's columns in their table order, such as the null-projection queries in this
		// class. Flags are true only for stored values above 0.
		wh.setId((int) cur.getInt(0));
		wh.setGps((int) cur.getInt(1));
		wh.setHr(cur.getInt(2));
		wh.setSegments(cur.getInt(3));
		if (cur.getInt(4) > 0) {
			wh.setHasWebaltitude(true);
		} else {
			wh.setHasWebaltitude(false);
		}
		// Elevation status is read from position 59, out of sequence with the reads around it.
		wh.setElevationStatus(cur.getInt(59));
		// A NULL blob, or bytes BitmapFactory cannot decode, leaves the thumbnail null.
		byte[] b = cur.getBlob(5);
		Bitmap thumb = null;
		if (b != null)
			thumb = BitmapFactory.decodeByteArray(b, 0, b.length);
		wh.setTrackThumb(thumb);
		wh.setFilename(cur.getString(6));
		wh.setStatus(cur.getInt(7));
		wh.setTitle(cur.getString(8));
		wh.setNote(cur.getString(9));
		wh.setType(cur.getInt(10));
		wh.setSport(cur.getInt(11));
		wh.setWeather(cur.getInt(12));
		if (cur.getInt(13) > 0) {
			wh.setHasTemperature(true);
		} else {
			wh.setHasTemperature(false);
		}
		wh.setTemperature(cur.getDouble(14));
		wh.setWind(cur.getDouble(15));
		wh.setWinddirection(cur.getDouble(16));
		wh.setHumidity((int) cur.getInt(17));
		wh.setRating((int) cur.getInt(18));
		wh.setMinlat(cur.getDouble(19));
		wh.setMaxlat(cur.getDouble(20));
		wh.setMinlon(cur.getDouble(21));
		wh.setMaxlon(cur.getDouble(22));
		wh.setStartlat(cur.getDouble(23));
		wh.setStartlon(cur.getDouble(24));
		wh.setEndlat(cur.getDouble(25));
		wh.setEndlon(cur.getDouble(26));
		wh.setTotdist(cur.getDouble(27));
		wh.setTotdistflat(cur.getDouble(28));
		wh.setDistflat(cur.getDouble(29));
		wh.setDistclimbing(cur.getDouble(30));
		wh.setDistdescent(cur.getDouble(31));
		wh.setDistsegments(cur.getDouble(32));
		wh.setStarttime(cur.getLong(33));
		wh.setEndtime(cur.getLong(34));
		wh.setOverAllDuration(cur.getLong(35));
		wh.setDurationclimbing(cur.getLong(36));
		wh.setDurationdescent(cur.getLong(37));
		wh.setDurationflat(cur.getLong(38));
		wh.setSegmentsDuration(cur.getLong(39));
		wh.setMinele(cur.getDouble(40));
		wh.setMaxele(cur.getDouble(41));
		wh.setToteleclimbing(cur.getDouble(42));
		wh.setToteledescent(cur.getDouble(43));
		wh.setStartele(cur.getDouble(44));
		wh.setEndele(cur.getDouble(45));
		wh.setMeanele(cur.getDouble(46));
		wh.setMaxv(cur.getDouble(47));
		wh.setEvrv(cur.getDouble(48));
		wh.setMeanvclimbing(cur.getDouble(49));
		wh.setMeanvdescent(cur.getDouble(50));
		wh.setFitness((int) cur.getInt(51));
		wh.setMinhr((int) cur.getInt(52));
		wh.setMaxhr((int) cur.getInt(53));
		wh.setEvrhr(cur.getDouble(54));
		if (cur.getInt(55) > 0) {
			wh.setHasEnergy(true);
		} else {
			wh.setHasEnergy(false);
		}
		wh.setEnergy(cur.getInt(56));
		wh.setSteps(cur.getInt(57));
		wh.setWorkoutVersion(cur.getLong(60));
		if (cur.getInt(61) > 0) {
			wh.setDeleted(true);
		} else {
			wh.setDeleted(false);
		}
		wh.setUUID(cur.getString(62));
		wh.setAppVersionCode(cur.getInt(63));
		if (cur.getInt(64) > 0) {
			wh.setHasHrTimeoutDetection(true);
		} else {
			wh.setHasHrTimeoutDetection(false);
		}
		if (cur.getInt(65) > 0) {
			wh.setInSync(true);
		} else {
			wh.setInSync(false);
		}
		wh.setActSegmentStarttime(cur.getLong(66));
		wh.setLastSegmentDuration(cur.getLong(67));
		wh.setTzo(cur.getInt(69));
		wh.setGpsRateDisplayOn(cur.getInt(70));
		wh.setGpsRateDisplayOff(cur.getInt(71));
		// tzo and hastzo are separate columns, so a stored offset of 0 can still be told apart
		// from no offset.
		wh.setHasTzo(cur.getInt(72) > 0);
		wh.setHasAutopause(cur.getInt(73) > 0);
	}

	public static MatDbZalretec createMatDbZalretec(final Cursor cur) {
		// Unlike the workout header, zalretec columns are found by name, so this works with SELECT
		// * whatever the column order. The cursor must be on a row.
		MatDbZalretec zalretec = new MatDbZalretec();
		CachedZalretecIndexes indexes = new CachedZalretecIndexes(cur);
		fillMatDbZalretec(cur, indexes, zalretec);
		return zalretec;
	}

	private ContentValues createContentValues(final MatDbWaypoint point) {
		ContentValues values = new ContentValues();
		// _id is added only for a non-negative waypoint id, so an unsaved point lets the provider
		// choose its id.
		if (point.getWaypointId() >= 0) {
			values.put("_id", point.getWaypointId());
		}
		// The workoutid column is filled from getId, and the row's own id from getWaypointId.
		values.put("workoutid", point.getId());
		// Coordinates are stored as integers scaled by 1E6 and truncated toward zero.
		// fillMatDbWaypoint divides by 1E6 to read them back. Example: 48.1234567 is stored as
		// 48123456 and reads back as 48.123456.
		values.put("lat", (int) (point.getLat() * 1E6));
		values.put("lon", (int) (point.getLon() * 1E6));
		values.put("altitude", point.getAltitude());
		// The relative time goes into the duration column, and fillMatDbWaypoint reads duration
		// back through setTimeRelative.
		values.put("duration", point.getTimeRelative());
		values.put("distance", point.getDistance());
		values.put("segment", point.getSegment());
		values.put("speed", point.getSpeed());
		values.put("typenumber", point.getTypeNumber());
		values.put("accuracy", point.getAccuracy());
		values.put("bearing", point.getBearing());
		values.put("gpstime", point.getGpsTime());
		values.put("haswebaltitude", point.getHasWebaltitude());
		values.put("gpsaltitude", point.getGpsaltitude());
		return values;
	}

	private ContentValues createContentValues(final MatDbDatapoint epoint) {
		ContentValues values = new ContentValues();
		// An id of -1 leaves out _id so the provider assigns one. A non-negative id is written as
		// given.
		if (epoint.getId() >= 0) {
			values.put("_id", epoint.getId());
		}
		values.put("workoutid", epoint.getWorkoutId());
		values.put("distance", epoint.getDistance());
		values.put("duration", epoint.getDuration());
		values.put("heartrate", epoint.getHeartrate());
		values.put("segment", epoint.getSegment());
		return values;
	}

	private ContentValues createContentValues(final MatDbMarker point) {
		ContentValues values = new ContentValues();
		if (point.getId() >= 0) {
			values.put("_id", point.getId());
		}
		values.put("workoutid", point.getWorkoutId());
		values.put("markertype", point.getMarkertype());
		// Same 1E6 integer scaling and truncation as for waypoints.
		values.put("lat", (int) (point.getLat() * 1E6));
		values.put("lon", (int) (point.getLon() * 1E6));
		values.put("altitude", point.getAltitude());
		values.put("unit", point.getUnit());
		values.put("durationwithpause", point.getDurationWithPause());
		values.put("distancewithpause", point.getDistanceWithPause());
		values.put("duration", point.getDuration());
		values.put("distance", point.getDistance());
		values.put("segment", point.getSegment());
		values.put("durationtoprev", point.getDurationtoprev());
		values.put("distancetoprev", point.getDistancetoprev());
		values.put("idprevious", point.getIdPrev());
		values.put("speed", point.getSpeed());
		values.put("pace", point.getPace());
		values.put("climbing", point.getClimbing());
		values.put("descent", point.getDescent());
		values.put("steps", point.getSteps());
		return values;
	}

	private ContentValues createContentValues(final MatDbWorkout recordingWorkout) {
		// Only the header is stored; the workout object contributes nothing else to the row.
		MatDbWorkoutHeader wh = recordingWorkout.getMatDbWorkoutHeader();
		return createContentValues(wh);
	}

	private ContentValues createContentValues(final MatDbWorkoutHeader wh) {
		ContentValues values = new ContentValues();
		// Columns are written here by name but read back in createMatDbWorkoutHeader by position.
		// Adding or reordering table columns affects only the reading side.
		if (wh.getId() >= 0) {
			values.put("_id", wh.getId());
		}
		values.put("gps", wh.getGps());
		values.put("hr", wh.getHr());
		values.put("segments", wh.getSegments());
		values.put("haswebaltitude", wh.hasWebaltitude());
		// The thumbnail is stored as the byte array from the header, and createMatDbWorkoutHeader
		// decodes it back into a Bitmap.
		values.put("thumb", wh.getTrackThumbByteArray());
		values.put("filename", wh.getFilename());
		values.put("status", wh.getStatus());
		values.put("title", wh.getTitle());
		values.put("note", wh.getNote());
		values.put("type", wh.getType());
		values.put("sport", wh.getSport());
		values.put("weather", wh.getWeather());
		values.put("hastemperature", wh.hasTemperature());
		values.put("temperature", wh.getTemperature());
		values.put("wind", wh.getWind());
		values.put("winddirection", wh.getWinddirection());
		values.put("humidity", wh.getHumidity());
		values.put("rating", wh.getRating());
		values.put("minlat", wh.getMinlat());
		values.put("maxlat", wh.getMaxlat());
		values.put("minlon", wh.getMinlon());
		values.put("maxlon", wh.getMaxlon());
		values.put("startlat", wh.getStartlat());
		values.put("startlon", wh.getStartlon());
		values.put("endlat", wh.getEndlat());
		values.put("endlon", wh.getEndlon());
		values.put("totdist", wh.getTotdist());
		values.put("totdistflat", wh.getTotdistflat());
		values.put("distflat", wh.getDistflat());
		values.put("distclimbing", wh.getDistclimbing());
		values.put("distdescent", wh.getDistdescent());
		values.put("distsegments", wh.getDistsegments());
		values.put("starttime", wh.getStarttime());
		values.put("endtime", wh.getEndtime());
		values.put("overallduration", wh.getOverAllDuration());
		values.put("durationclimbing", wh.getDurationclimbing());
		values.put("durationdescent", wh.getDurationdescent());
		values.put("durationflat", wh.getDurationflat());
		values.put("segmentsduration", wh.getSegmentsDuration());
		values.put("minele", wh.getMinele());
		values.put("maxele", wh.getMaxele());
		values.put("toteleclimbing", wh.getToteleclimbing());
		values.put("toteledescent", wh.getToteledescent());
		values.put("startele", wh.getStartele());
		values.put("endele", wh.getEndele());
		values.put("meanele", wh.getMeanele());
		values.put("maxv", wh.getMaxv());
		values.put("evrv", wh.getEvrv());
		values.put("meanvclimbing", wh.getMeanvclimbing());
		values.put("meanvdescent", wh.getMeanvdescent());
		values.put("fitness", wh.getFitness());
		values.put("minhr", wh.getMinhr());
		values.put("maxhr", wh.getMaxhr());
		values.put("evrhr", wh.getEvrhr());
		values.put("hasenergy", wh.hasEnergy());
		values.put("energy", wh.getEnergy());
		values.put("steps", wh.getSteps());
		values.put("elevationstatus", wh.getElevationStatus());
		values.put("workoutversion", wh.getWorkoutVersion());
		values.put("deleted", wh.getDeleted());
		values.put("uuid", wh.getUUID());
		values.put("appversioncode", wh.getAppVersionCode());
		values.put("hashrtimeoutdetection", wh.getHasHrTimeoutDetection());
		values.put("insync", wh.getInSync());
		// The value from getActSegmentStarttime is stored in the column named aktsegmentstarttime.
		values.put("aktsegmentstarttime", wh.getActSegmentStarttime());
		values.put("lastsegmentduration", wh.getLastSegmentDuration());
		values.put("tzo", wh.getTzo());
		values.put("gpsratedisplayon", wh.getGpsRateDisplayOn());
		values.put("gpsratedisplayoff", wh.getGpsRateDisplayOff());
		values.put("hastzo", wh.getHasTzo());
		values.put("hasautopause", wh.getHasAutopause());
		return values;
	}

	private ContentValues createContentValues(final MatDbZalretec bm) {
		ContentValues values = new ContentValues();
		// _id is written only for ids of zero or more. insertOrReplaceZalretec relies on this
		// both to insert with a known id and to let new rows get one.
		if (bm.getId() >= 0)
			values.put("_id", bm.getId());
		values.put("date", bm.getDate());
		values.put("category", bm.getCategory());
		values.put("waist", bm.getWaist());
		values.put("neck", bm.getNeck());
		values.put("hip", bm.getHip());
		values.put("height", bm.getHeight());
		values.put("weight", bm.getWeight());
		values.put("thigh", bm.getThigh());
		values.put("biceps", bm.getBiceps());
		values.put("adipose", bm.getAdipose());
		values.put("age", bm.getAge());
		values.put("bmi", bm.getBMI());
		// Gender is stored as its enum ordinal. fillMatDbZalretec maps 0, 1 and 2 back to MALE,
		// FEMALE and UNDEFINED, so the declaration order of Gender must stay in step with that
		// mapping.
		values.put("gender", bm.getGender().ordinal());
		values.put("diastolic", bm.getDiastolic());
		values.put("systolic", bm.getSystolic());
		values.put("heartrate", bm.getHeartrate());
		values.put("so2", bm.getSo2());
		values.put("provider", bm.getProvider());
		values.put("providerid", bm.getProviderId());
		// The provider date is stored in the column lastupdatedate. CachedZalretecIndexes reads
		// it back from the same column name.
		values.put("lastupdatedate", bm.getProviderDate());
		values.put("version", bm.getVersion());
		values.put("deleted", bm.getDeleted());
		values.put("appversioncode", bm.getAppVersionCode());
		values.put("insync", bm.getInSync());
		return values;
	}

	/**
	 * The whole SQL statement is passed as the selection of the zalretec directory query, with
	 * null projection and null sort order. Any column list or ordering must therefore be part of
	 * the statement itself.
	 */
	private Cursor getZalretecCursor(final String sql, final String[] whereArgs) {
		return mContentResolver.query(MatDbProvider.ZALRETEC_DIR_URI, null, sql, whereArgs, null);
	}

	/**
	 * Unlike the zalretec helper, this passes projection, selection and sort order separately to
	 * the goal item URI.
	 */
	private Cursor getGoalCursor(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return mContentResolver.query(MatDbProvider.GOALINSTALLED_ITEM_URI, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Header queries for all workout lookups here. The caller owns and closes the returned cursor.
	 */
	private Cursor getWorkoutCursor(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return mContentResolver.query(MatDbProvider.WORKOUTHEADER_DIR_URI, projection, selection, selectionArgs, sortOrder);
	}

	private Cursor getMatDbWaypointCursor(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return mContentResolver.query(MatDbProvider.WAYPOINTS_URI, projection, selection, selectionArgs, sortOrder);
	}

	private Cursor getMatDbDatapointCursor(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return mContentResolver.query(MatDbProvider.DATAPOINTS_URI, projection, selection, selectionArgs, sortOrder);
	}

	private Cursor getMatDbMarkerCursor(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return mContentResolver.query(MatDbProvider.MARKER_URI, projection, selection, selectionArgs, sortOrder);
	}

	private static void fillMatDbWaypoint(final Cursor cur, final CachedTrackPointsIndexes indexes, final MatDbWaypoint point) {
		// reset runs first, so any column that is NULL leaves the value reset gives rather than
		// one from earlier use of the object.
		point.reset();
		if (!cur.isNull(indexes.idIndex))
			point.setWaypointId(cur.getLong(indexes.idIndex));
		if (!cur.isNull(indexes.latIndex))
			point.setLat(cur.getInt(indexes.latIndex) / 1E6);
		if (!cur.isNull(indexes.lonIndex))
			point.setLon(cur.getInt(indexes.lonIndex) / 1E6);
		if (!cur.isNull(indexes.gpstimeIndex))
			point.setGpsTime(cur.getLong(indexes.gpstimeIndex));
		if (!cur.isNull(indexes.altitudeIndex))
			point.setAltitude(cur.getDouble(indexes.altitudeIndex));
		if (!cur.isNull(indexes.accuracyIndex))
			point.setAccuracy(cur.getDouble(indexes.accuracyIndex));
		if (!cur.isNull(indexes.speedIndex))
			point.setSpeed(cur.getDouble(indexes.speedIndex));
		if (!cur.isNull(indexes.bearingIndex))
			point.setBearing(cur.getDouble(indexes.bearingIndex));
		if (!cur.isNull(indexes.workoutidIndex))
			point.setId(cur.getLong(indexes.workoutidIndex));
		if (!cur.isNull(indexes.durationIndex))
			point.setTimeRelative(cur.getLong(indexes.durationIndex));
		if (!cur.isNull(indexes.distanceIndex))
			point.setDistance(cur.getDouble(indexes.distanceIndex));
		if (!cur.isNull(indexes.segmentIndex))
			point.setSegment(cur.getInt(indexes.segmentIndex));
		if (!cur.isNull(indexes.typenumberIndex))
			point.setTypeNumber(cur.getInt(indexes.typenumberIndex));
		if (!cur.isNull(indexes.haswebaltitudeIndex))
			point.setHasWebaltitude(cur.getInt(indexes.haswebaltitudeIndex) > 0);
		if (!cur.isNull(indexes.gpsaltitudeIndex))
			point.setGpsaltitude(cur.getDouble(indexes.gpsaltitudeIndex));
	}

	private static void fillMatDbDatapoint(final Cursor cur, final CachedDataPointsIndexes indexes, final MatDbDatapoint point) {
		// NULL columns keep the values set by reset.
		point.reset();
		if (!cur.isNull(indexes.idIndex))
			point.setId(cur.getLong(indexes.idIndex));
		if (!cur.isNull(indexes.workoutidIndex))
			point.setWorkoutId(cur.getLong(indexes.workoutidIndex));
		if (!cur.isNull(indexes.heartrateIndex))
			point.setHeartrate(cur.getInt(indexes.heartrateIndex));
		if (!cur.isNull(indexes.durationIndex))
			point.setDuration(cur.getLong(indexes.durationIndex));
		if (!cur.isNull(indexes.distanceIndex))
			point.setDistance(cur.getDouble(indexes.distanceIndex));
		if (!cur.isNull(indexes.segmentIndex))
			point.setSegment(cur.getInt(indexes.segmentIndex));
	}

	private static void fillMatDbMarker(final Cursor cur, final CachedMarkerIndexes indexes, final MatDbMarker point) {
		// NULL columns keep the values set by reset. lat and lon are divided by 1E6 to undo the
		// scaling in createContentValues.
		point.reset();
		if (!cur.isNull(indexes.idIndex))
			point.setId(cur.getLong(indexes.idIndex));
		if (!cur.isNull(indexes.workoutidIndex))
			point.setWorkoutId(cur.getLong(indexes.workoutidIndex));
		if (!cur.isNull(indexes.markertypeIndex))
			point.setMarkertype(cur.getInt(indexes.markertypeIndex));
		if (!cur.isNull(indexes.latIndex))
			point.setLat(cur.getInt(indexes.latIndex) / 1E6);
		if (!cur.isNull(indexes.lonIndex))
			point.setLon(cur.getInt(indexes.lonIndex) / 1E6);
		if (!cur.isNull(indexes.altitudeIndex))
			point.setAltitude(cur.getDouble(indexes.altitudeIndex));
		if (!cur.isNull(indexes.unitIndex))
			point.setUnit(cur.getInt(indexes.unitIndex));
		if (!cur.isNull(indexes.durationwithpauseIndex))
			point.setDurationWithPause(cur.getLong(indexes.durationwithpauseIndex));
		if (!cur.isNull(indexes.distancewithpauseIndex))
			point.setDistanceWithPause(cur.getDouble(indexes.distancewithpauseIndex));
		if (!cur.isNull(indexes.durationIndex))
			point.setDuration(cur.getLong(indexes.durationIndex));
		if (!cur.isNull(indexes.distanceIndex))
			point.setDistance(cur.getDouble(indexes.distanceIndex));
		if (!cur.isNull(indexes.segmentIndex))
			point.setSegment(cur.getInt(indexes.segmentIndex));
		if (!cur.isNull(indexes.durationtoprevIndex))
			point.setDurationtoprev(cur.getLong(indexes.durationtoprevIndex));
		if (!cur.isNull(indexes.distancetoprevIndex))
			point.setDistancetoprev(cur.getDouble(indexes.distancetoprevIndex));
		if (!cur.isNull(indexes.idpreviousIndex))
			point.setIdPrev(cur.getLong(indexes.idpreviousIndex));
		if (!cur.isNull(indexes.speedIndex))
			point.setSpeed(cur.getDouble(indexes.speedIndex));
		if (!cur.isNull(indexes.paceIndex))
			point.setPace(cur.getDouble(indexes.paceIndex));
		if (!cur.isNull(indexes.climbingIndex))
			point.setClimbing(cur.getDouble(indexes.climbingIndex));
		if (!cur.isNull(indexes.descentIndex))
			point.setDescent(cur.getDouble(indexes.descentIndex));
		if (!cur.isNull(indexes.stepsIndex))
			point.setSteps(cur.getInt(indexes.stepsIndex));
	}

	private static void fillMatDbZalretec(final Cursor cur, final CachedZalretecIndexes indexes, final MatDbZalretec bm) {
		// reset runs first, so fields whose column is NULL keep the defaults reset gives.
		bm.reset();
		if (!cur.isNull(indexes.idIndex))
			bm.setId(cur.getLong(indexes.idIndex));
		if (!cur.isNull(indexes.dateIndex))
			bm.setDate(cur.getLong(indexes.dateIndex));
		if (!cur.isNull(indexes.categoryIndex))
			bm.setCategory(cur.getInt(indexes.categoryIndex));
		if (!cur.isNull(indexes.waistIndex))
			bm.setWaist(cur.getDouble(indexes.waistIndex));
		if (!cur.isNull(indexes.neckIndex))
			bm.setNeck(cur.getDouble(indexes.neckIndex));
		if (!cur.isNull(indexes.hipIndex))
			bm.setHip(cur.getDouble(indexes.hipIndex));
		if (!cur.isNull(indexes.heightIndex))
			bm.setHeight(cur.getDouble(indexes.heightIndex));
		if (!cur.isNull(indexes.weightIndex))
			bm.setWeight(cur.getDouble(indexes.weightIndex));
		if (!cur.isNull(indexes.thighIndex))
			bm.setThigh(cur.getDouble(indexes.thighIndex));
		if (!cur.isNull(indexes.bicepsIndex))
			bm.setBiceps(cur.getDouble(indexes.bicepsIndex));
		if (!cur.isNull(indexes.adiposeIndex))
			bm.setAdipose(cur.getDouble(indexes.adiposeIndex));
		if (!cur.isNull(indexes.ageIndex))
			bm.setAge(cur.getInt(indexes.ageIndex));
		if (!cur.isNull(indexes.bmiIndex))
			bm.setBMI(cur.getDouble(indexes.bmiIndex));
		if (!cur.isNull(indexes.genderIndex)) {
			final int gender_num = cur.getInt(indexes.genderIndex);
			// A stored number other than 0, 1 or 2 matches no case and leaves the gender that
			// reset set.
			switch (gender_num) {
			case 0:
				bm.setGender(Gender.MALE);
				break;
			case 1:
				bm.setGender(Gender.FEMALE);
				break;
			case 2:
				bm.setGender(Gender.UNDEFINED);
				break;
			}
		}
		if (!cur.isNull(indexes.diastolicIndex))
			bm.setDiastolic(cur.getDouble(indexes.diastolicIndex));
		if (!cur.isNull(indexes.systolicIndex))
			bm.setSystolic(cur.getDouble(indexes.systolicIndex));
		if (!cur.isNull(indexes.heartrateIndex))
			bm.setHeartrate(cur.getInt(indexes.heartrateIndex));
		if (!cur.isNull(indexes.so2Index))
			bm.setSo2(cur.getDouble(indexes.so2Index));
		if (!cur.isNull(indexes.providerIndex))
			bm.setProvider(cur.getString(indexes.providerIndex));
		if (!cur.isNull(indexes.provideridIndex))
			bm.setProviderId(cur.getLong(indexes.provideridIndex));
		if (!cur.isNull(indexes.providerdateIndex))
			bm.setProviderDate(cur.getLong(indexes.providerdateIndex));
		if (!cur.isNull(indexes.versionIndex))
			bm.setVersion(cur.getLong(indexes.versionIndex));
		// deleted and insync are true only for stored values above 0.
		if (!cur.isNull(indexes.deletedIndex))
			bm.setDeleted(cur.getInt(indexes.deletedIndex) > 0);
		if (!cur.isNull(indexes.appversioncodeIndex))
			bm.setAppVersionCode(cur.getInt(indexes.appversioncodeIndex));
		if (!cur.isNull(indexes.insyncIndex))
			bm.setInSync(cur.getInt(indexes.insyncIndex) > 0);
	}

	/**
	 * Looks each column up by name once per cursor, so the fill methods need no name lookup per
	 * row. getColumnIndex gives -1 for a column the cursor does not have.
	 */
	private static class CachedTrackPointsIndexes {

		final int idIndex;
		final int workoutidIndex;
		final int latIndex;
		final int lonIndex;
		final int altitudeIndex;
		final int webaltitudeIndex;
		final int durationIndex;
		final int distanceIndex;
		final int segmentIndex;
		final int speedIndex;
		final int typenumberIndex;
		final int accuracyIndex;
		final int bearingIndex;
		final int gpstimeIndex;
		final int haswebaltitudeIndex;
		final int gpsaltitudeIndex;

		CachedTrackPointsIndexes(final Cursor cur) {
			// A cursor with only _id projected still yields a valid idIndex; the other indexes are
			// then -1.
			idIndex = cur.getColumnIndex("_id");
			workoutidIndex = cur.getColumnIndex("workoutid");
			latIndex = cur.getColumnIndex("lat");
			lonIndex = cur.getColumnIndex("lon");
			altitudeIndex = cur.getColumnIndex("altitude");
			webaltitudeIndex = cur.getColumnIndex("webaltitude");
			durationIndex = cur.getColumnIndex("duration");
			distanceIndex = cur.getColumnIndex("distance");
			segmentIndex = cur.getColumnIndex("segment");
			speedIndex = cur.getColumnIndex("speed");
			typenumberIndex = cur.getColumnIndex("typenumber");
			accuracyIndex = cur.getColumnIndex("accuracy");
			bearingIndex = cur.getColumnIndex("bearing");
			gpstimeIndex = cur.getColumnIndex("gpstime");
			haswebaltitudeIndex = cur.getColumnIndex("haswebaltitude");
			gpsaltitudeIndex = cur.getColumnIndex("gpsaltitude");
		}
	}

	/**
	 * Index cache for datapoint cursors, built once per cursor and shared by every
	 * fillMatDbDatapoint call on it.
	 */
	private static class CachedDataPointsIndexes {

		final int idIndex;
		final int workoutidIndex;
		final int heartrateIndex;
		final int durationIndex;
		final int distanceIndex;
		final int segmentIndex;

		CachedDataPointsIndexes(final Cursor cur) {
			idIndex = cur.getColumnIndex("_id");
			workoutidIndex = cur.getColumnIndex("workoutid");

			heartrateIndex = cur.getColumnIndex("heartrate");
			durationIndex = cur.getColumnIndex("duration");
			distanceIndex = cur.getColumnIndex("distance");
			segmentIndex = cur.getColumnIndex("segment");
		}
	}

	/**
	 * Index cache for marker cursors. The marker iterator builds it from its first batch and
	 * reuses it for later batches.
	 */
	private static class CachedMarkerIndexes {

		final int idIndex;
		final int workoutidIndex;
		final int markertypeIndex;
		final int latIndex;
		final int lonIndex;
		final int altitudeIndex;
		final int unitIndex;
		final int durationwithpauseIndex;
		final int distancewithpauseIndex;
		final int durationIndex;
		final int distanceIndex;
		final int segmentIndex;
		final int durationtoprevIndex;
		final int distancetoprevIndex;
		final int idpreviousIndex;
		final int speedIndex;
		final int paceIndex;
		final int climbingIndex;
		final int descentIndex;
		final int stepsIndex;

		CachedMarkerIndexes(final Cursor cur) {
			idIndex = cur.getColumnIndex("_id");
			workoutidIndex = cur.getColumnIndex("workoutid");
			markertypeIndex = cur.getColumnIndex("markertype");
			latIndex = cur.getColumnIndex("lat");
			lonIndex = cur.getColumnIndex("lon");
			altitudeIndex = cur.getColumnIndex("altitude");
			unitIndex = cur.getColumnIndex("unit");
			durationwithpauseIndex = cur.getColumnIndex("durationwithpause");
			distancewithpauseIndex = cur.getColumnIndex("distancewithpause");
			durationIndex = cur.getColumnIndex("duration");
			distanceIndex = cur.getColumnIndex("distance");
			segmentIndex = cur.getColumnIndex("segment");
			durationtoprevIndex = cur.getColumnIndex("durationtoprev");
			distancetoprevIndex = cur.getColumnIndex("distancetoprev");
			idpreviousIndex = cur.getColumnIndex("idprevious");
			speedIndex = cur.getColumnIndex("speed");
			paceIndex = cur.getColumnIndex("pace");
			climbingIndex = cur.getColumnIndex("climbing");
			descentIndex = cur.getColumnIndex("descent");
			stepsIndex = cur.getColumnIndex("steps");
		}
	}

	/**
	 * Index cache for zalretec cursors. createMatDbZalretec builds one for each row it reads.
	 */
	private static class CachedZalretecIndexes {

		final int idIndex;
		final int dateIndex;
		final int categoryIndex;
		final int waistIndex;
		final int neckIndex;
		final int hipIndex;
		final int heightIndex;
		final int weightIndex;
		final int thighIndex;
		final int bicepsIndex;
		final int adiposeIndex;
		final int ageIndex;
		final int bmiIndex;
		final int genderIndex;
		final int diastolicIndex;
		final int systolicIndex;
		final int heartrateIndex;
		final int so2Index;
		final int providerIndex;
		final int provideridIndex;
		final int providerdateIndex;
		final int versionIndex;
		final int deletedIndex;
		final int appversioncodeIndex;
		final int insyncIndex;

		CachedZalretecIndexes(final Cursor cur) {
			idIndex = cur.getColumnIndex("_id");
			dateIndex = cur.getColumnIndex("date");
			categoryIndex = cur.getColumnIndex("category");
			waistIndex = cur.getColumnIndex("waist");
			neckIndex = cur.getColumnIndex("neck");
			hipIndex = cur.getColumnIndex("hip");
			heightIndex = cur.getColumnIndex("height");
			weightIndex = cur.getColumnIndex("weight");
			thighIndex = cur.getColumnIndex("thigh");
			bicepsIndex = cur.getColumnIndex("biceps");
			adiposeIndex = cur.getColumnIndex("adipose");
			ageIndex = cur.getColumnIndex("age");
			bmiIndex = cur.getColumnIndex("bmi");
			genderIndex = cur.getColumnIndex("gender");
			diastolicIndex = cur.getColumnIndex("diastolic");
			systolicIndex = cur.getColumnIndex("systolic");
			heartrateIndex = cur.getColumnIndex("heartrate");
			so2Index = cur.getColumnIndex("so2");
			providerIndex = cur.getColumnIndex("provider");
			provideridIndex = cur.getColumnIndex("providerid");
			providerdateIndex = cur.getColumnIndex("lastupdatedate");
			versionIndex = cur.getColumnIndex("version");
			deletedIndex = cur.getColumnIndex("deleted");
			appversioncodeIndex = cur.getColumnIndex("appversioncode");
			insyncIndex = cur.getColumnIndex("insync");
		}
	}

}
