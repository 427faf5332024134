/*
 * Shows a workout's GPS track on a Google map inside its own layout, with a tool bar (map type
 * spinner, fit-track button, marker toggle), a speed legend and a no-internet notice. In onStart
 * the BroadcastCommunicator is activated and asked for the current values. A workout id from
 * onWorkoutId starts a header load, and the header callback starts an incremental waypoint load.
 * That load streams waypoints into MapOverlay and ends in onNewWaypointsDone, which draws the
 * paths and frames the camera. The loading flags and the last-loaded counters carry state from one
 * load to the next. Settings and the camera position are stored under keys prefixed by
 * mPreferencesId in onPause and read back in onResume.
 */
package com.mivatec.fragments.s2tmap;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.R;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;
import com.mivatec.fragments.workout.WorkoutLayoutMetrics;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorGlobalCallback;
import com.mivatec.services.BroadcastCommunicatorSettingsCallback;
import com.mivatec.services.BroadcastCommunicatorUiCallback;
import com.mivatec.utils.HighLightArrayAdpater;
import com.mivatec.utils.LayoutObserver;
import com.mivatec.utils.LoadWorkoutMapDataWithContentProvider;
import com.mivatec.utils.SpinnerItem;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;
import com.mivatec.utils.UpdateWorkoutHeaderWithContentProvider;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

/**
 * Extends SupportMapFragment so the map view that super.onCreateView builds can be placed inside
 * this fragment's own layout. The implemented interfaces let the loaders, the communicator, the
 * spinner, the buttons and the host pager call back into this one object.
 */
