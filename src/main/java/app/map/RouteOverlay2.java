/*
 * Draws a recorded track on a GoogleMap and keeps it current as more data loads. applyUpdate
 * appends each LoadResult's points, has the SegmentPolylineDrawer draw the new stretch, feeds
 * those points to a WorkoutSplitter whose onMarker callback builds distance flags, and places
 * start/finish markers plus origin and destination markers. MarkerHolder keeps each marker's
 * options apart from its live Marker, so anything wiped by map.clear() can be added again. setMap
 * must run before applyUpdate, since it creates the origin, destination and location holders. Zoom
 * changes thin out the distance flags.
 */
package app.map;

import com.mivatec.R;
import app.broadcast.SharedHelpers;
import app.route.render.ManualRangeTracker;
import app.route.render.SegmentPolylineDrawer;
import app.route.render.TextMarkerFactory;
import app.workout.model.Lap;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutMarker;
import app.workout.model.WorkoutSplitter;
import app.workout2.RecordLoader;
import app.workout2.RouteRepository;

import android.content.Context;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Iterator;

public final class RouteOverlay2 implements WorkoutSplitter.SplitListener {
    /**
     * Distance-flag steps by integer zoom level: a step of N shows only every Nth flag, so flags
     * thin out as the map zooms out.
     */
    private static final int ZOOM_TO_MARKER_STEP_8 = 20;
    private static final int ZOOM_TO_MARKER_STEP_9_10 = 10;
    private static final int ZOOM_TO_MARKER_STEP_11 = 4;
    private static final int ZOOM_TO_MARKER_STEP_12 = 2;
    public final Context context;

    /**
     * lastIndex of the last applied LoadResult; -1 means nothing is applied yet, so any result
     * with lastIndex 0 or more passes the staleness check.
     */
    public int lastCount = -1;
    public boolean markersVisible;
    public GoogleMap map;
    public Location lastLocation;
    public Polyline routePolyline;
    /**
     * Copied from LoadResult.pageCount on each update and reset to 1 by clearRoute.
     */
    public int travelMode = 1;
    public RouteRepository.Route route = null;
    public final SegmentPolylineDrawer renderer;
    /**
     * Distance flags built by onMarker; they reach the map only through updateMarkerVisibility.
     */
    public final ArrayList<MarkerHolder> distanceMarkers = new ArrayList<>(3000);
    public final ArrayList<WorkoutMarker> pois = new ArrayList<>(3000);

    /** A marker's options together with the marker currently added to the map, if any. */
    public static final class MarkerHolder {
        public Marker marker;
        public final MarkerOptions options;

        public MarkerHolder(MarkerOptions markerOptions) {
            this.options = markerOptions;
        }
    }
    /**
     * Holders exist only for markerType 1 and 2 entries of pois; other types get none.
     */
    public final ArrayList<MarkerHolder> poiMarkers = new ArrayList<>(3000);
    public final ArrayList<Polyline> polylines = new ArrayList<>();
    public final ArrayList<Polyline> segmentLines = new ArrayList<>();
    public int sourceIndex = 0;
    /**
     * Set only when an existing origin marker is repositioned: the first update with points adds
     * the marker, the next moves it to the first point and sets this, and later updates leave the
     * origin alone until clearRoute.
     */
    public boolean originPlaced = false;
    public int zoomLevel = 0;
    /**
     * Divisor used by updateMarkerVisibility; 1 shows every distance flag.
     */
    public int markerStep = 1;
    public final ArrayList<TrackPoint> points = new ArrayList<>(50000);
    public final WorkoutSplitter splitter = new WorkoutSplitter(1);
    /**
     * 0 labels distance flags in kilometres; any other value uses miles.
     */
    public int distanceUnit = 0;
    public MarkerHolder destinationMarker = null;
    public MarkerHolder originMarker = null;
    public MarkerHolder locationMarker = null;
    public boolean showLocation = false;
    public boolean showRoute = false;
    /**
     * Gates POI holder creation in applyUpdate; POIs stored while this is false get no holder,
     * because later updates build holders only for their own new entries.
     */
    public volatile boolean ready = false;

