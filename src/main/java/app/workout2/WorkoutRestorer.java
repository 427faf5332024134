/*
 * On a background thread, closes out workouts left unfinished and picks the one workout, if any,
 * that the recording service should continue. Every workout whose status is not 1 is examined
 * newest first: older ones are always closed, the newest only when it is stale, and closing means
 * storing a rendered route thumbnail and setting status to 1. When no workout is kept, the id
 * stored under LASTWORKOUTID is loaded instead. onPostExecute passes the workout and a pending
 * flag to the listener, which must be a DataCollectorService.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.RouteThumbnailTask;
import app.workout.model.TrackRecorder;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.services.DataCollectorService;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public final class WorkoutRestorer {
    public static final int DEFAULT_STATE;
    public final Context context;
    public RestoreListener listener;

    static {
        DEFAULT_STATE = 0;
    }

    public WorkoutRestorer(Context context) {
        // Only the application context is kept, so the restorer does not hold an activity; a null
        // context argument throws here.
        this.context = context.getApplicationContext();
    }

    public static final class RestoreResult {
        /**
         * The workout handed to the service; null when nothing is to be resumed.
         */
        public TrackRecorder workout;
        /**
         * True when the newest workout was closed while its status was -1, 0 or 2 and its type was
         * not 3.
         */
        public boolean pending;
        /**
         * Sum of the row counts returned by restoreWorkout.
         */
        public int restoredCount;

        public RestoreResult() {
        }
    }

    public interface RestoreListener {
    }

    public static final class RestoreTask extends AsyncTask<Long, Void, RestoreResult> {
        /**
         * Weak so a running task does not keep the restorer alive.
         */
        public final WeakReference<WorkoutRestorer> ownerRef;

        public RestoreTask(WorkoutRestorer restorer) {
            ownerRef = new WeakReference<>(restorer);
        }

        @Override
        public final RestoreResult doInBackground(Long... longs) {
            RestoreResult result = new RestoreResult();
            WorkoutRestorer restorer = ownerRef.get();

            if (restorer == null || restorer.context == null) {
                return result;
            }

            Context context = restorer.context;
            ContentResolver resolver = context.getContentResolver();
            // The caller passes the current time in milliseconds as the only argument; staleness
            // is measured against it.
            long currentTime = longs[0];

            MatDbProviderUtils util = new MatDbProviderUtils(context);
            RouteThumbnailTask thumbnailTask = new RouteThumbnailTask(context, null);

            // Newest first, so the first row is the most recent unfinished workout and gets the
            // special handling below.
            Cursor cursor = resolver.query(MatDbProvider.WORKOUTS_URI, null, "status <>?", new String[]{Integer.toString(1)}, "_id DESC");
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    boolean isFirstIteration = true;

                    while (!cursor.isAfterLast()) {
                        if (isFirstIteration) {
                            long workoutId = cursor.getLong(0);
                            result.workout = util.loadWorkoutHolderById(workoutId);

                            if (result.workout != null) {
                                long trackTime = result.workout.getSession().startTime;
                                long elapsedTime = result.workout.getSession().overallDuration;
                                // Time since the workout last advanced, taking start plus overall
                                // duration as the end of its recorded time. For example start
                                // 1,000,000, duration 50,000 and current time 1,100,000 give
                                // 50,000 ms, over 40,000, so it is closed.
                                long timeSinceUpdate = currentTime - (trackTime + elapsedTime);
                                int state = result.workout.getSession().status;
                                int backupState = result.workout.getSession().type;

                                // The newest workout is closed when it has not been updated for over 40 s
                                if (timeSinceUpdate > 40000L && state != 3) {
                                    int restored = restoreWorkout(thumbnailTask, resolver, util, workoutId);
                                    result.restoredCount += restored;

                                    // A closed workout is not resumed, which also lets the
                                    // LASTWORKOUTID lookup below run.
                                    result.workout = null;
                                    if ((state == -1 || state == 0 || state == 2) && backupState != 3) {
                                        result.pending = true;
                                    }
                                }
                            }
                            isFirstIteration = false;
                        } else {
                            // Every older unfinished workout is closed unconditionally.
                            result.restoredCount += restoreWorkout(thumbnailTask, resolver, util, cursor.getLong(0));
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }

            if (result.workout == null) {
                // Reached when nothing is resumed: no unfinished workout, the newest one was
                // closed, or its holder failed to load.
                Cursor idCursor = resolver.query(MatDbProvider.KEY_VALUE_URI, null, "key=?", new String[]{"LASTWORKOUTID"}, null, null);
                if (idCursor != null) {
                    try {
                        if (idCursor.getCount() > 0) {
                            idCursor.moveToFirst();
                            String key = idCursor.getString(0);
                            String idStr = idCursor.getString(1);
                            long workoutId = -1L;

                            if (key != null && !key.isEmpty() && idStr != null && !idStr.isEmpty()) {
                                // Only a row whose column 2 equals 2 is used; its value must then
                                // be a decimal long, since Long.valueOf throws otherwise.
                                if (idCursor.getInt(2) == 2) {
                                    workoutId = Long.valueOf(idStr);
                                }
                            }
                            if (workoutId >= 0L) {
                                MatDbProviderUtils finalUtil = new MatDbProviderUtils(context);
                                result.workout = finalUtil.loadWorkoutHolderById(workoutId);
                            }
                        }
                    } finally {
                        idCursor.close();
                    }
                }
            }
            return result;
        }

        public static int restoreWorkout(RouteThumbnailTask thumbnailTask, ContentResolver resolver, MatDbProviderUtils util, long workoutId) {
            int defaultState = WorkoutRestorer.DEFAULT_STATE;
            Log.v("p9.q0", "RestoreWorkoutTask Id=" + workoutId);

            // The workout is loaded again here to render its route; a null bitmap stores a null
            // thumbnail.
            Bitmap bitmap = thumbnailTask.renderTrack(util.loadWorkoutHolderById(workoutId));
            byte[] thumbBytes = null;

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the bytes.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                thumbBytes = stream.toByteArray();
            }

            String[] selectionArgs = {Long.toString(workoutId)};
            ContentValues values = new ContentValues();
            values.put("status", 1);
            values.put("thumb", thumbBytes);

            // Returns the row count the provider reports, which the caller adds to restoredCount.
            return resolver.update(ContentUris.appendId(MatDbProvider.WORKOUT_ITEM_URI.buildUpon(), workoutId).build(), values, "_id=?", selectionArgs);
        }

        @Override
        public final void onPostExecute(RestoreResult result) {
            WorkoutRestorer restorer = ownerRef.get();
            if (restorer != null && restorer.listener != null) {
                // A null result gives setWorkout(null, false), the same as having nothing to
                // resume.
                if (result != null) {
                    ((DataCollectorService) restorer.listener).setWorkout(result.workout, result.pending);
                } else {
                    ((DataCollectorService) restorer.listener).setWorkout(null, false);
                }
            }
        }
    }
}
