/*
 * Builds one setup page that lists the permissions the app still needs (location, Bluetooth,
 * notifications and exact-alarm reminders) and lets the user grant each one. onCreate decides
 * which entries to show and keeps them in mSetupPermissions. onViewCreated gives each entry its
 * own SetupPermissionsView row. Every onResume re-checks the system state through updatePermission
 * and redraws the rows, so a permission granted in a system prompt or settings screen shows as
 * done on return. Each row's button either asks for the permission at runtime through the
 * launchers registered at construction or opens a settings screen, and the host's next button is
 * accepted only once allConfigured reports every entry granted.
 */
package com.mivatec.fragments.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import java.util.ArrayList;
import java.util.Map;

import app.workout2.PermissionUtils;

public class SetupPermissionsFragment extends Fragment implements View.OnClickListener, SetupFragmentInterface {
    private static final String TAG = "SetupPermissionsFragment";
    private static final boolean DEBUG = false;
    /**
     * Bundle key under which onSaveInstanceState stores mSetupPermissions and from which onCreate
     * reads them back on a restore.
     */
    private static final String PERMISSION_ARRAY_KEY = "PERMISSION_ARRAY_KEY";

    private int mCurrentPage;
    /**
     * Either the parent fragment or the host activity, chosen in onAttach; onDestroy sets it back
     * to null, which is why onViewCreated checks it before use.
     */
    private SetupActivityCallback mSetupActivityCallback;
    /**
     * Set in onCreateView; onViewCreated appends one row view per entry to it.
     */
    private LinearLayout mItemsContainer;
    /**
     * One entry per permission row, in the order built in onCreate. It stays null if a restored
     * bundle holds no array under PERMISSION_ARRAY_KEY, and allConfigured, onViewCreated and
     * updateUI all treat null as having no rows.
     */
    private SetupPermission[] mSetupPermissions;

