/*
 * Shows one workout as a track on a Google map together with a summary panel and a details list,
 * and switches the map type and marker display from a spinner and a button. Each time the fragment
 * resumes it loads the workout header by id. When the header arrives, the summary is filled in and
 * the map data load starts. That load then sends its results back through the waypoint callbacks
 * into MapOverlay, and onNewWaypointsDone draws them. Map type and marker state live in
 * S2tMapAdapter's preferences string, which is written to activity-private preferences on pause
 * and read back on resume. The camera position and the fit-once flag go into the instance state,
 * and connectivity broadcasts show or hide a no-internet label.
 */
package com.mivatec.fragments.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.types.UnitLength;
import com.mivatec.R;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.fragments.s2tmap.MapOverlay;
import com.mivatec.fragments.s2tmap.S2tMapAdapter;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorGlobalCallback;
import com.mivatec.utils.HighLightArrayAdpater;
import com.mivatec.utils.LoadWorkoutHeaderWithContentProvider;
import com.mivatec.utils.LoadWorkoutMapDataWithContentProvider;
import com.mivatec.utils.LockableViewPager;
import com.mivatec.utils.SpinnerItem;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts as map fragment, camera, touch, spinner and click listener, back-press handler, pager lock
 * provider, receiver for both content-provider loaders, and broadcast receiver, all in one object.
 */
