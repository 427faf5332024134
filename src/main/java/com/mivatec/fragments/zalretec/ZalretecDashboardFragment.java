/*
 * Shows a scrollable list of dashboard cards for zalretec records and lets the user pick a time
 * range and which cards appear. Data flows from loadData through a LoaderManager loader with id
 * -1. onCreateLoader first rebuilds the query text from mTimeinterval via makeSqlQuery.
 * onLoadFinished then turns the cursor rows into one ZalretecSeries, hands that same series to
 * every card, sets each card's time axis to match, and refreshes the adapter. The adapter must
 * exist before loadData runs, which onActivityCreated ensures; the card choice and the interval's
 * ordinal are saved to shared preferences in onPause and read back in onResume.
 */
package com.mivatec.fragments.zalretec;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.dataplot.axis.DashboardAxisCalculator;
import com.mivatec.fragments.ChildIndexFragment;
import com.mivatec.fragments.selectdialog.IOnDialogDoneListener;
import com.mivatec.fragments.selectdialog.SelectDialogFragment;
import com.mivatec.global_utils.Swatch;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This fragment shows the zalretec dashboard.
 * The zalretec dashboard consists of a variable list of dashboard items (as controlled by the
 * dialog summoned with the "configure" menu item) and the option to select the time range.
 */
public class ZalretecDashboardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemSelectedListener, IOnDialogDoneListener, ChildIndexFragment {
    private static final String TAG = ZalretecDashboardFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    /**
     * Created in onActivityCreated and dereferenced by onPause, onResume, the menu handler and the
     * loader callbacks, so none of those may run before it exists.
     */
    private ZalretecDashboardAdapter mZalretecDashboardAdapter;

    private SharedPreferences mSharedPreferences;

