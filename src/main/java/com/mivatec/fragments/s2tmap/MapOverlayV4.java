/*
 * Draws one stored or recording workout on a GoogleMap from two sources: rows read from the
 * waypoint content provider by a background task, and live waypoints and segment splits pushed in
 * by the owner. Producers only offer locations and markers to pending queues, and the main-thread
 * steps update(), makeDistanceMarker() and makeSegmentMarker() drain them into the cached lists.
 * Those steps then add to the map only entries not yet drawn or drawn on another map instance.
 * onMapReady() must run before anything is drawn, since every drawing step returns early while
 * mGoogleMap is null. The waypoint loader resumes from mLastNumberLoadedWaypoints, so repeated
 * loads of one workout read only the rows added since the last load.
 */
package com.mivatec.fragments.s2tmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.jalsarix.db.MatDbLapTimeItem;
import com.jalsarix.db.MatDbMarker;
import com.jalsarix.db.MatDbMarkerCalculator;
import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.utils.RecordingState;
import com.mivatec.R;
import com.mivatec.fragments.s2tmap.maps.CachedLocation;
import com.mivatec.fragments.s2tmap.maps.TrackPath;
import com.mivatec.fragments.s2tmap.maps.TrackPathFactory;
import com.mivatec.sensor.util.PreferencesUtils;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;
import com.mivatec.utils.map.MatGoogleMapMarkerMaker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Draws one workout on a GoogleMap: the track path, distance markers, segment start/end markers,
 * start and end markers, and the last known location. Points and markers are first queued in
 * pending queues, then drained into the cached lists by update() and the make methods,
 * which add to the map only what is new.
 */
public class MapOverlayV4 {
	private static final String TAG = "MapOverlayV4";
	/**
	 * Receives the loaded workout header once per finished load, also when the header is null.
	 */
	private Callback mCallback;
	/**
	 * Initial capacity of the cached locations list. The list is still
	 * expanded as needed.
	 */
	private static final int INITIAL_LOCATIONS_SIZE = 50000;
	private final Context mContext;
	/**
	 * Locations already drained from mPendingLocations; update() draws the path from this list and
	 * the start and end markers read its first and last entry.
	 */
	private final List<CachedLocation> mCachedLocations;
	/**
	 * Filled from the loader thread and from addMatDbWaypoint, and drained on the main thread by
	 * update().
	 */
	private final BlockingQueue<CachedLocation> mPendingLocations;
	private GoogleMap mGoogleMap;
	private MatDbWorkoutHeader mMatDbWorkoutHeader;
	/**
	 * Turns live waypoints from addMatDbWaypoint into distance markers, which it hands back
	 * through onMarker into mPendingMarker.
	 */
	private MatDbMarkerCalculator mMatDbMarkerCalculatorRecordingWorkout;
	private RecordingState mRecordingState;
	private boolean mIsEnlarged;
	private int mPrevZoom;
	/**
	 * Set once the green start marker sits on the first cached location; cleared by clearPoints
	 * and by a full redraw so the marker is placed again.
	 */
	private boolean mIsStartMarkerSet;
	private Location mLastKnownLocation;
	private TrackPath mTrackPath;
	final private ArrayList<Polyline> mPaths = new ArrayList<Polyline>();
	final private ArrayList<Polyline> mBackgroundPaths = new ArrayList<Polyline>();
	private String mTrackColorMode;
	private boolean mShowMarkers;
	private Item mLastKnownLocationItem;

