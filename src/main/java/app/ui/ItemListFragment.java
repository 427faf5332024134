/*
 * Shows goal rows of one type, loaded from the goals content provider by a cursor loader into a
 * GoalSelectAdapter. Views come from onCreateView, and onActivityCreated then sets up the loader
 * and adapter. Each onStart shows only the progress bar, and onLoadFinished replaces it with
 * either the list or the empty view. A ServiceEventReceiver built in onCreate is registered
 * between onStart and onStop, and it reports settings changes here, of which only the sport change
 * is kept.
 */
package app.ui;

import app.broadcast.SettingsChangeListener;
import app.broadcast.ServiceEventReceiver;
import app.recyclerlist.GoalSelectAdapter;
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
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

public class ItemListFragment extends Fragment
        implements
            LoaderManager.LoaderCallbacks,
            GoalSelectAdapter.ItemListener,
            SettingsChangeListener {

    /**
     * Columns requested for each goal row; the cursor handed to the adapter carries only these.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "image",
            "title",
            "type",
            "xml"
    };

    /**
     * Bound in order to the two placeholders of the selection in onCreateLoader: the first to
     * type, the second to the deleted value that excludes a row.
     */
    public static final String[] SELECTION_ARGS = new String[]{"9", "1"};

    public RelativeLayout emptyView;
    public GoalSelectAdapter adapter;
    public RecyclerView recyclerView;
    public ServiceEventReceiver broadcasts;
    public int selectedTab;
    public LinearLayout contentContainer;
    public ProgressBar progressBar;

    public ItemListFragment() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If loader -1 still exists and is not reset, for example when the view is rebuilt, it is
        // restarted so a fresh query runs; otherwise initLoader creates it.
        final Loader loader = getLoaderManager().getLoader(-1);
        final boolean created = loader != null && !loader.isReset();

        if (created) {
            getLoaderManager().restartLoader(-1, null, this);
        } else {
            getLoaderManager().initLoader(-1, null, this);
        }

        // The adapter is rebuilt here because onCreateView makes a new RecyclerView each time the
        // view is created.
        adapter = new GoalSelectAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting this fragment as settingsListener makes the receiver call the
        // SettingsChangeListener methods below.
        broadcasts = new ServiceEventReceiver(getActivity().getApplicationContext(), null);
        broadcasts.settingsListener = this;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.item_list);
        recyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        contentContainer = (LinearLayout) view.findViewById(R.id.content_container);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is cleared before the receiver is dropped, so the receiver keeps no
        // reference to the destroyed fragment.
        broadcasts.settingsListener = null;
        broadcasts = null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        final Cursor cursor = (Cursor) o;
        adapter.swapCursor(cursor);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A null cursor and one with zero rows are treated alike: the empty view shows and the
        // content container is removed from layout.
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
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        contentContainer.setVisibility(View.INVISIBLE);
        // Registration here pairs with unregister in onStop, so events arrive only while the
        // fragment is started.
        broadcasts.register();
        broadcasts.applyStoredCountdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcasts.unregister();
    }

    @Override
    public void onProxyChanged() {}

    @Override
    public void onEnergyStoreChanged() {}

    @Override
    public void onShowEnergyManagerWarning(boolean showWarning) {}

    @Override
    public void onSportChanged(int sportType) {
        this.selectedTab = sportType;
    }

    @Override
    public void onDistanceUnitChanged() {}

    @Override
    public void onVo2maxChanged() {}

    @Override
    public void onCountdownChanged(int countdown) {}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Keeps rows whose type equals SELECTION_ARGS[0] and whose deleted column differs from
        // SELECTION_ARGS[1] or is NULL. The NULL test is needed because an SQL comparison with
        // NULL is never true, so rows without a deleted value would drop out.
        return new CursorLoader(getActivity(),
                MatDbProvider.GOALS_URI,
                PROJECTION,
                "(type=?) AND (deleted!=? OR deleted IS NULL )",
                SELECTION_ARGS,
                null);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Takes the cursor out of the adapter before the loader closes it, so the list stops
        // reading from it.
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
