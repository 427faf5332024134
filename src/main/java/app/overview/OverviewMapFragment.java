/*
 * Fragment that shows one workout on an osmdroid map with summary texts and a list of summary
 * rows, inside an overview layout that can expand the map. onCreate builds the loaders, the
 * settings wrapper, both overlays and the map view; onCreateView puts that map into the inflated
 * layout and binds the texts and buttons; onStart creates the thumbnail loader and registers the
 * broadcast receiver; onResume restores settings and starts the summary and thumbnail loads. The
 * summary result fills the texts and speed thresholds and then starts the route load, whose result
 * redraws the route overlay and refits the map bounds. The layout's state mode drives isLocked,
 * back and home: mode 2 is collapsed first, and modes 2 and 3 lock.
 */
package app.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.mivatec.R;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.fragments.overview.OverviewOSMLayout;
import com.mivatec.utils.LockableViewPager;

import java.util.ArrayList;

import app.broadcast.BooleanResultCallback;
import app.broadcast.ServiceEventReceiver;
import app.dialog.ItemListDialogFragment;
import app.map.DialogPrefs;
import app.map.RouteOverlay;
import app.map.TextOverlay;
import app.workout.model.WorkoutSummary;
import ui.UiRunnable;
import app.util.StringUtils2;
import app.workout2.RecordLoader;
import app.workout2.SportThresholds;
import app.workout2.SportType;
import app.workout2.SportTypes;
import app.workout2.ThumbnailLoader;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutResultLoader;

/**
 * Overview screen of a workout. It shows a map with key metrics.
 */
public class OverviewMapFragment extends Fragment implements View.OnTouchListener,
        View.OnClickListener, WorkoutDetailsV2Activity.UnsavedChangesGuard,
        LockableViewPager.LockableFragment, WorkoutResultLoader.Listener,
        RecordLoader.LoadListener, BooleanResultCallback,
        ThumbnailLoader.Listener,SummaryAdapter.SummaryListener

