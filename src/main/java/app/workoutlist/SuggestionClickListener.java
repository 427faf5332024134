/*
 * Turns a tapped SearchView suggestion into a submitted query, using the title column of the
 * suggestion cursor row at the tapped position.
 */
package app.workoutlist;

import android.database.Cursor;

import androidx.appcompat.widget.SearchView;

public final class SuggestionClickListener implements SearchView.OnSuggestionListener {

    public final SearchView searchView;

    public SuggestionClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final boolean onSuggestionSelect(int position) {
        return false;
    }

    /** A picked suggestion is submitted as the search query. */
    @Override
    public final boolean onSuggestionClick(int position) {
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            searchView.setQuery(cursor.getString(cursor.getColumnIndexOrThrow("title")), true);
        }
        // Returning true tells SearchView the click is handled, even when no row was found.
        return true;
    }

}
