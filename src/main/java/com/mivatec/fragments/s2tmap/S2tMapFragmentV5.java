/*
 * Shows a workout's GPS track on a Google map inside a pager page, with a tool bar for the map
 * type, marker toggle and zoom-to-track. Data arrives in a chain: the service reports a workout
 * id, onWorkoutId starts a header load, the header callback sets the sport's speed thresholds and
 * starts a waypoint load, the waypoint callbacks fill the overlay, and onNewWaypointsDone draws it
 * and refits the camera. The parent supplies header and footer heights and the enlarged state.
 * updateLayout uses these to slide the tool bar and set the map padding, but only once all four
 * heights are known. Map settings, the fit flag and the last camera position are stored in the
 * activity's preferences under keys prefixed by mPreferencesId.
 */
package com.mivatec.fragments.s2tmap;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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

/**
 * Acts as the listener for its own views, the map, both content-provider loaders and the broadcast
 * communicator, so the fields below are updated from those callbacks.
 */
public class S2tMapFragmentV5 extends Fragment implements View.OnClickListener, OnMapReadyCallback, WorkoutFragmentViewPager.EnlargeFragment, AdapterView.OnItemSelectedListener, UpdateWorkoutHeaderWithContentProvider.ICallback, LoadWorkoutMapDataWithContentProvider.LoadWorkoutMapDataWithContentProviderCallback, BroadcastCommunicatorGlobalCallback, BroadcastCommunicatorUiCallback, BroadcastCommunicatorSettingsCallback, GoogleMap.OnCameraIdleListener {

    private static final String TAG = "S2tMapFragmentV5";
    private static final boolean DEBUG = false;

    // helper
    private WorkoutFormater mWorkoutFormater;

    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private MapOverlayV5 mMapOverlay;
    private S2tMapAdapter mS2tMapAdapter;

    private Spinner mSpinner;
    private HighLightArrayAdpater mHighLightArrayAdapter;
    private TextView mNoInternetAccessTextView;
    private TextView mMapLegendLowerspeedTextView; // mapviewtools
    private TextView mMapLegendUpperspeedTextView; // mapviewtools
    private ImageButton mMarkerImageButton;

    private RelativeLayout mMapViewTools;
    /**
     * Tool bar height plus its top and bottom margins; it stays 0 until the bar has been laid out,
     * and while it is 0 updateLayout does nothing.
     */
    private int mMapViewToolHeight;
    /**
     * Starts as 32 density-independent units and is multiplied by the display density once in
     * onCreate, so on a density of 2.0 it becomes 64 px; it is the edge padding for the bounds fit
     * in moveCameraOverTrack.
     */
    private int mMapViewPadding = 32;
    /**
     * Heights reported by the parent through the EnlargeFragment setters; only positive values are
     * stored, and each must be non-zero before updateLayout acts.
     */
    private int mLargeHeaderHeight;
    private int mSmallHeaderHeight;
    private int mFooterHeight;

    private boolean mIsEnlarged;
    private boolean mIsInternetConnected;

    // workout
    private MatDbWorkoutHeader mWorkoutHeader;
    private long mWorkoutId;
    /**
     * Set after the overlay's points were cleared so the next overlay update rebuilds its paths;
     * onNewWaypointsDone resets it to false once that update has run.
     */
    private boolean reloadPaths = true;
    /**
     * Stays -1 until a sport is known; comparing it with the header's sport detects a change,
     * which forces the waypoints to reload from the start.
     */
    private int mSportNumber = -1;
    private RecordingState mRecordingState;
    private Location mLastKnownLocation;

    // communication
    private Context mContext;

    // callbacks
    private WorkoutLayoutMetrics mWorkoutLayoutMetrics;

    // classes
    private SharedPreferences mSharedPreferences;
    /**
     * Prefix of every preference key written here, so instances given different ids through
     * setPreferencesId keep separate map settings.
     */
    private String mPreferencesId = TAG;

    private BroadcastCommunicator mBroadcastCommunicator;
    private UpdateWorkoutHeaderWithContentProvider mUpdateWorkoutHeaderWithContentProvider;
    private LoadWorkoutMapDataWithContentProvider mLoadWorkoutMapDataWithContentProvider;
    /**
     * While set, onWorkoutId starts no further header load; it is cleared when the waypoint chain
     * finishes, or in the header callback if the fragment is no longer added.
     */
    boolean mHeaderLoading;
    boolean mMapDataLoading;

    private boolean mKeepCurrentLocationVisible = false;
    /**
     * Resume point for incremental waypoint loading, as reported by onNewWaypointsDone and passed
     * to the next load; every reset restores the values 0, 1 and -1 together.
     */
    private int mLastNumberLoadedWaypoints = 0;
    private int mLastSampleRate = 1;
    private int mLastWaypointPosition = -1;
    /**
     * Camera as of the last idle event; onPause saves it and onResume restores it.
     */
    private CameraPosition mLastCameraPosition;
    /**
     * When false, moveCameraOverTrack and the location centering leave the camera alone; it is
     * persisted per preferences id and set back to true whenever a different workout id arrives.
     */
    private boolean mFitToMap = true;
    private boolean mInitialZoom = true;

