/*
 * Shows one route as a polyline on an embedded Google map, with a card giving its name, file name,
 * notes and elevation plot, or shows a prompt to pick a file when there is no route. The route
 * comes from a shared repository. The MapView is built once in onCreate and re-attached to each
 * new view, and the fragment's lifecycle calls are forwarded to it. The route arrives through
 * routeLiveData, which is observed per view, and each delivery calls showRoute. Map drawing and
 * camera moves wait until googleMap is set and mapReady is true, and the file picker sends its
 * result to ResultCallback.
 */
package com.mivatec.fragments.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.chart.layers.DataSeries;
import app.chart.view.DistanceLabelFormatter;
import app.elevation.ElevationChart;
import app.prefs2.AppUtils;
import app.results.ResultCallback;
import androidx.documentfile.provider.DocumentFile;
import app.tasks.CallbackAdapter;
import app.userdata.ActivityTracker;
import app.workout2.RouteRepository;
import app.workout2.UnitFormatter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.card.MaterialCardView;
import com.mivatec.R;
import com.mivatec.dataplot.DataPlotV2;

public class RouteFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    /**
     * Gates the style error logging in onMapReady; with false, style failures pass silently and
     * the map keeps its default look.
     */
    public final static Boolean DEBUG_LOG = false;

    public FragmentActivity activity;
    public ProgressBar progressBar;
    public TextView titleView, subtitleView, noteView, pickFileView;
    public DataPlotV2 dataPlot;
    public MapView mapView;
    public ViewGroup mapContainer;
    public MaterialCardView cardView;
    public ImageButton openButton;
    /**
     * Map drawing in showRoute and moveCameraToBounds is skipped while this is false; onCreateView
     * and onMapReady both reset it to false.
     */
    public boolean mapReady;
    public GoogleMap googleMap;
    /**
     * The route being shown, or null for the empty state; replaced on each routeLiveData delivery.
     */
    public RouteRepository.Route route = null;
    /**
     * Taken from the ActivityTracker singleton, so every instance of this fragment reads and
     * publishes through the same repository.
     */
    public RouteRepository routeViewModel;
    /**
     * Line width in pixels: 3 dp scaled by screen density in onCreate.
     */
    public float lineWidth;
    /**
     * Camera padding in pixels: 24 dp truncated to int, so at density 2.75 it is 66.
     */
    public int boundsPadding;

    // File picker
    public final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(new StartActivityForResult(),
            new ResultCallback(this));

    public SharedPreferences preferences;

    /**
     * Fits the camera to the route's bounding box with boundsPadding pixels on every side. The
     * two-argument newLatLngBounds throws if the map has not yet been laid out, so this runs only
     * when route, googleMap and mapReady all allow it; otherwise the call does nothing.
     */
    public final void moveCameraToBounds(final boolean animated) {
        if (route == null || googleMap == null || !mapReady) {
            return;
        }

        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(route.getBounds(), boundsPadding);

        // animateCamera eases to the new view and is used by the recenter button; moveCamera jumps
        // at once and is used after drawing.
        if (animated) {
            googleMap.animateCamera(cu);
        } else {
            googleMap.moveCamera(cu);
        }
    }

    /**
     * Launches the system document picker for a single file of any MIME type; CATEGORY_OPENABLE
     * limits the choices to documents that can be opened as a stream.
     */
    public final void openFilePicker() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setType("*/*");

        // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The saved folder is a tree URI string, which DocumentFile.fromTreeUri turns into
                // a document URI for the picker. If this fails, the trace is printed and the
                // picker still opens, with no start folder.
                final String initialFolder = preferences.getString(getString(R.string.pref_workout_files), null);

                if (initialFolder != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentFile.fromTreeUri(getActivity(), Uri.parse(initialFolder)).getUri());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // The launcher was registered during construction by the field initializer, as the
        // Activity Result API requires; ResultCallback receives the outcome.
        filePickerLauncher.launch(intent);
    }

    /**
     * Renders the route field. The progress bar is hidden in both cases, and then either the route
     * card with its map, text and plot is shown, or the empty state with the pick-file prompts.
     */
    public final void showRoute() {
        progressBar.setVisibility(View.GONE);

        if (route != null) {
            cardView.setVisibility(View.VISIBLE);
            pickFileView.setVisibility(View.GONE);
            openButton.setVisibility(View.GONE);

            if (googleMap != null && mapReady) {
                // Clearing first removes the previous route's polyline, so repeated calls leave
                // only one line on the map.
                googleMap.clear();

                int color = ContextCompat.getColor(activity, 2131100523);
                RoundCap startCap = new RoundCap();
                RoundCap endCap = new RoundCap();

                // Round joints and caps smooth the corners and ends; zIndex 100 keeps the line
                // above overlays with lower z values.
                PolylineOptions polylineOptions = new PolylineOptions()
                        .addAll(route.points)
                        .width(lineWidth)
                        .color(color)
                        .zIndex(100)
                        .jointType(JointType.ROUND)
                        .startCap(startCap)
                        .endCap(endCap);

                googleMap.addPolyline(polylineOptions);
                // Jumps without animation so the map opens already framed on the new route.
                moveCameraToBounds(false);
            }

            if (titleView != null) {
                titleView.setText(route.name);
            }

            if (subtitleView != null) {
                subtitleView.setText(route.fileName);
            }

            if (noteView != null) {
                // Notes are hidden when the description is null or empty, so a blank note leaves
                // no gap.
                if (route.description != null && !route.description.isEmpty()) {
                    noteView.setVisibility(View.VISIBLE);
                    noteView.setText(route.description);
                } else {
                    noteView.setVisibility(View.GONE);
                }
            }


            if (dataPlot != null) {
                if (route.elevationProfile != null) {
                    // A fresh ElevationChart is built on every call, bound to the route's profile
                    // and installed as the plot's first subplot. The bottom axis is set to
                    // non-time values, which pairs with the DistanceLabelFormatter set in
                    // onCreateView.
                    DataSeries dataSeries = new ElevationChart(activity);

                    dataSeries.clearData();
                    dataSeries.bindSeriesData(route.elevationProfile);

                    dataPlot.setVisibility(View.VISIBLE);
                    dataPlot.setFirstSubplot(dataSeries);
                    dataPlot.setBottomAxisTimeBase(false);
                    dataPlot.setBottomAxisNetto(true);
                    dataPlot.invalidate();
                } else {
                    // A route without an elevation profile hides the plot entirely.
                    dataPlot.setVisibility(View.GONE);
                }
            }
        } else {
            // With no route, the card is hidden and both ways of picking a file are shown.
            cardView.setVisibility(View.GONE);
            pickFileView.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View v) {
        // Buttons are told apart by view id; each was given this listener in onCreateView.
        if (v.getId() == R.id.route_map_find_route) {
            openFilePicker();
        } else if (v.getId() == R.id.route_pick_file) {
            // Clears the shared route before opening the picker for a replacement.
            routeViewModel.publishRoute(null);
            openFilePicker();
        } else if (v.getId() == R.id.route_delete) {
            routeViewModel.publishRoute(null);
        } else if (v.getId() == R.id.route_move) {
            moveCameraToBounds(true);
        } else if (v.getId() == R.id.close_map_btn) {
            // getActivity can be null once the fragment is detached, so finish is called only on a
            // live host.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // Converts dp to pixels: at density 3.0 the line is 9 px wide and the padding is 72 px.
        lineWidth = 3 * activity.getResources().getDisplayMetrics().density;
        boundsPadding = (int) (24 * activity.getResources().getDisplayMetrics().density);

        // The MapView belongs to the fragment, not to a view. It is created once here, added to
        // each new layout in onCreateView and removed in onDestroyView, because a view can have
        // only one parent.
        mapView = new MapView(getActivity());
        mapView.onCreate(null);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        routeViewModel = ActivityTracker.getInstance(activity.getApplicationContext()).routeRepository;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_route, container, false);

        cardView = view.findViewById(R.id.route_legend);
        mapContainer = view.findViewById(R.id.previewMapView);
        mapContainer.addView(mapView);
        // Readiness is reset before getMapAsync, so nothing is drawn on the map until onMapReady
        // and the load callback have run for this view.
        mapReady = false;
        mapView.getMapAsync(this);
        titleView = view.findViewById(R.id.route_name);
        noteView = view.findViewById(R.id.route_notes);
        subtitleView = view.findViewById(R.id.route_sub_name);
        dataPlot = view.findViewById(R.id.thumbnailPlot);
        // Formats the elevation plot's horizontal axis as distance.
        dataPlot.setBottomAxisLabelFormatter(new DistanceLabelFormatter(activity));

        final Button deleteButton = view.findViewById(R.id.route_delete);
        deleteButton.setOnClickListener(this);

        final ImageView moveButton = view.findViewById(R.id.route_move);
        moveButton.setOnClickListener(this);

        pickFileView = view.findViewById(R.id.route_pick_file);
        pickFileView.setOnClickListener(this);

        openButton = view.findViewById(R.id.route_map_find_route);
        openButton.setOnClickListener(this);

        progressBar = view.findViewById(R.id.route_progress_loading);
        final Button closeButton = view.findViewById(R.id.close_map_btn);
        closeButton.setOnClickListener(this);

        // The view (not the fragment) owns this observer, so each new view receives the current
        // route once it is started, after the views that showRoute uses have been set.
        routeViewModel.routeLiveData.observe(getViewLifecycleOwner(), route -> {
            // The field must be stored before showRoute runs, since showRoute reads the field and
            // not the lambda argument.
            this.route = route;
            showRoute();
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the MapView created in onCreate; this is done here and not in onDestroyView because
        // the same MapView is reused across views.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the shared MapView from the old layout so the next onCreateView can add it
        // again without a view-already-has-parent error.
        mapContainer.removeView(mapView);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Each fragment lifecycle callback is forwarded to the MapView, as the Maps SDK requires;
        // the null checks cover calls made before onCreate has built it.
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stores the map but leaves mapReady false, so this method draws nothing itself; the
        // map-loaded callback is registered last.
        this.googleMap = googleMap;
        mapReady = false;

        // Check night mode
        try {
            final FragmentActivity activity = getActivity();

            if (activity != null) {
                boolean success;

                // The style file follows the night-mode setting at the moment the map becomes
                // ready.
                if (AppUtils.isNightMode(activity)) {
                    success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_dark));
                } else {
                    success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_light));
                }

                // setMapStyle returns false when the style JSON cannot be parsed, and the map then
                // keeps its default style.
                if (!success && DEBUG_LOG) {
                    Log.e("RouteFragment", "Style parsing failed.");
                }
            }

        } catch (final Resources.NotFoundException e) {
            if (DEBUG_LOG) {
                Log.e("RouteFragment", "Can't find style. Error: ", e);
            }
        }

        // Turns off indoor floor plans and zoom buttons and uses the normal map type.
        googleMap.setIndoorEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMapLoadedCallback(new CallbackAdapter(this));
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // As with the other forwarded calls, dropping this one would leave the MapView out of step
        // with the fragment.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mapView != null) {
            mapView.onStop();
        }
    }

}