    /**
     * The index stored under "num" is what getShownIndex returns, and
     * ZalretecFragment_PagerAdapter.getFragment matches on it to find this page again; the pager
     * creates this fragment with index 0.
     */
    public static ZalretecDashboardFragment newInstance(int index) {
        ZalretecDashboardFragment f = new ZalretecDashboardFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getShownIndex() {
        // Falls back to 0 when the "num" argument is absent from the bundle.
        return getArguments().getInt("num", 0);
    }
    
    /**
     * Starts as MONTH until onResume overwrites it from preferences; it drives makeSqlQuery, the
     * checked menu item and the time axis given to every card.
     */
    private Timeinterval mTimeinterval = Timeinterval.MONTH;
    /**
     * Only a starting value; makeSqlQuery replaces it before every loader creation.
     */
    private String mSelection = "SELECT * from zalretec order by date asc";

    /**
     * Ordinals are persisted and compared by number: YEAR=0, HALFYEAR=1, MONTH=2 match both the
     * switch in onResume and the positions in onItemSelected, so reordering the constants changes
     * what stored values mean.
     */
    private enum Timeinterval {
        YEAR, HALFYEAR, MONTH;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bodymeasuredashboard_fragment, container, false);
        
        mRecyclerView = (RecyclerView) view.findViewById(R.id.zalretec_dashboard_recycler_view);
        // Declares that the recycler's own size does not depend on adapter contents, so content
        // changes do not re-measure it.
        mRecyclerView.setHasFixedSize(true);
        
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here, after onCreateView has created the recycler. loadData comes after it so that
        // onLoadFinished finds the adapter's items.
        mZalretecDashboardAdapter = new ZalretecDashboardAdapter(this);
        mRecyclerView.setAdapter(mZalretecDashboardAdapter);

        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences.Editor edit = mSharedPreferences.edit();
        // Stores the adapter's own string form of the selected cards; onResume feeds the same key
        // back into setPreferences.
        edit.putString(getString(R.string.bodymeasuredashboarditem_selected_cards_key),
                mZalretecDashboardAdapter.getPreferences());
        // Saved as the enum ordinal, e.g. HALFYEAR is written as 1 and mapped back to HALFYEAR by
        // the switch in onResume.
        edit.putInt(getString(R.string.bodymeasuredashboarditem_selected_timerange_key), mTimeinterval.ordinal());
        edit.apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception, such as a value of another type stored under either key, abandons the
        // rest of this block and leaves mTimeinterval as it was.
        try {
            String cardsPreferenceString
                    = mSharedPreferences.getString(getString(R.string.bodymeasuredashboarditem_selected_cards_key), "");

            // An empty string is passed when nothing has been saved yet; how that is handled is up
            // to the adapter.
            mZalretecDashboardAdapter.setPreferences(cardsPreferenceString);

            int getTimeRangeInt = mSharedPreferences.getInt(
                    getString(R.string.bodymeasuredashboarditem_selected_timerange_key), 0);
            // Maps the saved ordinal back: 1 gives HALFYEAR, 2 gives MONTH, and 0 or any unknown
            // value gives YEAR, so a first run with nothing saved starts on YEAR despite the
            // field's MONTH default.
            switch (getTimeRangeInt) {
                case 1: {
                    mTimeinterval = Timeinterval.HALFYEAR;
                    break;
                }
                case 2: {
                    mTimeinterval = Timeinterval.MONTH;
                    break;
                }
                default: {
                    mTimeinterval = Timeinterval.YEAR;
                }
            }
        } catch (Exception e) {
            // No operation.
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's menu items, whatever the caller had put in
        // the menu before.
        menu.clear();
        // Inflate the menu with the layer option.
        inflater.inflate(R.menu.bodymeasuredashboard_optionsmenu, menu);

        // Marks the duration item for the current interval: YEAR checks the 12-months item,
        // HALFYEAR the 4-months item and MONTH the 4-weeks item.
        switch (mTimeinterval) {
            case YEAR:
                menu.findItem(R.id.bodymeasuredashboard_duration_12months).setChecked(true);
                break;
            case HALFYEAR:
                menu.findItem(R.id.bodymeasuredashboard_duration_4months).setChecked(true);
                break;
            case MONTH:
                menu.findItem(R.id.bodymeasuredashboard_duration_4weeks).setChecked(true);
                break;
            default:
                menu.findItem(R.id.bodymeasuredashboard_duration_12months).setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each duration item sets the interval and calls loadData, which reaches the new interval
        // through onCreateLoader. The method returns true for every item, including unknown ones,
        // so the caller treats any item as consumed.
        switch (item.getItemId()) {
            case R.id.bodymeasuredashboard_duration_12months:
                mTimeinterval = Timeinterval.YEAR;
                loadData();
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                break;
            case R.id.bodymeasuredashboard_duration_4months:
                mTimeinterval = Timeinterval.HALFYEAR;
                loadData();
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                break;
            case R.id.bodymeasuredashboard_duration_4weeks:
                mTimeinterval = Timeinterval.MONTH;
                loadData();
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                break;
            case R.id.bodymeasuredashboard_configure:
                // Remove any existing dialog.
                FragmentManager fm = getFragmentManager();
                // A dialog already shown under the tag "DIALOG" is removed in its own committed
                // transaction before a new one is shown, so the old one is not left behind the new
                // one.
                Fragment fragment = fm.findFragmentByTag("DIALOG");
                FragmentTransaction trans = fm.beginTransaction();

                if (fragment != null) {
                    trans.remove(fragment);
                }
                trans.commit();

                // Summon the select dialog.
                SelectDialogFragment dialog = SelectDialogFragment.newInstance(234, true, true);
                dialog.setTargetFragment(this, 234);
                dialog.setDialog_MenuItemArray(mZalretecDashboardAdapter.getCardsDialogItems());
                dialog.setTagId(20);
                // A fresh transaction is needed because the one above has already been committed.
                dialog.show(fm.beginTransaction(), "DIALOG");
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions follow the enum ordinals: 0 is YEAR, 1 is HALFYEAR and 2 is MONTH,
        // each followed by a reload; any other position changes neither the interval nor the data.
        switch (position) {
            case 2:
                mTimeinterval = Timeinterval.MONTH;
                loadData();
                break;
            case 1:
                mTimeinterval = Timeinterval.HALFYEAR;
                loadData();
                break;
            case 0:
                mTimeinterval = Timeinterval.YEAR;
                loadData();
                break;
            default:
                // Nothing to do.
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Nothing to do.
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Must run first: mSelection is rebuilt from the current mTimeinterval on every create or
        // restart, which is how a changed interval reaches the query.
        makeSqlQuery();
        return new CursorLoader(getActivity(), MatDbProvider.ZALRETEC_DIR_URI, null, mSelection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        ZalretecSeries zalretecSeries = null;
        // A null cursor leaves zalretecSeries null, and that null is still handed to every card
        // below.
        if (cursor != null) {
            cursor.getCount();
            zalretecSeries = new ZalretecSeries(getActivity());

            // Columns are read by position, so this depends on the column order the provider
            // returns for the zalretec table; each row becomes one datapoint, added in cursor
            // order, which the query sorts by ascending date.
            while (cursor.moveToNext()) {
                // New entry:
                long date = cursor.getLong(1);
                double weight = cursor.getDouble(7);
                double fat = cursor.getDouble(10);
                double kr = cursor.getDouble(3);
                double handbrust = cursor.getDouble(4);
                double bauchumfang = cursor.getDouble(5);
                zalretecSeries.addDatapoint(date, weight, fat, kr, handbrust, bauchumfang);
            }
        }

        // Get dashboard items and assign the series.
        ZalretecDashboardItem[] dashboardItemArray = mZalretecDashboardAdapter.getDashboardItemArray();

        if (dashboardItemArray != null) {
            for (ZalretecDashboardItem zalretecDashboardItem : dashboardItemArray) {
                zalretecDashboardItem.setSeries(zalretecSeries);
                // Translates the fragment's interval into the axis constant of the same name; all
                // cards share the one series instance set just above.
                switch (mTimeinterval) {
                    case YEAR:
                        zalretecDashboardItem.setDashboardTimeAxis(
                                DashboardAxisCalculator.DashboardTimeAxis.YEAR);
                        break;
                    case HALFYEAR:
                        zalretecDashboardItem.setDashboardTimeAxis(
                                DashboardAxisCalculator.DashboardTimeAxis.HALFYEAR);
                        break;
                    case MONTH:
                        zalretecDashboardItem.setDashboardTimeAxis(
                                DashboardAxisCalculator.DashboardTimeAxis.MONTH);
                        break;
                }
            }
        }

        // Update the view.
        mZalretecDashboardAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Nothing to do.
    }

    @Override
    public void onSelectDialogDone(int resultCode, int requestCode) {
        // Activate or deactivate the selected dashboard items.
        if (requestCode == 20 && resultCode == 1) {
            // Only requestCode 20 together with resultCode 1 rebuilds the adapter's card list and
            // refreshes the view; any other result leaves the cards unchanged.
            mZalretecDashboardAdapter.updateDashboardItemList();
            mZalretecDashboardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Retrieve zalretec data from database via a loader.
     */
    private void loadData() {
        // Restart an existing loader, otherwise initialize a new one.
        Loader loader = getLoaderManager().getLoader(-1);
        // Initializes loader -1 on first use or after a reset. Otherwise it is restarted, so that
        // onCreateLoader runs again with a fresh query instead of the existing loader handing back
        // its earlier result.
        if (loader == null || loader.isReset()) {
            // No active loader with id -1 found.
            getLoaderManager().initLoader(-1, null, this);
        } else {
            getLoaderManager().restartLoader(-1, null, this);
        }
    }

    /**
     * Builds mSelection to select the rows whose date is at or after a start instant in
     * milliseconds and whose deleted flag is 0, oldest first. The start instant is taken from a
     * calendar set to the current time and moved back according to mTimeinterval.
     */
    private void makeSqlQuery() {
        long start = Swatch.getInstance().currentTimeMillis();
        Calendar calendar = GregorianCalendar.getInstance();

        switch (mTimeinterval) {
            case YEAR:
                calendar.add(Calendar.YEAR, -1);
                start = calendar.getTimeInMillis();
                break;
            case HALFYEAR:
                calendar.add(Calendar.YEAR, -1);
                start = calendar.getTimeInMillis();
                break;
            case MONTH:
                calendar.add(Calendar.YEAR, -1);
                start = calendar.getTimeInMillis();
                break;
        }

        // start is joined in as the decimal digits of a long, so the query text changes with every
        // call even for the same interval.
        mSelection = "SELECT * from zalretec Where date"
                + " >= " + start + " AND deleted=0 "
                + " order by date asc";
    }
}