    public void setPreferencesId(String preferencesId) {
        mPreferencesId = preferencesId;
    }

    /**
     * Stores the page index in the arguments so getShownIndex can read it back after the system
     * recreates the fragment.
     */
    public static S2tMapFragmentV5 newInstance(int num) {
        S2tMapFragmentV5 sourceFavoritesFragment = new S2tMapFragmentV5();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        sourceFavoritesFragment.setArguments(args);

        return sourceFavoritesFragment;
    }

    @Override
    public int getShownIndex() {
        // Expects the arguments bundle that newInstance supplies; the index falls back to 0 when
        // the key is absent.
        return getArguments().getInt("num", 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onAttach runs before onCreate, so this context is set by the time onCreate builds the
        // formatter and the communicator with it.
        mContext = context.getApplicationContext();

        // This makes sure that the container activity has implemented WorkoutLayoutMetrics.
        // If not, it throws an exception.
        try {
            // The metrics provider is the parent fragment when nested in one, otherwise the
            // hosting activity; a wrong type is rethrown with a message that names the host.
            if (getParentFragment() != null) {
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) getParentFragment();
            }
            else {
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement WorkoutLayoutMetrics");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /////////////////////////////////////////////////////////
        // ask for Google Play Services, here MapsInitializer  //
        ////////////////////////////////////////////////////////
        MapsInitializer.initialize(mContext);

        mWorkoutFormater = new WorkoutFormater(mContext);

        // convert to pixel
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // With a density of 3.0, for example, the 32 units become 96 px.
        mMapViewPadding = (int) (mMapViewPadding * metrics.density);

        mS2tMapAdapter = new S2tMapAdapter(getActivity());

        // These are the activity's own private preferences, shared by every fragment in that
        // activity; the mPreferencesId prefix keeps the keys apart.
        mSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        mMapOverlay = new MapOverlayV5(getActivity());

        // Both loaders report back into this fragment; the header loader is started first, and its
        // callback starts the waypoint loader.
        mUpdateWorkoutHeaderWithContentProvider = new UpdateWorkoutHeaderWithContentProvider();
        mUpdateWorkoutHeaderWithContentProvider.setCallback(S2tMapFragmentV5.this);

        mLoadWorkoutMapDataWithContentProvider = new LoadWorkoutMapDataWithContentProvider();
        mLoadWorkoutMapDataWithContentProvider.setCallback(S2tMapFragmentV5.this);

        // Activated in onStart and deactivated in onStop; the three setters route its global, UI
        // and settings events to the callbacks at the end of this class.
        mBroadcastCommunicator = new BroadcastCommunicator(mContext, BroadcastCommunicator.ActivityAllFilter, TAG);
        mBroadcastCommunicator.setGlobaCallback(this);
        mBroadcastCommunicator.setUiCallback(this);
        mBroadcastCommunicator.setSettingsCallback(this);

        if (mMapView != null) {
            mMapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v4_s2tmap_fragment, container, false);

        mMapViewTools = (RelativeLayout) rootView.findViewById(R.id.workout_mapviewtools_relativeLayout);
        // Records the bar's full height once it has one and retries the layout, because
        // updateLayout does nothing until this height and the three parent heights are all known.
        new LayoutObserver(mMapViewTools, new LayoutObserver.OnLayout() {
            @Override
            public void onLayoutChanged(View view) {
                int measuredHeight = view.getHeight();
                if (measuredHeight > 0) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    // For example, a 48 px bar with 8 px margins above and below gives 64.
                    mMapViewToolHeight = measuredHeight + layoutParams.topMargin + layoutParams.bottomMargin;
                }

                // maybe we need to update the layout if was not set before
                updateLayout(false);
            }
        });

        mSpinner = (Spinner) rootView.findViewById(R.id.workout_mapviewtools_spinner);
        mSpinner.setOnItemSelectedListener(this);
        mSpinner.getBackground().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_ATOP));

        // The spinner's items come from the map adapter, so spinner positions line up with what
        // getSpinnerPosition returns.
        mHighLightArrayAdapter = new HighLightArrayAdpater(getActivity().getApplicationContext(), R.layout.overview_spinner_item, mS2tMapAdapter.getSpinnerItems(), false);
        mHighLightArrayAdapter.setDropDownViewResource(R.layout.overview_spinner_dropdownitem);
        mSpinner.setAdapter(mHighLightArrayAdapter);

        mNoInternetAccessTextView = (TextView) rootView.findViewById(R.id.fragment_s2map_nointernet_textview);
        mNoInternetAccessTextView.setVisibility(View.GONE);

        mMapLegendLowerspeedTextView = (TextView) rootView.findViewById(R.id.workout_lowerspeed_textView);
        mMapLegendUpperspeedTextView = (TextView) rootView.findViewById(R.id.workout_upperspeed_textView);

