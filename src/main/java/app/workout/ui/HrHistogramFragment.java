/*
 * Shows a heart-rate zone histogram for one workout page. onResume sets the five zone bars from
 * the user's max heart rate and zone settings. onStart hides the chart behind a progress bar and
 * loads the workout summary, and onResult then resets the view's counters, fills the header texts
 * and starts a track point task. Each onPointLoaded adds the time since the previous point to a
 * zone bucket, and onLoadFinished reveals the chart. Reads and writes of the view's counters take
 * the view's lock, and onStop cancels the task and detaches both listeners.
 */
package app.workout.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.sensor.model.HeartRateZones;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;
import app.workout.model.UserSettings;
import app.workout2.SportTypes;
import app.workout2.TrackPointLoader;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutResultLoader;

import com.mivatec.R;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;
import com.mivatec.widget.hrhistogramview.HrHistogramView;

public class HrHistogramFragment extends Fragment implements WorkoutFragmentViewPager.WorkoutPage, WorkoutResultLoader.Listener, TrackPointLoader.TrackPointListener
{
	public WorkoutSummary workout;
	public UnitFormatter formatter;
	public Context appContext;

	public HrHistogramView histogramView;
	public TextView sportView;
	public TextView noteView;
	public TextView timeView;
	public TextView elapsedView;
	public TextView pausedView;
	public ProgressBar progressBar;

	public long workoutId;
	public WorkoutResultLoader workoutLoader;
	public TrackPointLoader histogramLoader;