    /**
     * Both launchers are created in field initializers, so they are registered while the fragment
     * is constructed, before it is started, as the Activity Result API requires. Their static
     * result handlers do not touch the rows; the rows are refreshed by updateUI in onResume, which
     * runs again once the system permission prompt closes.
     */
    final ActivityResultLauncher<String> mRequestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            SetupPermissionsFragment::onSinglePermissionResult);
    /**
     * Takes an array of permission names so several can be asked for in one system prompt; used by
     * the Bluetooth row.
     */
    final ActivityResultLauncher<String[]> mRequestMultiblePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            SetupPermissionsFragment::onMultiplePermissionsResult);

    public SetupPermissionsFragment() {
        // Required empty public constructor
    }

    /**
     * Puts currentPage into the arguments bundle, which the framework keeps when it re-creates the
     * fragment through the empty constructor; onCreate reads it back with 0 as the default.
     */
    public static SetupPermissionsFragment newInstance(Integer currentPage) {
        SetupPermissionsFragment fragment = new SetupPermissionsFragment();
        Bundle args = new Bundle();
        args.putInt("currentPage", currentPage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false at the first entry whose isConfigured is false. A null or empty array yields
     * true, so a page with nothing missing lets the user go on.
     */
    private boolean allConfigured() {
        if (mSetupPermissions != null) {
            for (SetupPermission setupPermission : mSetupPermissions) {
                if (!setupPermission.isConfigured) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A parent fragment, when present, takes the callback role ahead of the context; a
            // failed cast in either branch is rethrown as a ClassCastException with a message
            // naming the context.
            if(getParentFragment() != null) {
                mSetupActivityCallback = (SetupActivityCallback) getParentFragment();
            }
            else {
                mSetupActivityCallback = (SetupActivityCallback) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SetupActivityCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start builds the entry list from the live permission state. A restore takes the
        // saved entries instead, so the set of rows chosen on first creation stays fixed for the
        // life of the page.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                mCurrentPage = getArguments().getInt("currentPage", 0);
            }
            FragmentActivity activity = getActivity();
            ArrayList<SetupPermission> setupPermissions = new ArrayList<>();

            // Only the branch for a missing permission adds its entry to setupPermissions; the
            // object built in the granted branch is never added, so the page lists just what was
            // missing when it was first created. The three blocks below follow the same pattern.
            if (PermissionUtils.hasLocationPermissions(activity)) {
                SetupPermission setupPermission = new SetupPermission();
                setupPermission.isConfigured = true;
                setupPermission.type = 4;
            }
            else {
                // showRationale is true if the system asks for a rationale for coarse location or,
                // failing that, for fine location. The location entry gets no title or description
                // here; updatePermission fills them in on the first onResume.
                boolean showRationale = false;
                SetupPermission setupPermission = new SetupPermission();
                setupPermission.isConfigured = false;
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if(!showRationale) {
                    showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if(showRationale) {
                    setupPermission.showRationaleFinal = true;
                    setupPermission.type = 4;
                }
                else {
                    setupPermission.showRationaleFinal = false;
                    setupPermission.type = 4;
                }
                setupPermissions.add(setupPermission);
            }

            // The Bluetooth entry is considered only when hasSavedChannelDesc is true. Its title
            // uses the API 31 string on S and newer.
            if(PermissionUtils.hasSavedChannelDesc(activity)) {
                if (PermissionUtils.hasBluetoothPermissions(activity)) {
                    SetupPermission setupPermission = new SetupPermission();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setupPermission.title = activity.getString(R.string.gdpr_ble_title_api31);
                        setupPermission.description = activity.getString(R.string.permission_required) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_ble);
                    } else {
                        setupPermission.title = activity.getString(R.string.gdpr_ble_title);
                        setupPermission.description = activity.getString(R.string.permission_required) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_ble);
                    }
                    setupPermission.isConfigured = true;
                    setupPermission.showRationaleFinal = true;
                    setupPermission.type = 3;
                } else {
                    SetupPermission setupPermission = new SetupPermission();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setupPermission.title = activity.getString(R.string.gdpr_ble_title_api31);
                    }
                    else {
                        setupPermission.title = activity.getString(R.string.gdpr_ble_title);
                    }
                    setupPermission.isConfigured = false;
                    boolean showRationale = false;
                    // Same two-step rationale check as for location, first BLUETOOTH_CONNECT and
                    // then BLUETOOTH_SCAN. With a rationale the description uses permission_allow,
                    // without one it uses permission_request.
                    showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.BLUETOOTH_CONNECT);
                    if(!showRationale) {
                        showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.BLUETOOTH_SCAN);
                    }
                    if(showRationale) {
                        setupPermission.description = activity.getString(R.string.permission_required) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_ble);
                        setupPermission.showRationaleFinal = true;
                    }
                    else {
                        setupPermission.description = activity.getString(R.string.permission_required) + " " + activity.getString(R.string.permission_request) + " " + activity.getString(R.string.permission_ble);
                        setupPermission.showRationaleFinal = false;
                    }
                    setupPermission.type = 3;
                    setupPermissions.add(setupPermission);
                }
            }

            // showRationaleFinal is true in both notification branches, so the row view always
            // shows the settings label on this button.
            if (PermissionUtils.areNotificationsFullyEnabled(activity)) {
                SetupPermission setupPermission = new SetupPermission();
                setupPermission.title = activity.getString(R.string.gdpr_notification_title);
                setupPermission.description = activity.getString(R.string.permission_name_prefix) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.gdpr_notification_name);
                setupPermission.isConfigured = true;
                setupPermission.showRationaleFinal = true;
                setupPermission.type = 2;
            }
            else {
                SetupPermission setupPermission = new SetupPermission();
                setupPermission.title = activity.getString(R.string.gdpr_notification_title);
                setupPermission.description = activity.getString(R.string.permission_name_prefix) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.gdpr_notification_name);
                setupPermission.isConfigured = false;
                setupPermission.showRationaleFinal = true;
                setupPermission.type = 2;
                setupPermissions.add(setupPermission);
            }

            // A reminder entry is considered only when isPrefEnabled is true, and it is added only
            // while exact alarms cannot yet be scheduled.
            if (PermissionUtils.isPrefEnabled(activity)) {
                if (PermissionUtils.canScheduleExactAlarm(activity)) {
                    SetupPermission setupPermission = new SetupPermission();
                    setupPermission.title = activity.getString(R.string.label_reminder);
                    setupPermission.description = activity.getString(R.string.permission_reminder) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_alarms);
                    setupPermission.isConfigured = true;
                    setupPermission.showRationaleFinal = true;
                    setupPermission.type = 1;
                } else {
                    SetupPermission setupPermission = new SetupPermission();
                    setupPermission.title = activity.getString(R.string.label_reminder);
                    setupPermission.description = activity.getString(R.string.permission_reminder) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_alarms);
                    setupPermission.isConfigured = false;
                    setupPermission.showRationaleFinal = true;
                    setupPermission.type = 1;
                    setupPermissions.add(setupPermission);
                }
            }
            // Entry order, and so row order top to bottom: location, Bluetooth, notifications,
            // reminder, each present only if it was added above.
            mSetupPermissions = setupPermissions.toArray(new SetupPermission[setupPermissions.size()]);
        }
        else {
            // Items that are not SetupPermission instances are skipped rather than failing a cast.
            Parcelable[] parcelables = savedInstanceState.getParcelableArray(PERMISSION_ARRAY_KEY);
            if (parcelables != null) {
                ArrayList<SetupPermission> setupPermissions = new ArrayList<>();
                for(Parcelable parcelable : parcelables) {
                    if (parcelable instanceof SetupPermission) {
                        setupPermissions.add((SetupPermission) parcelable);
                    }
                }
                mSetupPermissions = setupPermissions.toArray(new SetupPermission[setupPermissions.size()]);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setup_permission, container, false);
        mItemsContainer = view.findViewById(R.id.container_items);
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to the parent fragment or activity once the fragment is destroyed.
        mSetupActivityCallback = null;
    }

    @Override
    public boolean onNextButtonClickListener() {
        boolean isNextAllowed = allConfigured();
        if (!isNextAllowed) {
            showMessageOK(getContext(), getString(R.string.permission_allow_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        return isNextAllowed;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every row on each resume. onResume runs after onViewCreated, so each entry
        // already has its row view by then.
        updateUI();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // If mSetupPermissions is null this stores null, which onCreate's restore branch reads
        // back as null, leaving the list unset.
        outState.putParcelableArray(PERMISSION_ARRAY_KEY, mSetupPermissions);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mSetupActivityCallback != null) {
            // The host's toolbar title and button text are set for this page only when a callback
            // host is attached.
            mSetupActivityCallback.setToolbarTitle(getString(R.string.permissions_label_setup) + " - " + getString(R.string.label_step_number));
            mSetupActivityCallback.setButtonText(getString(R.string.label_allow_button));
        }
        if (mSetupPermissions != null) {
            for (SetupPermission setupPermission : mSetupPermissions) {
                // New row views are made on every view creation, including after a restore,
                // replacing any view reference the entry held before. Each row first shows the
                // entry's fields as they stand, and onResume then brings them up to date.
                setupPermission.setupPermissionView = new SetupPermissionsView(getContext());
                setupPermission.setupPermissionView.setSetupPermission(setupPermission);
                mItemsContainer.addView(setupPermission.setupPermissionView);
            }
        }
    }

    /**
     * Re-reads the live system state for one entry by its type code and rewrites its title,
     * description, flags and button listener in place; updateUI does the redraw. Nothing changes
     * when there is no activity, for an unknown type code, or, for types 1 and 3, when
     * isPrefEnabled or hasSavedChannelDesc is false, so the entry keeps its old fields.
     */
    public void updatePermission(SetupPermission setupPermission) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            switch (setupPermission.type) {
                // alarm
                case 1:
                    if (PermissionUtils.isPrefEnabled(activity)) {
                        if (PermissionUtils.canScheduleExactAlarm(activity)) {
                            setupPermission.title = activity.getString(R.string.label_reminder);
                            setupPermission.description = activity.getString(R.string.permission_reminder) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_alarms);
                            setupPermission.isConfigured = true;
                            setupPermission.showRationaleFinal = true;
                            // A null listener is used for a granted row, whose button the row view
                            // hides.
                            setupPermission.onClickListener = null;
                        }
                        else {
                            setupPermission.title = activity.getString(R.string.label_reminder);
                            setupPermission.description = activity.getString(R.string.permission_reminder) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_alarms);
                            setupPermission.isConfigured = false;
                            setupPermission.showRationaleFinal = true;
                            // The exact-alarm permission is not granted yet, so the button opens
                            // the app-details settings screen.
                            setupPermission.onClickListener = mAppDetailsSettingsListener;
                        }
                    }
                    break;
                // notifications
                case 2:
                    if (PermissionUtils.areNotificationsFullyEnabled(activity)) {
                        setupPermission.title = activity.getString(R.string.gdpr_notification_title);
                        setupPermission.description = activity.getString(R.string.permission_name_prefix) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.gdpr_notification_name);
                        setupPermission.isConfigured = true;
                        // showRationaleFinal is left as it was, which is true from onCreate.
                        setupPermission.onClickListener = null;
                    }
                    else {
                        setupPermission.title = activity.getString(R.string.gdpr_notification_title);
                        setupPermission.description = activity.getString(R.string.permission_name_prefix) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.gdpr_notification_name);
                        setupPermission.isConfigured = false;
                        setupPermission.showRationaleFinal = true;
                        // The button opens the notification settings screen.
                        setupPermission.onClickListener = mNotificationSettingsListener;
                    }
                    break;
                // bluetooth
                case 3:
                    if (PermissionUtils.hasSavedChannelDesc(activity)) {
                        if (PermissionUtils.hasBluetoothPermissions(activity)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                setupPermission.title = activity.getString(R.string.gdpr_ble_title_api31);
                                setupPermission.description = activity.getString(R.string.permission_required) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_ble);
                            } else {
                                setupPermission.title = activity.getString(R.string.gdpr_ble_title);
                                setupPermission.description = activity.getString(R.string.permission_required) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_ble);
                            }
                            setupPermission.isConfigured = true;
                            setupPermission.showRationaleFinal = true;
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                setupPermission.title = activity.getString(R.string.gdpr_ble_title_api31);
                            }
                            else {
                                setupPermission.title = activity.getString(R.string.gdpr_ble_title);
                            }
                            setupPermission.isConfigured = false;
                            boolean showRationale = false;
                            // Same rationale check as in onCreate. With a rationale the button
                            // opens app-details settings; without one it asks for BLUETOOTH_SCAN
                            // and BLUETOOTH_CONNECT at runtime.
                            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.BLUETOOTH_CONNECT);
                            if(!showRationale) {
                                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.BLUETOOTH_SCAN);
                            }
                            if(showRationale) {
                                setupPermission.description = activity.getString(R.string.permission_required) + " " + activity.getString(R.string.permission_allow) + " " + activity.getString(R.string.permission_ble);
                                setupPermission.showRationaleFinal = true;
                                setupPermission.onClickListener = mAppDetailsSettingsListener;
                            }
                            else {
                                setupPermission.description = activity.getString(R.string.permission_required) + " " + activity.getString(R.string.permission_request) + " " + activity.getString(R.string.permission_ble);
                                setupPermission.showRationaleFinal = false;
                                setupPermission.onClickListener = mRequestBluetoothPermissionOnClickListener;
                            }

                        }
                    }
                    break;
                // location
                case 4:
                    // Title and description are reassigned from the base strings on every call
                    // before the appends below, so repeated onResume calls never pile up text.
                    // Example: on an API 29 device with location denied and a rationale shown, the
                    // description becomes location_permissions_explanation_pre31 + " " +
                    // permission_allow + " " + location_background_api30.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                        setupPermission.title = activity.getString(R.string.location_permissions_label_pre31);
                        setupPermission.description = activity.getString(R.string.location_permissions_explanation_pre31);
                    }
                    else {
                        setupPermission.title = activity.getString(R.string.location_permissions_label_api31);
                        setupPermission.description = activity.getString(R.string.location_permissions_explanation_api31);
                    }
                    // In the granted branch the description still gets a suffix that depends on
                    // the rationale, but the row ends up configured with no listener.
                    if (PermissionUtils.hasLocationPermissions(activity)) {
                        boolean showRationale = false;
                        showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                        if(!showRationale) {
                            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
                        }

                        if(showRationale) {
                            setupPermission.description += " " + activity.getString(R.string.permission_allow);
                            // The suffix is chosen by release: up to P (API 28), then up to R (API
                            // 30), then S and newer.
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                setupPermission.description += " " + activity.getString(R.string.location_background);
                            }
                            else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                                setupPermission.description += " " + activity.getString(R.string.location_background_api30);
                            }
                            else {
                                setupPermission.description += " " + activity.getString(R.string.fine_api31);
                            }
                            setupPermission.showRationaleFinal = true;
                        }
                        else {
                            setupPermission.description += " " + activity.getString(R.string.permission_request);
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                                setupPermission.description += " " + activity.getString(2131952186);
                            }
                            else {
                                setupPermission.description += " " + activity.getString(R.string.fine_api31);
                            }
                            setupPermission.showRationaleFinal = false;
                        }

                        setupPermission.isConfigured = true;
                        setupPermission.type = 4;
                        setupPermission.onClickListener = null;
                    }
                    else {
                        setupPermission.isConfigured = false;
                        boolean showRationale = false;
                        showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                        if(!showRationale) {
                            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
                        }

                        // With a rationale the button opens app-details settings. Without one it
                        // asks for ACCESS_FINE_LOCATION at runtime through
                        // mRequestFineLocationPermissionOnClickListener.
                        if(showRationale) {
                            setupPermission.description += " " + activity.getString(R.string.permission_allow);
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                setupPermission.description += " " + activity.getString(R.string.location_background);
                            }
                            else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                                setupPermission.description += " " + activity.getString(R.string.location_background_api30);
                            }
                            else {
                                // On S and newer this branch appends allocated_api31, while the
                                // granted branch and the no-rationale case append fine_api31.
                                setupPermission.description += " " + activity.getString(R.string.allocated_api31);
                            }
                            setupPermission.showRationaleFinal = true;
                            setupPermission.onClickListener = mAppDetailsSettingsListener;
                        }
                        else {
                            setupPermission.description += " " + activity.getString(R.string.permission_request);
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                                setupPermission.description += " " + activity.getString(2131952186);
                            }
                            else {
                                setupPermission.description += " " + activity.getString(R.string.fine_api31);
                            }
                            setupPermission.showRationaleFinal = false;
                            setupPermission.onClickListener = mRequestFineLocationPermissionOnClickListener;
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Applies updatePermission to each entry and pushes the result into its row view. It relies on
     * onViewCreated having set setupPermissionView for every entry first.
     */
    public void updateUI() {
        if (mSetupPermissions != null) {
            for (SetupPermission setupPermission : mSetupPermissions) {
                updatePermission(setupPermission);
                setupPermission.setupPermissionView.setSetupPermission(setupPermission);
            }
        }
    }

    private void startMainActivity() {
        Intent mainActivityIntent = new Intent(getContext(), MainActivity.class);
        startActivity(mainActivityIntent);
        Activity activity = getActivity();
        if(activity != null) {
            activity.finish();
        }
    }

    /**
     * Passes this fragment to the static requestFineLocation, which launches the single-permission
     * launcher.
     */
    private final View.OnClickListener mRequestFineLocationPermissionOnClickListener =
        view -> requestFineLocation(this, view);

    /** The location row's click: asks the system for ACCESS_FINE_LOCATION. */
    public static void requestFineLocation(SetupPermissionsFragment fragment, View view) {
        fragment.mRequestPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Asks for both Bluetooth permissions in one system prompt through the multiple-permission
     * launcher.
     */
    private final View.OnClickListener mRequestBluetoothPermissionOnClickListener = view ->
            mRequestMultiblePermissionLauncher.launch(new String[] {
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT
            });

    /**
     * The positive button runs okListener and the negative button finishes the host activity, so
     * refusing here leaves the setup flow altogether.
     */
    private void showMessageOK(Context context, String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.label_allow_button), okListener)
        .setNegativeButton(getString(2131951804), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               getActivity().finish();
            }
        })
        .create()
        .show();
    }

    /**
     * Listeners taken from PermissionUtils that updatePermission hands to rows: app-details
     * settings for the alarm row and for the Bluetooth and location rows when a rationale is
     * shown, and notification settings for the notification row.
     */
    private final View.OnClickListener mAppDetailsSettingsListener = new PermissionUtils.AppSettingsClickListener();
    private final View.OnClickListener mLocationSettingsListener = new PermissionUtils.LocationSettingsClickListener();
    private final View.OnClickListener mNotificationSettingsListener = new PermissionUtils.NotificationSettingsClickListener();


    @Override
    public void onClick(View view) {
        view.getId();
    }

    private static void onSinglePermissionResult(Boolean isGranted) {
        // the result is only unboxed, nothing else is done with it
        isGranted.booleanValue();
    }

    private static void onMultiplePermissionsResult(Map result) {
        // the result is only inspected, nothing else is done with it
        result.containsValue(Boolean.FALSE);
    }
}