    /**
     * Laps are not drawn.
     */
    @Override
    public final void onLap(Lap lap) {
    }

    /**
     * Called by the splitter while applyUpdate feeds it points. The label is whole kilometres,
     * truncated (2999 m gives 2), or miles, rounded (2500 m / 1609.344 = 1.55 gives 2); the holder
     * is only stored here.
     */
    @Override
    public final void onMarker(WorkoutMarker workoutMarker) {
        MarkerHolder markerHolder;
        Context context = this.context;
        if (this.distanceUnit == 0) {
            String str = "";
            markerHolder = new MarkerHolder(TextMarkerFactory.createTextMarker(context, workoutMarker.lat, workoutMarker.lon, SharedHelpers.appendIntAndString(new StringBuilder(), (int) (workoutMarker.distance / 1000.0d), str), R.drawable.marker_flag_small, 2.0f));
        } else {
            String str = "";
            // Distance in miles
            markerHolder = new MarkerHolder(TextMarkerFactory.createTextMarker(context, workoutMarker.lat, workoutMarker.lon, SharedHelpers.appendIntAndString(new StringBuilder(), (int) Math.round(workoutMarker.distance / 1609.344d), str), R.drawable.marker_flag_small, 2.0f));
        }
        this.distanceMarkers.add(markerHolder);
    }