	/**
	 * Set from the integer camera zoom in onCameraChange; starts at 1.
	 */
	private int mCondense;
	private UnitLength mUnitLength;
	private long mWorkoutId;
	private Item mEndMarkerItem;
	private Item mStartMarkerItem;
	/**
	 * True while a LoadTrackDataAsync is running; updateTrack ignores calls in that time, and
	 * onPostExecute clears it as its last step.
	 */
	private boolean mLoadingTrackData;
	private final Object mMarkerItemsSync = new Object();
	private final Object mSegmentMarkerItemsSync = new Object();
	/**
	 * SharedPreferences holds its listeners only weakly, so this field keeps the lambda reachable
	 * for as long as the overlay lives.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;

	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}

	public interface Callback {
		/**
		 * Called on the main thread from onPostExecute, before the track is drawn.
		 */
		public void onMatDbWorkoutHeaderLoaded(MatDbWorkoutHeader mMatDbWorkoutHeader);
	}

	/**
	 * Pairs the options a marker is built from with the Marker made from them and the map it was
	 * added to; a null marker, or a map other than the current one, makes the update methods add
	 * it again.
	 */
	private static class Item {
		public GoogleMap googleMap;
		public Marker marker;
		public MarkerOptions option;

		public Item(MarkerOptions option) {
			this.option = option;
		}
	}

	/**
	 * The preference listener is run once by hand with a null key, so mTrackColorMode and
	 * mTrackPath are set before any other method can use mTrackPath.
	 */
	MapOverlayV4(Context context) {
		this.mTrackColorMode = "FIXED";
		this.mShowMarkers = true;
		this.mCondense = 1;
		this.mUnitLength = UnitLength.METRIC;
		this.mWorkoutId = -1;
		this.mLastNumberLoadedWaypoints = new AtomicInteger();

		this.mContext = context;
		// A null key takes the same branch as a change of the colour mode key, which re-reads the
		// mode and builds a new TrackPath for it.
		SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> {
			if (key == null || key.equals(PreferencesUtils.getKey(this.mContext, R.string.track_color_mode_key))) {
				this.mTrackColorMode = PreferencesUtils.getString(this.mContext, R.string.track_color_mode_key, "FIXED");
				this.mTrackPath = TrackPathFactory.getTrackPath(this.mContext, this.mTrackColorMode);
			}
		};

		mPrefsListener = prefsListener;
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(prefsListener);
		prefsListener.onSharedPreferenceChanged(null, null);

		mCachedLocations = new ArrayList<CachedLocation>(INITIAL_LOCATIONS_SIZE);
		// The marker queues are bounded: offer() drops the element when the queue is full, while
		// add() throws IllegalStateException. The location queue is unbounded.
		mPendingLocations = new LinkedBlockingQueue<CachedLocation>();
		mCachedMarker = new ArrayList<MatDbMarker>(3000);
		mPendingMarker = new ArrayBlockingQueue<MatDbMarker>(3000, true);
		mMarkerItems = new ArrayList<Item>(3000);
		mCachedSegmentMarker = new ArrayList<MatDbMarker>(3000);
		mPendingSegmentMarker = new ArrayBlockingQueue<MatDbMarker>(3000, true);
		mSegmentMarkerItems = new ArrayList<Item>(3000);
		// Only onMarker is used; lap time items from the live calculator are ignored.
		mMatDbMarkerCalculatorRecordingWorkout = new MatDbMarkerCalculator(new MatDbMarkerCalculator.IMatDbMarkerInterface() {
			@Override
			public void onMarker(MatDbMarker matDbMarker) {
				mPendingMarker.offer(matDbMarker);
			}

			@Override
			public void onLapTimeItem(MatDbLapTimeItem matDbLapTimeItem) {
			}
		}, MatDbMarkerCalculator.Type.MARKER);
		mMatDbMarkerCalculatorRecordingWorkout.setUnit(mUnitLength);
	}

	/**
	 * Drops the map and every cached and pending entry, and resets the loaded row count so the
	 * next load reads the workout from its first waypoint.
	 */
	public synchronized void onDestroyView() {
		this.mGoogleMap = null;
		this.mCachedLocations.clear();
		this.mPendingLocations.clear();
		this.mPendingSegmentMarker.clear();
		this.mCachedSegmentMarker.clear();
		this.mPendingMarker.clear();
		this.mCachedMarker.clear();
		this.mMarkerItems.clear();
		this.mSegmentMarkerItems.clear();
		this.mLastNumberLoadedWaypoints.set(0);
	}

	/**
	 * New marker items are made only when a different map instance arrives, so calling this again
	 * with the same map keeps the markers already on it.
	 */
	public void onMapReady(GoogleMap map) {
		if (map != mGoogleMap) {
			mEndMarkerItem = new Item(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_cursor_red_18)).anchor(0.5f, 0.5f));
			mStartMarkerItem = new Item(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_cursor_green_18)).anchor(0.5f, 0.5f));
			mLastKnownLocationItem = new Item(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_locationmarker_18)).anchor(0.5f, 0.5f).zIndex(1f));
		}

		mGoogleMap = map;
	}

	public void onResume() {}

	public void onPause() {}

	/**
	 * Delegates to mTrackPath; onPostExecute overwrites both speed thresholds from the workout's
	 * sport after each load.
	 */
	public synchronized void setSpeedSlowSteady(double value) {
		mTrackPath.setSpeedSlowSteady(value);
	}

	public synchronized void setSpeedSteadyFast(double value) {
		mTrackPath.setSpeedSteadyFast(value);
	}

	public void onSportChanged(int sportId) {}

	public void setEnlarged(boolean enlarged) {
		this.mIsEnlarged = enlarged;
	}

	/**
	 * Fits the camera to the rectangle stored in the workout header with 100 px padding; animates
	 * when zoom is true, jumps otherwise, and does nothing without a map or a header.
	 */
	public void incloseTrack(boolean zoom) {
		Log.v(TAG, "incloseTrack: " + zoom);
		if ((mGoogleMap == null) || (mMatDbWorkoutHeader == null)) {
			return;
		}

		// The camera moves only when getGps() of the header exceeds 2.
		if ((mMatDbWorkoutHeader != null) && (mMatDbWorkoutHeader.getGps() > 2)) {
			LatLng startPoint = new LatLng(mMatDbWorkoutHeader.getMaxlat(), mMatDbWorkoutHeader.getMaxlon());
			LatLng endPoint = new LatLng(mMatDbWorkoutHeader.getMinlat(), mMatDbWorkoutHeader.getMinlon());

			LatLngBounds bounds = LatLngBounds.builder().include(endPoint).include(startPoint).build();

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
			if (zoom) {
				mGoogleMap.animateCamera(cameraUpdate);
			} else {
				mGoogleMap.moveCamera(cameraUpdate);
			}
		}
	}

	/**
	 * Shows the location marker, and while not recording and not enlarged centres the camera on
	 * the location at zoom level 15.
	 */
	public void setLastKnownLocation(Location lastKnownLocation) {
		Log.v(TAG, "setLastKnownLocation: " + lastKnownLocation.toString());
		this.mLastKnownLocation = lastKnownLocation;
		updateLastKnownLocation();
		if (mGoogleMap != null && !mIsEnlarged) {
			if (mRecordingState == RecordingState.NOTRECORDING) {
				if (mLastKnownLocation != null) {
					final CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
					final CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
					mGoogleMap.moveCamera(zoom);
					mGoogleMap.moveCamera(center);
				}
			}
		}
	}

	public void setRecordingState(RecordingState state) {
		this.mRecordingState = state;
	}

	public void showTrack(boolean show) {}

	/**
	 * A new id resets the loaded row count so loading starts at row 0; the same id keeps the count
	 * and only later rows are read.
	 */
	public void onWorkoutId(long workoutId) {
		if (workoutId != this.mWorkoutId) {
			this.mLastNumberLoadedWaypoints.set(0);
		}
		this.mWorkoutId = workoutId;
		updateTrack();
	}

	/**
	 * The load started here creates a new marker calculator with this unit, but the live recording
	 * calculator keeps the unit set in the constructor.
	 */
	public synchronized void setUnitLength(UnitLength unitLength) {
		this.mUnitLength = unitLength;
		updateTrack();
	}

	/**
	 * Distance markers: producers offer to the bounded queue, makeDistanceMarker drains into the
	 * list and builds one Item per marker, in the same order.
	 */
	final private List<MatDbMarker> mCachedMarker;
	final private BlockingQueue<MatDbMarker> mPendingMarker;
	private ArrayList<Item> mMarkerItems;

	/**
	 * Segment start and end markers, kept in the same three-stage form as the distance markers.
	 */
	final private List<MatDbMarker> mCachedSegmentMarker;
	final private BlockingQueue<MatDbMarker> mPendingSegmentMarker;
	private ArrayList<Item> mSegmentMarkerItems;

	/**
	 * Number of waypoint rows of mWorkoutId already queued; written by the loader thread and reset
	 * from the main thread, hence atomic.
	 */
	final private AtomicInteger mLastNumberLoadedWaypoints;

	/**
	 * Live recording path: queues the location for drawing and feeds the same values to the
	 * recording calculator, which may queue a distance marker.
	 */
	synchronized void addMatDbWaypoint(MatDbWaypoint matDbWaypoint) {
		mPendingLocations.offer(new CachedLocation(matDbWaypoint));
		mMatDbMarkerCalculatorRecordingWorkout.onWaypoint(
				matDbWaypoint.getLat(), matDbWaypoint.getLon(),
				matDbWaypoint.getAltitude(), matDbWaypoint.getSpeed(),
				matDbWaypoint.getDistance(), matDbWaypoint.getTimeRelative(),
				matDbWaypoint.getSegment(), matDbWaypoint.getId(), false);
	}

	/**
	 * Queues an end marker (type 2) at the last point of the closed segment and a start marker
	 * (type 1) at the split point; either side may be null and is then skipped.
	 */
	synchronized void addSegmentSplit(MatDbWaypoint lastPointOfSegment, MatDbWaypoint splitPoint) {
		if (lastPointOfSegment != null) {
			// A CachedLocation without arguments goes between the two segments whenever the closed
			// segment has a last point.
			mPendingLocations.offer(new CachedLocation());
		}

		if (lastPointOfSegment != null) {
			MatDbMarker marker = new MatDbMarker();
			marker.setLat(lastPointOfSegment.getLat());
			marker.setLon(lastPointOfSegment.getLon());
			marker.setMarkertype(2);
			mPendingSegmentMarker.offer(marker);
		}

		if (splitPoint != null) {
			MatDbMarker marker = new MatDbMarker();
			marker.setLat(splitPoint.getLat());
			marker.setLon(splitPoint.getLon());
			marker.setMarkertype(1);
			mPendingSegmentMarker.offer(marker);
		}

	}

	/**
	 * Unlike onDestroyView, this keeps the map and the marker Items but resets the recording
	 * calculator and the start marker flag.
	 */
	synchronized void clearPoints() {
		mCachedLocations.clear();
		mPendingLocations.clear();
		mPendingSegmentMarker.clear();
		mCachedSegmentMarker.clear();
		mPendingMarker.clear();
		mCachedMarker.clear();
		mMatDbMarkerCalculatorRecordingWorkout.reset();
		mIsStartMarkerSet = false;
		mLastNumberLoadedWaypoints.set(0);
	}

	/**
	 * Each call while a load runs is dropped, not queued, so rows written meanwhile are only read
	 * by the next call.
	 */
	private void updateTrack() {
		if (!mLoadingTrackData) {
			mLoadingTrackData = true;
			new LoadTrackDataAsync(this).execute(mWorkoutId);
		}
	}

	/**
	 * Holds the overlay only through a WeakReference, so a pending load doesn't keep it alive; a
	 * cleared reference ends the work early.
	 */
	private static class LoadTrackDataAsync extends AsyncTask<Long, Void, MatDbWorkoutHeader> implements MatDbMarkerCalculator.IMatDbMarkerInterface {
		private WeakReference<MapOverlayV4> mapOverlayV4Reference;
		private MatDbMarkerCalculator mMatDbMarkerCalculator;

		LoadTrackDataAsync(MapOverlayV4 mapOverlayV4) {
			mapOverlayV4Reference = new WeakReference<MapOverlayV4>(mapOverlayV4);
			mMatDbMarkerCalculator = new MatDbMarkerCalculator(this, MatDbMarkerCalculator.Type.MARKER);
			mMatDbMarkerCalculator.setUnit(mapOverlayV4.mUnitLength);
		}

		/**
		 * Runs off the main thread at lowest priority, queues every waypoint row after
		 * mLastNumberLoadedWaypoints, and returns the header for onPostExecute; drawing is left to
		 * the main thread.
		 */
		@Override
		protected MatDbWorkoutHeader doInBackground(Long... workoutIds) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			long workoutId = workoutIds[0];
			MapOverlayV4 mapOverlayV4 = mapOverlayV4Reference.get();
			if (mapOverlayV4 == null) {
				return null;
			}

			Context context = mapOverlayV4.mContext;
			if (context == null) {
				return null;
			}

			MatDbProviderUtils matDbProviderUtils = new MatDbProviderUtils(context);
			MatDbWorkoutHeader matDbWorkoutHeader = matDbProviderUtils.getWorkoutHeader(workoutId);

			Cursor cursor = null;
			try {
				// Rows are read in _id order, so the stored row count marks where the next load
				// continues.
				cursor = context.getContentResolver().query(
						MatDbProvider.WAYPOINTS_URI,
						new String[] {
								"lat",
								"lon",
								"altitude",
								"speed",
								"distance",
								"duration",
								"segment"
						},
						"workoutid =? ", // The column to select on
						new String[] { Long.toString(workoutId) }, // The value to compare
						"_id ASC");

				if (cursor != null) {
					// When start is already the row count, nothing is read and the stored count
					// stays the same.
					int start = mapOverlayV4.mLastNumberLoadedWaypoints.get();
					if (start < cursor.getCount()) {
						// Position before the first row not loaded yet, so moveToNext() reads it
						cursor.moveToPosition(start - 1);
						double lastLat = 0.0;
						double lastLon = 0.0;
						int lastSegment = -1;
						while (cursor.moveToNext()) {
							start++;
							// Coordinates are stored as millionths of a degree, e.g. 47123456
							// becomes 47.123456.
							double lat = cursor.getDouble(0) / 1E6;
							double lon = cursor.getDouble(1) / 1E6;
							double altitude = cursor.getDouble(2);
							double speed = cursor.getDouble(3);
							double distance = cursor.getDouble(4);
							long time = cursor.getLong(5);
							int segment = cursor.getInt(6);

							CachedLocation cachedLocation = new CachedLocation(lat, lon, speed);
							mapOverlayV4.mPendingLocations.offer(cachedLocation);

							mMatDbMarkerCalculator.onWaypoint(lat, lon, altitude, speed, distance,
									time, segment, workoutId, false);

							// Rows at the cursor's first or last position take the start or end
							// branch and get no segment check; on a later load the first row read
							// isn't at the first position.
							if (cursor.isFirst()) {
								mapOverlayV4.writeStartMarker(lat, lon);
							} else if (cursor.isLast()) {
								mapOverlayV4.writeEndMarker(lat, lon);
							} else if (lastSegment != -1 && segment != lastSegment) {
								MatDbMarker last = new MatDbMarker();
								last.setLat(lastLat);
								last.setLon(lastLon);
								last.setMarkertype(2);

								MatDbMarker first = new MatDbMarker();
								first.setLat(lat);
								first.setLon(lon);
								first.setMarkertype(1);

								// add() throws when 3000 segment markers are pending; the catch
								// below then ends the loop and the row count isn't stored, so the
								// next load starts from the old count again.
								mapOverlayV4.mPendingSegmentMarker.add(last);
								mapOverlayV4.mPendingSegmentMarker.add(first);
								lastSegment = segment;
							}

							lastLat = lat;
							lastLon = lon;
							lastSegment = segment;
						}

						// Stored only after the loop finishes without an exception.
						mapOverlayV4.mLastNumberLoadedWaypoints.set(start);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return matDbWorkoutHeader;
		}

		/**
		 * Runs on the main thread: stores the header, reports it, sets the speed thresholds,
		 * drains and draws everything queued, then fits the camera unless the map is enlarged.
		 */
		@Override
		protected void onPostExecute(MatDbWorkoutHeader matDbWorkoutHeader) {
			super.onPostExecute(matDbWorkoutHeader);

			MapOverlayV4 mapOverlayV4 = mapOverlayV4Reference.get();
			if (mapOverlayV4 == null) {
				return;
			}

			mapOverlayV4.mMatDbWorkoutHeader = matDbWorkoutHeader;

			if (mapOverlayV4.mCallback != null) {
				mapOverlayV4.mCallback.onMatDbWorkoutHeaderLoaded(matDbWorkoutHeader);
			}

			if (matDbWorkoutHeader != null) {
				// Speed thresholds of the track colouring come from the workout's sport
				Sport sport = Sports.getSport(mapOverlayV4.mContext, matDbWorkoutHeader.getSport());
				if (sport != null) {
					mapOverlayV4.mTrackPath.setSpeedSlowSteady(sport.getSpeedSlowSteady());
					mapOverlayV4.mTrackPath.setSpeedSteadyFast(sport.getSpeedSteadyFast());
				}
			}

			// The false argument redraws the whole path only when mTrackPath reports a state
			// change, and appends the new points otherwise.
			mapOverlayV4.update(false);
			mapOverlayV4.updateSegmentMarker();
			mapOverlayV4.makeSegmentMarker();

			if (!mapOverlayV4.mIsEnlarged) {
				mapOverlayV4.incloseTrack(false);
			}

			// Cleared last, so updateTrack calls made while this method runs start no second load.
			mapOverlayV4.mLoadingTrackData = false;
		}

		/**
		 * Called by this task's calculator for each distance marker it computes; offer drops the
		 * marker when 3000 are pending.
		 */
		@Override
		public synchronized void onMarker(MatDbMarker matDbMarker) {
			Log.v(TAG, "onMarker");
			MapOverlayV4 mapOverlayV4 = mapOverlayV4Reference.get();
			if (mapOverlayV4 != null) {
				mapOverlayV4.mPendingMarker.offer(matDbMarker);
			}
		}

		@Override
		public synchronized void onLapTimeItem(MatDbLapTimeItem matDbLapTimeItem) {
		}
	}

	/**
	 * Only the Items made from the newly drained markers are built; type 1 gets a green cursor,
	 * type 2 a red one, and other types stay cached without an Item.
	 */
	private void makeSegmentMarker() {
		final int initialSize = mCachedSegmentMarker.size();
		final int newcount = mPendingSegmentMarker.drainTo(mCachedSegmentMarker);
		if (newcount != 0) {
			for (int i = initialSize; i < initialSize + newcount; i++) {
				MatDbMarker segMarker = mCachedSegmentMarker.get(i);

				if (segMarker.getMarkertype() == 1) {

					Item item = new Item(MatGoogleMapMarkerMaker.makeCursorMarker(mContext, segMarker.getLat(), segMarker.getLon(), "", R.drawable.ic_map_cursor_green_10, 0));
					mSegmentMarkerItems.add(item);

				} else if (segMarker.getMarkertype() == 2) {

					Item item = new Item(MatGoogleMapMarkerMaker.makeCursorMarker(mContext, segMarker.getLat(), segMarker.getLon(), "", R.drawable.ic_map_cursor_red_10, 0));
					mSegmentMarkerItems.add(item);

				}

				// Pushes the Items built so far to the map whenever the list index is a multiple
				// of 20, e.g. at 0, 20 and 40.
				if (i % 20 == 0) {
					updateSegmentMarker();
				}
			}
		}

		updateSegmentMarker();
	}

	/**
	 * Builds Items for newly drained distance markers only, labelled with the whole distance in
	 * the current unit, and pushes them to the map every 100 list indices and once at the end.
	 */
	private void makeDistanceMarker() {
		final int initialSize = mCachedMarker.size();
		final int newcount = mPendingMarker.drainTo(mCachedMarker);
		if (newcount != 0) {
			for (int i = initialSize; i < initialSize + newcount; i++) {
				MatDbMarker marker = mCachedMarker.get(i);
				Item item;
				if (mUnitLength == UnitLength.METRIC) {
					// Kilometres are truncated, e.g. 2999 m gives the label 2.
					item = new Item(MatGoogleMapMarkerMaker.makeCursorMarker(mContext, marker.getLat(), marker.getLon(), (int) (marker.getDistance() / 1000) + "", R.drawable.ic_map_cursor_blue_18, 2));
				} else {
					// Miles are rounded, e.g. 4000 m is about 2.49 miles and gives the label 2.
					item = new Item(MatGoogleMapMarkerMaker.makeCursorMarker(mContext, marker.getLat(), marker.getLon(), (int) Math.round((marker.getDistance() / 1609.344)) + "", R.drawable.ic_map_cursor_blue_18, 2));
				}
				synchronized (mMarkerItemsSync) {
					mMarkerItems.add(item);
				}

				if (i % 100 == 0) {
					updateDistanceMarker();
				}
			}
		}

		updateDistanceMarker();
	}

	/**
	 * Without a map nothing is drained, so queued locations wait for a call made after onMapReady.
	 */
	private void update(boolean recalculate) {
		if (mGoogleMap == null) {
			return;
		}
		// The size before draining is the index of the first new point, so an append draws only
		// from there on.
		final int initialSize = mCachedLocations.size();
		final int newcount = mPendingLocations.drainTo(mCachedLocations);

		// Redraw the whole path when the path state changed or a recalculation
		// is requested; otherwise only append the new points.
		final boolean hasStateTransitioned = mTrackPath.updateState();
		if (hasStateTransitioned || recalculate) {
			// clear() removes every marker from the map, so every Item's marker is set to null
			// below and re-added by the update methods.
			mGoogleMap.clear();
			for (Item item : mMarkerItems) {
				item.marker = null;
			}
			for (Item item : mSegmentMarkerItems) {
				item.marker = null;
			}
			mPaths.clear();
			mBackgroundPaths.clear();
			mTrackPath.updatePath(mGoogleMap, mPaths, mBackgroundPaths, 0, mCachedLocations);
			mEndMarkerItem.marker = null;
			mStartMarkerItem.marker = null;
			mIsStartMarkerSet = false;
			mLastKnownLocationItem.marker = null;
			updateEndMarker(mGoogleMap);
		} else if (newcount != 0) {
			// Draws only the points from initialSize on, then moves the end marker to the newest
			// point.
			mTrackPath.updatePath(mGoogleMap, mPaths, mBackgroundPaths, initialSize, mCachedLocations);
			updateEndMarker(mGoogleMap);
		}

		makeDistanceMarker();
		updateDistanceMarker();
		updateStartMarker(mGoogleMap);
	}

	/**
	 * Acts only when the whole-number zoom changes, e.g. 11.2 to 11.8 keeps zoom 11 and does
	 * nothing.
	 */
	public void onCameraChange(CameraPosition cameraPosition) {
		Log.v(TAG, "onCameraChange: " + cameraPosition.toString());
		int zoom = (int) cameraPosition.zoom;
		if (mPrevZoom != zoom) {

			// Zoom 8 gives 20, 9 and 10 give 10, 11 gives 4, 12 gives 2, 13 to 22 give 1, and any
			// other level gives 100.
			switch ((int) cameraPosition.zoom) {
				case 8:
					mCondense = 20;
					break;
				case 9:
					mCondense = 10;
					break;
				case 10:
					mCondense = 10;
					break;
				case 11:
					mCondense = 4;
					break;
				case 12:
					mCondense = 2;
					break;
				case 13:
					mCondense = 1;
					break;
				case 14:
					mCondense = 1;
					break;
				case 15:
					mCondense = 1;
					break;
				case 16:
					mCondense = 1;
					break;
				case 17:
					mCondense = 1;
					break;
				case 18:
					mCondense = 1;
					break;
				case 19:
					mCondense = 1;
					break;
				case 20:
					mCondense = 1;
					break;
				case 21:
					mCondense = 1;
					break;
				case 22:
					mCondense = 1;
					break;
				default:
					mCondense = 100;
					break;
			}

			updateDistanceMarker();
			updateLastKnownLocation();
		}
		mPrevZoom = zoom;
	}

	/**
	 * Hiding removes the distance markers from the map and nulls them, so showing them again adds
	 * them anew through updateDistanceMarker.
	 */
	void setShowMarkers(boolean showMarkers) {
		if (mShowMarkers != showMarkers) {
			mShowMarkers = showMarkers;
			if (showMarkers) {
				updateDistanceMarker();
			} else {
				removeMarkersFromMap();
			}
		}
	}

	public synchronized boolean getShowMarkers() {
		return mShowMarkers;
	}

	/**
	 * Adds each distance marker that is missing or belongs to another map, then shows it; with
	 * markers switched off it only hides those already made.
	 */
	private void updateDistanceMarker() {
		if (mGoogleMap != null) {
			if (mShowMarkers) {
				int i = 1;
				for (Item item : mMarkerItems) {
					if (item.marker == null) {
						item.marker = mGoogleMap.addMarker(item.option);
					} else {
						if (item.googleMap != mGoogleMap) {
							item.marker = mGoogleMap.addMarker(item.option);
						}
					}
					item.googleMap = mGoogleMap;
					// i % 1 is zero for every i, so this branch makes each marker visible.
					if (i % 1 == 0) {
						item.marker.setVisible(true);
					} else {
						item.marker.setVisible(false);
					}

					i++;
				}
			} else {
				for (Item item : mMarkerItems) {
					if (item.marker != null) {
						item.marker.setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Adds only Items with no marker yet; Items already on a map are left as they are.
	 */
	private void updateSegmentMarker() {
		if (mGoogleMap != null) {
			for (Item item : mSegmentMarkerItems) {
				if (item.marker == null) {
					item.marker = mGoogleMap.addMarker(item.option);
				}
			}
		}
	}

	/**
	 * Places the red marker on the newest cached location and moves it there on each later call;
	 * stops when that entry has no LatLng.
	 */
	private void updateEndMarker(GoogleMap googleMap) {
		if (mGoogleMap == null) {
			return;
		}
		if (mCachedLocations.size() > 0) {
			CachedLocation cachedLocation = mCachedLocations.get(mCachedLocations.size() - 1);
			if (cachedLocation.getLatLng() == null) {
				return;
			}
			if (mEndMarkerItem.marker == null) {
				mEndMarkerItem.option.position(cachedLocation.getLatLng());
				mEndMarkerItem.marker = googleMap.addMarker(mEndMarkerItem.option);
			} else {
				if (mEndMarkerItem.googleMap != googleMap) {
					mEndMarkerItem.marker = googleMap.addMarker(mEndMarkerItem.option);
				}
			}
			mEndMarkerItem.googleMap = googleMap;
			mEndMarkerItem.marker.setPosition(cachedLocation.getLatLng());
		}
	}

	/**
	 * Adds the green marker at the first cached location the first time it has a LatLng.
	 */
	private void updateStartMarker(GoogleMap googleMap) {
		if (mGoogleMap == null) {
			return;
		}
		// The start marker is placed only once, until clearPoints or a full redraw resets the flag. An entry
		// without a LatLng is skipped.
		if (!mIsStartMarkerSet) {
			if (mCachedLocations.size() > 0) {
				CachedLocation cachedLocation = mCachedLocations.get(0);
				if (cachedLocation.getLatLng() != null) {
					if (mStartMarkerItem.marker == null) {
						mStartMarkerItem.option.position(cachedLocation.getLatLng());
						mStartMarkerItem.marker = googleMap.addMarker(mStartMarkerItem.option);
					} else {
						if (mStartMarkerItem.googleMap != googleMap) {
							mStartMarkerItem.marker = googleMap.addMarker(mStartMarkerItem.option);
						}
					}

					mStartMarkerItem.googleMap = googleMap;
					mStartMarkerItem.marker.setPosition(cachedLocation.getLatLng());
					mIsStartMarkerSet = true;
				}
			}
		}
	}

	/**
	 * The marker is shown and moved to the location, rotated by its bearing, only while not
	 * recording; otherwise an existing marker is hidden.
	 */
	private void updateLastKnownLocation() {
		if (mGoogleMap != null) {
			if ((mRecordingState == RecordingState.NOTRECORDING) && (mLastKnownLocation != null)) {
				if (mLastKnownLocationItem.marker == null) {
					mLastKnownLocationItem.option.position(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
					mLastKnownLocationItem.option.rotation(mLastKnownLocation.getBearing());
					mLastKnownLocationItem.option.flat(true);
					mLastKnownLocationItem.marker = mGoogleMap.addMarker(mLastKnownLocationItem.option);
				} else {
					if (mLastKnownLocationItem.googleMap != mGoogleMap) {
						mLastKnownLocationItem.marker = mGoogleMap.addMarker(mLastKnownLocationItem.option);
					}
				}

				mLastKnownLocationItem.googleMap = mGoogleMap;
				mLastKnownLocationItem.marker.setVisible(true);
				mLastKnownLocationItem.marker.setFlat(true);
				mLastKnownLocationItem.marker.setAnchor(0.5f, 0.5f);
				mLastKnownLocationItem.marker.setPosition(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
				mLastKnownLocationItem.marker.setRotation(mLastKnownLocation.getBearing());
			} else {
				if (mLastKnownLocationItem.marker != null) {
					mLastKnownLocationItem.marker.setVisible(false);
				}
			}
		}
	}

	/**
	 * Called by the loader for the first waypoint row; the body does nothing.
	 */
	private void writeStartMarker(double lat, double lon) {
	}

	/**
	 * Takes only distance markers off the map; segment, start, end and location markers stay.
	 */
	private void removeMarkersFromMap() {
		for (Item item : mMarkerItems) {
			if (item.marker != null) {
				item.marker.remove();
				item.marker = null;
			}
		}
	}

	/**
	 * Called by the loader for the last waypoint row; the body does nothing.
	 */
	private void writeEndMarker(double latitude, double longitude) {
	}

}
