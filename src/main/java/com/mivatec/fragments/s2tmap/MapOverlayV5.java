/*
 * Draws a recorded track on a GoogleMap along with start, end, segment-boundary, distance and
 * current-location markers. Producers call addMatDbWaypoint, addSegmentSplit and the calculator's
 * onMarker callback, and these only offer items into bounded blocking queues. update() later
 * drains those queues into cached lists and turns the new entries into polylines and markers. A
 * TrackPath chosen from the track colour preference draws the path, and the whole map is redrawn
 * when it reports a state change or when force is set. Camera zoom sets a condense factor that
 * thins out distance markers; start() and stop() gate only the draining of segment markers.
 */
package com.mivatec.fragments.s2tmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.jalsarix.db.MatDbLapTimeItem;
import com.jalsarix.db.MatDbMarker;
import com.jalsarix.db.MatDbMarkerCalculator;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.global.types.UnitLength;
import com.mivatec.R;
import com.mivatec.fragments.s2tmap.maps.CachedLocation;
import com.mivatec.fragments.s2tmap.maps.TrackPath;
import com.mivatec.fragments.s2tmap.maps.TrackPathFactory;
import com.mivatec.sensor.util.PreferencesUtils;
import com.mivatec.utils.map.MatGoogleMapMarkerMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * This class acts like an overlay for a Google Maps MapView. It draws a path
 * from a list of given locations.
 * 
 */
public class MapOverlayV5 implements MatDbMarkerCalculator.IMatDbMarkerInterface {
	private static final String TAG = "MapOverlay";

	/**
	 * Only the initial capacity of the location cache, so long tracks need fewer regrowths; it is
	 * not a limit.
	 */
	private static final int INITIAL_LOCATIONS_SIZE = 50000;

	private final Context mContext;

	private final List<CachedLocation> mCachedLocations;

	/**
	 * Holds locations from addMatDbWaypoint and addSegmentSplit until update() drains them; the
	 * queue is fair and bounded at 5000, and offer() returns false without adding once it is full.
	 */
	private final BlockingQueue<CachedLocation> mPendingLocations;

	private final List<MatDbMarker> mCachedMarker;

	/**
	 * Filled by onMarker and drained into mCachedMarker by makeDistanceMarker.
	 */
	private final BlockingQueue<MatDbMarker> mPendingMarker;

	/**
	 * One Item per distance marker, built once from mCachedMarker; its visibility follows
	 * mShowMarkers and mCondense.
	 */
	private ArrayList<Item> mMarkerItems;

	private final List<MatDbMarker> mCachedSegmentMarker;

	/**
	 * Segment start and end markers queued by addSegmentSplit, drained only while started.
	 */
	private final BlockingQueue<MatDbMarker> mPendingSegmentMarker;

	private ArrayList<Item> mSegmentMarkerItems;

	private MatDbMarkerCalculator mMatDbMarkerCalculatorRecordingWorkout;

	private TrackPath mTrackPath;

	/**
	 * Set by updateLastKnownLocation(map, location) and cleared by clearLastKnownLocation(); while
	 * false, the location marker is hidden.
	 */
	private boolean mDrawLastKnownLocationSet;

	private Location mLastKnownLocation;

	private ArrayList<Polyline> mPaths;
	private ArrayList<Polyline> mBackgroundPaths;

	private Item mStartMarkerItem;

	private Item mEndMarkerItem;

	private Item mLastKnownLocationItem;

	/**
	 * Keeps updateStartMarker from moving the start marker once it is placed.
	 */
	private boolean mIsStartMarkerSet;

	/**
	 * Integer zoom from the previous camera change, so marker visibility is recomputed only when
	 * the whole level changes.
	 */
	private int mPrevZoom;

	private GoogleMap mGoogleMap;

	private String mTrackColorMode = "FIXED";

	private boolean mShowMarkers;

	/**
	 * Only every mCondense-th distance marker is visible; 1 shows them all.
	 */
	private int mCondense;

	private volatile boolean mStarted;

	private UnitLength mUnitLength;

	public static final float WAYPOINT_X_ANCHOR = 0.27083334f;

