/*
 * Queries MatDbProvider's workouts URI on each filter request and returns the cursor as is; the
 * GROUP BY carried inside the selection string makes one row per title.
 */
package editor;

import android.content.Context;
import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.jalsarix.db.MatDbProvider;

/** Title suggestions: each distinct title of a kept workout that holds the typed text. */
public final class TitleFilterProvider implements FilterQueryProvider {
    public final Context context;

    public TitleFilterProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public final Cursor runQuery(CharSequence constraint) {
        // A null constraint becomes "%%", which matches every title; typing "run" gives "%run%".
        String[] selectionArgs = {"%" + (constraint == null ? "" : constraint) + "%"};
        return context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null,
                "title LIKE ? AND deleted=0 GROUP BY title", selectionArgs, null);
    }
}