public class OverviewFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener, OnMapReadyCallback,
		View.OnTouchListener, AdapterView.OnItemSelectedListener, View.OnClickListener,
		WorkoutDetailsV2Activity.OnBackPressedListener, LockableViewPager.LockingFragment,
		LoadWorkoutHeaderWithContentProvider.ICallback,
		LoadWorkoutMapDataWithContentProvider.LoadWorkoutMapDataWithContentProviderCallback,
		BroadcastCommunicatorGlobalCallback {

	/**
	 * Also passed to BroadcastCommunicator as its identifier.
	 */
	private static final String TAG = OverviewFragment.class.getSimpleName();
	private static final boolean DEBUG = false;

    /**
     * Passed as the loader id of the header load; onFinshedLoadWorkoutHeader does not look at the
     * id it gets back.
     */
    private static final int ACTION_LOADWORKOUT_FOR_DETAILS = 1;

	/**
	 * Key, and key prefix, for every entry this fragment writes to private preferences and to the
	 * instance state, so it must be set before onCreateView or onResume to read back the matching
	 * entries.
	 */
	private String mPreferencesId = "OverviewFragment";
	private SharedPreferences mPrivateSharedPreferences;
	private SharedPreferences mSharedPreferences;

	private Context mContext;
	private OverviewFragmentDetailsAdapter mOverviewFragmentDetailsAdapter;
	private GoogleMap mGoogleMap;
	private RelativeLayout mMapViewContainer;
	private OverviewLayout mOverviewLayout;
	private TextView mNoInternetAccessTextView;
	private TextView mSportTextView;
	private TextView mTitleTextView;
	private TextView mDistanceValueTextView;
	private TextView mDistanceDescriptionTextView;
	private TextView mDurationValueTextView;
	private TextView mEnergyValueTextView;
	private TextView mEnergyDescriptionTextView;
	private Spinner mSpinner;
	private HighLightArrayAdpater mHighLightArrayAdapter;
	private S2tMapAdapter mS2tMapAdapter;
	private View mMapView;
	private MapOverlay mMapOverlay;
	private ImageButton mMarkerImageButton;
	private TextView mMapLegendLowerspeedTextView;
	private TextView mMapLegendUpperspeedTextView;
	private BroadcastCommunicator mBroadcastCommunicator;

	private WorkoutFormater mWorkoutFormater;

	/**
	 * Both path lists are handed to MapOverlay.update on every batch of waypoints, which works
	 * with them; this class never fills them itself.
	 */
	private ArrayList<Polyline> mPaths = new ArrayList<>();
	private ArrayList<Polyline> mBackgroundPaths = new ArrayList<>();

	/**
	 * True at start and after onClearWaypoints, so the next update rebuilds the paths; after one
	 * update it is false and later batches go onto the existing paths.
	 */
	private boolean reloadPaths = true;

	private CameraPosition mLastCameraPosition;
	/**
	 * Stays true until the track has been fitted into the map once, turns true again when a
	 * different workout id is loaded, and survives recreation through the instance state.
	 */
	private boolean mFitToMap = true;
	/**
	 * Read from the "workoutid" argument, -1 when the key is absent; updateDetails moves it to the
	 * id of the loaded header.
	 */
	private long mLastWorkoutId;

	private MatDbWorkoutHeader mWorkoutHeader;
	private LoadWorkoutHeaderWithContentProvider mLoadWorkoutHeaderWithContentProvider;
	private LoadWorkoutMapDataWithContentProvider mLoadWorkoutMapDataWithContentProvider;

	/**
	 * Progress of the map data load, set back to 0, 1 and -1 before each new load so it starts
	 * from the first waypoint.
	 */
	private int mLastNumberLoadedWaypoints = 0;
	private int mLastSampleRate = 1;
	private int mLastWaypointPosition = -1;

	public void setPreferencesId(String id) {
		mPreferencesId = id;
	}

	/**
	 * The index is kept under "num2", which getShownIndex reads back.
	 */
	static public OverviewFragment newInstance(int num) {
		OverviewFragment f = new OverviewFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num2", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public boolean isLocked() {
		// Locks the pager while the map is expanded or animating toward it, so a swipe pans the
		// map instead of turning the page.
		boolean locked = false;
		if (mOverviewLayout != null) {
			OverviewLayout.OverviewStateMode mode = mOverviewLayout.getOverviewStateMode();
			if (mode == OverviewLayout.OverviewStateMode.MAPMODE
					|| mode == OverviewLayout.OverviewStateMode.ANIMATE_INIT_TO_MAP)
				locked = true;
		}

		return locked;
	}

	@Override
	public int getShownIndex() {
		// Requires arguments to be set, as newInstance does; 0 when the key is missing.
		return getArguments().getInt("num2", 0);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Subscribes to connectivity changes and to the unit-length broadcast; broadcasts arrive
		// only between activate in onStart and deactivate in onStop.
		mBroadcastCommunicator = new BroadcastCommunicator(context, new String[] {
				ConnectivityManager.CONNECTIVITY_ACTION, "BC_SEND_PREFUNITLENGHT" }, TAG);
		mBroadcastCommunicator.setGlobaCallback(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept, so the formatter, adapter and preferences do not hold
		// on to the activity.
		mContext = getActivity().getApplicationContext();
		mWorkoutFormater = new WorkoutFormater(mContext);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Preferences private to the host activity, holding the map adapter state under
		// mPreferencesId.
		mPrivateSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);

		setHasOptionsMenu(true);

		mS2tMapAdapter = new S2tMapAdapter(mContext);
		mMapOverlay = new MapOverlay(getActivity());

		mLoadWorkoutHeaderWithContentProvider = new LoadWorkoutHeaderWithContentProvider();
		mLoadWorkoutMapDataWithContentProvider = new LoadWorkoutMapDataWithContentProvider();

		mLoadWorkoutHeaderWithContentProvider.setCallback(this);
		mLoadWorkoutMapDataWithContentProvider.setCallback(this);

		Bundle arguments = getArguments();
		if (arguments != null) {
			mLastWorkoutId = arguments.getLong("workoutid", -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map view made by SupportMapFragment is put at index 0 of the layout's container,
		// below the tool buttons and spinner that follow it in the container.
		mMapView = super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.overview_fragment, container, false);
		mOverviewLayout = (OverviewLayout) view.findViewById(R.id.overview_container_overviewLayout5);
		ListView overviewfragmentDetailsListView = (ListView) view.findViewById(R.id.overviewFragment_listView);
		mOverviewLayout.setListView(overviewfragmentDetailsListView);

		mMapViewContainer = (RelativeLayout) view.findViewById(R.id.overview_mapView);
		mMapViewContainer.addView(mMapView, 0);
		// onMapReady comes later, so every use of mGoogleMap before then has to check for null.
		getMapAsync(this);

		TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
		mOverviewLayout.setTabLayout(tabLayout);

		mSpinner = (Spinner) view.findViewById(R.id.overview_mapviewtools_spinner);
		mSpinner.setOnItemSelectedListener(this);
		// Tints the spinner background gray with SRC_ATOP, so only the drawn pixels change color.
		mSpinner.getBackground().setColorFilter(
				new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark),
						PorterDuff.Mode.SRC_ATOP));
		// The highlight adapter marks the chosen map type, so its selection is set together with
		// the spinner's each time.
		mHighLightArrayAdapter = new HighLightArrayAdpater(getActivity().getApplicationContext(),
				R.layout.overview_spinner_item, mS2tMapAdapter.getSpinnerItems(), false);
		mHighLightArrayAdapter.setDropDownViewResource(R.layout.overview_spinner_dropdownitem);
		mSpinner.setAdapter(mHighLightArrayAdapter);

		mNoInternetAccessTextView = (TextView) view.findViewById(R.id.overviewFragment_nointernet_textview);
		mNoInternetAccessTextView.setVisibility(View.GONE);

		mSportTextView = (TextView) view.findViewById(R.id.overview_details_sport_textView);
		mTitleTextView = (TextView) view.findViewById(R.id.overview_details_title_textView);
		mDistanceValueTextView = (TextView) view.findViewById(R.id.share_distance_value_textView);
		mDistanceDescriptionTextView = (TextView) view
				.findViewById(R.id.overviewFragment_distance_description_textView);

		mDurationValueTextView = (TextView) view.findViewById(R.id.share_duration_value_textView);
		mEnergyValueTextView = (TextView) view.findViewById(R.id.share_energy_value_textView);
		mEnergyDescriptionTextView = (TextView) view.findViewById(R.id.overviewFragment_energy_description_textView);

		mMapLegendLowerspeedTextView = (TextView) view.findViewById(R.id.overview_lowerspeed_textView);
		mMapLegendUpperspeedTextView = (TextView) view.findViewById(R.id.overview_upperspeed_textView);

		ImageButton imageButton = (ImageButton) view.findViewById(R.id.overview_mapviewtools_inbound_imageButton);
		imageButton.setOnClickListener(this);
		mMarkerImageButton = (ImageButton) view.findViewById(R.id.overview_mapviewtools_marker_imageButton);
		mMarkerImageButton.setOnClickListener(this);

		// Starts empty; updateDetails fills it through setWorkoutHeader.
		mOverviewFragmentDetailsAdapter = new OverviewFragmentDetailsAdapter(getActivity(),
				R.layout.overview_details_row, new ArrayList<>());
		overviewfragmentDetailsListView.setAdapter(mOverviewFragmentDetailsAdapter);

		// On recreation, restores map adapter state, spinner position and camera from the bundle;
		// onResume then reads the private preferences, which win because they are applied later.
		if (savedInstanceState != null) {
			String prefs = savedInstanceState.getString(mPreferencesId, "");
			mS2tMapAdapter.setPreferences(prefs);
			int position = mS2tMapAdapter.getSpinnerPosition();
			mHighLightArrayAdapter.setSelection(position);
			mSpinner.setSelection(position);

			mFitToMap = savedInstanceState.getBoolean(mPreferencesId + "mFitToMap", true);
			boolean bCP = savedInstanceState.getBoolean(mPreferencesId + "CP", false);
			if (bCP) {
				// Coordinates are stored as integer micro-degrees: 47.123456 was saved as 47123456
				// and comes back as 47123456 / 1E6 = 47.123456.
				double lat = savedInstanceState.getInt(mPreferencesId + "CPLat", 0) / 1E6;
				double lon = savedInstanceState.getInt(mPreferencesId + "CPLon", 0) / 1E6;
				LatLng latlng = new LatLng(lat, lon);
				float zoom = savedInstanceState.getFloat(mPreferencesId + "CPZoom", 1);
				float bearing = savedInstanceState.getFloat(mPreferencesId + "CPBearing", 0);
				float tilt = savedInstanceState.getFloat(mPreferencesId + "CPTilt", 0);
				CameraPosition cp = new CameraPosition.Builder().target(latlng).zoom(zoom).bearing(bearing).tilt(tilt)
						.build();

				// Only remembered here; no shown code moves the map to this position.
				mLastCameraPosition = cp;
			}
		} else {
			// First creation selects the first map type entry.
			mHighLightArrayAdapter.setSelection(0);
			mSpinner.setSelection(0);
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		mBroadcastCommunicator.activate();
	}

	@Override
	public void onResume() {
		super.onResume();

		// An empty string is used when nothing was saved under this id yet; the adapter then works
		// out the spinner position from whatever it has.
		String prefs = mPrivateSharedPreferences.getString(mPreferencesId, "");
		mS2tMapAdapter.setPreferences(prefs);
		int position = mS2tMapAdapter.getSpinnerPosition();
		mHighLightArrayAdapter.setSelection(position);
		mSpinner.setSelection(position);

		// The unit is stored as a string index into UnitLength.values(): "0", the default, picks
		// the first constant, and a non-numeric value would make parseInt throw.
		String unitlength = mSharedPreferences.getString(
				mContext.getResources().getString(R.string.settings_app_unit_length_key), "0");
		mMapOverlay.setUnitLength(UnitLength.values()[Integer.parseInt(unitlength)]);
		// Started on every resume and stopped in onPause.
		mMapOverlay.start();

		// Does nothing until the map is ready; onMapReady sets the map type then.
		updateGoogleMap();

		if (mS2tMapAdapter.getShowMarkers()) {
			mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationon_bl);
		} else {
			mMarkerImageButton.setImageResource(R.drawable.ic_sel_locationoff_bl);
		}
		// mGoogleMap may still be null here if the map is not ready yet.
		mMapOverlay.setShowMarkers(mGoogleMap, mS2tMapAdapter.getShowMarkers());

		// The back handler is registered only while the fragment is resumed and is cleared in
		// onPause.
		if (getActivity() instanceof WorkoutDetailsV2Activity) {
			((WorkoutDetailsV2Activity) getActivity()).setOnBackPressedListener(this);
		}

		// The answer comes back later through onInternetConnection.
		mBroadcastCommunicator.requestInternetConnection();
		// Reloads the header on every resume; the load that brings the track in is started from
		// onFinshedLoadWorkoutHeader.
		mLoadWorkoutHeaderWithContentProvider.load(mLastWorkoutId, getContext().getApplicationContext(),
                ACTION_LOADWORKOUT_FOR_DETAILS);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = mPrivateSharedPreferences.edit();
		// apply writes asynchronously, so onPause is not held up by disk access.
		editor.putString(mPreferencesId, mS2tMapAdapter.getPreferences());
		editor.apply();

		mMapOverlay.stop();

		if (getActivity() instanceof WorkoutDetailsV2Activity) {
			((WorkoutDetailsV2Activity) getActivity()).setOnBackPressedListener(null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		mBroadcastCommunicator.deactivate();
		// Stops any running map data load; the next onResume starts again with the header.
		mLoadWorkoutMapDataWithContentProvider.cancel();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(mPreferencesId, mS2tMapAdapter.getPreferences());

		outState.putBoolean(mPreferencesId + "mFitToMap", mFitToMap);
		if (mLastCameraPosition != null) {
			outState.putBoolean(mPreferencesId + "CP", true);
			// The int cast cuts off digits after the sixth decimal place, e.g. 8.5412349 becomes
			// 8541234.
			outState.putInt(mPreferencesId + "CPLat", (int) (mLastCameraPosition.target.latitude * 1E6));
			outState.putInt(mPreferencesId + "CPLon", (int) (mLastCameraPosition.target.longitude * 1E6));
			outState.putFloat(mPreferencesId + "CPZoom", mLastCameraPosition.zoom);
			outState.putFloat(mPreferencesId + "CPBearing", mLastCameraPosition.bearing);
			outState.putFloat(mPreferencesId + "CPTilt", mLastCameraPosition.tilt);
		} else {
			outState.putBoolean(mPreferencesId + "CP", false);
		}
		// Load progress is saved as well; onCreateView does not read these three keys.
		outState.putInt(mPreferencesId + "mLastNumberLoadedWaypoints", mLastNumberLoadedWaypoints);
		outState.putInt(mPreferencesId + "mLastSampleRate", mLastSampleRate);
		outState.putInt(mPreferencesId + "mLastWaypointPosition", mLastWaypointPosition);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Takes the map view back out of the container it was added to in onCreateView.
		mMapViewContainer.removeView(mMapView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGoogleMap != null) {
			// Removes every shape and marker from the map before the reference is dropped.
			mGoogleMap.clear();
		}
		mGoogleMap = null;

		// Unregisters the callback, so no broadcast reaches the fragment after it is destroyed.
		mBroadcastCommunicator.setGlobaCallback(null);
		mBroadcastCommunicator = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.overview_mapviewtools_inbound_imageButton:
				// Fits the whole track into the visible map.
				mOverviewLayout.incloseTrack(true);
				break;
			case R.id.overview_mapviewtools_marker_imageButton:
				// Flips the marker setting, swaps the button icon to show the new state, and
				// applies it to the map.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of super is kept; Home counts as handled only when it leaves map mode.
		boolean ret = super.onOptionsItemSelected(item);
		// Home
		if (item.getItemId() == android.R.id.home) {
			if (mOverviewLayout.getOverviewStateMode() == OverviewLayout.OverviewStateMode.MAPMODE) {
				mOverviewLayout.animateFromMapToInit();
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While a finger moves, the parent may not take the gesture, so the map can be dragged
		// inside a scrolling parent; on lift or cancel the parent gets it back. Every event is
		// reported as consumed.
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Disallow the parent to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Allow the parent to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		boolean consumed = false;

		// In map mode, Back goes back to the initial layout and is consumed; otherwise false lets
		// the activity handle it.
		if (mOverviewLayout.getOverviewStateMode() == OverviewLayout.OverviewStateMode.MAPMODE) {
			mOverviewLayout.animateFromMapToInit();
			consumed = true;
		}

		return consumed;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Also called after the code's own setSelection calls; when the position equals the
		// adapter's current one, e.g. 2 set in onResume, nothing changes.
		if (mS2tMapAdapter.getSpinnerPosition() == position) {
		} else {
			// The SpinnerItem's value is the map type code passed to the adapter.
			int mSpinnerValue = ((SpinnerItem) ((Spinner) parent).getAdapter().getItem(position)).value;
			mHighLightArrayAdapter.setSelection(position);
			mS2tMapAdapter.setMapType(mSpinnerValue);
			updateGoogleMap();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Applies the state gathered before the map was ready: overlay, layout, marker display and
		// map type. The built-in map toolbar is turned off.
		mGoogleMap = googleMap;
		mMapOverlay.onMapReady(googleMap);
		mGoogleMap.setOnCameraChangeListener(this);

		mOverviewLayout.setGoogleMap(mGoogleMap);
		mMapOverlay.setShowMarkers(mGoogleMap, mS2tMapAdapter.getShowMarkers());
		mGoogleMap.setMapType(mS2tMapAdapter.getMapType());
		mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
	}

	private void updateGoogleMap() {
		if (mGoogleMap == null) {
			return;
		}

		mGoogleMap.setMapType(mS2tMapAdapter.getMapType());
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Kept for onSaveInstanceState and passed on to the overlay.
		mLastCameraPosition = position;

		mMapOverlay.onCameraChange(mGoogleMap, position);
	}

	@Override
	public void onClearWaypoints() {
		// isAdded guards all loader callbacks, because results may arrive after the fragment has
		// been detached.
		if (isAdded()) {
			mMapOverlay.clearPoints();
			// Makes the next onNewWaypointsDone rebuild the paths from scratch.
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
	public void onSegmentSplit(MatDbWaypoint prevWaypoint, MatDbWaypoint nextWaypoint) {
		if (isAdded()) {
			mMapOverlay.addSegmentSplit(prevWaypoint, nextWaypoint);
		}
	}

	@Override
	public void onNewWaypointsDone(int numberWaypoints, int sampleRate, int currentPos, boolean hasNewData) {
		// If the map is not ready yet, this batch is not drawn and reloadPaths keeps its value for
		// the next call.
		if (isAdded()) {

			if (mGoogleMap != null) {
				mLastNumberLoadedWaypoints = numberWaypoints;
				mLastSampleRate = sampleRate;
				mLastWaypointPosition = currentPos;

				// Kept before reloadPaths is reset, so the fit-once check still sees that this
				// update renewed the paths.
				boolean pathsRenewed = reloadPaths;
				mMapOverlay.update(mGoogleMap, mPaths, mBackgroundPaths, reloadPaths);
				
				reloadPaths = false;

				// fit the whole track into the map once after the paths were renewed, unless a
				// view was already set
				if (pathsRenewed && mFitToMap) {
					mOverviewLayout.incloseTrack(true);
					mFitToMap = false;
				}
			}
		}
	}

	@Override
	public void onStatusLoadWorkoutHeader(int loaderId, int status) {
	}

	@Override
	public void onFinshedLoadWorkoutHeader(int loaderId, MatDbWorkoutHeader header) {
		// The header may be null; updateDetails then only hands null to the details adapter.
		mWorkoutHeader = header;
		updateDetails();

		// Resets progress so the map data load starts from the beginning: 0 waypoints loaded,
		// sample rate 1, position -1.
		mLastNumberLoadedWaypoints = 0;
		mLastSampleRate = 1;
		mLastWaypointPosition = -1;

		if (isAdded()) {
			mLoadWorkoutMapDataWithContentProvider.load(mLastWorkoutId, getContext().getApplicationContext(),
					mLastNumberLoadedWaypoints, mLastSampleRate, mLastWaypointPosition);
		}
	}

	@Override
	public void onInternetConnection(final boolean conn) {
		// Updates only while resumed, and posts the change to the UI thread whatever thread the
		// callback comes in on.
		if (isResumed()) {
			Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (conn) {
						mNoInternetAccessTextView.setVisibility(View.GONE);
					} else {
						mNoInternetAccessTextView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	private void updateDetails() {
		// Runs only while resumed; the header loaded in onResume normally arrives after that
		// point.
		if (isResumed()) {

			if (mWorkoutHeader != null) {
				// A different workout id sets mFitToMap again, so the new track is fitted into the
				// map once.
				if (mWorkoutHeader.getId() != mLastWorkoutId) {
					mFitToMap = true;
					mLastWorkoutId = mWorkoutHeader.getId();
				}
				mOverviewLayout.setWorkoutHeader(mWorkoutHeader);

				final int sport = mWorkoutHeader.getSport();
				// The sport name ends with a comma, because the title is shown right after it.
				String name = mContext.getString(Sports.getSportParameter(sport).name) + ",";
				mSportTextView.setText(name);

				final String title = mWorkoutHeader.getTitle();
				mTitleTextView.setText(title);

				String distanceValue = mWorkoutFormater.formatDistance(mWorkoutHeader.getDistsegments(), false);
				mDistanceValueTextView.setText(distanceValue);

				String distanceDescription = mContext.getResources().getString(R.string.Distance) + " ("
						+ mWorkoutFormater.getUnitDistance() + ")";
				mDistanceDescriptionTextView.setText(distanceDescription);

				String durationValue = mWorkoutFormater.formatDuration(mWorkoutHeader.getSegmentsDuration());
				mDurationValueTextView.setText(durationValue);

				String energyValue;
				if (mWorkoutHeader.hasEnergy()) {
					energyValue = mWorkoutFormater.formatEnergy(mWorkoutHeader.getEnergy(), false);
				} else {
					// Placeholder when the header carries no energy value.
					energyValue = "---";
				}

				mEnergyValueTextView.setText(energyValue);

				String energyDescription = mContext.getResources().getString(R.string.Energy) + " ("
						+ mWorkoutFormater.getUnitEnergy() + ")";
				mEnergyDescriptionTextView.setText(energyDescription);

				Sport sportDef = Sports.getSport(mContext, sport);
				// For pace-type sports the legend shows the slow/steady and steady/fast thresholds
				// as pace; for other sports, as speed.
				if (sportDef.getIsPacetype()) {
					mMapLegendLowerspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(
							sportDef.getSpeedSlowSteady(), true));
					mMapLegendUpperspeedTextView.setText(mWorkoutFormater.formatPacefromSpeed(
							sportDef.getSpeedSteadyFast(), true));
				} else {
					mMapLegendLowerspeedTextView
							.setText(mWorkoutFormater.formatSpeed(sportDef.getSpeedSlowSteady(), true));
					mMapLegendUpperspeedTextView
							.setText(mWorkoutFormater.formatSpeed(sportDef.getSpeedSteadyFast(), true));
				}
				// The overlay gets the same thresholds as the legend text.
				mMapOverlay.setSpeedSlowSteady(sportDef.getSpeedSlowSteady());
				mMapOverlay.setSpeedSteadyFast(sportDef.getSpeedSteadyFast());

			}
			// Called even when the header is null.
			mOverviewFragmentDetailsAdapter.setWorkoutHeader(mWorkoutHeader);
		}
	}

}
