/*
 * Shows one workout on a Google map that sits inside a custom layout, with header text fields and
 * a list of summary rows beside it. onCreate builds the settings, marker overlay and loaders, and
 * onCreateView inflates the layout, embeds the map view and restores a saved camera. onResume
 * reloads map settings from activity preferences, starts the overlay's worker thread and asks
 * WorkoutResultLoader and ThumbnailLoader for data. The summary result fills the header, sets the
 * overlay's speed bounds and starts a MapRouteLoader task, and route points come back through
 * enqueueWaypoint and enqueueRouteSegment into the MarkerLayer queues. onPause saves the settings
 * and stops the worker thread, and onStop cancels the route task.
 */
package app.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.mivatec.R;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.fragments.overview.OverviewLayout;
import com.mivatec.utils.LockableViewPager;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import androidx.fragment.app.FragmentTransaction;
import app.util.StringUtils2;

import app.broadcast.BooleanResultCallback;
import app.broadcast.ServiceEventReceiver;
import app.dialog.ItemListDialogFragment;
import app.dialog.MessageDialog;
import app.map.DialogPrefs;
import app.map.MarkerLayer;
import app.prefs2.AppUtils;
import app.route.render.RoutePoint;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutMarker;
import app.workout.model.WorkoutSummary;
import app.workout2.KeyCount;
import app.workout2.MapRouteLoader;
import app.workout2.SelectableItemAdapter;
import app.workout2.SportThresholds;
import app.workout2.SportTypes;
import app.workout2.ThumbnailLoader;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutResultLoader;
import androidx.core.content.ContextCompat;

