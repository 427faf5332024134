/*
 * Shows goal rows of a second type, loaded from the goals content provider by a cursor loader into
 * a TrainingAdapter. onStart shows only the progress bar, and onLoadFinished then shows either the
 * list or the empty view. The ServiceEventReceiver is only registered in onStart and unregistered
 * in onStop; no listener is attached to it. The host activity is captured in onCreate.
 */
package app.ui;

import app.recyclerlist.TrainingAdapter;
import app.broadcast.ServiceEventReceiver;
import androidx.loader.app.LoaderManager;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

public class SecondaryItemListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, TrainingAdapter.TrainingListener {

    public static final String[] PROJECTION = new String[]{
            "_id",
            "image",
            "title",
            "type",
            "xml"
    };

    /**
     * Bound in order to the type placeholder and the deleted placeholder of the selection in
     * onCreateLoader.
     */
    public static final String[] SELECTION_ARGS = new String[]{"8", "1"};

    public FragmentActivity host;
    public RelativeLayout emptyView;
    public TrainingAdapter adapter;
    public RecyclerView recyclerView;
    public ServiceEventReceiver broadcasts;
    public LinearLayout contentContainer;
    public ProgressBar progressBar;

    public SecondaryItemListFragment() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An existing loader -1 that is not reset is restarted so it runs a new query; otherwise
        // initLoader creates it.
        final Loader loader = getLoaderManager().getLoader(-1);
        final boolean created = loader != null && !loader.isReset();

        if (created) {
            getLoaderManager().restartLoader(-1, null, this);
        } else {
            getLoaderManager().initLoader(-1, null, this);
        }

        // Created after the loader call, with this fragment receiving item events through
        // TrainingListener.
        adapter = new TrainingAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getActivity();
        broadcasts = new ServiceEventReceiver(getActivity().getApplicationContext(), null);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_secondary_item_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(2131363435);
        // setHasFixedSize tells the RecyclerView that changes to its items don't change its own
        // size, so it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        contentContainer = (LinearLayout) view.findViewById(R.id.content_container);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        final Cursor cursor = (Cursor) o;
        adapter.swapCursor(cursor);
        recyclerView.setVisibility(View.VISIBLE);
        // INVISIBLE hides the progress bar but keeps its space in the layout, unlike GONE.
        progressBar.setVisibility(View.INVISIBLE);
        // Null and zero-row cursors both count as empty.
        if (cursor == null || cursor.getCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This pairs with unregister in onStop.
        broadcasts.register();
        recyclerView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        contentContainer.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcasts.unregister();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Keeps rows whose type equals SELECTION_ARGS[0] and whose deleted column differs from
        // SELECTION_ARGS[1] or is NULL; the NULL test keeps rows that have no deleted value. A
        // null sort order leaves ordering to the provider.
        return new CursorLoader(getActivity(),
                MatDbProvider.GOALS_URI,
                PROJECTION,
                "(type=?) AND (deleted!=? OR deleted IS NULL )",
                SELECTION_ARGS,
                null);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
