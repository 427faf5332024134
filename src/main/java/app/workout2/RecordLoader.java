/*
 * Loads a workout's recorded track points on a background thread, thinning them by a stride so
 * that roughly 3000 points or fewer are kept, and derives map markers where the point type or
 * segment changes. startLoad stores the context and runs a LoadTask with the workout id and the
 * paging state of the previous load. The task returns points, markers and updated paging state in
 * a LoadResult, which onPostExecute hands to the listener. The task reaches the loader only
 * through a weak reference, and cancelTask stops its row loop.
 */
package app.workout2;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.elevation.PointBuffer;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutMarker;
import app.workout.model.WorkoutSummary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class RecordLoader {
    public AsyncTask<Long, Integer, LoadResult> task;
    /**
     * Read on the background thread; when null the task returns an empty result carrying its
     * default paging values.
     */
    public Context context;
    public LoadListener listener;

    public RecordLoader() {
        new PointBuffer();
    }

    public interface LoadListener {
        void onLoaded(LoadResult result);
    }

    /**
     * Result of one load; pageCount, pagesLoaded and lastIndex line up with the last three
     * parameters of startLoad, so they can be passed back to continue from where this load
     * stopped.
     */
    public static final class LoadResult {
        public final ArrayList<TrackPoint> points = new ArrayList<>();
        public final ArrayList<WorkoutMarker> segments = new ArrayList<>();
        public int pageCount;
        /**
         * Kept points counted so far, carried over from the previous load unless the stride
         * changed.
         */
        public int pagesLoaded;
        public int lastIndex;
        public boolean reload;
        public int trackColor;
    }

    public static final class LoadTask extends AsyncTask<Long, Integer, LoadResult> {
        /**
         * Weak, so a task that is still running does not keep a discarded loader from being
         * collected.
         */
        public final WeakReference<RecordLoader> ref;
        public int pagesLoaded = 0;
        public int pageCount = 1;
        public int lastIndex = -1;

        public LoadTask(RecordLoader loader) {
            ref = new WeakReference<>(loader);
        }

        @Override
        public final LoadResult doInBackground(Long... params) {
            long workoutId = params[0];
            int pagesLoaded = params[1].intValue();
            int pageCount = params[2].intValue();
            int lastIndex = params[3].intValue();

            LoadResult result = new LoadResult();
            RecordLoader loader = ref.get();
            if (loader == null) {
                result.lastIndex = this.lastIndex;
                result.pagesLoaded = this.pagesLoaded;
                result.pageCount = this.pageCount;
                return result;
            }
            Context context = loader.context;
            if (context == null) {
                result.lastIndex = this.lastIndex;
                result.pagesLoaded = this.pagesLoaded;
                result.pageCount = this.pageCount;
                return result;
            }

            MatDbProviderUtils dbUtils = new MatDbProviderUtils(context);
            WorkoutSummary workout = dbUtils.loadWorkoutById(workoutId);
            if (workout != null) {
                result.trackColor = workout.sport;
            }

            if (pagesLoaded <= 0) {
                result.reload = true;
            }

            PointCursorIterator iter = new PointCursorIterator(dbUtils, workoutId);

            Cursor cursor = iter.cursor;
            int count;
            if (cursor != null) {
                count = cursor.getCount();
            } else {
                count = 0;
            }
            // Sampling step: only every pageCount-th point (and the last one) is kept
            this.pageCount = count / 3000 + 1;
            // If the stride differs from the caller's, points kept under the old stride no longer
            // fit. Reading restarts from row 0, and reload tells the receiver to discard them.
            // Example: 6500 rows give a stride of 6500 / 3000 + 1 = 3.
            if (this.pageCount != pageCount) {
                result.reload = true;
                this.lastIndex = -1;
                this.pagesLoaded = 0;
            } else {
                this.lastIndex = lastIndex;
                this.pagesLoaded = pagesLoaded;
            }

            int position = this.lastIndex;
            Cursor positionCursor = iter.cursor;
            if (positionCursor != null) {
                int total = positionCursor.getCount();
                // Position -1 is before the first row, so reading starts at row 0; positions
                // outside -1 to the row count leave the cursor where the iterator left it.
                if (-1 <= position && position <= total) {
                    iter.cursor.moveToPosition(position);
                }
            }
            // prev starts from iter.currentPoint() after positioning; the marker checks use it for
            // the first kept point and are skipped while it is null.
            TrackPoint prev = iter.currentPoint();
            while (iter.hasNext() && !isCancelled()) {
                TrackPoint point = (TrackPoint) iter.next();
                lastIndex = ++this.lastIndex;
                // Example: 6500 rows with stride 3 keep rows 0, 3, ..., 6498 and the last row
                // 6499, 2168 points in all.
                if (lastIndex % this.pageCount > 0 && lastIndex != count - 1)
                    continue;
                ++this.pagesLoaded;
                ArrayList<WorkoutMarker> segments = result.segments;
                // A kept point of type 6 adds a type 1 marker at the previous kept point;
                // otherwise a segment change between kept points adds a type 2 marker at the
                // previous point and a type 1 marker at the new one. Rows skipped by sampling are
                // never compared.
                if (point.type == 6 && prev != null) {
                    WorkoutMarker item = new WorkoutMarker();
                    item.lat = prev.latitude;
                    item.lon = prev.longitude;
                    item.markerType = 1;
                    segments.add(item);
                }
                else if (prev != null && prev.segment != point.segment) {
                    WorkoutMarker item = new WorkoutMarker();
                    item.lat = prev.latitude;
                    item.lon = prev.longitude;
                    item.markerType = 2;
                    segments.add(item);
                    WorkoutMarker startItem = new WorkoutMarker();
                    startItem.lat = point.latitude;
                    startItem.lon = point.longitude;
                    startItem.markerType = 1;
                    segments.add(startItem);
                }
                result.points.add(point);
                prev = point;
            }
            iter.closeCursor();
            result.pagesLoaded = this.pagesLoaded;
            result.pageCount = this.pageCount;
            result.lastIndex = this.lastIndex;
            return result;
        }

        @Override
        public final void onPostExecute(LoadResult result) {
            super.onPostExecute(result);
            // Runs on the main thread; AsyncTask calls onCancelled instead of this for a cancelled
            // task, so cancelled loads are not delivered.
            RecordLoader loader = ref.get();
            if (loader != null && loader.listener != null) {
                loader.listener.onLoaded(result);
            }
        }
    }

    public final void startLoad(long workoutId, Context context, int pagesLoaded, int pageCount, int lastIndex) {
        this.context = context;
        // executeOnExecutor returns the task itself; the thread pool lets it run beside other
        // AsyncTasks instead of waiting in the serial queue.
        task = new LoadTask(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, workoutId, (long)pagesLoaded, (long)pageCount, (long)lastIndex);
    }

    public final void cancelTask() {
        AsyncTask<?, ?, ?> task = this.task;
        // cancel(true) may interrupt the thread; the row loop checks isCancelled and stops at its
        // next pass, after which the cursor is still closed.
        if (task != null && !task.isCancelled()) {
            this.task.cancel(true);
        }
    }
}
