/*
 * Lets the user pick one Bluetooth device for a SpXBluetoothDevicePreference from a list that two
 * BleScanner instances fill. onCreate must run before binding, because it sets the context,
 * scanners and Handler that onBindDialogView and restartScan use. Binding decides from system
 * features, permission and adapter state whether a list is built at all. When it is, binding calls
 * saveDevice with empty strings for as long as the dialog is open, and starts a scan unless only
 * classic Bluetooth is present. Scan results reach the adapter through onDeviceFound, and row taps
 * toggle selectedDevice. onDialogClosed stops both scanners and writes back either the selection
 * or the device held on entry.
 */
package settings.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.AppHelpers;
import androidx.appcompat.widget.ScanStopOrSubscriptionsTask;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mivatec.R;
import com.mivatec.settings.SpXBluetoothDevicePreference;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import app.workout2.PermissionUtils;

import ble.BleScanner;
import ble.BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The dialog serves as the click listener for the filter and refresh rows, the item listener for
 * the device list and the scan listener for both scanners.
 */
public class BluetoothDevicePreferenceDialog extends PreferenceDialogFragmentCompat implements
        View.OnClickListener, AdapterView.OnItemClickListener, BleScanner.ScanListener {

    public static final int MODE_NONE = 0;
    private static final int MODE_UNAUTORIZED = 1;
    private static final int MODE_BONDED = 2;
    private static final int MODE_DISCOVERABLE = 3;

    /**
     * Starts unauthorized. onBindDialogView returns it to MODE_UNAUTORIZED whenever permission, a
     * missing adapter or manager, or a disabled adapter rules out listing devices.
     */
    public int connectionMode = MODE_UNAUTORIZED;

    public Context context;
    public TextView subtitleText;
    public TextView titleText;
    public CheckBox filterCheckBox;
    public TextView statusText;
    public ImageButton refreshButton;
    public ProgressBar scanProgress;
    public ListView deviceList;

    public DeviceListAdapter adapter;

    public ViewGroup filterRow;
    public ViewGroup refreshRow;
    public ViewGroup emptyView;

    public Handler handler;

    /**
     * Raw set of the BluetoothDeviceInfo objects reported with type 0 or 1 while showAllDevices is
     * on. setDevices copies it into the adapter, and it survives restartScan, which clears only
     * the adapter's map.
     */
    public final HashSet foundDevices = new HashSet();

    /**
     * Mirrors filterCheckBox. The adapter keeps its own showAllDevices copy, so onClick and
     * onBindDialogView update the field, the checkbox and the adapter together.
     */
    public boolean showAllDevices = false;

    /**
     * initialDevice is the device that was saved when the dialog opened, and it is restored on
     * cancel. selectedDevice is the current tap selection, null when nothing is chosen, and it is
     * saved on confirm.
     */
    public BluetoothDeviceInfo initialDevice;
    public BluetoothDeviceInfo selectedDevice;

    /**
     * Both scanners report to this dialog and share one handler. restartScan and stopScanning act
     * on both of them.
     */
    public BleScanner bleScanner;
    public BleScanner polarScanner;

    /* --------------------------------------------------
     * UI-State universell steuern
     * -------------------------------------------------- */
    private void setScanUiState(boolean scanning) {

        // While scanning, the filter and refresh rows lose their click listeners. The filter
        // cannot be toggled and a scan cannot be restarted until setScanUiState(false) puts the
        // listeners back.
        if (scanning) {
            // Während Scan
            scanProgress.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.INVISIBLE);

            statusText.setText(R.string.bt_bluetooth_status_scanning);
            statusText.setTextColor(context.getResources().getColor(R.color.dialog_text_disabled));
            subtitleText.setTextColor(context.getResources().getColor(R.color.dialog_text_disabled));

            filterCheckBox.setAlpha(0.5f);
            filterRow.setOnClickListener(null);
            refreshRow.setOnClickListener(null);

        } else {
            // Nach Scan
            scanProgress.setVisibility(View.INVISIBLE);
            refreshButton.setVisibility(View.VISIBLE);

            statusText.setOnClickListener(this);
            statusText.setText(R.string.dbt_bt_refresh_start);
            statusText.setTextColor(context.getResources().getColor(R.color.dialog_orange));
            subtitleText.setTextColor(context.getResources().getColor(R.color.dialog_orange));

            filterCheckBox.setAlpha(1.0f);
            filterRow.setOnClickListener(this);
            refreshRow.setOnClickListener(this);
        }
    }

    @Override
    public final View onCreateDialogView(Context context) {
        return super.onCreateDialogView(context);
    }

    /**
     * Setup of Dialog View
     *
     * @param view the content View of the dialog, if it is a
     *             custom View
     */
    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Captured before any mode check, so a cancel can restore the saved device even when
        // Bluetooth turns out to be unavailable.
        DialogPreference initialPref = this.getPreference();
        if (initialPref instanceof SpXBluetoothDevicePreference) {
            initialDevice = ((SpXBluetoothDevicePreference) initialPref).savedDevice;
        }

        subtitleText = view.findViewById(R.id.bt_subtitle);
        titleText = view.findViewById(R.id.bt_title);

        filterCheckBox = view.findViewById(R.id.bt_filter_checkbox);
        statusText = view.findViewById(R.id.bt_scan_label);
        refreshButton = view.findViewById(R.id.bt_refresh_button);
        scanProgress = view.findViewById(R.id.bt_scan_progress);

        /* --- List of devices --- */
        deviceList = view.findViewById(R.id.bt_device_list);
        deviceList.setOnItemClickListener(this);

        filterRow = view.findViewById(R.id.bt_filter_group);
        refreshRow = view.findViewById(R.id.bt_refresh_group);
        emptyView = view.findViewById(R.id.bt_empty_list);

        // The LE check runs second, so a device with both features ends in MODE_DISCOVERABLE.
        // MODE_BONDED remains only when classic Bluetooth is present without LE.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            connectionMode = MODE_BONDED;
        }
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            connectionMode = MODE_DISCOVERABLE;
        }

        if (connectionMode != MODE_UNAUTORIZED) {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            // Three failure checks run in order: permission, then a missing adapter or manager,
            // then a disabled adapter. Each one resets the mode, sets a title and hides the filter
            // and refresh rows, so no list adapter is created and no scan starts.
            if (!PermissionUtils.hasBluetoothPermissions(context)) {

                connectionMode = MODE_UNAUTORIZED;

                titleText.setText(R.string.bt_permission_unauthorized_title);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                titleText.setTextColor(ContextCompat.getColor(context, R.color.dialog_orange));
                titleText.setAlpha(1.0f);
                filterRow.setVisibility(View.GONE);
                refreshRow.setVisibility(View.GONE);

            } else if (bluetoothAdapter == null || bluetoothManager == null) {

                connectionMode = MODE_UNAUTORIZED;

                titleText.setText(R.string.bt_bluetooth_unavailable_title);

                filterRow.setVisibility(View.GONE);
                refreshRow.setVisibility(View.GONE);

            } else if (!bluetoothAdapter.isEnabled()) {

                connectionMode = MODE_UNAUTORIZED;

                titleText.setText(R.string.bt_bluetooth_unavailable_message);

                filterRow.setVisibility(View.GONE);
                refreshRow.setVisibility(View.GONE);

            } else {

                // Empties the persisted device while the dialog is open. onDialogClosed writes
                // back either the selection or initialDevice, so it must run for a saved device to
                // survive.
                DialogPreference pref = this.getPreference();
                if (pref instanceof SpXBluetoothDevicePreference) {
                    SpXBluetoothDevicePreference dbp = (SpXBluetoothDevicePreference) pref;
                    initialDevice = dbp.savedDevice;
                    dbp.saveDevice("", "", "");
                }

                BluetoothAdapter adapt = bluetoothManager.getAdapter();
                adapter = new DeviceListAdapter();

                // Shows the empty view only while the address map is empty. INVISIBLE keeps the
                // view's space in the layout.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public final void onChanged() {
                        super.onChanged();
                        if (adapter.devicesByAddress.size() > 0) {
                            emptyView.setVisibility(View.INVISIBLE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Seeds the adapter from foundDevices before the list is attached.
                adapter.setDevices(foundDevices);

                deviceList.setAdapter(adapter);

                // Classic-only mode lists all devices and hides the filter and refresh rows
                // without starting a scan, so the list holds only what setDevices indexed above.
                if (connectionMode == MODE_BONDED) {

                    filterCheckBox.setChecked(showAllDevices = true);
                    adapter.setShowAllDevices(true);
                    filterRow.setVisibility(View.GONE);
                    refreshRow.setVisibility(View.GONE);

                } else {
                    /* if the selected device is among the known devices,
                     * show all devices
                     */
                    boolean show = false;
                    // Show-all starts on when the saved device's address matches any entry already
                    // in foundDevices, ignoring case. Otherwise the filter starts off.
                    if (initialDevice != null && foundDevices != null) {
                        for (Object dev : foundDevices) {
                            if (((BluetoothDeviceInfo) dev).address.equalsIgnoreCase(initialDevice.address)) {
                                show = true;
                                break;
                            }
                        }
                    }
                    if (show) {
                        filterCheckBox.setChecked(showAllDevices = true);
                        adapter.setShowAllDevices(true);
                    } else {
                        showAllDevices = false;
                    }
                    // restartScan needs the adapter, so it runs only after the adapter is created
                    // and attached.
                    restartScan();
                }
            }
        } else {
            // Reached when the system reports neither Bluetooth feature.
            connectionMode = MODE_UNAUTORIZED;

            titleText.setText(R.string.bt_bluetooth_unavailable_title);

            filterRow.setVisibility(View.GONE);
            refreshRow.setVisibility(View.GONE);

        }

    }

    /**
     * Callback Method, when Dialog is closed
     * @param positiveResult true if the positive button was clicked
     */
    @Override
    public final void onDialogClosed(boolean positiveResult) {
        // Called on every close, including when binding never started a scan.
        stopScanning();
        DialogPreference pref = this.getPreference();
        if (pref instanceof SpXBluetoothDevicePreference) {
            SpXBluetoothDevicePreference dbp = (SpXBluetoothDevicePreference) pref;
            // Confirming with no selection saves empty strings, which clears the preference.
            // saveDevice runs before callChangeListener, and the listener's result is not used.
            if (positiveResult) {
                dbp.savedDevice = selectedDevice;
                if (selectedDevice != null) {
                    dbp.saveDevice(selectedDevice.getName(), selectedDevice.address, selectedDevice.providerName);
                } else {
                    dbp.saveDevice("", "", "");
                }
                dbp.callChangeListener(dbp.savedDevice);
                dbp.notifyChanged();
            } else {
                // Cancelling restores initialDevice, which undoes the empty save written during
                // binding.
                dbp.savedDevice = initialDevice;
                if (initialDevice != null) {
                    dbp.saveDevice(initialDevice.getName(), initialDevice.address, initialDevice.providerName);
                } else {
                    dbp.saveDevice("", "", "");
                }
                dbp.callChangeListener(dbp.savedDevice);
                dbp.notifyChanged();
            }
        }

    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // context is read here because binding, setScanUiState and the adapter's inflater all use
        // it.
        this.context = this.getContext();
        // Creates one scanner per provider name. Both are initialized and started again on each
        // restartScan.
        bleScanner = AppHelpers.createHeartRateProvider("AndroidBLE");
        polarScanner = AppHelpers.createHeartRateProvider("PolarWearLink");
        this.handler = new Handler();

    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tapped device comes from the ViewHolder tag that getView sets, not from the
        // position.
        Object tagObject = view.getTag();
        if (tagObject instanceof ViewHolder) {
            BluetoothDeviceInfo device = ((ViewHolder) tagObject).device;
            // Tapping the selected device again clears the selection. BluetoothDeviceInfo.equals
            // decides the match here, while getView highlights rows by address, ignoring case.
            // notifyDataSetChanged redraws the rows so the check mark moves.
            if (device.equals(selectedDevice)) {
                selectedDevice = null;
            } else {
                selectedDevice = device;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Callback when new Bluetooth Device are found during Scan
     * @param device the found device
     */
    @Override
    public final void onDeviceFound(BluetoothDeviceInfo device) {

        // Types 0 and 1 are kept only while show-all is on: they go into foundDevices, then
        // setDevices re-indexes them into the map. Types 2 to 4 go straight into the map and never
        // into devices, so setShowAllDevices(false) does not remove them. Other types are dropped.
        // Each address keeps its first reported entry.
        switch (device.type) {
            case 0:
            case 1:
                if (this.showAllDevices) {
                    if (!this.foundDevices.contains(device)) {
                        this.foundDevices.add(device);
                    }
                    adapter.setDevices(this.foundDevices);
                }
                break;
            case 2:
            case 3:
            case 4:
                if (!adapter.devicesByAddress.containsKey(device.address)) {
                    adapter.devicesByAddress.put(device.address, device);
                }
                break;
            default:
                break;
        }

        // Runs after every report, including dropped types.
        adapter.notifyDataSetChanged();

    }

    /**
     * The remaining scan callbacks do nothing. Only restartScan and stopScanning change the scan
     * UI state.
     */
    @Override
    public final void onScanStarted() {
    }

    @Override
    public final void onScanCleared() {
    }

    @Override
    public final void onScanFinished(boolean success) {
    }

    @Override
    public final void onScanError() {
    }

    /**
     * Both scanners are initialized with this dialog as their listener and then started. The map
     * is cleared and rebuilt from devices only when show-all is on.
     */
    public final void restartScan() {
        bleScanner.initialize(context, handler, this);
        bleScanner.startScan();
        polarScanner.initialize(context, handler, this);
        polarScanner.startScan();

        // Clearing also drops the type 2 to 4 entries, so they reappear only when the new scan
        // reports them again.
        adapter.devicesByAddress.clear();
        if (adapter.showAllDevices) {
            adapter.indexDevices();
        }
        adapter.notifyDataSetChanged();

        setScanUiState(true);

        // Posts a ScanStopOrSubscriptionsTask built with this dialog and 2, to run on the handler
        // 5000 ms later.
        handler.postDelayed(new ScanStopOrSubscriptionsTask(this, 2), 5000);

    }


    /**
     * Releases each scanner after stopping it. restartScan initializes them again before the next
     * start.
     */
    public final void stopScanning() {
        bleScanner.stopScan();
        bleScanner.release();
        polarScanner.stopScan();
        polarScanner.release();

        setScanUiState(false);
    }


    /**
     * Callback Switch/Detection of Click types
     * @param view - Touched View
     */
    @Override
    public final void onClick(View view) {
        // Only the filter and refresh rows are handled here. Clicks on any other view do nothing.
        switch (view.getId()) {
            case R.id.bt_filter_group:
                // Flips the field and the checkbox in one step and passes the new value to the
                // adapter. It then restarts the scan so the list is rebuilt under the new filter.
                filterCheckBox.setChecked(showAllDevices = !showAllDevices);
                adapter.setShowAllDevices(showAllDevices);
                this.restartScan();
                break;
            case R.id.bt_refresh_group:
                this.restartScan();
                break;
        }
    }

    /**
     * Helper Class to hold a List of found Devices
     */
    public final class DeviceListAdapter extends BaseAdapter {

        /**
         * devices holds the non-null entries of the last set given to setDevices.
         * devicesByAddress, keyed by address, is what the list actually shows.
         */
        public final ArrayList<BluetoothDeviceInfo> devices = new ArrayList();
        public final ArrayMap<String, BluetoothDeviceInfo> devicesByAddress = new ArrayMap<>();
        public final LayoutInflater inflater = LayoutInflater.from(context);
        public boolean showAllDevices;

        /**
         * A null set empties devices but leaves the map as it is.
         */
        public final void setDevices(HashSet<BluetoothDeviceInfo> incoming) {
            /* clear the adapter. Add all incoming devices which are not null to the adapter
             * and index the devices by address
             */
            devices.clear();
            if (incoming != null) {
                // add all devices which are not null
                for (BluetoothDeviceInfo device : incoming) {
                    if (device != null) {
                        devices.add(device);
                    }
                }
                indexDevices();
            }
        }

        /**
         * Adds each address only once and never replaces an existing entry, so a newer object with
         * the same address does not update its row. Keys are compared exactly, so the same address
         * in different case gives two rows.
         */
        public final void indexDevices() {
            // build the key value store
            String address;
            for (BluetoothDeviceInfo device : devices) {
                address = device.address;
                // if the address is not in the map yet, put it
                if (!devicesByAddress.containsKey(address)) {
                    devicesByAddress.put(address, device);

                }
            }
        }

        /**
         * @param allDevices all devices or not
         */
        public final void setShowAllDevices(boolean allDevices) {
            // Turning show-all off removes every map entry whose address is also in devices.
            // Entries that onDeviceFound put straight into the map stay.
            this.showAllDevices = allDevices;
            if (allDevices) {
                indexDevices();
            } else {
                // remove the known devices from the list
                for (BluetoothDeviceInfo device : devices) {
                    String address = device.address;
                    if (devicesByAddress.containsKey(address)) {
                        devicesByAddress.remove(address);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            // The count and the items come from the map, so an entry in devices that is not in the
            // map is not shown.
            return this.devicesByAddress.size();
        }

        @Override
        public final Object getItem(int position) {
            // Position indexes the ArrayMap's internal order, which follows key hashes rather than
            // discovery order, so rows can shift as devices are added.
            return this.devicesByAddress.valueAt(position);
        }

        @Override
        public final long getItemId(int position) {
            // The id is just the position, so ids are not stable across data changes.
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates and stores a holder only when no recycled row is passed in. holder.device
            // is rewritten on every call, so onItemClick sees the device now shown in the row.
            if (view == null) {
                view = this.inflater.inflate(R.layout.view_bluetooth_device_item, null);
                holder = new ViewHolder();
                holder.addressView = view.findViewById(R.id.bluetooth_device_address);
                holder.nameView = view.findViewById(R.id.bluetooth_device_name);
                holder.checkView = view.findViewById(R.id.bluetooth_device_check);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            BluetoothDeviceInfo device = (BluetoothDeviceInfo) this.getItem(position);
            holder.device = device;
            // A row is highlighted and checked only when a selection with a non-null address
            // matches this row's address, ignoring case.
            if (BluetoothDevicePreferenceDialog.this.selectedDevice != null && BluetoothDevicePreferenceDialog.this.selectedDevice.address != null && BluetoothDevicePreferenceDialog.this.selectedDevice.address.equalsIgnoreCase(device.address)) {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.dialog_text_hilite));
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.dialog_text_normal));
                holder.checkView.setVisibility(View.INVISIBLE);
            }
            int type = device.type;
            String name = device.getName();
            // A null or empty name shows the unknown-device string instead.
            if (name != null && name.length() > 0) {
                holder.nameView.setText(name);
            } else {
                holder.nameView.setText(context.getString(R.string.bluetooth_navbar_unknown_device));
            }
            holder.addressView.setText(device.address);
            return view;
        }

    }

    /**
     * "Struct" for reducing findViewById during List Iteration
     */
    public static final class ViewHolder {
        public TextView nameView;
        public TextView addressView;
        public ImageView checkView;
        /**
         * Lets onItemClick map a tapped row back to its device without going through the position.
         */
        public BluetoothDeviceInfo device;
    }


}
