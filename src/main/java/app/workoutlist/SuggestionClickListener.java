package app.workoutlist;

import androidx.appcompat.widget.SearchView;

/**
 * Keeps the SearchView it was created for in onCreateOptionsMenu.
 */
public final class SuggestionClickListener implements SearchView.n_2 {

    public final SearchView searchView;

    public SuggestionClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

}