	public MapOverlayV5(Context context) {
		mPaths = new ArrayList<Polyline>();
		mBackgroundPaths = new ArrayList<Polyline>();
		mShowMarkers = true;
		mCondense = 1;

		mUnitLength = UnitLength.METRIC;

		mContext = context;
		// change of track colour?
		PreferenceManager.getDefaultSharedPreferences(mContext)
				.registerOnSharedPreferenceChangeListener(
						sharedPreferenceChangeListener);
		// Calling the listener directly creates mTrackPath before setSpeedSlowSteady,
		// setSpeedSteadyFast or update dereference it.
		sharedPreferenceChangeListener.onSharedPreferenceChanged(null, null);

		mCachedLocations = new ArrayList<CachedLocation>(INITIAL_LOCATIONS_SIZE);
		mPendingLocations = new ArrayBlockingQueue<CachedLocation>(5000, true);

		mCachedMarker = new ArrayList<MatDbMarker>(3000);
		mPendingMarker = new ArrayBlockingQueue<MatDbMarker>(3000, true);

		mMarkerItems = new ArrayList<MapOverlayV5.Item>(3000);

		mCachedSegmentMarker = new ArrayList<MatDbMarker>(3000);
		mPendingSegmentMarker = new ArrayBlockingQueue<MatDbMarker>(3000, true);

		mSegmentMarkerItems = new ArrayList<MapOverlayV5.Item>(3000);

		// The calculator gets this overlay as its listener, so its onMarker callbacks feed
		// mPendingMarker.
		mMatDbMarkerCalculatorRecordingWorkout = new MatDbMarkerCalculator(
				this, MatDbMarkerCalculator.Type.MARKER);
	}

	/**
	 * With mGoogleMap null, update and the marker methods return early until onMapReady supplies a
	 * map; all cached data and marker items are discarded.
	 */
	public void onDestroyView() {
		mGoogleMap = null;

		mCachedLocations.clear();
		mPendingLocations.clear();

		mPendingSegmentMarker.clear();
		mCachedSegmentMarker.clear();

		mPendingMarker.clear();
		mCachedMarker.clear();

		mMarkerItems.clear();
		mSegmentMarkerItems.clear();
	}