	public HrHistogramFragment()
	{
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		appContext = getActivity().getApplicationContext();
		formatter = new UnitFormatter( appContext );

		workoutLoader = new WorkoutResultLoader();
		histogramLoader = new TrackPointLoader();

		Bundle args = getArguments();
		if ( args != null )
		{
			// A missing key gives -1, while missing arguments leave the field at 0; either value
			// is passed to the loaders as it is.
			workoutId = args.getLong( "workoutid", -1 );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.fragment_workout_histogram, container, false );

		histogramView = (HrHistogramView) view.findViewById( R.id.heartratehistogramview );
		sportView = (TextView) view.findViewById( R.id.text_sport );
		noteView = (TextView) view.findViewById( R.id.text_note );
		timeView = (TextView) view.findViewById( R.id.text_time );
		elapsedView = (TextView) view.findViewById( R.id.text_elapsed );
		pausedView = (TextView) view.findViewById( R.id.text_paused );
		progressBar = (ProgressBar) view.findViewById( R.id.histogram_progress_bar );

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		UserSettings settings = UserSettings.getInstance( appContext );
		int maxHartRate = settings.getMaxHeartRate();
		String hartRateZones = settings.getHeartRateZones();
		HrHistogramView view = histogramView;
		// Uses the same lock that onResult and onPointLoaded hold while they change the counters.
		synchronized ( view )
		{
			HeartRateZones zones = new HeartRateZones( maxHartRate, hartRateZones );
			// onPointLoaded adds no time while heartRateZones is null, so points that arrive
			// before this runs only move the baseline.
			view.heartRateZones = zones;
			// Each bar runs from its zone start to the next zone's start.
			// the bottom zone has no lower end
			view.zone1Bar.start = 0;
			view.zone1Bar.end = zones.lightZoneLowBound;
			view.zone2Bar.start = zones.lightZoneLowBound;
			view.zone2Bar.end = zones.modZoneLowBound;
			view.zone3Bar.start = zones.modZoneLowBound;
			view.zone3Bar.end = zones.hardZoneLowBound;
			view.zone4Bar.start = zones.hardZoneLowBound;
			view.zone4Bar.end = zones.maxZoneLowBound;
			view.zone5Bar.start = zones.maxZoneLowBound;
			// the top zone has no upper end
			view.zone5Bar.end = 0;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		histogramView.setVisibility( View.INVISIBLE );
		progressBar.setVisibility( View.VISIBLE );
		// Listeners are attached before loading so the callbacks reach this fragment; onStop sets
		// them back to null.
		workoutLoader.listener = this;
		histogramLoader.listener = this;
		// Only the summary is requested here; track points are requested from onResult once the
		// summary arrives.
		workoutLoader.load( workoutId, getContext().getApplicationContext(), 0 );
	}

	@Override
	public void onStop()
	{
		super.onStop();
		TrackPointLoader loader = histogramLoader;
		AsyncTask task = loader.task;
		// Requests cancellation, with interrupt, of a track point task that is not already
		// cancelled.
		if ( task != null && !task.isCancelled() )
		{
			loader.task.cancel( true );
		}
		workoutLoader.listener = null;
		histogramLoader.listener = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void setScrollEnabled( boolean enable )
	{
	}

	@Override
	public void onLoadStarted()
	{
	}

	@Override
	public void onLoadFinished()
	{
		// Loader callbacks can arrive after the fragment is detached, and the views are left alone
		// then.
		if ( !isAdded() ) return;
		histogramView.setVisibility( View.VISIBLE );
		histogramView.invalidate();
		progressBar.setVisibility( View.INVISIBLE );
	}

	@Override
	public void onResult( WorkoutSummary result )
	{
		// Resetting here means a reload after onStop and onStart starts from empty buckets instead
		// of adding to the old totals.
		if ( !isAdded() || result == null ) return;
		workout = result;

		HrHistogramView view = histogramView;
		synchronized ( view )
		{
			// A negative lastTimestamp makes the first point only set the baseline. Bucket 0 collects
			// gaps, and buckets 1 to 5 hold zones 1 to 5.
			view.lastTimestamp = -1L;
			view.lastSegment = 1;
			view.zoneDurations = new long[6];
			view.accumulatedTime = 0L;
		}

		if ( workout.hasHrTimeoutDetection )
		{
			histogramView.setTimeoutDetection( true );
		}
		else
		{
			histogramView.setTimeoutDetection( false );
		}

		histogramView.setTotalDuration( workout.segmentsDuration );

		if ( workout != null )
		{
			timeView.setText( formatter.formatHeartRate( workout.minHr, false ) );
			elapsedView.setText( formatter.formatHeartRate( workout.evrHr, false ) );
			pausedView.setText( formatter.formatHeartRate( workout.maxHr, false ) );
			int sportId = workout.sport;
			String sportName = appContext.getString( SportTypes.getById( sportId ).nameResId ) + ",";
			sportView.setText( sportName );
			noteView.setText( workout.note );
		}

		TrackPointLoader loader = histogramLoader;
		long id = workoutId;
		loader.context = getContext().getApplicationContext();
		// Clears the loader's cancelled flag and stores the new task on the loader, where onStop
		// can find it to cancel it.
		loader.cancelled = false;
		TrackPointLoader.TrackPointTask task = new TrackPointLoader.TrackPointTask( loader );
		loader.task = task;
		task.execute( new Long[]{ Long.valueOf( id ), Long.valueOf( -1 ) } );
	}

	@Override
	public void onPointLoaded( WorkoutSegment point )
	{
		if ( !isAdded() ) return;
		int heartRate = point.heartRate;
		long timestamp = point.duration;
		int segment = point.segment;
		HrHistogramView view = histogramView;
		synchronized ( view )
		{
			HeartRateZones zones = view.heartRateZones;
			// Time is counted only between two consecutive points of the same segment; the first
			// point, or the first after a segment change, only sets the baseline.
			if ( zones != null && view.lastTimestamp >= 0L && segment == view.lastSegment )
			{
				// The whole interval goes to the zone of the newer point: with lastTimestamp 10000
				// and a point at 11500 whose heart rate is in zone 3, zoneDurations[3] grows by
				// 1500.
				long delta = timestamp - view.lastTimestamp;
				// With detection on, a point at 12000 after one at 10000 gives a delta of 2000,
				// which goes to bucket 0 and to no zone.
				if ( view.timeoutDetection && delta >= 2000L )
				{
					// gaps of two seconds or more go to the first bucket
					view.zoneDurations[0] += delta;
				}
				else
				{
					// Zone 0 is merged into zone 1; any value outside 0 to 5 adds nothing.
					switch ( zones.zoneFor( heartRate ) )
					{
						case 0:
						case 1:
							view.zoneDurations[1] += delta;
							break;
						case 2:
							view.zoneDurations[2] += delta;
							break;
						case 3:
							view.zoneDurations[3] += delta;
							break;
						case 4:
							view.zoneDurations[4] += delta;
							break;
						case 5:
							view.zoneDurations[5] += delta;
							break;
					}
				}
			}
			// The baseline moves on every point, including ones that added nothing, so no interval
			// is counted twice.
			view.lastTimestamp = timestamp;
			view.lastSegment = segment;
		}
	}

	@Override
	public int getPagePosition()
	{
		// Page index comes from the "num" argument, or 0 when the key is absent.
		return getArguments().getInt( "num", 0 );
	}

	@Override
	public void setLargeHeaderHeight2( int i )
	{
	}

	@Override
	public void setSmallHeaderHeight2( int i )
	{
	}

	@Override
	public void setFooterHeight2( int i )
	{
	}

	@Override
	public void onProgress2( int i )
	{
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

	@Override
	public boolean isBlocked()
	{
		return false;
	}
}
