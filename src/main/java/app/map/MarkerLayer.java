/*
 * Keeps the workout markers for a Google Map: it receives markers from a WorkoutSplitter, keeps a
 * marker holder for each, and adds, re-adds, thins or hides them on the UI thread. Worker tasks
 * drain the bounded queues into growing lists and call addMarkersToMap, which shows every
 * markerEvery-th marker. A settings listener picks the trail renderer in markerStyle from a stored
 * mode string. Mutable lists are shared between threads and guarded by locking the list itself.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.fragment.app.FragmentActivity;

import app.route.render.ColoredPolylineRenderer;
import app.route.render.ManualRangeTracker;
import app.route.render.PolylineRenderer;
import app.route.render.SimplePolylineRenderer;
import app.route.render.SpeedThresholdTracker;
import app.route.render.RoutePoint;
import app.workout.model.Lap;
import app.workout.model.WorkoutMarker;
import app.workout.model.WorkoutSplitter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivatec.R;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

@Deprecated
public final class MarkerLayer implements WorkoutSplitter.SplitListener {
    /**
     * How many drained entries DrainPointsTask processes between posted marker runs.
     */
    static final int MARKERS_PER_RUN = 20;
    public GoogleMap map;
    public final WorkoutSplitter tracker;
    public final ArrayList points;
    /**
     * Holds up to 5000 entries; fair ordering grants blocked threads access in FIFO order.
     */
    public final ArrayBlockingQueue pointQueue;
    /**
     * Holders whose markers addMarkersToMap manages; also the lock object for that list.
     */
    public final ArrayList<MarkerHolder> markerHolders;
    public final ArrayList<MarkerHolder> pendingHolders;
    public final ArrayBlockingQueue drainQueue;
    public HandlerThread workerThread;
    public Handler workerHandler;
    /**
     * Volatile, so a clear from another thread is seen by DrainPointsTask's loop, which stops
     * converting entries.
     */
    public volatile boolean running;
    public final ArrayList drainedBatch;
    public MarkerHolder lastMarker;
    public MarkerHolder currentMarker;
    public MarkerHolder endMarker;
    public final Context context;
    public boolean markersVisible = true;
    /**
     * Divisor used for thinning: 1 shows every marker, 3 shows every third. It must not be zero.
     */
    public int markerEvery = 1;
    public String prefMode = "FIXED";
    public PolylineRenderer markerStyle;
    public boolean enabled;
    public int lastPointCount;
    /**
     * 0 selects kilometre labels in DrainDistanceTask; any other value selects miles.
     */
    public int distanceUnit = 0;
    public final ArrayBlockingQueue pointBatchQueue;
    public final ArrayList pointBatch;
    private static final int BATCH_SIZE = 3000;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly; without
     * this reference the listener could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public MarkerLayer(final FragmentActivity context) {
        final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
                // A null key, as in the initial call from the constructor, reloads the mode as if
                // it had just changed.
                if (s == null || s.equals(MarkerLayer.this.context.getString(R.string.map_marker_mode))) {
                    final SharedPreferences sharedPreferences2 = MarkerLayer.this.context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
                    final Context prefContext = MarkerLayer.this.context;
                    MarkerLayer.this.prefMode = sharedPreferences2.getString(prefContext.getString(R.string.map_marker_mode), "FIXED");
                    final Context styleContext = MarkerLayer.this.context;
                    final String mode = MarkerLayer.this.prefMode;
                    PolylineRenderer polylineRenderer;
                    // The fixed and auto mode strings each pair the coloured renderer with a
                    // different tracker; any other value, including the default "FIXED" if it
                    // matches neither resource, falls back to the simple renderer.
                    if (styleContext.getString(R.string.normal_trail_fixed_mode).equals(mode)) {
                        polylineRenderer = new ColoredPolylineRenderer(styleContext, new SpeedThresholdTracker(styleContext));
                    } else if (styleContext.getString(R.string.normal_trail_auto_mode).equals(mode)) {
                        polylineRenderer = new ColoredPolylineRenderer(styleContext, new ManualRangeTracker(styleContext));
                    } else {
                        polylineRenderer = new SimplePolylineRenderer(styleContext);
                    }
                    MarkerLayer.this.markerStyle = polylineRenderer;
                }
            }
        };
        this.context = context;
        this.prefListener = sharedPreferenceChangeListener;
        context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        // A direct call with null keys loads the current mode and renderer at once, before any
        // preference change occurs. It runs before the lists below exist, which is fine because
        // the listener touches only prefMode and markerStyle.
        sharedPreferenceChangeListener.onSharedPreferenceChanged(null, null);
        this.markerHolders = new ArrayList(BATCH_SIZE);
        this.points = new ArrayList<>(50000);
        this.pointQueue = new ArrayBlockingQueue(5000, true);
        this.pointBatch = new ArrayList(BATCH_SIZE);
        // Bounded at BATCH_SIZE; once full, offer in onMarker rejects further markers until a
        // drain empties the queue.
        this.pointBatchQueue = new ArrayBlockingQueue(BATCH_SIZE, true);
        this.drainedBatch = new ArrayList(BATCH_SIZE);
        this.drainQueue = new ArrayBlockingQueue(BATCH_SIZE, true);
        this.pendingHolders = new ArrayList(BATCH_SIZE);
        this.tracker = new WorkoutSplitter(1);
        // Registering this instance routes each marker from the splitter to onMarker.
        this.tracker.listener = this;
    }

    @Override
    public final void onMarker(final WorkoutMarker workoutMarker) {
        synchronized (this.markerHolders) {
            // offer never blocks; it returns false and drops the marker when the queue is full.
            this.pointBatchQueue.offer(workoutMarker);
        }
    }

    @Override
    public final void onLap(final Lap lap) {
    }

    /**
     * Pairs fixed options with the marker created from them and the map that marker was added to,
     * so a holder can be re-added when the map instance changes.
     */
    public static final class MarkerHolder {
        public final MarkerOptions options;
        public Marker marker;
        public GoogleMap map;

        public MarkerHolder(final MarkerOptions options) {
            this.options = options;
        }
    }

    public final void setMarkersVisible(final GoogleMap googleMap, final boolean markersVisible) {
        if (googleMap == null) {
            return;
        }
        // Only a change of state acts; repeated calls with the same value do nothing.
        if (this.markersVisible != markersVisible) {
            this.markersVisible = markersVisible;
            if (this.markersVisible) {
                // Re-showing re-adds markers, because hiding below removed them and cleared each
                // reference.
                this.addMarkersToMap(googleMap);
            } else {
                synchronized (this.markerHolders) {
                    for (final MarkerHolder markerHolder : this.markerHolders) {
                        if (markerHolder.marker != null) {
                            markerHolder.marker.remove();
                            markerHolder.marker = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the work to the UI thread, as map objects are changed there; callers on worker threads
     * return at once.
     */
    public final void addMarkersToMap(final GoogleMap map) {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (map == null) {
                    return;
                }
                if (MarkerLayer.this.markersVisible) {
                    synchronized (MarkerLayer.this.markerHolders) {
                        int i = 1;
                        for (final MarkerHolder markerHolder : MarkerLayer.this.markerHolders) {
                            if (markerHolder.marker == null) {
                                markerHolder.marker = map.addMarker(markerHolder.options);
                            } else if (markerHolder.map != map) {
                                markerHolder.marker = map.addMarker(markerHolder.options);
                            }
                            markerHolder.map = map;
                            // Only every markerEvery-th marker stays visible
                            if (i % MarkerLayer.this.markerEvery == 0) {
                                markerHolder.marker.setVisible(true);
                            } else {
                                markerHolder.marker.setVisible(false);
                            }
                            ++i;
                        }
                    }
                } else {
                    // The hidden path keeps the marker objects and only hides them, unlike
                    // setMarkersVisible(false), which removes them.
                    synchronized (MarkerLayer.this.markerHolders) {
                        for (final MarkerHolder markerHolder2 : MarkerLayer.this.markerHolders) {
                            if (markerHolder2.marker != null) {
                                markerHolder2.marker.setVisible(false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * currentMarker must already be set; it is dereferenced whenever points is non-empty.
     */
    public final void updateLastPointMarker(final GoogleMap googleMap) {
        if (this.map == null) {
            return;
        }
        if (this.points.size() > 0) {
            final RoutePoint workoutPoint = (RoutePoint) this.points.get(this.points.size() - 1);
            if (this.currentMarker.marker == null) {
                // The options are positioned before the first add so that the new marker appears
                // at the latest point.
                this.currentMarker.options.position(workoutPoint.position);
                this.currentMarker.marker = googleMap.addMarker(this.currentMarker.options);
            } else if (this.currentMarker.map != googleMap) {
                this.currentMarker.marker = googleMap.addMarker(this.currentMarker.options);
            }
            this.currentMarker.map = googleMap;
            // Runs on every call, so an existing marker follows the newest entry in points.
            this.currentMarker.marker.setPosition(workoutPoint.position);
        }
    }
}