{

    /**
     * Prefix of every saved-state key and key of the settings string in the activity preferences.
     */
    public final String tag = "OverviewFragment";
    public RouteOverlay overlay;
    /**
     * Text overlay anchored bottom-right on the map; configured in onCreate.
     */
    public TextOverlay routeOverlay;

    public OverviewOSMLayout overviewLayout;

    /**
     * True until the first route result has been drawn; passed to updateRoute and then cleared.
     */
    public boolean firstLoad = true;

    /**
     * Set back to true whenever a summary for a different workout id arrives; saved in
     * onSaveInstanceState and read back in onCreateView.
     */
    public boolean fitToMap = true;

    public ImageButton toggleButton;

    /**
     * Created once in onCreate rather than per view, so the same map is added to each new view and
     * removed again in onDestroyView.
     */
    public org.osmdroid.views.MapView mapView;
    /** Receives connectivity changes and unit preference broadcasts */
    public ServiceEventReceiver connectivityReceiver;

    /** The unit formatter */
    public UnitFormatter formatter;

    /**
     * dataLoader delivers the summary to onResult(WorkoutSummary), routeLoader the route to
     * onLoaded; both report to this fragment.
     */
    public WorkoutResultLoader dataLoader;
    public RecordLoader routeLoader;

    /**
     * Its avoidTolls flag decides whether the route overlay shows markers; written as a string in
     * onPause and onSaveInstanceState.
     */
    public DialogPrefs settings;

    public TextView elevationView;
    public TextView nameView;

    public TextView dateView;

    public TextView distanceView;
    public TextView speedView;
    public TextView timeView;
    public TextView heightView;
    public TextView extraView;
    public TextView notesView;

    public TextView hintView;

    public FragmentActivity hostActivity;

    public WorkoutSummary workout;

    /**
     * Passed to every route load; reset to 1 and -1 before each one in onResult.
     */
    public int sampleRate = 1; /* takeEveryNthPoint */
    public int waypointPosition = -1; /* startWaypoint */

    /**
     * Taken from the workoutid argument (-1 when missing) and replaced by the summary's id when
     * that differs.
     */
    public long workoutId;

    public RelativeLayout mapContainer;

    public SharedPreferences defaultPrefs;
    /**
     * defaultPrefs holds app-wide values such as thresholds and route colour; prefs is the
     * activity's private store holding the settings string under tag.
     */
    public SharedPreferences prefs;

    public SummaryAdapter adapter;

    /**
     * Last loaded thumbnails, kept so a later summary can be handed to the adapter together with
     * them.
     */
    public ThumbnailLoader.Thumbnail[] waypoints;

    /**
     * Created anew in each onStart, so it does not exist before the fragment first starts.
     */
    public ThumbnailLoader waypointLoader;

    @Override
    public boolean isBackHandled()
    {
        boolean result = false;
        // Only the expanded mode 2 is collapsed by back; during the animation (3) this returns
        // false.
        if (overviewLayout.getOverviewStateMode() == 2)
        {
            overviewLayout.animateTransition();
            result = true;
        }
        return result;
    }

    /**
     * @return true while the map is expanded or animating
     */
    @Override
    public boolean isLocked()
    {
        // Guarded because the pager may ask before onCreateView has set the layout.
        if (overviewLayout != null)
        {
            int state = overviewLayout.getOverviewStateMode();
            if (state == 2 || state == 3)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPosition()
    {
        final Bundle bundle = getArguments();
        if (bundle != null)
        {
            // Position comes from the num2 argument, 0 when missing or without arguments.
            return bundle.getInt("num2", 0);
        }
        return 0;
    }

    @Override
    public void onThumbnailsLoaded(ThumbnailLoader.Thumbnail[] loaded)
    {
        waypoints = loaded;
        // The summary passed along may still be null if thumbnails arrive before it.
        adapter.setWorkout(workout, loaded);
    }

    @Override
    public void onProgress2(int progress)
    {
        // nothing to do
    }

    @Override
    public void onResult(boolean result)
    {
        // Boolean results are acted on only while resumed, and the work is handed to the UI
        // thread.
        if (isResumed())
        {
            requireActivity().runOnUiThread(new UiRunnable(this, result, 1));
        }
    }

    @Override
    public void onLoaded(RecordLoader.LoadResult result)
    {
        // The route's trackColor serves as the sport id for the thresholds that colour the
        // overlay.
        final int sportType = result.trackColor;
        final SportThresholds thresold = SportTypes.wrapById
                (sportType);
        overlay.mediumThreshold = thresold.getSlowSteadySpeed(defaultPrefs);
        overlay.highThreshold = thresold.getSteadyFastSpeed
                (defaultPrefs);
        // firstLoad is read before being cleared, so only the first route result gets true.
        overlay.updateRoute(result, firstLoad);

        mapView.invalidate();
        firstLoad = false;

        // Passes false here, while the location button passes true.
        overviewLayout.updateMapBounds(false);
    }



    @Override
    public void showDialog(final ThumbnailLoader.Thumbnail[] thumb)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);


        ItemListDialogFragment dialog = ItemListDialogFragment.newInstance();
        dialog.items = thumb;
        dialog.show(ft, "dialog");
    }

    @Override
    public void onResult(WorkoutSummary summary)
    {
        // Stored even when not resumed, so a later thumbnail result can still use it.
        workout = summary;

        if (isResumed())
        {

            if (workout != null)
            {
                long workoutId = workout.id;
                // A summary for a different workout turns fitToMap back on.
                if (workoutId != this.workoutId)
                {
                    // default fit to map
                    fitToMap = true;
                    this.workoutId = workoutId;
                }

                overviewLayout.setWorkoutHeader(workout);



                final int sportType = workout.sport;
                final SportType settings = SportTypes.getById(sportType);
                // The sport's name followed by a comma.
                String name = hostActivity.getString(settings.nameRes) + ",";
                nameView.setText(name);

                notesView.setText(workout.title);
                dateView.setText(UnitFormatter.formatDateTime(2, workout.startTime));


                String speedLabel = hostActivity.getResources().getString(R.string.mean_duration)
                        + " (" + formatter.getSpeedUnit() + ")";
                speedView.setText(speedLabel);
                timeView.setText(UnitFormatter.formatHms(workout.segmentsDuration));

                if (workout.hasEnergy)
                {
                    heightView.setText(formatter.formatEnergy
                            (workout.energy, false));
                }
                else
                {
                    heightView.setText("---");
                }

                String extra = hostActivity.getResources().getString(R.string.calories)
                        + " (" + formatter.getEnergyUnit() + ")";
                extraView.setText(extra);

                SportThresholds thresold = SportTypes.wrapById
                        (sportType);
                // Pace-type sports show both thresholds as pace, others as speed; the same two
                // values also set the overlay's colour bands.
                if (thresold.isPaceType(defaultPrefs))
                {
                    distanceView.setText(formatter.formatSpeedAsPace
                            (thresold.getSlowSteadySpeed(defaultPrefs), true));
                    elevationView.setText(formatter.formatSpeedAsPace
                            (thresold.getSteadyFastSpeed(defaultPrefs), true));
                }
                else
                {
                    distanceView.setText(formatter.formatSpeed
                            (thresold.getSlowSteadySpeed(defaultPrefs), true));
                    elevationView.setText(formatter.formatSpeed
                            (thresold.getSteadyFastSpeed(defaultPrefs), true));
                }
                overlay.mediumThreshold = thresold.getSlowSteadySpeed(defaultPrefs);
                overlay.highThreshold = thresold.getSteadyFastSpeed(defaultPrefs);
            }
            // Called even when the summary is null.
            adapter.setWorkout(workout,  waypoints);
        }

        // load the route from the beginning with the default sample rate
        sampleRate = 1;
        waypointPosition = -1;
        // The route load needs an attached fragment for its context; it runs with the stored
        // workoutId even when not resumed or when the summary was null.
        if (isAdded())
        {
            routeLoader.startLoad(workoutId, getContext().getApplicationContext(),
                    0, sampleRate, waypointPosition);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Listens for connectivity changes and the BC_SEND_PREFUNITLENGHT broadcast; results come
        // back through onResult(boolean).
        connectivityReceiver = new ServiceEventReceiver(context, new String[]{ConnectivityManager.CONNECTIVITY_ACTION,
                "BC_SEND_PREFUNITLENGHT"});
        connectivityReceiver.connectivityListener = this;
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        if (id == R.id.buttonTrigger)
        {
            // Each click flips avoidTolls and the arrow icon, then the overlay's marker flag
            // follows and the map is redrawn.
            if (settings.avoidTolls)
            {
                settings.avoidTolls = false;
                toggleButton.setImageResource(R.drawable.keyboard_arrow_down);
            }
            else
            {
                settings.avoidTolls = true;
                toggleButton.setImageResource(R.drawable.keyboard_arrow_up);
            }
            overlay.showMarkers = settings.avoidTolls;
            mapView.invalidate();
        }
        else if (id == R.id.btn_my_location)
        {
            // true here, unlike the false passed after a route load.
            overviewLayout.updateMapBounds(true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();

        formatter = new UnitFormatter(hostActivity.getApplicationContext());

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);

        // Private preferences of the host activity, shared by fragments of that activity.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        // have a custom options menu for this fragment
        setHasOptionsMenu(true);

        settings = new DialogPrefs(hostActivity);

        dataLoader = new WorkoutResultLoader();
        routeLoader = new RecordLoader();

        dataLoader.listener = this;
        routeLoader.listener = this;

        final Bundle bundle = getArguments();
        if (bundle != null)
        {
            long activityId = bundle.getLong("workoutid", -1);
            workoutId = activityId;
        }

        routeOverlay = new TextOverlay(hostActivity);
        routeOverlay.text = getString(R.string.hint_select_name_map);
        int color = androidx.core.content.ContextCompat.getColor(hostActivity, 2131100569);
        routeOverlay.paint.setColor(color);
        routeOverlay.rightAligned = true;
        routeOverlay.bottomAligned = true;
        // Text size is 10 density-independent pixels in screen pixels, e.g. 10 × 2.0 = 20 px.
        routeOverlay.paint.setTextSize(routeOverlay.metrics.density * 10);

        overlay = new RouteOverlay(hostActivity);
        // osmdroid expects its configuration loaded before a MapView is created.
        org.osmdroid.config.Configuration.getInstance().load(hostActivity,
                PreferenceManager.getDefaultSharedPreferences(hostActivity));

        mapView = new org.osmdroid.views.MapView(getActivity());
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        // osmdroid draws overlays in list order, so the route overlay is drawn above the text
        // overlay.
        mapView.getOverlays().add(routeOverlay);
        mapView.getOverlays().add(overlay);

        // Zoom is kept between levels 4 and 17.
        mapView.setMinZoomLevel(4d);
        mapView.setMaxZoomLevel(17d);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * Any saved state will be available in savedInstanceState.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // the view which will be inflated and returned
        View view = inflater.inflate(R.layout.activity_workout_overview_mapview, container, false);
        overviewLayout = (OverviewOSMLayout) view.findViewById(R.id.overview_root);
        ListView magicView = (ListView) view.findViewById(R.id.summary_listview);
        // The layout needs the list to coordinate it with its own scrolling.
        overviewLayout.setListView(magicView);

        mapContainer = (RelativeLayout) view.findViewById(R.id.map_container);
        // Index 0 places the map behind the container's other children.
        mapContainer.addView(mapView, 0);

        // The tab bar belongs to the activity's view, not this fragment's, so it is looked up
        // there.
        TabLayout outerTabLayout = (TabLayout)  getActivity().findViewById(R.id.overview_tabs);

        overviewLayout.setTabLayout(outerTabLayout);

        overviewLayout.setMap (mapView);

        hintView = (TextView) view.findViewById(R.id.hint_text);
        hintView.setVisibility(View.GONE);


        nameView = ((TextView) view.findViewById(R.id.name_label));
        notesView = ((TextView) view.findViewById(R.id.name_text));
        dateView = ((TextView) view.findViewById(R.id.dateValue));

        speedView = ((TextView) view.findViewById(R.id.speedLabel));
        timeView = ((TextView) view.findViewById(R.id.timeValue));

        heightView = ((TextView) view.findViewById(R.id.heightValue));
        extraView = ((TextView) view.findViewById(R.id.extraLabel));

        distanceView = ((TextView) view.findViewById(R.id.distanceTextView));
        elevationView = ((TextView) view.findViewById(R.id.avgspeedTextView));


        final ImageButton myLocationButton = (ImageButton) view.findViewById(R.id
                .btn_my_location);
        myLocationButton.setOnClickListener(this);

        toggleButton = ((ImageButton) view.findViewById(R.id.buttonTrigger));
        toggleButton.setOnClickListener(this);


        adapter = new SummaryAdapter(getActivity(), new ArrayList<SummaryAdapter.RowItem>());
        adapter.listener = this;
        magicView.setAdapter(adapter);



        // restore the previous state
        if (savedInstanceState != null)
        {
            final String saved = savedInstanceState.getString(tag, "");
            // Saved settings are loaded here and again from prefs in onResume, which runs later.
            settings.loadPreferences(saved);

            fitToMap = savedInstanceState.getBoolean(tag + "mFitToMap", true);


            final boolean cameraPositionAvailable = savedInstanceState.getBoolean
                    (tag + "CP",
                    false);
            if (cameraPositionAvailable)
            {
                int latE6 = savedInstanceState.getInt(tag + "CPLat", 0);
                int lonE6 = savedInstanceState.getInt(tag + "CPLon", 0);

                // Coordinates are stored as micro-degrees: 52520000 / 1E6 = 52.52.
                double lat = latE6 / 1E6;
                double lon = lonE6 / 1E6;

                final LatLng latLng = new LatLng(lat, lon);
                final float zoom = savedInstanceState.getFloat(tag + "CPZoom", 1f);
                final float bearing = savedInstanceState.getFloat(tag + "CPBearing", 0f);
                final float tilt = savedInstanceState.getFloat(tag + "CPTilt", 0f);
            }
        }

        return view;
    }

    /** Called when the fragment is no longer in use. */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The receiver's listener is cleared before the receiver is dropped, so it keeps no
        // reference to this fragment.
        mapView = null;
        connectivityReceiver.connectivityListener = null;
        connectivityReceiver = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaches the shared map so the next view created for this fragment can add it again.
        mapContainer.removeView(mapView);
        adapter.listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case android.R.id.home:
                // collapse the expanded layout first
                if (overviewLayout.getOverviewStateMode() == 2)
                {
                    // Home collapses the expanded map first and counts as handled.
                    overviewLayout.animateTransition();
                    returnValue = true;
                }
                break;

            default:
                break;
        }
        return returnValue;
    }

    /** Called when the Fragment is no longer resuming. */
    @Override
    public void onPause()
    {
        super.onPause();

        // The map must be paused along with the fragment and resumed in onResume.
        mapView.onPause();

        // store the settings in the activity preferences
        SharedPreferences.Editor editor = prefs.edit();
        // Settings survive in the activity preferences and are read back in onResume.
        final String settingsString = settings.toPreferenceString();
        editor.putString(tag, settingsString);
        editor.apply();
        // cleanup
        overlay.onPause();

        // Unregisters the exit guard that onResume installed.
        if (getActivity() instanceof WorkoutDetailsV2Activity)
        {
            ((WorkoutDetailsV2Activity) getActivity()).exitGuard = null;
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        final String saved = prefs.getString(tag, "");
        settings.loadPreferences(saved);

        // Route colour preference, "0" when unset.
        String routeColor = defaultPrefs.getString(hostActivity.getResources().getString(R
                .string.pref_ewr_key25), "0");

        mapView.onResume();
        mapView.setTilesScaledToDpi(true);



        // The parsed value becomes both the overlay's distanceUnit and the splitter's unit; a
        // non-numeric string throws NumberFormatException.
        int colorMode = overlay.distanceUnit = Integer.parseInt(routeColor);
        overlay.splitter.setUnit(colorMode);
        overlay.onResume();

        if (settings.avoidTolls)
        {
            toggleButton.setImageResource(R.drawable.keyboard_arrow_up);
        }
        else
        {
            toggleButton.setImageResource(R.drawable.keyboard_arrow_down);
        }
        // Marker visibility follows the restored avoidTolls, like the arrow icon above.
        overlay.showMarkers = settings.avoidTolls;

        if (getActivity() instanceof WorkoutDetailsV2Activity)
        {
            ((WorkoutDetailsV2Activity) getActivity()).exitGuard = this;
        }




        // Checks connectivity now, since a change while paused may not have arrived.
        connectivityReceiver.checkConnectivity();

        // The summary load comes first; its result then triggers the route load.
        dataLoader.load(workoutId, getContext().getApplicationContext(), 1);

        // Uses the loader created in onStart, which always runs before onResume.
        waypointLoader.load(workoutId, getContext().getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);

        final String settingsString = settings.toPreferenceString();
        outstate.putString(tag, settingsString);


        outstate.putBoolean(tag + "mFitToMap", fitToMap);
        // Loaded waypoint count is saved as 0 in every case.
        outstate.putInt(tag + "mLastNumberLoadedWaypoints", 0);
        outstate.putInt(tag + "mLastSampleRate", sampleRate);
        outstate.putInt(tag + "mLastWaypointPosition", waypointPosition);
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Registered in onStart and unregistered in onStop, so broadcasts arrive only while
        // started.
        connectivityReceiver.register();
        waypointLoader = new ThumbnailLoader();
        waypointLoader.listener = this;
    }

    /** Called when the Fragment is no longer started. */
    @Override
    public void onStop()
    {
        super.onStop();

        connectivityReceiver.unregister();
        // A route load still running when the fragment stops is cancelled; thumbnail results stop
        // reaching this fragment.
        routeLoader.cancelTask();

        waypointLoader.listener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        final int action = ev.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Disallow the parent to intercept touch events while dragging
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    /**
     * Row clicks are ignored on this screen.
     */
    @Override
    public void onItemClick(SummaryAdapter.RowItem item)
    {

    }
}
