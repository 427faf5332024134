/*
 * Shows a workout's track on a Google map inside a pager page, with a tool bar holding a map-type
 * spinner, a fit-track button and a marker toggle, plus a speed legend. Values from
 * BroadcastCommunicator callbacks (sport, workout id, recording state, last known location, length
 * unit, internet state) are stored here or passed on to MapOverlayV4, which draws on the map.
 * S2tMapAdapter holds the map type and marker flag and round-trips them as a string in
 * SharedPreferences, alongside the camera position, every key prefixed by mPreferencesId. The
 * parent supplies header and footer heights through the EnlargeFragment setters, and updateLayout
 * uses them to place the tool bar and the map padding for the enlarged or normal state.
 */
package com.mivatec.fragments.s2tmap;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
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
import com.mivatec.utils.SpinnerItem;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;

/**
 * The fragment is its own listener for clicks, the map, the spinner, camera idle, the pager's
 * enlarge protocol, overlay events and three broadcast callback groups, which is why many of the
 * callback methods below have empty bodies.
 */
public class S2tMapFragmentV4 extends Fragment implements View.OnClickListener, OnMapReadyCallback,
        WorkoutFragmentViewPager.EnlargeFragment, AdapterView.OnItemSelectedListener,
        BroadcastCommunicatorGlobalCallback,
        BroadcastCommunicatorUiCallback,
        BroadcastCommunicatorSettingsCallback,
        GoogleMap.OnCameraIdleListener,
        MapOverlayV4.Callback
{

    private static final String TAG = "S2tMapFragmentV4";
    /**
     * Prefix for every SharedPreferences key this fragment reads and writes, so instances given
     * different ids keep separate settings; it must be set before onResume, where the stored
     * settings are read.
     */
    private String mPreferencesId = TAG;

    private Context mContext;
    private S2tMapAdapter mS2tMapAdapter;
    private WorkoutFormater mWorkoutFormater;

    private SharedPreferences mSharedPreferences;
    private WorkoutLayoutMetrics mWorkoutLayoutMetrics;
    private GoogleMap mGoogleMap;
    private MapView mMapView;
    private MapOverlayV4 mMapOverlay;

    private RelativeLayout mMapViewTools;
    private Spinner mSpinner;

    private TextView mNoInternetAccessTextView;
    private TextView mMapLegendLowerspeedTextView;
    private TextView mMapLegendUpperspeedTextView;

    /**
     * The four heights are pixel sizes, and zero means not yet known; updateLayout does nothing
     * until all of them are non-zero.
     */
    private boolean mIsEnlarged;
    private int mMapViewToolHeight;
    private int mLargeHeaderHeight;
    private int mSmallHeaderHeight;
    private int mFooterHeight;

    private boolean mKeepCurrentLocationVisible = false;
    private HighLightArrayAdpater mHighLightArrayAdapter;
    /**
     * Camera after the last idle event, or the one rebuilt from preferences; it is handed to the
     * overlay when the map is ready and saved in onPause.
     */
    private CameraPosition mLastCameraPosition;

    private BroadcastCommunicator mBroadcastCommunicator;
    private boolean mIsInternetConnected;
    /**
     * -1 until the sport broadcast arrives; setupUILegende only uses it when no loaded workout
     * header applies.
     */
    private int mSportNumber = -1;
    private long mWorkoutId;
    /**
     * Read and written under the key suffix "mFitToMap" with a default of true.
     */
    private boolean mFitToMap = true;

    /**
     * Header of a workout loaded from the database; when it is present with an id of zero or more,
     * the legend uses its sport instead of mSportNumber.
     */
    private MatDbWorkoutHeader mWorkoutHeader;
    /**
     * Id of the last non-null header seen, -1 before any, so reloading the same header does not
     * rebuild the legend.
     */
    private long mLoadedWorkoutId = -1;
    private ImageButton mMarkerImageButton;

    /**
     * Changing the id after onResume only affects the next save in onPause and the next load in
     * onResume.
     */
    public void setPreferencesId(final String id) {
        this.mPreferencesId = id;
    }

    /**
     * Stores the pager index in the "num" argument so getShownIndex can read it back after the
     * fragment is recreated by the system.
     */
    public static S2tMapFragmentV4 newInstance(final int num) {
        final S2tMapFragmentV4 f = new S2tMapFragmentV4();

        // Supply num input as an argument.
        final Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getShownIndex() {
        // Reads the index stored by newInstance, 0 if the key is missing.
        return getArguments().getInt("num", 0);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The application context outlives the activity; it is what the formatter, adapter and
        // communicator created in onCreate receive.
        mContext = context.getApplicationContext();

        // A parent fragment takes precedence over the host activity as the WorkoutLayoutMetrics
        // source; a failed cast is rethrown with a message naming the context.
        try {
            if (getParentFragment() != null) {
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) getParentFragment();
            } else {
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) context;
            }
        } catch (final ClassCastException e) {
            throw new ClassCastException(mContext.toString() + " must implement WorkoutLayoutMetrics");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWorkoutFormater = new WorkoutFormater(mContext);
        mS2tMapAdapter = new S2tMapAdapter(mContext);
        // Activity.getPreferences opens a preferences file private to the host activity class, so
        // instances under different activities do not share settings.
        mSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        mMapOverlay = new MapOverlayV4(getActivity());

        // The communicator is built here but only listens between activate in onStart and
        // deactivate in onStop; the three callbacks are cleared again in onDestroy.
        mBroadcastCommunicator = new BroadcastCommunicator(mContext, BroadcastCommunicator.ActivityAllFilter, TAG);
        mBroadcastCommunicator.setGlobaCallback(this);
        mBroadcastCommunicator.setUiCallback(this);
        mBroadcastCommunicator.setSettingsCallback(this);

        // The view is not inflated yet at this point, so this call is skipped and the MapView is
        // started in onViewCreated instead.
        if (mMapView != null) {
            mMapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.v4_s2tmap_fragment, container, false);

        new FrameLayout(getActivity()).setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));

        /* map view tools */
        mMapViewTools = (RelativeLayout) root.findViewById(R.id.workout_mapviewtools_relativeLayout);
        // Measures the tool bar once laid out, counting its vertical margins: a height of 120 with
        // top and bottom margins of 8 gives 136; a zero height keeps the previous value, and
        // updateLayout runs either way.
        new LayoutObserver(mMapViewTools, layout -> {
            final int height = layout.getHeight();

            if (height > 0) {
                final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                mMapViewToolHeight = height + param.topMargin + param.bottomMargin;
            }
            updateLayout(false);
        });

        mSpinner = (Spinner) root.findViewById(R.id.workout_mapviewtools_spinner);
        mSpinner.setOnItemSelectedListener(this);
        // Tints the spinner's background drawable dark gray with SRC_ATOP so it matches the tool
        // bar.
        mSpinner.getBackground().setColorFilter(new PorterDuffColorFilter(
                ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_ATOP));

        // The highlight adapter lists the map types offered by S2tMapAdapter; its own selection is
        // kept in step with the spinner in onResume and onItemSelected.
        mHighLightArrayAdapter = new HighLightArrayAdpater(getActivity().getApplicationContext(),
                R.layout.overview_spinner_item, mS2tMapAdapter.getSpinnerItems(), false);
        mHighLightArrayAdapter.setDropDownViewResource(R.layout.overview_spinner_dropdownitem);
        mSpinner.setAdapter(mHighLightArrayAdapter);

        mNoInternetAccessTextView = (TextView) root.findViewById(R.id.fragment_s2map_nointernet_textview);
        mNoInternetAccessTextView.setVisibility(View.GONE);

        mMapLegendLowerspeedTextView = (TextView) root.findViewById(R.id.workout_lowerspeed_textView);
        mMapLegendUpperspeedTextView = (TextView) root.findViewById(R.id.workout_upperspeed_textView);

        final ImageButton inboundMapButton = (ImageButton) root.findViewById(R.id.workout_mapviewtools_inbound_imageButton);
        inboundMapButton.setOnClickListener(this);

        mMarkerImageButton = (ImageButton) root.findViewById(R.id.workout_mapviewtools_marker_imageButton);
        mMarkerImageButton.setOnClickListener(this);

        // Restores the measured heights so updateLayout can place the views before the parent
        // calls the setters again.
        if (savedInstanceState != null) {
            mIsEnlarged = savedInstanceState.getBoolean("mIsEnlarged");
            mMapViewToolHeight = savedInstanceState.getInt("mMapViewToolHeight");
            mLargeHeaderHeight = savedInstanceState.getInt("mLargeHeaderHeight");
            mSmallHeaderHeight = savedInstanceState.getInt("mSmallHeaderHeight");
            mFooterHeight = savedInstanceState.getInt("mFooterHeight");
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The MapView gets its lifecycle calls from here on; onCreate receives null, so no saved
        // map state is restored, and getMapAsync later calls onMapReady on this fragment.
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
        // Each request asks for a current value; the answers are handled by the callbacks further
        // down, which store them or pass them on to the overlay.
        mBroadcastCommunicator.activate();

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

        // Get settings
        try {
            // An empty string is read when nothing was saved; the adapter parses it, and both the
            // highlight adapter and the spinner are moved to the resulting position.
            final String preferencesString = mSharedPreferences.getString(mPreferencesId, "");
            mS2tMapAdapter.setPreferences(preferencesString);
            final int position = mS2tMapAdapter.getSpinnerPosition();
            mHighLightArrayAdapter.setSelection(position);
            // Setting the spinner fires onItemSelected with the same position, which that method
            // ignores because it equals the adapter's position.
            mSpinner.setSelection(position);

            mFitToMap = mSharedPreferences.getBoolean(mPreferencesId + "mFitToMap", true);

            // Coordinates are stored as integer micro-degrees, so a stored 52520008 becomes
            // 52.520008; a missing zoom falls back to 1.
            if (mSharedPreferences.getBoolean(mPreferencesId + "CP", false)) {
                final double lat = ((double) mSharedPreferences.getInt(mPreferencesId + "CPLat", 0)) / 1000000d;
                final double lon = ((double) mSharedPreferences.getInt(mPreferencesId + "CPLon", 0)) / 1000000d;
                final LatLng target = new LatLng(lat, lon);
                final float zoom = mSharedPreferences.getFloat(mPreferencesId + "CPZoom", 1);
                final float bearing = mSharedPreferences.getFloat(mPreferencesId + "CPBearing", 0);
                final float tilt = mSharedPreferences.getFloat(mPreferencesId + "CPTilt", 0);
                mLastCameraPosition = new CameraPosition.Builder()
                        .target(target)
                        .zoom(zoom)
                        .bearing(bearing)
                        .tilt(tilt)
                        .build();
            }

        } catch (final Exception e) {
        }

        // The enlarged state is taken from the parent on every resume, overriding the value
        // restored from the saved instance state.
        mIsEnlarged = mWorkoutLayoutMetrics.getIsEnlarged();

        if (null != mMapView) {
            mMapView.onResume();
        }

        // The overlay callback is only attached between onResume and onPause, so overlay events
        // reach this fragment only while it is resumed.
        mMapOverlay.onResume();
        mMapOverlay.setCallback(this);
        mMapOverlay.showTrack(true);

        // Update google map and layout
        updateLayout(false);
        // updateGoogleMap does nothing before the map is ready; onMapReady sets the map type
        // itself in that case.
        updateGoogleMap();

        // The marker button icon mirrors the flag loaded from preferences, and the overlay is
        // given the same flag.
        if (mS2tMapAdapter.getShowMarkers()) {
            mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationon_bl);
        } else {
            mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationoff_bl);
        }
        mMapOverlay.setShowMarkers(mS2tMapAdapter.getShowMarkers());

        // The answer arrives at onInternetConnection, which shows or hides the no-internet text.
        mBroadcastCommunicator.requestInternetConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        //Save settings
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The adapter serializes its map type and marker flag into one string under the bare
        // prefix key, which onResume reads back.
        editor.putString(mPreferencesId, mS2tMapAdapter.getPreferences());
        editor.putBoolean(mPreferencesId + "mFitToMap", mFitToMap);

        if (mLastCameraPosition != null) {
            editor.putBoolean(mPreferencesId + "CP", true);
            // Degrees times one million, truncated to int: a longitude of 13.4049547 is stored as
            // 13404954; even 180 degrees gives 180000000, which fits in an int.
            editor.putInt(mPreferencesId + "CPLat", (int) (mLastCameraPosition.target.latitude * 1000000d));
            editor.putInt(mPreferencesId + "CPLon", (int) (mLastCameraPosition.target.longitude * 1000000d));
            editor.putFloat(mPreferencesId + "CPZoom", mLastCameraPosition.zoom);
            editor.putFloat(mPreferencesId + "CPBearing", mLastCameraPosition.bearing);
            editor.putFloat(mPreferencesId + "CPTilt", mLastCameraPosition.tilt);
        } else {
            // Without a camera position the flag is cleared, so onResume does not rebuild a camera
            // from stale coordinates.
            editor.putBoolean(mPreferencesId + "CP", false);
        }

        editor.putLong(mPreferencesId + "WorkoutId", mWorkoutId);

        // apply writes the preferences in the background without blocking the pause.
        editor.apply();

        // Detaches the callback before pausing the overlay, so no overlay event is delivered to a
        // paused fragment.
        mMapOverlay.setCallback(null);
        mMapOverlay.onPause();

        if (null != mMapView) {
            mMapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops broadcast delivery, matching activate in onStart.
        mBroadcastCommunicator.deactivate();
        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the heights that onCreateView restores, so a recreated fragment can lay out before
        // the parent sets them again.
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
        // The overlay is torn down with the view; both map references are then cleared so later
        // calls to updateLayout, updateGoogleMap and onCameraIdle skip the map.
        mMapOverlay.onDestroyView();
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        mGoogleMap = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the callbacks and drops the communicator once the fragment is destroyed.
        mBroadcastCommunicator.setSettingsCallback(null);
        mBroadcastCommunicator.setGlobaCallback(null);
        mBroadcastCommunicator.setUiCallback(null);
        mBroadcastCommunicator = null;
        // onDestroyView normally clears mMapView first, so this call only runs if that did not
        // happen.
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
     * Applies the adapter's current map type; a no-op until onMapReady has stored the map.
     */
    private void updateGoogleMap() {
        if (null == mGoogleMap) return;
        mGoogleMap.setMapType(mS2tMapAdapter.getMapType());
    }

    // Update fragment layout
    private void updateLayout(final boolean animate) {
        Log.v(TAG, "updateLayout: with Animation= " + animate);

        // Returns until all four heights are known; the setters only accept positive values, so a
        // zero here means a value was never received or restored.
        if (0 == mMapViewToolHeight) return;
        if (0 == mLargeHeaderHeight) return;
        if (0 == mSmallHeaderHeight) return;
        if (0 == mFooterHeight) return;

        if (animate) {
            if (mIsEnlarged) {
                // Enlarged: the tool bar slides from mMapViewToolHeight to -mFooterHeight after a
                // 50 ms delay; with a 136 tool bar and a 200 footer it moves from 136 to -200,
                // ending above the footer.
                final ObjectAnimator maptoolsAnimator = ObjectAnimator.ofFloat(mMapViewTools, "translationY", mMapViewToolHeight, -mFooterHeight);
                maptoolsAnimator.setStartDelay(50);
                maptoolsAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(final Animator animation) {
                        // The start of the animation.
                        if (mGoogleMap != null) {
                            // Once the slide starts, the bottom padding covers the tool bar and
                            // the footer, and the top padding only the small header.
                            mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mMapViewToolHeight + mFooterHeight);
                            mMapOverlay.showTrack(true);
                        }

                        if (mNoInternetAccessTextView != null) {
                            mNoInternetAccessTextView.setTranslationY(mSmallHeaderHeight);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }
                });
                maptoolsAnimator.start();

                if (mGoogleMap != null) {
                    // Bottom padding of just the footer, set right after start is called.
                    mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mFooterHeight);
                    mMapOverlay.showTrack(true);
                }

            } else {
                // Normal state: the tool bar slides down by its own height, from 0 to
                // mMapViewToolHeight.
                final ObjectAnimator maptoolsAnimator = ObjectAnimator.ofFloat(mMapViewTools, "translationY", 0, mMapViewToolHeight);
                maptoolsAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(final Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {

                        // The end of the animation.
                        if (mNoInternetAccessTextView != null) {
                            // Only after the slide ends do the banner and the map padding switch
                            // to the large header.
                            mNoInternetAccessTextView.setTranslationY(mLargeHeaderHeight);
                        }

                        if (mGoogleMap != null) {
                            mGoogleMap.setPadding(0, mLargeHeaderHeight, 0, mFooterHeight);
                            mMapOverlay.showTrack(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }
                });
                maptoolsAnimator.start();
            }

        } else {
            // Without animation the end states of the animated branches are applied at once.
            if (mIsEnlarged) {
                mMapViewTools.setTranslationY(-mFooterHeight);
                if (mGoogleMap != null) {
                    mGoogleMap.setPadding(0, mSmallHeaderHeight, 0, mMapViewToolHeight + mFooterHeight);
                    mMapOverlay.showTrack(false);
                }
                if (mNoInternetAccessTextView != null) {
                    mNoInternetAccessTextView.setTranslationY(mSmallHeaderHeight);
                }
            } else {
                mMapViewTools.setTranslationY(mMapViewToolHeight);
                if (mGoogleMap != null) {
                    mGoogleMap.setPadding(0, mLargeHeaderHeight, 0, mFooterHeight);
                    mMapOverlay.showTrack(false);
                }

                if (mNoInternetAccessTextView != null) {
                    mNoInternetAccessTextView.setTranslationY(mLargeHeaderHeight);
                }
            }


        }

        // Map gestures work only when enlarged; setAllGesturesEnabled also covers rotate and tilt,
        // so it decides the final state of all gestures.
        if (mGoogleMap != null) {
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(mIsEnlarged);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(mIsEnlarged);
            mGoogleMap.getUiSettings().setAllGesturesEnabled(mIsEnlarged);
        }
    }

    /**
     * Fills the legend with the sport's slow/steady and steady/fast speed limits, formatted as
     * pace for pace-type sports and as speed otherwise.
     */
    private void setupUILegende() {
        Log.v(TAG, "setupUILegende");
        // Returns when the fragment is not attached, for example when a broadcast arrives before
        // onCreateView.
        if (!isAdded()) return;

        // The live sport number is used when no header was loaded or its id is negative; otherwise
        // the header's sport is used. An unknown sport leaves the legend text unchanged.
        if (mWorkoutHeader == null || mWorkoutHeader.getId() < 0) {
            final Sport sport = Sports.getSport(mContext, mSportNumber);
            if (sport != null) {
                if (sport.getIsPacetype()) {
                    mMapLegendLowerspeedTextView.setText(
                            mWorkoutFormater.formatPacefromSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(
                            mWorkoutFormater.formatPacefromSpeed(sport.getSpeedSteadyFast(), true));
                } else {
                    mMapLegendLowerspeedTextView.setText(
                            mWorkoutFormater.formatSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(
                            mWorkoutFormater.formatSpeed(sport.getSpeedSteadyFast(), true));
                }
            }
        } else {
            final Sport sport = Sports.getSport(mContext, mWorkoutHeader.getSport());
            if (sport != null) {
                if (sport.getIsPacetype()) {
                    mMapLegendLowerspeedTextView.setText(
                            mWorkoutFormater.formatPacefromSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(
                            mWorkoutFormater.formatPacefromSpeed(sport.getSpeedSteadyFast(), true));
                } else {
                    mMapLegendLowerspeedTextView.setText(
                            mWorkoutFormater.formatSpeed(sport.getSpeedSlowSteady(), true));
                    mMapLegendUpperspeedTextView.setText(
                            mWorkoutFormater.formatSpeed(sport.getSpeedSteadyFast(), true));
                }
            }
        }
    }

    private void setupUIInternet() {
        // Skips the update while the fragment is not attached.
        if (!isAdded()) return;
        if (mIsInternetConnected) {
            mNoInternetAccessTextView.setVisibility(View.GONE);
        } else {
            mNoInternetAccessTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        /*
         * Initialize mapsInitializer.
         */
        MapsInitializer.initialize(mContext);

        mGoogleMap = googleMap;
        // From here the map is set up: camera idle events, overlay, marker flag, map type, no map
        // toolbar, indoor maps or zoom buttons.
        if (mGoogleMap == null) return;

        mGoogleMap.setOnCameraIdleListener(this);
        mMapOverlay.onMapReady(mGoogleMap);

        mMapOverlay.setShowMarkers(mS2tMapAdapter.getShowMarkers());

        // Set map settings
        mGoogleMap.setMapType(mS2tMapAdapter.getMapType());
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.setIndoorEnabled(false);

        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

        // Hands the overlay the saved or last camera position, which is null if none was saved or
        // seen.
        mMapOverlay.onCameraChange(mLastCameraPosition);

        // Set proper padding
        updateLayout(false);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.workout_mapviewtools_inbound_imageButton:
                // The inbound button calls the overlay's incloseTrack with true.
                mMapOverlay.incloseTrack(true);
                break;
            case R.id.workout_mapviewtools_marker_imageButton:

                // Toggles the marker flag in the adapter and updates the icon; the flag reaches
                // preferences through the adapter string in onPause.
                if (mS2tMapAdapter.getShowMarkers()) {
                    mS2tMapAdapter.setShowMarkers(false);
                    mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationoff_bl);
                } else {
                    mS2tMapAdapter.setShowMarkers(true);
                    mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationon_bl);
                }
                mMapOverlay.setShowMarkers(mS2tMapAdapter.getShowMarkers());
                break;
        }
    }

    @Override
    public void onCameraIdle() {
        Log.v(TAG, "onCameraIdle");

        // Clears the keep-visible flag only while the fragment is resumed.
        if (isResumed() && mKeepCurrentLocationVisible) {
            mKeepCurrentLocationVisible = false;
        }
        if (mGoogleMap != null && mMapOverlay != null) {
            // Stores the camera for saving in onPause and passes it to the overlay.
            mLastCameraPosition = mGoogleMap.getCameraPosition();
            mMapOverlay.onCameraChange(mLastCameraPosition);
        }
    }

    @Override
    public boolean isEnlargeable() {
        return true;
    }

    @Override
    public boolean isEnlarged() {
        return mIsEnlarged;
    }

    @Override
    public void setEnlarge(final boolean enlarge, final boolean animated) {
        // Layout is only redone on a real change and while resumed; a paused fragment picks the
        // state up from the parent in onResume.
        if (mIsEnlarged != enlarge) {
            mIsEnlarged = enlarge;
            if (isResumed()) {
                updateLayout(animated);
            }
        }
        // The overlay is told on every call, even when the state is unchanged.
        mMapOverlay.setEnlarged(enlarge);
    }

    @Override
    public void setLargeHeaderHeight(final int largeHeaderHeight) {
        // Non-positive heights are ignored, so the last valid value stays; the setters do not
        // trigger a relayout themselves.
        if (largeHeaderHeight > 0) {
            mLargeHeaderHeight = largeHeaderHeight;
        }
    }

    @Override
    public void setSmallHeaderHeight(final int smallHeaderHeight) {
        if (smallHeaderHeight > 0) {
            mSmallHeaderHeight = smallHeaderHeight;
        }
    }

    @Override
    public void setFooterHeight(final int footer) {
        if (footer > 0) {
            mFooterHeight = footer;
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
        // Ignores a position equal to the one the adapter reports, which filters out the callback
        // fired by mSpinner.setSelection in onResume; for a restored position 2, the echo with pos
        // 2 does nothing.
        if (mS2tMapAdapter.getSpinnerPosition() != pos) {
            final SpinnerItem spinnerItem = (SpinnerItem) ((Spinner) parent).getAdapter().getItem(pos);
            // The selected item's value is the map type passed to the adapter and then applied to
            // the map.
            final int newMode = spinnerItem.value;
            mHighLightArrayAdapter.setSelection(pos);
            mS2tMapAdapter.setMapType(newMode);
            updateGoogleMap();
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // Nothing to do.
    }

    @Override
    public void onInternetConnection(final boolean isInternetConnected) {
        // Stores the state and shows or hides the no-internet text accordingly.
        mIsInternetConnected = isInternetConnected;
        setupUIInternet();
    }

    @Override
    public void onUserChanged(final boolean isLoggedIn, final String userName, final String loggedInAs) {
    }

    @Override
    public void onShowEnergyManagerWarning(final boolean showEnergyManagerWarning) {
    }

    @Override
    public void onIsWorkoutSaving(final long localworkoutId, final boolean isWorkoutSaving) {
    }

    @Override
    public void onUnitLengthChanged(final UnitLength unitLength) {
        mMapOverlay.setUnitLength(unitLength);
    }

    @Override
    public void onWeather(final Weather weather) {
    }

    @Override
    public void onServiceWeatherState(final WeatherServiceState state) {
    }

    @Override
    public void onCountdown(final int counter) {
    }

    @Override
    public void onLocation(final Location location) {
    }

    @Override
    public void onUnitEnergyChanged(final UnitEnergy unitEnergy) {
    }

    @Override
    public void onUnitTemperatureChanged(final UnitTemperature unitTemperature) {
    }

    @Override
    public void onSportChanged(final int sportNumber) {
        // The legend only reflects this sport while no loaded header with a non-negative id
        // exists; the overlay gets the number either way.
        mSportNumber = sportNumber;
        setupUILegende();
        mMapOverlay.onSportChanged(sportNumber);
    }

     @Override
    public void onGoalId(final long goalId) {
    }

    @Override
    public void onAutopauseState(final int state) {
    }

    @Override
    public void onGenderChanged(final Gender gender) {
    }

    @Override
    public void onWorkoutId(final long workoutId) {
        // Kept so onPause can save it under the WorkoutId key, and forwarded to the overlay.
        mWorkoutId = workoutId;
        mMapOverlay.onWorkoutId(workoutId);
    }

    @Override
    public void onIsSelfStarted(final boolean isSelfStarted) {
    }

    @Override
    public void onRecordingState(final RecordingState recordingState) {
        mMapOverlay.setRecordingState(recordingState);
    }

    @Override
    public void onTextToSpeechStatus(final TTSStatus ttsStatus) {
    }

    @Override
    public void onLastKnownLocation(final Location location) {
        mMapOverlay.setLastKnownLocation(location);
    }

    @Override
    public void onSensorState(final int sensorState) {
    }

    @Override
    public void onSensorDataSet(final int sensorState, final int period) {
    }

    @Override
    public void onCompassBearing(final double bearing) {
    }

    @Override
    public void onGoalUpdate(final long goalId, final int state, final Bundle extras) {
    }

    @Override
    public void onGpsStatus(final int statustype, final int podPower, final boolean hasSignal, final int numberSatUsed100, final int numberSatViewable, final int accuracy) {
    }

    @Override
    public void onMatDbWorkoutHeaderLoaded(final MatDbWorkoutHeader matDbWorkoutHeader) {
        // The header is stored even when null; the legend is rebuilt only for a non-null header
        // whose id differs from the last one, so header 7 loaded twice rebuilds the legend once.
        mWorkoutHeader = matDbWorkoutHeader;
        if (matDbWorkoutHeader != null && mLoadedWorkoutId != matDbWorkoutHeader.getId()) {
            setupUILegende();
        }
        // A null header leaves mLoadedWorkoutId unchanged, so a later header with that same id
        // does not rebuild the legend.
        if (matDbWorkoutHeader != null) {
            mLoadedWorkoutId = matDbWorkoutHeader.getId();
        }
    }
}
