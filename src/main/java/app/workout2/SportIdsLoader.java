/*
 * Loads every sport id from the sports table on a background thread and hands the ids to the
 * reports screen. SportIdsTask holds its SportIdsLoader only weakly and reads column 0 of each row
 * into an Integer array. On the UI thread it fills the screen's sport filter and then reloads its
 * segments. The loader's resolver must be assigned before the task runs, and its listener must be
 * a ReportsFragment for delivery to work.
 */
package app.workout2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import app.chart.type.ReportsFragment;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;

public final class SportIdsLoader {

    /**
     * Marker type with no methods; onPostExecute casts it to ReportsFragment to reach the screen.
     */
    public static interface SportIdsListener {

    }

    public final SportIdsListener listener;

    public ContentResolver resolver;

    public SportIdsLoader(final SportIdsListener listener) {
        this.listener = listener;
    }

    public static final class SportIdsTask extends AsyncTask<Long, Integer, Integer[]> {

        public final WeakReference<SportIdsLoader> loaderRef;

        public SportIdsTask(final SportIdsLoader loader) {
            super();
            this.loaderRef = new WeakReference<>(loader);
        }

        @Override
        public final Integer[] doInBackground(Long... params) {
            // A collected loader yields null, which onPostExecute then ignores.
            final SportIdsLoader loader = this.loaderRef.get();
            Integer[] ret = null;

            if (loader != null) {
                Cursor c = loader.resolver.query(MatDbProvider.SPORTS_URI, null, null, null, null);

                int i = 0;
                c.moveToFirst();
                // The array is sized from the row count, so an empty table gives a zero-length
                // array.
                ret = new Integer[c.getCount()];
                while (!c.isAfterLast()) {
                    ret[i] = c.getInt(0);

                    c.moveToNext();
                    i++;
                }
                c.close();
            }

            return ret;
        }

        @Override
        public final void onPostExecute(Integer[] sportIds) {
            super.onPostExecute(sportIds);

            final SportIdsLoader loader = this.loaderRef.get();
            if (loader != null && loader.listener != null) {
                final ReportsFragment listener = (ReportsFragment)loader.listener;

                // The update is skipped when the fragment is not resumed, and the fetched ids are
                // then dropped.
                if (listener.isResumed()) {
                    listener.sportFilter.loadSports(sportIds);
                    listener.loadSegments(
                            listener.periodPicker.periodBounds,
                            listener.fieldSelector.getSelectedTypeId(),
                            listener.sportFilter.getSelectedSports(),
                            listener.periodPicker.periodType
                    );
                }
            }
        }

    }

}