	/**************************
	 * * PREFERENCES * *
	 **************************/

	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			/*
			 * A null key (e.g. the direct call from the constructor) reloads
			 * the track colour mode.
			 */
			if (key == null
					|| key.equals(PreferencesUtils.getKey(mContext,
							R.string.track_color_mode_key))) {
				mTrackColorMode = PreferencesUtils
						.getString(mContext, R.string.track_color_mode_key,
								"FIXED");
				// Each change of the mode replaces the TrackPath instance with a new one from the
				// factory.
				mTrackPath = TrackPathFactory.getTrackPath(mContext,
						mTrackColorMode);
			}
		}
	};

	public void setSpeedSlowSteady(double speedSlowSteady) {
		mTrackPath.setSpeedSlowSteady(speedSlowSteady);
	}

	public void setSpeedSteadyFast(double speedSteadyFast) {
		mTrackPath.setSpeedSteadyFast(speedSteadyFast);
	}

	/**************************
	 * * END PREFERENCES * *
	 **************************/

	public void start() {
		// Repeated calls have no effect; the flag is read only by makeSegmentMarker.
		if (mStarted)
			return;
		mStarted = true;

	}

	public void stop() {
		if (!mStarted)
			return;
		mStarted = false;
	}

	public void onMapReady(GoogleMap googleMap) {
		// The start, end and location marker items are rebuilt only when a different map instance
		// arrives; the same map keeps the existing items and their markers.
		if (googleMap != mGoogleMap) {
			mEndMarkerItem = new Item(new MarkerOptions().icon(
					BitmapDescriptorFactory
							.fromResource(R.drawable.ic_map_cursor_red_18))
					.anchor(0.5f, 0.5f));
			mStartMarkerItem = new Item(new MarkerOptions().icon(
					BitmapDescriptorFactory
							.fromResource(R.drawable.ic_map_cursor_green_18))
					.anchor(0.5f, 0.5f));

			mLastKnownLocationItem = new Item(
					new MarkerOptions().icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.ic_map_locationmarker_18))
							.anchor(0.5f, 0.5f).zIndex(1));
		}
		mGoogleMap = googleMap;
	}

	@Override
	public void onMarker(MatDbMarker marker) {
		// Only queued here; the map marker is made later in makeDistanceMarker during update().
		mPendingMarker.offer(marker);
	}

	@Override
	public void onLapTimeItem(MatDbLapTimeItem item) {

	}

	public void addMatDbWaypoint(MatDbWaypoint waypoint) {
		// The waypoint goes both to the path queue and to the calculator, which may emit distance
		// markers through onMarker.
		mPendingLocations.offer(new CachedLocation(waypoint));

		mMatDbMarkerCalculatorRecordingWorkout.onWaypoint(waypoint.getLat(),
				waypoint.getLon(), waypoint.getAltitude(), waypoint.getSpeed(),
				waypoint.getDistance(), waypoint.getTimeRelative(),
				waypoint.getSegment(), waypoint.getId(), false);
	}

	public void addSegmentSplit(MatDbWaypoint last, MatDbWaypoint first) {
		if (last != null) {
			// Queued as a break between segments; the start and end marker code skips any cached
			// entry whose getLatLng() is null.
			mPendingLocations.offer(new CachedLocation());
		}
		if (last != null) {
			MatDbMarker end = new MatDbMarker();
			end.setLat(last.getLat());
			end.setLon(last.getLon());
			// marker type 2: segment end
			end.setMarkertype(2);
			mPendingSegmentMarker.offer(end);
		}

		if (first != null) {
			MatDbMarker start = new MatDbMarker();
			start.setLat(first.getLat());
			start.setLon(first.getLon());
			// marker type 1: segment start
			start.setMarkertype(1);
			mPendingSegmentMarker.offer(start);
		}
	}

	/**
	 * Unlike onDestroyView, this keeps the map and the marker item lists but resets the
	 * calculator, so distance markers are counted again from the start.
	 */
	public void clearPoints() {
		mCachedLocations.clear();
		mPendingLocations.clear();

		mPendingSegmentMarker.clear();
		mCachedSegmentMarker.clear();

		mPendingMarker.clear();
		mCachedMarker.clear();

		mMatDbMarkerCalculatorRecordingWorkout.reset();

		// The next update then places the start marker at the new first location.
		mIsStartMarkerSet = false;
	}

	public void update(boolean force) {
		if (mGoogleMap == null)
			return;

		// drainTo appends the pending locations in queue order and returns how many, so the new
		// ones are the last size entries of the cache.
		int size = mPendingLocations.drainTo(mCachedLocations);

		// mGoogleMap.clear() removes every marker, so all Marker handles are nulled to make the
		// update methods add fresh ones; the path is rebuilt from index 0.
		if (mTrackPath.updateState() || force) {
			mGoogleMap.clear();
			for (Item item : mMarkerItems) {
				item.marker = null;
			}
			for (Item item : mSegmentMarkerItems) {
				item.marker = null;
			}
			mPaths.clear();
			mBackgroundPaths.clear();
			mTrackPath.updatePath(mGoogleMap, mPaths, mBackgroundPaths, 0,
					mCachedLocations);
			mEndMarkerItem.marker = null;
			mStartMarkerItem.marker = null;
			mIsStartMarkerSet = false;
			mLastKnownLocationItem.marker = null;
			updateEndMarker();
		} else {
			if (size != 0) {
				// For example, a cache of 100 plus 5 drained gives size 105 and start 100, so only
				// entries 100 to 104 are added to the path.
				int start = mCachedLocations.size() - size;
				mTrackPath.updatePath(mGoogleMap, mPaths, mBackgroundPaths,
						start, mCachedLocations);
				updateEndMarker();
			}
		}

		// These run on every update, even with no new locations, so markers cleared above are
		// added again and queued markers are processed.
		updateStartMarker();
		updateDistanceMarker();
		updateLastKnownLocation();

		makeSegmentMarker();
		makeDistanceMarker();
	}

	public void onCameraChange(GoogleMap googleMap, CameraPosition position) {
		// The zoom is truncated, so 12.7 becomes level 12 and a condense of 2.
		int zoom = (int) position.zoom;
		if (mPrevZoom != zoom) {
			int zoomLevel = (int) position.zoom;
			switch (zoomLevel) {
			case 8:
				mCondense = 20;
				break;
			case 9:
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
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				mCondense = 1;
				break;
			default:
				// Any other level, such as zoom 5, shows only every 100th distance marker.
				mCondense = 100;
				break;
			}
			updateDistanceMarker();
			updateLastKnownLocation();
		}
		mPrevZoom = zoom;
	}

	public void setShowMarkers(boolean show) {
		// With no map, the request is ignored and mShowMarkers keeps its old value.
		if (mGoogleMap == null) {
			return;
		}
		if (mShowMarkers != show) {
			mShowMarkers = show;

			if (show) {
				updateDistanceMarker();
			} else {
				// Markers are removed and their handles nulled, so showing them again adds new
				// ones in updateDistanceMarker.
				removeMarkersFromMap();
			}
		}
	}

	public boolean getShowMarkers() {
		return mShowMarkers;
	}

	public void setUnitLength(UnitLength unit) {
		mUnitLength = unit;
		// Labels of markers already built keep the unit they were made with, because each Item is
		// created once in makeDistanceMarker.
		mMatDbMarkerCalculatorRecordingWorkout.setUnit(unit);
	}

	public void updateLastKnownLocation(GoogleMap map, Location location) {
		mLastKnownLocation = location;
		mDrawLastKnownLocationSet = true;
		updateLastKnownLocation();
	}

	public void clearLastKnownLocation() {
		mDrawLastKnownLocationSet = false;
	}

	/**
	 * Pairs the options a marker is made from with its live Marker and the map it was added to, so
	 * the marker can be re-added after its handle is cleared or when the map instance changes.
	 */
	private static class Item {
		public MarkerOptions option;
		public Marker marker;
		public GoogleMap googleMap;

		public Item(MarkerOptions option) {
			this.option = option;
		}
	}

	private void updateDistanceMarker() {
		if (mGoogleMap == null)
			return;

		if (mShowMarkers) {
			// The count starts at 1, so with mCondense 4 the 4th, 8th and 12th markers are visible
			// and the others hidden.
			int i = 1;
			for (Item item : mMarkerItems) {
				if (item.marker == null) {
					item.marker = mGoogleMap.addMarker(item.option);
				} else {
					// A marker that belongs to an earlier map is added again to the current one.
					if (item.googleMap != mGoogleMap) {
						item.marker = mGoogleMap.addMarker(item.option);
					}
				}
				item.googleMap = mGoogleMap;
				if (i % mCondense == 0) {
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

	/**
	 * Adds only items that have no marker yet; segment markers have no visibility rule.
	 */
	private void updateSegmentMarker() {
		if (mGoogleMap == null)
			return;

		for (Item item : mSegmentMarkerItems) {
			if (item.marker == null) {
				item.marker = mGoogleMap.addMarker(item.option);
			}
		}
	}

	private void updateEndMarker() {
		if (mGoogleMap == null)
			return;

		if (mCachedLocations.size() > 0) {
			CachedLocation last = mCachedLocations.get(mCachedLocations.size() - 1);
			// A break entry from addSegmentSplit leaves the end marker where it was.
			if (last.getLatLng() == null)
				return;
			if (mEndMarkerItem.marker == null) {
				mEndMarkerItem.option.position(last.getLatLng());
				mEndMarkerItem.marker = mGoogleMap.addMarker(mEndMarkerItem.option);
			} else {
				if (mEndMarkerItem.googleMap != mGoogleMap) {
					mEndMarkerItem.marker = mGoogleMap.addMarker(mEndMarkerItem.option);
				}
			}
			mEndMarkerItem.googleMap = mGoogleMap;
			// Each call moves the end marker to the newest cached location.
			mEndMarkerItem.marker.setPosition(last.getLatLng());
		}
	}

	private void updateStartMarker() {
		if (mGoogleMap == null)
			return;

		// The start marker is placed once per track. clearPoints() and a map clear in update()
		// reset the flag.
		if (!mIsStartMarkerSet) {
			if (mCachedLocations.size() > 0) {
				CachedLocation first = mCachedLocations.get(0);
				if (first.getLatLng() != null) {
					if (mStartMarkerItem.marker == null) {

						mStartMarkerItem.option.position(first.getLatLng());
						mStartMarkerItem.marker = mGoogleMap.addMarker(mStartMarkerItem.option);
					} else {
						if (mStartMarkerItem.googleMap != mGoogleMap) {
							mStartMarkerItem.marker = mGoogleMap.addMarker(mStartMarkerItem.option);
						}
					}
					mStartMarkerItem.googleMap = mGoogleMap;
					mStartMarkerItem.marker.setPosition(first.getLatLng());
					mIsStartMarkerSet = true;
				}
			}
		}
	}

	private void updateLastKnownLocation() {
		if (mGoogleMap == null)
			return;

		if (mDrawLastKnownLocationSet && mLastKnownLocation != null) {
			if (mLastKnownLocationItem.marker == null) {

				mLastKnownLocationItem.option.position(new LatLng(mLastKnownLocation.getLatitude(),
						mLastKnownLocation.getLongitude()));
				// The bearing rotates the flat marker, which lies on the map surface.
				mLastKnownLocationItem.option.rotation(mLastKnownLocation.getBearing());
				mLastKnownLocationItem.option.flat(true);
				mLastKnownLocationItem.marker = mGoogleMap
						.addMarker(mLastKnownLocationItem.option);

			} else {
				if (mLastKnownLocationItem.googleMap != mGoogleMap) {
					mLastKnownLocationItem.marker = mGoogleMap
							.addMarker(mLastKnownLocationItem.option);
				}
			}
			mLastKnownLocationItem.googleMap = mGoogleMap;

			// Visibility is reset each time because the marker may have been hidden by the else
			// branch below.
			mLastKnownLocationItem.marker.setVisible(true);
			mLastKnownLocationItem.marker.setFlat(true);
			mLastKnownLocationItem.marker.setAnchor(0.5f, 0.5f);
			mLastKnownLocationItem.marker.setPosition(new LatLng(mLastKnownLocation.getLatitude(),
					mLastKnownLocation.getLongitude()));
			mLastKnownLocationItem.marker.setRotation(mLastKnownLocation.getBearing());

		} else if (mLastKnownLocationItem.marker != null) {
			// Hidden rather than removed, so the same Marker can be shown again.
			mLastKnownLocationItem.marker.setVisible(false);
		}
	}

	private void removeMarkersFromMap() {
		// Only distance markers are removed; segment, start, end and location markers stay.
		for (Item item : mMarkerItems) {
			if (item.marker != null) {
				item.marker.remove();
				item.marker = null;
			}
		}
	}

	private void makeSegmentMarker() {
		int segmentMarkerSize = mCachedSegmentMarker.size();
		// The size is read before draining so the loop visits only the entries added by this
		// drain. While stopped nothing is drained, so pending markers wait for the next call.
		int size = mStarted ? mPendingSegmentMarker.drainTo(mCachedSegmentMarker) : 0;
		if (size != 0) {
			// For example, a cache of 10 with 3 drained makes i run from 10 to 12.
			for (int i = segmentMarkerSize; i < segmentMarkerSize + size; i++) {
				MatDbMarker markerDb = mCachedSegmentMarker.get(i);
				Item item = null;
				// Types 1 and 2 come from addSegmentSplit; any other type creates no item.
				if (markerDb.getMarkertype() == 1) {
					MarkerOptions markerOptions = MatGoogleMapMarkerMaker
							.makeCursorMarker(mContext, markerDb.getLat(),
									markerDb.getLon(), "",
									R.drawable.ic_map_cursor_green_10, 0);
					item = new Item(markerOptions);
					mSegmentMarkerItems.add(item);
				} else if (markerDb.getMarkertype() == 2) {
					MarkerOptions markerOptions = MatGoogleMapMarkerMaker
							.makeCursorMarker(mContext, markerDb.getLat(),
									markerDb.getLon(), "",
									R.drawable.ic_map_cursor_red_10, 0);
					item = new Item(markerOptions);
					mSegmentMarkerItems.add(item);
				}

				// i is an absolute index, so every 20th cached entry pushes pending items to the
				// map mid-loop; the call after the loop covers the rest.
				if (i % 20 == 0) {
					updateSegmentMarker();
				}
			}
		}
		updateSegmentMarker();
	}

	private void makeDistanceMarker() {
		int segmentMarkerSize = mCachedMarker.size();
		// Unlike segment markers, distance markers are drained whether or not the overlay is
		// started.
		int size = mPendingMarker.drainTo(mCachedMarker);
		if (size != 0) {
			for (int i = segmentMarkerSize; i < segmentMarkerSize + size; i++) {
				MatDbMarker marker = mCachedMarker.get(i);
				Item item;
				// Metric truncates kilometres, so 2900 m is labelled "2"; imperial rounds miles,
				// so 2400 m (about 1.49 mi) gives "1" and 2500 m (about 1.55 mi) gives "2".
				if (mUnitLength == UnitLength.METRIC) {
					MarkerOptions markerOptions = MatGoogleMapMarkerMaker
							.makeCursorMarker(mContext, marker.getLat(),
									marker.getLon(),
									"" + (int) (marker.getDistance() / 1000.0),
									R.drawable.ic_map_cursor_blue_18,
									2);
					item = new Item(markerOptions);
				} else {
					item = new Item(
							MatGoogleMapMarkerMaker
									.makeCursorMarker(
											mContext,
											marker.getLat(),
											marker.getLon(),
											""
													+ (int) Math.round(marker
															.getDistance() / (1609.344)),
											R.drawable.ic_map_cursor_blue_18,
											2));
				}
				mMarkerItems.add(item);
				// Every 100th absolute index adds pending distance markers to the map before the
				// loop ends.
				if (i % 100 == 0) {
					updateDistanceMarker();
				}
			}
		}

		updateDistanceMarker();
	}
}
