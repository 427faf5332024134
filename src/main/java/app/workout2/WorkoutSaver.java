/*
 * Saves a WorkoutSummary on a background thread, updating its existing workouts row or inserting a
 * new one, and then brings the workout's equipment links in line with a selection map.
 * SaveWorkoutTask holds its WorkoutSaver weakly, reads the saver's context and equipmentSelection
 * in doInBackground, and calls the constructor-given SaveCallback in onPostExecute. A summary with
 * id >= 0 is updated. Any other id is inserted, then updated a second time once its new row id,
 * uuid and versions are known. Equipment links change only after a successful save of a summary
 * that has a uuid.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.prefs2.DateUtils2;
import app.prefs2.TimeSource;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class WorkoutSaver {
    public Context context;
    public final SaveCallback listener;
    /**
     * Maps an equipment uuid to whether that equipment should be linked to the saved workout.
     * Uuids missing from the map are left alone, a null value counts as not linked, and a null map
     * skips equipment handling.
     */
    public HashMap<String, Boolean> equipmentSelection;

    public WorkoutSaver(final SaveCallback listener) {
        this.listener = listener;
    }

    public static final class SaveWorkoutTask extends AsyncTask<WorkoutSummary, Void, WorkoutSummary> {
        public final WeakReference<WorkoutSaver> owner;

        public SaveWorkoutTask(WorkoutSaver goalNotifier) {
            this.owner = new WeakReference<WorkoutSaver>(goalNotifier);
        }

        @Override
        public final WorkoutSummary doInBackground(WorkoutSummary... params) {
            WorkoutSummary summary = params[0];
            final WorkoutSaver workoutSaver = owner.get();
            if (workoutSaver != null) {
                final Context context = workoutSaver.context;
                if (context != null && summary != null) {
                    // Stays -1 when the package lookup fails, and on the insert path that -1 is
                    // stored as the workout's app version.
                    int appVersionCode = -1;
                    try {
                        appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    int result;
                    final ContentResolver resolver = context.getContentResolver();
                    // Existing workout: result 1 when at least one row was updated, 3 when no row
                    // had that id.
                    if (summary.id >= 0) {
                        final ContentValues values = MatDbProviderUtils.workoutValuesOptional(summary, true);

                        final String rowIdStr = Long.toString(summary.id);
                        int updated = resolver.update(MatDbProvider.WORKOUTS_URI, values, "_id=?", new String [] { rowIdStr });
                        if (updated <= 0) {
                            result = 3;
                        } else {
                            result = 1;
                        }
                    } else {
                        // The installation id is read before the insert so that the uuid can be
                        // built from it and the new row id.
                        final String userid = InstIdManager.getInstance(context).getInstId();
                        boolean inserted = false;
                        try {
                            final ContentValues values = MatDbProviderUtils.workoutValuesOptional(summary, true);
                            // The insert goes through RECORDING_URI with 0 appended as its id
                            // segment, and the new row id comes back as the last segment of the
                            // returned URI.
                            final Uri uri = resolver.insert(
                                    ContentUris.appendId(MatDbProvider.RECORDING_URI.buildUpon(), 0).build(),
                                    values
                            );
                            if (uri != null) {
                                long id = Long.parseLong(uri.getLastPathSegment());
                                summary.id = id;

                                if (userid != null && !userid.isEmpty()) {
                                    summary.uuid = userid + '_' + id;
                                }

                                summary.appVersionCode = appVersionCode;
                                summary.workoutVersion = TimeSource.getInstance2().now();
                                // tzo is the UTC offset in seconds; for example, an offset of +2
                                // hours is 7,200,000 ms, which gives 7200.
                                summary.tzo = (int) (DateUtils2.getUtcOffsetMillis() / 1000L);
                                summary.inSync = true;

                                final ContentValues values2 = MatDbProviderUtils.workoutValuesOptional(summary, true);
                                final String rowIdStr = Long.toString(summary.id);
                                // The second write stores the fields that depend on the new row
                                // id, such as the uuid, along with the version data set just
                                // above.
                                resolver.update(MatDbProvider.WORKOUTS_URI, values2, "_id=?", new String [] { rowIdStr });

                                inserted = true;
                            }
                        } catch (Exception ex) {}

                        // Any exception during the insert or follow-up update leaves inserted
                        // false and the result 2, even if the row was already created.
                        if (!inserted) {
                            result = 2; // failure
                        } else {
                            result = 1; // success
                        }
                    }

                    final HashMap<String, Boolean> selection = workoutSaver.equipmentSelection;
                    // On the update path summary.uuid comes from the caller, so a summary without
                    // a uuid keeps its equipment links unchanged.
                    if (result == 1 && selection != null && summary.uuid != null) {
                        final List<String> equipmentAlreadyAssigned = new ArrayList<String>();
                        final Cursor cursor = resolver.query(
                                MatDbProvider.WORKOUT_EQUIPMENT_URI,
                                null,
                                "uuid_workout=?",
                                new String[] { summary.uuid },
                                null
                        );
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                // Column 2 of each link row is read as the equipment uuid.
                                String uuid_equipment = cursor.getString(2);
                                equipmentAlreadyAssigned.add(uuid_equipment);
                            }
                            cursor.close();
                        }

                        Set<String> equipmentUuids = selection.keySet();
                        // Each selected uuid is reconciled against the existing links. A linked
                        // uuid that is not enabled is deleted, an unlinked uuid that is enabled is
                        // inserted, and the other two cases leave the database unchanged. For
                        // example, with links {A, B} and the selection A=false, C=true, link A is
                        // removed, C is added and B stays.
                        for (final String uuid : equipmentUuids) {
                            Boolean enabled = selection.get(uuid);
                            boolean assigned = equipmentAlreadyAssigned.contains(uuid);
                            if (assigned) {
                                boolean enabledBoolean = enabled != null && enabled;
                                if (!enabledBoolean) {
                                    String [] whereargs = new String[2];
                                        whereargs[0] = summary.uuid;
                                        whereargs[1] = uuid;
                                    resolver.delete(
                                            MatDbProvider.WORKOUT_EQUIPMENT_URI,
                                            "uuid_workout=? AND uuid_equipment =?",
                                            whereargs
                                    );
                                }
                            } else {
                                boolean enabledBoolean = enabled != null && enabled;
                                if (enabledBoolean) {
                                    ContentValues values = new ContentValues();
                                        values.put("uuid_workout", summary.uuid);
                                        values.put("uuid_equipment", uuid);
                                    resolver.insert(
                                            MatDbProvider.WORKOUT_EQUIPMENT_URI,
                                            values
                                    );
                                }
                            }
                        }
                    }
                }
            }
            // The same object is returned in every case. After an insert it carries its new id and
            // uuid, while after a failure or a missing owner it is unchanged.
            return summary;
        }

        @Override
        public final void onPostExecute(WorkoutSummary workoutSummary) {
            super.onPostExecute(workoutSummary);
            final WorkoutSaver workoutSaver = owner.get();
            if (workoutSaver != null) {
                SaveCallback listener = workoutSaver.listener;
                if (listener != null) {
                    // The callback gets no result code, so success and failure look the same to
                    // the caller.
                    listener.onSaveComplete();
                }
            }
        }
    }

    public interface SaveCallback {
        void onSaveComplete();
    }
}
