/*
 * Draws a recorded track on a GoogleMap. Waypoints and segment splits arrive through
 * addMatDbWaypoint and addSegmentSplit into bounded pending queues, and update drains them into
 * cached lists, extends or redraws the lines through a TrackPath, and places start, end and
 * last-known-location markers. Each waypoint also goes to a MatDbMarkerCalculator, whose distance
 * markers come back through onMarker. Distance and segment markers are built on a HandlerThread
 * that runs between start and stop, then added to the map on the UI thread. onMapReady must run
 * before update draws anything, and each cached list is drained or cleared under its own lock.
 */
package com.mivatec.fragments.s2tmap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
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
 * Class that overlays the current track data
 */
public class MapOverlay implements MatDbMarkerCalculator.IMatDbMarkerInterface {

    private static final String TAG = "MapOverlay";

    /**
     * Initial capacity of the cached location list; one tenth of it, 5000, bounds the pending
     * location queue.
     */
    private static final int INITIAL_LOCATIONS_SIZE = 50000;
    public static final float WAYPOINT_X_ANCHOR=0.27083334f;

    private final Context mContext;

    private boolean mDrawLastKnownLocationSet;
    private GoogleMap mGoogleMap;
    private Location mLastKnownLocation;

    /**
     * Filled by addMatDbWaypoint and addSegmentSplit and drained into mCachedLocations by update;
     * both are cleared together under the mCachedLocations lock.
     */
    private final BlockingQueue<CachedLocation> mPendingLocations;
    private final List<CachedLocation> mCachedLocations;
    /**
     * True once the start marker is placed; clearPoints and a full redraw reset it so
     * updateStartMarker places it again.
     */
    private boolean mIsStartMarkerSet;

    /**
     * volatile so that a write in start() or stop() is seen at once by every thread.
     */
    private volatile boolean mStarted;

    /**
     * Each Item keeps its options, so its marker can be added again after map.clear or on a new
     * map instance.
     */
    private Item mStartMarkerItem;
    private Item mEndMarkerItem;
    private Item mLastKnownLocationItem;

    private TrackPath mTrackPath;
    private String mTrackColorMode;
    private boolean mShowMarkers;
    /**
     * Integer zoom of the last camera change; marker thinning is recomputed only when it changes.
     */
    private int mPrevZoom;
    /**
     * Only every mCondense-th distance marker is visible; 1 shows them all.
     */
    private int mCondense;

    private UnitLength mUnitLength;

    // Computes distance markers from the recorded waypoints.
    private MatDbMarkerCalculator mMatDbMarkerCalculatorRecordingWorkout;