    /**
     * Merges one LoadResult into the map; fullRedraw rebuilds every overlay from the stored points
     * and markers even when the result brings nothing new.
     */
    public final void applyUpdate(RecordLoader.LoadResult loadResult, boolean fullRedraw) {
        // Stale results are skipped: with lastCount 120, a result whose lastIndex is 120 or less
        // changes nothing unless it is a reload or a full redraw is asked for.
        if (loadResult.lastIndex <= this.lastCount && !loadResult.reload && !fullRedraw) {
            return;
        }
        // A reload replaces the track, so points, markers and lines are dropped before the new
        // points are appended.
        if (loadResult.reload) {
            clearRoute();
        }
        this.travelMode = loadResult.pageCount;
        this.lastCount = loadResult.lastIndex;
        this.sourceIndex = loadResult.pagesLoaded;
        // Old point count, the index where incremental drawing resumes.
        int size = this.points.size();
        int newPointCount = loadResult.points.size();
        this.points.addAll(loadResult.points);
        if (fullRedraw) {
            // map.clear() removes every overlay, so live references are nulled for re-adding: POI
            // markers right here, distance flags in updateMarkerVisibility, origin and destination
            // below, and the route line in updateRoutePolyline.
            this.map.clear();
            for (MarkerHolder holder : this.distanceMarkers) {
                holder.marker = null;
            }
            for (MarkerHolder holder : this.poiMarkers) {
                holder.marker = this.map.addMarker(holder.options);
            }
            this.polylines.clear();
            this.segmentLines.clear();
            this.destinationMarker.marker = null;
            this.originMarker.marker = null;
            this.locationMarker.marker = null;
            this.routePolyline = null;
            // Redraws the whole track from index 0 into the emptied line lists.
            this.renderer.drawSegments(this.map, this.polylines, this.segmentLines, 0, this.points);
        } else if (newPointCount != 0) {
            // Draws only from the old end onward: with 500 stored points and 20 new ones, index
            // 500 is passed.
            this.renderer.drawSegments(this.map, this.polylines, this.segmentLines, size, this.points);
        }
        // Only the new points go to the splitter, which reports WorkoutMarkers back through
        // onMarker.
        Iterator<TrackPoint> it = loadResult.points.iterator();
        while (it.hasNext()) {
            TrackPoint next = it.next();
            this.splitter.update(next.latitude, next.longitude, next.altitude, next.speed, next.distance, next.timeRelative, next.segment, next.pointId, false);
        }
        int poiCount = this.pois.size();
        int newPoiCount = loadResult.segments.size();
        this.pois.addAll(loadResult.segments);
        if (newPoiCount != 0) {
            // Only types 1 and 2 get start and finish icons; the loop stops early if ready turns
            // false.
            for (int index = poiCount; index < poiCount + newPoiCount && this.ready; index++) {
                WorkoutMarker workoutMarker = this.pois.get(index);
                int markerType = workoutMarker.markerType;
                if (markerType == 1) {
                    MarkerHolder markerHolder = new MarkerHolder(TextMarkerFactory.createTextMarker(this.context, workoutMarker.lat, workoutMarker.lon, "", R.drawable.marker_start_ultra_small, 0.0f));
                    this.poiMarkers.add(markerHolder);
                } else if (markerType == 2) {
                    MarkerHolder markerHolder = new MarkerHolder(TextMarkerFactory.createTextMarker(this.context, workoutMarker.lat, workoutMarker.lon, "", R.drawable.marker_finish_ultra_small, 0.0f));
                    this.poiMarkers.add(markerHolder);
                }
            }
            // Adds each holder that has no live marker yet; those already on the map stay in
            // place.
            if (this.map != null) {
                Iterator<MarkerHolder> poiIterator = this.poiMarkers.iterator();
                while (poiIterator.hasNext()) {
                    MarkerHolder markerHolder = poiIterator.next();
                    if (markerHolder.marker == null) {
                        markerHolder.marker = this.map.addMarker(markerHolder.options);
                    }
                }
            }
        }
        // The destination marker follows the newest point, added once and then moved.
        if (this.map != null && this.points.size() > 0) {
            TrackPoint lastPoint = this.points.get(this.points.size() - 1);
            MarkerHolder destination = this.destinationMarker;
            if (destination.marker == null) {
                this.destinationMarker.options.position(new LatLng(lastPoint.latitude, lastPoint.longitude));
                MarkerHolder holder = this.destinationMarker;
                holder.marker = this.map.addMarker(holder.options);
            } else {
                destination.marker.setPosition(new LatLng(lastPoint.latitude, lastPoint.longitude));
            }
        }
        // See originPlaced for the two-step placement.
        if (this.map != null && !this.originPlaced && this.points.size() > 0) {
            TrackPoint firstPoint = this.points.get(0);
            if (firstPoint != null) {
                Marker marker = this.originMarker.marker;
                if (marker == null) {
                    this.originMarker.options.position(new LatLng(firstPoint.latitude, firstPoint.longitude));
                    MarkerHolder holder = this.originMarker;
                    holder.marker = this.map.addMarker(holder.options);
                } else {
                    marker.setPosition(new LatLng(firstPoint.latitude, firstPoint.longitude));
                    this.originPlaced = true;
                }
            }
        }
        // Runs last so flags created by onMarker during this update are added and filtered by the
        // current step, and the route line returns after a full redraw.
        updateMarkerVisibility();
        updateRoutePolyline();
    }