public class S2tMapFragmentV2 extends SupportMapFragment
        implements View.OnClickListener, OnMapReadyCallback
        , WorkoutFragmentViewPager.EnlargeFragment , android.widget.AdapterView.OnItemSelectedListener
        , UpdateWorkoutHeaderWithContentProvider.ICallback
        , LoadWorkoutMapDataWithContentProvider.LoadWorkoutMapDataWithContentProviderCallback
        , BroadcastCommunicatorGlobalCallback
        , BroadcastCommunicatorUiCallback
        , BroadcastCommunicatorSettingsCallback
        , GoogleMap.OnCameraIdleListener {
    /**
     * Also the default preference key prefix and the tag handed to BroadcastCommunicator.
     */
    private static final String TAG = "S2tMapFragmentV2";
    private static final boolean DEBUG = false;

    /**
     * Prefix of every SharedPreferences key written in onPause and read in onResume. Two instances
     * left on the default share the same stored values.
     */
    private String mPreferencesId = TAG;

    /**
     * Takes effect only for later onResume and onPause calls, so set it before the fragment
     * resumes for the stored values to match.
     */
    public void setPreferencesId(String id) {
        mPreferencesId=id;
    }

    /**
     * Stores num in the arguments bundle, where getShownIndex reads it back.
     */
    public static S2tMapFragmentV2 newInstance(int num) {
        S2tMapFragmentV2 f = new S2tMapFragmentV2();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getShownIndex() {
        // Relies on the arguments set by newInstance and falls back to 0 when the key is absent.
        return getArguments().getInt("num", 0);
    }

    /**
     * Pixel heights used by updateLayout. Zero means not yet known, and updateLayout does nothing
     * until all four are nonzero. The tool bar height is measured here, and the other three come
     * from the host through the setters below.
     */
    private int mMapViewToolHeight;
    private int mLargeHeaderHeight;
    private int mSmallHeaderHeight;
    private int mFooterHeight;

    private Context mContext;

    private View mMapView;
    private RelativeLayout mMapViewContainer;

    private WorkoutLayoutMetrics mWorkoutLayoutMetrics;

    /**
     * Set by the communicator callbacks and read by setupUILastKnownLocation and setupUIInternet.
     */
    private Location mLastKnownLocation;
    private boolean mIsInternetConnected;
    private RecordingState mRecordingState;

    /**
     * True while a header load or a waypoint load runs, so no second load is started. Each flag is
     * cleared in its loader's completion callback.
     */
    boolean mHeaderLoading;
    boolean mMapDataLoading;
    private WorkoutFormater mWorkoutFormater;
    /**
     * Starts at 0, and onWorkoutId compares each incoming id against it to spot a new workout.
     */
    private long mWorkoutId;

    private S2tMapAdapter mS2tMapAdapter;


    private SharedPreferences mSharedPreferences;

    private RelativeLayout mMapViewTools;

    private Spinner mSpinner;
    private HighLightArrayAdpater mHighLightArrayAdapter;

    private TextView mNoInternetAccessTextView;
    private TextView mMapLegendLowerspeedTextView;
    private TextView mMapLegendUpperspeedTextView;
    private ImageButton mMarkerImageButton;

    private boolean mIsEnlarged;

    private GoogleMap mGoogleMap;

    private MapOverlay mMapOverlay;

    private UpdateWorkoutHeaderWithContentProvider mUpdateWorkoutHeaderWithContentProvider;

    private LoadWorkoutMapDataWithContentProvider mLoadWorkoutMapDataWithContentProvider;

    private MatDbWorkoutHeader mWorkoutHeader;

    /**
     * Refreshed on each camera idle. onPause stores it as integer micro-degrees plus zoom, bearing
     * and tilt.
     */
    private CameraPosition mLastCameraPosition;
    /**
     * Set when a new workout id arrives and cleared by the first camera idle while resumed.
     */
    private boolean mKeepCurrentLocationVisible = false;

    /**
     * Resume point handed to the waypoint loader so it continues where the last load stopped. The
     * values 0, 1, -1 mean "start from the first waypoint", and they are restored whenever the
     * overlay's points or the workout or sport change.
     */
    private int mLastNumberLoadedWaypoints = 0;
    private int mLastSampleRate = 1;
    private int mLastWaypointPosition = -1;
    /**
     * -1 until a sport number is known from the header or from onSportChanged.
     */
    private int mSportNumber = -1;

    /**
     * Given in dp and turned into pixels once in onCreate.
     */
    private int mMapViewPadding = 32;

    /**
     * Polyline lists handed to MapOverlay.update. reloadPaths is set after clearPoints so the next
     * update rebuilds them instead of extending them.
     */
    private ArrayList<Polyline> mPaths = new ArrayList<>();
    private ArrayList<Polyline> mBackgroundPaths = new ArrayList<>();
    private boolean reloadPaths = true;

    private BroadcastCommunicator mBroadcastCommunicator;

    /**
     * When false, moveCameraOverTrack and setupUILastKnownLocation leave the camera alone. It is
     * stored across pauses and set back to true for each new workout.
     */
    private boolean mFitToMap = true;
    private boolean mInitialZoom = true;

    /**
     * Uses the parent fragment as layout-metrics host when nested, otherwise the activity. A host
     * of the wrong type ends in a ClassCastException with an explanatory message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity. It is used here for the formatter, the
        // communicator and colour lookups.
        mContext = getActivity().getApplicationContext();

        try {
            if (getParentFragment() != null) {
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) getParentFragment();
            } else {
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement WorkoutLayoutMetrics");
        }

    }

    /**
     * Builds the helpers once per fragment instance, so they survive view recreation between
     * onDestroyView and onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the Maps SDK before any CameraUpdateFactory or map model class is used.
        MapsInitializer.initialize(getActivity().getApplicationContext());

        mWorkoutFormater = new WorkoutFormater(mContext);

        // hole Pixel Dichte
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpi = displayMetrics.density;
        // Converts the dp padding to pixels, for example 32 dp at density 2.0 gives 64 px,
        // truncated by the int cast.
        mMapViewPadding = (int) ((float) mMapViewPadding * dpi);

        mS2tMapAdapter = new S2tMapAdapter(getActivity());

        // Mode 0 is MODE_PRIVATE, a preferences file private to the hosting activity.
        mSharedPreferences = getActivity().getPreferences(0);

        mMapOverlay = new MapOverlay(getActivity());

        // Both loaders report back through the interface methods further down.
        mUpdateWorkoutHeaderWithContentProvider = new UpdateWorkoutHeaderWithContentProvider();
        mUpdateWorkoutHeaderWithContentProvider.setCallback(this);

        mLoadWorkoutMapDataWithContentProvider = new LoadWorkoutMapDataWithContentProvider();
        mLoadWorkoutMapDataWithContentProvider.setCallback(this);

        // ActivityAllFilter selects which broadcasts are received. The three callbacks get nothing
        // until activate is called in onStart.
        mBroadcastCommunicator = new BroadcastCommunicator(mContext, BroadcastCommunicator.ActivityAllFilter, TAG);
        mBroadcastCommunicator.setGlobaCallback(this);
        mBroadcastCommunicator.setUiCallback(this);
        mBroadcastCommunicator.setSettingsCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Puts the map view at index 0 of the container so every other child of the inflated
        // layout draws above it.
        mMapView = super.onCreateView(inflater, container, savedInstanceState);
        View result = inflater.inflate(R.layout.v2_s2tmap_fragment, container, false);
        mMapViewContainer = (RelativeLayout) result.findViewById(R.id.map_container);

        mMapViewContainer.addView(mMapView, 0);

        // A transparent full-size layer added after the map, so it sits directly above the map
        // surface.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        mMapViewContainer.addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mMapViewTools = (RelativeLayout) result.findViewById(R.id.workout_mapviewtools_relativeLayout);
        // Runs on each layout of the tool bar. A positive height plus top and bottom margins
        // becomes mMapViewToolHeight, e.g. 120 px with 8 px margins gives 136. A zero height keeps
        // the old value, and updateLayout then applies whatever is known.
        new LayoutObserver(mMapViewTools, new LayoutObserver.OnLayout() {
            @Override
            public void onLayoutChanged(View view) {
                int height = view.getHeight();
                if (height > 0) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    mMapViewToolHeight = height + mlp.topMargin + mlp.bottomMargin;
                }
                updateLayout(false);
            }
        });

        mSpinner = (Spinner) result.findViewById(R.id.workout_mapviewtools_spinner);
        mSpinner.setOnItemSelectedListener(this);
        // Tints the spinner's background drawable with the dark grey colour, drawing it over the
        // source.
        mSpinner.getBackground().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,
                R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_ATOP));

        // The items come from mS2tMapAdapter. The highlight adapter keeps its own selected
        // position, set separately through setSelection.
        mHighLightArrayAdapter = new HighLightArrayAdpater(getActivity().getApplicationContext(),
                R.layout.overview_spinner_item, mS2tMapAdapter.getSpinnerItems(), false);
        mHighLightArrayAdapter.setDropDownViewResource(R.layout.overview_spinner_dropdownitem);
        mSpinner.setAdapter(mHighLightArrayAdapter);

        mNoInternetAccessTextView = (TextView) result.findViewById(R.id.fragment_s2map_nointernet_textview);
        mNoInternetAccessTextView.setVisibility(View.GONE);

        mMapLegendLowerspeedTextView = (TextView) result.findViewById(R.id.workout_lowerspeed_textView);
        mMapLegendUpperspeedTextView = (TextView) result.findViewById(R.id.workout_upperspeed_textView);

        ImageButton inbound = (ImageButton) result.findViewById(R.id.workout_mapviewtools_inbound_imageButton);
        inbound.setOnClickListener(this);

        mMarkerImageButton = (ImageButton) result.findViewById(R.id.workout_mapviewtools_marker_imageButton);
        mMarkerImageButton.setOnClickListener(this);

        // onMapReady arrives later. Until then mGoogleMap is null, and every map access below
        // checks for that.
        getMapAsync(this);

        // Restores the enlarged flag and heights so updateLayout can position things before the
        // host sends fresh values.
        if (savedInstanceState != null) {
            mIsEnlarged = savedInstanceState.getBoolean("mIsEnlarged");
            mMapViewToolHeight = savedInstanceState.getInt("mMapViewToolHeight");
            mLargeHeaderHeight = savedInstanceState.getInt("mLargeHeaderHeight");
            mSmallHeaderHeight = savedInstanceState.getInt("mSmallHeaderHeight");
            mFooterHeight = savedInstanceState.getInt("mFooterHeight");
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Activated before the requests so the answers can reach the callbacks registered in
        // onCreate.
        mBroadcastCommunicator.activate();

        mBroadcastCommunicator.requestUnitLenght();
        mBroadcastCommunicator.requestSportnumber();
        mBroadcastCommunicator.requestRecordingState();
        mBroadcastCommunicator.requestWorkoutId();
        mBroadcastCommunicator.requestLastKnownLocation();

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restores the adapter's settings string stored under mPreferencesId. An empty default
            // is passed when nothing was saved.
            String preferences = mSharedPreferences.getString(mPreferencesId, "");
            mS2tMapAdapter.setPreferences(preferences);

            // Sets the adapter's selection before the spinner's. The spinner's onItemSelected then
            // sees the same position as mS2tMapAdapter.getSpinnerPosition and returns early.
            int newPosition = mS2tMapAdapter.getSpinnerPosition();
            mHighLightArrayAdapter.setSelection(newPosition);
            mSpinner.setSelection(newPosition);

            mFitToMap = mSharedPreferences.getBoolean(mPreferencesId+"mFitToMap", true);


            // The camera is read only when onPause marked it present with the CP flag.
            boolean hasCP = mSharedPreferences.getBoolean(mPreferencesId+"CP", false);
            if (hasCP) {
                // The stored value is an int in micro-degrees, so 48137154 becomes 48.137154. This
                // mirrors the scaling in onPause.
                double lat = (double) mSharedPreferences.getInt(mPreferencesId+"CPLat", 0) / (double)1E6;
                double lon = (double) mSharedPreferences.getInt(mPreferencesId+"CPLon", 0) / (double)1E6;
                LatLng target = new LatLng(lat, lon);
                float zoom = mSharedPreferences.getFloat(mPreferencesId+"CPZoom", 1.0f);
                float bearing = mSharedPreferences.getFloat(mPreferencesId+"CPBearing", 0.0f);
                float tilt = mSharedPreferences.getFloat(mPreferencesId+"CPTilt", 0.0f);
                // The restored position is only kept in the field, so the next onPause writes it
                // back even if the camera never goes idle in between.
                mLastCameraPosition = new CameraPosition.Builder().target(target).zoom(zoom).bearing(bearing).tilt(tilt).build();
            }
        } catch (Exception e) {

        }

        // Takes the enlarged state from the host, since it may have changed while this fragment
        // was paused.
        mIsEnlarged = mWorkoutLayoutMetrics.getIsEnlarged();
        mMapOverlay.start();

        // Frames the track first, then sets padding and gestures, then the map type. Each step
        // returns early when the map is not ready.
        showTrack(true);
        updateLayout(false);
        updateGoogleMap();

        // Syncs the marker button icon with the stored marker setting.
        if (mS2tMapAdapter.getShowMarkers()) {
            mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationon_bl);
        } else {
            mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationoff_bl);
        }
        mMapOverlay.setShowMarkers(mGoogleMap, mS2tMapAdapter.getShowMarkers());

        // Asks for the connection state on every resume so the no-internet notice is refreshed.
        mBroadcastCommunicator.requestInternetConnection();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes everything onResume reads back, using the same key prefix.
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        editor.putString(mPreferencesId, mS2tMapAdapter.getPreferences());

        editor.putBoolean(mPreferencesId+"mFitToMap", mFitToMap);

        // Without a known camera, CP is written as false so the next resume does not restore an
        // older stored position.
        if (mLastCameraPosition != null) {
            editor.putBoolean(mPreferencesId+"CP", true);
            // Scales degrees to micro-degrees and truncates, e.g. -122.4194155 becomes -122419415.
            // Values up to 180e6 fit in an int.
            editor.putInt(mPreferencesId+"CPLat", (int) (mLastCameraPosition.target.latitude * 1E6));
            editor.putInt(mPreferencesId+"CPLon", (int) (mLastCameraPosition.target.longitude * 1E6));
            editor.putFloat(mPreferencesId+"CPZoom", mLastCameraPosition.zoom);
            editor.putFloat(mPreferencesId+"CPBearing", mLastCameraPosition.bearing);
            editor.putFloat(mPreferencesId+"CPTilt", mLastCameraPosition.tilt);
        }
        else {
            editor.putBoolean(mPreferencesId+"CP", false);
        }
        editor.putLong(mPreferencesId+"WorkoutId", mWorkoutId);

        // apply commits the edits asynchronously without blocking the UI thread.
        editor.apply();

        // Paired with mMapOverlay.start in onResume.
        mMapOverlay.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with activate in onStart, so broadcasts are only handled between onStart and
        // onStop.
        mBroadcastCommunicator.deactivate();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


        // Uses the same keys that onCreateView reads back when savedInstanceState is present.
        savedInstanceState.putBoolean("mIsEnlarged", mIsEnlarged);
        savedInstanceState.putInt("mMapViewToolHeight", mMapViewToolHeight);
        savedInstanceState.putInt("mLargeHeaderHeight", mLargeHeaderHeight);
        savedInstanceState.putInt("mSmallHeaderHeight", mSmallHeaderHeight);
        savedInstanceState.putInt("mFooterHeight", mFooterHeight);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mMapOverlay.onDestroyView();
        // The overlay dropped its points, so the next load starts again at the first waypoint.
        mLastNumberLoadedWaypoints = 0;
        mLastSampleRate = 1;
        mLastWaypointPosition = -1;
        // Cleared together with the view. onMapReady sets it again after the next onCreateView
        // calls getMapAsync.
        mGoogleMap = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the callbacks so the communicator holds no reference to this fragment once it is
        // destroyed.
        mBroadcastCommunicator.setSettingsCallback(null);
        mBroadcastCommunicator.setGlobaCallback(null);
        mBroadcastCommunicator.setUiCallback(null);
        mBroadcastCommunicator = null;
    }

    /**
     * Applies the adapter's map type. It does nothing before onMapReady, which sets the type
     * itself.
     */
    private void updateGoogleMap() {
        if (mGoogleMap == null) {
            return;
        }
        mGoogleMap.setMapType(mS2tMapAdapter.getMapType());
    }

    /**
     * Does nothing until all four heights are known. When enlarged, the tool bar sits just above
     * the footer and the map's bottom padding covers both. For example, tool bar 136 and footer
     * 100 give translationY -100 and bottom padding 236, with the small header as top padding.
     * Otherwise the tool bar moves down by its own height, and the padding uses the large header
     * on top and the footer below.
     */
    private void updateLayout(boolean withAnimation) {
        if (mMapViewToolHeight == 0)
            return;
        if (mLargeHeaderHeight == 0)
            return;
        if (mSmallHeaderHeight == 0)
            return;
        if (mFooterHeight == 0)
            return;

        // In the animated enlarge, the padding is set at once without the tool bar. When the
        // animation starts after its 50 ms delay, the padding is set again to include the tool bar
        // height, and the notice moves under the small header.
        if (withAnimation == true) {
            if (mIsEnlarged) {
                ObjectAnimator animation = ObjectAnimator.ofFloat(mMapViewTools, "translationY", mMapViewToolHeight,
                        -mFooterHeight);
                animation.setStartDelay(50);
                animation.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                        if (mGoogleMap != null) {
                            mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mMapViewToolHeight + mFooterHeight);
                            showTrack(true);
                        }
                        if (mNoInternetAccessTextView != null) {
                            mNoInternetAccessTextView.setTranslationY(mSmallHeaderHeight);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {

                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }
                });
                animation.start();
                if (mGoogleMap != null) {
                    mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mFooterHeight);
                    showTrack(true);
                }
            } else {
                // In the animated shrink, the notice offset and the map padding switch to the
                // large header only when the slide has ended.
                ObjectAnimator animation = ObjectAnimator.ofFloat(mMapViewTools, "translationY", 0, mMapViewToolHeight);
                animation.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        if (mNoInternetAccessTextView != null) {
                            mNoInternetAccessTextView.setTranslationY(mLargeHeaderHeight);
                        }
                        if (mGoogleMap != null) {
                            mGoogleMap.setPadding(0, mLargeHeaderHeight, 0, mFooterHeight);
                            showTrack(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }
                });
                animation.start();
            }
        } else {
            if (mIsEnlarged) {
                mMapViewTools.setTranslationY(-mFooterHeight);
                if (mGoogleMap != null) {
                    mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mMapViewToolHeight + mFooterHeight);
                    showTrack(false);
                }
                if (mNoInternetAccessTextView != null) {
                    mNoInternetAccessTextView.setTranslationY(mSmallHeaderHeight);
                }
            } else {
                mMapViewTools.setTranslationY(mMapViewToolHeight);
                if (mGoogleMap != null) {
                    mGoogleMap.setPadding(0, mLargeHeaderHeight, 0, mFooterHeight);
                    showTrack(false);
                }
                if (mNoInternetAccessTextView != null) {
                    mNoInternetAccessTextView.setTranslationY(mLargeHeaderHeight);
                }
            }
        }

        // Map gestures are allowed only in enlarged mode. setAllGesturesEnabled sets every gesture
        // to the same flag, and zoom buttons stay off in both modes.
        if (mGoogleMap != null) {
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(mIsEnlarged);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(mIsEnlarged);
            mGoogleMap.getUiSettings().setAllGesturesEnabled(mIsEnlarged);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        }
    }

    /**
     * Fits the camera to the header's bounding box with a 100 px margin, using the container size.
     * It ignores mFitToMap, so the button works even when auto-framing is off. With no header, or
     * a header GPS value below 2, it shows the last known location instead. It does nothing if the
     * container has no size yet.
     */
    private void incloseTrack(boolean withAnimation) {
        if (mGoogleMap == null)
            return;

        if (mWorkoutHeader == null) {
            setupUILastKnownLocation(true);
            return;
        }

        if (mWorkoutHeader.getGps() < 2) {
            setupUILastKnownLocation(true);
            return;
        }


        LatLng max = new LatLng(mWorkoutHeader.getMaxlat(), mWorkoutHeader.getMaxlon());
        LatLng min = new LatLng(mWorkoutHeader.getMinlat(), mWorkoutHeader.getMinlon());

        // Min and max corners are included in either order, and the builder makes the smallest box
        // holding both.
        LatLngBounds bounding = LatLngBounds.builder().include(min).include(max).build();

        int height = mMapViewContainer.getHeight();
        int width = mMapViewContainer.getWidth();
        if ((height <= 0) || (width <= 0))
            return;

        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounding, width, height, 100);
        if (withAnimation) {
            mGoogleMap.animateCamera(update);
        } else {
            mGoogleMap.moveCamera(update);
        }

    }

    /**
     * Applies the same fallbacks as incloseTrack. When the map view has no size yet, the framing
     * waits for the first global layout. The listener removes itself so it runs once, and it only
     * moves the camera if the fragment is still resumed by then.
     */
    @SuppressLint("NewApi")
    private void showTrack(final boolean withAnimation) {
        if (mGoogleMap == null) {
            setupUILastKnownLocation(true);
            return;
        }

        if (mWorkoutHeader == null) {
            setupUILastKnownLocation(true);
            return;
        }

        if (mWorkoutHeader.getGps() < 2) {
            setupUILastKnownLocation(true);
            return;
        }

        if (mMapView == null) {
            return;
        }

        if ((mMapView.getWidth() == 0) || (mMapView.getHeight() == 0)) {
            // wait until the map view has been laid out
            if (mMapView.getViewTreeObserver().isAlive()) {
                mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // runOnUiThread runs the Runnable at once when already on the UI thread,
                        // where layout callbacks are delivered.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isResumed()) {
                                    moveCameraOverTrack(withAnimation);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            moveCameraOverTrack(withAnimation);
        }
    }

    /**
     * Repeats every guard, since it is also called from the deferred layout callback and from
     * onNewWaypointsDone, when state may have changed. It respects mFitToMap, unlike incloseTrack.
     */
    private void moveCameraOverTrack (boolean withAnimation) {

        if (mGoogleMap == null) {
            return;
        }

        if (mWorkoutHeader == null) {
            return;
        }

        if (mWorkoutHeader.getGps() < 2) {
            return;
        }

        if (mMapView == null) {
            return;
        }

        if ((mMapView.getWidth() == 0) || (mMapView.getHeight() == 0)) {
            return;
        }

        if (mFitToMap == false) {
            return;
        }

        double maxLat = mWorkoutHeader.getMaxlat();
        double maxLon = mWorkoutHeader.getMaxlon();
        double minLat = mWorkoutHeader.getMinlat();
        double minLon = mWorkoutHeader.getMinlon();


        CameraUpdate update;

        // The distances are measured along the box's edges and compared against the constant,
        // named as metres.
        final double TOO_SMALL_DISTANCE_IN_METER = 500.0;

        double difLatDis = MatDbWaypoint.getDistance(maxLat, maxLon, maxLat, minLon);
        double difLonDis = MatDbWaypoint.getDistance(maxLat, maxLon, minLat, maxLon);
        // The int cast of 500 divided by the larger extent is 0 only when that extent exceeds 500.
        // For example, extents 1200 and 800 give 0.41, which truncates to 0, so the box is fitted.
        // Extents 300 and 200 give 1.66, which becomes 1, so a fixed zoom is used. A single point
        // gives 500/0, which is Infinity and casts to Integer.MAX_VALUE, also using the fixed
        // zoom.
        double diff = TOO_SMALL_DISTANCE_IN_METER / Math.max(difLatDis, difLonDis);
        int workoutTooSmall = (int)diff;

        if (workoutTooSmall == 0) {
            LatLng max = new LatLng(maxLat, maxLon);
            LatLng min = new LatLng(minLat, minLon);
            LatLngBounds bounding = LatLngBounds.builder().include(min).include(max).build();
            update = CameraUpdateFactory.newLatLngBounds(bounding, mMapView.getWidth(), mMapView.getHeight(), mMapViewPadding);
        } else {
            // Centre of the box is the midpoint of the min and max values on each axis, shown at
            // zoom 15.
            double center_lat = minLat + (maxLat - minLat) / 2.0;
            double center_lon = minLon + (maxLon - minLon) / 2.0;
            LatLng center = new LatLng(center_lat, center_lon);
            update = CameraUpdateFactory.newLatLngZoom(center, 15.0f);
        }

        if (withAnimation) {
            // Animated over 300 ms with no completion callback.
            mGoogleMap.animateCamera(update, 300, null);
        } else {
            mGoogleMap.moveCamera(update);
        }


    }

    /**
     * Acts only while attached and once both a location and the overlay exist. When not recording,
     * it may recentre the camera at zoom 15 and always shows the location in the overlay. The
     * camera only moves when fit-to-map is on, the map is ready, and either force is set or the
     * view is not enlarged. Any other recording state, including null before the first answer,
     * removes the location from the overlay.
     */
    private void setupUILastKnownLocation(boolean force) {
        if (isAdded() == false) {
            return;
        }

        if (mLastKnownLocation == null) {
            return;
        }

        if (mMapOverlay == null) {
            return;
        }

        if (mRecordingState == RecordingState.NOTRECORDING) {
            if (mFitToMap && mGoogleMap != null && (force || (mIsEnlarged == false))) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(mLastKnownLocation
                        .getLatitude(), mLastKnownLocation.getLongitude()));
                CameraUpdate zoomUpdate = CameraUpdateFactory.zoomTo(15.0f);
                // Both moves are immediate, so zooming first and then centring ends at the
                // location at zoom 15.
                mGoogleMap.moveCamera(zoomUpdate);
                mGoogleMap.moveCamera(cameraUpdate);
            }
            // Cleared even when the camera was not moved.
            mInitialZoom = false;

            mMapOverlay.updateLastKnownLocation(mGoogleMap, mLastKnownLocation);
        } else {

            mMapOverlay.clearLastKnownLocation();

        }

    }

    /**
     * Fills the two legend labels with the sport's slow/steady and steady/fast limits. Pace-type
     * sports show them as pace, others as speed. With no header, or a header id below zero, the
     * sport comes from mSportNumber, otherwise from the header. An unknown sport leaves the labels
     * unchanged.
     */
    private void setupUILegende() {
        if (isAdded() == false) {
            return;
        }

        if ((mWorkoutHeader == null) || (mWorkoutHeader.getId() < 0)) {
            Sport sport = Sports.getSport(mContext, mSportNumber);
            if (sport != null) {
                if (sport.getIsPacetype()) {
                    mMapLegendLowerspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(
                            sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(
                            sport.getSpeedSteadyFast(), true));
                } else {
                    mMapLegendLowerspeedTextView.setText(mWorkoutFormater
                            .formatSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView
                            .setText(mWorkoutFormater.formatSpeed(sport.getSpeedSteadyFast(), true));

                }
            }
            return;
        }
        Sport sport = Sports.getSport(mContext, mWorkoutHeader.getSport());
        if (sport != null) {
            if (sport.getIsPacetype()) {
                mMapLegendLowerspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(
                        sport.getSpeedSlowSteady(), true));
                mMapLegendUpperspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(
                        sport.getSpeedSteadyFast(), true));
            } else {
                mMapLegendLowerspeedTextView.setText(mWorkoutFormater
                        .formatSpeed(sport.getSpeedSlowSteady(), true));
                mMapLegendUpperspeedTextView.setText(mWorkoutFormater.formatSpeed(
                        sport.getSpeedSteadyFast(), true));

            }
        }

    }

    /**
     * Shows the notice only while mIsInternetConnected is false, and does nothing once detached.
     */
    private void setupUIInternet() {
        if (isAdded() == false)
            return;

        if (mIsInternetConnected) {
            mNoInternetAccessTextView.setVisibility(View.GONE);
        } else {
            mNoInternetAccessTextView.setVisibility(View.VISIBLE);
        }
    }

    // OnMapReady

    @Override
    public void onMapReady(GoogleMap map) {
        // Called once the map from getMapAsync exists. It registers the idle listener, hands the
        // map to the overlay, applies the stored marker and map-type settings, hides the map
        // toolbar and indoor maps, and then runs updateLayout so padding and gestures apply to the
        // new map.
        mGoogleMap = map;
        if (mGoogleMap == null) {
            return;
        }

        mGoogleMap.setOnCameraIdleListener(this);

        mMapOverlay.onMapReady(mGoogleMap);
        mMapOverlay.setShowMarkers(mGoogleMap, mS2tMapAdapter.getShowMarkers());

        mGoogleMap.setMapType(mS2tMapAdapter.getMapType());

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.setIndoorEnabled(false);

        updateLayout(false);
    }

    // ========================================================================
    // Interface View.OnClickListenerr
    // ========================================================================

    @Override
    public void onClick(View v) {
        // The inbound button always refits the whole track. The marker button flips the adapter's
        // flag, swaps the icon and passes the new flag to the overlay.
        switch (v.getId()) {
            case R.id.workout_mapviewtools_inbound_imageButton:
                incloseTrack(true);
                break;

            case R.id.workout_mapviewtools_marker_imageButton:
                if (mS2tMapAdapter.getShowMarkers()) {
                    mS2tMapAdapter.setShowMarkers(false);
                    mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationoff_bl);
                } else {
                    mS2tMapAdapter.setShowMarkers(true);
                    mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationon_bl);
                }
                mMapOverlay.setShowMarkers(mGoogleMap, mS2tMapAdapter.getShowMarkers());
                break;
        }
    }

    // ========================================================================
    // GoogleMap.OnCameraIdleListener
    // ========================================================================

    @Override
    public void onCameraIdle() {
        // Records every settled camera so onPause can persist it, then passes it to the overlay.
        if ((isResumed()) && (mKeepCurrentLocationVisible == true)) {
            mKeepCurrentLocationVisible = false;
        }

        if (mGoogleMap == null) {
            return;
        }

        if (mMapOverlay == null) {
            return;
        }

        mLastCameraPosition = mGoogleMap.getCameraPosition();

        mMapOverlay.onCameraChange(mGoogleMap, mLastCameraPosition);
    }

    // ========================================================================

    // Implements EnlargeFragement
    @Override
    public boolean isEnlargeable() {
        // Always enlargeable, so the host pager may switch this page between its small and
        // enlarged forms.
        return true;
    }

    // Implements EnlargeFragement
    @Override
    public boolean isEnlarged() {
        return mIsEnlarged;
    }

    // Implements EnlargeFragement
    @Override
    public void setEnlarge(boolean isEnlarged, boolean withAnimation) {
        // Reacts only to a real change. While not resumed, only the flag is stored, and onResume
        // reads the host's value and lays out again.
        if (mIsEnlarged != isEnlarged) {
            mIsEnlarged = isEnlarged;
            if (this.isResumed()) {
                updateLayout(withAnimation);
            }
        }
    }

    // Implements EnlargeFragement
    @Override
    public void setLargeHeaderHeight(int height) {
        // Values of zero or below are ignored, so updateLayout's zero checks keep waiting for a
        // usable height. No relayout is started here, and the next updateLayout call uses the
        // value.
        if (height > 0) {
            mLargeHeaderHeight = height;
        }
    }

    // Implements EnlargeFragement
    @Override
    public void setSmallHeaderHeight(int height) {
        if (height > 0) {
            mSmallHeaderHeight = height;
        }
    }

    // Implements EnlargeFragement
    @Override
    public void setFooterHeight(int height) {
        if (height > 0) {
            mFooterHeight = height;
        }
    }

    // ========================================================================
    // Spinner
    // ========================================================================
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Returns early when the position is already the adapter's stored one, which is the case
        // after the programmatic selection in onResume. Otherwise the item's value is used as the
        // new map type, stored in the adapter and applied to the map.
        int spinnerPosition = mS2tMapAdapter.getSpinnerPosition();
        if (spinnerPosition == position) {
            return;
        }
        Spinner spinner = (Spinner) parent;
        SpinnerItem item = (SpinnerItem) spinner.getAdapter().getItem(position);

        int mapType = item.value;
        mHighLightArrayAdapter.setSelection(position);
        mS2tMapAdapter.setMapType(mapType);
        updateGoogleMap();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // ========================================================================
    // Interface LoadWorkoutMapDataWithContentProvider
    // ========================================================================

    @Override
    public void onClearWaypoints() {
        // Loader callbacks are ignored once detached. Clearing the points also marks the paths for
        // a full rebuild on the next update.
        if (isAdded() == false)
            return;
        mMapOverlay.clearPoints();
        reloadPaths = true;
    }

    @Override
    public void onWaypoint(MatDbWaypoint waypoint) {
        // Each streamed waypoint is added to the overlay, and nothing is drawn until
        // onNewWaypointsDone.
        if (isAdded() == false)
            return;

        mMapOverlay.addMatDbWaypoint(waypoint);
    }

    @Override
    public void onSegmentSplit(MatDbWaypoint splitWaypoint1, MatDbWaypoint splitWaypoint2) {
        // Passes the two waypoints around a segment break so the overlay can split the track
        // there.
        if (isAdded() == false)
            return;

        mMapOverlay.addSegmentSplit(splitWaypoint1, splitWaypoint2);
    }

    @Override
    public void onNewWaypointsDone(int numberLoadedWaypoints, int sampleRate, int lastWaypointPosition,
                                   boolean hasNewData) {
        // Stores the resume point and clears the loading flag before the attach check. A load that
        // finishes while detached still lets the next header callback start a new load from the
        // right place.
        mLastNumberLoadedWaypoints = numberLoadedWaypoints;
        mLastSampleRate = sampleRate;
        mLastWaypointPosition = lastWaypointPosition;

        mMapDataLoading = false;

        if (isAdded() == false)
            return;

        if (mGoogleMap == null) {
            return;
        }

        // Draws the collected points into the polyline lists, rebuilding them only after a clear.
        mMapOverlay.update(mGoogleMap, mPaths, mBackgroundPaths, reloadPaths);
        reloadPaths = false;

        // Auto-framing happens only in the small view. In enlarged mode, where gestures are on,
        // the camera stays where it is.
        if (!mIsEnlarged) {
            moveCameraOverTrack(true);
        }
    }

    // ========================================================================
    // Interface UpdateWorkoutHeaderWithContentProvider
    // ========================================================================

    @Override
    public void onFinshedUpdateWorkoutHeader(MatDbWorkoutHeader workoutHeader) {
        // Stores the header and clears the header loading flag before the attach check, mirroring
        // onNewWaypointsDone.
        mWorkoutHeader = workoutHeader;
        mHeaderLoading = false;

        if (isAdded() == false)
            return;

        // With an id above zero, the overlay gets the sport's speed thresholds. A changed sport
        // number also resets the waypoint resume point and refreshes the legend. Any other id asks
        // the communicator for the sport number instead.
        if (workoutHeader.getId() > 0) {
            int number = workoutHeader.getSport();
            Sport sport = Sports.getSport(getActivity(), number);

            if (sport != null) {
                mMapOverlay.setSpeedSlowSteady(sport.getSpeedSlowSteady());
                mMapOverlay.setSpeedSteadyFast(sport.getSpeedSteadyFast());
            }

            if (number != mSportNumber) {
                mSportNumber = number;
                mLastNumberLoadedWaypoints = 0;
                mLastSampleRate = 1;
                mLastWaypointPosition = -1;
                setupUILegende();
            }
        } else {

            mBroadcastCommunicator.requestSportnumber();

        }

        // Starts the next waypoint load only if none is running, passing the resume point so only
        // waypoints after the last loaded one are fetched.
        if (mMapDataLoading == false) {
            if (isAdded() == false)
                return;

            mMapDataLoading = true;

            mLoadWorkoutMapDataWithContentProvider.load(mWorkoutId, this.getContext().getApplicationContext(),
                    mLastNumberLoadedWaypoints, mLastSampleRate, mLastWaypointPosition);
        }
    }

    // ========================================================================
    // Interface BroadcastCommunicatorGlobalCallback
    // ========================================================================

    @Override
    public void onShowEnergyManagerWarning(boolean showEnergyManagerWarning) {

    }

    /**
     * The global callbacks from here to onGenderChanged ignore their arguments, except
     * onWorkoutId.
     */
    @Override
    public void onWeather(Weather weather) {

    }

    @Override
    public void onCompassBearing(double compassBearing) {

    }

    @Override
    public void onServiceWeatherState(WeatherServiceState serviceWeatherState) {

    }

    @Override
    public void onAutopauseState(int autopauseState) {

    }

    @Override
    public void onLocation(Location location) {

    }

    @Override
    public void onIsWorkoutSaving(long workoutID, boolean isWorkoutSaving) {

    }

    @Override
    public void onGoalUpdate(long workoutId, int goalType, Bundle b) {
    }

    @Override
    public void onGpsStatus(int visibleSatellites, int usedSatellites, boolean encoded, int hdop, int vdop, int pdop) {

    }

    @Override
    public void onSensorDataSet(int sensorID, int sensorType) {

    }

    @Override
    public void onIsSelfStarted(boolean isSelfStarted) {

    }

    @Override
    public void onWorkoutId(long workoutId) {
        // A new id turns fit-to-map back on, resets the waypoint resume point and creates a header
        // that holds only the id, which the loader fills in. The same id arriving again changes
        // nothing here.
        if (mWorkoutId != workoutId) {
            mFitToMap = true;
            mKeepCurrentLocationVisible = true;

            mWorkoutId = workoutId;

            mLastNumberLoadedWaypoints = 0;
            mLastSampleRate = 1;
            mLastWaypointPosition = -1;

            mWorkoutHeader = new MatDbWorkoutHeader();
            mWorkoutHeader.setId(workoutId);
        }
        // Each call starts a header load when none is running, whether or not the id changed. Each
        // finished header load then starts the next incremental waypoint load.
        if (mHeaderLoading == false) {
            mUpdateWorkoutHeaderWithContentProvider.load(mWorkoutHeader,  this.getContext().getApplicationContext());
            mHeaderLoading = true;
        }
    }

    @Override
    public void onSensorState(int sensorState) {

    }

    @Override
    public void onGoalId(long goalId) {

    }

    @Override
    public void onCountdown(int countdown) {

    }

    @Override
    public void onGenderChanged(Gender gender) {

    }

    // ========================================================================
    // Interface BroadcastCommunicatorUiCallback
    // ========================================================================

    @Override
    public void onInternetConnection(boolean isConnected) {
        // Stores the state and updates the notice at once.
        mIsInternetConnected = isConnected;
        setupUIInternet();
    }

    @Override
    public void onRecordingState(RecordingState recordingState) {
        // A recording state change may switch between showing and clearing the last known location
        // in the overlay.
        mRecordingState = recordingState;

        setupUILastKnownLocation(false);
    }

    @Override
    public void onLastKnownLocation(Location lastKnownLocation) {
        // Without force, the camera recentres on the new location only in the small view.
        mLastKnownLocation = lastKnownLocation;

        setupUILastKnownLocation(false);
    }

    /**
     * Text-to-speech status does not affect the map.
     */
    @Override
    public void onTextToSpeechStatus(TTSStatus textToSpeechStatus) {

    }

    // ========================================================================
    // Interface BroadcastCommunicatorSettingsCallback
    // ========================================================================

    @Override
    public void onUnitEnergyChanged(UnitEnergy unitEnergy) {

    }

    /**
     * Of the settings callbacks, only unit length and sport changes have an effect.
     */
    @Override
    public void onUnitTemperatureChanged(UnitTemperature unitTemperature) {

    }

    @Override
    public void onUserChanged(boolean isChanged, String usr, String pwd) {

    }

    @Override
    public void onUnitLengthChanged(UnitLength unitLength) {
        // Passes the length unit to the overlay.
        mMapOverlay.setUnitLength(unitLength);
    }

    @Override
    public void onSportChanged(int sportNumber) {
        // verwenden nur wenn nicht SableWorkout
        if ((mWorkoutHeader == null) || (mWorkoutHeader.getId() == -1)) {
            // Applies only when no header is loaded or its id is -1. Otherwise the legend follows
            // the header's sport, set in onFinshedUpdateWorkoutHeader.
            mSportNumber = sportNumber;
            setupUILegende();
        }
    }
}
