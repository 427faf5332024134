/*
 * Loads a workout's track points from the database on a background thread, thins them to a sample
 * rate, hands them to an OverviewFragment listener, and draws them on the fragment's GoogleMap
 * when the task finishes. MapUpdateTask.doInBackground reads rows through PointCursorIterator and
 * enqueues waypoints and segment breaks on the fragment. onPostExecute, on the UI thread, drains
 * the fragment's MarkerLayer queue into its point list and draws either the new points or all of
 * them. The points kept, the sample rate and the cursor position are stored on the fragment, and
 * doInBackground accepts the same three values to resume from.
 */
package app.workout2;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import app.elevation.PointBuffer;
import app.map.DrainDistanceTask;
import app.map.DrainPointsTask;
import app.map.MarkerLayer;
import app.overview.OverviewFragment;
import app.route.render.RoutePoint;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.TrackPoint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class MapRouteLoader {
    /**
     * Marker type only: the task casts the listener to OverviewFragment, so any other
     * implementation fails at that cast.
     */
    public static interface MapListener {
    }

    public Context context;
    public MapListener listener;
    public AsyncTask<Long, Integer, Boolean> task;

    /**
     * The fields hold one run's progress: lastIndex is the cursor position of the last row read,
     * batchSize is the sample rate, and processedCount counts kept points including those from
     * earlier runs. The loader is held weakly, so a pending task does not keep it reachable.
     */
    public static final class MapUpdateTask extends
            AsyncTask<Long, Integer, Boolean> {
        public int lastIndex;
        public int batchSize;
        public int processedCount;
        public final WeakReference<MapRouteLoader> weakRef;

        public MapUpdateTask(MapRouteLoader mapRouteLoader) {
            super();
            this.processedCount = 0;
            this.batchSize = 1;
            this.lastIndex = -1;
            this.weakRef = new WeakReference(mapRouteLoader);
        }

        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MapRouteLoader mapRouteLoader = this.weakRef.get();
            if (mapRouteLoader != null) {
                MapListener mapListener = mapRouteLoader.listener;
                if (mapListener != null) {
                    int loadedCount = this.processedCount;
                    int sampleRate = this.batchSize;
                    int lastPosition = this.lastIndex;
                    result.booleanValue();
                    OverviewFragment overviewFragment = (OverviewFragment) mapListener;
                    // Drawing happens only while the fragment is attached and its map exists;
                    // otherwise nothing is drawn and the queue is not drained.
                    if (overviewFragment.isAdded()) {

                        GoogleMap googleMap = overviewFragment.map;
                        if (googleMap != null) {
                            // These three values match what doInBackground takes as params[1] to
                            // params[3] when resuming.
                            overviewFragment.lastNumberLoadedWaypoints = loadedCount;
                            overviewFragment.lastSampleRate = sampleRate;
                            overviewFragment.lastWaypointPosition = lastPosition;
                            MarkerLayer markerLayer = overviewFragment.mapOverlay;
                            ArrayList<Polyline> pendingPolylines = overviewFragment.pendingPolylines;
                            ArrayList<Polyline> polylines = overviewFragment.polylines;
                            boolean needsReload = overviewFragment.needsReload;
                            if (markerLayer.map != null) {
                                int numberAdded;

                                // Draining and drawing run under the points lock, so any other
                                // code synchronizing on the same list cannot change it mid-draw.
                                synchronized (markerLayer.points) {
                                    numberAdded = markerLayer.pointQueue.drainTo(markerLayer.points);
                                    // A changed marker style or a pending reload forces a full
                                    // redraw. The map is cleared, the holders and polylines are
                                    // reset, and every point is redrawn from index 0. The marker
                                    // references are nulled because clear removed those markers
                                    // from the map.
                                    if (markerLayer.markerStyle.update() || needsReload) {
                                        googleMap.clear();
                                        markerLayer.markerHolders.clear();
                                        pendingPolylines.clear();
                                        polylines.clear();
                                        markerLayer.markerStyle.draw(googleMap, pendingPolylines, polylines, 0, markerLayer.points);
                                        markerLayer.currentMarker.marker = null;
                                        markerLayer.endMarker.marker = null;
                                        markerLayer.lastMarker.marker = null;
                                        markerLayer.updateLastPointMarker(googleMap);
                                    } else if (numberAdded != 0) {
                                        markerLayer.markerStyle.draw(googleMap, pendingPolylines, polylines, markerLayer.points.size() - numberAdded, markerLayer.points);
                                        markerLayer.updateLastPointMarker(googleMap);
                                    }
                                }
                                markerLayer.map = googleMap;
                                // Once per layer, the endMarker holder is placed at the first
                                // point. The marker is created if absent, or re-added if it
                                // belongs to another map, and enabled then blocks a repeat.
                                if (!markerLayer.enabled && markerLayer.points.size() > 0) {
                                    RoutePoint routePoint = (RoutePoint) markerLayer.points.get(0);
                                    LatLng latLng = routePoint.position;
                                    if (latLng != null) {
                                        MarkerLayer.MarkerHolder markerHolder = markerLayer.endMarker;
                                        if (markerHolder.marker == null) {
                                            markerHolder.options.position(latLng);
                                            MarkerLayer.MarkerHolder startHolder = markerLayer.endMarker;
                                            startHolder.marker = googleMap.addMarker(startHolder.options);
                                        } else if (markerHolder.map != googleMap) {
                                            markerHolder.marker = googleMap.addMarker(markerHolder.options);
                                        }
                                        MarkerLayer.MarkerHolder placedHolder = markerLayer.endMarker;
                                        placedHolder.map = googleMap;
                                        placedHolder.marker.setPosition(routePoint.position);
                                        markerLayer.enabled = true;
                                    }
                                }
                                markerLayer.addMarkersToMap(googleMap);
                                // The last-point marker is hidden after the markers are added.
                                Marker marker = markerLayer.map != null ? markerLayer.lastMarker.marker : null;
                                if (marker != null) {
                                    marker.setVisible(false);
                                }
                                // Both follow-up tasks run on the layer's worker handler; without
                                // a handler they are skipped.
                                DrainPointsTask drainPointsTask = new DrainPointsTask(markerLayer);
                                Handler pointsHandler = markerLayer.workerHandler;
                                if (pointsHandler != null) {
                                    pointsHandler.post(drainPointsTask);
                                }
                                DrainDistanceTask drainDistanceTask = new DrainDistanceTask(markerLayer);
                                Handler distanceHandler = markerLayer.workerHandler;
                                if (distanceHandler != null) {
                                    distanceHandler.post(drainDistanceTask);
                                }
                            }
                            // The reload flag is cleared even when the layer had no map, and the
                            // view then refits to the map bounds.
                            overviewFragment.needsReload = false;
                            overviewFragment.overviewLayout.fitMapBounds(true);
                        }
                    }
                }
            }
        }

        /**
         * params are the workout id, the count of points already kept, the previous sample rate
         * and the previous cursor position. Returns TRUE when this run kept at least one point
         * beyond params[1]. Any exception ends the read early and keeps the counts reached so far.
         */
        public Boolean doInBackground(Long... params) {
            // Minimum priority keeps the database read from competing with the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            long workoutId = params[0];
            int i_first = params[1].intValue();
            int i_last = params[2].intValue();
            int lastIndex = params[3].intValue();
            MapRouteLoader mapRouteLoader = this.weakRef.get();
            if (mapRouteLoader != null) {
                if (mapRouteLoader.context != null) {
                    try {
                        MatDbProviderUtils proxy = new MatDbProviderUtils(
                                mapRouteLoader.context);
                        MapListener listenerRef = this.weakRef.get().listener;
                        // Starting from zero kept points clears the fragment's caches before
                        // anything is enqueued.
                        if (i_first <= 0 && listenerRef != null) {
                            ((OverviewFragment) listenerRef).clearCaches();
                        }
                        PointCursorIterator pointIterator = new PointCursorIterator(proxy, workoutId);
                        int waypoints = 0;
                        if (pointIterator.cursor != null) {
                            waypoints = pointIterator.cursor.getCount();
                        }
                        // The sample rate grows by one for every 3000 points, counting earlier
                        // ones: 0 kept plus 7500 rows gives 7500/3000+1 = 3.
                        this.batchSize = ((i_first + waypoints) / 3000) + 1;
                        // A rate that differs from the previous one invalidates the cached points,
                        // so reading restarts before the first row. An equal rate resumes after
                        // the previous position.
                        if (this.batchSize != i_last) {
                            if (listenerRef != null) {
                                ((OverviewFragment) listenerRef).clearCaches();
                            }
                            this.lastIndex = -1;
                        } else {
                            this.lastIndex = lastIndex;
                        }
                        int startIndex = this.lastIndex;
                        Cursor cursor = pointIterator.cursor;
                        if (cursor != null) {
                            int count = cursor.getCount();
                            // The position is applied only within -1..count; -1 places the cursor
                            // before the first row.
                            if (-1 <= startIndex && startIndex <= count) {
                                pointIterator.cursor.moveToPosition(startIndex);
                            }
                        }
                        // prevPoint starts as the point at the resume position, so a segment
                        // change across the resume boundary is still detected.
                        TrackPoint prevPoint = pointIterator.currentPoint();
                        this.processedCount = i_first;
                        while (pointIterator.hasNext() && !isCancelled()) {
                            TrackPoint cur = (TrackPoint) pointIterator.next();
                            this.lastIndex++;
                            // Only every batchSize-th row and the final row are kept: with rate 3
                            // and 8 rows, indices 0, 3, 6 and 7 are enqueued.
                            if (this.lastIndex % this.batchSize > 0 &&
                                    this.lastIndex != waypoints - 1) {
                                continue;
                            }
                            this.processedCount++;
                            // A segment change enqueues a connecting route segment between the two
                            // kept points before the new waypoint.
                            if (prevPoint != null &&
                                    prevPoint.segment != cur.segment && listenerRef != null) {
                                ((OverviewFragment) listenerRef).enqueueRouteSegment(prevPoint, cur);
                            }
                            if (listenerRef != null) {
                                ((OverviewFragment) listenerRef).enqueueWaypoint(cur);
                            }
                            prevPoint = cur;
                        }
                        pointIterator.closeCursor();
                    } catch (Exception e) {
                    }
                }
            }
            return i_first == this.processedCount ? Boolean.FALSE : Boolean.TRUE;
        }
    }

    public MapRouteLoader() {
        new PointBuffer();
    }
}