        ImageButton incloseTrackImageButton = (ImageButton) rootView.findViewById(R.id.workout_mapviewtools_inbound_imageButton);
        incloseTrackImageButton.setOnClickListener(this);

        mMarkerImageButton = (ImageButton) rootView.findViewById(R.id.workout_mapviewtools_marker_imageButton);
        mMarkerImageButton.setOnClickListener(this);

        // Restores the sizes and enlarged state so a recreated view can be laid out before the
        // parent reports the heights again.
        if (savedInstanceState != null) {
            mIsEnlarged = savedInstanceState.getBoolean("mIsEnlarged");
            mMapViewToolHeight = savedInstanceState.getInt("mMapViewToolHeight");
            mLargeHeaderHeight = savedInstanceState.getInt("mLargeHeaderHeight");
            mSmallHeaderHeight = savedInstanceState.getInt("mSmallHeaderHeight");
            mFooterHeight = savedInstanceState.getInt("mFooterHeight");
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The MapView lifecycle is driven by hand; getMapAsync later delivers onMapReady, and
        // until then mGoogleMap is null and the map-dependent methods return early.
        mMapView = (MapView) view.findViewById(R.id.fragment_s2map_mapview);

        if (mMapView != null) {
            mMapView.onCreate(null);
            mMapView.onResume();
            mMapView.getMapAsync(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The communicator is activated before the requests below are sent; their answers come
        // back through callbacks such as onWorkoutId, onRecordingState and onLastKnownLocation.
        mBroadcastCommunicator.activate();

        // load last values from service
        mBroadcastCommunicator.requestUnitLenght();
        mBroadcastCommunicator.requestSportnumber();
        mBroadcastCommunicator.requestRecordingState();
        mBroadcastCommunicator.requestWorkoutId();
        mBroadcastCommunicator.requestLastKnownLocation();

        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The adapter's settings live as one string under the bare preferences id; an empty
            // default is passed when nothing has been saved yet.
            String mapViewSettings = mSharedPreferences.getString(mPreferencesId, "");
            mS2tMapAdapter.setPreferences(mapViewSettings);
            int spinnerItemPosition = mS2tMapAdapter.getSpinnerPosition();
            // Both the highlight adapter and the spinner get the position; onItemSelected then
            // returns early because the position matches the adapter's stored one.
            mHighLightArrayAdapter.setSelection(spinnerItemPosition);
            mSpinner.setSelection(spinnerItemPosition);

            mFitToMap = mSharedPreferences.getBoolean(mPreferencesId + "mFitToMap", true);

            // A saved camera is only rebuilt into mLastCameraPosition here; this method does not
            // apply it to the map.
            if (mSharedPreferences.getBoolean(mPreferencesId + "CP", false)) {
                // Coordinates are stored as integers in millionths of a degree, so a latitude near
                // 47.5 is saved as about 47500000 and divided back by one million here; finer
                // digits are dropped.
                double lat = (double) mSharedPreferences.getInt(mPreferencesId + "CPLat", 0) / 1000000D;
                double lon = (double) mSharedPreferences.getInt(mPreferencesId + "CPLon", 0) / 1000000D;
                LatLng target = new LatLng(lat, lon);
                float zoom = mSharedPreferences.getFloat(mPreferencesId + "CPZoom", 1);
                float bearing = mSharedPreferences.getFloat(mPreferencesId + "CPBearing", 0);
                float tilt = mSharedPreferences.getFloat(mPreferencesId + "CPTilt", 0);

                mLastCameraPosition  = new CameraPosition.Builder().target(target).zoom(zoom).bearing(bearing).tilt(tilt).build();
            }
        } catch (Exception ex) {
        }

        // The enlarged state is read from the parent on every resume, replacing the value restored
        // from the saved state.
        mIsEnlarged = mWorkoutLayoutMetrics.getIsEnlarged();

        if (mMapView != null) {
            mMapView.onResume();
        }

        // The overlay is started before the track and layout pass; showTrack falls back to the
        // last known location while there is no map, no header or too little GPS data.
        mMapOverlay.start();

        showTrack(true);
        updateLayout(false);
        updateGoogleMap();

        // set the map adapter values
        if (mS2tMapAdapter.getShowMarkers()) {
            mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationon_bl);
        } else {
            mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationoff_bl);
        }

        // don't forget to update the user settings
        mMapOverlay.setShowMarkers(mS2tMapAdapter.getShowMarkers());

