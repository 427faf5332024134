/*
 * Streams a workout's segments from the database to a TrackPointListener on a background
 * AsyncTask. onPreExecute signals the start. doInBackground walks a SegmentCursorIterator and
 * calls onPointLoaded for each sampled row on the worker thread. onPostExecute reports completion
 * on the UI thread. The listener must be set before the task runs, because the start and per-row
 * callbacks do not check it for null.
 */
package app.workout2;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.WorkoutSegment;

import java.lang.ref.WeakReference;

public final class TrackPointLoader {
    public static interface TrackPointListener {
        void onLoadFinished();

        void onLoadStarted();

        void onPointLoaded(WorkoutSegment segment);
    }

    public Context context;
    public TrackPointListener listener;
    /**
     * When true, rows are thinned to about one in (count/1000 + 1).
     */
    public boolean secondaryMode;
    /** cleared by the caller before each new load */
    public boolean cancelled;
    public TrackPointTask task;

    /**
     * The loader is held weakly, so a task that outlives it skips its callbacks.
     */
    public static final class TrackPointTask extends AsyncTask<Long, Integer, Boolean> {
        public int currentIndex;
        public int pageCount;
        public final int startIndex;
        public final WeakReference<TrackPointLoader> weakRef;

        public TrackPointTask(TrackPointLoader trackPointLoader) {
            super();
            this.currentIndex = -1;
            this.pageCount = 1;
            this.weakRef = new WeakReference<>(trackPointLoader);
            this.startIndex = -1;
        }

        @Override
        protected void onPreExecute() {
            TrackPointLoader trackPointLoader = this.weakRef.get();
            if (trackPointLoader != null) {
                TrackPointListener listener = trackPointLoader.listener;
                // The constructor fixes startIndex at -1, so this start callback fires on every
                // run.
                if (this.startIndex < 0) {
                    listener.onLoadStarted();
                }
            }
        }

        public Boolean doInBackground(Long... params) {
            boolean skipped = false;
            long workoutId = params[0];
            TrackPointLoader trackPointLoader = this.weakRef.get();
            if (trackPointLoader == null) {
                return Boolean.valueOf(skipped);
            }
            if (trackPointLoader.context == null) {
                return Boolean.valueOf(skipped);
            }
            final MatDbProviderUtils proxy = new MatDbProviderUtils(trackPointLoader.context);
            TrackPointListener listener = trackPointLoader.listener;
            SegmentCursorIterator cursorIterator = new SegmentCursorIterator(proxy, workoutId);
            int waypoints = 0;
            if (cursorIterator.cursor != null) {
                waypoints = cursorIterator.cursor.getCount();
            }
            int sampleRate = 1;
            if (trackPointLoader.secondaryMode) {
                // With 2500 rows in secondary mode the rate is 2500/1000+1 = 3, so rows 0, 3, 6
                // and onward are delivered; in normal mode every row is.
                sampleRate = (waypoints / 1000) + 1;
            }
            int endPosition = this.startIndex;
            this.currentIndex = endPosition;
            // pageCount starts at 1, so any rate above 1 signals onLoadStarted a second time and
            // restarts reading before the first row.
            if (sampleRate != this.pageCount) {
                listener.onLoadStarted();
                this.pageCount = sampleRate;
                this.currentIndex = -1;
            }
            int position = this.currentIndex;
            Cursor cursor = cursorIterator.cursor;
            if (cursor != null) {
                int count = cursor.getCount();
                if (-1 <= position && position <= count) {
                    cursorIterator.cursor.moveToPosition(position);
                }
            }
            while (cursorIterator.hasNext()) {
                this.currentIndex++;
                int nextIndex = this.currentIndex;
                Cursor current = cursorIterator.cursor;
                if (current != null) {
                    int count = current.getCount();
                    // Each pass moves the cursor to currentIndex before reading, so the segment
                    // delivered is the row the sampling test refers to.
                    if (-1 <= nextIndex && nextIndex <= count) {
                        cursorIterator.cursor.moveToPosition(nextIndex);
                    }
                }
                if (this.currentIndex % sampleRate == 0) {
                    listener.onPointLoaded(cursorIterator.currentSegment());
                }
                // Cancellation is checked after delivery, so one more row can reach the listener
                // after a cancel.
                if (isCancelled()) {
                    break;
                }
            }
            cursorIterator.closeCursor();
            if (this.currentIndex != endPosition || this.currentIndex == -1) {
                skipped = true;
            }
            return Boolean.valueOf(skipped);
        }

        /**
         * After a cancel, AsyncTask calls this instead of onPostExecute, so a cancelled run never
         * reports onLoadFinished.
         */
        public void onCancelled(Boolean loadingSkipped) {
            super.onCancelled(loadingSkipped);
        }

        public void onPostExecute(Boolean loadingSkipped) {
            super.onPostExecute(loadingSkipped);
            TrackPointLoader trackPointLoader = this.weakRef.get();
            if (trackPointLoader != null) {
                TrackPointListener listener = trackPointLoader.listener;
                if (listener != null) {
                    loadingSkipped.booleanValue();
                    listener.onLoadFinished();
                }
            }
        }
    }
}
