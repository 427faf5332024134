/*
 * Lets the user pick a Bluetooth heart-rate device in a dialog and stores its address, description
 * and provider under the preference key and the key plus "_desc" and "_prov" in the default shared
 * preferences. Opening the dialog reads the stored values into savedDevice, clears the stored
 * selection, checks Bluetooth hardware and adapter state, builds the list adapter and usually
 * starts scans on two scanners. Scanner callbacks feed found devices into the adapter, whose
 * address-keyed map is what the list shows, and row taps toggle selectedDevice. Closing stops the
 * scans and writes back either the new pick or the remembered savedDevice, then refreshes the
 * summary. The Handler is created when the dialog view is bound, so scanning needs that bind to
 * have happened first.
 */
package com.mivatec.settings;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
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

import com.mivatec.R;

import java.util.ArrayList;
import java.util.HashSet;

import settings.dialog.BluetoothRefreshTask;

import collection.ArrayMap;

import ble.BluetoothDeviceInfo;
import ble.BleScanner;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothDevicePreferenceV2 extends DialogPreference implements View.OnClickListener, AdapterView.OnItemClickListener, BleScanner.ScanListener {
    private final static int BLUETOOTH_MODE_DISABLED = 1;
    public static final int initialValue = 0;
    public Context context;
    public TextView deviceCountText;
    public TextView messageText;
    public CheckBox checkBox;
    public TextView statusText;
    public ImageButton refreshButton;
    public ProgressBar progressBar;
    public ListView deviceList;
    public DeviceListAdapter adapter;
    /**
     * 1 (BLUETOOTH_MODE_DISABLED) means no usable Bluetooth or the adapter is off, 2 is set when
     * only classic Bluetooth is reported, and 3 when Bluetooth LE is reported; the bind and close
     * paths branch on it.
     */
    public int bluetoothMode;
    /**
     * Mirrors the checkbox; while true, devices of type 0 or 1 reported by the scanners are
     * collected and the adapter filter shows them.
     */
    public boolean allSelected;
    public ViewGroup toggleContainer;
    public ViewGroup scanContainer;
    public ViewGroup emptyContainer;
    public SharedPreferences preferences;
    public BluetoothDeviceInfo selectedDevice;
    /**
     * Raw set of BluetoothDeviceInfo that gains only type 0 or 1 devices, and only while
     * allSelected is true; startScan clears just the adapter's map, so entries here outlive each
     * scan and each opening of the dialog.
     */
    public final HashSet discoveredDevices = new HashSet<>();

    /**
     * Replaced on every dialog bind; startScan hands it to both scanners and posts the refresh
     * task on it, so startScan fails with a NullPointerException if called before any bind.
     */
    public Handler handler;
    /**
     * Rebuilt from the stored address and description on each bind and never null afterwards; it
     * is written back on close unless a new pick is accepted.
     */
    public BluetoothDeviceInfo savedDevice;
    private String savedProvider;
    /**
     * Both scanners come from AppHelpers.createHeartRateProvider by name and are reused across
     * scans, re-initialized in startScan and released in stopScan.
     */
    public BleScanner androidBleScanner;
    public BleScanner polarScanner;

    public BluetoothDevicePreferenceV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        allSelected = false;
        bluetoothMode = BLUETOOTH_MODE_DISABLED;
        // The mode stays disabled until onBindDialogView inspects the hardware.
        initPreferences(context);
    }

    public BluetoothDevicePreferenceV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        allSelected = false;
        bluetoothMode = BLUETOOTH_MODE_DISABLED;
        initPreferences(context);
    }

    /**
     * Uses the default shared preferences rather than the preference's own store, so saveDevice,
     * onBindView and onBindDialogView all read and write that file.
     */
    public final void initPreferences(Context context) {
        this.context = context;
        setDialogLayoutResource(R.layout.settings_dialog_bluetooth_device_v2);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        androidBleScanner = AppHelpers.createHeartRateProvider("AndroidBLE");
        polarScanner = AppHelpers.createHeartRateProvider("PolarWearLink");
    }

    /**
     * Starts both scans with this object as listener, then empties the visible map; with the
     * filter on, indexDevices puts the kept discoveredDevices straight back so those rows stay
     * listed while new service devices arrive.
     */
    public final void startScan() {
        androidBleScanner.initialize(context, handler, this);
        androidBleScanner.startScan();
        polarScanner.initialize(context, handler, this);
        polarScanner.startScan();
        adapter.deviceMap.clear();
        if (adapter.filterEnabled) {
            adapter.indexDevices();
        }
        adapter.notifyDataSetChanged();
        // Controls are dimmed and both containers lose their click listeners, so the filter toggle
        // and rescan cannot fire mid-scan; stopScan puts the listeners back.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        refreshButton.setVisibility(View.INVISIBLE);
        statusText.setText(R.string.settings_bluetooth_device_searching);
        statusText.setTextColor(context.getResources().getColor(R.color.Text_Gray));
        deviceCountText.setTextColor(context.getResources().getColor(R.color.Text_Gray));
        checkBox.setAlpha(0.5F);
        toggleContainer.setOnClickListener(null);
        scanContainer.setOnClickListener(null);
        // Posts a BluetoothRefreshTask on the handler 5000 ms after each scan start.
        handler.postDelayed(new BluetoothRefreshTask(this), 5000L);
    }

    /**
     * This callback and the cleared, error and finished callbacks leave the scanning UI as it is;
     * stopScan is what restores it.
     */
    @Override
    public final void onScanStarted() {
    }

    /**
     * Types 2, 3 and 4 go straight into the visible map, and the first device seen with a given
     * address keeps its row; types 0 and 1 are kept only while allSelected is true, added to
     * discoveredDevices and merged through setDevices. Other types are ignored, but the list is
     * still notified.
     */
    @Override
    public final void onDeviceFound(final BluetoothDeviceInfo newDevice) {
        switch (newDevice.type) {
            case 2:
            case 3:
            case 4:
                adapter.addServiceDevice(newDevice);
                break;
            case 0:
            case 1:
                if (allSelected) {
                    discoveredDevices.add(newDevice);
                    adapter.setDevices(discoveredDevices);
                }
                break;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onScanCleared() {
    }

    @Override
    public final void onScanError() {
    }

    @Override
    public final void onScanFinished(final boolean completed) {
    }

    /**
     * Called from onDialogClosed only when the mode is not disabled, since the adapter and views
     * are set up only on that path.
     */
    public final void stopScan() {
        androidBleScanner.stopScan();
        androidBleScanner.release();
        polarScanner.stopScan();
        polarScanner.release();
        progressBar.setVisibility(ProgressBar.INVISIBLE);
        refreshButton.setVisibility(ProgressBar.VISIBLE);
        statusText.setOnClickListener(this);
        statusText.setText(R.string.settings_bluetooth_device_touch_scan);
        statusText.setTextColor(context.getResources().getColor(R.color.Black_Text));
        deviceCountText.setTextColor(context.getResources().getColor(R.color.Black_Text));
        checkBox.setAlpha(1F);
        // Re-enabling these listeners is what lets onClick toggle the filter or rescan again.
        toggleContainer.setOnClickListener(this);
        scanContainer.setOnClickListener(this);
    }

    /**
     * Three cases: address and name both present store all three values as given; an address
     * without a name stores the address with empty description and provider; a null address stores
     * empty strings for all three. commit writes synchronously.
     */
    public final void saveDevice(String name, String deviceAddress, String provider) {
        SharedPreferences.Editor editor = preferences.edit();
        if ((deviceAddress != null) && (name != null)) {
            editor.putString(getKey(), deviceAddress);
            editor.putString(getKey() + "_desc", name);
            editor.putString(getKey() + "_prov", provider);
        } else if ((deviceAddress != null) && (name == null)) {
            editor.putString(getKey(), deviceAddress);
            editor.putString(getKey() + "_desc", "");
            editor.putString(getKey() + "_prov", "");
        } else {
            editor.putString(getKey(), "");
            editor.putString(getKey() + "_desc", "");
            editor.putString(getKey() + "_prov", "");
        }
        editor.commit();
    }

    /**
     * A null selection goes through saveDevice("", "", ""), which takes the first branch and
     * stores three empty strings.
     */
    public final void saveSelection(final BluetoothDeviceInfo selectedDevice) {
        if (selectedDevice != null) {
            saveDevice(selectedDevice.getDescription(), selectedDevice.address, selectedDevice.providerName);
        } else {
            saveDevice("", "", "");
        }
    }

    /**
     * Precedence is description, then address, then the "none" string; for example description ""
     * with address "AA:BB" shows "AA:BB", and both empty show "none".
     */
    public final void updateSummary(String description, String deviceAddress) {
        if ((deviceAddress != null) && (description != null)) {
            if (description.isEmpty()) {
                if (deviceAddress.isEmpty()) {
                    super.setSummary(R.string.settings_bluetooth_device_none);
                } else {
                    super.setSummary(deviceAddress);
                }
            } else {
                super.setSummary(description);
            }
        } else if ((deviceAddress != null) && (description == null)) {
            if (deviceAddress.isEmpty()) {
                super.setSummary(R.string.settings_bluetooth_device_none);
            } else {
                super.setSummary(deviceAddress);
            }
        } else {
            super.setSummary(R.string.settings_bluetooth_device_none);
        }
    }

    /**
     * Besides binding views, this remembers and clears the stored choice, decides the Bluetooth
     * mode and starts the first scan.
     */
    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        handler = new Handler();
        String deviceAddress_ = preferences.getString(getKey(), "");
        String deviceDescription_ = preferences.getString(getKey() + "_desc", "");
        savedProvider = preferences.getString(getKey() + "_prov", "");
        savedDevice = new BluetoothDeviceInfo("", deviceDescription_, deviceAddress_, -1);
        // The stored choice is emptied while the dialog is open; onDialogClosed writes back either
        // the accepted pick or savedDevice.
        saveSelection(null);

        deviceCountText = (TextView) view.findViewById(R.id.settings_bluetooth_device_list_count);
        messageText = (TextView) view.findViewById(R.id.settings_bluetooth_device_list_message);
        checkBox = (CheckBox) view.findViewById(R.id.settings_bluetooth_device_list_checkbox);
        statusText = (TextView) view.findViewById(R.id.settings_bluetooth_device_list_status);
        refreshButton = (ImageButton) view.findViewById(R.id.settings_bluetooth_device_refresh);
        progressBar = (ProgressBar) view.findViewById(R.id.settings_bluetooth_device_progress_bar);
        deviceList = (ListView) view.findViewById(R.id.settings_bluetooth_device_list);
        deviceList.setOnItemClickListener(this);
        toggleContainer = (ViewGroup) view.findViewById(R.id.settings_bluetooth_device_list_message_container);
        scanContainer = (ViewGroup) view.findViewById(R.id.settings_bluetooth_device_list_status_container);
        emptyContainer = (ViewGroup) view.findViewById(R.id.settings_bluetooth_device_empty_container);
        if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth")) {
            bluetoothMode = 2;
        }
        // Checked after the classic feature, so a device reporting both ends in mode 3.
        if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            bluetoothMode = 3;
        }
        // On this early return the adapter is never created, which is why onDialogClosed must not
        // call stopScan in this mode.
        if (bluetoothMode == BLUETOOTH_MODE_DISABLED) { // no Bluetooth hardware
            messageText.setText(R.string.settings_bluetooth_not_available);
            toggleContainer.setVisibility(View.GONE);
            scanContainer.setVisibility(View.GONE);
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
        if ((bluetoothAdapter != null) && (bluetoothManager != null)) {
            // Switching back to mode 1 makes onDialogClosed restore savedDevice without touching
            // scanners or the list.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothMode = BLUETOOTH_MODE_DISABLED; // if bt is disabled
                messageText.setText(R.string.settings_bluetooth_is_disabled);
                toggleContainer.setVisibility(View.GONE);
                scanContainer.setVisibility(View.GONE);
                return;
            }
            bluetoothManager.getAdapter();
            adapter = new DeviceListAdapter();
            // Shows the empty placeholder only while the list has no rows.
            DataSetObserver listener = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (adapter.deviceMap.size() > 0) {
                        emptyContainer.setVisibility(View.INVISIBLE);
                    } else {
                        emptyContainer.setVisibility(View.VISIBLE);
                    }
                }
            };
            adapter.registerDataSetObserver(listener);
            // Rows found during earlier openings appear at once, because setDevices indexes into
            // the map whatever the filter state.
            adapter.setDevices(discoveredDevices);
            deviceList.setAdapter(adapter);
            // Classic-only hardware forces the filter on, hides both toggles and starts no scan,
            // so the list shows only already discovered devices.
            if (bluetoothMode == 2) {
                allSelected = true;
                checkBox.setChecked(allSelected);
                adapter.setFilterEnabled(allSelected);
                toggleContainer.setVisibility(View.GONE);
                scanContainer.setVisibility(View.GONE);
            } else {
                // The checkbox starts on only if the saved address is among the discovered
                // devices, compared ignoring case; for example saved "aa:bb" matches a discovered
                // "AA:BB".
                allSelected = ((savedDevice != null) && (discoveredDevices != null) && (adapter.contains(savedDevice)));
                if (allSelected) {
                    checkBox.setChecked(allSelected);
                    adapter.setFilterEnabled(allSelected);
                }
                startScan();
            }
        } else {
            bluetoothMode = BLUETOOTH_MODE_DISABLED;
            messageText.setText(R.string.settings_bluetooth_not_available);
            toggleContainer.setVisibility(View.GONE);
            scanContainer.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * The summary comes from the stored values, which are empty while the dialog is open.
     */
    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        String deviceAddress = preferences.getString(getKey(), "");
        String deviceDescription = preferences.getString(getKey() + "_desc", "");
        updateSummary(deviceDescription, deviceAddress);
    }

    /**
     * The message container flips the filter and rescans; the status container only rescans. Both
     * listeners are attached only after stopScan.
     */
    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_bluetooth_device_list_message_container: {
                allSelected = !allSelected;
                checkBox.setChecked(allSelected);
                adapter.setFilterEnabled(allSelected);
                startScan();
                break;
            }
            case R.id.settings_bluetooth_device_list_status_container: {
                this.startScan();
                break;
            }
        }
    }

    /**
     * The flag is the dialog's positive result; the summary follows the same choice as the stored
     * value, and with this path savedDevice is set, so only a null selectedDevice reaches the
     * "none" summary.
     */
    @Override
    public final void onDialogClosed(boolean addedNewDevice) {
        if (bluetoothMode == BLUETOOTH_MODE_DISABLED) {
            saveDevice(savedDevice.getDescription(), savedDevice.address, savedProvider);
            final BluetoothDeviceInfo selected = savedDevice;
            if (selected != null) {
                updateSummary(selected.getDescription(), selected.address);
            } else {
                updateSummary("", "");
            }
        } else {
            // A cancel writes back the values remembered at bind time, undoing the clear done when
            // the dialog opened.
            stopScan();
            if (addedNewDevice) {
                saveSelection(selectedDevice);
            } else {
                saveDevice(savedDevice.getDescription(), savedDevice.address, savedProvider);
            }
            final BluetoothDeviceInfo selected = addedNewDevice ? this.selectedDevice : savedDevice;
            if (selected != null) {
                updateSummary(selected.getDescription(), selected.address);
            } else {
                updateSummary("", "");
            }
        }
        super.onDialogClosed(addedNewDevice);
    }

    /**
     * The device comes from the holder tag set in getView; tapping the row equal to the current
     * selection clears it, any other row selects it, and the notify redraws the highlight.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object holder = view.getTag();
        if ((holder != null) && (holder instanceof DeviceViewHolder)) {
            final BluetoothDeviceInfo item = ((DeviceViewHolder) holder).device;
            if (item.equals(selectedDevice)) {
                selectedDevice = null;
            } else {
                selectedDevice = item;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's views plus the device last bound to that row by getView.
     */
    public static final class DeviceViewHolder {
        public BluetoothDeviceInfo device;
        public ImageView iconView;
        public TextView nameText;
        public TextView addressText;
    }

    /**
     * Keeps two collections: devices, a copy of the discovered set, and deviceMap, keyed by
     * address, which alone decides the rows; the filter flag decides whether the copied devices
     * are merged into the map.
     */
    public final class DeviceListAdapter extends BaseAdapter {
        public final ArrayList<BluetoothDeviceInfo> devices;
        public final ArrayMap<String, BluetoothDeviceInfo> deviceMap;
        public final LayoutInflater inflater;
        public boolean filterEnabled;

        public DeviceListAdapter() {
            this.devices = new ArrayList<>();
            this.deviceMap = new ArrayMap<>();
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Service devices go only into the map, not into devices, so turning the filter off keeps
         * them unless a discovered device shares their address.
         */
        public final void addServiceDevice(final BluetoothDeviceInfo device) {
            if (!deviceMap.containsKey(device.address)) {
                deviceMap.put(device.address, device);
            }
        }

        /**
         * A null set leaves the list empty and the map untouched; otherwise non-null entries are
         * copied and indexed into the map.
         */
        public final void setDevices(final HashSet newDevices) {
            this.devices.clear();
            if (newDevices != null) {
                for (final BluetoothDeviceInfo newDevice : (HashSet<BluetoothDeviceInfo>) newDevices) {
                    if (newDevice != null) {
                        this.devices.add(newDevice);
                    }
                }
                indexDevices();
            }
        }

        /**
         * Adds only addresses missing from the map, so an existing row is never replaced by a
         * later device with the same address.
         */
        public final void indexDevices() {
            for (final BluetoothDeviceInfo device : devices) {
                if (!deviceMap.containsKey(device.address)) {
                    deviceMap.put(device.address, device);
                }
            }
        }

        /**
         * Searches only the copied devices list, not the visible map, and compares addresses
         * ignoring case.
         */
        public final boolean contains(final BluetoothDeviceInfo device) {
            if (device != null && devices != null) {
                for (final BluetoothDeviceInfo item : devices) {
                    if (item != null && item.address.equalsIgnoreCase(device.address)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Turning the filter off removes from the map every address found in devices, including a
         * service device stored under the same address.
         */
        public final void setFilterEnabled(boolean enabled) {
            this.filterEnabled = enabled;
            if (enabled) {
                indexDevices();
            } else {
                for (final BluetoothDeviceInfo device : devices) {
                    if (deviceMap.containsKey(device.address)) {
                        deviceMap.remove(device.address);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Row count, items and positions all come from the map, so row order is the map's order.
         */
        @Override
        public final int getCount() {
            return this.deviceMap.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.deviceMap.valueAt(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row's holder; the row is highlighted green with the icon shown when
         * its address matches the selection ignoring case, and a null or empty description falls
         * back to the unknown-device string.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder holder;
            View view;
            if (convertView == null) {
                view = this.inflater.inflate(R.layout.settings_list_item_bluetooth_device_v2, null);
                holder = new DeviceViewHolder();
                holder.addressText = view.findViewById(R.id.settings_bluetooth_list_item_address);
                holder.nameText = view.findViewById(R.id.settings_bluetooth_list_item_name);
                holder.iconView = view.findViewById(R.id.settings_bluetooth_list_item_icon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (DeviceViewHolder) convertView.getTag();
            }
            BluetoothDeviceInfo device = deviceMap.valueAt(position);
            holder.device = device;
            if ((selectedDevice != null) && (selectedDevice.address != null) && selectedDevice.address.equalsIgnoreCase(device.address)) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.Text_Green));
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.Text_White));
                holder.iconView.setVisibility(View.INVISIBLE);
            }
            final int deviceTypeId = device.type;
            final String deviceName = device.getDescription();
            if (deviceName != null && deviceName.length() > 0) {
                holder.nameText.setText(deviceName);
            } else {
                holder.nameText.setText(context.getString(R.string.settings_bluetooth_unknown_device));
            }
            holder.addressText.setText(device.address);
            return view;
        }
    }
}