    /**
     * Returns the overlay to its empty start state. Lines are removed one by one and marker
     * references nulled, then map.clear() wipes anything left; the holder null checks cover a call
     * before setMap.
     */
    public final void clearRoute() {
        Iterator<Polyline> it = this.polylines.iterator();
        while (it.hasNext()) {
            it.next().remove();
        }
        ArrayList<Polyline> segments = this.segmentLines;
        Iterator<Polyline> segmentIterator = segments.iterator();
        while (segmentIterator.hasNext()) {
            segmentIterator.next().remove();
        }
        ArrayList<MarkerHolder> distances = this.distanceMarkers;
        Iterator<MarkerHolder> distanceIterator = distances.iterator();
        while (distanceIterator.hasNext()) {
            MarkerHolder markerHolder = distanceIterator.next();
            markerHolder.marker = null;
        }
        Iterator<MarkerHolder> poiIterator = this.poiMarkers.iterator();
        while (poiIterator.hasNext()) {
            poiIterator.next().marker = null;
        }
        MarkerHolder destination = this.destinationMarker;
        if (destination != null) {
            destination.marker = null;
        }
        MarkerHolder origin = this.originMarker;
        if (origin != null) {
            origin.marker = null;
        }
        MarkerHolder location = this.locationMarker;
        if (location != null) {
            location.marker = null;
        }
        GoogleMap googleMap = this.map;
        if (googleMap != null) {
            googleMap.clear();
        }
        this.points.clear();
        this.pois.clear();
        distances.clear();
        this.poiMarkers.clear();
        this.polylines.clear();
        segments.clear();
        this.travelMode = 1;
        this.sourceIndex = 0;
        this.lastCount = -1;
        this.originPlaced = false;
        Polyline polyline = this.routePolyline;
        if (polyline != null) {
            polyline.remove();
            this.routePolyline = null;
        }
        this.splitter.reset();
    }

    /**
     * Zoom is truncated to an integer level, and work happens only when that level changes: zoom
     * 9.7 becomes 9, giving step 10, so flags 10, 20, 30 and so on stay visible. Levels below 8 or
     * above 22 use step 100.
     */
    public final void onZoomChanged(CameraPosition cameraPosition) {
        int zoom = (int) cameraPosition.zoom;
        if (this.zoomLevel != zoom) {
            switch (zoom) {
                case 8:
                    this.markerStep = ZOOM_TO_MARKER_STEP_8;
                    break;
                case 9:
                case 10:
                    this.markerStep = ZOOM_TO_MARKER_STEP_9_10;
                    break;
                case 11:
                    this.markerStep = ZOOM_TO_MARKER_STEP_11;
                    break;
                case 12:
                    this.markerStep = ZOOM_TO_MARKER_STEP_12;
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
                    this.markerStep = 1;
                    break;
                default:
                    this.markerStep = 100;
                    break;
            }
            updateMarkerVisibility();
            updateLocationMarker();
        }
        this.zoomLevel = zoom;
    }

