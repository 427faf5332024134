/*
 * Builds the settings screen from a preference XML and keeps its subscription, backup,
 * Bluetooth-permission and storage-folder entries in step with PremiumManager state and shared
 * preferences. onAttach saves the context and builds the broadcast receiver. onCreatePreferences
 * looks up preferences by key, attaches this fragment as click listener plus the summary
 * providers, then calls updatePreferences, which runs again on resume and on every billing status
 * callback. onStart registers the receiver, a content observer and a shared-preference listener,
 * and onStop removes all three. Clicks open the subscription dialog, start a backup login, launch
 * a folder picker whose result is stored under request codes 11 to 13, or ask for Bluetooth
 * permissions.
 */
package app.prefs;

import app.backup2.ProviderManager;
import base.ActionBarController;
import base.BaseActivity;
import app.billing.BillingManager;
import app.billing.DialogHelper;
import app.broadcast.CounterUpdateTask;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.SharedHelpers;
import app.broadcast.TrackingCallbacks;
import androidx.core.app.ActivityCompat;
import compat.ListNumericSummaryProvider;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import settings.dialog.BirthdateDialog;
import settings.dialog.BluetoothDevicePreferenceDialog;
import settings.dialog.ZalreTecDialog;
import settings.dialog.MaxHrDialog;
import settings.dialog.NumericPreferenceDialog;
import settings.dialog.SliderPreferenceDialog;
import host.SliderValueSummaryProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import androidx.activity.result.ActivityResultLauncher;
import app.tasks.CallbackAdapter;
import tasks.UiUpdateTask;
import app.tts.TtsManager;
import app.ui2.DialogActionListener;
import app.workout2.PermissionUtils;
import app.workout2.PremiumManager;
import app.workout2.UnitFormatter;
import app.sensor.model.WeatherData;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.MiscHelpers;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.Purchase;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.ProviderLoginAcivity;
import com.mivatec.services.backup.BackupWorker;
import com.mivatec.settings.SpXBluetoothDevicePreference;
import com.mivatec.settings.SpXZalreTecPreference;
import com.mivatec.settings.SpXDatePreference;
import com.mivatec.settings.SpXDisabledAppearanceCheckboxPreference;
import com.mivatec.settings.SpXDisabledAppearanceListPreference;
import com.mivatec.settings.SpXMaxHrPreference;
import com.mivatec.settings.SpXNumeric2Preference;
import com.mivatec.settings.SpXSliderPreference;

import java.util.ArrayList;


/*
  Settings fragment.
*/
 
