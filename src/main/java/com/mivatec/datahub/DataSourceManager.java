/*
 * Bridges data sources to one DataSourceListener and one SocialShareSourceListener: database
 * content observers, a shared-preference listener and a service callback each turn their events
 * into notify calls on those listeners. The constructor wires the service and social-share
 * callbacks at once. The table and preference observers are attached only on demand through
 * updateListeners, which compares the requested DataHubType set with the set already registered.
 * unregisterAllListeners detaches everything, including the two callbacks set up in the
 * constructor. The observers are built on a Handler created in the constructor, so their change
 * callbacks run on the looper of the thread that constructed the manager.
 */
package com.mivatec.datahub;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.utils.MatGpsStatus;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.goals.Goal;
import com.mivatec.services.ILocalBinderCallback;
import com.mivatec.services.socialshare.GoogleFitStatus;
import com.mivatec.services.socialshare.SocialShareListener;
import com.mivatec.services.socialshare.TwitterError;
import com.mivatec.services.socialshare.TwitterStatus;

import java.util.EnumSet;
import java.util.Set;

public class DataSourceManager {

	private static final String TAG = DataSourceManager.class.getName();

	/**
	 * Types whose observer is currently attached; updateListeners replaces it with the last
	 * requested set, even with types that registerListener attaches nothing for.
	 */
	private final Set<DataHubType> mRegisteredListeners;

	private final DataSource mDataSource;

	/**
	 * Receives every data-source event; mSozialShareSourceListener receives the social-share
	 * events.
	 */
	private final DataSourceListener mDataSourceListener;
	private SocialShareSource mTwitterSource;
	private SocialShareSourceListener mSozialShareSourceListener;

	/**
	 * Created without arguments, so it binds to the looper of the constructing thread, and
	 * construction on a thread without a looper fails with a RuntimeException; every
	 * ContentObserver below delivers onChange through it.
	 */
	private final Handler mHandler;

	/**
	 * One observer instance per kind, because unregistering later works by passing the same
	 * instance back.
	 */
	private final WorkoutTableObserver mWorkoutTableObserver;
	private final WaypointTableObserver mWaypointTableObserver;
	private final DatapointTableObserver mDatapointTableObserver;
	private final WorkoutListObserver mWorkoutListObserver;
	private final PreferenceListener mPreferenceListener;
	private final DataCollectorServiceListener mDataCollectorServiceListener;
	private final SozialShareServiceListener mSozialNetworkServiceListener;

	public DataSourceManager(final DataSource dataSource, final DataSourceListener dataSourceListener, final SocialShareSource twitterSource, final SocialShareSourceListener socialShareSourceListener) {

		mRegisteredListeners = EnumSet.noneOf(DataHubType.class);

		mDataSource = dataSource;
		mDataSourceListener = dataSourceListener;
		mTwitterSource = twitterSource;
		mSozialShareSourceListener = socialShareSourceListener;

		mHandler = new Handler();

		mWorkoutTableObserver = new WorkoutTableObserver();
		mWaypointTableObserver = new WaypointTableObserver();
		mDatapointTableObserver = new DatapointTableObserver();
		mWorkoutListObserver = new WorkoutListObserver();
		mPreferenceListener = new PreferenceListener();
		mDataCollectorServiceListener = new DataCollectorServiceListener();
		mSozialNetworkServiceListener = new SozialShareServiceListener();

		// These two callbacks stay attached for the object's whole life, unlike the on-demand
		// observers; unregisterAllListeners is their only counterpart.
		mDataSource.registerOnDataCollectorServiceListener(mDataCollectorServiceListener);
		mTwitterSource.registerSocialShareListener(mSozialNetworkServiceListener);
	}