public class OverviewFragment extends SupportMapFragment
        implements
        GoogleMap.OnCameraChangeListener,
        OnMapReadyCallback,
        View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        View.OnClickListener,
        WorkoutDetailsV2Activity.UnsavedChangesGuard,
        LockableViewPager.LockableFragment,
        WorkoutResultLoader.Listener,
        MapRouteLoader.MapListener,
        BooleanResultCallback,
        ThumbnailLoader.Listener,
        SummaryAdapter.SummaryListener {

    /**
     * Simple class name. It is the preference key for the map settings string and the prefix of
     * every key saved in instance state.
     */
    public final String tag = OverviewFragment.class.getSimpleName();
    public final ArrayList<Polyline> pendingPolylines;
    public final ArrayList<Polyline> polylines;
    public FragmentActivity activity;
    /**
     * Created in onAttach, registered in onStart and unregistered in onStop. Connectivity results
     * reach this fragment through onResult(boolean).
     */
    public ServiceEventReceiver connectivityReceiver;
    public SharedPreferences defaultPrefs;
    /**
     * Activity-private preferences that carry the map settings string from onPause to the next
     * onResume, under the key in tag.
     */
    public SharedPreferences statePrefs;
    public ImageButton mapToggleButton;
    public Spinner mapTypeSpinner;
    public SelectableItemAdapter mapTypeAdapter;
    public RelativeLayout mapContainer;
    public TextView messageView;
    public TextView sportLabel;
    public TextView titleView;
    public TextView distanceView;
    public TextView durationLabel;
    public TextView startTimeView;
    public TextView ascentView;
    public TextView altitudeLabel;
    public TextView minValueView;
    public TextView maxValueView;
    /**
     * Holds the map type options, the selected index and the avoidTolls flag. In this class
     * avoidTolls decides whether overlay markers are visible and which toggle icon is shown.
     */
    public DialogPrefs mapSettings;
    public UnitFormatter formatter;
    public View mapView;
    public GoogleMap map;
    public MarkerLayer mapOverlay;
    public MapRouteLoader trackLoader;
    public WorkoutSummary workout;
    public WorkoutResultLoader dataLoader;
    public ThumbnailLoader waypointLoader;
    /**
     * Last thumbnails delivered by ThumbnailLoader. They are handed to waypointAdapter together
     * with workout, and either may still be null when the other arrives.
     */
    public ThumbnailLoader.Thumbnail[] waypoints;
    public OverviewLayout overviewLayout;
    public SummaryAdapter waypointAdapter;
    /**
     * Last camera reported by onCameraChange or rebuilt from saved state. It is written out in
     * onSaveInstanceState.
     */
    public CameraPosition cameraPosition;
    public boolean needsReload = true;
    /**
     * Set back to true whenever a summary for a different workout id arrives. It is saved and
     * restored with instance state.
     */
    public boolean fitToMap = true;
    /**
     * Read from the "workoutid" argument, or -1 when that key is absent. It stays 0 when there are
     * no arguments at all.
     */
    public long workoutId;
    /**
     * These three values are passed to the route task as its last three parameters.
     * onResult(WorkoutSummary) resets them to 0, 1 and -1 before each launch.
     */
    public int lastNumberLoadedWaypoints = 0;
    public int lastSampleRate = 1;
    public int lastWaypointPosition = -1;

    public OverviewFragment() {
        this.pendingPolylines = new ArrayList<Polyline>();
        this.polylines = new ArrayList<Polyline>();
    }

    @Override
    public final boolean isBackHandled() {
        // In state mode 2 a back press is consumed and the layout animates to another state. In
        // any other mode the press is left to the activity.
        if (overviewLayout.getOverviewStateMode() == 2) {
            this.overviewLayout.animateToState();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isLocked() {
        // Until onCreateView assigns overviewLayout, the pager stays unlocked.
        if (overviewLayout != null) {
            // states 2 and 3 keep the pager locked
            int mode = overviewLayout.getOverviewStateMode();
            return mode == 2 || mode == 3;
        }
        return false;
    }

    @Override
    public final int getPosition() {
        Bundle dataBundle = getArguments();
        int position = 0;
        // The position comes from the "num2" argument. It is 0 when there are no arguments or the
        // key is missing.
        if(dataBundle != null) {
            position = dataBundle.getInt("num2", 0);
        }
        return position;
    }

    @Override
    public final void onResult(boolean result) {
        // Connectivity callback: false shows messageView and true hides it. The change is posted
        // to the UI thread because views may only be touched there, and it is skipped while the
        // fragment is not resumed.
        if(isResumed()) {
            requireActivity().runOnUiThread(() -> messageView.setVisibility(result ? View.GONE : View.VISIBLE));
        }
    }

    @Override
    public final void showDialog(ThumbnailLoader.Thumbnail[] items) {
        FragmentManager fm = getFragmentManager();
        // Any fragment already tagged "dialog" is removed before the new one is shown under
        // the same tag.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Because the transaction is on the back stack, a back press pops the dialog rather than
        // leaving the screen.
        ft.addToBackStack(null);
        ItemListDialogFragment newFragment = ItemListDialogFragment.newInstance();
        newFragment.items = items;
        newFragment.show(ft, "dialog");
    }

    @Override
    public final void onItemClick(SummaryAdapter.RowItem item) {
        // Only rows of type 5 or 6 open a message dialog. The dialog shows the row's extra value
        // as an elevation.
        if (item != null && (item.type == 5 || item.type == 6)) {
            int elevation = item.extra;
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            MessageDialog newFragment = new MessageDialog();
            Bundle dataBundle = new Bundle();
            dataBundle.putInt("tagId", 1);

            newFragment.setArguments(dataBundle);

            Context context = this.activity;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int value = 0;
            String strValue = "";
            try {
                // The unit preference is stored as a string and defaults to "0". With value 0 the
                // elevation is shown unchanged with the first unit label. If parsing throws, the
                // trace is printed and the dialog still opens with an empty message.
                value = Integer.parseInt(sharedPreferences.getString(context.getResources().getString(R.string.pref_ewr_key25), "0"));
                if (value == 0) {
                    strValue = elevation + " " + context.getResources().getString(R.string.converter_unit_og);
                } else {
                    // Multiplies by 3.28084 and truncates toward zero. For example, 100 becomes
                    // 328 and 1 becomes 3.
                    int fltvalue = (int) (elevation * 3.28084);
                    strValue = fltvalue + " " + context.getResources().getString(R.string.converter_unit_imperial);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            newFragment.message = strValue;
            newFragment.show(ft, "dialog");
        }
    }

    @Override
    public final void onResult(WorkoutSummary result) {
        // The result is stored even when the fragment is not resumed, so a later adapter refresh
        // can still use it. Views are written only while resumed.
        workout = result;
        if(isResumed()) {
            if (workout != null) {
                // A different workout id sets fitToMap again so the map is fitted to the new
                // route.
                if (workout.id != workoutId) {
                    fitToMap = true;
                    workoutId = workout.id;
                }
                this.overviewLayout.setWorkoutHeader(workout);

                SportThresholds thresholds = SportTypes.wrapById(workout.sport);

                String sportName = activity.getString(SportTypes.getById(workout.sport).nameResId);
                // A comma is appended so the sport name reads as a prefix in front of the title
                // shown next to it.
                sportName = sportName + ",";

                sportLabel.setText(sportName);
                titleView.setText(workout.title);
                // Shows distSegments, and the label beneath gets the distance label text followed
                // by the formatter's distance unit in parentheses.
                distanceView.setText(formatter.formatDistancePrecise(workout.distSegments, false));

                String text = activity.getResources().getString(R.string.overview_analysis_distance_label);
                text = text + " (" + formatter.getDistanceUnit() + ")";
                durationLabel.setText(text);

                startTimeView.setText(formatter.formatHms(workout.segmentsDuration));
                // Without energy data the field shows "---" rather than a formatted zero.
                if (workout.hasEnergy) {
                    ascentView.setText(formatter.formatEnergy(workout.energy, false));
                } else {
                    ascentView.setText("---");
                }
                text = activity.getResources().getString(R.string.overview_analysis_energy_label);
                text = text + " (" + formatter.getEnergyUnit() + ")";
                altitudeLabel.setText(text);

                // minimum and maximum values as pace or speed
                if (thresholds.isPaceType(this.defaultPrefs)) {
                    minValueView.setText(formatter.formatSpeedAsPace(thresholds.getSlowSteadySpeed(defaultPrefs), true));
                    maxValueView.setText(formatter.formatSpeedAsPace(thresholds.getSteadyFastSpeed(defaultPrefs), true));
                } else {
                    minValueView.setText(formatter.formatSpeed(thresholds.getSlowSteadySpeed(defaultPrefs), true));
                    maxValueView.setText(formatter.formatSpeed(thresholds.getSteadyFastSpeed(defaultPrefs), true));
                }
                // The overlay's marker style takes the same two threshold speeds as its lower and
                // upper bounds, so markers and the min/max labels use one range.
                mapOverlay.markerStyle.setLowerBound(thresholds.getSlowSteadySpeed(defaultPrefs));
                mapOverlay.markerStyle.setUpperBound(thresholds.getSteadyFastSpeed(defaultPrefs));
            }
            // The adapter is refreshed even when workout is null, together with whatever
            // thumbnails have arrived.
            waypointAdapter.setWorkout(this.workout,  waypoints);
        }
        // The route parameters are reset on every summary result, whether or not the views were
        // updated.
        lastNumberLoadedWaypoints = 0;
        lastSampleRate = 1;
        lastWaypointPosition = -1;
        if (isAdded()) {
            // The loader gets the application context rather than the activity. The task it starts
            // is kept in trackLoader.task so onStop can cancel it.
            Context applicationContext = getContext().getApplicationContext();
            trackLoader.context = applicationContext;
            // The task gets four longs: workoutId, 0, 1 and -1. It runs on the shared thread pool,
            // so it does not wait behind other AsyncTasks.
            trackLoader.task = new MapRouteLoader.MapUpdateTask(trackLoader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Long[]{workoutId, (long) lastNumberLoadedWaypoints, (long) lastSampleRate,
                            (long) lastWaypointPosition});
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The receiver listens for connectivity changes and for the "BC_SEND_PREFUNITLENGHT"
        // action. Only listening is set up here; registration waits for onStart.
        this.connectivityReceiver = new ServiceEventReceiver(context, new String[]{
                ConnectivityManager.CONNECTIVITY_ACTION,
                "BC_SEND_PREFUNITLENGHT"
        });
        this.connectivityReceiver.connectivityListener = this;
    }

    @Override
    public final void onCameraChange(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        MarkerLayer overlay = this.mapOverlay;
        GoogleMap googleMap = this.map;
        // The zoom is truncated to an int, and markers are rebuilt only when that integer changes.
        // For example, moving from 9.2 to 9.8 keeps 9 and does nothing.
        int zoom = (int) cameraPosition.zoom;
        if (overlay.lastPointCount != zoom) {
            // coarser sampling step at lower zoom levels
            switch (zoom) {
                case 8:
                    overlay.markerEvery = 20;
                    break;
                case 9:
                case 10:
                    overlay.markerEvery = 10;
                    break;
                case 11:
                    overlay.markerEvery = 4;
                    break;
                case 12:
                    overlay.markerEvery = 2;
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
                    overlay.markerEvery = 1;
                    break;
                default:
                    overlay.markerEvery = 100;
                    break;
            }
            overlay.addMarkersToMap(googleMap);
            // The lastMarker holder is created in onMapReady, which is also where overlay.map is
            // set. A non-null map therefore means the holder exists.
            if (overlay.map != null) {
                Marker marker = overlay.lastMarker.marker;
                if (marker != null) {
                    marker.setVisible(false);
                }
            }
        }
        // The zoom is stored on every call, so the next call compares against this camera's
        // integer zoom.
        overlay.lastPointCount = zoom;
    }

    @Override
    public final void onClick(View v) {
        // Refresh refits the map to its bounds. Toggle flips avoidTolls, swaps the icon (true
        // shows feather_map_off, as in onResume) and applies the marker visibility to the map.
        switch (v.getId()) {
            case R.id.overview_map_refresh:
                overviewLayout.fitMapBounds(true);
                break;
            case R.id.overview_map_toggle:
                if (this.mapSettings.avoidTolls) {
                    this.mapSettings.avoidTolls = false;
                    this.mapToggleButton.setImageResource(R.drawable.feather_map_on);
                } else {
                    this.mapSettings.avoidTolls = true;
                    this.mapToggleButton.setImageResource(R.drawable.feather_map_off);
                }
                this.mapOverlay.setMarkersVisible(map, this.mapSettings.avoidTolls);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The formatter, preferences, settings and overlay are built here because onCreateView
        // reads mapSettings.options and later callbacks use the others.
        this.activity = getActivity();
        this.formatter = new UnitFormatter(this.activity.getApplicationContext());
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        this.statePrefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        this.setHasOptionsMenu(true);

        this.mapSettings = new DialogPrefs(activity);
        this.mapOverlay = new MarkerLayer(getActivity());

        dataLoader = new WorkoutResultLoader();
        trackLoader = new MapRouteLoader();
        // Both loaders report back to this fragment, the summary through onResult and the route
        // through the MapListener methods.
        dataLoader.listener = this;
        trackLoader.listener = this;

        final Bundle arguments = getArguments();
        if (arguments != null) {
            workoutId = arguments.getLong("workoutid", -1);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The superclass creates the actual map view, which is then placed inside this fragment's
        // own layout.
        mapView = super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_overview, container, false);

        this.overviewLayout = (OverviewLayout) rootView.findViewById(R.id.overview_holder);

        final ListView listView = rootView.findViewById(R.id.overview_listview);
        overviewLayout.setListView(listView);

        this.mapContainer = (RelativeLayout) rootView.findViewById(R.id.overview_map_holder);
        // Inserting at index 0 makes the map the first child, so controls added later in the same
        // holder draw on top of it. getMapAsync then triggers onMapReady.
        mapContainer.addView(mapView, 0);
        getMapAsync(this);

        TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
        overviewLayout.setTabLayout(tabLayout);

        this.mapTypeSpinner = rootView.findViewById(R.id.overview_map_spinner);
        this.mapTypeSpinner.setOnItemSelectedListener(this);
        Drawable background = this.mapTypeSpinner.getBackground();
        // The spinner background is tinted white, with SRC_ATOP keeping its shape and replacing
        // its colour.
        background.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this.activity, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP));
        mapTypeAdapter = new SelectableItemAdapter(getActivity(), R.layout.row_list_spinner, mapSettings.options, false);
        mapTypeAdapter.setDropDownViewResource(R.layout.row_list_spinner_drop_down);
        this.mapTypeSpinner.setAdapter(mapTypeAdapter);

        this.messageView = rootView.findViewById(R.id.overview_message);
        this.messageView.setVisibility(View.GONE);

        this.sportLabel = (TextView) rootView.findViewById(R.id.overview_top_sport);

        this.titleView = (TextView) rootView.findViewById(R.id.overview_top_title);

        this.distanceView = (TextView) rootView.findViewById(R.id.overview_bottom_distance);

        this.durationLabel = rootView.findViewById(R.id.overview_bottom_label_distance);

        this.startTimeView = rootView.findViewById(R.id.overview_bottom_duration);

        this.ascentView = rootView.findViewById(R.id.overview_bottom_altitude);

        this.altitudeLabel = (TextView) rootView.findViewById(R.id.overview_bottom_label_altitude);
        this.minValueView = rootView.findViewById(R.id.overview_min_value);
        this.maxValueView = rootView.findViewById(R.id.overview_max_value);

        ((ImageButton) rootView.findViewById(R.id.overview_map_refresh)).setOnClickListener(this);
        this.mapToggleButton = (ImageButton) rootView.findViewById(R.id.overview_map_toggle);
        this.mapToggleButton.setOnClickListener(this);

        waypointAdapter = new SummaryAdapter(getActivity(), new ArrayList<SummaryAdapter.RowItem>());
        waypointAdapter.listener = this;
        listView.setAdapter(waypointAdapter);

        // After recreation, the map settings, spinner selection, fitToMap and camera are taken
        // from saved state. onResume then reloads the settings from preferences.
        if (savedInstanceState != null) {
            String mapSettingsString = savedInstanceState.getString(tag, "");
            mapSettings.loadPreferences(mapSettingsString);
            int spinnerSelection = mapSettings.selectedIndex;
            mapTypeAdapter.setSelectedPosition(spinnerSelection);
            mapTypeSpinner.setSelection(spinnerSelection);

            fitToMap = savedInstanceState.getBoolean(tag + "mFitToMap", true);
            boolean isChecked = savedInstanceState.getBoolean(tag + "CP", false);
            if (isChecked) {
                // Coordinates were saved as integer millionths of a degree. For example, 48856600
                // divides back to 48.8566.
                double lat = savedInstanceState.getInt(tag + "CPLat", 0) / 1000000.0;
                double lon = savedInstanceState.getInt(tag + "CPLon", 0) / 1000000.0;
                LatLng latLng = new LatLng(lat, lon);
                float zoomV = savedInstanceState.getFloat(tag + "CPZoom", 1);
                float bearingV = savedInstanceState.getFloat(tag + "CPBearing", 0);
                float tiltV = savedInstanceState.getFloat(tag + "CPTilt", 0);
                cameraPosition = new CameraPosition.Builder().target(latLng).zoom(zoomV).bearing(bearingV).tilt(tiltV).build();
            }
        } else {
            // With no saved state the spinner starts at the first entry until onResume applies the
            // stored selection.
            mapTypeAdapter.setSelectedPosition(0);
            mapTypeSpinner.setSelection(0);
        }

        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The map is cleared and dropped, and the receiver's listener is detached so no late
        // broadcast calls into this destroyed fragment.
        if (map != null)
            map.clear();
        map = null;
        connectivityReceiver.connectivityListener = null;
        connectivityReceiver = null;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // The map view is detached from the holder because onCreateView adds the newly created one
        // on the next view creation.
        mapContainer.removeView(mapView);
        waypointAdapter.listener = null;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // onResume's setSelection can fire this callback too. The index check skips work when the
        // selection already matches the settings.
        if (mapSettings.selectedIndex != position) {
            Spinner spinner = (Spinner) parentView;
            // Each adapter item is a KeyCount whose count is the map type value, and mapSettings
            // converts it back to its own index.
            int itemValue = ((KeyCount) (spinner.getAdapter().getItem(position))).count;
            mapTypeAdapter.setSelectedPosition(position);
            mapSettings.setSelectedIndexFromValue(itemValue);
            if (map != null) {
                map.setMapType(mapSettings.getSelectedValue());
            }
        }
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        try {
            // A night or day style is loaded from raw resources. A missing resource is caught and
            // the map keeps its default style.
            FragmentActivity context = getActivity();
            if (context != null) {
                if (AppUtils.isNightMode(context))
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.style_night));
                else
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.style));
            }
        } catch (Resources.NotFoundException e) {
            // keep the default map style
        }

        // Marker holders are rebuilt only when a different map instance arrives. A repeated call
        // with the same map keeps the existing holders.
        if (googleMap != mapOverlay.map) {
            mapOverlay.currentMarker = new MarkerLayer.MarkerHolder(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_position))
                    .anchor(0.5F, 0.5F));

            mapOverlay.endMarker = new MarkerLayer.MarkerHolder(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pending))
                    .anchor(0.5F, 0.5F));

            // The last-marker holder gets a z-index of 1, which draws it above markers at the
            // default 0.
            mapOverlay.lastMarker = new MarkerLayer.MarkerHolder(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.end_flagred_big_alt))
                    .anchor(0.5F, 0.5F).zIndex(1.0F));
        }
        mapOverlay.map = googleMap;

        // Once the map is ready, camera changes, the layout, marker visibility and map type are
        // all attached to it, and the map toolbar is turned off.
        map.setOnCameraChangeListener(this);
        this.overviewLayout.setMap(this.map);
        this.mapOverlay.setMarkersVisible(map, mapSettings.avoidTolls);
        map.setMapType(mapSettings.getSelectedValue());
        map.getUiSettings().setMapToolbarEnabled(false);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up button follows the same rule as isBackHandled, and only mode 2 consumes it here.
        boolean handled = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                if (overviewLayout.getOverviewStateMode() == 2) {
                    overviewLayout.animateToState();
                    handled = true;
                }
                break;
        }
        return handled;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The settings are saved to activity preferences so the next onResume restores the map
        // type and marker toggle.
        SharedPreferences.Editor editor = statePrefs.edit();
        editor.putString(tag, mapSettings.toPreferenceString());
        editor.apply();

        // stop the overlay worker thread
        if (mapOverlay.running) {
            mapOverlay.running = false;
            HandlerThread overlayThread = mapOverlay.workerThread;
            if (overlayThread != null) {
                overlayThread.getLooper().quit();
                mapOverlay.workerThread = null;
            }
            mapOverlay.workerHandler = null;
        }

        // The activity's exit guard is cleared while paused. onResume sets it back to this
        // fragment.
        if (getActivity() instanceof WorkoutDetailsV2Activity)
            ((WorkoutDetailsV2Activity) getActivity()).exitGuard = null;
    }

    @Override
    public final void onProgress2(int progress) {
    }

    @Override
    public final void onResume() {
        // The settings are reloaded on every resume, which overrides any selection restored in
        // onCreateView.
        super.onResume();

        String mapSettingsString = statePrefs.getString(tag, "");
        mapSettings.loadPreferences(mapSettingsString);

        int spinnerSelection = mapSettings.selectedIndex;
        mapTypeAdapter.setSelectedPosition(spinnerSelection);
        mapTypeSpinner.setSelection(spinnerSelection);

        // The unit preference string is parsed to an int and given to both the overlay and its
        // tracker. A non-numeric value would throw here.
        String unitMode = defaultPrefs.getString(activity.getResources().getString(R.string.pref_ewr_key25), "0");
        int distanceUnit = mapOverlay.distanceUnit = Integer.parseInt(unitMode);
        mapOverlay.tracker.setUnit(distanceUnit);

        // start the overlay worker thread
        if (!mapOverlay.running) {
            mapOverlay.running = true;
            (mapOverlay.workerThread = new HandlerThread("MapOverlayThread")).start();
            mapOverlay.workerHandler = new Handler(mapOverlay.workerThread.getLooper());
        }

        if (map != null) {
            map.setMapType(mapSettings.getSelectedValue());
        }

        if (mapSettings.avoidTolls)
            this.mapToggleButton.setImageResource(R.drawable.feather_map_off);
        else
            this.mapToggleButton.setImageResource(R.drawable.feather_map_on);

        this.mapOverlay.setMarkersVisible(this.map, mapSettings.avoidTolls);
        if (getActivity() instanceof WorkoutDetailsV2Activity) {
            ((WorkoutDetailsV2Activity) getActivity()).exitGuard = this;
        }

        connectivityReceiver.checkConnectivity();

        // Both loads need waypointLoader, which onStart creates before every onResume. The summary
        // load passes mode 1.
        dataLoader.load(workoutId, getContext().getApplicationContext(), 1);
        waypointLoader.load(workoutId, getContext().getApplicationContext());
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The settings string is saved here as well as in onPause, so it is kept across recreation
        // without relying on preferences.
        outState.putString(tag, mapSettings.toPreferenceString());

        outState.putBoolean(tag + "mFitToMap", fitToMap);
        if (cameraPosition != null) {
            outState.putBoolean(tag + "CP", true);
            // Latitude and longitude are scaled by one million and truncated to ints. For example,
            // 48.85661 is stored as 48856610.
            outState.putInt(tag + "CPLat", (int) (cameraPosition.target.latitude * 1000000.0));
            outState.putInt(tag + "CPLon", (int) (cameraPosition.target.longitude * 1000000.0));
            outState.putFloat(tag + "CPZoom", cameraPosition.zoom);
            outState.putFloat(tag + "CPBearing", cameraPosition.bearing);
            outState.putFloat(tag + "CPTilt", cameraPosition.tilt);
        } else {
            outState.putBoolean(tag + "CP", false);
        }
        //persist pathLoading
        outState.putInt(tag + "mLastNumberLoadedWaypoints", lastNumberLoadedWaypoints);
        outState.putInt(tag + "mLastSampleRate", lastSampleRate);
        outState.putInt(tag + "mLastWaypointPosition", lastWaypointPosition);
    }

    @Override
    public final void onStart() {
        // A new ThumbnailLoader is made on every start, and onStop clears its listener so results
        // arriving after stop are ignored.
        super.onStart();
        connectivityReceiver.register();
        waypointLoader = new ThumbnailLoader();
        waypointLoader.listener = this;
    }

    @Override
    public final void onStop() {
        super.onStop();
        connectivityReceiver.unregister();
        // A running route task is cancelled with interruption allowed. An already cancelled task
        // is left alone.
        if (trackLoader.task != null) {
            if (!trackLoader.task.isCancelled()) {
                trackLoader.task.cancel(true);
            }
        }
        waypointLoader.listener = null;
    }

    @Override
    public final void onThumbnailsLoaded(ThumbnailLoader.Thumbnail[] items) {
        // The adapter is refreshed with the current workout, which may still be null if the
        // summary has not arrived.
        this.waypoints = items;
        waypointAdapter.setWorkout(this.workout,  this.waypoints);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // During a move the parent may not intercept, so it cannot take over the drag. Up or
        // cancel hands control back to it, and every event is consumed.
        switch (action) {
            case MotionEvent.ACTION_UP:
                // Allow the parent to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_CANCEL:
                // Allow the parent to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Handle ListView touch events.
        return true;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    public final void clearCaches() {
        // Nothing happens unless the fragment is attached. Each queue is cleared together with its
        // paired collection while holding that collection's monitor.
        if (isAdded()) {
            MarkerLayer overlay = this.mapOverlay;
            synchronized (overlay.points) {
                overlay.points.clear();
                overlay.pointQueue.clear();
            }
            synchronized (overlay.drainedBatch) {
                overlay.drainQueue.clear();
                overlay.drainedBatch.clear();
            }
            synchronized (overlay.pointBatch) {
                overlay.pointBatchQueue.clear();
                overlay.pointBatch.clear();
            }
            // After the tracker is reset the overlay is disabled, and needsReload is set to true.
            overlay.tracker.reset();
            overlay.enabled = false;
            needsReload = true;
        }
    }

    public final void enqueueWaypoint(TrackPoint point) {
        // The point is queued as a RoutePoint and also fed to the tracker with its position,
        // speed, distance, duration, segment and id. ArrayBlockingQueue.offer drops the item
        // without an error when the queue is full.
        if (isAdded()) {
            MarkerLayer overlay = this.mapOverlay;
            overlay.pointQueue.offer(new RoutePoint(point));
            overlay.tracker.update(point.latitude, point.longitude, point.altitude, point.speed,
                    point.distance, point.duration, point.segment, point.pointId, false);
        }
    }

    public final void enqueueRouteSegment(TrackPoint previous, TrackPoint current) {
        if (isAdded()) {
            MarkerLayer overlay = this.mapOverlay;
            ArrayBlockingQueue<WorkoutMarker> markerQueue = overlay.drainQueue;
            // A current point of type 6 adds only one type 1 marker at the previous point. Any
            // other type queues an empty RoutePoint, then a type 2 marker at the previous point
            // and a type 1 marker at the current one.
            if (current.type == 6) {
                WorkoutMarker marker = new WorkoutMarker();
                marker.lat = previous.latitude;
                marker.lon = previous.longitude;
                marker.markerType = 1;
                markerQueue.offer(marker);
            } else {
                overlay.pointQueue.offer(new RoutePoint());
                WorkoutMarker marker = new WorkoutMarker();
                marker.lat = previous.latitude;
                marker.lon = previous.longitude;
                marker.markerType = 2;
                markerQueue.offer(marker);
                WorkoutMarker nextMarker = new WorkoutMarker();
                nextMarker.lat = current.latitude;
                nextMarker.lon = current.longitude;
                nextMarker.markerType = 1;
                markerQueue.offer(nextMarker);
            }
        }
    }

}
