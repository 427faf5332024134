/*
 * Lets the user trim a recorded workout by choosing the last track point to keep, and shows the
 * result on a Google map. A seekbar and previous/next buttons move cropEndIndex, and each move
 * calls updateViews. updateViews recomputes the kept distance and time and redraws the overlays
 * held in RouteOverlays: the kept route, the cut-off rest, and the start and end markers. The
 * workout is loaded by a WorkoutTask on a single-thread executor, and the map arrives through
 * onMapReady. updateViews does nothing until workout and its summary are set, and it draws on the
 * map only while mapLoaded is true. CroppedWorkout.cropTo builds the trimmed copy, rebuilding
 * distance, duration, elevation, speed, heart rate, bounds and energy point by point.
 */
package com.mivatec.fragments.crop;

import app.crop.CancelClickListener;
import app.crop.MapTypeClickListener;
import app.crop.ProgressClickListener;
import app.crop.WorkoutTask;
import app.prefs2.AppUtils;
import app.workout.model.TrackPoint;
import app.workout.model.UserSettings;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;
import androidx.core.content.ContextCompat;
import providers.CropMapLoadedCallback;
import strings.StringHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.CalorieCalculator;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.mivatec.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Registers itself as the click listener for all six buttons, as the map-ready callback and as the
 * seekbar listener, so onClick branches on the view id.
 */
public class CropFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, SeekBar.OnSeekBarChangeListener {
    /**
     * Gates every log call in this file; while it is FALSE nothing is logged.
     */
    public static final Boolean DEBUG = Boolean.FALSE;
    /**
     * Camera padding in pixels around the route box, set in onCreate to 24 dp; for example,
     * density 3 gives 72 px.
     */
    public int mapPadding;
    public float density;
    /**
     * Index in workout.points of the last kept point. The user controls keep it at 1 or more,
     * which matches the range updateViews and cropTo accept (1 through the last index).
     */
    public int cropEndIndex;
    /**
     * Saved and restored with the instance state, and applied to the seekbar on restore.
     */
    public int seekbarMax;
    /**
     * Handler bound to the main looper, for posting work back to the UI thread.
     */
    public final Handler mainHandler;
    /**
     * A single background thread, so WorkoutTask runs off the main thread and tasks run one after
     * another.
     */
    public final ExecutorService executor;
    public long workoutId;
    /**
     * Gates camera moves and overlay drawing. onCreateView and onMapReady reset it to false, and a
     * restored bundle can set it again.
     */
    public boolean mapLoaded;
    /**
     * Set when onCreateView rebuilds the screen from a saved bundle.
     */
    public boolean restored;
    public SharedPreferences prefs;
    public Context context;
    public UnitFormatter formatter;
    /**
     * Passed to GoogleMap.setMapType; 1 is GoogleMap.MAP_TYPE_NORMAL. onCreate overrides it with
     * the CropMapType preference.
     */
    public int mapType = 1;
    public MapView mapView;
    public ViewGroup mapContainer;
    public GoogleMap map;
    public ImageButton centerButton;
    public ImageButton mapTypeButton;
    public RouteOverlays routeOverlays;
    public TextView sportText;
    public TextView distanceText;
    public TextView durationText;
    public SeekBar seekBar;
    public ImageButton previousButton;
    public ImageButton nextButton;
    public TextView timeText;
    public Button finishButton;
    public Button saveButton;
    /**
     * The loaded workout. updateViews, moveCameraToBounds and the previous/next buttons check it
     * for null first.
     */
    public CroppedWorkout workout;
    /**
     * The dialog currently shown, kept so onStop can dismiss it.
     */
    public AlertDialog dialog;