        // check the internet
        mBroadcastCommunicator.requestInternetConnection();
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // All keys are written in one batch; apply stores them asynchronously.
        editor.putString(mPreferencesId, mS2tMapAdapter.getPreferences());
        editor.putBoolean(mPreferencesId + "mFitToMap", mFitToMap);
        // The CP flag tells onResume whether the coordinate keys are valid; with no camera
        // position yet, only the flag is written.
        if (mLastCameraPosition != null) {
            editor.putBoolean(mPreferencesId + "CP", true);
            editor.putInt(mPreferencesId + "CPLat", (int) (mLastCameraPosition.target.latitude * 1000000D));
            editor.putInt(mPreferencesId + "CPLon", (int) (mLastCameraPosition.target.longitude * 1000000D));
            editor.putFloat(mPreferencesId + "CPZoom", mLastCameraPosition.zoom);
            editor.putFloat(mPreferencesId + "CPBearing", mLastCameraPosition.bearing);
            editor.putFloat(mPreferencesId + "CPTilt", mLastCameraPosition.tilt);
        } else {
            editor.putBoolean(mPreferencesId + "CP", false);
        }
        editor.putLong(mPreferencesId + "WorkoutId", mWorkoutId);
        editor.apply();

        // Stopped before the map view pauses, the reverse of the order in onResume.
        mMapOverlay.stop();