	/**
	 * Brings the attached observers in line with requestedListeners through two set differences:
	 * with {WORKOUT_TABLE, PREFERENCE} registered and {PREFERENCE, WAYPOINTS_TABLE} requested, the
	 * workout observer is removed, the waypoint observer is added and the preference listener is
	 * left alone, so nothing is attached twice.
	 */
	public void updateListeners(final EnumSet<DataHubType> requestedListeners) {
		// An empty request is allowed and unregisters everything currently registered.
		final EnumSet<DataHubType> newListeners = EnumSet.copyOf(requestedListeners);

		final Set<DataHubType> listenersToUnregister = EnumSet.copyOf(mRegisteredListeners);
		listenersToUnregister.removeAll(newListeners);

		final Set<DataHubType> listenersToRegister = EnumSet.copyOf(newListeners);
		listenersToRegister.removeAll(mRegisteredListeners);

		for (final DataHubType elem : listenersToUnregister) {
			unregisterListener(elem);
		}
		for (final DataHubType elem : listenersToRegister) {
			registerListener(elem);
		}

		// The bookkeeping is replaced only after every register and unregister call has returned,
		// so an exception thrown by one of them leaves the old set in place.
		mRegisteredListeners.clear();
		mRegisteredListeners.addAll(newListeners);
	}

	/**
	 * Maps each type to its observer and URI; types without a case fall to default and attach
	 * nothing.
	 */
	private void registerListener(final DataHubType type) {
		switch (type) {
		case WORKOUT_TABLE:
			mDataSource.registerContentObserver(MatDbProvider.WORKOUTS_URI, mWorkoutTableObserver);
			break;
		case WAYPOINTS_TABLE:
			mDataSource.registerContentObserver(MatDbProvider.WAYPOINTS_URI, mWaypointTableObserver);
			break;
		case RECORDING_DATAPOINTS_TABLE:
			mDataSource.registerContentObserver(MatDbProvider.DATAPOINTS_URI, mDatapointTableObserver);
			break;
		case WORKOUTLIST:
			// Descendant registration makes the observer fire for any URI below the workout header
			// directory and hands that child URI to WorkoutListObserver.
			mDataSource.registerContentObserverForDescendents(MatDbProvider.WORKOUTHEADER_DIR_URI, mWorkoutListObserver);
			break;
		case PREFERENCE:
			mDataSource.registerOnSharedPreferenceChangeListener(mPreferenceListener);
			break;
		default:
			break;
		}
	}

	/**
	 * Mirror of registerListener; content observers are removed by instance, so no URI is needed.
	 */
	private void unregisterListener(final DataHubType type) {
		switch (type) {
		case WORKOUT_TABLE:
			mDataSource.unregisterContentObserver(mWorkoutTableObserver);
			break;
		case WAYPOINTS_TABLE:
			mDataSource.unregisterContentObserver(mWaypointTableObserver);
			break;
		case RECORDING_DATAPOINTS_TABLE:
			mDataSource.unregisterContentObserver(mDatapointTableObserver);
			break;
		case WORKOUTLIST:
			mDataSource.unregisterContentObserver(mWorkoutListObserver);
			break;
		case PREFERENCE:
			mDataSource.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
			break;
		default:
			break;
		}
	}

	/**
	 * Walks every DataHubType, not only those in mRegisteredListeners, then drops the two
	 * callbacks from the constructor.
	 */
	public void unregisterAllListeners() {
		for (final DataHubType listener : DataHubType.values()) {
			unregisterListener(listener);
		}
		mDataSource.unregisterOnDataCollectorServiceListener(mDataCollectorServiceListener);
		mTwitterSource.unregisterSocialShareListener();
	}

	/**
	 * Reports only that the workouts table changed, not which rows.
	 */
	private class WorkoutTableObserver extends ContentObserver {

		public WorkoutTableObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(final boolean selfChange) {
			mDataSourceListener.notifyWorkoutTableUpdated();
		}
	}

	/**
	 * Turns the changed child URI into a workout id: a URI whose last segment is 42 yields 42,
	 * while a non-numeric or missing last segment makes parseLong throw and leaves -1, which is
	 * still passed on.
	 */
	private class WorkoutListObserver extends ContentObserver {

