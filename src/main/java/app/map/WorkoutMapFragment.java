/*
 * Shows a workout's GPS route and the current position on an osmdroid map in one pager page,
 * keeping the route inside the band left between a header and a bottom tool panel. onCreate builds
 * the map, overlays, loaders and broadcast receiver, and onStart wires the listeners and asks for
 * recording state, workout id and last location. A reported workout id starts WorkoutLoader, whose
 * summary callback starts RecordLoader, whose result draws the route and zooms; the initialized
 * flag keeps a second chain from starting meanwhile. The enlarged mode swaps a large header for a
 * small header plus tool panel, and the measured header and footer heights feed all centering and
 * fitting math. The toll toggle, fitToMap and workout id are written to shared preferences on
 * pause, and the toggle and fitToMap are read back on resume.
 */
package app.map;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.broadcast.BooleanResultCallback;
import app.broadcast.SettingsChangeListener;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.TrackingCallbacks;
import app.layout.LayoutCallback;
import app.sensor.model.WeatherData;
import app.tasks.CallbackAdapter;
import app.userdata.ActivityTracker;
import app.workout.metrics.WorkoutInfoProvider;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;
import app.workout2.LayoutWaiter;
import app.workout2.RecordLoader;
import app.workout2.SportTypes;
import app.workout2.SportThresholds;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutLoader;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

/**
 * Receives loader results, service broadcasts and pager events through the implemented interfaces;
 * many broadcast callbacks near the end are accepted but do nothing here.
 */
