/*
 * Lists rows from the provider's EDIT_LISTS_CONTENT_URI in a RecyclerView, newest _id first,
 * through loader 1, with a menu toggle saved in shared preferences that widens the status filter.
 * onResume and each toggle call reloadLoader, which shows the progress bar. onLoadFinished then
 * hands the cursor to the adapter and chooses between the list and the empty view.
 */
package com.mivatec.fragments.plans;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.app.LoaderManager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import app.ui.list.WorkoutListAdapter;

import tabs.NumberedTabPage;

public class PlanHistoryFragment extends Fragment
    implements LoaderManager.LoaderCallbacks, NumberedTabPage
{
    public WorkoutListAdapter adapter;
    public RecyclerView recyclerView;
    public SharedPreferences preferences;
    public RelativeLayout emptyView;
    public ProgressBar progressBar;
    public Context context;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here, after onCreateView, and is attached to the RecyclerView only
        // when a load finishes.
        this.adapter = new WorkoutListAdapter(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.context = getContext();
        // These preferences are read both when building the query and when setting the menu check
        // mark.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        final Uri matFilesUri = MatDbProvider.EDIT_LISTS_CONTENT_URI;
        final String[] selectionArgs;
        final String selection;
        // By default only status 2 rows are listed; with the preference set, status 3 rows are
        // added.
        if (this.preferences.getBoolean("PLANHISTORY_SHOWSTOPPED_SETTINGS_KEY", false))
        {
            selectionArgs =  new String[]{
                    Integer.toString(2),
                    Integer.toString(3)};
            selection = "status=? OR status=?";
        }
        else
        {
            selectionArgs =  new String[]{
                    Integer.toString(2)};
            selection = "status=?";
        }
        // Rows come newest first by _id, and a null projection returns all columns.
        return new CursorLoader(
                this.context,
                matFilesUri,
                null,
                selection,
                selectionArgs,
                "_id desc");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first leaves only this fragment's actions in the menu at this point.
        menu.clear();
        inflater.inflate(R.menu.planhistory_activity_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);

        final boolean showStopped = this.preferences.getBoolean("PLANHISTORY_SHOWSTOPPED_SETTINGS_KEY", false);
        // The check mark mirrors the saved preference each time the menu is built.
        menu.findItem(R.id.menu_planhistory_showstopped).setChecked(showStopped);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View View = inflater.inflate(R.layout.fragment_planhistory, container, false);
        this.recyclerView = View.findViewById(R.id.planHistoryRecyclerView);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager Manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(Manager);
        this.emptyView = View.findViewById(R.id.PlanHistoryEmptyView);
        this.progressBar = View.findViewById(R.id.PlanHistoryProgressView);
        this.emptyView.setVisibility(View.INVISIBLE);
        return View;
    }

    public void reloadLoader()
    {
        // activate progress bar + skip empty view
        this.progressBar.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.INVISIBLE);

        // An existing, non-reset loader is restarted so it queries again with the current
        // preference; otherwise the loader is created.
        Loader<Cursor> Loader = getLoaderManager().getLoader(1);
        if (Loader != null && !Loader.isReset())
        {
            getLoaderManager().restartLoader(1, null, this);
        }
        else
        {
            getLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        final Cursor cursor = (Cursor) data;
        // The adapter is attached here rather than in onCreateView because it is created later, in
        // onActivityCreated.
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.swapCursor(cursor);
        // An empty cursor shows the empty view; in both cases the progress bar is hidden.
        if (cursor.getCount() > 0)
        {
            this.emptyView.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Detaches the cursor from the adapter when the loader is reset.
        this.adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean b = super.onOptionsItemSelected(item);
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_planhistory_showstopped)
        {
            // A checkable menu item is not toggled by the menu itself, so the new state is flipped
            // from the old one, saved, and the list is reloaded.
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            SharedPreferences.Editor preferencesEdit = this.preferences.edit();
            preferencesEdit.putBoolean("PLANHISTORY_SHOWSTOPPED_SETTINGS_KEY", checked);
            preferencesEdit.apply();
            reloadLoader();
        }
        // Returns the superclass result even when the toggle was handled here.
        return b;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The progress bar stays visible until onLoadFinished; the load itself starts in onResume.
        this.progressBar.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        reloadLoader();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public int getNum()
    {
        // Tab number from the fragment arguments, or 0 when the key is absent.
        return getArguments().getInt("num", 0);
    }
}
