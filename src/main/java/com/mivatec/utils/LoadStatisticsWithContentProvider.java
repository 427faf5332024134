/*
 * Builds a histogram series of workout statistics over a run of equal calendar periods and
 * delivers it to a callback. load maps an action code to a statistics column and a command, then
 * starts a background task. The task queries the statistics table for workouts of the chosen
 * sports that have status 1, are not deleted and start between min and max. Each row is added to
 * the first period whose interval contains its start time, and each period's totals become one
 * value. One point per period is placed at the period's midpoint, and the callback receives the
 * series on the main thread.
 */
package com.mivatec.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.dataplot.series.Series;
import com.mivatec.fragments.reports.statistics.HistogramSeries;
import com.mivatec.fragments.reports.statistics.Periode;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class LoadStatisticsWithContentProvider
{	
	public interface ICallback
	{
		void onFinshedLoadStatistics(Series series);
	}
	
	
	private ICallback mCallbackHandler;
	private Context mContext;
	private ContentResolver                 mContentResolver;
	
	/**
	 * columns sets how many periods, and so how many points, the series gets; min is both the
	 * query's lower bound and the start of the first period.
	 */
	public void load(int action, int[] sportList, long minDate, long maxDate, int columns, Periode periode, ContentResolver cr)
	{		
		// Action codes not listed below keep field evrv with command 0, which the task treats as a
		// plain sum of that column.
		String field = "evrv";
		// command: 0 = sum of field, 1 = number of workouts, 2 = average pace, 3 = average value
		int command = 0;
		switch(action)
		{
		case 32:
			field = "distsegments";
			command = 0;
			break;

		case 39:
			field = "segmentsduration";
			command = 0;
			break;

		case 101:
			field = "segmentsduration";
			command = 1;
			break;

		case 100:
			field = "evrv";
			command = 2;
			break;

		case 48:
			field = "evrv";
			command = 3;
			break;

		case 54:
			field = "evrhr";
			command = 3;
			break;

		case 42:
			field = "toteleclimbing";
			command = 0;
			break;

		case 43:
			field = "toteledescent";
			command = 0;
			break;

		case 56:
			field = "energy";
			command = 0;
			break;
		}
		
		new LoadStatistics(mContext, field, command, sportList, minDate, maxDate, columns, periode,cr,mCallbackHandler).execute();
	}
	
	
	
	/**
	 * The context and callback given here are reused by every load call.
	 */
	public LoadStatisticsWithContentProvider(Context context, ICallback callback)
	{
		mCallbackHandler = callback;
		mContext = context;
	}
	
	/**
	 * Captures every load argument so the task never reads the outer object. The context, period,
	 * resolver and callback are held weakly, and the callback runs only if it is still reachable
	 * when the task ends.
	 */
	private static class LoadStatistics extends AsyncTask<String, Integer, Series>
	{
		WeakReference<String> fieldReference;
		int command;
		int[] sportList;
		long min;
		long max;
		int columns;
		WeakReference<Periode> periodeReference;
		WeakReference<ICallback> callbackReference;
		WeakReference<ContentResolver> contentResolverdReference;
		WeakReference<Context> contextReference;
		
		public LoadStatistics(Context context, String field, int command, int[] sportList, long min, long max, int columns, Periode periode,  ContentResolver cr, ICallback callback)
		{
			this.contextReference = new WeakReference<Context>(context);
			this.fieldReference = new WeakReference<String>(field);
			this.command = command;
			this.sportList = sportList;
			this.min = min;
			this.max = max;
			this.columns = columns;
			this.periodeReference = new WeakReference<Periode>(periode);
			this.callbackReference = new WeakReference<ICallback>(callback);
			this.contentResolverdReference = new WeakReference<ContentResolver>(cr);
		}

		@Override
		protected Series doInBackground(String ... param)
		{
			// Uses the default time zone, so adding a day across a daylight-saving change gives a
			// 23- or 25-hour period rather than a fixed 24 hours.
			Calendar begCal =  Calendar.getInstance();
			Context context = contextReference.get();
			String field = fieldReference.get();
			int[] sportSelectionArray = sportList;
			
			ContentResolver cr = contentResolverdReference.get();
			Periode periode     = periodeReference.get();
			
			
			HistogramSeries series = new HistogramSeries(context);
			// Average speed: distance and duration are summed per period and divided once, so long
			// workouts weigh more than short ones.
			if(field.equals("evrv") && command == 3)
			{

				long x;
				String sportSelection = "";
				// Sports 3 and 5 give AND (sport = 3 OR sport = 5); a null or empty list restricts
				// the query to sport -1 instead of dropping the filter.
				if(sportSelectionArray != null && sportSelectionArray.length != 0)
				{
					sportSelection = "";
					boolean first = true;

					for(int sport : sportSelectionArray)
					{
						if(first == true)
						{
							sportSelection = " AND (sport = " + sport;
							first = false;
						}
						else
						{	
							sportSelection += " OR sport = " + sport;
						}
					}
					if(sportSelection.isEmpty() == false)
						sportSelection += ")";
				}
				else
				{
					sportSelection = "AND sport = -1";
				}			
				// The three columns are passed as one comma-joined element and read back by index:
				// 0 start time, 1 distance, 2 duration.
				String[] projection = {"starttime,distsegments,segmentsduration"};

				// The distsegments > 0 filter keeps workouts without distance out of both sums.
				String selection = "starttime BETWEEN ? AND ? " + sportSelection + " AND status = 1 AND deleted = 0 AND distsegments > 0";
				String selectionArgs[] = {Long.toString(min) , Long.toString(max)};
				Cursor ca = cr.query(MatDbProvider.STATISTICS_URI,projection,selection,
						selectionArgs,null);
				// One accumulator pair per period, indexed like the histogram points.
				double distance[] = new double[columns];
				long duration[] = new long[columns]; 

				ca.moveToFirst();
				while(ca.isAfterLast() == false)
				{
					x = ca.getLong(0);
					double distanceWorkout = ca.getDouble(1);
					long durationWorkout = ca.getLong(2);

					// The boundary calendar restarts at min for every row, so each row walks the
					// periods from the first one.
					begCal.setTimeInMillis(min);

					for(int i = 0; i < columns; i++)
					{
						long intervalStart =begCal.getTimeInMillis();
						switch(periode)
						{
						case DAY:
							begCal.add(Calendar.DAY_OF_YEAR, 1);
							break;
						case WEEK:
							begCal.add(Calendar.WEEK_OF_YEAR,1);
							break;
						case MONTH:
							begCal.add(Calendar.MONTH, 1);
							break;
						case YEAR:
							begCal.add(Calendar.YEAR, 1);
							break;
						default:
							break;
						}
						long intervalEnd = begCal.getTimeInMillis();
						// Intervals are open at the start and closed at the end. With DAY periods
						// from a Monday at midnight, a workout on Wednesday at 10:00 misses the
						// first two periods and lands in i = 2. A start time exactly at min, or
						// past the last period, is counted nowhere, and a periode matching no case
						// leaves every interval empty.
						if(x > intervalStart && x <= intervalEnd)
						{
							distance[i] += distanceWorkout;
							duration[i] += durationWorkout;
							break;
						}
					}
					ca.moveToNext();
				}

				ca.close();

				// Shifts the first point to the middle of its period (12 hours, 3 days, 2 weeks or
				// 6 months) so each bar sits centred; the loop below then steps whole periods.
				begCal.setTimeInMillis(min);
				switch(periode)
				{
				case DAY:
					begCal.add(Calendar.HOUR_OF_DAY, 12);
					break;
				case WEEK:
					begCal.add(Calendar.DAY_OF_YEAR, 3);
					break;
				case MONTH:
					begCal.add(Calendar.WEEK_OF_YEAR, 2);
					break;
				case YEAR:
					begCal.add(Calendar.MONTH, 6);
					break;
				default:
					break;
				}
				// Emits exactly columns points, empty periods included, advancing one whole period
				// after each.
				for(int i = 0; i < columns; i++)
				{
					float result = 0;
					// Periods with zero duration stay at 0; otherwise distance 10 and duration
					// 3600 give 10 * 1000 / 3600 ≈ 2.78.
					if(duration[i] != 0)
						result = (float)((distance[i]*1000.0) / duration[i]);
					series.addPoint(begCal.getTimeInMillis(), result);
					switch(periode)
					{
					case DAY:
						begCal.add(Calendar.DAY_OF_YEAR, 1);
						break;
					case WEEK:
						begCal.add(Calendar.WEEK_OF_YEAR,1);
						break;
					case MONTH:
						begCal.add(Calendar.MONTH, 1);
						break;
					case YEAR:
						begCal.add(Calendar.YEAR, 1);
						break;
					default:
						break;
					}
				}
			}
			else if(field.equals("evrv") && command == 2) 
			{
				// Average pace: the query and bucketing match the speed branch, but the final
				// value is duration over distance, the inverse of speed.
				long x;
				String sportSelection = "";
				if(sportSelectionArray != null && sportSelectionArray.length != 0)
				{
					sportSelection = "";
					boolean first = true;

					for(int sport : sportSelectionArray)
					{
						if(first == true)
						{
							sportSelection = " AND (sport = " + sport;
							first = false;
						}
						else
						{	
							sportSelection += " OR sport = " + sport;
						}
					}
					if(sportSelection.isEmpty() == false)
						sportSelection += ")";
				}
				else
				{
					sportSelection = "AND sport = -1";
				}			
				String[] projection = {"starttime,distsegments,segmentsduration"};
				
				String selection = "starttime BETWEEN ? AND ? " + sportSelection + " AND status = 1 AND deleted = 0 AND distsegments > 0";
				String selectionArgs[] = {Long.toString(min) , Long.toString(max)};
				Cursor ca = cr.query(MatDbProvider.STATISTICS_URI,projection,selection,
						selectionArgs,null);
				double distance[] = new double[columns];
				long duration[] = new long[columns]; 

				ca.moveToFirst();
				while(ca.isAfterLast() == false)
				{
					x = ca.getLong(0);
					double distanceWorkout = ca.getDouble(1);
					long durationWorkout = ca.getLong(2);

					begCal.setTimeInMillis(min);

					for(int i = 0; i < columns; i++)
					{
						long intervalStart =begCal.getTimeInMillis();
						switch(periode)
						{
						case DAY:
							begCal.add(Calendar.DAY_OF_YEAR, 1);
							break;
						case WEEK:
							begCal.add(Calendar.WEEK_OF_YEAR,1);
							break;
						case MONTH:
							begCal.add(Calendar.MONTH, 1);
							break;
						case YEAR:
							begCal.add(Calendar.YEAR, 1);
							break;
						default:
							break;
						}
						long intervalEnd = begCal.getTimeInMillis();
						if(x > intervalStart && x <= intervalEnd)
						{
							distance[i] += distanceWorkout;
							duration[i] += durationWorkout;
							break;
						}
					}
					ca.moveToNext();
				}

				ca.close();

				begCal.setTimeInMillis(min);
				switch(periode)
				{
				case DAY:
					begCal.add(Calendar.HOUR_OF_DAY, 12);
					break;
				case WEEK:
					begCal.add(Calendar.DAY_OF_YEAR, 3);
					break;
				case MONTH:
					begCal.add(Calendar.WEEK_OF_YEAR, 2);
					break;
				case YEAR:
					begCal.add(Calendar.MONTH, 6);
					break;
				default:
					break;
				}
				for(int i = 0; i < columns; i++)
				{
					float result = 0;
					if(distance[i] != 0)
					{
						// With distance 10 and duration 3600 the speed is about 2.78, above the
						// threshold, so the pace is 3600 / 10000 = 0.36. A zero duration makes the
						// speed infinite and the pace 0.
						double speed = distance[i]*1000.0 / duration[i];
						// pace only for speeds above about 1 km/h
						if(speed > 0.2777777777)
							result = (float)(duration[i] / (distance[i] * 1000.0));
					}

					series.addPoint(begCal.getTimeInMillis(), result);
					switch(periode)
					{
					case DAY:
						begCal.add(Calendar.DAY_OF_YEAR, 1);
						break;
					case WEEK:
						begCal.add(Calendar.WEEK_OF_YEAR,1);
						break;
					case MONTH:
						begCal.add(Calendar.MONTH, 1);
						break;
					case YEAR:
						begCal.add(Calendar.YEAR, 1);
						break;
					default:
						break;
					}	
				}
			}
			else if(field.equals("evrhr") && command == 3)
			{
				// Average heart rate weighted by duration; unlike the distance branches, the query
				// does not exclude workouts without distance.
				long x;


				String sportSelection = "";
				if(sportSelectionArray != null && sportSelectionArray.length != 0)
				{
					sportSelection =  " AND (";
					boolean first = true;

					for(int i = 0; i < sportSelectionArray.length; i++)
					{ 
						if(first == true)
						{
							sportSelection +=  "sport = " + sportSelectionArray[i];
							first = false;
						}
						else
						{ 
							sportSelection +=  " OR sport = " +
									sportSelectionArray[i];
						} 
					}
					sportSelection += ")";
				}
				else
				{
					sportSelection = "AND sport = -1";
				}			

				String[] projection = {"starttime,evrhr,segmentsduration"};

				String selection = "starttime BETWEEN ? AND ? " + sportSelection + " AND status = 1 AND deleted = 0";
				String selectionArgs[] = {Long.toString(min) , Long.toString(max)};
				Cursor ca = cr.query(MatDbProvider.STATISTICS_URI,projection,selection,
						selectionArgs,null);
				double total[] = new double[columns];
				long duration[] = new long[columns]; 

				ca.moveToFirst();
				while(ca.isAfterLast() == false)
				{
					x = ca.getLong(0);
					double total_ = ca.getDouble(1);
					long duration_ = ca.getLong(2);

					begCal.setTimeInMillis(min);

					for(int i = 0; i < columns; i++)
					{
						long intervalStart =begCal.getTimeInMillis();
						switch(periode)
						{
						case DAY:
							begCal.add(Calendar.DAY_OF_YEAR, 1);
							break;
						case WEEK:
							begCal.add(Calendar.WEEK_OF_YEAR,1);
							break;
						case MONTH:
							begCal.add(Calendar.MONTH, 1);
							break;
						case YEAR:
							begCal.add(Calendar.YEAR, 1);
							break;
						default:
							break;
						}
						long intervalEnd = begCal.getTimeInMillis();
						if(x > intervalStart && x <= intervalEnd)
						{
							// The division by 60000 here and the multiplication by 1000 * 60 below
							// cancel, so the result is sum(hr × duration) / sum(duration). For
							// example, 120 over 3 units and 150 over 1 unit give (360 + 150) / 4 =
							// 127.5.
							total[i] += (total_ * (double)duration_) / 60000.0;
							// only workouts with heart rate data count towards the duration
							if(total_ != 0)
								duration[i] += duration_;
							break;
						}
					}
					ca.moveToNext();
				}

				ca.close();

				begCal.setTimeInMillis(min);
				switch(periode)
				{
				case DAY:
					begCal.add(Calendar.HOUR_OF_DAY, 12);
					break;
				case WEEK:
					begCal.add(Calendar.DAY_OF_YEAR, 3);
					break;
				case MONTH:
					begCal.add(Calendar.WEEK_OF_YEAR, 2);
					break;
				case YEAR:
					begCal.add(Calendar.MONTH, 6);
					break;
				default:
					break;
				}
				for(int i = 0;i < columns;i++)
				{
					float result = 0;
					// A period whose workouts all lack heart rate keeps duration 0 and shows 0.
					if(duration[i] != 0)
						result = (float)((total[i]*1000.0*60.0) / duration[i]);
					series.addPoint(begCal.getTimeInMillis(), result);
					switch(periode)
					{
					case DAY:
						begCal.add(Calendar.DAY_OF_YEAR, 1);
						break;
					case WEEK:
						begCal.add(Calendar.WEEK_OF_YEAR,1);
						break;
					case MONTH:
						begCal.add(Calendar.MONTH, 1);
						break;
					case YEAR:
						begCal.add(Calendar.YEAR, 1);
						break;
					default:
						break;
					}
				}
			}
			else  
			{
				// Generic branch for the sum and count commands over any other column.
				String sportSelection = "";

				if(sportSelectionArray != null && sportSelectionArray.length != 0)
				{
					sportSelection =  " AND (";
					boolean first = true;

					for(int i = 0; i < sportSelectionArray.length; i++)
					{
						if(first == true)
						{
							sportSelection += "sport = " + sportSelectionArray[i];
							first = false;
						}
						else
						{
							sportSelection += " OR sport = " + sportSelectionArray[i]; 
						}
					}
					sportSelection += ")";
				}
				else
				{
					sportSelection = "AND sport = -1";
				}
				String selection;

				// Column 0 is the start time and column 1 the mapped field, again passed as one
				// comma-joined element.
				String[] projection = {"starttime," + field};   


				// Energy totals include only workouts flagged with hasenergy = 1.
				if(!field.equals("energy"))
					selection = "starttime BETWEEN ? AND ? " + sportSelection +
					" AND status = 1 AND deleted = 0";
				else
					selection = "starttime BETWEEN ? AND ? " + sportSelection +
					" AND status = 1 AND hasenergy =1 AND deleted = 0";

				String selectionArgs[] = {Long.toString(min) , Long.toString(max)};
				Cursor ca = cr.query(MatDbProvider.STATISTICS_URI,projection,selection,
						selectionArgs,null);
				long x;
				float data[] = new float[columns];
				int number[] = new int[columns];

				ca.moveToFirst();
				while(ca.isAfterLast() == false)
				{
					// Read as a double even for whole-number columns, then added as a float.
					double y = ca.getDouble(1);
					x = ca.getLong(0);

					begCal.setTimeInMillis(min);

					for(int i = 0; i < columns; i++)
					{
						long intervalStart;
						intervalStart = begCal.getTimeInMillis();
						switch(periode)
						{
						case DAY:
							begCal.add(Calendar.DAY_OF_YEAR, 1);
							break;
						case WEEK:
							begCal.add(Calendar.WEEK_OF_YEAR,1);
							break;
						case MONTH:
							begCal.add(Calendar.MONTH, 1);
							break;
						case YEAR:
							begCal.add(Calendar.YEAR, 1);
							break;
						default:
							break;
						}
						long intervalEnd = begCal.getTimeInMillis();

						if(x > intervalStart && x <= intervalEnd)
						{
							// Command 0 adds the column value and command 1 adds one per workout;
							// any other command leaves the period at 0.
							if(command == 0)
								data[i] += (float) y;
							else if(command == 1) 
								data[i] += 1;
							break;
						}
					}
					ca.moveToNext();
				}
				ca.close();
				begCal.setTimeInMillis(min);
				switch(periode)
				{
				case DAY:
					begCal.add(Calendar.HOUR_OF_DAY, 12);
					break;
				case WEEK:
					begCal.add(Calendar.DAY_OF_YEAR, 3);
					break;
				case MONTH:
					begCal.add(Calendar.WEEK_OF_YEAR, 2);
					break;
				case YEAR:
					begCal.add(Calendar.MONTH, 6);
					break;
				default:
					break;
				}
				for(int i = 0;i < columns;i++)
				{
					// Sums and counts need no final division, so the bucket value is plotted as it
					// is.
					series.addPoint(begCal.getTimeInMillis(), data[i]);
					switch(periode)
					{
					case DAY:
						begCal.add(Calendar.DAY_OF_YEAR, 1);
						break;
					case WEEK:
						begCal.add(Calendar.WEEK_OF_YEAR,1);
						break;
					case MONTH:
						begCal.add(Calendar.MONTH, 1);
						break;
					case YEAR:
						begCal.add(Calendar.YEAR, 1);
						break;
					default:
						break;
					}
				} 
			}

			return series;
		}


		/**
		 * Runs on the main thread after doInBackground; nothing is delivered if the callback has
		 * been collected.
		 */
		@Override
		protected void onPostExecute(Series result) 
		{
			super.onPostExecute(result);
			ICallback callbackHandler = callbackReference.get();
			if(callbackHandler != null)
			{
				callbackHandler.onFinshedLoadStatistics(result);
			}
		}
	}
}
