/*
 * Shows the list of equipment rows with status 0. It loads them through a CursorLoader and hands
 * each finished cursor to an EquipmentAdapter. Setup follows the lifecycle in order. onCreate
 * keeps the application context and the premium account. onCreateView inflates the layout and
 * builds the adapter. onResume starts or restarts the loader, so the list is queried again
 * whenever the screen returns. The add button opens the editor only for accounts with access;
 * otherwise it offers a purchase dialog or shows a snackbar.
 */
package equipment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.EquipmentEditorActivity;

import app.workout2.PremiumManager;
import app.billing.DialogHelper;

public class EquipmentListFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks, EquipmentAdapter.EquipmentClickListener {

    public Context appContext;
    /**
     * Selection argument for "status=?" in onCreateLoader, so only rows with status 0 are listed.
     */
    public static final String[] STATUS_ARGS = new String[] { "0" };
    public EquipmentAdapter adapter;
    public RelativeLayout emptyView;
    public ListView listView;
    public PremiumManager account;
    public ProgressBar progressBar;


    @Override
    public final void onClick(final View view) {
        // In onCreateView this handler is registered only on the add button; the id check still
        // filters out any other source.
        if (view.getId() == R.id.fab) {
            if (this.account.hasMapAccess()) {
                startActivity(new Intent(appContext, EquipmentEditorActivity.class));
            } else {
                // With a non-null sku, a purchase dialog for that sku is shown. With null, a
                // snackbar with the no_premium text appears instead, colored from two resources.
                final String sku = this.account.findPremiumSku();
                if (sku != null) {
                    DialogHelper.showDialog(sku, getActivity());
                } else {
                    final View parentView = getView();
                    // getView returns null before the view is created or after it is destroyed,
                    // and then nothing is shown.
                    if (parentView != null) {
                        final Snackbar snackbar = Snackbar.make(parentView, R.string.no_premium, Snackbar.LENGTH_LONG);
                        Context context = appContext;
                        int color = ContextCompat.getColor(context, 2131100556);
                        final View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(color);
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        int textColor = ContextCompat.getColor(context, 2131100573);
                        textView.setTextColor(textColor);
                        snackbar.show();
                    }
                }
            }
        }
    }
    @Override
    public final void onActivityCreated(final Bundle instate) {
        super.onActivityCreated(instate);
    }

    @Override
    public final void onCreate(final Bundle instate) {
        super.onCreate(instate);
        appContext = getActivity().getApplicationContext();

        // Needed for onCreateOptionsMenu to be called at all; that method then clears the menu, so
        // this screen shows no menu items.
        setHasOptionsMenu(true);
        account = new PremiumManager(getActivity());
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup view, final Bundle instate) {
        super.onCreateView(inflater, view, instate);
        final View root = inflater.inflate(R.layout.equipmentlist, view, false);
        this.emptyView = root.findViewById(R.id.empty_view);
        this.listView = root.findViewById(R.id.list);
        this.progressBar = root.findViewById(R.id.progressbar);
        final FloatingActionButton fab = root.findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // Passes the fragment as the click listener. The holder casts it back to
        // EquipmentListFragment to start the details activity.
        this.adapter = new EquipmentAdapter(getActivity().getApplicationContext(), EquipmentListFragment.this);
        this.listView.setAdapter(this.adapter);
        return root;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The null projection returns all columns in table order, which bindView reads by
        // position. Sorting by status has no effect here, since every row selected has status 0.
        return new CursorLoader( appContext, MatDbProvider.EQUIPMENT_URI, null,
                "status=?", STATUS_ARGS, "status asc");

    }
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public final void onLoaderReset(final Loader loader) {

    }

    @Override
    public final void onLoadFinished(final Loader loader, final Object data) {
        final Cursor cursor = (Cursor) data;
        // changeCursor closes the previous cursor, so the adapter owns each loaded cursor from
        // this point on.
        this.adapter.changeCursor(cursor);
        this.adapter.notifyDataSetChanged();

        // Hides the progress bar that onResume made visible.
        this.progressBar.setVisibility(View.INVISIBLE); 
        // Show/hide empty view
        if (this.adapter.getCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        else
            this.emptyView.setVisibility(View.GONE);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.progressBar.setVisibility(View.VISIBLE);
        // Both branches use loader id -1. When a loader already exists, restartLoader discards its
        // old result, so returning to this screen always runs the query again.
        Loader<Cursor> loader = getLoaderManager().getLoader(-1);
        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(-1, null, EquipmentListFragment.this);
        } else {
            getLoaderManager().restartLoader(-1, null, EquipmentListFragment.this);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
    @Override
    public final void onViewCreated(final View view, final Bundle instate){
        super.onViewCreated(view, instate);
    }
}