    /**
     * The executor and handler are made here so they can be final and exist before any lifecycle
     * call.
     */
    public CropFragment() {
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Fits the camera to the summary's lat/lon box, animated or immediate. It returns early until
     * workout, map and mapLoaded are all set.
     */
    public final void moveCameraToBounds(final boolean animate) {
        if (this.workout == null || this.map == null || !this.mapLoaded) {
            return;
        }
        LatLng northeast;
        LatLng southwest;
        // Uses the summary box only when it has positive height and width. A summary whose bounds
        // are all equal, such as a single point or zeros, falls back to the whole world.
        if (this.workout.summary != null && this.workout.summary.maxLat > this.workout.summary.minLat && this.workout.summary.maxLon > this.workout.summary.minLon) {
            northeast = new LatLng(this.workout.summary.maxLat, this.workout.summary.maxLon);
            southwest = new LatLng(this.workout.summary.minLat, this.workout.summary.minLon);
        }
        else {
            // LatLng keeps longitudes in [-180, 180), so 180 would wrap to -180. The east edge
            // uses the largest double below 180 so the box still spans the globe.
            northeast = new LatLng(90.0, Math.nextAfter(180.0, 0.0));
            southwest = new LatLng(-90.0, -180.0);
        }
        final LatLngBounds build = new LatLngBounds(southwest, northeast);
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(build, this.mapPadding);
        if (animate) {
            this.map.animateCamera(cameraUpdate);
            return;
        }
        this.map.moveCamera(cameraUpdate);
    }

    /**
     * Brings the labels, seekbar and map overlays in line with cropEndIndex. The first call after
     * the map has loaded creates the lines and markers; later calls only move them with setPoints
     * and setPosition.
     */
    public final void updateViews() {
        if (this.workout == null || this.workout.summary == null) {
            return;
        }
        this.sportText.setText(this.context.getString(SportTypes.getById(this.workout.summary.sport).nameRes) + ", " + this.workout.summary.title);
        this.durationText.setText(this.context.getResources().getString(R.string.label_distance) + " (" + this.formatter.getDistanceUnit() + ")");
        // Read before the range check, so cropEndIndex must already lie inside points or this call
        // throws.
        final TrackPoint trackPoint = this.workout.points.get(this.cropEndIndex);
        final ArrayList<TrackPoint> points = this.workout.points;
        final int endIndex = this.cropEndIndex;
        final int lastIndex = points.size() - 1;
        // Same range cropTo accepts, 1 through the last index, so at least two points are kept.
        // Outside it the distance stays 0 and the lines get no points.
        final boolean validIndex = endIndex >= 0 && endIndex > 0 && endIndex <= lastIndex;
        // Distance up to the crop index, leaving out the gaps between segments
        double distance = 0.0;
        if (validIndex) {
            TrackPoint previous = null;
            for (int i = 0; i <= endIndex; i++) {
                final TrackPoint point = points.get(i);
                // Steps between points of different segments are skipped. With segments 1,1,2,2
                // and distances 0,100,130,180 at endIndex 3, the sum is 100 + 50 = 150, and the 30
                // gap is left out.
                if (previous != null && previous.segment == point.segment) {
                    distance += point.distance - previous.distance;
                }
                previous = point;
            }
        }
        this.distanceText.setText(this.formatter.formatDistancePrecise(distance, false));
        this.timeText.setText(UnitFormatter.formatHms(trackPoint.timeRelative));
        // A programmatic setProgress reports fromUser false, so onProgressChanged ignores it and
        // this call does not loop back.
        this.seekBar.setProgress(this.cropEndIndex);
        if (this.mapLoaded) {
            final RouteOverlays overlays = this.routeOverlays;
            final float density = this.density;
            if (overlays != null) {
                final int borderColor = overlays.borderColor;
                // Part of the route that is kept
                if (overlays.firstPolyline == null && overlays.firstBorderPolyline == null) {
                    final PolylineOptions lineOptions = new PolylineOptions();
                    lineOptions.color(overlays.firstColor);
                    lineOptions.width(density * 4.0f);
                    lineOptions.zIndex(2.0f);
                    lineOptions.startCap(new RoundCap());
                    lineOptions.endCap(new RoundCap());
                    // The border has the same points but is 2 dp wider (6 vs 4 dp) and drawn below
                    // (z 1 vs 2), so it shows as a 1 dp outline on each side.
                    final PolylineOptions borderOptions = new PolylineOptions();
                    borderOptions.color(borderColor);
                    borderOptions.width(density * 6.0f);
                    borderOptions.zIndex(1.0f);
                    borderOptions.startCap(new RoundCap());
                    borderOptions.endCap(new RoundCap());
                    if (validIndex) {
                        for (int i = 0; i <= endIndex; i++) {
                            final TrackPoint point = points.get(i);
                            final LatLng latLng = new LatLng(point.latitude, point.longitude);
                            lineOptions.add(latLng);
                            borderOptions.add(latLng);
                        }
                    }
                    overlays.firstPolyline = this.map.addPolyline(lineOptions);
                    overlays.firstBorderPolyline = this.map.addPolyline(borderOptions);
                }
                else {
                    // The capacity is only a hint; setPoints replaces the polyline's whole point
                    // list each time.
                    final ArrayList<LatLng> list = new ArrayList<>(lastIndex);
                    if (validIndex) {
                        for (int i = 0; i <= endIndex; i++) {
                            final TrackPoint point = points.get(i);
                            list.add(new LatLng(point.latitude, point.longitude));
                        }
                    }
                    overlays.firstPolyline.setPoints(list);
                    overlays.firstBorderPolyline.setPoints(list);
                }
                // The second line pair, in the second color, holds only the first point of the
                // route.
                final int secondColor = overlays.secondColor;
                if (overlays.secondPolyline == null) {
                    final PolylineOptions lineOptions = new PolylineOptions();
                    lineOptions.color(secondColor);
                    lineOptions.width(density * 4.0f);
                    lineOptions.zIndex(2.0f);
                    lineOptions.startCap(new RoundCap());
                    lineOptions.endCap(new RoundCap());
                    final PolylineOptions borderOptions = new PolylineOptions();
                    borderOptions.color(borderColor);
                    borderOptions.width(density * 6.0f);
                    borderOptions.zIndex(1.0f);
                    borderOptions.startCap(new RoundCap());
                    borderOptions.endCap(new RoundCap());
                    if (validIndex) {
                        final TrackPoint point = points.get(0);
                        final LatLng latLng = new LatLng(point.latitude, point.longitude);
                        lineOptions.add(latLng);
                        borderOptions.add(latLng);
                    }
                    overlays.secondPolyline = this.map.addPolyline(lineOptions);
                    overlays.secondBorderPolyline = this.map.addPolyline(borderOptions);
                }
                else {
                    final ArrayList<LatLng> list = new ArrayList<>(lastIndex);
                    if (validIndex) {
                        final TrackPoint point = points.get(0);
                        list.add(new LatLng(point.latitude, point.longitude));
                    }
                    overlays.secondPolyline.setPoints(list);
                    overlays.secondBorderPolyline.setPoints(list);
                }
                // Part of the route that is cut off
                if (overlays.thirdPolyline == null) {
                    final PolylineOptions lineOptions = new PolylineOptions();
                    lineOptions.color(secondColor);
                    lineOptions.width(density * 4.0f);
                    lineOptions.zIndex(2.0f);
                    lineOptions.startCap(new RoundCap());
                    lineOptions.endCap(new RoundCap());
                    final PolylineOptions borderOptions = new PolylineOptions();
                    borderOptions.color(borderColor);
                    borderOptions.width(density * 6.0f);
                    borderOptions.zIndex(1.0f);
                    borderOptions.startCap(new RoundCap());
                    borderOptions.endCap(new RoundCap());
                    if (validIndex) {
                        // Starts at endIndex, the point where the kept line ends, so the kept line
                        // and the cut-off line meet without a gap.
                        for (int i = endIndex; i <= lastIndex; i++) {
                            final TrackPoint point = points.get(i);
                            final LatLng latLng = new LatLng(point.latitude, point.longitude);
                            lineOptions.add(latLng);
                            borderOptions.add(latLng);
                        }
                    }
                    overlays.thirdPolyline = this.map.addPolyline(lineOptions);
                    overlays.thirdBorderPolyline = this.map.addPolyline(borderOptions);
                }
                else {
                    final ArrayList<LatLng> list = new ArrayList<>(lastIndex);
                    if (validIndex) {
                        for (int i = endIndex; i <= lastIndex; i++) {
                            final TrackPoint point = points.get(i);
                            list.add(new LatLng(point.latitude, point.longitude));
                        }
                    }
                    overlays.thirdPolyline.setPoints(list);
                    overlays.thirdBorderPolyline.setPoints(list);
                }
                // Markers are added only once the index is valid and are then moved on later
                // calls; with an invalid index they keep their last position. The end marker's z 4
                // puts it above the start marker (z 3), and both sit above the lines. The 0.5
                // anchors centre the icons on the point.
                if (overlays.endMarker == null) {
                    if (validIndex) {
                        final MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.zIndex(4.0f);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.crop_marker_end)).anchor(0.5f, 0.5f);
                        final TrackPoint point = points.get(endIndex);
                        markerOptions.position(new LatLng(point.latitude, point.longitude));
                        overlays.endMarker = this.map.addMarker(markerOptions);
                    }
                }
                else if (validIndex) {
                    final TrackPoint point = points.get(endIndex);
                    overlays.endMarker.setPosition(new LatLng(point.latitude, point.longitude));
                }
                if (overlays.startMarker == null) {
                    if (validIndex) {
                        final MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.zIndex(3.0f);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.crop_marker_start)).anchor(0.5f, 0.5f);
                        final TrackPoint point = points.get(0);
                        markerOptions.position(new LatLng(point.latitude, point.longitude));
                        overlays.startMarker = this.map.addMarker(markerOptions);
                    }
                }
                else if (validIndex) {
                    final TrackPoint point = points.get(0);
                    overlays.startMarker.setPosition(new LatLng(point.latitude, point.longitude));
                }
            }
        }
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The context captured here is used for strings, preferences and dialogs for the rest of
        // the fragment's life.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context = this.getContext());
        this.setHasOptionsMenu(true);
        this.formatter = new UnitFormatter(this.context);
        // Colours are passed in constructor order: first, second, border.
        this.routeOverlays = new RouteOverlays(ContextCompat.getColor(this.context, R.color.com_mivatec_color_route), ContextCompat.getColor(this.context, R.color.com_mivatec_color_route_finish), ContextCompat.getColor(this.context, R.color.com_mivatec_color_route_line_border));
        this.density = this.context.getResources().getDisplayMetrics().density;
        // 24 dp in pixels; for example, density 2 gives 48.
        this.mapPadding = (int)(this.density * 24.0f);
        (this.mapView = new MapView(this.getActivity())).onCreate((Bundle)null);
        this.mapType = this.prefs.getInt("CropMapType", 1);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        // Removes any items already in the menu, so this screen adds none.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_crop, viewGroup, false);
        this.mapContainer = inflate.findViewById(R.id.map_container);
        this.centerButton = inflate.findViewById(R.id.button_center);
        this.mapTypeButton = inflate.findViewById(R.id.button_map_type);
        this.sportText = inflate.findViewById(R.id.sport_text);
        this.distanceText = inflate.findViewById(R.id.distance_text);
        this.durationText = inflate.findViewById(R.id.duration_text);
        this.seekBar = inflate.findViewById(R.id.seek_bar);
        this.previousButton = inflate.findViewById(R.id.button_previous);
        this.nextButton = inflate.findViewById(R.id.button_next);
        this.timeText = inflate.findViewById(R.id.time_text_view);
        this.finishButton = inflate.findViewById(R.id.finish_button);
        this.saveButton = inflate.findViewById(R.id.save_button);
        this.mapLoaded = false;
        // A View can have only one parent and addView throws otherwise, which is why onDestroyView
        // detaches the MapView.
        this.mapContainer.addView(this.mapView);
        this.mapLoaded = false;
        this.mapView.getMapAsync(this);
        this.centerButton.setOnClickListener(this);
        this.mapTypeButton.setOnClickListener(this);
        this.previousButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.finishButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.seekBar.setOnSeekBarChangeListener(this);
        if (bundle != null) {
            this.workoutId = bundle.getLong("mWorkoutId");
            // Loading runs on the executor. The index and seekbar values below are restored at
            // once, before the workout arrives.
            this.executor.execute(new WorkoutTask(this, this.workoutId, 0));
            // Falls back to 1, the smallest index updateViews draws.
            this.cropEndIndex = bundle.getInt("mCropEndIndex", 1);
            this.seekbarMax = bundle.getInt("mSeekbarMax", 1);
            this.seekBar.setMax(this.seekbarMax);
            this.seekBar.setProgress(this.cropEndIndex);
            // The restored value holds only until onMapReady, which sets the flag back to false
            // for the new GoogleMap.
            this.mapLoaded = bundle.getBoolean("mIsMapLoaded", false);
            this.restored = true;
        }
        else {
            final Intent intent = this.getActivity().getIntent();
            if (intent != null) {
                // With no workoutid extra, -1 is passed on to WorkoutTask.
                this.workoutId = intent.getLongExtra("workoutid", -1L);
                this.executor.execute(new WorkoutTask(this, this.workoutId, 0));
            }
        }
        return inflate;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets a WorkoutTask already submitted run to completion.
        this.executor.shutdown();
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Detaches the long-lived MapView from the view tree being torn down, so the next
        // onCreateView can add it again.
        this.mapContainer.removeView(this.mapView);
    }

    @Override
    public final void onLowMemory() {
        // MapView needs every lifecycle call forwarded in order to manage the map's resources.
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }

    @Override
    public final void onMapReady(final GoogleMap map) {
        final Boolean debug = CropFragment.DEBUG;
        this.map = map;
        this.mapLoaded = false;
        try {
            final FragmentActivity activity = this.getActivity();
            // Picks the dark or light style by night mode. setMapStyle returns false when the
            // style cannot be parsed, and that is logged only with DEBUG on. A missing raw
            // resource throws NotFoundException, which is caught below.
            if (activity != null
                    && (AppUtils.isNightMode(activity)
                            ? !map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_dark))
                            : !map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_light)))
                    && debug) {
                Log.e("CropFragment", "Style parsing failed.");
            }
        }
        catch (Resources.NotFoundException ex) {
            if (debug) {
                Log.e("CropFragment", "Can't find style. Error: ", ex);
            }
        }
        this.map.setIndoorEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(false);
        this.map.setMapType(this.mapType);
        // Registered after the type and style are applied.
        this.map.setOnMapLoadedCallback(new CropMapLoadedCallback(this));
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean onOptionsItemSelected = super.onOptionsItemSelected(menuItem);
        // The toolbar's up arrow closes the activity, and the event counts as handled.
        if (menuItem.getItemId() == android.R.id.home) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.finish();
            }
            onOptionsItemSelected = true;
        }
        return onOptionsItemSelected;
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Only user drags are handled, so updateViews' own setProgress does not loop back here.
        // Progress 0 is raised to 1, because updateViews and cropTo need an index of at least 1.
        if (fromUser && seekBar.getId() == R.id.seek_bar) {
            this.cropEndIndex = Math.max(progress, 1);
            this.updateViews();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // The MapView writes into the fragment's bundle. The keys below must match the ones
        // onCreateView reads.
        super.onSaveInstanceState(bundle);
        if (this.mapView != null) {
            this.mapView.onSaveInstanceState(bundle);
        }
        bundle.putLong("mWorkoutId", this.workoutId);
        bundle.putInt("mCropEndIndex", this.cropEndIndex);
        bundle.putInt("mSeekbarMax", this.seekbarMax);
        bundle.putBoolean("mIsMapLoaded", this.mapLoaded);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (this.mapView != null) {
            this.mapView.onStart();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.mapView != null) {
            this.mapView.onStop();
        }
        // Dismissing on stop keeps the dialog window from outliving the visible screen. The field
        // is cleared so a later stop does not dismiss it again.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    @Override
    public final void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.button_previous) {
            // Stops at 1, the smallest index updateViews draws.
            if (this.workout != null && this.workout.points.size() > 0 && this.cropEndIndex > 1) {
                --this.cropEndIndex;
                this.updateViews();
            }
        }
        else if (id == R.id.button_next) {
            // Stops at the last point index.
            if (this.workout != null && this.workout.points.size() > 0 && this.cropEndIndex < this.workout.points.size() - 1) {
                ++this.cropEndIndex;
                this.updateViews();
            }
        }
        else if (id == R.id.finish_button) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
        else if (id == R.id.save_button) {
            // Saving does not start here. A yes/no dialog opens, and the yes button's
            // ProgressClickListener receives this fragment.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(this.context.getResources().getString(R.string.workout_adding));
            builder.setMessage(this.context.getResources().getString(R.string.please_wait));
            builder.setPositiveButton(this.context.getResources().getString(R.string.label_yes), new ProgressClickListener(this, 0));
            builder.setNegativeButton(this.context.getResources().getString(R.string.label_no), new CancelClickListener());
            this.dialog = builder.create();
            this.dialog.show();
        }
        else if (id == R.id.button_center) {
            this.moveCameraToBounds(true);
        }
        else if (id == R.id.button_map_type) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(this.context.getResources().getString(R.string.choose_map_type));
            // Three entries in the order standard, satellite, hybrid. As a DialogInterface click
            // listener, MapTypeClickListener is given the chosen position.
            builder.setItems(new String[] {this.context.getString(R.string.menu_item_map_type_standard), this.context.getString(R.string.menu_item_map_type_satellite), this.context.getString(R.string.menu_item_map_type_hybrid)}, new MapTypeClickListener(this, 0));
            this.dialog = builder.create();
            this.dialog.show();
        }
    }

    /**
     * Required by the listener interface; drags are handled in onProgressChanged.
     */
    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }

    /**
     * Map objects created by updateViews, kept so later calls move them rather than add more. Each
     * line has a matching border polyline drawn beneath it, and the colours are fixed when the
     * object is built.
     */
    public static final class RouteOverlays
    {
        public Polyline firstPolyline;
        public Polyline secondPolyline;
        public Polyline thirdPolyline;
        public Polyline firstBorderPolyline;
        public Polyline secondBorderPolyline;
        public Polyline thirdBorderPolyline;
        public Marker startMarker;
        public Marker endMarker;
        public final int firstColor;
        public final int secondColor;
        public final int borderColor;

        public RouteOverlays(final int firstColor, final int secondColor, final int borderColor) {
            this.firstColor = firstColor;
            this.secondColor = secondColor;
            this.borderColor = borderColor;
        }
    }

    /**
     * Workout data as loaded: summary, track points and samples. The last* fields are working
     * state for cropTo.
     */
    public static final class CroppedWorkout
    {
        public WorkoutSummary summary;
        public ArrayList<TrackPoint> points;
        public ArrayList<WorkoutSegment> samples;
        /**
         * cropTo reads and writes lastTime, lastDistance and lastPoint on the instance it is
         * called on, not on the result. They start at zero and null and cropTo does not reset
         * them, so a second call starts from the state the first one left.
         */
        public long lastTime;
        public double lastDistance;
        public TrackPoint lastPoint = null;

        /**
         * Returns a new CroppedWorkout with points 0..endIndex and the samples up to the end
         * point's time, its summary rebuilt as if recording had stopped there. Returns null when
         * endIndex is outside 1..last index.
         */
        public final CroppedWorkout cropTo(final Context context, final int endIndex) {
            final int lastPointIndex = this.points.size() - 1;
            final int lastSampleIndex = this.samples.size() - 1;
            if (CropFragment.DEBUG) {
                Log.v("CropFragment", " ------------------------------------------  ");
            }
            CroppedWorkout cropped;
            if (endIndex >= 0 && endIndex > 0 && endIndex <= lastPointIndex) {
                cropped = new CroppedWorkout();
                cropped.summary = new WorkoutSummary();
                cropped.points = new ArrayList<>(Math.max(endIndex, 100));
                cropped.samples = new ArrayList<>(Math.max(lastSampleIndex, 100));
                // Identity, weather, note, settings and goal fields are copied unchanged, and the
                // climb-threshold sums start at 0. Totals are not copied; the loop accumulates
                // them on the new summary.
                cropped.summary.id = this.summary.id;
                cropped.summary.startTime = this.summary.startTime;
                cropped.summary.endTime = this.summary.endTime;
                cropped.summary.type = this.summary.type;
                cropped.summary.hasEnergy = this.summary.hasEnergy;
                cropped.summary.energy = this.summary.energy;
                cropped.summary.note = this.summary.note;
                cropped.summary.weather = this.summary.weather;
                cropped.summary.temperature = this.summary.temperature;
                cropped.summary.rating = this.summary.rating;
                cropped.summary.hasTemperature = this.summary.hasTemperature;
                cropped.summary.wind = this.summary.wind;
                cropped.summary.steps = this.summary.steps;
                cropped.summary.windDirection = this.summary.windDirection;
                cropped.summary.humidity = this.summary.humidity;
                cropped.summary.tzo = this.summary.tzo;
                cropped.summary.hasTzo = this.summary.hasTzo;
                cropped.summary.hasHrTimeoutDetection = this.summary.hasHrTimeoutDetection;
                cropped.summary.eleThreshold = this.summary.eleThreshold;
                cropped.summary.eleThresholdLastTaken = 0.0;
                cropped.summary.eleThresholdDescent = 0.0;
                cropped.summary.eleThresholdClimbing = 0.0;
                cropped.summary.startTime = this.summary.startTime;
                cropped.summary.title = this.summary.title;
                cropped.summary.note = this.summary.note;
                cropped.summary.appVersionCode = this.summary.appVersionCode;
                cropped.summary.sport = this.summary.sport;
                cropped.summary.hasAutoPause = this.summary.hasAutoPause;
                cropped.summary.fitness = this.summary.fitness;
                cropped.summary.gpsRateDisplayOn = this.summary.gpsRateDisplayOn;
                cropped.summary.gpsRateDisplayOff = this.summary.gpsRateDisplayOff;
                cropped.summary.goalType = this.summary.goalType;
                cropped.summary.goalUuid = this.summary.goalUuid;
                cropped.summary.goalData = this.summary.goalData;
                cropped.summary.hasWebAltitude = this.summary.hasWebAltitude;
                cropped.summary.elevationStatus = this.summary.elevationStatus;
                // Shared across all track points, so each sample is looked at once, and samples
                // must be in duration order for the break below to be right.
                int sampleIndex = 0;
                for (int i = 0; i <= endIndex; i++) {
                    final TrackPoint trackPoint = this.points.get(i);
                    if (i == endIndex) {
                        // Marks the last kept point with type 4. The same TrackPoint objects go
                        // into both lists, so the source list's point changes too.
                        trackPoint.type = 4;
                    }
                    // Take over the samples recorded up to this track point
                    for (; sampleIndex <= lastSampleIndex; sampleIndex++) {
                        final WorkoutSegment dataPoint = this.samples.get(sampleIndex);
                        // With points at 0, 5000 and 10000, samples at 2000, 6000 and 12000, and
                        // endIndex 1: point 0 takes none, and point 1 takes 2000 and stops at
                        // 6000. The result holds one sample.
                        if (dataPoint.duration > trackPoint.timeRelative) {
                            break;
                        }
                        if (CropFragment.DEBUG) {
                            Log.v("CropFragment", StringHelpers.builder("        DP(", sampleIndex, ") t=").append(dataPoint.duration).toString());
                        }
                        cropped.samples.add(dataPoint);
                        final WorkoutSummary sampleSummary = cropped.summary;
                        // summary.hr serves as the count of samples taken so far. The first sample
                        // seeds min, max and the mean.
                        int sampleCount = sampleSummary.hr;
                        if (sampleCount == 0) {
                            final int heartRate = dataPoint.heartRate;
                            sampleSummary.minHr = heartRate;
                            sampleSummary.maxHr = heartRate;
                            sampleSummary.evrHr = heartRate;
                        }
                        else {
                            final int heartRate = dataPoint.heartRate;
                            if (sampleSummary.minHr > heartRate) {
                                sampleSummary.minHr = heartRate;
                            }
                            if (sampleSummary.maxHr < heartRate) {
                                sampleSummary.maxHr = heartRate;
                            }
                            final double count = sampleCount;
                            // Running mean: after one sample of 100, a next value of 110 gives
                            // (100 × 1 + 110) / 2 = 105.
                            sampleSummary.evrHr = (sampleSummary.evrHr * count + heartRate) / (count + 1.0);
                        }
                        sampleCount++;
                        sampleSummary.hr = sampleCount;
                    }
                    if (CropFragment.DEBUG) {
                        Log.v("CropFragment", StringHelpers.builder(" WP(", i, ") t=").append(trackPoint.timeRelative).toString());
                    }
                    cropped.points.add(trackPoint);
                    final WorkoutSummary cropSummary = cropped.summary;
                    final long time = trackPoint.timeRelative;
                    final long absoluteTime = cropSummary.startTime + time;
                    // lastPoint is the point from the previous iteration. Null or a different
                    // segment starts a new segment, which bumps segments and records that
                    // segment's start time.
                    final TrackPoint lastPoint = this.lastPoint;
                    final boolean newSegment;
                    if (lastPoint != null && trackPoint.segment == lastPoint.segment) {
                        newSegment = false;
                    }
                    else {
                        cropSummary.segments++;
                        cropSummary.aktSegmentStartTime = absoluteTime;
                        newSegment = true;
                    }
                    final double altitude = trackPoint.altitude;
                    double distanceDelta;
                    double altitudeDelta;
                    double movingHorizontal;
                    double movingDistance;
                    long timeDelta;
                    double horizontalDelta;
                    // On a segment change after the first point, the jump from the previous
                    // segment's last point is measured for totDist and totDistFlat only. The
                    // moving deltas and the time delta stay 0.
                    if (newSegment) {
                        // gps counts the points handled so far, so 0 means this is the first
                        // point.
                        if (cropSummary.gps == 0) {
                            distanceDelta = 0.0;
                            horizontalDelta = 0.0;
                        }
                        else {
                            final double segmentAltitudeDelta = altitude - lastPoint.altitude;
                            distanceDelta = trackPoint.distance - lastPoint.distance;
                            // Flat distance from the 3D step: a 5 step with a 3 altitude change
                            // gives sqrt(25 - 9) = 4.
                            horizontalDelta = Math.sqrt(Math.pow(distanceDelta, 2.0) - Math.pow(segmentAltitudeDelta, 2.0));
                        }
                        altitudeDelta = 0.0;
                        movingHorizontal = 0.0;
                        movingDistance = 0.0;
                        timeDelta = 0L;
                    }
                    else {
                        timeDelta = time - lastPoint.timeRelative;
                        altitudeDelta = altitude - lastPoint.altitude;
                        distanceDelta = trackPoint.distance - lastPoint.distance;
                        horizontalDelta = Math.sqrt(Math.pow(distanceDelta, 2.0) - Math.pow(altitudeDelta, 2.0));
                        movingHorizontal = horizontalDelta;
                        movingDistance = distanceDelta;
                    }
                    // Ascent and descent only count once the climb threshold is passed
                    if (newSegment) {
                        // Each segment restarts the reference altitude, so a height jump between
                        // segments is not counted.
                        cropSummary.eleThresholdLastTaken = altitude;
                    }
                    else {
                        final double climb = altitude - cropSummary.eleThresholdLastTaken;
                        final int climbThreshold = cropSummary.eleThreshold;
                        // With threshold 5 and reference 100, an altitude of 103 adds nothing,
                        // while 106 adds 6 to climbing and moves the reference to 106. A negative
                        // threshold turns both sums off.
                        if (climbThreshold >= 0 && climb >= climbThreshold) {
                            cropSummary.eleThresholdClimbing += Math.abs(climb);
                            cropSummary.eleThresholdLastTaken = altitude;
                        }
                        else if (climbThreshold >= 0 && climb <= -climbThreshold) {
                            cropSummary.eleThresholdDescent += Math.abs(climb);
                            cropSummary.eleThresholdLastTaken = altitude;
                        }
                    }
                    // 0 = flat, 1 = uphill, 2 = downhill
                    int direction;
                    if (!newSegment) {
                        if (movingHorizontal > 0.0) {
                            final double slope = altitudeDelta / movingHorizontal;
                            // The slope is rise over flat distance: 2 up over 10 gives 0.2, which
                            // counts as uphill, and anything within ±0.1 is flat. With no flat
                            // distance, the sign of the altitude change decides.
                            if (slope > 0.1) {
                                direction = 1;
                            }
                            else if (slope < -0.1) {
                                direction = 2;
                            }
                            else {
                                direction = 0;
                            }
                        }
                        else if (altitudeDelta > 0.0) {
                            direction = 1;
                        }
                        else if (altitudeDelta < 0.0) {
                            direction = 2;
                        }
                        else {
                            direction = 0;
                        }
                    }
                    else {
                        direction = 0;
                    }
                    // The first point zeroes the distance totals. A later segment change adds the
                    // gap to totDist and totDistFlat, but not to distSegments or the direction
                    // buckets.
                    if (newSegment) {
                        if (cropSummary.gps == 0) {
                            cropSummary.totDist = 0.0;
                            cropSummary.totDistFlat = 0.0;
                            cropSummary.distFlat = 0.0;
                            cropSummary.distClimbing = 0.0;
                            cropSummary.distDescent = 0.0;
                            cropSummary.distSegments = 0.0;
                        }
                        else {
                            cropSummary.totDist += distanceDelta;
                            cropSummary.totDistFlat += horizontalDelta;
                        }
                    }
                    else {
                        cropSummary.totDist += movingDistance;
                        cropSummary.totDistFlat += movingHorizontal;
                        switch (direction) {
                            case 1: {
                                cropSummary.distClimbing += movingHorizontal;
                                break;
                            }
                            case 2: {
                                cropSummary.distDescent += movingHorizontal;
                                break;
                            }
                            default: {
                                cropSummary.distFlat += movingHorizontal;
                                break;
                            }
                        }
                        // distSegments counts only distance within segments and drives the speed
                        // figures below.
                        cropSummary.distSegments += movingDistance;
                    }
                    if (newSegment) {
                        // endTime follows each point, so it ends up at the kept end point's time.
                        // segmentsDuration grows only by time within segments, since timeDelta is
                        // 0 here.
                        cropSummary.overallDuration = (cropSummary.endTime = absoluteTime) - cropSummary.startTime;
                        cropSummary.segmentsDuration += timeDelta;
                        if (cropSummary.gps == 0) {
                            cropSummary.durationClimbing = 0L;
                            cropSummary.durationDescent = 0L;
                            cropSummary.durationFlat = 0L;
                        }
                    }
                    else {
                        cropSummary.overallDuration = (cropSummary.endTime = absoluteTime) - cropSummary.startTime;
                        cropSummary.segmentsDuration += timeDelta;
                        switch (direction) {
                            case 1: {
                                cropSummary.durationClimbing += timeDelta;
                                break;
                            }
                            case 2: {
                                cropSummary.durationDescent += timeDelta;
                                break;
                            }
                            default: {
                                cropSummary.durationFlat += timeDelta;
                                break;
                            }
                        }
                    }
                    // The first point seeds every elevation value. Later points update min, max,
                    // end and the mean weighted by the gps count. The totals use every change
                    // within a segment, unlike the threshold sums above.
                    if (newSegment && cropSummary.gps == 0) {
                        cropSummary.minEle = altitude;
                        cropSummary.maxEle = altitude;
                        cropSummary.startEle = altitude;
                        cropSummary.endEle = altitude;
                        cropSummary.meanEle = altitude;
                        cropSummary.totEleClimbing = 0.0;
                        cropSummary.totEleDescent = 0.0;
                    }
                    else {
                        if (cropSummary.maxEle < altitude) {
                            cropSummary.maxEle = altitude;
                        }
                        if (cropSummary.minEle > altitude) {
                            cropSummary.minEle = altitude;
                        }
                        final double count = cropSummary.gps;
                        cropSummary.meanEle = (cropSummary.meanEle * count + altitude) / (count + 1.0);
                        cropSummary.endEle = altitude;
                        if (!newSegment) {
                            if (altitudeDelta > 0.0) {
                                cropSummary.totEleClimbing += altitudeDelta;
                            }
                            else if (altitudeDelta < 0.0) {
                                cropSummary.totEleDescent += -altitudeDelta;
                            }
                        }
                    }
                    if (newSegment) {
                        if (cropSummary.gps == 0) {
                            cropSummary.maxV = 0.0;
                            cropSummary.evrV = 0.0;
                            cropSummary.meanVClimbing = 0.0;
                            cropSummary.meanVDescent = 0.0;
                        }
                    }
                    else {
                        // A point's own speed can raise the maximum directly.
                        if (cropSummary.maxV < trackPoint.speed) {
                            cropSummary.maxV = trackPoint.speed;
                        }
                        final double trackDistance = cropSummary.distSegments;
                        final double distanceSinceCheck = trackDistance - this.lastDistance;
                        // Speed over stretches longer than 250 m also counts for the maximum
                        if (distanceSinceCheck > 250.0) {
                            final long checkTime = cropSummary.segmentsDuration;
                            final long timeSinceCheck = checkTime - this.lastTime;
                            if (timeSinceCheck > 1000L) {
                                // 300 covered over a time of 60000 gives 300 / 60000 × 1000 = 5.
                                // The checkpoint moves every time 250 is passed, even when the
                                // time gap is 1000 or less and no speed is taken.
                                final double stretchSpeed = distanceSinceCheck / timeSinceCheck * 1000.0;
                                if (cropSummary.maxV < stretchSpeed) {
                                    cropSummary.maxV = stretchSpeed;
                                }
                            }
                            this.lastDistance = trackDistance;
                            this.lastTime = checkTime;
                        }
                        final long movingTime = cropSummary.segmentsDuration;
                        double avgSpeed;
                        if (movingTime > 0L) {
                            avgSpeed = trackDistance / movingTime * 1000.0;
                            // The average is capped at maxV only while distSegments is under 250.
                            // For example, 40 over 5000 gives 8, which is lowered to 6 if maxV is
                            // 6.
                            if (avgSpeed > cropSummary.maxV && trackDistance < 250.0) {
                                avgSpeed = cropSummary.maxV;
                            }
                        }
                        else {
                            avgSpeed = 0.0;
                        }
                        cropSummary.evrV = avgSpeed;
                        // The mean climbing speed is a slope length over climbing time. Total
                        // altitude gain 30 and climbing flat distance 400 give sqrt(900 + 160000)
                        // ≈ 401.1. Flat points change neither mean.
                        switch (direction) {
                            case 1: {
                                final double sqrt = Math.sqrt(Math.pow(cropSummary.totEleClimbing, 2.0) + Math.pow(cropSummary.distClimbing, 2.0));
                                if (cropSummary.durationClimbing > 0L) {
                                    cropSummary.meanVClimbing = sqrt / cropSummary.durationClimbing * 1000.0;
                                }
                                break;
                            }
                            case 2: {
                                final double sqrt = Math.sqrt(Math.pow(cropSummary.totEleDescent, 2.0) + Math.pow(cropSummary.distDescent, 2.0));
                                if (cropSummary.durationDescent > 0L) {
                                    cropSummary.meanVDescent = sqrt / cropSummary.durationDescent * 1000.0;
                                }
                                break;
                            }
                        }
                    }
                    // The first point seeds the start, end and bounds; later points widen the
                    // bounds and move the end.
                    if (newSegment && cropSummary.gps == 0) {
                        cropSummary.startLat = trackPoint.latitude;
                        cropSummary.startLon = trackPoint.longitude;
                        cropSummary.minLat = trackPoint.latitude;
                        cropSummary.minLon = trackPoint.longitude;
                        cropSummary.maxLat = trackPoint.latitude;
                        cropSummary.maxLon = trackPoint.longitude;
                        cropSummary.endLat = trackPoint.latitude;
                        cropSummary.endLon = trackPoint.longitude;
                    }
                    else {
                        if (cropSummary.minLat > trackPoint.latitude) {
                            cropSummary.minLat = trackPoint.latitude;
                        }
                        if (cropSummary.maxLat < trackPoint.latitude) {
                            cropSummary.maxLat = trackPoint.latitude;
                        }
                        if (cropSummary.minLon > trackPoint.longitude) {
                            cropSummary.minLon = trackPoint.longitude;
                        }
                        if (cropSummary.maxLon < trackPoint.longitude) {
                            cropSummary.maxLon = trackPoint.longitude;
                        }
                        cropSummary.endLat = trackPoint.latitude;
                        cropSummary.endLon = trackPoint.longitude;
                    }
                    // gps counts the kept points and doubles as the first-point test above, and
                    // lastPoint advances for the next iteration.
                    cropSummary.gps++;
                    this.lastPoint = trackPoint;
                }
                final WorkoutSummary resultSummary = cropped.summary;
                // settings.metric is read under its read lock and passed with the rebuilt summary
                // to CalorieCalculator.calculate. The result is truncated to int for setEnergy.
                final UserSettings settings = UserSettings.getInstance(context);
                final ReentrantReadWriteLock lock = settings.metricLock;
                lock.readLock().lock();
                float weight;
                try {
                    weight = settings.metric;
                }
                finally {
                    lock.readLock().unlock();
                }
                resultSummary.setEnergy((int) CalorieCalculator.calculate(resultSummary, weight));
                final long currentTimeMillis = System.currentTimeMillis();
                final long lastUpdated = this.summary.workoutVersion;
                // The new version must be higher than the source's. With a source version of 1000
                // and a clock reading of 900, the result is 1001; otherwise the current time is
                // used.
                resultSummary.workoutVersion = ((currentTimeMillis <= lastUpdated) ? (1L + lastUpdated) : currentTimeMillis);
            }
            else {
                cropped = null;
            }
            if (CropFragment.DEBUG) {
                Log.v("CropFragment", " ------------------------------------------  ");
            }
            return cropped;
        }
    }
}