    private final SharedPreferences.OnSharedPreferenceChangeListener
            sharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {
                    // A null key, as in the call from the constructor, always reloads; otherwise
                    // only a change of the track color mode rebuilds the path.
                    if (key == null
                            || key.equals(
                            PreferencesUtils.getKey(
                                    mContext, R.string.track_color_mode_key))) {
                        mTrackColorMode = PreferencesUtils.getString(mContext,
                                R.string.track_color_mode_key, "FIXED");
                        // The path is replaced rather than changed in place, so the next update
                        // draws with the path type for the new mode.
                        mTrackPath = TrackPathFactory.getTrackPath(mContext, mTrackColorMode);
                    }
                }
            };

    /**
     * Posts marker building to mHandlerThread; null while stopped.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Distance marker Items; the list object is also the lock shared by the UI thread, the handler
     * thread and onMarker.
     */
    private ArrayList<Item> mMarkerItems;
    /**
     * Filled by onMarker and drained into mCachedMarker on the handler thread by
     * makeDistanceMarker.
     */
    private final BlockingQueue<MatDbMarker> mPendingMarker;
    private final List<MatDbMarker> mCachedMarker;
    /**
     * Holds split markers from addSegmentSplit: type 1 for the first point of a new segment, type
     * 2 for the last point of the previous one.
     */
    private final BlockingQueue<MatDbMarker> mPendingSegmentMarker;
    private final List<MatDbMarker> mCachedSegmentMarker;
    private ArrayList<Item> mSegmentMarkerItems;

    public MapOverlay(Context context) {
        mContext = context;
        mCondense = 1;
        mTrackColorMode = "FIXED";
        mUnitLength=UnitLength.METRIC;
        mShowMarkers=true;

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        // Calling the listener with a null key sets mTrackColorMode and mTrackPath now, so the
        // speed setters and update can use mTrackPath right after construction.
        sharedPreferenceChangeListener.onSharedPreferenceChanged(null, null);

        mCachedLocations = new ArrayList<CachedLocation>(INITIAL_LOCATIONS_SIZE);
        // Bounded to 5000 with fair ordering; offer gives up instead of waiting when it is full,
        // so update has to drain it often enough.
        mPendingLocations =
                new ArrayBlockingQueue<CachedLocation>(INITIAL_LOCATIONS_SIZE / 10, true);

        mCachedMarker = new ArrayList<MatDbMarker>(3000);
        // Each marker queue and list starts at 3000 entries; the queues cannot grow past that, the
        // lists can.
        mPendingMarker = new ArrayBlockingQueue<MatDbMarker>(3000, true);
        mMarkerItems = new ArrayList<Item>(3000);
        mCachedSegmentMarker = new ArrayList<MatDbMarker>(3000);
        mPendingSegmentMarker = new ArrayBlockingQueue<MatDbMarker>(3000, true);
        mSegmentMarkerItems = new ArrayList<Item>(3000);

        // Passing this overlay as listener makes the calculator's markers arrive through onMarker.
        mMatDbMarkerCalculatorRecordingWorkout =
                new MatDbMarkerCalculator(this, MatDbMarkerCalculator.Type.MARKER);

    }

    /** Cleans up state when the map view is destroyed. */
    public void onDestroyView() {
        // With mGoogleMap null, update and the marker helpers return early until onMapReady
        // supplies a map again.
        mGoogleMap = null;
        synchronized (mCachedLocations) {
            mCachedLocations.clear();
            mPendingLocations.clear();
        }
        synchronized (mCachedSegmentMarker) {
            mPendingSegmentMarker.clear();
            mCachedSegmentMarker.clear();
        }
        synchronized (mCachedMarker) {
            mPendingMarker.clear();
            mCachedMarker.clear();
        }
        mMarkerItems.clear();
        mSegmentMarkerItems.clear();
    }

    public void setSpeedSlowSteady(double speedSlowSteady) {
        // Relies on mTrackPath, which the constructor always sets.
        mTrackPath.setSpeedSlowSteady(speedSlowSteady);
    }

    public void setSpeedSteadyFast(double speedSteadyFast) {
        mTrackPath.setSpeedSteadyFast(speedSteadyFast);
    }

    public void start() {
        // Repeated start calls keep the running thread instead of creating a second one.
        if (mStarted) {
          return;
        }
        mStarted = true;

        // Start a new handler thread every time when starts.
        mHandlerThread = new HandlerThread("MapOverlayThread");
        mHandlerThread.start();
        // The Handler is bound to the new thread's looper, so tasks from runInHandlerThread run
        // off the UI thread.
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Stops the handler thread used for building markers.
     */
    public void stop() {
        if (!mStarted) {
          return;
        }

        mStarted = false;

        if (mHandlerThread != null) {
            // Quitting the looper drops tasks still queued; their markers stay in the pending
            // queues until a later update posts new work after start.
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
        }
        mHandler = null;
    }

    public void onMapReady(GoogleMap googleMap) {
        // Items are recreated only for a different map instance; their markers start null, so the
        // update helpers add them to the new map.
        if(googleMap != mGoogleMap){
        mEndMarkerItem =
                new Item(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_cursor_red_18)).anchor(0.5F, 0.5F));
        mStartMarkerItem =
                new Item(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_cursor_green_18)).anchor(0.5F, 0.5F));
        mLastKnownLocationItem =
                new Item(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_locationmarker_18)).anchor(0.5F, 0.5F).zIndex(1.0f));
        }
        // Setting mGoogleMap lets update draw; until then it returns at once.
        mGoogleMap = googleMap;
    }

    @Override
    public void onMarker(MatDbMarker marker) {
        synchronized (mMarkerItems) {
            // offer never blocks the caller; when 3000 markers are already pending the marker is
            // not queued.
            mPendingMarker.offer(marker);
        }
    }

    @Override
    public void onLapTimeItem(MatDbLapTimeItem lapTimeItem){
    }


    /**
     * Queues a waypoint for drawing and passes it to the marker calculator.
     *
     * @param w the waypoint to add
     */
    public void addMatDbWaypoint(MatDbWaypoint w) {
        // Stays queued until the next update drains it; if 5000 points are already pending the
        // point is not queued.
        mPendingLocations.offer(new CachedLocation(w));
        // The calculator sees the waypoint even when it could not be queued, so distance markers
        // depend only on this call.
        mMatDbMarkerCalculatorRecordingWorkout.onWaypoint(w.getLat(), w.getLon(), w.getAltitude(), w.getSpeed(), w.getDistance(), w.getTimeRelative(),w.getSegment(),w.getId(), false);
    }

    /**
     * Queues a segment break and the end/start markers of the split.
     *
     * @param oldpoint last point of the previous segment
     * @param newpoint first point of the new segment
     */
    public void addSegmentSplit(MatDbWaypoint oldpoint, MatDbWaypoint newpoint) {
        // A previous segment gets an argument-less CachedLocation as break entry; updateEndMarker
        // does not move the end marker while the last cached entry has no LatLng.
        if (oldpoint != null) {
            mPendingLocations.offer(new CachedLocation());
        }
        if (oldpoint != null) {
            MatDbMarker oldmarker = new MatDbMarker();
            oldmarker.setLat(oldpoint.getLat());
            oldmarker.setLon(oldpoint.getLon());
            // Type 2 becomes a red cursor in makeSegmentMarker.
            oldmarker.setMarkertype(2);
            mPendingSegmentMarker.offer(oldmarker);
        }
        if (newpoint != null) {
            MatDbMarker newmarker = new MatDbMarker();
            newmarker.setLat(newpoint.getLat());
            newmarker.setLon(newpoint.getLon());
            // Type 1 becomes a green cursor in makeSegmentMarker.
            newmarker.setMarkertype(1);
            mPendingSegmentMarker.offer(newmarker);
        }
    }

    /**
     * Clears all cached points and markers.
     */
    public void clearPoints() {
        synchronized (mCachedLocations) {
            mCachedLocations.clear();
            mPendingLocations.clear();
        }
        synchronized (mCachedSegmentMarker) {
            mPendingSegmentMarker.clear();
            mCachedSegmentMarker.clear();
        }
        synchronized (mCachedMarker) {
            mPendingMarker.clear();
            mCachedMarker.clear();
        }
        // The calculator is reset along with the points, and the start marker is placed again from
        // the first point cached afterwards.
        mMatDbMarkerCalculatorRecordingWorkout.reset();
        mIsStartMarkerSet = false;
    }

    /**
     * Syncs recorded points from the pending list, then updates the path shown in the map.
     *
     * @param map the map object
     * @param trackLines lines contain track info. It will be modified
     * @param segmentLines lines between segments. It will be modified
     * @param forceRedraw whether the full track needs to be redrawn
     */
    public void update(GoogleMap map, ArrayList<Polyline> trackLines, ArrayList<Polyline> segmentLines, boolean forceRedraw) {
        // Nothing is drawn before onMapReady; pending points stay queued for a later call.
        if (mGoogleMap == null) {
            return;
        }
        int newLocations = 0;
        synchronized (mCachedLocations) {
            // Draining under the cache lock keeps clearPoints and onDestroyView from clearing the
            // lists midway.
            newLocations = mPendingLocations.drainTo(mCachedLocations);
            if (mTrackPath.updateState() || forceRedraw) {
                // map.clear removes every marker and line, so the Item marker references are
                // nulled below and the helpers add them again.
                map.clear();
                synchronized (mMarkerItems) {
                    for (Item d : mMarkerItems) {
                        d.marker = null;
                    }
                }

                trackLines.clear();
                segmentLines.clear();

                // A full redraw starts at index 0 over every cached location.
                mTrackPath.updatePath(
                        map, trackLines,segmentLines, 0 /* startIndex */, mCachedLocations);
                mEndMarkerItem.marker = null;
                synchronized (mSegmentMarkerItems) {
                    for (Item d : mSegmentMarkerItems) {
                        d.marker = null;
                    }
                }

                // Resetting mIsStartMarkerSet makes updateStartMarker place the start marker again
                // after the clear.
                mStartMarkerItem.marker = null;
                mIsStartMarkerSet = false;
                mLastKnownLocationItem.marker = null;

                updateEndMarker(map);

            } else if (newLocations != 0) {
                // Only newly drained points are drawn: with 120 cached after draining 20, drawing
                // starts at index 100.
                int startIndex = mCachedLocations.size() - newLocations;

                mTrackPath.updatePath(map, trackLines,segmentLines, startIndex, mCachedLocations);

                updateEndMarker(map);

            }
        }
        // The map passed in becomes the current one, which the handler thread tasks use when they
        // post marker updates.
        mGoogleMap = map;
        updateStartMarker(map);
        updateDistanceMarker(map);
        updateLastKnownLocation(map);
        // These two post to the handler thread and do nothing while stopped; their markers then
        // wait in the pending queues.
        makeSegmentMarker();
        makeDistanceMarker();
    }

    /**
     * Recalculate display when the map camera position is changed.
     */
    public void onCameraChange(GoogleMap map, CameraPosition position) {
        // The cast truncates, so zoom 11.7 counts as 11.
        int zoom = (int) position.zoom;
        if (mPrevZoom != zoom) {
            // Show only every n-th distance marker, depending on the zoom level
            switch ((int) position.zoom) {
                case 8:
                    mCondense = 20;
                    break;
                case 9:
                case 10:
                    mCondense = 10;
                    break;
                case 11:
                    // At zoom 11 the 4th, 8th, 12th and further markers stay visible, counted from
                    // 1 in updateDistanceMarker.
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
                // Zooms below 8 or above 22 keep only every 100th marker.
                default:
                    mCondense = 100;
            }
            updateDistanceMarker(map);
            updateLastKnownLocation(map);
        }
        mPrevZoom = zoom;
    }

    public void setShowMarkers(GoogleMap map, boolean show) {
        if (map == null) {
            // it's not ready.
            return;
        }
        // Only a change acts: showing adds markers through updateDistanceMarker, hiding removes
        // them and nulls their references so they can be added again later.
        if (mShowMarkers != show) {
            mShowMarkers = show;
            if(show) updateDistanceMarker(map);
            else removeMarkersFromMap();
        }
    }

    public boolean getShowMarkers(){
        return mShowMarkers;
    }

    /**
     * Set resource unit length metric or imperial
     *
     * @param unitlength the unit used for the distance markers
     */
    public void setUnitLength(UnitLength unitlength) {
        mUnitLength = unitlength;
        // The calculator gets the same unit; labels already built in makeDistanceMarker keep the
        // unit they were made with.
        mMatDbMarkerCalculatorRecordingWorkout.setUnit(mUnitLength);

    }

    public void updateLastKnownLocation(GoogleMap googleMap, Location lastKnownLocation) {
        mLastKnownLocation = lastKnownLocation;
        // The flag makes updateLastKnownLocation draw the marker.
        mDrawLastKnownLocationSet = true;
        updateLastKnownLocation(googleMap);
    }

    public void clearLastKnownLocation() {
        // Only the flag is cleared; the marker is hidden at the next update or zoom change.
        mDrawLastKnownLocationSet = false;
    }

    /**
     * Adds the distance markers to the map on the UI thread and shows every n-th of them, or
     * hides them all when markers are switched off.
     *
     * @param map the map object
     */
    private void updateDistanceMarker(final GoogleMap map) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            // Runs on the UI thread because map markers may only be changed there, while this may
            // be called from the handler thread.
            public void run() {
                if (map != null) {
                    if (mShowMarkers) {
                        synchronized (mMarkerItems) {
                            int i = 1;
                            for (Item d : mMarkerItems) {
                                if (d.marker == null) {
                                    d.marker = map.addMarker(d.option);
                                } else if(d.googleMap!=map) {
                                    d.marker = map.addMarker(d.option);
                                }
                                d.googleMap=map;
                                // Visibility follows the 1-based position: with mCondense 2 the
                                // 2nd, 4th and 6th markers show; with 1 every marker shows.
                                if (i % mCondense == 0) {
                                    d.marker.setVisible(true);
                                } else {
                                    d.marker.setVisible(false);
                                }
                                i++;
                            }
                        }
                    } else {
                        // With markers switched off, existing ones are hidden and Items without a
                        // marker are not added.
                        synchronized (mMarkerItems) {
                            for (Item d : mMarkerItems) {
                                if (d.marker != null) d.marker.setVisible(false);
                            }
                        }
                    }
                }
            }
        });
    }

    private void updateSegmentMarker(final GoogleMap map) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (map != null) {
                    synchronized (mSegmentMarkerItems) {
                        for (Item d : mSegmentMarkerItems) {
                            // Only Items without a marker are added, which after map.clear in
                            // update is every one of them.
                            if (d.marker == null) {
                                d.marker = map.addMarker(d.option);
                            }
                        }
                    }
                }
            }
        });
    }

    private void updateEndMarker(GoogleMap map) {
        if (mGoogleMap == null) {
            return;
        }
        // The last cached location is the current end of the track.
        if (mCachedLocations.size() > 0) {
            CachedLocation lastPoint = mCachedLocations.get(mCachedLocations.size() - 1);
            if (lastPoint.getLatLng() == null) {
                return;
            }
            if (mEndMarkerItem.marker == null) {
                mEndMarkerItem.option.position(lastPoint.getLatLng());
                mEndMarkerItem.marker = map.addMarker(mEndMarkerItem.option);
            } else if(mEndMarkerItem.googleMap!=map) {
                mEndMarkerItem.marker = map.addMarker(mEndMarkerItem.option);
            }
            mEndMarkerItem.googleMap=map;
            // Position is set on every call, since an existing marker otherwise keeps its old
            // position.
            mEndMarkerItem.marker.setPosition(lastPoint.getLatLng());
        }
    }

    private void updateStartMarker(GoogleMap map) {
        if (mGoogleMap == null) {
            return;
        }
        // Placed once from the first cached location; a first entry without LatLng leaves it
        // unset, and the next update tries again.
        if (!mIsStartMarkerSet && mCachedLocations.size() > 0) {
            CachedLocation firstPoint = mCachedLocations.get(0);
            if (firstPoint.getLatLng() != null) {
                if (mStartMarkerItem.marker == null) {
                    mStartMarkerItem.option.position(firstPoint.getLatLng());
                    mStartMarkerItem.marker = map.addMarker(mStartMarkerItem.option);
                } else if(mStartMarkerItem.googleMap!=map) {
                    mStartMarkerItem.marker = map.addMarker(mStartMarkerItem.option);
                }
                mStartMarkerItem.googleMap=map;
                mStartMarkerItem.marker.setPosition(firstPoint.getLatLng());
                mIsStartMarkerSet = true;
            }

        }
    }

    private void updateLastKnownLocation(GoogleMap map) {
        if (mGoogleMap == null) {
            return;
        }
        // Drawn only when a location was supplied and not cleared; otherwise an existing marker is
        // hidden.
        if (mDrawLastKnownLocationSet && mLastKnownLocation != null) {
            if (mLastKnownLocationItem.marker == null) {
                mLastKnownLocationItem.option.position(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
                mLastKnownLocationItem.option.rotation(mLastKnownLocation.getBearing());
                mLastKnownLocationItem.option.flat(true);
                mLastKnownLocationItem.marker = map.addMarker(mLastKnownLocationItem.option);
            }else if(mLastKnownLocationItem.googleMap!=map) {
                mLastKnownLocationItem.marker = map.addMarker(mLastKnownLocationItem.option);
            }
            mLastKnownLocationItem.googleMap=map;
            // Visibility, flatness, anchor, position and bearing are applied on each call, so a
            // marker hidden earlier or added from older options shows the latest location.
            mLastKnownLocationItem.marker.setVisible(true);
            mLastKnownLocationItem.marker.setFlat(true);
            mLastKnownLocationItem.marker.setAnchor(0.5F, 0.5F);
            mLastKnownLocationItem.marker.setPosition(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
            mLastKnownLocationItem.marker.setRotation(mLastKnownLocation.getBearing());
        } else {
            if(mLastKnownLocationItem.marker!=null) mLastKnownLocationItem.marker.setVisible(false);
        }
    }

    /**
     * Removes markers and nulls the references, so updateDistanceMarker adds fresh ones when
     * markers are shown again.
     */
    private void removeMarkersFromMap() {
        synchronized (mMarkerItems) {
            for (Item d : mMarkerItems) {
                if (d.marker != null) {
                    d.marker.remove();
                    d.marker = null;
                }
            }
        }
    }

    /**
     * Make segment marker
     */
    private void makeSegmentMarker() {
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mCachedSegmentMarker) {
                    // Items are built only for the entries drained now, from startIndex on.
                    int startIndex = mCachedSegmentMarker.size();
                    int newSegmentMarkers = mPendingSegmentMarker.drainTo(mCachedSegmentMarker);
                    if (newSegmentMarkers != 0) {
                        // Every drained marker gets an Item, even if stop() is called meanwhile.
                        for (int i = startIndex; i < startIndex + newSegmentMarkers; i++) {
                            MatDbMarker marker = mCachedSegmentMarker.get(i);
                            if (marker.getMarkertype() == 1) {
                                Item newMarker = new Item(MatGoogleMapMarkerMaker.makeCursorMarker(mContext, marker.getLat(), marker.getLon(), "", R.drawable.ic_map_cursor_green_10, 0.0f));
                                synchronized (mSegmentMarkerItems) {
                                    mSegmentMarkerItems.add(newMarker);
                                }
                            } else if (marker.getMarkertype() == 2) {
                                Item newMarker = new Item(MatGoogleMapMarkerMaker.makeCursorMarker(mContext, marker.getLat(), marker.getLon(), "", R.drawable.ic_map_cursor_red_10, 0.0f));
                                synchronized (mSegmentMarkerItems) {
                                    mSegmentMarkerItems.add(newMarker);
                                }
                            }

                            // i is the index in the whole cache, so draining indices 15 to 45
                            // posts interim UI updates at 20 and 40 before the loop ends.
                            if (i % 20 == 0) {
                                updateSegmentMarker(mGoogleMap);
                            }
                        }
                    }

                }
                // This final post always runs, which also re-adds segment markers nulled by a full
                // redraw.
                updateSegmentMarker(mGoogleMap);

            }
        });

    }

    private void makeDistanceMarker() {
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mCachedMarker) {
                    // Items are built only for the markers drained now, from startIndex on.
                    int startIndex = mCachedMarker.size();
                    int newMarkers = mPendingMarker.drainTo(mCachedMarker);

                    if (newMarkers != 0) {
                        for (int i = startIndex; i < startIndex + newMarkers; i++) {
                            MatDbMarker marker = mCachedMarker.get(i);
                            Item newMarker;
                            if (mUnitLength == UnitLength.METRIC) {
                                // Metric labels truncate to whole kilometres: 2999 m reads 2.
                                newMarker = new Item(MatGoogleMapMarkerMaker.makeCursorMarker(mContext, marker.getLat(), marker.getLon(), "" + (int) (marker.getDistance() / 1000.0), R.drawable.ic_map_cursor_blue_18, 2.0f));
                            } else {
                                // Imperial labels round to the nearest mile: 2500 m is about 1.55
                                // miles and reads 2.
                                newMarker = new Item(MatGoogleMapMarkerMaker.makeCursorMarker(mContext, marker.getLat(), marker.getLon(), "" + (int) Math.round(marker.getDistance() / 1609.344), R.drawable.ic_map_cursor_blue_18, 2.0f));
                            }

                            synchronized (mMarkerItems) {
                                mMarkerItems.add(newMarker);
                            }
                           // Interim UI updates follow the index in the whole cache: building
                           // indices 95 to 204 posts at 100 and 200.
                           if (i % 100 == 0) {
                                updateDistanceMarker(mGoogleMap);
                            }
                        }
                    }
                }
                // This final post always runs, so the new markers and re-added ones after a full
                // redraw appear with the current thinning.
                updateDistanceMarker(mGoogleMap);
            }
        });

    }

    private void runInHandlerThread(Runnable r) {
        // Reading mHandler once into a local means a concurrent stop that nulls the field cannot
        // cause a failure between the check and the post; while stopped the task is dropped.
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        handler.post(r);
    }


    /**
     * Pairs marker options with the added marker and the map it went onto; a null marker or a
     * different map means it must be added again.
     */
    private static class Item {
        public Marker marker;
        public MarkerOptions option;
        public GoogleMap googleMap;
        public Item(MarkerOptions option) {
            this.option = option;
        }
    }

}
