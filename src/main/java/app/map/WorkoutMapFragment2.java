/*
 * Shows either a finished workout's route or the live recording location on a Google Map, as one
 * page of a paged workout screen. Once the fragment starts, it registers with a service event
 * receiver and requests the recording state and workout id. A new workout id resets the route and
 * starts a WorkoutLoader. Its summary then starts a RecordLoader, whose result goes to the
 * RouteOverlay2 controller before the camera is fitted. The shared flag isEnlarged switches
 * between a compact and an enlarged layout: animateMapPadding moves the container's bottom margin,
 * changes the map padding and turns gestures on or off. Map type, the fit flag and the last camera
 * position are written to preferences in onPause and read back in onResume.
 */
package app.map;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.mivatec.R;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;

import app.broadcast.BooleanResultCallback;
import app.broadcast.SettingsChangeListener;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.TrackingCallbacks;
import app.layout.MapLayoutCallback;
import app.prefs2.AppUtils;
import app.sensor.model.WeatherData;
import app.userdata.ActivityTracker;
import app.workout.metrics.WorkoutInfoProvider;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;
import app.workout2.LayoutWaiter;
import app.workout2.KeyCount;
import app.workout2.RecordLoader;
import app.workout2.RouteRepository;
import app.workout2.SelectableItemAdapter;
import app.workout2.SportThresholds;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutLoader;

/**
 * Many of the listener interfaces implemented here are answered with empty methods; only the
 * callbacks that affect the map, the header or the threshold labels have bodies.
 */
