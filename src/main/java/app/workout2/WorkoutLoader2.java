/*
 * Loads one workout's recorded track samples from the content provider on a background thread,
 * turns them into chart series and hands the series to a listener on the UI thread. The caller
 * sets mode, listener, threshold and the time window on WorkoutLoader2 and then calls loadWorkout;
 * WorkoutDataTask reads those fields when it runs. Mode 0 reads speed and altitude, mode 1 reads
 * heart rate and mode 2 reads both, each feeding collector objects that are bound to newly created
 * chart objects. Any other mode, a negative workout id, or a collected loader or context yields
 * null.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.chart.layers.DataSeries;
import app.elevation.ElevationChart;
import app.elevation.ElevationChart2;
import app.elevation.ElevationChart3;
import app.elevation.ElevationSeries;
import app.elevation.ElevationTrace;
import app.elevation.ElevationTrack;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;

public final class WorkoutLoader2 {

    /**
     * Receives the series array, which is null on failure, together with the loader's mode.
     */
    public static interface OnLoadedListener {

        void onLoaded(DataSeries[] series, final int mode);

    }

    public final Context context;
    /**
     * 0 means speed and altitude, 1 heart rate, and 2 all three; the background task reads it, so
     * it must be set before loadWorkout.
     */
    public int mode;
    public OnLoadedListener listener;
    /**
     * threshold, startTime and endTime are passed unchanged to every sample collector the task
     * builds.
     */
    public double threshold;
    public long startTime, endTime;

    public WorkoutLoader2 (final Context context) {
        this.context = context;
    }

    public final void loadWorkout(final long workoutId) {
        final WorkoutDataTask wdt = new WorkoutDataTask(this, this.context);
        // The thread pool executor lets several loads run at once instead of queuing behind other
        // AsyncTasks on the default serial executor.
        wdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{workoutId});
    }

    /**
     * Parameters come in the order threshold, end, start, while the collector constructors are
     * called with threshold, endTime, startTime.
     */
    public final void setWorkoutParams(
                                final double threshold,
                                final long endTime,
                                final long startTime) {
        this.threshold = threshold;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public static final class WorkoutDataTask extends AsyncTask<Long, Integer, DataSeries[]> {

        public final WeakReference<WorkoutLoader2> loaderRef;
        /**
         * The context is also held weakly, so a finished screen can be collected while the query
         * runs.
         */
        public final WeakReference<Context> contextRef;

        public WorkoutDataTask(final WorkoutLoader2 loader, final Context c) {
            super();
            this.loaderRef = new WeakReference<>(loader);
            this.contextRef = new WeakReference<>(c);
        }

        @Override
        public final DataSeries[] doInBackground(Long... params) {
            final long workoutId = params[0];
            final Context c = this.contextRef.get();
            final WorkoutLoader2 loader = this.loaderRef.get();

            // A negative workout id skips all queries and returns null, like a missing loader or
            // context.
            if (c != null && loader != null && workoutId >= 0L) {
                final ContentResolver cr = c.getContentResolver();
                Uri uri = null;
                Cursor cursor = null;
                // The id goes in as a bind argument, so workout 42 becomes the selection argument
                // "42".
                String mainSelection = "workoutid =? ";
                String[] mainSelectionArgs = new String[]{Long.toString(workoutId)};

                if (loader.mode == 0) { // speed and altitude

                    ElevationSeries newEntity = new ElevationSeries(loader.threshold, loader.endTime, loader.startTime);
                    ElevationTrace eTrack = new ElevationTrace(loader.threshold, loader.endTime, loader.startTime);

                    uri = MatDbProvider.SPEED_TRACK_URI;

                    String[] projection = new String[]{
                            "duration",
                            "distance",
                            "segment",
                            "speed",
                            "altitude"
                    };
                    // Ascending _id keeps the samples in row-id order, and the collectors receive
                    // them one by one in that order.
                    String sortOrder = "_id ASC";

                    try {
                        cursor = cr.query(uri, projection, mainSelection, mainSelectionArgs, sortOrder);
                        double altitude;
                        int seg;

                        if (cursor != null && cursor.getCount() > 0) { // indices according to projection above!
                            // Rewinding to before the first row lets the first moveToNext land on
                            // row 0.
                            cursor.moveToPosition(-1);

                            while (cursor.moveToNext()) {
                                // Column indices follow the projection order, so reordering the
                                // projection array means changing these getters too.
                                long duration = cursor.getLong(0);
                                double distance = cursor.getDouble(1);
                                seg = cursor.getInt(2);
                                double speed = cursor.getDouble(3);
                                altitude = cursor.getDouble(4);

                                // Each row feeds both collectors, with speed going to newEntity
                                // and altitude to eTrack, sharing the same duration, distance and
                                // segment.
                                newEntity.addPoint(duration, distance, seg, speed);
                                eTrack.addSample(duration, distance, seg, altitude);
                            }

                        }

                    } finally {
                        // The finally block closes the cursor even when the query or a collector
                        // throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // Charts are created and bound on the background thread using the context, and
                    // clearData runs before each bind.
                    final ElevationChart3 eChart = new ElevationChart3(c);
                    eChart.clearData();
                    eChart.bindSeriesData(newEntity);
                    final ElevationChart eChart2 = new ElevationChart(c);
                    eChart2.clearData();
                    eChart2.bindSeriesData(eTrack);

                    // The altitude chart comes first and the speed chart second; mode 2 keeps this
                    // order and adds heart rate as a third entry.
                    DataSeries[] ret = new DataSeries[2];
                    ret[0] = eChart2;
                    ret[1] = eChart;
                    return ret;

                } else if (loader.mode == 1) { // heart rate

                    ElevationTrack hrTrack = new ElevationTrack(loader.threshold, loader.endTime, loader.startTime);

                    // Heart rate mode reads a different table through HEARTRATE_TRACK_URI with its
                    // own four-column projection.
                    uri = MatDbProvider.HEARTRATE_TRACK_URI;

                    String[] projection = new String[]{
                            "duration",
                            "distance",
                            "segment",
                            "heartrate",
                    };
                    String sortOrder = "_id ASC";

                    try {
                        cursor = cr.query(uri, projection, mainSelection, mainSelectionArgs, sortOrder);
                        int seg, hr;

                        if (cursor != null && cursor.getCount() > 0) { // indices according to projection above!
                            cursor.moveToPosition(-1);

                            while (cursor.moveToNext()) {
                                long duration = cursor.getLong(0);
                                double distance = cursor.getDouble(1);
                                seg = cursor.getInt(2);
                                hr = cursor.getInt(3);

                                // Heart rate points take distance first and duration last, unlike
                                // the argument order of the speed collector.
                                hrTrack.addPoint(distance, seg, hr, duration);
                            }
                        }

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    final ElevationChart2 eChart = new ElevationChart2(c);
                    eChart.clearData();
                    eChart.bindSeriesData(hrTrack);

                    DataSeries[] ret = new DataSeries[1];
                    ret[0] = eChart;
                    return ret;

                } else if (loader.mode == 2) { // speed, altitude and heart rate

                    // Mode 2 builds the same speed and altitude collectors as mode 0, plus the
                    // heart rate collector of mode 1.
                    ElevationSeries newEntity = new ElevationSeries(loader.threshold, loader.endTime, loader.startTime);
                    ElevationTrace eTrack = new ElevationTrace(loader.threshold, loader.endTime, loader.startTime);
                    ElevationTrack hrTrack = new ElevationTrack(loader.threshold, loader.endTime, loader.startTime);

                    String sortOrder = "_id ASC";
                    Cursor cursorSpeed = null, cursorHr = null;

                    try {
                        Uri uri2 = MatDbProvider.SPEED_TRACK_URI;
                        String[] projection2 = new String[]{
                                "duration",
                                "distance",
                                "segment",
                                "speed",
                                "altitude"
                        };
                        cursorSpeed = cr.query(uri2, projection2, mainSelection, mainSelectionArgs, sortOrder);

                        Uri uri3 = MatDbProvider.HEARTRATE_TRACK_URI;
                        String[] projection3 = new String[]{
                                "duration",
                                "distance",
                                "segment",
                                "heartrate",
                        };
                        // Both cursors are opened before either is read, and both are closed in
                        // the same finally block.
                        cursorHr = cr.query(uri3, projection3, mainSelection, mainSelectionArgs, sortOrder);
                        int seg, hr;

                        if (cursorSpeed != null && cursorSpeed.getCount() > 0) {
                            cursorSpeed.moveToPosition(-1);

                            while (cursorSpeed.moveToNext()) {
                                long duration = cursorSpeed.getLong(0);
                                double distance = cursorSpeed.getDouble(1);
                                seg = cursorSpeed.getInt(2);
                                double speed = cursorSpeed.getDouble(3);
                                double altitude = cursorSpeed.getDouble(4);

                                newEntity.addPoint(duration, distance, seg, speed);
                                eTrack.addSample(duration, distance, seg, altitude);
                            }
                        }

                        // Heart rate rows are read independently of speed rows, so the two tracks
                        // may differ in length or sample times.
                        if (cursorHr != null && cursorHr.getCount() > 0) {
                            cursorHr.moveToPosition(-1);

                            while (cursorHr.moveToNext()) {
                                long duration = cursorHr.getLong(0);
                                double distance = cursorHr.getDouble(1);
                                seg = cursorHr.getInt(2);
                                hr = cursorHr.getInt(3);

                                hrTrack.addPoint(distance, seg, hr, duration);
                            }
                        }

                    } finally {
                        if (cursorSpeed != null) {
                            cursorSpeed.close();
                        }
                        if (cursorHr != null) {
                            cursorHr.close();
                        }
                    }

                    final ElevationChart3 eChart = new ElevationChart3(c);
                    eChart.clearData();
                    eChart.bindSeriesData(newEntity);
                    final ElevationChart eChart2 = new ElevationChart(c);
                    eChart2.clearData();
                    eChart2.bindSeriesData(eTrack);
                    final ElevationChart2 eChart3 = new ElevationChart2(c);
                    eChart3.clearData();
                    eChart3.bindSeriesData(hrTrack);

                    DataSeries[] ret = new DataSeries[3];
                    ret[0] = eChart2;
                    ret[1] = eChart;
                    ret[2] = eChart3;
                    return ret;
                }

                // Reached for any mode other than 0, 1 or 2.
                return null;
            }

            return null;
        }

        @Override
        public final void onPostExecute(final DataSeries[] series) {
            super.onPostExecute(series);

            final WorkoutLoader2 loader = this.loaderRef.get();
            if (loader != null && loader.listener != null) {
                // Passes the mode as read now, not the one the background work used, so changing
                // mode while a load runs labels the result with the new mode.
                loader.listener.onLoaded(series, loader.mode);
            }
        }

    }

}