public class SettingsFragment
    extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener,
               TrackingCallbacks,
               Preference.OnPreferenceClickListener,
               PremiumManager.StatusListener {

    /**
     * Registered as a field initializer, which runs while the fragment is being constructed;
     * AndroidX requires registerForActivityResult before the fragment is created. The result goes
     * to a PermissionResultListener holding this fragment. onPreferenceClick launches it from the
     * permissions checkbox when no rationale has to be shown first.
     */
    public final
        ActivityResultLauncher<String[]> scanPermissionLauncher =
        registerForActivityResult(new RequestMultiplePermissions(),
                                  new PermissionResultListener(this));

    /**
     * Second launcher for the same permission set, registered just as early, with its result going
     * to a CallbackAdapter instead. onPreferenceClick launches it from the device-id branch when
     * no rationale is due.
     */
    public final
        ActivityResultLauncher<String[]> connectPermissionLauncher =
        registerForActivityResult(new RequestMultiplePermissions(),
                                  new CallbackAdapter(this));

    /**
     * Both launchers request exactly these two entries. The rationale checks in onPreferenceClick
     * also test the older BLUETOOTH permission, which is not in this array, so a rationale for it
     * can lead to the dialog but never to a request for it.
     */
    public static final
        String[] BLUETOOTH_PERMISSIONS = {
                 Manifest.permission.BLUETOOTH_CONNECT,
                 Manifest.permission.BLUETOOTH_SCAN
            };

    /**
     * Each lookup is guarded before a listener or summary provider is attached. Only preferences
     * that later code touches are kept in fields; the rest exist here only long enough to get
     * their summary provider. The fields must all be set before the final updatePreferences call,
     * which reads most of them.
     */
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState,
                                    final String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Builds billing from the context field, which onAttach assigned earlier in the fragment
        // lifecycle. updatePreferences and every click branch read billing, so it must exist
        // before they run.
        billing = new PremiumManager(context);
        formatter = new UnitFormatter(getActivity());

        // updatePreferences calls setVisible on this category with no null check, so the XML must
        // define this key.
        subscriptionCategory = (PreferenceCategory) getPreferenceScreen()
               .findPreference(getString(R.string.key_subscription_category));
        subscriptionPreference = getPreferenceScreen()
                .findPreference(getString(R.string.key_subscription_status));
        if (subscriptionPreference != null) {
            subscriptionPreference.setOnPreferenceClickListener(this);
        }

        premiumPreference = (SpXDisabledAppearanceCheckboxPreference)
                               getPreferenceScreen()
            .findPreference(getString(R.string.key_premium_subscription));
        if (premiumPreference != null) {
            premiumPreference.setOnPreferenceClickListener(this);
        }
        trialPreference = (SpXDisabledAppearanceCheckboxPreference)
                                     getPreferenceScreen()
            .findPreference(getString(R.string.key_trial_subscription));
        if (trialPreference != null) {
            trialPreference.setOnPreferenceClickListener(this);
        }
        renewList = (SpXDisabledAppearanceListPreference)
                           getPreferenceScreen()
            .findPreference(getString(R.string.key_renew_premium));
        if (renewList != null) {
            renewList.setOnPreferenceClickListener(this);
        }
        backupPreference = (SpXDisabledAppearanceCheckboxPreference)
                                getPreferenceScreen()
            .findPreference(getString(R.string.key_backup));
        if (backupPreference != null) {
            backupPreference.setOnPreferenceClickListener(this);
        }
        autoBackupPreference = (SpXDisabledAppearanceCheckboxPreference)
                                  getPreferenceScreen()
            .findPreference(getString(R.string.key_autobackup));
        if (autoBackupPreference != null) {
            autoBackupPreference.setOnPreferenceClickListener(this);
        }
        bluetoothPreference = (SpXDisabledAppearanceCheckboxPreference)
                                  getPreferenceScreen()
            .findPreference(getString(R.string.key_penyo));
        // Gives the Bluetooth checkbox the shared DisabledCheckboxSummaryProvider built with mode
        // 0; zoneListener is the same class built with mode 1.
        if (bluetoothPreference != null) {
            bluetoothPreference.setOnPreferenceClickListener(this);
            bluetoothPreference.setSummaryProvider(disabledCheckboxListener);
        }
        final String dateKey = getResources()
            .getString(R.string.key_shared_dob);
        // The birthdate preference is a local. Once its provider is attached nothing else refers
        // to it. onDisplayPreferenceDialog finds it again by type when it is tapped.
        final SpXDatePreference datePreference = (SpXDatePreference)
                                                 getPreferenceScreen()
            .findPreference(dateKey);
        if (datePreference != null) {
            datePreference.setSummaryProvider(dateListener);
        }
        final String bodyKey = getResources()
            .getString(R.string.key_shared_weight);
        // Kept in a field because its summary provider is set again when the height unit key
        // changes and whenever DataObserver fires. Either call makes the summary redraw.
        zalreTecPreference = (SpXZalreTecPreference)
                                   getPreferenceScreen()
            .findPreference(bodyKey);
        if (zalreTecPreference != null) {
            zalreTecPreference.setSummaryProvider(bodyListener);
        }
        final String numericKey = getResources()
            .getString(R.string.key_shared_fat);
        // Kept in a field so onSharedPreferenceChanged can set its provider again when the weight
        // unit key changes. That makes the summary redraw.
        numericPreference = (SpXNumeric2Preference)
                               getPreferenceScreen()
            .findPreference(numericKey);
        if (numericPreference != null) {
            numericPreference.setSummaryProvider(numericListener);
        }
        final String listKey = getResources()
            .getString(R.string.key_shared_gender);
        final ListPreference listPreference = (ListPreference)
                                              getPreferenceScreen()
            .findPreference(listKey);
        if (listPreference != null) {
            listPreference.setSummaryProvider(listListener);
        }
        final String maxHrKey = getResources()
            .getString(R.string.key_shared_hr_max);
        final SpXMaxHrPreference maxHrPreference = (SpXMaxHrPreference)
                                                   getPreferenceScreen()
            .findPreference(maxHrKey);
        if (maxHrPreference != null) {
            maxHrPreference.setSummaryProvider(maxHrListener);
        }
        final String unitKey = getResources()
            .getString(R.string.key_unit);
        final ListPreference unitPreference = (ListPreference)
                                              getPreferenceScreen()
            .findPreference(unitKey);
        if (unitPreference != null) {
            unitPreference.setSummaryProvider(unitListener);
        }

        final String sliderKey = getResources()
            .getString(R.string.key_screensleep);
        final SpXSliderPreference sliderPreference = (SpXSliderPreference)
                                                 getPreferenceScreen()
            .findPreference(sliderKey);
        if (sliderPreference != null) {
            sliderPreference.setSummaryProvider(slider1Listener);
        }
        final String permissionKey = getResources()
            .getString(R.string.key_penyo_permissions);
        // Kept in a field because the click branch for this key unchecks it when permission is
        // absent.
        permissionCheck = (CheckBoxPreference)
                          getPreferenceScreen()
            .findPreference(permissionKey);
        if (permissionCheck != null) {
            permissionCheck.setOnPreferenceClickListener(this);
        }
        // Runs whether or not the lookup above found the checkbox, so the permissions key must
        // exist in the XML. Unchecking here makes the box follow the live grant state, not
        // whatever value was stored last.
        if (!PermissionUtils
            .hasBluetoothPermissions(context)) {
            permissionCheck.setChecked(false);
        }
        final String deviceKey = getResources()
            .getString(R.string.key_ant_device_id);
        devicePreference = (SpXBluetoothDevicePreference)
                           getPreferenceScreen()
            .findPreference(deviceKey);
        // Besides its summary provider, the device preference gets this fragment as its
        // changeListener field; onDisplayPreferenceDialog opens BluetoothDevicePreferenceDialog
        // for it.
        if (devicePreference != null) {
            devicePreference.setSummaryProvider(deviceListener);
            devicePreference.changeListener = this;
        }

        final String slider2Key = getResources()
            .getString(R.string.key_simulation_speed);
        final SpXSliderPreference slider2Preference =
            (SpXSliderPreference) getPreferenceScreen()
            .findPreference(slider2Key);
        if (slider2Preference != null) {
            slider2Preference.setSummaryProvider(slider2Listener);
        }

        final String zoneKey = getResources()
            .getString(R.string.key_heartratezone);
        final ListPreference zonePreference = (ListPreference)
                                              getPreferenceScreen()
            .findPreference(zoneKey);
        if (zonePreference != null) {
            zonePreference.setSummaryProvider(zoneListener);
        }

        final String sportKey = getResources()
            .getString(R.string.key_sport);
        final ListPreference sportPreference = (ListPreference)
                                               getPreferenceScreen()
            .findPreference(sportKey);
        if (sportPreference != null) {
            sportPreference.setSummaryProvider(sportListener);
        }

        final String slider3Key = getResources()
            .getString(R.string.key_sensor_descr);
        final SpXSliderPreference slider3Preference =
            (SpXSliderPreference) getPreferenceScreen()
            .findPreference(slider3Key);
        if (slider3Preference != null) {
            slider3Preference.setSummaryProvider(slider3Listener);
        }

        // All three folder preferences share one PathSummaryProvider (mode 0) and this fragment as
        // click listener. Their clicks launch the document-tree picker with request codes 11, 12
        // and 13, which onActivityResult maps back to these keys.
        folderPreference = getPreferenceScreen()
                .findPreference(getString(R.string.key_primarystoragevolume));
        if (folderPreference != null) {
            folderPreference.setOnPreferenceClickListener(this);
            folderPreference.setSummaryProvider(folderListener);
        }
        secondFolderPreference = getPreferenceScreen()
            .findPreference(getString(R.string.key_secondfolder));
        if (secondFolderPreference != null) {
            secondFolderPreference.setOnPreferenceClickListener(this);
            secondFolderPreference.setSummaryProvider(folderListener);
        }
        thirdFolderPreference = getPreferenceScreen()
            .findPreference(getString(R.string.key_thirdfolder));
        if (thirdFolderPreference != null) {
            thirdFolderPreference.setOnPreferenceClickListener(this);
            thirdFolderPreference.setSummaryProvider(folderListener);
        }

        final String intervalKey = getResources()
            .getString(R.string.key_intervalcue);
        final ListPreference intervalPreference = (ListPreference)
                                                  getPreferenceScreen()
            .findPreference(intervalKey);
        if (intervalPreference != null) {
            intervalPreference.setSummaryProvider(intervalListener);
        }

        final boolean ttsReady = TtsManager.ready;

        final String restoreKey = getResources()
            .getString(R.string.key_restore);
        restorePreference = (SpXDisabledAppearanceCheckboxPreference)
                                getPreferenceScreen()
            .findPreference(restoreKey);
        if (restorePreference != null) {
            restorePreference.setOnPreferenceClickListener(this);
        }

        final String sectionKey = getResources()
            .getString(R.string.key_shared_data_section);
        // Taken before the hidden-section check below may remove it from the screen. Keeping the
        // reference is what lets onResume add the same object back later.
        sectionPreference = getPreferenceScreen().findPreference(sectionKey);

        final String categoryKey = getResources()
            .getString(R.string.key_settings_category);
        dataCategory = (PreferenceCategory) getPreferenceScreen()
            .findPreference(categoryKey);
        // dataCategory is enabled and given a DeveloperUnlockPreference (mode 0) as click
        // listener; the same class with modes 1 and 2 serves as maxHrListener and listListener.
        if (dataCategory != null) {
            dataCategory.setEnabled(true);
            dataCategory.setOnPreferenceClickListener(new DeveloperUnlockPreference(this, 0));
        }
        // The section appears only if a true boolean is stored under its own key; with nothing
        // stored the default false removes it. dataCategory is dereferenced here unguarded, so the
        // settings category key must exist in the XML.
        if (!getPreferenceManager()
                .getSharedPreferences()
            .getBoolean(sectionKey, false)) {
            dataCategory.removePreference(sectionPreference);
        }

        final String notifyKey = getResources()
            .getString(R.string.key_notify);
        notifyPreference = (CheckBoxPreference)
                               getPreferenceScreen()
            .findPreference(notifyKey);

        getPreferenceScreen();

        // Opting in makes the framework call onCreateOptionsMenu, which clears the menu for this
        // screen.
        setHasOptionsMenu(true);

        // Placed last because updatePreferences reads billing and nearly every field assigned
        // above.
        updatePreferences();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        // Clearing first drops items the host activity put in the shared menu, so this screen
        // shows none of them.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning false reports the item as unhandled here, leaving it to the activity or other
        // fragments.
        return false;
    }

    @Override
    public void onResume() {
        // The hidden-section flag may have changed while another screen was in front, so
        // visibility is checked again on every resume. The findPreference check stops the same
        // preference from being added twice. Removal needs no check.
        super.onResume();

        final float scale = getResources()
                                .getDisplayMetrics().density;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).resetAppBarElevation();
        }

        final String key = getResources()
                                   .getString(R.string.key_shared_data_section);
        if (getPreferenceManager()
            .getSharedPreferences()
            .getBoolean(key, false)) {
            if (dataCategory.findPreference(key) == null) {
                dataCategory.addPreference(sectionPreference);
            }
        }
        else {
            dataCategory.removePreference(sectionPreference);
        }
        // The status listener is attached only between onResume and onPause, so onStatusChanged,
        // onTitleChanged and onRefresh reach updatePreferences only while the screen is in the
        // foreground. The updatePreferences call right after covers billing changes made while
        // paused.
        billing.attachListener(this);
        updatePreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        billing.detachListener();
    }

    @Override
    public void onDestroy() {
        // Clearing dataListener drops the receiver's reference to this fragment. onAttach builds a
        // new receiver on the next attach, so onStart never sees the null set here.
        super.onDestroy();
        broadcastHub.dataListener = null;
        broadcastHub = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The cast needs the host to be a BaseActivity or null; any other activity type throws a
        // ClassCastException here.
        final BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {

            if (activity instanceof MainActivity) {
                final float scale = activity.getResources()
                                        .getDisplayMetrics().density;
                ((MainActivity) activity).resetAppBarElevation();
            }
            final ActionBarController actionBar = activity.getActionBarController();
            if (actionBar != null) {
                actionBar.setTitle(R.string.lab_preferences);
            }
        }
        // The receiver is registered before the two requests go out so it is in place to catch
        // replies. A LocalBroadcastManager only delivers to receivers registered when the
        // broadcast is sent. Both requests are skipped if registration did not take.
        broadcastHub.register();

        if (broadcastHub.registered) {

            final Intent weatherIntent =
                new Intent("BC_REQUEST_WEATHER");
            LocalBroadcastManager.getInstance(broadcastHub.context).
                             sendBroadcast(weatherIntent);
        }
        if (broadcastHub.registered) {

            final Intent requestState =
                new Intent("BC_REQUEST_WEATHERSTATE");
            LocalBroadcastManager.getInstance(broadcastHub.context).sendBroadcast(requestState);
        }
        // A fresh observer is made on each start and watches this directory URI with
        // notifyForDescendants true, so a change to any row under it also fires onChange. onStop
        // unregisters it and nulls the field.
        final Uri uri = MatDbProvider.ZALRETEC_DIR_URI;
        contentObserver = new DataObserver();
        getActivity().getContentResolver()
                     .registerContentObserver(uri, true,
                                              contentObserver);
        // The shared-preference listener lives from onStart to onStop only. Keys written while
        // stopped reach no branch of onSharedPreferenceChanged; updatePreferences on resume
        // refreshes the billing-driven entries.
        getPreferenceManager().getSharedPreferences()
             .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Undoes onStart: unregisters the observer when an activity is still reachable, removes the
     * preference listener, drops the observer and unregisters the receiver. detachListener also
     * runs in onPause, so the billing listener is detached twice on the way to stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        final Context context = getActivity();
        if (context != null) {
            context.getContentResolver()
                   .unregisterContentObserver(contentObserver);

        }
        getPreferenceManager().getSharedPreferences()
             .unregisterOnSharedPreferenceChangeListener(this);
        contentObserver = null;
        broadcastHub.unregister();
        billing.detachListener();
    }

    /**
     * The tag is the one androidx uses for its own preference dialogs. If any dialog under that
     * tag is showing, a second tap returns without opening another. Custom dialog types are chosen
     * by preference class, and anything unmatched falls through to super for the stock dialogs.
     */
    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {
        final FragmentManager manager = getParentFragmentManager();
        final String fragmentTag = "androidx.preference.PreferenceFragment.DIALOG";
        if (manager.findFragmentByTag(fragmentTag) != null) {
            return;
        }
        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof SpXDatePreference) {
            // The first three dialogs take the key through their own newInstance factories. The
            // last three are built directly with the key under "key" in their arguments bundle.
            dialogFragment = BirthdateDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXNumeric2Preference) {
            dialogFragment =
                NumericPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXZalreTecPreference) {
            dialogFragment =
                ZalreTecDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXMaxHrPreference) {
            final String key = preference.getKey();
            dialogFragment = new MaxHrDialog();
            final Bundle bundle = new Bundle();
            bundle.putString("key", key);
            dialogFragment.setArguments(bundle);
        } else if (preference instanceof SpXSliderPreference) {
            final String key = preference.getKey();
            dialogFragment = new SliderPreferenceDialog();
            final Bundle bundle = new Bundle();
            bundle.putString("key", key);
            dialogFragment.setArguments(bundle);
        } else if (preference instanceof SpXBluetoothDevicePreference) {
            final String key = preference.getKey();
            dialogFragment = new BluetoothDevicePreferenceDialog();
            final Bundle bundle = new Bundle();
            bundle.putString("key", key);
            dialogFragment.setArguments(bundle);
        }
        if (dialogFragment != null) {
            // androidx preference dialogs find their preference through the target fragment, so
            // this fragment is set as target before show.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(manager, fragmentTag);
        }
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    // Base preference handlers

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences
                                              sharedPreferences,
                                          final String key) {
        // Each key gets its own branch, and most return at the end. The resource string is looked
        // up again for every comparison.
        if (key.equals(getResources()
                       .getString(R.string.key_premium_subscription))) {
            final Preference preference = premiumPreference;
            preference.setVisible(preference.isVisible());
            return;
        }
        if (key.equals(getResources()
                       .getString(R.string.key_trial_subscription))) {
            final Preference preference = trialPreference;
            preference.setVisible(preference.isVisible());
            return;
        }
        // A change to the renew key passes the current context to
        // MiscHelpers.applyNightModePreference and updates nothing else.
        if (key.equals(getResources()
                       .getString(R.string.key_renew_premium))) {
            MiscHelpers.applyNightModePreference(getContext());
            return;
        }
        // autoBackupPreference's enabled state follows the backup checkbox. The visibility and
        // icon logic repeats updatePreferences, except that when canBackup is false only the icon
        // space is dropped and any icon already set stays.
        if (key.equals(getResources()
                       .getString(R.string.key_backup))) {
            final Preference preference = backupPreference;
            preference.setVisible(preference.isVisible());
            autoBackupPreference
                .setEnabled(backupPreference.isChecked());
            if (billing.hasLifetimePlan()) {
                backupPreference.setVisible(true);
                if (billing.canBackup()) {
                    backupPreference.setIconSpaceReserved(true);
                    final Drawable drawable =
                        ContextCompat.getDrawable(context,
                                                             R.drawable.drive);
                    if (drawable != null) {
                        // SRC_ATOP paints the accent color only where the drawable's own pixels
                        // are opaque. The icon keeps its shape and transparent areas but takes the
                        // accent color.
                        drawable.setColorFilter(new PorterDuffColorFilter(
                            ContextCompat.getColor(context,
                                                              R.color.accent),
                            PorterDuff.Mode.SRC_ATOP));
                        backupPreference.setIcon(drawable);
                    }
                }
                else {
                    backupPreference.setIconSpaceReserved(false);
                }
            }
            else {
                backupPreference.setVisible(false);
            }
            return;
        }
        if (key.equals(getResources()
                       .getString(R.string.key_penyo))) {
            final Preference preference = bluetoothPreference;
            if (preference != null) {
                preference.setVisible(preference.isVisible());
            }
            return;
        }
        if (key.equals(getResources()
                       .getString((R.string.key_bmi_weightunit)))) {
            // Setting the same provider again is enough to refresh. In androidx,
            // setSummaryProvider calls notifyChanged, so the numeric summary is rebuilt with the
            // new weight unit.
            numericPreference.setSummaryProvider(numericListener);
            return;
        }
        if (key.equals(getResources()
                       .getString((R.string.key_bmi_heightunit)))) {
            zalreTecPreference.setSummaryProvider(bodyListener);
            return;
        }
        // When onActivityResult stores a picked folder, its apply() triggers this branch. Setting
        // the provider again makes the folder summary show the new URI.
        if (key.equals(getResources()
                .getString((R.string.key_primarystoragevolume)))) {
            folderPreference.setSummaryProvider(folderListener);
            return;
        }
        if (key.equals(getResources()
                .getString((R.string.key_secondfolder)))) {
            secondFolderPreference.setSummaryProvider(folderListener);
            return;
        }
        if (key.equals(getResources()
                .getString((R.string.key_thirdfolder)))) {
            thirdFolderPreference.setSummaryProvider(folderListener);
            return;
        }
        // Both sync-date keys are written outside this class. They refresh the backup summary from
        // billing.getSummary. When canBackup is false these branches also clear the icon, unlike
        // the key_backup branch.
        if (key.equals("BACKUP_LAST_COMPLETE_SUCCESSFULL_SYNCDATE_KEY")) {
            backupPreference.setSummary(billing.getSummary());
            if (billing.hasLifetimePlan()) {
                backupPreference.setVisible(true);
                if (billing.canBackup()) {
                    backupPreference.setIconSpaceReserved(true);
                    final Drawable drawable =
                        ContextCompat.getDrawable(context,
                                                             R.drawable.drive);
                    if (drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(
                            ContextCompat.getColor(context,
                                                              R.color.accent),
                            PorterDuff.Mode.SRC_ATOP));

                        backupPreference.setIcon(drawable);
                    }
                }
                else {
                    backupPreference.setIconSpaceReserved(false);
                    backupPreference.setIcon(null);
                }
            }
            else {
                backupPreference.setVisible(false);
            }
            return;
        }
        // Same handling as the success-date branch above. As the last branch it falls off the
        // method end instead of returning.
        if (key.equals("BACKUP_LAST_ERROR_SYNCDATE_KEY")) {
            backupPreference.setSummary(billing.getSummary());
            if (billing.hasLifetimePlan()) {
                backupPreference.setVisible(true);
                if (billing.canBackup()) {
                    backupPreference.setIconSpaceReserved(true);
                    final Drawable drawable =
                        ContextCompat.getDrawable(context,
                                                             R.drawable.drive);
                    if (drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(
                            ContextCompat.getColor(context,
                                                              R.color.accent),
                            PorterDuff.Mode.SRC_ATOP));
                        backupPreference.setIcon(drawable);
                    }
                }
                else {
                    backupPreference.setIconSpaceReserved(false);
                    backupPreference.setIcon(null);
                }
            }
            else {
                backupPreference.setVisible(false);
            }
        }
    }

    /**
     * Request codes 11, 12 and 13 are the ones onPreferenceClick passes when it opens the picker
     * for the primary, second and third folder keys. Nothing is stored if the fragment is
     * detached, the picker was cancelled, or it returned no URI.
     */
    @Override
    public void onActivityResult(final int request, final int result,
                                 final Intent intent) {
        super.onActivityResult(request, result, intent);
        final Context context = getActivity();
        if (context != null) {
            final ContentResolver resolver =
                context.getContentResolver();
            if (request == 11) {
                if ((result == Activity.RESULT_OK) && (intent != null)) {
                    final Uri uri = intent.getData();
                    if (uri != null) {
                        final
                                SharedPreferences.Editor editor =
                                getPreferenceManager().getSharedPreferences()
                                                      .edit();
                        final String key =
                                getString(R.string.key_primarystoragevolume);
                        // apply() writes in the background but updates memory at once, and it
                        // fires onSharedPreferenceChanged, whose folder branch refreshes this
                        // preference's summary.
                        editor.putString(key,
                                         uri.toString());
                        editor.apply();
                        // Only the read and write bits of the returned flags are kept. For
                        // example, returned flags of read (1), write (2) and persistable (0x40)
                        // give 1 | 2 = 3, which is the allowed mode. Taking the permission keeps
                        // the folder grant across restarts.
                        resolver.takePersistableUriPermission(
                            uri, intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    }
                }
            }
            else if (request == 12) {
                if ((result == Activity.RESULT_OK) && (intent != null)) {
                    final Uri uri = intent.getData();
                    if (uri != null) {
                        final
                                SharedPreferences.Editor editor =
                                getPreferenceManager().getSharedPreferences()
                                                      .edit();
                        final String key =
                                getString(R.string.key_secondfolder);
                        editor.putString(key,
                                         uri.toString());
                        editor.apply();
                        resolver.takePersistableUriPermission(
                            uri, intent.getFlags() &
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    }
                }
            } else if (request == 13) {
                if ((result == Activity.RESULT_OK) && (intent != null)) {
                    final Uri uri = intent.getData();
                    if (uri != null) {
                        final
                        SharedPreferences.Editor editor =
                            getPreferenceManager()
                                .getSharedPreferences()
                                .edit();
                        final String key =
                            getString(R.string.key_thirdfolder);
                        editor.putString(key, uri.toString());
                        editor.apply();
                        resolver.takePersistableUriPermission(uri,
                            intent.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    }
                }
            }
        }
    }

    // Lifecycle

    @Override
    public void onAttach(final Context context) {
        // Saves the context used later by billing, dialogs and drawables. A new receiver is built
        // with eight action names for each attach, and its dataListener points at this fragment
        // until onDestroy clears it.
        super.onAttach(context);
        this.context = context;
        broadcastHub = new ServiceEventReceiver(context,
            new String[]{"BC_SEND_WEATHER",
                         "BC_SEND_SERVICEWEATHERSTATE",
                         "BC_REQUEST_SKUDETAILS",
                         "BC_SEND_SKUDETAILS",
                         "BC_REQUEST_PURCHASES",
                         "BC_SEND_PURCHASES",
                         "BC_REQUEST_ISPRODUCTPURCHASED",
                         "BC_SEND_ISPRODUCTPURCHASED"});

        broadcastHub.dataListener = this;
    }

    /**
     * Returning true keeps the preference's default click handling from running (a checkbox toggle
     * or dialog). Here that happens only in the two permission branches when permission is absent.
     * Every other branch returns false, so the default action still follows.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final boolean result;
        final String key = preference.getKey();
        if (key.equals(getString
                          (R.string.key_subscription_status))) {
            final Context context = getActivity();
            if (context != null) {
                // With sync access the store's subscription-management page for this package opens
                // in a browser view, and a device with nothing to handle the URL gets a short
                // toast. Without sync access the subscription dialog opens instead.
                if (billing.hasSyncAccess()) {
                    final String packageName =
                        context.getPackageName();

                    try {
                        final String mSubscriptionUrl =
                                "https://play.google.com/store/account/subscriptions?sku=premium_monthly&package="
                                + packageName;

                        final Intent browserIntent =
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(mSubscriptionUrl));
                        context.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context,
                                       R.string.no_browser,
                                       Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    openSubscriptionPage();
                }
            }
            result = false;
        }
        else if (key.equals(getString(R.string.key_premium_subscription))) {
            // The subscription dialog opens only when neither sync access nor premium is present.
            // Either one leaves the click to its default handling.
            if (!(billing.hasSyncAccess()
                 || billing.isPremiumEnabled())) {
                openSubscriptionPage();
            }
            result = false;
        }
        else if (key.equals(getString(R.string.key_trial_subscription))) {
            if (!(billing.hasSyncAccess()
                 || billing.isPremiumEnabled())) {
                openSubscriptionPage();
            }
            result = false;
        }
        else if (key.equals(getString(R.string.key_renew_premium))) {
            // With premium enabled the inner test becomes (isExpiryValid || true), which is true,
            // so no dialog opens. With premium off the dialog opens only when isSkuAvailable
            // reports the premium SKU unavailable.
            if (!((billing.isPremiumEnabled()
                 ? billing.isExpiryValid()
                 : billing.isSkuAvailable(billing.premiumSku)) ||
                billing.isPremiumEnabled())) {
                openSubscriptionPage();
            }
            result = false;
        }
        else if (key.equals(getString(R.string.key_backup))) {
            // With backup access or premium, the flag is read from the default shared preferences
            // via the application context; if no context is reachable it counts as off. Off starts
            // the provider login activity with a synchronizer name extra. On clears that
            // provider's auth config and turns the flag off through BackupWorker.
            if ((billing.hasBackupAccess()
                || billing.isPremiumEnabled()) ) {
                final Context context = getContext();
                final boolean backupEnabled =
                    context != null ? PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext())
                    .getBoolean("BACKUP_IF_POSSIBLE_KEY",
                                false) : false;
                if (!backupEnabled) {

                    final Intent intent =
                        new Intent(getContext(),
                                   ProviderLoginAcivity.class);
                    intent.putExtra("synchronizer_name",
                                    "GoogleDriveBackup");
                    startActivity(intent);
                }
                else {
                    ProviderManager
                        .clearAuthConfig(getContext(),
                                         "GoogleDriveBackup");
                    BackupWorker.setBackupIfPossible(getContext(), false);
                }
            }
            else {
                openSubscriptionPage();
            }
            result = false;
        }
        else if (key.equalsIgnoreCase(getString(R.string.key_penyo))) {
            // This branch is compared with equalsIgnoreCase while the others use equals. The
            // dialog opens unless the yearly plan or premium is active.
            if (!(billing.hasYearlyPlan()
                || billing.isPremiumEnabled())) {
                openSubscriptionPage();
            }
            result = false;
        }
        else if (key.equals(getString(R.string.key_restore))) {
            // Same expression as the renew branch: with premium on it never opens the dialog, and
            // with premium off it opens only when the premium SKU is unavailable.
            if (!((billing.isPremiumEnabled()
                 ? billing.isExpiryValid()
                 : billing.isSkuAvailable(billing.premiumSku)) ||
                billing.isPremiumEnabled())) {
                openSubscriptionPage();
            }
            result = false;
        }
        // Select a storage folder
        else if (key.equals(getString(R.string.key_primarystoragevolume))) {
            if (getActivity() != null) {
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(Intent.EXTRA_TITLE,
                        getString(R.string.las_sdcard));

                // The picker opens at the folder already stored, or at the primary
                // external-storage document root when nothing has been stored yet. The request
                // code must stay in line with the matching branch of onActivityResult.
                final String stored = getPreferenceManager().getSharedPreferences()
                    .getString(getString(R.string.key_primarystoragevolume),
                               "");
                final Uri uri;
                if ((stored != null)
                    && !stored.isEmpty()) {

                    uri = Uri.parse(stored);
                }
                else {
                    uri = Uri.parse("content://com.android.externalstorage.documents/document/primary");
                }
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                startActivityForResult(intent, 11);
            }
            result = false;
        }
        else if (key.equals(getString(R.string.key_secondfolder))) {
            // Second folder: same picker setup as the primary branch, stored through request code
            // 12. This branch has no getActivity check.
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(Intent.EXTRA_TITLE,
                            getString(R.string.las_sdcard));

            final String stored = getPreferenceManager().getSharedPreferences()
                .getString(getString(R.string.key_secondfolder),
                           "");
            final Uri uri;
            if ((stored != null)
                && !stored.isEmpty()) {

                uri = Uri.parse(stored);
            }
            else {
                uri = Uri.parse("content://com.android.externalstorage.documents/document/primary");
            }
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            startActivityForResult(intent, 12);
            result = false;
        }
        else if (key.equals(getString(R.string.key_thirdfolder))) {
            // Third folder: same picker setup again, with request code 13.
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(Intent.EXTRA_TITLE,
                getString(R.string.las_sdcard));
            final String stored = getPreferenceManager()
                .getSharedPreferences()
                .getString(getString(R.string.key_thirdfolder),
                    "");
            final Uri uri;
            if ((stored != null) && !stored.isEmpty()) {
                uri = Uri.parse(stored);
            } else {
                uri = Uri.parse("content://com.android.externalstorage.documents/document/primary");
            }
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            startActivityForResult(intent, 13);
            result = false;
        }

        else if (key.equals(getString(R.string.key_penyo_permissions))) {

            // If the permission is already granted, returning false lets the checkbox toggle
            // normally. Otherwise the box is forced off, and a rationale
            // shouldShowRequestPermissionRationale reports for any of the three permissions (which
            // happens after an earlier denial) is shown first. Only with no rationale due does the
            // launcher prompt directly.
            if (PermissionUtils
                .hasBluetoothPermissions(context)) {
                result = false;
            }
            else {
                permissionCheck.setChecked(false);
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                                   Manifest.permission.BLUETOOTH_SCAN)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                                       Manifest.permission.BLUETOOTH_CONNECT)
                    || ActivityCompat.shouldShowRequestPermissionRationale
                      (getActivity(),
                       Manifest.permission.BLUETOOTH)) {

                    // The message joins three strings with single spaces. Confirm goes to
                    // ActionClickListener (mode 0) and cancel to DismissClickListener (mode 0).
                    showConfirmDialog(getString(R.string.pref_penyo_permission_title) +
                                      " " +
                                      getString(R.string.las_rationale) +
                                      " " +
                                      getString(R.string.las_pp_check),
                                      new ActionClickListener(this,
                                                              0),
                                      new DismissClickListener(0));
                }
                else {
                    scanPermissionLauncher.launch(BLUETOOTH_PERMISSIONS);
                }
                result = true;
            }
        }
        else if (key.equals(getString(R.string.key_ant_device_id))) {
             // Same permission flow as the checkbox branch, except the checkbox is left alone, the
             // confirm button goes to ClearCacheClickListener and the other launcher is used.
             if (PermissionUtils
                 .hasBluetoothPermissions(context)) {
                 result = false;
             }
             else {
                 if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                     Manifest.permission.BLUETOOTH_SCAN)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                     Manifest.permission.BLUETOOTH_CONNECT)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                     Manifest.permission.BLUETOOTH)) {

                     showConfirmDialog(getString(R.string.pref_penyo_permission_title)
                                       + " "
                                       + getString(R.string.las_rationale)
                                       + " "
                                       + getString(R.string.las_pp_check),
                                       new ClearCacheClickListener(this),
                                       new DialogActionListener(4));
                 }
                 else {
                     connectPermissionLauncher.launch(BLUETOOTH_PERMISSIONS);
                 }
                 result = true;
             }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Does nothing if the fragment is detached or billing finds no premium SKU. Otherwise
     * DialogHelper shows the purchase dialog for that SKU.
     */
    public void openSubscriptionPage() {
        if (getActivity() != null) {
            final String sku = billing.findPremiumSku();
            if (sku != null) {
                DialogHelper.showDialog(sku, getActivity());
            }
        }
    }

    /**
     * Builds the dialog on the context saved in onAttach. The caller supplies both button
     * listeners, so the action on confirm or cancel is decided at each call site.
     */
    public void showConfirmDialog(final String message,
                                          final DialogInterface.OnClickListener
                                              accepted,
                                          final DialogInterface.OnClickListener
                                              denied) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(getString
                      (R.string.option_confirm),
                  accepted);
        builder.setNegativeButton(getString(R.string.option_cancel),
                  denied);
        builder.create().show();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the observer. onStart
     * runs on the main thread, so onChange runs there too and may touch the preference directly.
     */
    public final class DataObserver
        extends ContentObserver {
        public DataObserver() {

            super(new Handler());
        }

        @Override
        public final void onChange(final boolean selfChange) {

            // Setting the provider again calls notifyChanged, so the summary is recomputed from
            // the changed data.
            zalreTecPreference.setSummaryProvider(bodyListener);
        }
    }

    /**
     * syncStatus and syncState drive updateSyncSummary: the state picks the message, and in state
     * 2 the status supplies the local time shown.
     */
    public WeatherData syncStatus;
    public
        ServiceEventReceiver broadcastHub;
    public long timestamp;
    public DataObserver contentObserver;
    public int syncState;
    public int counter;
    public Context context;
    public PreferenceCategory dataCategory;
    public Preference sectionPreference;
    public CheckBoxPreference notifyPreference;
    public Preference folderPreference;
    public Preference secondFolderPreference;
    public Preference thirdFolderPreference;

    /**
     * These providers are built as field initializers, so they exist before onCreatePreferences
     * attaches them. Several classes appear more than once with different int modes. A single
     * instance can also serve several preferences; folderListener covers all three folder entries.
     */
    public final SliderSummaryProvider slider3Listener =
        new SliderSummaryProvider(this, 0);
    public final SliderValueSummaryProvider slider1Listener =
        new SliderValueSummaryProvider(4);
    public final DisabledCheckboxSummaryProvider disabledCheckboxListener =
        new DisabledCheckboxSummaryProvider(this, 0);
    public final SharedHelpers deviceListener =
        new SharedHelpers();
    public final SliderValueSummaryProvider slider2Listener =
        new SliderValueSummaryProvider(4);
    public final PathSummaryProvider bodyListener =
        new PathSummaryProvider(this, 1);
    public final DeveloperUnlockPreference maxHrListener =
        new DeveloperUnlockPreference(this, 1);
    public final PermissionResultListener numericListener =
        new PermissionResultListener(this);
    public final CallbackAdapter dateListener =
        new CallbackAdapter(this);
    public final DeveloperUnlockPreference listListener =
        new DeveloperUnlockPreference(this, 2);
    public final ListNumericSummaryProvider unitListener =
        new ListNumericSummaryProvider(this, 4);
    public final DisabledCheckboxSummaryProvider zoneListener =
        new DisabledCheckboxSummaryProvider(this, 1);
    public final ListSliderSummaryProvider sportListener =
        new ListSliderSummaryProvider(this, 1);
    public final SliderSummaryProvider intervalListener =
        new SliderSummaryProvider(this, 1);
    public final PathSummaryProvider folderListener =
        new PathSummaryProvider(this, 0);

    public PremiumManager billing;
    public UnitFormatter formatter;
    public Preference subscriptionPreference;
    public SpXDisabledAppearanceCheckboxPreference premiumPreference;
    public SpXDisabledAppearanceCheckboxPreference trialPreference;
    public SpXDisabledAppearanceListPreference renewList;
    public SpXDisabledAppearanceCheckboxPreference backupPreference;
    public SpXDisabledAppearanceCheckboxPreference restorePreference;
    public SpXDisabledAppearanceCheckboxPreference autoBackupPreference;
    public SpXDisabledAppearanceCheckboxPreference bluetoothPreference;
    public CheckBoxPreference permissionCheck;
    public PreferenceCategory subscriptionCategory;
    public SpXBluetoothDevicePreference devicePreference;
    public SpXZalreTecPreference zalreTecPreference;
    public SpXNumeric2Preference numericPreference;

    /**
     * Only onServiceWeatherState and onWeather have bodies among the TrackingCallbacks methods;
     * the rest are empty because this screen ignores those events.
     */
    @Override
    public void onIsWorkoutSaving(long workoutId, int goalStatus, String goalUuid, int goalType) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onLastKnownLocation(Location location) {

    }

    @Override
    public void onTextToSpeechStatus(int ttsStatus) {

    }

    @Override
    public void onSensorDataSet(int heartRate, int batteryLeft) {

    }

    @Override
    public void onRecordingState(int recordingState) {

    }

    @Override
    public void onGoalUpdate(long goalId, String goalStatus) {

    }

    @Override
    public void onCountdown(int countdown) {

    }

    @Override
    public void onAutoPauseState(int autoPauseState) {

    }

    @Override
    public void onWorkoutId(long workoutId) {

    }

    @Override
    public void onServiceWeatherState(int weatherServiceState) {
        // A state that arrives while the fragment is not resumed is dropped. Otherwise
        // CounterUpdateTask (mode 2) carries it onto the UI thread, since receiver callbacks may
        // not be on that thread.
        if (isResumed()) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new CounterUpdateTask
                    (this, weatherServiceState, 2));
            }
        }
    }

    @Override
    public void onSensorState(int sensorState) {

    }

    @Override
    public void onCompassBearing() {

    }

    @Override
    public void onIsSelfStarted() {

    }

    @Override
    public void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn,
                          int gpsViewMode, int satellitesInView,
                          int satellitesUsedInFix) {

    }

    @Override
    public void onWeather(WeatherData sample) {
        // Same rule as onServiceWeatherState: the weather sample is posted to the UI thread only while resumed.
        if (isResumed()) {
           final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new UiUpdateTask
                        (5, this, sample));
            }
        }
    }

    /**
     * States 0 to 8 each set a fixed summary on notifyPreference, and any other value clears it.
     * In state 2 a null syncStatus leaves the previous summary unchanged; otherwise the export
     * label is followed by a space and the formatted local time. notifyPreference must exist in
     * the XML, because no case checks it.
     */
    public void updateSyncSummary() {
        switch (syncState) {
            case 0: {
                notifyPreference.setSummary(getResources()
                            .getString(2131952405));
                break;
            }
            case 1:
                notifyPreference.setSummary(getResources()
                                    .getString(2131952401));
                break;
            case 2: {
                final WeatherData status = syncStatus;
                if (status != null) {
                    final long timestamp =
                        status.localTime;
                    final Preference preference = notifyPreference;
                    final String label = getResources()
                        .getString(R.string.las_database_export);
                    preference.setSummary(label +
                        " " +
                        UnitFormatter.formatDateTime(3, 3, timestamp));
                }
                break;
            }
            case 3:
                notifyPreference.setSummary(getResources()
                        .getString(2131952406));
                break;
            case 4:
                notifyPreference.setSummary(getResources()
                        .getString(2131952018));
                break;
            case 5:
                notifyPreference.setSummary(getResources()
                        .getString(2131952408));
                break;
            case 6:
                notifyPreference.setSummary(getResources()
                        .getString(2131952407));
                break;
            case 7:
                notifyPreference.setSummary(getResources()
                        .getString(2131952404));
                break;
            case 8:
                notifyPreference.setSummary(getResources()
                        .getString(2131952403));
                break;
            default:
                notifyPreference.setSummary("");
                break;
        }
    }

    @Override
    public void onStatusChanged() {
        // Each billing status callback simply rebuilds the billing-driven entries through
        // updatePreferences.
        updatePreferences();
    }

    @Override
    public void onTitleChanged() {
        updatePreferences();
    }

    @Override
    public void onRefresh() {
        updatePreferences();
    }

    /**
     * With no reminder access, no export access and no monthly plan, the whole category is hidden
     * and nothing inside is touched, so its entries keep their last state. Otherwise each entry's
     * visibility, summary and appearance is recomputed from billing.
     */
    public void updatePreferences() {

        if (!billing.hasReminderAccess()
            && !billing.hasExportAccess()
            && !billing.hasMonthlyPlan()) {
            subscriptionCategory.setVisible(false);
        }
        else {
            subscriptionCategory.setVisible(true);
            // The subscription entry shows only while premium is off. Adding it again is harmless,
            // because an androidx group ignores a preference it already holds.
            subscriptionPreference.setVisible(!billing.isPremiumEnabled());
            if (!billing.isPremiumEnabled()) {
                subscriptionCategory.addPreference(subscriptionPreference);
                if (billing.hasSyncAccess()) {

                    final PremiumManager manager = billing;
                    final BillingManager state = manager.getPurchaseState();
                    // look for an auto-renewing purchase of the premium product
                    boolean status = false;
                    if (state != null) {
                        // A null state or purchase list leaves status false, so the summary falls
                        // back to the subscribe text.
                        final ArrayList<Purchase> purchases = (ArrayList<Purchase>) state.purchases;
                        if (purchases != null) {
                            for (final Purchase purchase : purchases) {
                                if (purchase.getProducts().contains(manager.premiumSku)) {
                                    // The library folds the raw purchaseState to PURCHASED or
                                    // PENDING (raw 4); only a purchased, auto-renewing purchase
                                    // sets status.
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                        && purchase.isAutoRenewing()) {
                                        status = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (status) {
                        subscriptionPreference.setSummary(R.string.lab_subscribed_description);
                    }
                    else {
                        subscriptionPreference.setSummary(R.string.lab_subscribe_description);
                    }
                }
                else {
                    // Without sync access the entry shows the auto-renew description, whatever the
                    // purchase list holds.
                    subscriptionPreference.setSummary
                        (R.string.lab_autorenew_description);
                }
            }
            if (billing.hasReminderAccess()) {
                // The summary is chosen in order: premium on gives getStatusText; otherwise sync
                // access gives the subscribed text, and anything else the unsubscribed text.
                // appearanceEnabled is a plain field, so notifyChanged must follow to rebind the
                // view with it.
                premiumPreference
                    .setSummary(billing.isPremiumEnabled() ?
                       billing.getStatusText() :
                       billing.hasSyncAccess() ?
                            billing.context
                               .getString(R.string.lab_summary_subscribed) :
                            billing.context
                                .getString(R.string.lab_summary_unsubscribed));
                premiumPreference.appearanceEnabled = billing.hasSyncAccess();
                premiumPreference.notifyChanged();
            }
            if (billing.hasExportAccess()) {
                // Same selection as the premium entry, but keyed on cloud access, and cloud access
                // also sets the appearance.
                trialPreference.
                    setSummary(billing.isPremiumEnabled() ?
                        billing.getStatusText() :
                        billing.hasCloudAccess() ?
                            billing.context
                                .getString(R.string.lab_summary_subscribed) :
                            billing.context
                                .getString(R.string.lab_summary_unsubscribed));
                trialPreference.appearanceEnabled = billing.hasCloudAccess();
                trialPreference.notifyChanged();
            }

            // If premium is off and the premium SKU has no purchase, renewList's appearance is
            // left as it was.
            if ((billing.isPremiumEnabled() ||
                 billing.hasPurchase(billing.premiumSku))) {

                renewList.appearanceEnabled = billing.isPremiumEnabled() ?
                             billing.isExpiryValid() :
                             billing.isSkuAvailable(billing.premiumSku);
                renewList.notifyChanged();
            }

            if (billing.hasLifetimePlan()) {
                backupPreference.setVisible(true);
                backupPreference.setSummary(billing.getSummary());
                backupPreference.appearanceEnabled = billing.hasBackupAccess();
                backupPreference.notifyChanged();
                // The checkbox takes the backup-if-possible flag from the default preferences,
                // false when no context is reachable. That has to happen before
                // autoBackupPreference reads isChecked below, or the auto-backup entry would be
                // enabled from the old value.
                backupPreference
                    .setChecked(context != null ? PreferenceManager
                        .getDefaultSharedPreferences(context.getApplicationContext())
                        .getBoolean("BACKUP_IF_POSSIBLE_KEY", false) :
                        false);
                autoBackupPreference.setVisible(true);
                autoBackupPreference.appearanceEnabled = billing.hasBackupAccess();
                autoBackupPreference.notifyChanged();
                autoBackupPreference.setEnabled
                    (backupPreference.isChecked());
                if (billing.canBackup()) {
                    backupPreference.setIconSpaceReserved(true);
                    final Drawable drawable =
                        ContextCompat.getDrawable(context,
                            R.drawable.drive);
                    if (drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(
                            ContextCompat.getColor(context,
                                R.color.accent),
                            PorterDuff.Mode.SRC_ATOP));
                        backupPreference.setIcon(drawable);
                    }
                }
                else {
                    backupPreference.setIconSpaceReserved(false);
                }
            }
            else {
                // Without a lifetime plan both backup entries are hidden, and the auto-backup
                // entry also gives up its icon space.
                backupPreference.setVisible(false);
                autoBackupPreference.setVisible(false);
                autoBackupPreference.setIconSpaceReserved(false);
            }
            if (bluetoothPreference != null) {

                // The Bluetooth entry is always visible once this block runs; only its appearance
                // depends on the monthly plan.
                bluetoothPreference.appearanceEnabled = billing.hasMonthlyPlan();
                bluetoothPreference.setVisible(true);
                bluetoothPreference.notifyChanged();
            }
            if (billing.hasReminderAccess()) {
                restorePreference.setVisible(true);
                // Same expression as renewList: with premium on, the appearance follows
                // isExpiryValid; with premium off, it follows whether the premium SKU is
                // available.
                restorePreference.appearanceEnabled = billing.isPremiumEnabled()
                        ? billing.isExpiryValid()
                        : billing.isSkuAvailable(billing.premiumSku);
                restorePreference.notifyChanged();
            }
            else {
                restorePreference.setVisible(false);
            }
        }
    }
}