public class WorkoutMapFragment2 extends Fragment
		implements View.OnClickListener, OnMapReadyCallback, WorkoutFragmentViewPager.WorkoutPage,
		AdapterView.OnItemSelectedListener,
		WorkoutLoader.Listener,
		BooleanResultCallback, TrackingCallbacks, SettingsChangeListener,
		GoogleMap.OnCameraIdleListener, RecordLoader.LoadListener {
	/**
	 * Page position returned by getPagePosition when the arguments bundle is missing or has no
	 * "num" entry.
	 */
	public static final int INITIAL_STATE = 0;

	/**
	 * Prefix for every preference key written in onPause and read in onResume; the map-type
	 * settings string itself is stored under the bare prefix.
	 */
	public final String prefix = "p";
	/**
	 * onCreate ends with both preference fields pointing at the application's default preferences,
	 * so persisted map state and sport thresholds come from the same store.
	 */
	public SharedPreferences activityPrefs;
	public SharedPreferences defaultPrefs;
	public SelectableItemAdapter mapTypeAdapter;
	public DialogPrefs mapTypeSettings;
	public RelativeLayout mapContainer;
	public WorkoutInfoProvider layoutMetrics;
	public Context context;

	/**
	 * Stops a second WorkoutLoader load from starting; it is set in onWorkoutId and cleared when
	 * route data arrives or in onStop.
	 */
	public boolean isLoadingRoute;
	/**
	 * True in the enlarged mode, where map gestures are enabled, the small header height is used
	 * as top padding and the container's bottom margin is footerHeight.
	 */
	public boolean isEnlarged;
	public UnitFormatter formatter;

	public ServiceEventReceiver dataManager;
	public WorkoutLoader trackLoader;

	public RecordLoader routeDataLoader;

	public GoogleMap googleMap;
	public RouteOverlay2 mapController;
	/**
	 * Header and footer sizes in pixels, pushed in by the set*Height2 callbacks; animateMapPadding
	 * does nothing while any of them is still zero.
	 */
	public int largeHeaderHeight;
	public int smallHeaderHeight;
	public int footerHeight;
	public boolean isHeaderHidden;


	public Location lastLocation;
	/**
	 * Only the value 1 makes moveCameraToLocation move the camera and show the location marker.
	 */
	public int gpsStatus;

	public long workoutId;
	/**
	 * -1 until the service reports a sport or a loaded workout supplies one.
	 */
	public int sportId = -1;

	public TextView primaryText;
	public TextView secondaryText;
	public TextView headerView;

	public RelativeLayout mapLayout;
	public MapView mapView;
	public Spinner mapTypeSpinner;

	/**
	 * Updated on every camera idle and saved in onPause so onResume can rebuild it.
	 */
	public CameraPosition lastCameraPosition;
	public ImageButton toggleButton;

	/**
	 * Starts in dp and is converted once in onCreate; for example, 32 dp at density 2.0 becomes 64
	 * px.
	 */
	public int boundsPadding = 32; // dp
	/**
	 * Set when the workout changes and cleared at the first camera idle while the fragment is
	 * resumed.
	 */
	public boolean isCameraPending = false;
	/**
	 * Passed to the controller with the first route result of each workout, then cleared.
	 */
	public boolean isFirstCameraUpdate = true;
	/**
	 * When false, neither fitCameraToWorkout nor the location-following branch moves the camera;
	 * the value is persisted across pauses.
	 */
	public boolean isFitToMap = true;
	/**
	 * Height of the map tool strip; its negative is used as the bottom margin in compact mode,
	 * which pushes the container down by that amount.
	 */
	public int mapViewToolHeight;
	public WorkoutSummary workoutSummary;


	/**
	 * Helper method to set the layout's bottom margin.
	 */
	public static void setLayoutBottomMargin(RelativeLayout vInvisibleLayout, int bottomMarginPx) {
		// Only margin-capable layout params can be changed; with any other kind the call does
		// nothing. requestLayout is needed because the params are changed in place.
		if (vInvisibleLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vInvisibleLayout.getLayoutParams();
			lp.setMargins(0, 0, 0, bottomMarginPx);
			vInvisibleLayout.requestLayout();
		}
	}

	@Override
	public final void onRecordingState(int status) {
		// The status is cached first because moveCameraToLocation reads gpsStatus to decide
		// whether to show the location.
		gpsStatus = status;
		moveCameraToLocation(false);
	}

	@Override
	public final void onLocationChanged(Location location) {
		lastLocation = location;
		moveCameraToLocation(false);
	}

	@Override
	public final void onWorkoutId(long workoutId) {
		// Reset the route state only when the workout changes.
		if (this.workoutId != workoutId) {
			// Fitting is re-enabled and the camera is marked pending so the new route is framed
			// once it loads.
			isFitToMap = true;
			isCameraPending = true;
			this.workoutId = workoutId;
			isFirstCameraUpdate = true;
			mapController.clearRoute();
			// A placeholder summary that carries only the new id until WorkoutLoader delivers the
			// real one in onLoaded.
			workoutSummary = new WorkoutSummary();
			workoutSummary.id = workoutId;
		}
		// While a load is already running, only the id is updated; the later route load reads
		// this.workoutId, so it picks up the newest id.
		if (!isLoadingRoute) {
			// Start loading the workout.
			isLoadingRoute = true;
			trackLoader.load(this.workoutId, context.getApplicationContext());
		}
	}

	@Override
	public final void onSportChanged(int sportId) {
		// A reported sport only changes the labels when no saved workout is shown, meaning the
		// summary is null or has id -1; a loaded workout keeps its own sport.
		if (workoutSummary == null || workoutSummary.id == -1) {
			this.sportId = sportId;
			updateStatsText();
		}
	}

	public final void fitCameraToWorkout(boolean animateCamera) {
		// Besides these preconditions, the view must have a nonzero size, because bounds-based
		// camera updates need the view dimensions.
		if (googleMap == null || workoutSummary == null || workoutSummary.pointCount < 2 || mapView == null || mapView.getWidth() == 0 || mapView.getHeight() == 0 || !isFitToMap) {
			// If map is not initialised, or there is no workout to display then do nothing.
			// If the map has not been laid out yet, then we cannot get the bounds.
			return;
		}

		CameraUpdate cameraPosition;

		double startLatitude = workoutSummary.startLat;
		double startLongitude = workoutSummary.startLon;
		double endLatitude = workoutSummary.endLat;
		double endLongitude = workoutSummary.endLon;

		// ny is the east-west distance between start and end, measured along the start latitude;
		// nx is the north-south distance along the start longitude.
		double ny = TrackPoint.haversineDistance(startLatitude, startLongitude, startLatitude, endLongitude);
		double nx = TrackPoint.haversineDistance(startLatitude, startLongitude, endLatitude, startLongitude);

		double minSize = 500.0;
		// This is a switch, not a real zoom: integer division of 500 by the larger extent. An
		// extent of 2000 gives 0, so bounds are used; 300 gives 1, so a fixed zoom of 15 is used.
		// When start equals end, 500.0/0.0 is Infinity, which casts to Integer.MAX_VALUE and
		// therefore also takes the zoom-15 branch.
		int zoomLevel = (int) (minSize / Math.max(nx, ny));
		if (zoomLevel == 0) {
			LatLng startPos = new LatLng(startLatitude, startLongitude);
			LatLng endPos = new LatLng(endLatitude, endLongitude);
			// The bounds cover only the start and end points, not every point in between.
			LatLngBounds routeBounds = new LatLngBounds.Builder()
					.include(endPos)
					.include(startPos)
					.build();
			cameraPosition = CameraUpdateFactory.newLatLngBounds(routeBounds, boundsPadding);
		} else {
			// Midpoint of start and end; for latitudes 10 and 12 it is (10-12)/2+12 = 11.
			cameraPosition = CameraUpdateFactory.newLatLngZoom(new LatLng((startLatitude - endLatitude) / 2 + endLatitude, (startLongitude - endLongitude) / 2 + endLongitude), 15);
		}
		if (animateCamera) {
			googleMap.animateCamera(cameraPosition, 300, null);
		} else {
			googleMap.moveCamera(cameraPosition);
		}
	}

	/**
	 * centerCamera forces re-centring even in enlarged mode. Otherwise an enlarged map, which the
	 * user controls, is left where it is and only the marker is updated.
	 */
	public final void moveCameraToLocation(boolean centerCamera) {
		if (!isAdded() || lastLocation == null || mapController == null) return;
		if (gpsStatus == 1) {
			if (isFitToMap && googleMap != null && (centerCamera || !isEnlarged)) {
				LatLng pos = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				CameraUpdate positionUpdate = CameraUpdateFactory.newLatLng(pos);
				CameraUpdate zoomUpdate = CameraUpdateFactory.zoomTo(15);
				// Zoom is set first and the position second, as two separate instant moves.
				googleMap.moveCamera(zoomUpdate);
				googleMap.moveCamera(positionUpdate);
			}
			mapController.lastLocation = lastLocation;
			mapController.showLocation = true;
			mapController.updateLocationMarker();
		} else {
			// For any other status the marker flag is turned off, but updateLocationMarker is not
			// called here.
			mapController.showLocation = false;
		}
	}

	@Override
	public final int getPagePosition() {
		Bundle args = getArguments();
		// The page index comes from the "num" argument.
		return args != null ? args.getInt("num", INITIAL_STATE) : INITIAL_STATE;
	}

	public final void updateStatsText() {
		if (!isAdded()) {
			return;
		}
		// Without a saved workout the threshold comes from the sport reported by the service;
		// otherwise it comes from the workout's own sport. An unknown sport leaves the labels
		// unchanged.
		if (workoutSummary == null || workoutSummary.id < 0) {
			SportThresholds threshold = SportTypes.wrapById(sportId);
			if (threshold == null) {
				return;
			}
			// The primary label shows the slow/steady boundary speed and the secondary label the
			// steady/fast boundary, formatted as pace or as speed depending on the sport.
			if (threshold.isPaceType(defaultPrefs)) {
				primaryText.setText(formatter.formatSpeedAsPace(threshold.getSlowSteadySpeed(defaultPrefs), true));
				secondaryText.setText(formatter.formatSpeedAsPace(threshold.getSteadyFastSpeed(defaultPrefs), true));
			} else {
				primaryText.setText(formatter.formatSpeed(threshold.getSlowSteadySpeed(defaultPrefs), true));
				secondaryText.setText(formatter.formatSpeed(threshold.getSteadyFastSpeed(defaultPrefs), true));
			}
		} else {
			SportThresholds threshold = SportTypes.wrapById(workoutSummary.sportId);
			if (threshold == null) {
				return;
			}
			if (threshold.isPaceType(defaultPrefs)) {
				primaryText.setText(formatter.formatSpeedAsPace(threshold.getSlowSteadySpeed(defaultPrefs), true));
				secondaryText.setText(formatter.formatSpeedAsPace(threshold.getSteadyFastSpeed(defaultPrefs), true));
			} else {
				primaryText.setText(formatter.formatSpeed(threshold.getSlowSteadySpeed(defaultPrefs), true));
				secondaryText.setText(formatter.formatSpeed(threshold.getSteadyFastSpeed(defaultPrefs), true));
			}
		}
	}

	@Override
	public final void onCountdownChanged(int countdown) {
		// The reported value is forwarded unchanged as the distance unit of both the controller
		// and its path layer.
		mapController.distanceUnit = countdown;
		mapController.pathLayer.setUnit(countdown);
	}

	@SuppressLint("NewApi")
	public final void updateCameraWhenLaidOut(final boolean animated) {
		// Without a map, a summary or at least two points, it falls back to the live location,
		// forcing a re-centre.
		if (googleMap == null) {
			moveCameraToLocation(true);
			return;
		}
		if (workoutSummary == null) {
			moveCameraToLocation(true);
			return;
		}
		if (workoutSummary.pointCount < 2) {
			// Allow loading of a live location
			moveCameraToLocation(true);
			return;
		}
		if (mapView == null) {
			return;
		}
		// The listener removes itself on the first layout pass, so the fit runs once, as soon as
		// the view has a size.
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
			// Wait for the map view to be laid out.
			if (mapView.getViewTreeObserver().isAlive()) {
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								getActivity().runOnUiThread(() -> fitCameraToWorkout(animated));
							}
						});
			}
			return;
		}
		fitCameraToWorkout(animated);
	}

	public final void animateMapPadding(final boolean animated) {
		// All four measurements must be known, because the margins and padding below are built
		// from them.
		if (mapViewToolHeight == 0) {
			return;
		}
		if (largeHeaderHeight == 0) {
			return;
		}
		if (smallHeaderHeight == 0) {
			return;
		}
		if (footerHeight == 0) {
			return;
		}
		if (animated) {
			if (isEnlarged) {
				// Enlarging moves the bottom margin from -mapViewToolHeight to footerHeight; for
				// example, with a tool height of 56 and a footer of 48 it goes from -56 to 48 over
				// 300 ms, after a 50 ms delay.
				ValueAnimator valueAnimator = ValueAnimator.ofInt(-mapViewToolHeight, footerHeight);
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animator) {
						int val = (int) animator.getAnimatedValue();
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mapContainer.getLayoutParams();
						params.setMargins(0, 0, 0, val);
						mapContainer.setLayoutParams(params);
					}
				});
				valueAnimator.addListener(new Animator.AnimatorListener() {
					public void onAnimationCancel(Animator animator) {
					}

					public void onAnimationEnd(Animator animator) {
					}

					public void onAnimationRepeat(Animator animator) {
					}

					public void onAnimationStart(Animator animator) {
						if (googleMap != null) {
							// In enlarged mode the padding is applied when the animation starts,
							// so the camera refit already uses the small header and the larger
							// bottom inset while the container grows.
							googleMap.setPadding(0, smallHeaderHeight, 0, mapViewToolHeight + footerHeight);
							updateCameraWhenLaidOut(true);
						}
						if (headerView != null) {
							headerView.setTranslationY(smallHeaderHeight);
						}
					}
				});
				valueAnimator.setDuration(300);
				valueAnimator.setStartDelay(50);
				valueAnimator.start();
			} else {
				ValueAnimator valueAnimator = ValueAnimator.ofInt(footerHeight, -mapViewToolHeight);
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animator) {
						int val = (int) animator.getAnimatedValue();
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mapContainer.getLayoutParams();
						params.setMargins(0, 0, 0, val);
						mapContainer.setLayoutParams(params);
					}
				});
				valueAnimator.setDuration(300);
				valueAnimator.addListener(new Animator.AnimatorListener() {
					public void onAnimationCancel(Animator animator) {
					}

					// In compact mode the padding and header offset are applied only after the
					// container has finished shrinking back.
					public void onAnimationEnd(Animator animator) {
						if (headerView != null) {
							headerView.setTranslationY(largeHeaderHeight);
						}
						if (googleMap != null) {
							googleMap.setPadding(0, largeHeaderHeight, 0, footerHeight);
							updateCameraWhenLaidOut(true);
						}
					}

					public void onAnimationRepeat(Animator animator) {
					}

					public void onAnimationStart(Animator animator) {
					}
				});
				valueAnimator.start();
			}
		} else {
			// Without animation the final margin, padding and header offset of the target mode are
			// applied at once.
			if (isEnlarged) {
				setLayoutBottomMargin(mapContainer, footerHeight);
				if (googleMap != null) {
					googleMap.setPadding(0, smallHeaderHeight, 0, mapViewToolHeight + footerHeight);
					updateCameraWhenLaidOut(false);
				}
				if (headerView != null) {
					headerView.setTranslationY(smallHeaderHeight);
				}
			} else {
				setLayoutBottomMargin(mapContainer, -mapViewToolHeight);
				if (googleMap != null) {
					googleMap.setPadding(0, largeHeaderHeight, 0, footerHeight);
					updateCameraWhenLaidOut(false);
				}
				if (headerView != null) {
					headerView.setTranslationY(largeHeaderHeight);
				}
			}
		}

		if (googleMap != null) {
			// Gestures follow the mode: enabled only when enlarged. Zoom controls stay off in both
			// modes.
			googleMap.getUiSettings().setScrollGesturesEnabled(isEnlarged);
			googleMap.getUiSettings().setZoomGesturesEnabled(isEnlarged);
			googleMap.getUiSettings().setAllGesturesEnabled(isEnlarged);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
		}
	}

	@Override
	public final void onResult(boolean headerPinned) {
		// The flag is stored even when the fragment is detached; visibility is only changed while
		// it is added.
		isHeaderHidden = headerPinned;
		if (!isAdded()) {
			return;
		}
		if (isHeaderHidden) {
			headerView.setVisibility(View.GONE);
		} else {
			headerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final boolean isBlocked() {
		// The pager is told the page is blocked exactly while the map is enlarged.
		return isEnlarged;
	}

	@Override
	public final void setScrollEnabled(boolean enable) {
		// Only a real change is acted on. When the fragment is not resumed, onResume later reads
		// the mode from layoutMetrics and applies it without animation.
		if (isEnlarged != enable) {
			isEnlarged = enable;
			if (isResumed()) {
				animateMapPadding(true);
			}
		}
	}

	@Override
	public final void onLoaded(final RecordLoader.LoadResult result) {
		if (googleMap != null) {
			// result.trackColor is used as the sport id for looking up the thresholds, and the two
			// boundary speeds become the controller's display offsets.
			final SportThresholds threshold = SportTypes.wrapById(result.trackColor);
			mapController.setDisplayOffsetX(threshold.getSlowSteadySpeed(defaultPrefs));
			mapController.setDisplayOffsetY(threshold.getSteadyFastSpeed(defaultPrefs));
			mapController.applyUpdate(result, isFirstCameraUpdate);
			isFirstCameraUpdate = false;
			// The camera is refitted only in compact mode, so an enlarged view the user has moved
			// is kept.
			if (!isEnlarged) {
				fitCameraToWorkout(true);
			}
		}
		// Cleared whether or not the map exists, so the next onWorkoutId can start a new load.
		isLoadingRoute = false;
	}

	// Fragment implementation.

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);

		// layoutMetrics comes from the parent fragment when nested, otherwise from the activity; a
		// host of the wrong type fails here with a descriptive message.
		this.context = context;
		try {
			if (getParentFragment() != null) {
				layoutMetrics = (WorkoutInfoProvider) getParentFragment();
			} else {
				layoutMetrics = (WorkoutInfoProvider) context;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement WorkoutLayoutMetrics");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isLoadingRoute = false;
		formatter = new UnitFormatter(context.getApplicationContext());
		float scale = getResources().getDisplayMetrics().density;
		// Converts the dp padding to pixels once; a second onCreate on the same instance would
		// scale it again.
		boundsPadding = (int) (boundsPadding * scale);

		mapTypeSettings = new DialogPrefs(getActivity());

		activityPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);

		defaultPrefs = activityPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		mapController = new RouteOverlay2(getActivity());
		trackLoader = new WorkoutLoader();

		routeDataLoader = new RecordLoader();

		dataManager = new ServiceEventReceiver(context.getApplicationContext(), ServiceEventReceiver.dataActions);

		// Pre-load the Google Maps view
		mapView = new MapView(getActivity());
		// The MapView is built here rather than in onCreateView. onCreateView adds it to the
		// layout, onDestroyView removes it, and onDestroy destroys it, so it outlives view
		// recreation.
		mapView.onCreate(null);

		// The observer is tied to the fragment's lifecycle; each route emission replaces the
		// controller's route and redraws its polyline.
		ActivityTracker.getInstance(context.getApplicationContext()).sessionStateStore.routeData.observe(this, new Observer<Object>() {
			@Override
			public void onChanged(Object data) {
				RouteRepository.Route route = (RouteRepository.Route) data;
				mapController.route = route;
				mapController.updateRoutePolyline();
			}
		});
	}


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.workout_map_fragment, container, false);

		mapContainer = view.findViewById(R.id.map_container);
		// The container starts invisible and in compact position, with a negative bottom margin
		// equal to the tool height, and is handed to a LayoutWaiter with a MapLayoutCallback.
		mapContainer.setVisibility(View.INVISIBLE);
		new LayoutWaiter(mapContainer, new MapLayoutCallback(this));
		mapViewToolHeight = context.getResources().getDimensionPixelOffset(R.dimen.summary_header_height);
		setLayoutBottomMargin(mapContainer, -mapViewToolHeight);

		mapTypeSpinner = view.findViewById(R.id.map_spinner);
		mapTypeSpinner.setOnItemSelectedListener(this);
		Drawable background = mapTypeSpinner.getBackground();
		// SRC_ATOP recolours the spinner background while keeping the drawable's own alpha shape.
		background.setColorFilter(new PorterDuffColorFilter(y.b_2.d_2.a(context, R.color.toolbarTextSecondary), PorterDuff.Mode.SRC_ATOP));

		mapTypeAdapter = new SelectableItemAdapter(getActivity(), R.layout.spinner_item, mapTypeSettings.options, false);
		mapTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mapTypeSpinner.setAdapter(mapTypeAdapter);

		headerView = view.findViewById(R.id.workout_header);
		headerView.setVisibility(View.GONE);

		primaryText = view.findViewById(R.id.slow_label);
		secondaryText = view.findViewById(R.id.fast_label);

		ImageButton goToTopButton = view.findViewById(R.id.go_to_top_button);
		goToTopButton.setOnClickListener(this);

		toggleButton = view.findViewById(R.id.toggle_button);
		toggleButton.setOnClickListener(this);

		// Sizes saved by onSaveInstanceState override the dimension read above, so the restored
		// layout matches the one before recreation.
		if (savedInstanceState != null) {
			isEnlarged = savedInstanceState.getBoolean("mIsEnlarged");
			mapViewToolHeight = savedInstanceState.getInt("mMapViewToolHeight");
			largeHeaderHeight = savedInstanceState.getInt("mLargeHeaderHeight");
			smallHeaderHeight = savedInstanceState.getInt("mSmallHeaderHeight");
			footerHeight = savedInstanceState.getInt("mFooterHeight");
		}

		mapLayout = view.findViewById(R.id.map);
		mapLayout.addView(mapView);
		// onMapReady receives the map asynchronously; until then googleMap is null and the camera
		// methods fall back or return.
		mapView.getMapAsync((OnMapReadyCallback) this);

		return view;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The idle listener is detached and the map cleared before the reference is dropped, so no
		// callback reaches this fragment afterwards.
		if (googleMap != null) {
			googleMap.setOnCameraIdleListener(null);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			googleMap.clear();
			googleMap = null;
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		layoutMetrics = null;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Removing the MapView from the old layout lets the same instance be added to the next
		// inflated layout, since a view can have only one parent.
		mapController.pathLayer.listener = null;
		mapController.clearRoute();
		mapController.map = null;
		mapLayout.removeView(mapView);

	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Reselecting the current index does nothing. The adapter item's count is taken as the
		// map-type value, converted to an index and applied to the map if one exists.
		if (mapTypeSettings.selectedIndex != position) {
			Spinner spinner = (Spinner) parent;
			SpinnerAdapter adapter = spinner.getAdapter();
			KeyCount tag = (KeyCount) adapter.getItem(position);
			int id2 = tag.count;
			mapTypeAdapter.setSelectedPosition(position);
			mapTypeSettings.setSelectedIndexFromValue(id2);
			if (googleMap != null) {
				googleMap.setMapType(mapTypeSettings.getSelectedValue());
			}
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public final void onMapReady(final GoogleMap map) {
		googleMap = map;
		// The field is assigned before the null check, so a null map also clears googleMap.
		if (map == null) {
			return;
		}
		try {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				// A day or night style is chosen from the activity's night mode; a missing style
				// resource leaves the default style.
				if (AppUtils.isNightMode(activity)) {
					googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_night));
				} else {
					googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_day));
				}
			}
		} catch (Resources.NotFoundException ignored) {
		}

		googleMap.setOnCameraIdleListener(this);
		mapController.setMap(map);
		mapController.setMarkersVisible(mapTypeSettings.avoidTolls);
		googleMap.setMapType(mapTypeSettings.getSelectedValue());
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.setIndoorEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		// The camera is fitted first, then the current mode's padding is applied without
		// animation.
		updateCameraWhenLaidOut(true);
		animateMapPadding(false);
		if (googleMap != null) {
			googleMap.setMapType(mapTypeSettings.getSelectedValue());
		}

		// Route drawing is turned on only once the map has finished loading its tiles.
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				mapController.showRoute = true;
				mapController.updateRoutePolyline();

			}
		});

	}

	@Override
	public final void onPause() {
		// The MapView is paused before the state is written.
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
		SharedPreferences.Editor edit = activityPrefs.edit();
		edit.putString(prefix, mapTypeSettings.toPreferenceString());
		edit.putBoolean(prefix + "mFitToMap", isFitToMap);
		if (lastCameraPosition != null) {
			edit.putBoolean(prefix + "CP", true);
			// Coordinates are stored as integer microdegrees; for example, 47.123456 becomes
			// 47123456, which fits in an int across the full ±180 range.
			edit.putInt(prefix + "CPLat", (int) (lastCameraPosition.target.latitude * 1E6));
			edit.putInt(prefix + "CPLon", (int) (lastCameraPosition.target.longitude * 1E6));
			edit.putFloat(prefix + "CPZoom", lastCameraPosition.zoom);
			edit.putFloat(prefix + "CPBearing", lastCameraPosition.bearing);
			edit.putFloat(prefix + "CPTilt", lastCameraPosition.tilt);
		} else {
			edit.putBoolean(prefix + "CP", false);
		}
		edit.putLong(prefix + "WorkoutId", workoutId);
		edit.apply();

		if (mapController.ready) {
			mapController.ready = false;
		}
	}

	@Override
	public final void onResume() {

		final String KEY_FIT_TO_MAP = prefix + "mFitToMap";
		final String KEY_LATITUDE = prefix + "CPLat";
		final String KEY_LONGITUDE = prefix + "CPLon";
		final String KEY_BEARING = prefix + "CPBearing";
		final String KEY_TILT = prefix + "CPTilt";
		final String KEY_ZOOM = prefix + "CPZoom";

		String prefTypeString = prefix;
		super.onResume();
		try {
			// Restore the mGoogleMap settings and camera position
			String mapTypeSettingsString = activityPrefs.getString(prefTypeString, "");
			mapTypeSettings.loadPreferences(mapTypeSettingsString);
			int selectedIndex = mapTypeSettings.selectedIndex;
			mapTypeAdapter.setSelectedPosition(selectedIndex);
			mapTypeSpinner.setSelection(selectedIndex);
			isFitToMap = activityPrefs.getBoolean(KEY_FIT_TO_MAP, true);
			boolean restoreCameraPosition = activityPrefs.getBoolean(prefix + "CP", false);
			if (restoreCameraPosition) {
				// Restore to the last known camera position
				int lat, lon;
				lat = activityPrefs.getInt(KEY_LATITUDE, 0);
				lon = activityPrefs.getInt(KEY_LONGITUDE, 0);
				LatLng mStartPoint = new LatLng(lat / 1E6, lon / 1E6);
				// A missing zoom defaults to 1.0, and bearing and tilt default to 0.
				float mStartZoom = activityPrefs.getFloat(KEY_ZOOM, 1.0f);
				float mStartBearing = activityPrefs.getFloat(KEY_BEARING, 0.0f);
				float mStartTilt = activityPrefs.getFloat(KEY_TILT, 0.0f);
				lastCameraPosition = new CameraPosition.Builder()
						.target(mStartPoint)
						.zoom(mStartZoom)
						.bearing(mStartBearing)
						.tilt(mStartTilt)
						.build();
			}

		} catch (Exception ex) {
		}

		// The mode is taken from the host so the layout matches it even if setScrollEnabled
		// skipped the update while the fragment was not resumed.
		isEnlarged = layoutMetrics.isHeaderEnlarged();

		if (mapView != null) {
			mapView.onResume();
		}

		if (!mapController.ready) {
			mapController.ready = true;
		}

		// Same order as in onMapReady: camera first, then padding without animation.
		updateCameraWhenLaidOut(true);
		animateMapPadding(false);

		// Refresh the map type/rendering mode.
		if (googleMap != null) {
			googleMap.setMapType(mapTypeSettings.getSelectedValue());
		}

		// Refresh the toggle button state set the marker visibility.

		if (mapTypeSettings.avoidTolls) {
			toggleButton.setImageResource(R.drawable.ic_toll_white_24dp);
		} else {
			toggleButton.setImageResource(R.drawable.ic_free_white_24dp);
		}
		mapController.setMarkersVisible(mapTypeSettings.avoidTolls);

		// Check the connectivity manager for any connectivity changes.
		dataManager.checkConnectivity();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save UI state changes to the savedInstanceState.
		outState.putBoolean("mIsEnlarged", isEnlarged);
		outState.putInt("mMapViewToolHeight", mapViewToolHeight);
		outState.putInt("mLargeHeaderHeight", largeHeaderHeight);
		outState.putInt("mSmallHeaderHeight", smallHeaderHeight);
		outState.putInt("mFooterHeight", footerHeight);

		Bundle mapState = outState.getBundle("MapViewBundleKey");
		if (mapState == null) {
			mapState = new Bundle();
			outState.putBundle("MapViewBundleKey", mapState);
		}
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}

	}

	@Override
	public final void onStart() {
		super.onStart();
		// Register as listener for track point loads, connectivity changes and data changes
		trackLoader.listener = this;
		routeDataLoader.listener = this;
		dataManager.connectivityListener = this;
		dataManager.dataListener = this;
		dataManager.settingsListener = this;

		dataManager.register();

		dataManager.applyStoredGoal();
		dataManager.applyStoredCountdown();
		dataManager.requestRecordingState();
		dataManager.requestWorkoutId();
		dataManager.requestLastKnownLocation();

		if (mapView != null) {
			mapView.onStart();
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		// De-register as listener for track point loads, connectivity changes and data changes
		trackLoader.listener = null;
		routeDataLoader.listener = null;
		// The cancelled route load never reports back, so isLoadingRoute is reset below; otherwise
		// no later onWorkoutId would start a new load.
		routeDataLoader.cancelTask();
		dataManager.connectivityListener = null;
		dataManager.dataListener = null;
		dataManager.settingsListener = null;
		dataManager.unregister();
		if (mapView != null) {
			mapView.onStop();
		}
		isLoadingRoute = false;

	}

	@Override
	public final void setLargeHeaderHeight2(int height) {
		// Non-positive heights are ignored, so a zero measurement cannot erase a known size.
		if (height > 0) {
			largeHeaderHeight = height;
		}
	}

	@Override
	public final void setSmallHeaderHeight2(int height) {
		if (height > 0) {
			smallHeaderHeight = height;
		}
	}

	@Override
	public final void setFooterHeight2(int height) {
		if (height > 0) {
			footerHeight = height;
		}
	}

	@Override
	public final void onLoaded(WorkoutSummary summary) {
		workoutSummary = summary;
		// For a saved workout, the thresholds become the display offsets; a sport different from
		// the current one clears the route and refreshes the labels. Otherwise the stored
		// countdown is reapplied.
		if (summary.id > 0) {
			int sportId = summary.sportId;
			final SportThresholds threshold = SportTypes.wrapById(sportId);
			mapController.setDisplayOffsetX(threshold.getSlowSteadySpeed(defaultPrefs));
			mapController.setDisplayOffsetY(threshold.getSteadyFastSpeed(defaultPrefs));
			if (sportId != this.sportId) {
				this.sportId = sportId;
				mapController.clearRoute();
				updateStatsText();
			}
		} else {
			dataManager.applyStoredCountdown();
		}
		// Load the route data of the workout.
		routeDataLoader.startLoad(workoutId, context.getApplicationContext(), mapController.sourceIndex, mapController.travelMode, mapController.lastCount);
    }

	/**
	 * The service callbacks from here down to onWeather, apart from isEditable, have empty bodies
	 * and do not affect the map.
	 */
	@Override
	public final void onShowEnergyManagerWarning(boolean showWarning) {
	}

	@Override
	public final void onVo2maxChanged() {
	}

	@Override
	public final void onTextToSpeechStatus(int ttsStatus) {
	}

	@Override
	public final void onCompassBearing() {
	}

	@Override
	public final void onIsWorkoutSaving(long workoutId, int goalStatus, String goalUuid, int goalType) {
	}

	@Override
	public final void onLastKnownLocation(Location location) {
	}

	@Override
	public final void onAutoPauseState(int autoPauseState) {
	}

	@Override
	public final void onServiceWeatherState(int weatherServiceState) {
	}

	@Override
	public final void onProxyChanged() {
	}

	@Override
	public final void onSensorState(int sensorState) {
	}

	@Override
	public final void onGoalUpdate(long goalId, String goalStatus) {
	}

	@Override
	public final void onSensorDataSet(int heartRate, int batteryLeft) {
	}

	@Override
	public final void onDistanceUnitChanged() {
	}

	@Override
	public final void onCountdown(int countdown) {
	}

	@Override
	public final void onIsSelfStarted() {
	}

	@Override
	public final void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewMode, int satellitesInView, int satellitesUsedInFix) {
	}

	@Override
	public final void onEnergyStoreChanged() {
	}

	@Override
	public final boolean isEditable() {
		// Always reports the page as editable.
		return true;
	}

	@Override
	public final void onWeather(WeatherData item) {
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			case R.id.go_to_top_button:
				// Does nothing until the map exists; without a route of at least two points it
				// re-centres on the live location.
				if (googleMap == null) return;
				if (workoutSummary == null) {
					moveCameraToLocation(true);
					return;
				}
				if (workoutSummary.pointCount < 2) {
					moveCameraToLocation(true);
					return;
				}
				LatLng startPos = new LatLng(workoutSummary.startLat, workoutSummary.startLon);
				LatLng endPos = new LatLng(workoutSummary.endLat, workoutSummary.endLon);
				LatLngBounds routeBounds = new LatLngBounds.Builder()
							.include(endPos)
							.include(startPos)
							.build();
				// Unlike fitCameraToWorkout, this fits the start and end points with a fixed 100
				// px padding and ignores isFitToMap.
				CameraUpdate LongCenter = CameraUpdateFactory.newLatLngBounds(routeBounds, 100);
				googleMap.animateCamera(LongCenter);
				return;

			case R.id.toggle_button:
				// Flips avoidTolls, swaps the icon to match and applies the new value to the route
				// markers.
				if (mapTypeSettings.avoidTolls) {
					mapTypeSettings.avoidTolls = false;
					toggleButton.setImageResource(R.drawable.ic_free_white_24dp);
				} else {
					mapTypeSettings.avoidTolls = true;
					toggleButton.setImageResource(R.drawable.ic_toll_white_24dp);
				}
				mapController.setMarkersVisible(mapTypeSettings.avoidTolls);
				return;
		}
	}

	@Override
	public final void onCameraIdle() {
		// The pending flag is cleared only while resumed; the camera position is recorded and
		// forwarded to the controller on every idle.
		if (isResumed() && isCameraPending) isCameraPending = false;
		if (googleMap != null && mapController != null) {
			lastCameraPosition = googleMap.getCameraPosition();
			mapController.onZoomChanged(lastCameraPosition);
		}
	}
}
