/*
 * Hosts a RecyclerView of badges fed by a CursorLoader and shows emptyView when there are no rows.
 * onCreateView sets up the recycler, onActivityCreated attaches the adapter, and onResume starts
 * or restarts the loader. onLoadFinished then swaps in the new cursor, and onLoaderReset drops it.
 */
package com.mivatec.fragments.badge;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tabs.NumberedTabPage;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import androidx.loader.app.LoaderManager;

/**
 * Lists the badges that are not marked as deleted, newest first.
 */
public class BadgesListFragment extends Fragment implements LoaderManager.LoaderCallbacks, BadgesAdapter.BadgeClickListener, NumberedTabPage {

	/**
	 * Matched against the deleted column, so rows DeleteBadgeTask set to 1 are excluded.
	 */
	public static final String[] deletedArgs = new String[] {"0"};

	public RecyclerView recyclerView;
	public RelativeLayout emptyView;
	public BadgesAdapter adapter;

	@Override
	public int getNum() {
		// Returns the "num" argument, or 0 when that key is absent.
		return getArguments().getInt("num", 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(2131558436, container, false);

		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);

		getActivity();
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);

		emptyView = view.findViewById(R.id.noInfoForGraph);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Created here because recyclerView is only assigned in onCreateView, which runs earlier.
		adapter = new BadgesAdapter(getActivity(), this);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// A null projection returns all columns, which bindCursor reads by index.
		return new CursorLoader(getActivity(), MatDbProvider.BADGES_URI,
				null, "deleted=?", deletedArgs, "date desc");
	}

	@Override
	public void onLoadFinished(Loader loader, Object result) {

		Cursor data = (Cursor) result;
		// The cursor is swapped in before the empty check; a null cursor or zero rows shows
		// emptyView, and any other count hides it.
		adapter.swapCursor(data);

		if (data == null || data.getCount() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

		// Detaches the old cursor so the adapter holds nothing once the loader resets.
		adapter.swapCursor(null);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Loader id -1 is initialised on the first resume and restarted on later ones, so rows
		// deleted while BadgeActivity was open disappear when the list returns.
		Loader<Cursor> loader = getLoaderManager().getLoader(-1);
		if (loader == null || loader.isReset()) {
			getLoaderManager().initLoader(-1, null, this);
		} else {
			getLoaderManager().restartLoader(-1, null, this);
		}
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
}
