package app.workoutlist;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.jalsarix.db.MatDbProvider;

/**
 * A FilterQueryProvider implementation used to filter workout entries
 * by title. It builds the comparison, sending it to the content provider
 * using a content resolver.
 */
public final class WorkoutFilterProvider implements FilterQueryProvider {
    public final WorkoutListFragment adapter;

    public WorkoutFilterProvider(WorkoutListFragment fragment) {
        adapter = fragment;
    }

    @Override
    public final Cursor runQuery(CharSequence constraint) {
        // The wildcards on both sides let the title match anywhere. Passing the value as an
        // argument keeps it out of the SQL text.
        String[] selectionArgs = {"%" + constraint + "%"};
        // GROUP BY is placed inside the selection so each title appears once. Deleted workouts are
        // excluded.
        return adapter.activity.getContentResolver().query(
                MatDbProvider.WORKOUTS_URI,
                null,
                "title LIKE ? AND deleted=0 GROUP BY title",
                selectionArgs,
                null);
    }
}
