/*
 * Draws a chart of values aggregated over consecutive time intervals, and lets the user choose the
 * interval size, step through time, choose what is charted and filter by sport. Every change ends
 * in loadSegments, which turns the picker's periodBounds, the selected chart type id and the
 * selected sports into a ChartDataTask. The task is given this fragment as its listener;
 * onStatsSelected hands the resulting series and the three label formatters to the plot.
 * TimePeriodPicker is created in onCreateView with this fragment as its listener, and each
 * updateRange call there relabels the range and reloads while the fragment is resumed. Selections
 * are written to the activity's preferences in onPause and read back in onResume.
 */
package app.chart.type;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;
import app.util.StringUtils2;

import app.chart.layers.DataSeries;
import app.chart.view.LabelFormatter;
import app.dialog.OnItemsSelectedListener;
import app.dialog.OnValuesChangedListener;
import app.dialog.SelectDialog;
import app.dialog.SelectableItem;
import app.dialog.SportSelectDialogFragment;
import app.prefs2.TimeSource;
import app.workout2.ChartDataTask;
import app.workout2.SportIdsLoader;
import app.workout2.SportSelection;
import app.workout2.StatsListener;
import app.workout2.UnitFormatter;

import com.mivatec.dataplot.DataPlot;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Acts as the callback target for its own two dialogs, the data task and the period picker, so
 * every callback works on the same fragment fields.
 */