public class WorkoutMapFragment extends Fragment implements View.OnClickListener,
        WorkoutFragmentViewPager.WorkoutPage, WorkoutLoader.Listener, BooleanResultCallback,
        TrackingCallbacks, SettingsChangeListener, RecordLoader.LoadListener {
    /**
     * Default page position returned when the fragment arguments hold no "num" entry.
     */
    public static final int INITIAL_VALUE = 0;
    /**
     * Base preference key: the toll setting string is stored under it directly, and fitToMap and
     * the workout id under it with "mFitToMap" and "WorkoutId" appended.
     */
    public final String prefKey = "l";
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    public MapView mapView;
    public Context context;
    /**
     * Last recording state from the service; updateLocation shows and centers the position marker
     * only when this is 1.
     */
    public int locationStatus;
    /**
     * Set when a workout load starts in onWorkoutId and cleared after the records arrive or on
     * stop, so repeated workout id reports don't start overlapping loads.
     */
    public boolean initialized;
    public WorkoutLoader workoutLoader;
    public RecordLoader dataLoader;
    public Location lastLocation;
    /**
     * Holds 10 until onCreate multiplies it by the screen density, e.g. density 3 gives 30 pixels;
     * used as map-edge padding and overlay text margin.
     */
    public int paddingPx = 10;
    public RouteOverlay overlay;
    public ServiceEventReceiver broadcasts;
    public TextOverlay locationOverlay;
    public SharedPreferences preferences;
    public WorkoutSummary currentWorkout;
    /**
     * Sport id of the loaded workout or, during live tracking, of the last reported sport; -1
     * until one is known.
     */
    public int trackType = -1;
    /**
     * Passed to the overlay with each route update; set when the workout id changes and cleared
     * after the first records load.
     */
    public boolean needsRefit = true;
    public TextView primaryValueView;
    public TextView headerView;
    public TextView secondaryValueView;
    public WorkoutInfoProvider metricsHost;
    public DialogPrefs settingsStore;
    /**
     * When false, zoomToTrack does nothing and location updates don't recenter the map; kept
     * across pauses in preferences.
     */
    public boolean fitToMap = true;
    public SharedPreferences defaultPreferences;
    public ImageButton toggleButton;
    /**
     * zoomToTrack returns without moving the map until this is true.
     */
    public boolean ready = false;
    /**
     * Id of the workout shown; onWorkoutId compares against it to detect a switch and it is the id
     * given to RecordLoader.
     */
    public long workoutId;
    public boolean headerHidden;
    public RelativeLayout mapContainer;
    public RelativeLayout bottomPanel;
    /**
     * Height of the map tool panel; the panel is hidden by a bottom margin of minus this value.
     */
    public int mapViewToolHeight;
    /**
     * True in the enlarged mode: multi-touch on, route overlay locked, small header with the tool
     * panel shown, and fits use the small-header insets.
     */
    public boolean enlarged;
    /**
     * This and the next two heights arrive through the setters below and are saved in the instance
     * state; animateHeader does nothing while any of them, or the tool height, is 0.
     */
    public int largeHeaderHeight;
    public int smallHeaderHeight;
    public int footerHeight;
    public UnitFormatter formatter;

    /**
     * Replaces all margins with zero except the bottom one and asks for a new layout; if the
     * layout params carry no margins nothing changes. A negative height, such as minus the tool
     * height, pushes the panel below the container's bottom edge.
     */
    public static void setBottomMargin(RelativeLayout relativeLayout, int height) {
        if (relativeLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams();
            marginLayoutParams.setMargins(0, 0, 0, height);
            relativeLayout.requestLayout();
        }
    }

    @Override
    public final void onRecordingState(int recordingState) {
        // Stores the state and refreshes the marker without forcing a recenter.
        locationStatus = recordingState;
        updateLocation(false);
    }

    @Override
    public final void onLocationChanged(Location location) {
        lastLocation = location;
        updateLocation(false);
    }

    @Override
    public final void onWorkoutId(long workoutId) {
        // A new id resets fitting, clears the drawn route and replaces the summary with an empty
        // one carrying only the id until the loader delivers the real summary.
        if (this.workoutId != workoutId) {
            fitToMap = true;
            this.workoutId = workoutId;
            needsRefit = true;
            overlay.clearRoute();
            currentWorkout = new WorkoutSummary();
            currentWorkout.id = workoutId;
        }
        // Starts the load only when no load chain is running; the flag is cleared by the records
        // callback or by onStop.
        if (!initialized) {
            initialized = true;
            workoutLoader.load(workoutId, context.getApplicationContext());
        }
    }

    @Override
    public final void onSportChanged(int sport) {
        // Only while no saved workout is loaded (no summary, or id -1) does the reported sport
        // drive the threshold texts.
        if (currentWorkout == null || currentWorkout.id == -1) {
            trackType = sport;
            updateStatsText();
        }
    }

    /**
     * Sets zoom 15 and moves the center so that centerPoint lands in the middle of the visible
     * band rather than the view's middle; if the view isn't measured yet, only the zoom changes.
     */
    public final void centerMapOn(MapView mapView, GeoPoint centerPoint) {
        if (mapView != null) {
            mapView.getController().setZoom(15.0);
            int screenWidth = mapView.getWidth();
            int screenHeight = mapView.getHeight();
            if (screenWidth > 0 && screenHeight > 0) {
                // The latitude and longitude spanned by the whole view convert the pixel offset
                // below into degrees.
                final GeoPoint upperLeftGeoPoint = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
                final GeoPoint lowerRightGeoPoint = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth(),
                        mapView.getHeight());
                float overlaySize;
                int visibleHeight;
                // Target pixel row is the band's middle. Not enlarged, height 1000, large header
                // 200, footer 100: band 800, row 200 + 700/2 = 550. Enlarged, small header 100,
                // footer 100, tool 150: band 800, row 100 + 650/2 = 425.
                if (enlarged) {
                    overlaySize = smallHeaderHeight;
                    visibleHeight = screenHeight - smallHeaderHeight - footerHeight;
                    overlaySize += (visibleHeight - mapViewToolHeight) / 2.0F;
                } else {
                    overlaySize = largeHeaderHeight;
                    visibleHeight = screenHeight - largeHeaderHeight;
                    overlaySize += (visibleHeight - footerHeight) / 2.0F;
                }

                // calculate pixel offset to move center to overlaySize
                overlaySize -= screenHeight / 2.0F;
                // No horizontal offset is applied, so the longitude stays that of centerPoint.
                float left = 0;

                // calculate latitude/longitude offset corresponding to pixel offset
                double newLongitude = ((lowerRightGeoPoint.getLongitude() - upperLeftGeoPoint.getLongitude()) * left) / mapView.getWidth()
                        + centerPoint.getLongitude();
                // The view's latitude span is negative (south minus north), so a positive offset
                // moves the center north and the point appears lower. With row 550 in a 1000 pixel
                // view the offset is 50, placing the point 50 pixels below the middle.
                double newLatitude = ((lowerRightGeoPoint.getLatitude() - upperLeftGeoPoint.getLatitude()) * -overlaySize)
                        / mapView.getHeight() + centerPoint.getLatitude();

                // center map on new coordinates
                final IMapController mapViewController = mapView.getController();
                mapViewController.setCenter(new GeoPoint(newLatitude, newLongitude));
            }
        }
    }

    /**
     * Fits the box into the area left after the header, footer and panel insets and side padding.
     * It finds the zoom that fits the box into that smaller area, builds a projection at that zoom
     * to learn degrees per pixel, and widens the box by the insets in degrees, so zooming the full
     * view to the widened box leaves the original inside the band.
     */
    public final void zoomToBox(BoundingBox boundingBox) {
        int topInset;
        int bottomInset;

        // Enlarged: small header plus padding on top, footer, tool panel and padding at the
        // bottom. Otherwise large header plus padding on top and only the footer at the bottom.
        if (enlarged) {
            topInset = smallHeaderHeight + paddingPx;
            bottomInset = footerHeight + mapViewToolHeight + paddingPx;
        } else {
            topInset = largeHeaderHeight + paddingPx;
            bottomInset = footerHeight;
        }
        MapView mapView = this.mapView;

        final int horizontalPadding = paddingPx;
        final int mapWidth = mapView.getWidth();
        final int mapHeight = mapView.getHeight();
        final int usableWidth = mapWidth - horizontalPadding * 2;
        final int usableHeight = mapHeight - (topInset + bottomInset);

        // osmdroid's tile system returns the zoom at which the box fits the given pixel width and
        // height.
        final double targetZoom = MapView.getTileSystem().getBoundingBoxZoom(boundingBox, usableWidth, usableHeight);

        // Projection of the full view at the target zoom centered on the box, matching the map's
        // orientation, repetition and center offsets, used only to measure degrees per pixel.
        final Projection viewport = new Projection(targetZoom, mapWidth, mapHeight,
                new GeoPoint((boundingBox.getLatNorth() + boundingBox.getLatSouth()) / 2.0, boundingBox.getCenterLongitude()),
                mapView.getMapOrientation(), mapView.isHorizontalMapRepetitionEnabled(),
                mapView.isVerticalMapRepetitionEnabled(), mapView.getMapCenterOffsetX(),
                mapView.getMapCenterOffsetY());

        final GeoPoint topLeft = (GeoPoint) viewport.fromPixels(0, 0);
        final GeoPoint bottomRight = (GeoPoint) viewport.fromPixels(mapWidth, mapHeight);

        final double lonPerPixel = (bottomRight.getLongitude() - topLeft.getLongitude()) / mapWidth;
        // latPerPixel is negative because the bottom row lies south of the top, so subtracting
        // topInset times it raises the north edge; e.g. 200 pixels at -0.0001 per pixel adds 0.02
        // degrees.
        final double latPerPixel = (bottomRight.getLatitude() - topLeft.getLatitude()) / mapHeight;

        final BoundingBox paddedBox = new BoundingBox(
                boundingBox.getLatNorth() - topInset * latPerPixel,
                boundingBox.getLonEast() + horizontalPadding * lonPerPixel,
                boundingBox.getLatSouth() + bottomInset * latPerPixel,
                boundingBox.getLonWest() - horizontalPadding * lonPerPixel
        );
        // Zooms without animation to the widened box.
        mapView.zoomToBoundingBox(paddedBox, false);
    }

    /**
     * Zooms the map to the track bounding box.
     * It checks if data is available and the map is ready.
     */
    public final void zoomToTrack(boolean allowAnimation) {
        // Ensure there is valid workout data and map is ready
        if (currentWorkout == null || currentWorkout.gps < 2 ||
                mapView == null || !fitToMap || !ready) {
            return; // Exit if data or map is not ready
        }

        // The summary's max values form the north-east corner and the min values the south-west
        // corner of the track's box.
        double latitude1 = currentWorkout.maxLat;
        double longitude1 = currentWorkout.maxLon;
        double latitude2 = currentWorkout.minLat;
        double longitude2 = currentWorkout.minLon;
        double distance = 500;

        double scaleChange;
        // Width is measured east-west along the northern latitude, height north-south along the
        // eastern longitude.
        double width = TrackPoint.haversineDistance(latitude1, longitude1, latitude1, longitude2);
        double height = TrackPoint.haversineDistance(latitude1, longitude1, latitude2, longitude1);
        // Compares a fixed 500 against the larger extent. Extent 2000 gives 0.25, truncated to 0,
        // so the box is fitted; extent 300 gives 1.67, truncated to 1, so the map is centered at
        // zoom 15. A zero extent divides to infinity, which casts to Integer.MAX_VALUE and also
        // centers.
        scaleChange = distance / Math.max(width, height);
        final int zoomLevel = (int) scaleChange;

        if (zoomLevel == 0) {
            BoundingBox boundingBox = new BoundingBox();
            boundingBox.set(latitude1, longitude1, latitude2, longitude2);
            zoomToBox(boundingBox);
        } else {
            // Midpoint of the box, halfway between the min and max values.
            double centerLatitude = (latitude1 - latitude2) / 2.0 + latitude2;
            double centerLongitude = (longitude1 - longitude2) / 2.0 + longitude2;

            GeoPoint centerPoint = new GeoPoint(centerLatitude, centerLongitude);

            // Center the map on the track
            centerMapOn(mapView, centerPoint);
        }
    }

    @Override
    public int getPagePosition() {
        // Pager position comes from the "num" argument, or 0 when the fragment has no arguments.
        Bundle args = getArguments();
        return args != null ? args.getInt("num", INITIAL_VALUE) : INITIAL_VALUE;
    }

    @Override
    public final void onCountdownChanged(int countdown) {
        // The reported value becomes the overlay's distance unit and is handed to its splitter as
        // well.
        overlay.distanceUnit = countdown;
        overlay.splitter.setUnit(countdown);
    }

    // update the location overlay on the map
    public final void updateLocation(boolean forceSetup) {
        // Nothing happens until the fragment is attached and both a location and the route overlay
        // exist.
        if (!isAdded()) {
            return;
        }
        if (lastLocation == null || overlay == null) {
            return;
        }
        // Only recording state 1 shows the marker; any other state hides it.
        if (locationStatus == 1) {
            // move the map to center on the user's current position
            if (fitToMap && (forceSetup || !enlarged)) {
                centerMapOn(mapView, new GeoPoint(lastLocation.getLatitude(),
                        lastLocation.getLongitude()));
            }
            // update the marker showing the user's current location and heading
            RouteOverlay mapOverlay = overlay;
            if (lastLocation == null) {
                return;
            }

            // convert the location into a GeoPoint and store it as the current selected point for the marker
            mapOverlay.selectedPoint = new GeoPoint(lastLocation.getLatitude(),
                    lastLocation.getLongitude(), lastLocation.getAltitude());

            // set the direction of the marker according to travel heading (bearing)
            mapOverlay.selectionRotation = lastLocation.getBearing();

            // display the marker on the map
            mapOverlay.showSelection = true;
        } else {
            // otherwise hide the position marker
            overlay.showSelection = false;
        }
    }


    /**
     * Shows the speed thresholds of the current sport.
     */
    public final void updateStatsText() {
        // Views exist only after attachment, so earlier calls are ignored.
        if (!isAdded()) {
            return;
        }
        // Uses the thresholds of the loaded workout's sport when one is loaded, otherwise of the
        // last sport reported through onSportChanged. An unknown sport id leaves the texts as they
        // are.
        if (currentWorkout != null && currentWorkout.id >= 0) {
            // Sport of the loaded workout
            SportThresholds sport = SportTypes.wrapById(currentWorkout.sport);
            if (sport != null) {
                // Pace sports show both thresholds as pace, others as speed; the first view gets
                // the slow/steady boundary and the second the steady/fast boundary.
                if (sport.isPaceType(defaultPreferences)) {
                    primaryValueView.setText(formatter.formatSpeedAsPace(
                                    sport.getSlowSteadySpeed(defaultPreferences), true));
                    secondaryValueView.setText(formatter.formatSpeedAsPace(
                                    sport.getSteadyFastSpeed(defaultPreferences), true));
                } else {
                    primaryValueView.setText(formatter.formatSpeed(
                                    sport.getSlowSteadySpeed(defaultPreferences), true));
                    secondaryValueView.setText(formatter.formatSpeed(
                                    sport.getSteadyFastSpeed(defaultPreferences), true));
                }
            }
        } else {
            // Sport last reported
            SportThresholds sport = SportTypes.wrapById(trackType);
            if (sport != null) {
                if (sport.isPaceType(defaultPreferences)) {
                    primaryValueView.setText(formatter.formatSpeedAsPace(
                                    sport.getSlowSteadySpeed(defaultPreferences), true));
                    secondaryValueView.setText(formatter.formatSpeedAsPace(
                                    sport.getSteadyFastSpeed(defaultPreferences), true));
                } else {
                    primaryValueView.setText(formatter.formatSpeed(
                                    sport.getSlowSteadySpeed(defaultPreferences), true));
                    secondaryValueView.setText(formatter.formatSpeed(
                                    sport.getSteadyFastSpeed(defaultPreferences), true));
                }
            }
        }
    }

    /**
     * Without a track of at least two GPS points it falls back to centering on the current
     * location. If the map has no size yet, the zoom waits for the next global layout.
     */
    @SuppressLint("NewApi")
    public final void fitMapWhenLaidOut(final boolean allowAnimation) {
        if (currentWorkout == null) {
            updateLocation(true);
            return;
        }
        if (currentWorkout.gps < 2) {
            updateLocation(true);
            return;
        }
        if (mapView == null) {
            return;
        }
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            // A dead observer can't take a listener, in which case no zoom is scheduled.
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                // Removing the listener at once makes the deferred zoom run a
                                // single time.
                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The fragment may have paused between the layout pass and
                                        // this runnable, so the zoom is skipped unless it is still
                                        // resumed.
                                        if (isResumed()) {
                                            zoomToTrack(allowAnimation);
                                        }
                                    }
                                });
                            }
                        });
            }
        } else {
            // Already measured, so the zoom runs immediately.
            zoomToTrack(allowAnimation);
        }
    }

    public final void animateHeader(boolean shouldAnimate) {
        // Every height must be known; offsets computed from a 0 height would place the panels
        // wrongly.
        if (mapViewToolHeight == 0 || largeHeaderHeight == 0 || smallHeaderHeight == 0 || footerHeight == 0) {
            return; // Ensure valid height values before animating
        }

        // Four cases: animated or instant, each enlarging or shrinking. Enlarging moves the bottom
        // panel's margin to footerHeight to reveal the tool panel, and shrinking moves it to minus
        // the tool height. Each case lifts the overlay text margin above what is shown, moves the
        // header, and refits the map.
        if (shouldAnimate) {
            if (enlarged) {
                // Expand map view tool
                ValueAnimator showBottomPanel = ValueAnimator.ofInt(-mapViewToolHeight, footerHeight);
                showBottomPanel.addUpdateListener(new BottomMarginListener(this));
                showBottomPanel.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) { }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Ensure map adjusts after layout change
                        if (mapView != null) {
                            locationOverlay.marginX = paddingPx;
                            // Bottom text margin clears the tool panel and footer; with padding
                            // 30, tool 150 and footer 100 it is 280.
                            locationOverlay.marginY = paddingPx + mapViewToolHeight + footerHeight;
                            // The refit starts with the animation; it uses the stored heights, not
                            // the measured layout, so it need not wait for the end.
                            fitMapWhenLaidOut(true);
                        }
                        if (headerView != null) headerView.setTranslationY(smallHeaderHeight);
                    }
                });
                // 300 ms, starting after a 50 ms delay.
                showBottomPanel.setDuration(300);
                showBottomPanel.setStartDelay(50);
                showBottomPanel.start();
            } else {
                // Collapse map view tool
                final ValueAnimator hideBottomPanel = ValueAnimator.ofInt(footerHeight, -mapViewToolHeight);
                hideBottomPanel.addUpdateListener(new BottomMarginListenerCopy(this));
                hideBottomPanel.setDuration(300);
                hideBottomPanel.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // In this direction the header move, text margin and refit happen only
                        // when the animation ends.
                        if (headerView != null) headerView.setTranslationY(largeHeaderHeight);
                        // Ensure map adjusts after layout change
                        if (mapView != null) {
                            locationOverlay.marginX = paddingPx;
                            // Without the tool panel the text only clears the footer, e.g. 30 +
                            // 100 = 130.
                            locationOverlay.marginY = paddingPx + footerHeight;
                            fitMapWhenLaidOut(true);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
                hideBottomPanel.start();
            }
        } else {
            if (enlarged) {
                // Instantly adjust layout without animation
                setBottomMargin(bottomPanel, footerHeight);
                if (mapView != null) {
                    locationOverlay.marginX = paddingPx;
                    locationOverlay.marginY = paddingPx + mapViewToolHeight + footerHeight;
                    fitMapWhenLaidOut(false);
                }
                if (headerView != null)
                    headerView.setTranslationY(smallHeaderHeight);
            } else {
                // Instantly adjust layout without animation
                setBottomMargin(bottomPanel, -mapViewToolHeight);
                if (mapView != null) {
                    locationOverlay.marginX = paddingPx;
                    locationOverlay.marginY = paddingPx + footerHeight;
                    fitMapWhenLaidOut(false);
                }
                if (headerView != null) headerView.setTranslationY(largeHeaderHeight);
            }
        }
    }

    /**
     * Shows or hides the header.
     *
     * @param hidden true to hide the header, false to show it
     */
    @Override
    public void onResult(boolean hidden) {
        // The flag is stored even when detached; the view visibility changes only while attached.
        headerHidden = hidden;
        if (isAdded()) {
            if (headerHidden) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isEditable() {
        // Always true.
        return true;
    }

    /**
     * @param scrollable true if the map is enlarged
     */
    @Override
    public void setScrollEnabled(boolean scrollable) {
        // Acts only on a real change; multi-touch and the overlay lock follow the new mode. The
        // header animates only while resumed; onResume otherwise reads the mode from the host.
        if (enlarged != scrollable) { // toggle full screen
            enlarged = scrollable;
            mapView.setMultiTouchControls(enlarged);
            overlay.locked = enlarged;
            if (isResumed()) {
                animateHeader(true);
            }
        }
    }

    /**
     * Callback from RecordLoader
     * Called when RecordLoader has loaded the records of the selected workout; the map
     * updates to display the route.
     *
     * @param result the result from the RecordLoader
     */
    @Override
    public void onLoaded(RecordLoader.LoadResult result) {
        // The result's trackColor is used as a sport id to pick the speed thresholds the overlay
        // colors the route by.
        SportThresholds sport = SportTypes.wrapById(result.trackColor);
        overlay.mediumThreshold = sport.getSlowSteadySpeed(defaultPreferences);
        overlay.highThreshold = sport.getSteadyFastSpeed(defaultPreferences);
        // needsRefit is true only for the first records after a workout switch, and is cleared
        // right after.
        overlay.updateRoute(result, needsRefit);
        mapView.invalidate(); // forces redraw
        needsRefit = false;

        // In enlarged mode the user's view is left alone; otherwise the map fits the new route.
        if (!enlarged) {
            zoomToTrack(true);
        }
        // Clearing the flag lets the next onWorkoutId start another load.
        initialized = false;
    }

    /**
     * Callback from WorkoutLoader
     *
     * @param workout WorkoutSummary
     */
    @Override
    public void onLoaded(WorkoutSummary workout) {
        // The summary replaces the placeholder made in onWorkoutId, so zoomToTrack now sees its
        // bounds and GPS count.
        currentWorkout = workout;
        // A positive id means a saved workout: thresholds come from its sport, and a sport
        // differing from trackType clears the drawn route and refreshes the texts. Otherwise the
        // stored countdown is applied again.
        if ((currentWorkout.id > 0)) {
            int sportId = currentWorkout.sport;
            SportThresholds sport = SportTypes.wrapById(sportId);
            overlay.mediumThreshold = sport.getSlowSteadySpeed(defaultPreferences);
            overlay.highThreshold = sport.getSteadyFastSpeed(defaultPreferences);
            if (sportId != trackType) { // sport has changed
                trackType = sportId; // update and clear current route
                overlay.clearRoute();
                updateStatsText();
            }
        } else {
            broadcasts.applyStoredCountdown();
        }
        // The record load always follows, for the workoutId field rather than the summary's id,
        // with the overlay's current path index, level and revision.
        dataLoader.startLoad(workoutId, context.getApplicationContext(),
                overlay.pathIndex, overlay.pathLevel, overlay.pathRevision);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for onCreate, which builds the loaders and overlays from it; onAttach runs first.
        this.context = context;
        try {
            if (getParentFragment() != null) {
                // The host is the parent fragment when nested, else the activity; a host of the
                // wrong type fails here with a ClassCastException.
                metricsHost = (WorkoutInfoProvider) getParentFragment();
            } else { // Hosting Activity
                metricsHost = (WorkoutInfoProvider) context;
            }
        } catch (ClassCastException exception) {
            throw new ClassCastException("l must implement WorkoutLayoutMetrics");
        }
    }

    @Override
    public void onClick(View view) {
        // Respond to the map tool buttons
        switch (view.getId()) {
            case R.id.mapview_toggle:
                // Flips the stored setting and its icon; the route overlay's markers are shown
                // exactly when the setting is true.
                if (settingsStore.avoidTolls) {
                    settingsStore.avoidTolls = false;
                    toggleButton.setImageResource(R.drawable.ic_tollroad_not_allowed);
                } else {
                    settingsStore.avoidTolls = true;
                    toggleButton.setImageResource(R.drawable.ic_tollroad_allowed);

                }
                overlay.showMarkers = settingsStore.avoidTolls;
                // Forces a redraw so the marker change shows at once.
                mapView.invalidate();
                break;
            case R.id.mapview_location: {// Center Map on current location or fit it to the track
                // Without a track of two GPS points the button forces a recenter on the location.
                // With one, the box is fitted directly, without the fitToMap, ready and
                // small-track checks of zoomToTrack.
                if (mapView != null) {
                    if (currentWorkout == null) {
                        updateLocation(true);
                    } else {
                        if (currentWorkout.gps < 2) {
                            updateLocation(true);
                        } else {
                            BoundingBox boundingBox = new BoundingBox();
                            boundingBox.set(currentWorkout.maxLat, currentWorkout.maxLon, currentWorkout.minLat, currentWorkout.minLon);
                             zoomToBox(boundingBox);
                        }
                    }
                }
                break;
            }
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = false;
        formatter = new UnitFormatter(context.getApplicationContext());

        final float density = getResources().getDisplayMetrics().density;
        // Converts the 10 dp default to pixels, e.g. density 2.5 gives 25.
        paddingPx = (int) (paddingPx * density);
        settingsStore = new DialogPrefs(getActivity());
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Both fields end up holding the application's default shared preferences, so onPause and
        // onResume read and write that store.
        defaultPreferences = preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        workoutLoader = new WorkoutLoader();
        dataLoader = new RecordLoader();
        // Receiver for the service's data broadcasts; its listeners are set in onStart and cleared
        // in onStop.
        broadcasts = new ServiceEventReceiver(context.getApplicationContext(),
                ServiceEventReceiver.dataActions);

        locationOverlay = new TextOverlay(context);
        locationOverlay.text = getString(R.string.map_default_text);
        locationOverlay.paint.setColor(ContextCompat.getColor(context, R.color.map_color));
        locationOverlay.rightAligned = true;
        locationOverlay.bottomAligned = true;
        // Text size of 10 scaled by the display density.
        locationOverlay.paint.setTextSize(10 * locationOverlay.metrics.density);

        overlay = new RouteOverlay(context);

        // osmdroid's configuration is loaded from the default preferences before the MapView is
        // constructed, so the view starts with the loaded settings.
        final IConfigurationProvider configuration = Configuration.getInstance();
        configuration.load(context,
                PreferenceManager.getDefaultSharedPreferences(context));
        // One MapView per fragment instance, kept across view recreation; onCreateView attaches it
        // and onDestroyView detaches it.
        mapView = new MapView(getActivity());
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        // The text overlay is added before the route overlay, so the route draws above it.
        mapView.getOverlays().add(locationOverlay);
        mapView.getOverlays().add(overlay);
        // Zoom limited to 4 through 17; the fixed 15 used when centering lies inside this range.
        mapView.setMinZoomLevel(4d);
        mapView.setMaxZoomLevel(17d);
        // LiveData observation is tied to this fragment's lifecycle and ends with it.
        ActivityTracker.getInstance(context.getApplicationContext())
                .routeRepository
                .routeLiveData
                .observe(this, new CallbackAdapter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_workout_mapview, parent, false);
        bottomPanel = view.findViewById(R.id.bottom_panel);
        // The panel stays invisible until laid out and starts hidden below the edge by minus the
        // tool height.
        bottomPanel.setVisibility(View.INVISIBLE);
        new LayoutWaiter(bottomPanel, new LayoutCallback(this));
        mapViewToolHeight = context.getResources().getDimensionPixelOffset(R.dimen.default_panel_height);
        setBottomMargin(bottomPanel, -mapViewToolHeight);
        headerView = view.findViewById(R.id.heading);
        headerView.setVisibility(View.GONE);
        primaryValueView = view.findViewById(R.id.velocity_slow_record_val);
        secondaryValueView = view.findViewById(R.id.velocity_fast_record_val);
        ImageButton locationButton = view.findViewById(R.id.mapview_location);
        locationButton.setOnClickListener(this);
        toggleButton = view.findViewById(R.id.mapview_toggle);
        toggleButton.setOnClickListener(this);

        // Saved heights and mode override the resource tool height and the defaults, so
        // animateHeader can run before the setters report again.
        if (savedInstanceState != null) {
            enlarged = savedInstanceState.getBoolean("mIsEnlarged");
            mapViewToolHeight = savedInstanceState.getInt("mMapViewToolHeight");
            largeHeaderHeight = savedInstanceState.getInt("mLargeHeaderHeight");
            smallHeaderHeight = savedInstanceState.getInt("mSmallHeaderHeight");
            footerHeight = savedInstanceState.getInt("mFooterHeight");
        }
        mapContainer = view.findViewById(R.id.map_container);
        // Re-attaches the MapView kept from onCreate; onDestroyView must remove it first or adding
        // it to a new container fails.
        mapContainer.addView(mapView);
        return view;
    }

    @Override
    public void setSmallHeaderHeight2(int height) {
        // Non-positive heights are ignored so an unmeasured 0 never overwrites a known value.
        if (height > 0) {
            smallHeaderHeight = height;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the map and host references once the fragment is gone.
        mapView = null;
        metricsHost = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the splitter listener and clears the route before the map leaves the container.
        overlay.splitter.listener = null;
        overlay.clearRoute();
        mapContainer.removeView(mapView);
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment, then the settings are saved asynchronously with
        // apply.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();

        final SharedPreferences.Editor ed = preferences.edit();
        ed.putString(prefKey, settingsStore.toPreferenceString());
        ed.putBoolean(prefKey + "mFitToMap", fitToMap);
        ed.putLong(prefKey + "WorkoutId", workoutId);
        ed.apply();
        // The overlay pauses after the settings are written.
        overlay.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure while reading preferences is ignored, leaving the current settings and
        // fitToMap unchanged.
        try {
            final String t = preferences.getString(prefKey, "");
            settingsStore.loadPreferences(t);
            fitToMap = preferences.getBoolean(prefKey + "mFitToMap", true);
            preferences.getBoolean(prefKey + "CP", false);
        } catch (Exception ignore) {
        }
        // The mode is read from the host on every resume; the overlay lock and multi-touch follow
        // it without animating.
        enlarged = metricsHost.isHeaderEnlarged();
        overlay.locked = enlarged;
        if (mapView != null) {
            mapView.setMultiTouchControls(enlarged);
            mapView.onResume();
        }
        overlay.onResume();
        // Icon and marker visibility are restored to match the loaded toll setting.
        if (settingsStore.avoidTolls) {
            toggleButton.setImageResource(R.drawable.ic_tollroad_allowed);
        } else {
            toggleButton.setImageResource(R.drawable.ic_tollroad_not_allowed);
        }
        overlay.showMarkers = settingsStore.avoidTolls;
        broadcasts.checkConnectivity();
        // Posted to the map's queue so the forced recenter runs after pending layout work.
        mapView.post(() -> updateLocation(true));
        mapView.setTilesScaledToDpi(true);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsEnlarged", enlarged);
        outState.putInt("mMapViewToolHeight", mapViewToolHeight);
        outState.putInt("mLargeHeaderHeight", largeHeaderHeight);
        outState.putInt("mSmallHeaderHeight", smallHeaderHeight);
        outState.putInt("mFooterHeight", footerHeight);
        // Adds an empty bundle under the map key when none exists yet.
        if (outState.getBundle(MAP_VIEW_BUNDLE_KEY) == null) {
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, new Bundle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set before registering and sending the requests, so the replies find them
        // in place.
        workoutLoader.listener = this;
        dataLoader.listener = this;
        broadcasts.connectivityListener = this;
        broadcasts.dataListener = this;
        broadcasts.settingsListener = this;
        broadcasts.register();
        broadcasts.applyStoredGoal();
        broadcasts.applyStoredCountdown();
        // Asks for recording state, workout id and last location, which drive onRecordingState,
        // onWorkoutId and the location updates.
        broadcasts.requestRecordingState();
        broadcasts.requestWorkoutId();
        broadcasts.requestLastKnownLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are removed and a running record load is cancelled, so no callback reaches the
        // stopped fragment.
        workoutLoader.listener = null;
        dataLoader.listener = null;
        dataLoader.cancelTask();
        broadcasts.connectivityListener = null;
        broadcasts.dataListener = null;
        broadcasts.settingsListener = null;
        broadcasts.unregister();
        // Cleared so the next workout id reported after onStart loads again.
        initialized = false;
    }

    @Override
    public void setFooterHeight2(int height) {
        // Same rule as the small header: only positive heights are taken.
        if (height > 0) {
            footerHeight = height;
        }
    }

    @Override
    public void setLargeHeaderHeight2(int height) {
        if (height > 0) {
            largeHeaderHeight = height;
        }
    }

    @Override
    public boolean isBlocked() {
        // Reports the page as blocked while the map is enlarged.
        return enlarged;
    }

    @Override
    public void onSensorState(int sensorState) { }

    @Override
    public void onServiceWeatherState(int weatherServiceState) { }

    @Override
    public void onCountdown(int countdown) { }

    @Override
    public void onTextToSpeechStatus(int ttsStatus) { }

    @Override
    public void onAutoPauseState(int autoPauseState) { }

    @Override
    public void onSensorDataSet(int heartRate, int batteryLeft) { }

    @Override
    public void onWeather(WeatherData sample) { }

    @Override
    public void onIsWorkoutSaving(long id, int goalStatus, String goalUuid, int goalType) { }

    @Override
    public void onGoalUpdate(long id, String goalStatus) { }

    @Override
    public void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewMode, int satellitesInView, int satellitesUsedInFix) { }

    @Override
    public void onShowEnergyManagerWarning(boolean showWarning) { }

    @Override
    public void onLastKnownLocation(Location location) { }

    @Override
    public void onIsSelfStarted() { }

    @Override
    public void onCompassBearing() { } // nothing needed

    @Override
    public void onEnergyStoreChanged() { } // nothing needed

    @Override
    public void onDistanceUnitChanged() { } // nothing needed

    @Override
    public void onVo2maxChanged() { } // nothing needed

    @Override
    public void onProxyChanged() { }
}