    /**
     * Builds the three holders with centred anchors; the location marker's zIndex of 1 draws it
     * above markers left at the default. Holders are created before map is assigned, so code that
     * checks map for null can rely on them.
     */
    public final void setMap(GoogleMap googleMap) {
        this.destinationMarker = new MarkerHolder(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_finish_small)).anchor(0.5f, 0.5f));
        this.originMarker = new MarkerHolder(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start_small)).anchor(0.5f, 0.5f));
        this.locationMarker = new MarkerHolder(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.nav_location_blue)).anchor(0.5f, 0.5f).zIndex(1.0f));
        this.map = googleMap;
    }

    /**
     * Hiding removes distance flags from the map and nulls their references rather than only
     * making them invisible; showing re-adds them through updateMarkerVisibility. With no map, the
     * flag itself is left unchanged.
     */
    public final void setMarkersVisible(boolean visible) {
        if (this.map == null) {
            return;
        }
        if (this.markersVisible != visible) {
            this.markersVisible = visible;
            if (visible) {
                updateMarkerVisibility();
                return;
            }
            Iterator<MarkerHolder> it = this.distanceMarkers.iterator();
            while (it.hasNext()) {
                MarkerHolder markerHolder = it.next();
                Marker marker = markerHolder.marker;
                if (marker != null) {
                    marker.remove();
                    markerHolder.marker = null;
                }
            }
        }
    }

    /**
     * Forwarded as the lower bound of the renderer's ManualRangeTracker; setDisplayOffsetY sets
     * its upper bound.
     */
    public final void setDisplayOffsetX(double d) {
        this.renderer.tracker.setLowerBound(d);
    }

    public final void setDisplayOffsetY(double d) {
        this.renderer.tracker.setUpperBound(d);
    }

    /**
     * While flags are visible, each is added to the map and then shown or hidden by its 1-based
     * position: with step 4, flags 4, 8 and 12 show and the rest stay hidden. Otherwise existing
     * flags are just hidden.
     */
    public final void updateMarkerVisibility() {
        if (this.map == null) {
            return;
        }
        int i = 1;
        if (this.markersVisible) {
            Iterator<MarkerHolder> it = this.distanceMarkers.iterator();
            while (it.hasNext()) {
                MarkerHolder markerHolder = it.next();
                if (markerHolder.marker == null) {
                    markerHolder.marker = this.map.addMarker(markerHolder.options);
                }
                // Only every markerStep-th distance marker is shown
                if (i % this.markerStep == 0) {
                    Marker marker = markerHolder.marker;
                    if (marker != null) {
                        marker.setVisible(true);
                    }
                } else {
                    Marker marker = markerHolder.marker;
                    if (marker != null) {
                        marker.setVisible(false);
                    }
                }
                i++;
            }
            return;
        }
        Iterator<MarkerHolder> it = this.distanceMarkers.iterator();
        while (it.hasNext()) {
            Marker marker = it.next().marker;
            if (marker != null) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Shows a flat marker at lastLocation, rotated to its bearing, when showLocation is on and a
     * fix exists; otherwise hides it but keeps it on the map. The first call creates it from the
     * options, later calls move and rotate it.
     */
    public final void updateLocationMarker() {
        if (this.map == null) {
            return;
        }
        if (this.showLocation && this.lastLocation != null) {
            if (this.locationMarker.marker == null) {
                this.locationMarker.options.position(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
                this.locationMarker.options.rotation(this.lastLocation.getBearing());
                this.locationMarker.options.flat(true);
                MarkerHolder markerHolder = this.locationMarker;
                markerHolder.marker = this.map.addMarker(markerHolder.options);
            }
            Marker marker = this.locationMarker.marker;
            if (marker != null) {
                marker.setVisible(true);
                this.locationMarker.marker.setFlat(true);
                this.locationMarker.marker.setAnchor(0.5f, 0.5f);
                this.locationMarker.marker.setPosition(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
                this.locationMarker.marker.setRotation(this.lastLocation.getBearing());
                return;
            }
            return;
        }
        Marker marker = this.locationMarker.marker;
        if (marker != null) {
            marker.setVisible(false);
        }
    }

    /**
     * Keeps the route line in step with route, map and showRoute: it is drawn once from
     * route.points and removed when any of the three no longer allows it; while it exists, later
     * calls leave it as is.
     */
    public final void updateRoutePolyline() {
        if (this.route != null) {
            if (this.map != null && this.showRoute) {
                if (this.routePolyline == null) {
                    int color = this.context.getResources().getColor(R.color.route_polyline_color);
                    RoundCap startCap = new RoundCap();
                    RoundCap endCap = new RoundCap();
                    PolylineOptions polylineOptions = new PolylineOptions();
                    // density times 4 converts 4 dp to pixels, e.g. 12 px at density 3.
                    float width = this.context.getResources().getDisplayMetrics().density * 4.0f;
                    polylineOptions.addAll(this.route.points).width(width).color(color).zIndex(1).jointType(2).startCap(startCap).endCap(endCap);
                    this.routePolyline = this.map.addPolyline(polylineOptions);
                    return;
                }
                return;
            }
            Polyline polyline = this.routePolyline;
            if (polyline != null) {
                polyline.remove();
                this.routePolyline = null;
                return;
            }
            return;
        }
        Polyline polyline = this.routePolyline;
        if (polyline != null) {
            polyline.remove();
            this.routePolyline = null;
        }
    }

    /**
     * Flags start visible, and the splitter reports its markers back to this instance through
     * onMarker.
     */
    public RouteOverlay2(FragmentActivity fragmentActivity) {
        this.context = fragmentActivity;
        this.renderer = new SegmentPolylineDrawer(fragmentActivity, new ManualRangeTracker(fragmentActivity));
        this.markersVisible = true;
        this.splitter.listener = this;
    }
}
