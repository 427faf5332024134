/*
 * Reads only the title column of the row the adapter passes in; the other columns of that row play
 * no part.
 */
package editor;

import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

/** A picked title suggestion fills the title input with the row's title. */
public final class TitleStringConverter implements SimpleCursorAdapter.CursorToStringConverter {
    public final WorkoutEditortFragmentV7 fragment;

    public TitleStringConverter(WorkoutEditortFragmentV7 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no title column,
        // for example when a query projects other columns.
        return cursor.getString(cursor.getColumnIndexOrThrow("title"));
    }
}