        if (mMapView != null) {
            mMapView.onPause();
        }
    }
    @Override
    public void onStop() {
        super.onStop();

        // Pairs with activate in onStart.
        mBroadcastCommunicator.deactivate();

        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only layout sizes and the enlarged flag go into the bundle; map settings and the camera
        // are saved to preferences in onPause instead.
        outState.putBoolean("mIsEnlarged", mIsEnlarged);
        outState.putInt("mMapViewToolHeight", mMapViewToolHeight);
        outState.putInt("mLargeHeaderHeight", mLargeHeaderHeight);
        outState.putInt("mSmallHeaderHeight", mSmallHeaderHeight);
        outState.putInt("mFooterHeight", mFooterHeight);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mMapOverlay.onDestroyView();
        // The overlay dropped its points, so the next load starts again at the first waypoint.
        mLastNumberLoadedWaypoints = 0;
        mLastSampleRate = 1;
        mLastWaypointPosition = -1;
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        // With both references cleared, the null checks throughout treat the map as unavailable
        // until onMapReady runs for a new view.
        mGoogleMap = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The callbacks are detached before the communicator is dropped, so it no longer refers to
        // this fragment.
        mBroadcastCommunicator.setSettingsCallback(null);
        mBroadcastCommunicator.setGlobaCallback(null);
        mBroadcastCommunicator.setUiCallback(null);
        mBroadcastCommunicator = null;

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    /**
     * Does nothing before onMapReady, which sets the map type itself once the map arrives.
     */
    private void updateGoogleMap() {
        if (mGoogleMap == null) return;

        mGoogleMap.setMapType(mS2tMapAdapter.getMapType());
    }

    /**
     * Normal view: the bar is shifted down by its own height and the map is padded by the large
     * header on top and the footer below. Enlarged view: the bar is raised by the footer height,
     * with the small header on top and bar plus footer below. With header heights 200 and 80,
     * footer 56 and bar 64, normal pads 200/56 and enlarged pads 80/120.
     */
    private void updateLayout(boolean withAnimation) {
        // A zero height means layout is not complete; the layout observer and onMapReady call this
        // again later.
        if (mMapViewToolHeight == 0) return;
        if (mLargeHeaderHeight == 0) return;
        if (mSmallHeaderHeight == 0) return;
        if (mFooterHeight == 0) return;

        if (withAnimation) {
            if (mIsEnlarged) {
                // Animates from the lowered offset up above the footer after a 50 ms delay.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mMapViewTools, "translationY", mMapViewToolHeight, - mFooterHeight);
                objectAnimator.setStartDelay(50L);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (mGoogleMap != null) {
                            mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mMapViewToolHeight + mFooterHeight);
                            showTrack(true);
                        }

                        if (mNoInternetAccessTextView != null) {
                            mNoInternetAccessTextView.setTranslationY(mSmallHeaderHeight);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                // The padding set just below applies at once without the bar; after the start
                // delay, onAnimationStart widens the bottom padding by the bar height and refits
                // the track.
                objectAnimator.start();

                if (mGoogleMap != null) {
                    mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mFooterHeight);
                    showTrack(true);
                }
            }
            else {
                // When collapsing, the padding and the no-internet label change only in
                // onAnimationEnd, so the track is refit after the bar has finished moving.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mMapViewTools, "translationY", 0, mMapViewToolHeight);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (mNoInternetAccessTextView != null) {
                            mNoInternetAccessTextView.setTranslationY(mLargeHeaderHeight);
                        }

                        if (mGoogleMap != null) {
                            mGoogleMap.setPadding(0, mLargeHeaderHeight, 0, mFooterHeight);
                            showTrack(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                objectAnimator.start();
            }
        } else {
            if (mIsEnlarged) {
                mMapViewTools.setTranslationY(- mFooterHeight);
                if (mGoogleMap != null) {
                    mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mMapViewToolHeight + mFooterHeight);
                    // Without animation, the camera jumps straight to the track or location.
                    showTrack(false);
                }

                if (mNoInternetAccessTextView != null) {
                    mNoInternetAccessTextView.setTranslationY(mSmallHeaderHeight);
                }
            }
            else {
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

        // Touch gestures follow the enlarged state, so the collapsed map cannot be panned, zoomed,
        // tilted or rotated by hand; zoom buttons stay off in both states.
        if (mGoogleMap != null) {
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(mIsEnlarged);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(mIsEnlarged);
            mGoogleMap.getUiSettings().setAllGesturesEnabled(mIsEnlarged);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        }
    }

    //zoom button clicked
    private void incloseTrack(boolean withAnimation) {
        // Unlike moveCameraOverTrack, this fits the header's bounding box even when mFitToMap is
        // false and whatever its size, with a fixed 100 px padding.
        if (mGoogleMap == null) return;

        if (mWorkoutHeader == null) {
            setupUILastKnownLocation(true);
            return;
        }

        // A getGps value under 2 is treated like a missing header, so the camera goes to the last
        // known location instead.
        if (mWorkoutHeader.getGps() < 2) {
            setupUILastKnownLocation(true);
            return;
        }

        LatLng latLngNorthEast = new LatLng(mWorkoutHeader.getMaxlat(), mWorkoutHeader.getMaxlon());
        LatLng latLngSouthWest = new LatLng(mWorkoutHeader.getMinlat(), mWorkoutHeader.getMinlon());
        LatLngBounds latLngBounds = LatLngBounds.builder().include(latLngSouthWest).include(latLngNorthEast).build();
        // A bounds update with padding needs a measured map; this path is only reached from the
        // zoom button, after the map is on screen.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 100);

        if (withAnimation) {
            mGoogleMap.animateCamera(cameraUpdate);
        }
        else {
            mGoogleMap.moveCamera(cameraUpdate);
        }

    }

    @SuppressLint("NewApi")
    private void showTrack(final boolean withAnimation) {
        // Without a map, a header or at least 2 on getGps, it centres on the last known location
        // instead of the track.
        if (mGoogleMap == null || mWorkoutHeader == null) {
            setupUILastKnownLocation(true);
            return;
        }
        if (mWorkoutHeader.getGps() < 2) {
            setupUILastKnownLocation(true);
            return;
        }
        if (mMapView == null) return;

        // Both camera helpers need a measured map, so with a zero size the move waits for the next
        // global layout.
        if (mMapView.getWidth() == 0 || mMapView.getHeight() == 0) {
            // Register an OnGlobalLayoutListener to be called when the
            // mapfragment view has a layout created.
            // Waits until the layout hierarchy with the map inside has been created and updated,
            // and then calls the method to move to the camera to the target bounds.
            if (mMapView.getViewTreeObserver().isAlive()) {
                mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so it fires once; the move is posted to the
                        // UI thread and skipped if the fragment is no longer resumed by then.
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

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

    private void moveCameraOverTrack(boolean withAnimation) {
        if (mGoogleMap == null) return;
        if (mWorkoutHeader == null) return;
        if (mWorkoutHeader.getGps() < 2) return;
        if (mMapView == null) return;
        if (mMapView.getWidth() == 0) return;
        if (mMapView.getHeight() == 0) return;
        // Every guard only returns, so a zero-sized map, a missing header or fitting turned off
        // leaves the camera where it is.
        if (!mFitToMap) return;

        double maxLat = mWorkoutHeader.getMaxlat();
        double maxLon = mWorkoutHeader.getMaxlon();
        double minLat = mWorkoutHeader.getMinlat();
        double minLon = mWorkoutHeader.getMinlon();

        // 500 is divided by the larger of two spans, east-west along the top edge and north-south
        // along the east edge, and the quotient is truncated to an int. A span of 1200 gives 0.41,
        // truncated to 0, so the bounds are fitted. A span of 300 gives 1. A span of 0 gives an
        // infinite quotient, which casts to Integer.MAX_VALUE; any non-zero result centres on the
        // box at zoom 15.
        float zoomLevel = (int)(500D / (Math.max(MatDbWaypoint.getDistance(maxLat,maxLon,maxLat, minLon),
                MatDbWaypoint.getDistance(maxLat,maxLon, minLat, maxLon))));

        CameraUpdate cameraUpdate;
        if (zoomLevel == 0) {
            LatLng latLngNorthEast = new LatLng(maxLat, maxLon);
            LatLng latLngSouthWest = new LatLng(minLat, minLon);
            LatLngBounds latLngBounds = LatLngBounds.builder().include(latLngSouthWest).include(latLngNorthEast).build();

            cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, mMapViewPadding);
        }
        else {
            // The midpoint of the box; latitudes from 10.000 to 10.002, for example, give 10.001.
            double center_lat = minLat + ((maxLat - minLat) / 2.0f);
            double center_lon = minLon + ((maxLon - minLon) / 2.0f);

            LatLng latLngCenter = new LatLng(center_lat, center_lon);

            zoomLevel = 15f;

            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCenter, zoomLevel);
        }

        if (withAnimation) {
            // The animation takes 300 ms and has no completion callback.
            mGoogleMap.animateCamera(cameraUpdate, 300, null);
        }
        else {
            mGoogleMap.moveCamera(cameraUpdate);
        }
    }

    // updates the current location if not recording
    private void setupUILastKnownLocation(boolean animated) {
        // Needs an added fragment and a location from the service; until onLastKnownLocation has
        // delivered one, nothing happens.
        if (!isAdded()) return;
        if (mLastKnownLocation == null) return;
        if (mMapOverlay == null) return;

        // The location is centred and drawn only while not recording; any other state, including
        // null before the service has answered, clears the location marker.
        if (mRecordingState == RecordingState.NOTRECORDING) {

            if (mFitToMap) {
                if (mGoogleMap != null) {
                    // The track fallbacks pass true, while the service callbacks pass false and
                    // then move the camera only in the normal view, so an enlarged map the user
                    // can pan keeps its camera.
                    if (animated || !mIsEnlarged) {
                        CameraUpdate centerPosition = CameraUpdateFactory.newLatLng(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
                        CameraUpdate zoomPosition = CameraUpdateFactory.zoomTo(15f);
                        // The zoom is applied first and the centre second, giving zoom 15 over the
                        // device location.
                        mGoogleMap.moveCamera(zoomPosition);
                        mGoogleMap.moveCamera(centerPosition);
                    }
                }
            }

            mInitialZoom = false;

            // also keep the current location visible
            mMapOverlay.updateLastKnownLocation(mGoogleMap, mLastKnownLocation);
        } else {
            mMapOverlay.clearLastKnownLocation();
        }
    }

    private void setupUILegende() {
        if (!isAdded()) return;

        // update legend
        if (mWorkoutHeader == null || mWorkoutHeader.getId() < 0) {
            Sport sport = Sports.getSport(mContext, mSportNumber);
            if (sport != null) {
                // Pace sports show the two speed thresholds converted to pace, and the others show
                // them as speeds.
                if (sport.getIsPacetype()) {
                    mMapLegendLowerspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(sport.getSpeedSteadyFast(), true));
                }
                else {
                    mMapLegendLowerspeedTextView.setText(mWorkoutFormater.formatSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(mWorkoutFormater.formatSpeed(sport.getSpeedSteadyFast(), true));
                }
            }
        } else {
            Sport sport = Sports.getSport(mContext, mWorkoutHeader.getSport());
            if (sport != null) {
                if (sport.getIsPacetype()) {
                    mMapLegendLowerspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(sport.getSpeedSteadyFast(), true));
                }
                else {
                    mMapLegendLowerspeedTextView.setText(mWorkoutFormater.formatSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(mWorkoutFormater.formatSpeed(sport.getSpeedSteadyFast(), true));
                }
            }
        }
    }

    private void setupUIInternet() {
        if (!isAdded()) return;

        //check if map service is available and show warning if not
        if (mIsInternetConnected) {
            mNoInternetAccessTextView.setVisibility(View.GONE);
        }

        else {
            mNoInternetAccessTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        ////////////////////////////////
        // ask again for Google Maaps //
        ///////////////////////////////
        MapsInitializer.initialize(mContext);

        mGoogleMap = googleMap;
        // From here on, mGoogleMap is set and the deferred camera and padding work can run.
        if (mGoogleMap == null) return;

        // Each time the camera settles, onCameraIdle records its position and passes it to the
        // overlay.
        mGoogleMap.setOnCameraIdleListener(this);

        // The overlay is bound to the map before marker visibility is applied, so it has a map to
        // draw on.
        mMapOverlay.onMapReady(mGoogleMap);
        mMapOverlay.setShowMarkers(mS2tMapAdapter.getShowMarkers());

        mGoogleMap.setMapType(mS2tMapAdapter.getMapType());

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.setIndoorEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

        // call update
        updateLayout(false);
    }

    // interface View.OnClickListener
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.workout_mapviewtools_inbound_imageButton:
                incloseTrack(true);
                break;

            case R.id.workout_mapviewtools_marker_imageButton:
                // toggle
                if (mS2tMapAdapter.getShowMarkers()) {
                    mS2tMapAdapter.setShowMarkers(false);
                    mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationoff_bl);
                } else {
                    mS2tMapAdapter.setShowMarkers(true);
                    mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationon_bl);
                }

                mMapOverlay.setShowMarkers(mS2tMapAdapter.getShowMarkers());
                break;

            default:
                break;
        }
    }

    // interface GoogleMap.OnCameraIdleListener
    @Override
    public void onCameraIdle() {
        // Clears the keep-visible flag only while resumed.
        if (isResumed()) {
            if (mKeepCurrentLocationVisible)
                mKeepCurrentLocationVisible = false;
        }

        if (mGoogleMap != null && mMapOverlay != null) {
            // Every settle, including the fragment's own camera moves, updates the position that
            // onPause saves.
            mLastCameraPosition = mGoogleMap.getCameraPosition();

            mMapOverlay.onCameraChange(mGoogleMap, mLastCameraPosition);
        }
    }

    // interface EnlargeFragment
    @Override
    public boolean isEnlargeable() {
        return true;
    }

    @Override
    public boolean isEnlarged() {
        return mIsEnlarged;
    }

    @Override
    public void setEnlarge(boolean isEnlarged, boolean withAnimation) {
        // Repeated calls with the same value do nothing; before resume only the flag changes, and
        // onResume reads the state from the parent anyway.
        if (mIsEnlarged != isEnlarged) {
            mIsEnlarged = isEnlarged;

            // you may call before the the fragment was not really loaded
            if (isResumed()) {
                updateLayout(withAnimation); // called from workoutsFragmentPagers
            }
        }
    }

    @Override
    public void setLargeHeaderHeight(int largeHeaderHeight) {
        // Zero or negative values are ignored, so a header that is not measured yet cannot wipe a
        // known height; this setter does not lay out again, and the next updateLayout uses the new
        // value.
        if (largeHeaderHeight > 0) {
            mLargeHeaderHeight = largeHeaderHeight;
        }
    }

    @Override
    public void setSmallHeaderHeight(int smallHeaderHeight) {
        if (smallHeaderHeight > 0) {
            mSmallHeaderHeight = smallHeaderHeight;
        }
    }

    @Override
    public void setFooterHeight(int footerHeight) {
        if (footerHeight > 0) {
            mFooterHeight = footerHeight;
        }
    }

    // interface AdapterView.OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // A position equal to the stored one is ignored, which filters out the event caused by
        // setSelection in onResume.
        if (mS2tMapAdapter.getSpinnerPosition() == position) return;

        Spinner spinner = (Spinner) adapterView;

        SpinnerItem spinnerItem = (SpinnerItem) spinner.getAdapter().getItem(position);
        // The item's value, not its position, is the map type stored in the adapter and then
        // applied to the map.
        int spinnerValue = spinnerItem.value;
        mHighLightArrayAdapter.setSelection(position);
        mS2tMapAdapter.setMapType(spinnerValue);

        updateGoogleMap();
    }

    // interface AdapterView.OnItemSelectedListener
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    // interface LoadWorkoutMapDataWithContentProvider.LoadWorkoutMapDataWithContentProviderCallback
    @Override
    public void onClearWaypoints() {
        if (isAdded()) {
            // Drops the drawn points; the flag makes the next onNewWaypointsDone ask the overlay
            // for a full rebuild.
            mMapOverlay.clearPoints();
            reloadPaths = true;
        }
    }

    @Override
    public void onWaypoint(MatDbWaypoint waypoint) {
        if (isAdded()) {
            mMapOverlay.addMatDbWaypoint(waypoint);
        }
    }

    @Override
    public void onSegmentSplit(MatDbWaypoint waypointBefore, MatDbWaypoint waypointNext) {
        if (isAdded()) {
            mMapOverlay.addSegmentSplit(waypointBefore, waypointNext);
        }
    }

    @Override
    public void onNewWaypointsDone(int numberLoadedWaypoints, int sampleRate, int lastWaypointPosition, boolean hasNewData) {
        // The resume counters are stored even when detached, so the next load continues from this
        // point.
        mLastNumberLoadedWaypoints = numberLoadedWaypoints;
        mLastSampleRate = sampleRate;
        mLastWaypointPosition = lastWaypointPosition;

        if (isAdded()) {
            if (mGoogleMap != null) {
                // Redraws only with a map; the camera is refit only in the normal view, where the
                // user cannot move the map by hand.
                mMapOverlay.update(reloadPaths);
                reloadPaths = false;

                if (!mIsEnlarged) {
                    moveCameraOverTrack(true);
                }
            }
        }

        // Clearing mHeaderLoading here rather than in the header callback keeps onWorkoutId from
        // starting another header load until the whole header-then-waypoints chain has finished.
        mMapDataLoading = false;
        mHeaderLoading = false;
    }

    // interface UpdateWorkoutHeaderWithContentProvider.ICallback
    @Override
    public void onFinshedUpdateWorkoutHeader(MatDbWorkoutHeader workoutHeader) {
        // The header is kept even when detached, so the legend and track helpers see it later.
        mWorkoutHeader = workoutHeader;

        // here we have a workoutId
        if (isAdded()) {
            // A positive id is a stored workout whose sport is known; otherwise the sport is
            // requested from the service, whose answer arrives in onSportChanged.
            if (workoutHeader.getId() > 0) {
                // we got the workout so also the sport
                int sportNumber = workoutHeader.getSport();
                Sport sport = Sports.getSport(getActivity(), sportNumber);
                if (sport != null) {
                    // The overlay gets the sport's slow-steady and steady-fast speeds as its
                    // thresholds.
                    mMapOverlay.setSpeedSlowSteady(sport.getSpeedSlowSteady());
                    mMapOverlay.setSpeedSteadyFast(sport.getSpeedSteadyFast());
                }

                // A different sport resets the resume counters so that all waypoints are loaded
                // again under the new thresholds, and it refreshes the legend.
                if (sportNumber != mSportNumber) {
                    mSportNumber = sportNumber;

                    mLastNumberLoadedWaypoints = 0;
                    mLastSampleRate = 1;
                    mLastWaypointPosition = -1;

                    setupUILegende();
                }
            } else {
                // we currently show live recording, get sport from service
                mBroadcastCommunicator.requestSportnumber();
            }

            // just load data
            mLoadWorkoutMapDataWithContentProvider.load(mWorkoutId, mContext, mLastNumberLoadedWaypoints, mLastSampleRate, mLastWaypointPosition);
        } else {
            // With the fragment detached no waypoint load starts, so the guard is released here
            // instead of in onNewWaypointsDone.
            mHeaderLoading = false;
        }
    }

    // interface BroadcastCommunicatorGlobalCallback
    @Override
    public void onUnitLengthChanged(UnitLength unitLength) {
        // The overlay receives the length unit for whatever it labels in distance.
        mMapOverlay.setUnitLength(unitLength);
    }

    @Override
    public void onUnitEnergyChanged(UnitEnergy unitEnergy) {

    }

    @Override
    public void onUnitTemperatureChanged(UnitTemperature unitTemperature) {

    }

    @Override
    public void onSportChanged(int sportNumber) {
        // is recording or not
        if (mWorkoutHeader == null || mWorkoutHeader.getId() == - 1) {
            mSportNumber = sportNumber;

            setupUILegende();
        }
    }

    @Override
    public void onGenderChanged(Gender gender) {

    }


    // interface BroadcastCommunicatorUiCallback
    @Override
    public void onGpsStatus(int gpsStatus, int satellites, boolean isLocationProviderEnabled, int horizontalLocationAccuracy, int verticalLocationAccuracy, int speedAccuracy) {

    }

    @Override
    public void onCompassBearing(double compassBearing) {

    }

    @Override
    public void onAutopauseState(int autopauseState) {

    }

    @Override
    public void onSensorState(int sensorState) {

    }

    @Override
    public void onTextToSpeechStatus(TTSStatus ttsStatus) {

    }

    @Override
    public void onIsWorkoutSaving(long workoutId, boolean isSaving) {

    }

    @Override
    public void onServiceWeatherState(WeatherServiceState state) {

    }

    @Override
    public void onUserChanged(boolean loggedIn, String email, String dbFile) {

    }

    @Override
    public void onCountdown(int countdown) {

    }

    @Override
    public void onWorkoutId(long workoutId) {
        // A new id restarts everything: fitting is turned back on, the resume counters are reset,
        // and a blank header carrying only the id becomes the request for the header loader.
        if (mWorkoutId != workoutId) {
            // for inclose
            mFitToMap = true;
            // for FitToMap with current location
            mKeepCurrentLocationVisible = true;
            mWorkoutId = workoutId;

            // clear the buffered header info from last activity
            mLastNumberLoadedWaypoints = 0;
            mLastSampleRate = 1;
            mLastWaypointPosition = -1;

            // workout header
            mWorkoutHeader = new MatDbWorkoutHeader();
            mWorkoutHeader.setId(workoutId);
        }

        // we reload the workout-header anyway.
        // based on that we will know what sport it is.
        // we need the sport to reload the map data
        if (!mHeaderLoading) {
            mUpdateWorkoutHeaderWithContentProvider.load(mWorkoutHeader, getContext().getApplicationContext());
            mHeaderLoading = true;
        }
    }

    @Override
    public void onRecordingState(RecordingState recordingState) {
        mRecordingState = recordingState;

        // Non-animated, so an enlarged map keeps its camera while the location marker is drawn or
        // cleared for the new state.
        setupUILastKnownLocation(false);
    }

    @Override
    public void onShowEnergyManagerWarning(boolean show) {

    }

    @Override
    public void onLastKnownLocation(Location lastKnownLocation) {
        mLastKnownLocation = lastKnownLocation;

        // Non-animated, so a new fix recentres the camera only in the normal view when fitting is
        // on and recording is stopped.
        setupUILastKnownLocation(false);
    }

    @Override
    public void onLocation(Location location) {

    }

    @Override
    public void onSensorDataSet(int sensor, int dataset) {

    }

    @Override
    public void onIsSelfStarted(boolean isSelfStarted) {

    }

    @Override
    public void onInternetConnection(boolean isInternetConnected) {
        // onResume asks for this value on every resume, so the banner reflects the connection
        // state each time the page returns.
        mIsInternetConnected = isInternetConnected;

        // fragment is not always resumed when callback from service is called
        setupUIInternet();
    }

    @Override
    public void onWeather(Weather weather) {

    }

    @Override
    public void onGoalId(long goalId) {

    }

    @Override
    public void onGoalUpdate(long goalId, int currentState, Bundle goalData) {

    }

}