		public WorkoutListObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(final boolean selfChange, final Uri uri) {
			final String str = uri.getLastPathSegment();
			long workoutId = -1;
			try {
				workoutId = Long.parseLong(str);
			} catch (final Exception e) {
				// keep -1 when the last segment is not an id
			}
			mDataSourceListener.notifyWorkoutListChanged(workoutId);
		}
	}

	private class DatapointTableObserver extends ContentObserver {

		public DatapointTableObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(final boolean selfChange) {
			mDataSourceListener.notifyDatapointTableUpdated();
		}
	}

	private class WaypointTableObserver extends ContentObserver {

		public WaypointTableObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(final boolean selfChange) {
			mDataSourceListener.notifyWaypointTableUpdated();
		}
	}

	private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			mDataSourceListener.notifyPreferenceChanged(key);
		}
	}

	/**
	 * Relays service callbacks one to one to mDataSourceListener; onSport and onType are the only
	 * two that are dropped.
	 */
	private class DataCollectorServiceListener implements ILocalBinderCallback {

	    @Override
        public void onLastKnownLocation(Location location) {
	        mDataSourceListener.notifyLastKnownLocationChanged(location);
        }
	    
		@Override
		public void onSport(final int sport) {
			// not forwarded
		}

		@Override
		public void onType(final int type) {
			// not forwarded
		}

		@Override
		public void onLocationChanged(final Location location) {
			mDataSourceListener.notifyLocationChanged(location);
		}

		@Override
		public void onMatGpsStatusChanged(final MatGpsStatus matGpsStatus) {
			mDataSourceListener.notifyMatGpsStatusChanged(matGpsStatus);
		}

		@Override
		public void onServiceWeatherState(final WeatherServiceState state) {
			mDataSourceListener.notifyServiceWeatherStateChanged(state);
		}

		@Override
		public void onWeather(final Weather weather) {
			mDataSourceListener.notifyWeatherChanged(weather);
		}

		@Override
		public void onInternetConnectionChanged(final boolean isConnected) {
			mDataSourceListener.notifyInternetConnectionChanged(isConnected);
		}

		@Override
		public void onSensorState(final int state) {
			mDataSourceListener.notifySensorStateChanged(state);
		}

		@Override
		public void onSensorDataSet(final int dimension, final int state) {
			mDataSourceListener.notifySensorDataSetChanged(dimension, state);
		}

		@Override
		public void onWorkout(final MatDbWorkout workout) {
			mDataSourceListener.notifyRecordingWorkoutChanged(workout);
		}

		@Override
		public void onWorkoutSavingChanged(final boolean isSaving) {
			mDataSourceListener.notifyIsWorkoutSavingChanged(isSaving);
		}

		@Override
		public void onGoalChanged(final Goal goal) {
			mDataSourceListener.notifyGoalChanged(goal);
		}

		@Override
		public void onCompassBearing(float bearing) {
			mDataSourceListener.notifyCompassChanged(bearing);
		}

		@Override
		public void onCountdown(int count) {
			mDataSourceListener.notifyCountdownChanged(count);
		}

		@Override
		public void onRecordingState(RecordingState state) {
			mDataSourceListener.notifyRecordingStateChanged(state);		
		}

		@Override
		public void onTextToSpeechStatus(TTSStatus status) {
			mDataSourceListener.notifyTextToSpeechStatusChanged(status);
		}

	}

	/**
	 * Relays all four social-share callbacks unchanged to mSozialShareSourceListener.
	 */
	private class SozialShareServiceListener implements SocialShareListener {

        @Override
        public void onTwitterStatus(TwitterStatus status) {
            mSozialShareSourceListener.notifyTwitterStatusChanged(status);
        }
        
        @Override
        public void onTwitterError(TwitterError error) {
            mSozialShareSourceListener.notifyTwitterErrorChanged(error);
        }

        @Override
        public void onTwitterAuthorize(String url) {
            mSozialShareSourceListener.notifyTwitterAuthorize(url);
        }

        @Override
        public void onGoogleFitStatus(GoogleFitStatus status) {
            mSozialShareSourceListener.notifyGoogleFitStatusChanged(status);
        }

    }
}
