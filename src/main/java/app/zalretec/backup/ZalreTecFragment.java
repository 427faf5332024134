/*
 * Shows a scrolling list of measure charts from SettingsAdapter, fed by rows of the zalretec
 * table. The rows are loaded through a CursorLoader on MatDbProvider's raw-query URI, filtered by
 * timeRange. onLoadFinished turns each row into an eight-value array in a HeartRateGraphSeries and
 * hands that series to every MeasureChartHelper in adapter.rows, rescaling each left axis. The
 * menu and spinner callbacks change timeRange and reload. onPause stores timeRange and the option
 * check states, and onResume restores them before reloading. The adapter is created in
 * onActivityCreated, after onCreateView made the RecyclerView, and later callbacks rely on it.
 */
package app.zalretec.backup;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tabs.NumberedTabPage;
import com.mivatec.dataplot.axis.Interval;
import app.dialog.OnValuesChangedListener;
import app.dialog.SelectDialog;
import app.prefs2.TimeSource;

import com.jalsarix.db.MatDbProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class ZalreTecFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, OnValuesChangedListener, NumberedTabPage {

	public SettingsAdapter adapter;
	public RecyclerView recyclerView;
	public SharedPreferences prefs;
	/**
	 * 0 means the last year, 1 the last two years and 2 all rows. It drives the query, the checked
	 * menu item and each chart's time axis.
	 */
	public int timeRange = 2;
	/**
	 * Rebuilt in onCreateLoader on every load, so this starting text is never used for a query.
	 */
	public String query = "SELECT * from zalretec order by date asc";

	/**
	 * Uses loader id -1. It starts the loader when none exists or it was reset, and otherwise
	 * restarts it so onCreateLoader rebuilds the query for the current timeRange.
	 */
	public void reloadLoader() {
		Loader<Cursor> loader = getLoaderManager().getLoader(-1);
		if ((loader == null) || (loader.isReset())) {
			getLoaderManager().initLoader(-1, null, this);
		} else {
			getLoaderManager().restartLoader(-1, null, this);
		}
	}

	@Override
	public void onValuesChanged(int owner, int valueType) {
		// Reacts only to owner 1 with value type 20, the tagId given to the options dialog. It
		// then rebuilds which charts are visible.
		if ((owner == 1) && (valueType == 20)) {
			adapter.rebuildVisibleItems();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before onResume, onPause and onLoadFinished, which all read adapter.
		adapter = new SettingsAdapter(this);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args_) {
		// Used only when timeRange is outside 0..2. Case 0 replaces it with the calendar time one
		// year before now, case 1 two years before now, and case 2 with 0 so every row is included.
		long from = TimeSource.getInstance2().now();
		Calendar c = Calendar.getInstance();
		switch (timeRange) {
			case 0:
				c.add(Calendar.YEAR, -1);
				from = c.getTimeInMillis();
				break;
			case 1:
				c.add(Calendar.YEAR, -2);
				from = c.getTimeInMillis();
				break;
			case 2:
				from = 0L;
				break;
		}
		// Keeps only rows not flagged deleted, oldest first. For example, timeRange 2 gives "...
		// Where date >= 0 AND deleted=0 ...", which matches every date.
		query = "SELECT * from zalretec Where date >= " + from + " AND deleted=0  order by date asc";
		// The SQL is passed as the selection argument to the raw-query URI, with no projection,
		// arguments or sort order.
		return new CursorLoader(getActivity(), MatDbProvider.RAW_QUERY_URI, null, query, null, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clears the menu first so repeated calls don't duplicate items. An unknown timeRange
		// checks the one-year item.
		menu.clear();
		menuInflater.inflate(R.menu.rangemenu, menu);
		switch (timeRange) {
			case 0:
				menu.findItem(R.id.lessthanayear).setChecked(true);
				break;
			case 1:
				menu.findItem(R.id.lessthan2years).setChecked(true);
				break;
			case 2:
				menu.findItem(R.id.allbodymeasures).setChecked(true);
				break;
			default:
				menu.findItem(R.id.lessthanayear).setChecked(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recyclerfragment, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(llm);
		return v;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// List positions 0 to 2 map directly onto timeRange, and other positions are ignored.
		switch (position) {
			case 0:
				timeRange = 0;
				reloadLoader();
				break;
			case 1:
				timeRange = 1;
				reloadLoader();
				break;
			case 2:
				timeRange = 2;
				reloadLoader();
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> c, Cursor cursor) {
		HeartRateGraphSeries series = null;

		// A null cursor leaves series null. Each helper then gets null data, and its axis range
		// comes from the reference limits alone.
		if (cursor != null) {
			cursor.getCount();
			series = new HeartRateGraphSeries(getActivity());
			while (cursor.moveToNext()) {
				// Columns are read by position, so the order of columns returned by SELECT * must
				// hold: 1 date, 3 to 5 the three lengths, 7 weight, 10 body fat.
				double time = cursor.getLong(1);
				double weight = cursor.getDouble(7);
				double bodyFat = cursor.getDouble(10);
				double neck = cursor.getDouble(3);
				double chest = cursor.getDouble(4);
				double hip = cursor.getDouble(5);
				// 0 time, 1 weight, 2 body fat, 3 BMI, 4 ratio to height, 5..7 circumferences
				double values[] = new double[8];
				// A displayMode other than 0 multiplies weight by 2.20462, so 80 becomes about
				// 176.37. BMI uses the stored weight either way: 80 over 1.80 squared gives about
				// 24.69.
				if (series.displayMode == 0) {
					values[0] = time;
					values[1] = weight;

					values[2] = bodyFat;
					values[3] = weight / (Math.pow(series.calculator.getSizeMeters(), 2));
				} else {
					values[0] = time;
					values[1] = (weight * 2.20462d);

					values[2] = bodyFat;
					values[3] = weight / (Math.pow(series.calculator.getSizeMeters(), 2));
				}
				// Stored lengths are multiplied by 100 in unitMode 0 and by 39.3701 otherwise, so
				// 0.38 gives 38 or about 14.96. Values that are not positive become -1.
				if (series.unitMode == 0) {
					if (neck > 0) {
						values[5] = neck * 100d;
					} else {
						values[5] = -1d;
					}

					if (chest > 0) {
						values[6] = chest * 100d;
					} else {
						values[6] = -1d;
					}

					if (hip > 0) {
						values[7] = hip * 100d;
					} else {
						values[7] = -1d;
					}
				} else {
					if (neck > 0) {
						values[5] = neck * 39.3701d;
					} else {
						values[5] = -1d;
					}

					if (chest > 0) {
						values[6] = chest * 39.3701d;
					} else {
						values[6] = -1d;
					}

					if (hip > 0) {
						values[7] = hip * 39.3701d;
					} else {
						values[7] = -1d;
					}
				}
				// Neck length over getSizeMeters, for example 0.38 / 1.80 ≈ 0.211. It is -1 when
				// either value is not positive, which also avoids dividing by zero.
				if ((neck > 0) && (series.calculator.getSizeMeters() > 0)) {
					values[4] = neck / series.calculator.getSizeMeters();
				} else {
					values[4] = -1d;
				}
				series.addPendingData(values);
			}
		}
		if (adapter.rows != null) {
			MeasureChartHelper[] helpers = adapter.rows;
			for (MeasureChartHelper helper : helpers) {
				helper.data = series;
				// Each helper plots column mode + 1: weight for mode 0, body fat for 1, BMI for 2,
				// the ratio for 3 and the lengths for 4 to 6.
				helper.plot.setPrimaryData(helper.data, helper.mode + 1);
				helper.plot.updateAxes();
				switch (helper.mode) {
					case 0:
						float[] limits = helper.bodyCalc.getScaledRange();
						// Converts the scaled range in place with kgToPounds, then redraws the
						// shaded interval from the converted values.
						limits[0] = (float) helper.unitConverter.kgToPounds(limits[0]);
						limits[1] = (float) helper.unitConverter.kgToPounds(limits[1]);
						ArrayList<Interval> inter = new ArrayList<Interval>(1);
						inter.add(new Interval(limits[0], limits[1], ContextCompat.getColor(helper.activity, 2131100478)));
						helper.plot.setIntervalList(inter);
						// Widens the axis so both the band and the data fit. For example, a band
						// of {150,180} with data {170,195} gives 150 to 195.
						float[] axisRange = MeasureChartHelper.unionRange(limits, helper.data != null ? new float[]{(float) helper.data.mMinValues[1], (float) helper.data.mMaxValues[1]} : null);
						helper.plot.setLeftAxis_MinValue(axisRange[0]);
						helper.plot.setLeftAxis_MaxValue(axisRange[1]);
						helper.plot.setLeftAxis_AutoscaleOff(true);
						helper.plot.setLeftAxis_Ticksnumber(6);
						// The minimum span is whatever kgToPounds returns for 2.
						helper.plot.setLeftAxis_MinimumDeltaScale((float) helper.unitConverter.kgToPounds(2d));
						break;
					case 1:
						double[] rangeVals = helper.bodyCalc.getRangeValues();
						float[] limits2 = null;
						if (rangeVals != null) {
							limits2 = new float[2];
							limits2[0] = (float) rangeVals[0];
							limits2[1] = (float) rangeVals[1];
						}
						float[] axisRange2 = MeasureChartHelper.unionRange(limits2, helper.data != null ? new float[]{(float) helper.data.mMinValues[2], (float) helper.data.mMaxValues[2]} : null);
						helper.plot.setLeftAxis_MinValue(axisRange2[0]);
						helper.plot.setLeftAxis_MaxValue(axisRange2[1]);
						helper.plot.setLeftAxis_AutoscaleOff(true);
						helper.plot.setLeftAxis_Ticksnumber(6);
						break;
					case 2:
						float[] judgelimits3 = helper.bodyCalc.getAdultRange();
						float[] axisRange3 = MeasureChartHelper.unionRange(judgelimits3, helper.data != null ? new float[]{(float) helper.data.mMinValues[3], (float) helper.data.mMaxValues[3]} : null);
						helper.plot.setLeftAxis_MinValue(axisRange3[0]);
						helper.plot.setLeftAxis_MaxValue(axisRange3[1]);
						helper.plot.setLeftAxis_AutoscaleOff(true);
						helper.plot.setLeftAxis_Ticksnumber(6);
						break;
					case 3:
						double[] rangeTable = helper.bodyCalc.getTable();
						float[] limits4 = null;
						if (rangeTable != null) {
							limits4 = new float[2];
							// Uses table entries 1 and 2, the same band as the constructor's mode
							// 3.
							limits4[0] = (float) rangeTable[1];
							limits4[1] = (float) rangeTable[2];
						}
						float[] axisRange4 = MeasureChartHelper.unionRange(limits4, helper.data != null ? new float[]{(float) helper.data.mMinValues[4], (float) helper.data.mMaxValues[4]} : null);
						helper.plot.setLeftAxis_MinValue(axisRange4[0]);
						helper.plot.setLeftAxis_MaxValue(axisRange4[1]);
						helper.plot.setLeftAxis_AutoscaleOff(true);
						helper.plot.setLeftAxis_Ticksnumber(6);
						break;
				}
				// Commits the new axis settings, recomputes the axes and requests a redraw.
				helper.plot.applySettings();
				helper.plot.updateAxes();
				helper.plot.invalidate();

				// Matches the chart's time axis to the loaded range; other timeRange values leave
				// it unchanged.
				switch (timeRange) {
					case 0:
						helper.plot.setDashboardTimeAxis(0);
						break;
					case 1:
						helper.plot.setDashboardTimeAxis(1);
						break;
					case 2:
						helper.plot.setDashboardTimeAxis(2);
						break;
				}
			}
		}
		// Rebinds the rows so the list shows the updated charts.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.configureMeasures:
				// Removes any earlier "DIALOG" fragment in its own committed transaction before
				// showing a new SelectDialog under the same tag.
				FragmentManager fm = getFragmentManager();
				Fragment prev = fm.findFragmentByTag("DIALOG");
				FragmentTransaction ft = fm.beginTransaction();
				if (prev != null) {
					ft.remove(prev);
				}
				ft.commit();
				SelectDialog dialogFragment = new SelectDialog();
				Bundle args = new Bundle();
				args.putInt("num", 234);
				args.putBoolean("ISCHECKBOXVISIBLE_KEY", true);
				args.putBoolean("WITH_OK_CANCEL_KEY", true);
				dialogFragment.setArguments(args);
				dialogFragment.setTargetFragment(this, 234);
				// The dialog receives the adapter's options array through a static field, and its
				// request code and "num" are both 234.
				SelectDialog.items = adapter.options;
				dialogFragment.tagId = 20;
				dialogFragment.show(fm.beginTransaction(), "DIALOG");
				break;
			case R.id.lessthanayear:
				timeRange = 0;
				reloadLoader();
				// Flips the item's check state after the reload starts.
				if (item.isChecked()) item.setChecked(false);
				else item.setChecked(true);
				break;
			case R.id.lessthan2years:
				timeRange = 1;
				reloadLoader();
				if (item.isChecked()) item.setChecked(false);
				else item.setChecked(true);
				break;
			case R.id.allbodymeasures:
				timeRange = 2;
				reloadLoader();
				if (item.isChecked()) item.setChecked(false);
				else item.setChecked(true);
				break;
		}
		return true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Joins each option's checked flag with ";", so three options give for example
		// "true;false;true". apply writes the preferences without blocking.
		SharedPreferences.Editor editor = prefs.edit();
		String key = getString(R.string.savePref2);
		StringBuilder helper = new StringBuilder();
		for (int i = 0; i < adapter.options.length; i++) {
			if (i == 0) helper.append(adapter.options[i].checked);
			else {
				helper.append(";");
				helper.append(adapter.options[i].checked);
			}
		}
		editor.putString(key, helper.toString());
		editor.putInt(getString(R.string.savePref3), timeRange);
		editor.apply();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any exception while restoring is swallowed, leaving timeRange as it was. A stored value
		// outside 0 to 2 becomes 0.
		try {
			String value = prefs.getString(getString(R.string.savePref2), "");
			adapter.restorePreferences(value);
			switch (prefs.getInt(getString(R.string.savePref3), 0)) {
				case 0:
					timeRange = 0;
					break;
				case 1:
					timeRange = 1;
					break;
				case 2:
					timeRange = 2;
					break;
				default:
					timeRange = 0;
					break;
			}
		} catch (Exception e) {
		}
		// Runs whether or not restoring succeeded, so the charts always reload on resume.
		reloadLoader();
	}

	@Override
	public int getNum() {
		// Reads "num" from the fragment arguments, defaulting to 0, which requires arguments to
		// have been set.
		return getArguments().getInt("num", 0);
	}

}