public class ReportsFragment extends Fragment implements StatsListener, 
	SportIdsLoader.SportIdsListener, View.OnClickListener, 
	OnValuesChangedListener, OnItemsSelectedListener, 
	TimePeriodPicker.PeriodChangeListener
{
	/**
	 * These three are public because TimePeriodPicker.updateRange reads the selected type id and
	 * the sport list when it triggers a reload.
	 */
	public ChartTypeList fieldSelector;
	public TimePeriodPicker periodPicker;
	public SportSelection sportFilter;
	/**
	 * Shared by the inner label formatters and by TimePeriodPicker, which uses it for the start
	 * and end labels.
	 */
	public UnitFormatter formatter;
	public DataPlot plot;
	/**
	 * onClick and onResume keep at most one of these selected, matching periodPicker.periodType 0
	 * to 3 in this order.
	 */
	public Button dayButton, weekButton, monthButton, yearButton;
	/**
	 * Filled in by TimePeriodPicker.updateRange with the formatted startTime and endTime.
	 */
	public TextView startLabel, endLabel;
	public TextView fieldLabel;
	public Menu menu;

	/**
	 * Comes from the host activity's private preferences, so the Reports_ keys written in onPause
	 * are stored per activity.
	 */
	public SharedPreferences prefs;
	
	public Context context;
	
	/**
	 * Created once in onCreateView and installed on the plot again with every result in
	 * onStatsSelected.
	 */
	public ValueLabelFormatter valueFormatter;
	public PeriodLabelFormatter periodFormatter;
	public SecondaryValueLabelFormatter graphFormatter;
	
	public ReportsFragment() {}
	
	/**
	 * prepares segments task and starts execution
	 */
	public final void loadSegments(long[] bounds, int chartType, int[] sports, int periodType)
	{
		// Only the first and last bounds go to the task, as the overall span; the bound count
		// minus one gives the number of intervals, so the year view's 8 bounds yield 7 intervals.
		long start = bounds[0];
		long end = bounds[bounds.length - 1];
		int intervals = bounds.length - 1;
		int type;
		
		FragmentActivity activity = getActivity();
		ContentResolver resolver = getActivity().getContentResolver();
		
		String typeString;
		
		// Maps the chart type id to a query name and a mode number for ChartDataTask; some names
		// are shared, for example evrv serves ids 48 and 100 and any unlisted id, with different
		// modes. ValueLabelFormatter and SecondaryValueLabelFormatter switch on the same ids.
		switch(chartType)
		{
		case 32:
			typeString = "distsegments";
			type = 0;
			break;
		case 39:
			typeString = "segmentsduration";
			type = 0;
			break;
		case 48:
			typeString = "evrv";
			type = 3;
			break;
		case 54:
			typeString = "evrhr";
			type = 3;
			break;
		case 56:
			typeString = "energy";
			type = 0;
			break;
		case 79:
			typeString = "ele_threshold_climbing";
			type = 0;
			break;
		case 80: 
			typeString = "ele_threshold_descent";
			type = 0;
			break;
		case 100:
			typeString = "evrv";
			type = 2;
			break;
		case 101:
			typeString = "segmentsduration";
			type = 1;
			break;
		default:
			typeString = "evrv";
			type = 0;
		}

		// The last argument is this fragment, which implements StatsListener.
		new ChartDataTask(activity, typeString, type, sports, start, end, intervals, periodType, resolver, this).execute();	
	}

	@Override
	public final void onStatsSelected(DataSeries series) 
	{
		// Results that arrive when the fragment is not resumed, or when no plot view exists, are
		// dropped without drawing.
		if(!this.isResumed())
			return;
		
		if(this.plot == null) 
			return;

		// Left axis labels use ValueLabelFormatter and graph labels use
		// SecondaryValueLabelFormatter; the two differ only in the flag they pass to
		// UnitFormatter.
		plot.setBottomAxisLabelFormatter(periodFormatter);
		plot.setLeftAxisLabelFormatter(valueFormatter);
		plot.setGraphLabelFormatter(graphFormatter);
		
		// updateAxes and invalidate come after setPrimaryData so that the axes are recomputed for
		// the new series before the redraw.
		plot.setPrimaryData(series, 1);
		plot.updateAxes();
		plot.invalidate();
	}
	
	@Override
	public final void onItemsDone(SelectableItem[] data, boolean ok) 
	{
		// Only a confirmed dialog changes the sport filter; a cancelled one still dismisses the
		// dialog and reloads with the previous selection.
		if(ok)
		{
			this.sportFilter.setSports(data);
		}
    	// Removes any fragment tagged DIALOG that the child fragment manager holds.
    	FragmentManager fm = getChildFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("DIALOG");
		if (prev != null) 
		{
			ft.remove(prev);
		}
		
		ft.commit();
		
		// Invalidating the menu makes onPrepareOptionsMenu run again, which picks the filter icon
		// from sportFilter.anyDeselected.
		Activity activity = getActivity();
		if(activity != null)
			activity.invalidateOptionsMenu();
		
		loadSegments(periodPicker.periodBounds, 
				fieldSelector.getSelectedTypeId(), 
				sportFilter.getSelectedSports(), 
				periodPicker.periodType);
	}
	
	@Override
	public final void onValuesChanged(int position, int tagId) 
	{
		// onOptionsItemSelected gives the chart type picker tag 51; the position indexes
		// lightTypes, and onPrepareOptionsMenu uses the same index for darkTypes. Any other tag
		// only dismisses the dialog and reloads.
		switch(tagId)
		{
		case 51:
			fieldSelector.selectedType = position;
			fieldLabel.setText(fieldSelector.lightTypes[position].label);
			break;
		}
		
    	FragmentManager fm = getChildFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("DIALOG");
		if (prev != null) 
		{
			ft.remove(prev);
		}
		
		ft.commit();
		
		Activity activity = getActivity();
		if(activity != null)
			activity.invalidateOptionsMenu();
		
		loadSegments(periodPicker.periodBounds, 
				fieldSelector.getSelectedTypeId(), 
				sportFilter.getSelectedSports(), 
				periodPicker.periodType);
	}
	
	@Override
	public final void onClick(View View) 
	{
		getFragmentManager();
		// The arrow and date controls move endTime through the picker's shared calendar and then
		// call updateRange, which snaps endTime to the end of its day, week, month or year and
		// reloads.
		TimePeriodPicker v = this.periodPicker;
		
		switch(View.getId())
		{
		// Each period button selects only itself and sets periodType; updateRange then rebuilds
		// the range around the unchanged endTime.
		case R.id.fromcontrol:
			dayButton.setSelected(true);
			weekButton.setSelected(false);
			monthButton.setSelected(false);
			yearButton.setSelected(false);
			v.periodType = 0;
			v.updateRange();
			break;
		case R.id.weekcontrol:
			dayButton.setSelected(false);
			weekButton.setSelected(true);
			monthButton.setSelected(false);
			yearButton.setSelected(false);
			v.periodType = 1;
			v.updateRange();
			break;
		case R.id.monthcontrol:
			dayButton.setSelected(false);
			weekButton.setSelected(false);
			monthButton.setSelected(true);
			yearButton.setSelected(false);
			v.periodType = 2;
			v.updateRange();
			break;
		case R.id.yearcontrol:
			dayButton.setSelected(false);
			weekButton.setSelected(false);
			monthButton.setSelected(false);
			yearButton.setSelected(true);
			v.periodType = 3;
			v.updateRange();
			break;
		case R.id.rightfastcontrol:
			// jump forward by almost a whole chart width
			v.calendar.setTimeInMillis(v.endTime);
			switch(v.periodType)
			{
			case 3: v.calendar.add(Calendar.YEAR, 6); break;
			case 2: v.calendar.add(Calendar.MONTH, 11); break;
			case 1: v.calendar.add(Calendar.WEEK_OF_YEAR, 7); break;
			case 0: v.calendar.add(Calendar.DAY_OF_YEAR, 6); break;
			}
			v.endTime = v.calendar.getTimeInMillis();
			v.updateRange();
			break;			
		// In month view, one step from the last day of a 31-day month lands on day 30 of a
		// following 30-day month, because Calendar.add clamps the day; updateRange keeps that
		// month's last day, so the chart moves by exactly one month.
		case R.id.rightcontrol:
			v.calendar.setTimeInMillis(v.endTime);
			switch(v.periodType)
			{
			case 3: v.calendar.add(Calendar.YEAR, 1); break;
			case 2: v.calendar.add(Calendar.MONTH, 1); break;
			case 1: v.calendar.add(Calendar.WEEK_OF_YEAR, 1); break;
			case 0: v.calendar.add(Calendar.DAY_OF_YEAR, 1); break;
			}
			v.endTime = v.calendar.getTimeInMillis();
			v.updateRange();
			break;
		// Steps back one unit of the current period type, mirroring rightcontrol.
		case R.id.leftcontrol:
			v.calendar.setTimeInMillis(v.endTime);
			switch(v.periodType)
			{
			case 3: v.calendar.add(Calendar.YEAR, -1); break;
			case 2: v.calendar.add(Calendar.MONTH, -1); break;
			case 1: v.calendar.add(Calendar.WEEK_OF_YEAR, -1); break;
			case 0: v.calendar.add(Calendar.DAY_OF_YEAR, -1); break;
			}
			v.endTime = v.calendar.getTimeInMillis();
			v.updateRange();
			break;

		case R.id.leftfastcontrol:
			// jump back by almost a whole chart width
			v.calendar.setTimeInMillis(v.endTime);
			switch(v.periodType)
			{
			case 3: v.calendar.add(Calendar.YEAR, -6); break;
			case 2: v.calendar.add(Calendar.MONTH, -11); break;
			case 1: v.calendar.add(Calendar.WEEK_OF_YEAR, -7); break;
			case 0: v.calendar.add(Calendar.DAY_OF_YEAR, -6); break;
			}
			v.endTime = v.calendar.getTimeInMillis();
			v.updateRange();
			break;			

		case R.id.datecontrol:
			// back to the current date
			v.calendar.setTimeInMillis(TimeSource.getInstance2().now());
			v.endTime = v.calendar.getTimeInMillis();
			v.updateRange();
			break;			
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onPause writes the Reports_ keys to these preferences and onResume reads them back.
		prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		
		// Without this call, the fragment's chart type and sport filter items are not added to the
		// options menu.
		setHasOptionsMenu(true);
		context = this.getActivity().getApplication().getApplicationContext();
	}
	
    /**
     * clear options menu on creation.
     * create a new one on onPrepareOptionsMenu
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	menu.clear(); // clear all menu items...
    	this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }	
	
	@Override
	public final View onCreateView(LayoutInflater inflater, 
				ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.reports_layout, container, false);

		fieldLabel = (TextView)view.findViewById(R.id.typelabel);
		
		plot = (DataPlot) view.findViewById(R.id.plot);
		
		// All click controls share this fragment's onClick, which dispatches on the view id.
		dayButton = (Button)view.findViewById(R.id.fromcontrol);
		dayButton.setOnClickListener(this);
		weekButton = (Button)view.findViewById(R.id.weekcontrol);
		weekButton.setOnClickListener(this);
		
		monthButton = (Button)view.findViewById(R.id.monthcontrol);
		monthButton.setOnClickListener(this);
		yearButton = (Button)view.findViewById(R.id.yearcontrol);
		yearButton.setOnClickListener(this);
		
		// set click listener for left and right button
		ImageButton x = (ImageButton)view.findViewById(R.id.leftfastcontrol);
		x.setOnClickListener(this); 
		x = (ImageButton)view.findViewById(R.id.leftcontrol);
		x.setOnClickListener(this);
		startLabel = ((TextView)view.findViewById(R.id.fromlabel));
		endLabel = ((TextView)view.findViewById(R.id.tolabel));
		x = (ImageButton)view.findViewById(R.id.rightcontrol);
		x.setOnClickListener(this);
		x = (ImageButton)view.findViewById(R.id.rightfastcontrol);
		x.setOnClickListener(this);
		
		LinearLayout dateControl = (LinearLayout) view.findViewById(R.id.datecontrol);
		dateControl.setOnClickListener(this);
		
	    FragmentActivity activity = this.getActivity();
		// sportFilter and fieldSelector are created here, so fields used by the menu and the
		// callbacks are null until the view exists.
		sportFilter = new SportSelection(activity);
		
		fieldSelector = new ChartTypeList(this.getActivity());
		
		getActivity();
		// The picker gets this fragment as its listener before the first updateRange; that call
		// sets the initial bounds, and the reload inside it runs only once the fragment is
		// resumed.
		periodPicker = new TimePeriodPicker();
		periodPicker.listener = this;
		// start at the current date
		periodPicker.calendar.setTimeInMillis(TimeSource.getInstance2().now());
		periodPicker.endTime = periodPicker.calendar.getTimeInMillis();
		periodPicker.updateRange();
		
		formatter = new UnitFormatter(this.getActivity());
		// The inner-class formatters read this instance's fieldSelector, periodPicker and
		// formatter each time they format, so they follow later selections without being
		// recreated.
		periodFormatter = this.new PeriodLabelFormatter();
		valueFormatter = this.new ValueLabelFormatter();
		graphFormatter = this.new SecondaryValueLabelFormatter();
		
		return view;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) 
	{
		// Menu ids 1 and 2 are the items added in onPrepareOptionsMenu. Both dialogs are shown
		// with tag DIALOG and target this fragment with request code 23456; their input goes
		// through static fields assigned just before show.
		FragmentManager fm = this.getFragmentManager();		
		SelectDialog picker;
	    SportSelectDialogFragment awd;
	    
		switch (item.getItemId())
		{		
		case 1:
		picker = SelectDialog.newInstance(23456);
		picker.setTargetFragment(this, 23456);
		// onValuesChanged matches tag 51 to apply the chosen chart type.
		picker.tagId = 51;
		SelectDialog.items = fieldSelector.lightTypes;
		picker.show(fm, "DIALOG");
		break;		

		case 2:
		    awd = new SportSelectDialogFragment();
		    Bundle args = new Bundle();
			args.putInt("num", 23456);
			args.putBoolean("ISCHECKBOXVISIBLE_KEY", true);
		    awd.setArguments(args);
		    awd.setTargetFragment(this, 23456);
		    // tagId 52 is set here, but onItemsDone receives no tag and does not check it.
		    awd.tagId = 52;
		    SportSelectDialogFragment.sports = this.sportFilter.selected;
		    awd.show(fm, "DIALOG");
		break;
		}
		
		return false;
	}


	@Override
	public final void onPause()
	{
		super.onPause();
		
		// Saves the chart type position, period type, end time and sport ids under the keys that
		// onResume reads; apply writes them asynchronously.
		SharedPreferences.Editor epref = prefs.edit();
		epref.putInt("Reports_FieldSelector_SelectedPosition", this.fieldSelector.selectedType);
		epref.putInt("Reports_TimePeriodePicker_Periode", this.periodPicker.periodType);
		epref.putLong("Reports_TimePeriodePicker_Endtime", this.periodPicker.endTime);
		epref.putString("Reports_SportFilter_Filter", this.sportFilter.idsToString());
		
		epref.apply();
	}
	
	/**
	 * adds the field selector and the sport filter items
	 */
	@Override
	public final void onPrepareOptionsMenu (Menu menu) 
	{
        super.onPrepareOptionsMenu(menu);
   
		// Items are added only while resumed, because they read fieldSelector and sportFilter,
		// which exist only after onCreateView.
		if(isResumed())
		{
			// Item id 1 opens the chart type picker; its title and icon come from the entries of
			// lightTypes and darkTypes at the same position.
			MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, fieldSelector.lightTypes[fieldSelector.selectedType].label);
			item.setIcon(fieldSelector.darkTypes[fieldSelector.selectedType].iconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						
			// Item id 2 opens the sport filter, and its icon shows the filter-on drawable while
			// any sport is deselected.
			if(sportFilter.anyDeselected)
			{
			    MenuItem item1 = menu.add(Menu.NONE, 2, Menu.NONE, this.getString(R.string.filter_sports_selection_title));
			    item1.setIcon(R.drawable.activity_filter_on).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	    	
			}
			else
			{
			    MenuItem item1 = menu.add(Menu.NONE, 2, Menu.NONE, this.getString(R.string.filter_sports_selection_title));
			    item1.setIcon(R.drawable.activity_filter_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			    	
			}
			 
		}
	}
	
	@Override
	public final void onResume()
	{
		super.onResume();

		try
		{
			// Restores what onPause saved. A missing sport string becomes empty, an end time of 0
			// or less keeps the picker's current endTime, a missing period type defaults to 3
			// (year) and a missing chart position defaults to 0.
			String sports = prefs.getString("Reports_SportFilter_Filter", "");
			this.sportFilter.setSelectedIdsFromString(sports);
			
			long seconds = 0;
			seconds = prefs.getLong("Reports_TimePeriodePicker_Endtime", 0);
			if(seconds > 0)
				this.periodPicker.endTime = seconds;
			
			int index = prefs.getInt("Reports_TimePeriodePicker_Periode", 3);
	
			this.periodPicker.periodType = index;
			// Re-snaps the restored end time and rebuilds periodBounds for the restored period
			// type.
			this.periodPicker.updateRange();
			
			index = prefs.getInt("Reports_FieldSelector_SelectedPosition", 0);
			
			this.fieldSelector.selectedType = index;

		}
		catch(Exception e)
		{
			Log.d("c", e.getMessage());
		}
		
    	// Starts an asynchronous load of sport ids that reports to this fragment as its
    	// SportIdsListener.
    	SportIdsLoader loader  = new SportIdsLoader(this);
        loader.resolver = this.getActivity().getContentResolver();
        new SportIdsLoader.SportIdsTask(loader).execute();
		dayButton.setSelected(false);
		weekButton.setSelected(false);
		monthButton.setSelected(false);
		yearButton.setSelected(false);
		
		// Only the button that matches the restored periodType is marked; for a value outside 0 to
		// 3, none stays selected.
		switch(this.periodPicker.periodType)
		{
		case 0: dayButton.setSelected(true); break;
		case 1: weekButton.setSelected(true); break;
		case 2: monthButton.setSelected(true); break;
		case 3: yearButton.setSelected(true); break;
		}
		
		// Indexes lightTypes with the restored position, so the saved position must still lie
		// within that list.
		fieldLabel.setText(this.fieldSelector.lightTypes[this.fieldSelector.selectedType].label);		
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Treats a bottom axis value as epoch milliseconds and formats it in the style of the current
	 * period type; types 0 to 3 are forwarded unchanged to formatChartLabel, and any other type
	 * gives an empty label.
	 */
	public final class PeriodLabelFormatter implements LabelFormatter
	{
		
		@Override
		public final String format(float value) 
		{
			long millis = (long) value;
			
			String s = "";
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis((millis));
			
			int period = ReportsFragment.this.periodPicker.periodType;
			
			switch(period)
			{
			case 0:
				s = formatter.formatChartLabel(0, 
						calendar.getTimeInMillis());
				break;

			case 1:
				s = formatter.formatChartLabel(1, 
						calendar.getTimeInMillis());
				break;		
				
			case 2:
				s = formatter.formatChartLabel(2, 
						calendar.getTimeInMillis());
				break;		
				
			case 3:
				s = formatter.formatChartLabel(3, 
						calendar.getTimeInMillis());
				break;		
			}
		
			return s;
		}
	}
	
	/**
	 * Left axis labels: the UnitFormatter method is chosen by chart type id and given false as its
	 * flag; id 39 goes through formatHms and id 101 prints a whole number. An unlisted id gives an
	 * empty label.
	 */
	public final class ValueLabelFormatter implements LabelFormatter
	{

		@Override
		public final String format(float value) 
		{
			int type = fieldSelector.getSelectedTypeId();
			
			String s = "";
			
			switch(type)
			{
			case 54:
				s = formatter.formatHeartRate(value, false);
				break;

			case 48:
				s = formatter.formatSpeed(value, false);
				break;
				
			case 32:
				s = formatter.formatDistancePrecise(value, false);
				break;	
				
			case 56:
				s = formatter.formatEnergy(value, false);
				break;					

			case 79:
				s = formatter.formatElevation(value, false, false);
				break;	
				
			case 80:
				s = formatter.formatElevation(value, false, false);
				break;						
				
			case 39:
				s = UnitFormatter.formatHms((long) value);
				break;						
				
			case 100:
				s = formatter.formatPace(value, false);
				break;
				
			case 101:
				// Appending the cast value to the empty string truncates toward zero, so 12.9
				// prints as 12.
				s += (int)value;
				break;						
			}
		
			return s;	
		}
	}

	/**
	 * Graph labels use the same mapping as ValueLabelFormatter but pass true as the flag; ids 39
	 * and 101 give the same text in both.
	 */
	public final class SecondaryValueLabelFormatter implements LabelFormatter
	{

		@Override
		public final String format(float value) 
		{
			int type = fieldSelector.getSelectedTypeId();
			
			String s = "";
			
			switch(type)
			{
			case 54:
				s = formatter.formatHeartRate(value, true);
				break;

			case 48:
				s = formatter.formatSpeed(value, true);
				break;
				
			case 32:
				s = formatter.formatDistancePrecise(value, true);
				break;	
				
			case 56:
				s = formatter.formatEnergy(value, true);
				break;					

			case 79:
				s = formatter.formatElevation(value, true, false);
				break;	
				
			case 80:
				s = formatter.formatElevation(value, true, false);
				break;						
				
			case 39:
				s = UnitFormatter.formatHms((long) value);
				break;			
				
			case 100:
				s = formatter.formatPace(value, true);
				break;				
				
			case 101:
				s += (int)value;
				break;		
			}

			
			return s;
		}
	}
}
