package com.mivatec.services;

import static com.mivatec.services.BroadcastCommunicator.Action.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.R;

/**
 * The BroadcastCommunicator relays local broadcasts between the service, the activities and the application.<br>
 * The receiver is registered at the <i>LocalBroadcastManager</i> by <i>activate()</i> for the actions given to the constructor, which also starts listening
 * to preference changes; <i>deactivate()</i> stops both.<br>
 * Received actions and preference changes are passed to the callbacks set by the <i>set...Callback()</i> methods.<br>
 * The send and request methods broadcast the actions defined in the Action class.
 */
public class BroadcastCommunicator extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Private Members
    private static final String TAG = BroadcastCommunicator.class.getCanonicalName();
    private static final boolean DEBUG = false;

    private IntentFilter mIntentFilter;
    private Context mContext;
    private String mOwnerName;
    private boolean mIsActivated;
    // Callbacks
    private BroadcastCommunicatorServiceCallback mServiceCallback;
    private BroadcastCommunicatorUiCallback mUICallback;
    private BroadcastCommunicatorSettingsCallback mSettingsCallback;
    private BroadcastCommunicatorGlobalCallback mGlobalCallback;
    private BroadcastCommunicatorApplicationCallback mApplicationCallback;
    private BroadcastCommunicatorBillingCallback mBillingCallback;
    private SharedPreferences mSharedPreferences;

    /**
     * Actions for a service owner. onReceive routes them to the service callback, except
     * BC_SEND_ISSTARTED and BC_REQUEST_WORKOUTID, which go to the application callback.
     */
    public static String[] ServiceFilter = {BC_SEND_ISSTARTED, BC_SEND_STARTRECORDING, BC_SEND_PAUSERECODRING,
            BC_SEND_RESUMERECORDING, BC_SEND_STOPRECORDING, BC_SEND_SETTEXTTOSPEECH, BC_SEND_REINITTEXTTOSPEECH, BC_SEND_TESTTEXTTOSPEECH,
            BC_SEND_ADDCOUNTDOWN, BC_SEND_SETCOUNTDOWN, BC_SEND_RECODRINGKEYSLOCKED, BC_REQUEST_RECORDINGSTATE, BC_REQUEST_LOCATION, BC_REQUEST_WEATHER,
            BC_REQUEST_COUNTDOWN, BC_REQUEST_LASTKNOWNLOCATION, BC_REQUEST_WEATHERSTATE, BC_REQUEST_SENSORSTATE, BC_REQUEST_GPSSTATUS,
            BC_REQUEST_TEXTTOSPEECHSTATUS, BC_REQUEST_WORKOUTID, BC_REQUEST_GOALUPDATE, BC_REQUEST_AUTOPAUSESTATE};

    /**
     * Actions for activities. onReceive routes them to the UI callback, except
     * BC_SEND_INTERNETCONNECTION, which goes to the global callback.
     */
    public static String[] ActivityAllFilter = {BC_SEND_RECORDINGSTATE, BC_SEND_WEATHER, BC_SEND_LOCATION, BC_SEND_SPORTNUMBER, BC_SEND_COUNTDOWN,
            BC_SEND_SENSORDATASET, BC_SEND_SENSORSTATE, BC_SEND_INTERNETCONNECTION, BC_SEND_TEXTTOSPEECHSTATUS, BC_SEND_GOALUPDATE,
            BC_SEND_LASTKNOWNLOCATION, BC_SEND_COMPASSBEARING, BC_SEND_GPSSTATUS, BC_SEND_SERVICEWEATHERSTATE, BC_SEND_WORKOUTID, BC_SEND_ISWORKOUTSAVING,
            BC_SEND_ISSELFSTARTED, BC_SEND_AUTOPAUSESTATE};

    /**
     * Actions for the application owner, all routed to the application callback.
     */
    public static String[] ApplicationFilter = {BC_SEND_ISSTARTED, BC_SEND_SETGOALID, BC_REQUEST_GOALID, BC_SEND_SETLASTRECORDINGWORKOUTID,
            BC_SEND_RESETLASTRECORDINGWORKOUTID};

    /**
     * Requests and replies are in one list. An owner registered with it also receives the billing
     * broadcasts it sends itself, if its billing callback is set.
     */
    public static String[] BillingFilter = {BC_REQUEST_SKUDETAILS, BC_SEND_SKUDETAILS, BC_REQUEST_PURCHASES, BC_SEND_PURCHASES};

    /**
     * BroadcastCommunicator creates a local broadcast receiver for the given actions. The receiver has to be activated by using the <i>activate()</i>
     * method.
     *
     * @param context The Context of the Application Package (Service/Activity).
     * @param extraFilters Extra local broadcasts filters for special actions
     * @param ownerName Name of the owner of this BroadcastCommunicator.
     */
    public BroadcastCommunicator(Context context, String[] extraFilters, String ownerName) {

        // Only the application context is kept, so the communicator never holds on to the activity
        // or service passed in. The same context is used for registering, unregistering and
        // sending, so they all reach the same LocalBroadcastManager instance.
        mContext = context.getApplicationContext();
        // The filter is fixed after construction. activate registers it as it stands, so the set
        // of actions cannot change while the communicator exists.
        mIntentFilter = new IntentFilter();
        // A null owner name is replaced by "Unknown", so the field is never null.
        if (ownerName != null)
            this.mOwnerName = ownerName;
        else
            this.mOwnerName = "Unknown";

        // Only the actions listed here are registered. The static filter arrays are meant to be
        // passed in as extraFilters, or merged into one array for an owner that needs several
        // groups. A null or empty array leaves the filter empty: activate still registers, no
        // broadcast matches, and only preference changes are delivered.
        if ((extraFilters != null) && (extraFilters.length > 0)) {
            int action;
            for (String extraFilter : extraFilters) {
                // Reset for every entry, so -1 marks an action that is added. The values 0 to 3
                // only mark the four preference actions and are used nowhere else.
                action = -1;
                // The preference actions are left out because their values reach the callbacks
                // through onSharedPreferenceChanged, not through intents. No send method
                // broadcasts them.
                switch (extraFilter) {
                    case BC_SEND_PREFUNITENERGY:
                        action = 2;
                        break;
                    case BC_SEND_PREFGENDER:
                        action = 3;
                        break;
                    case BC_SEND_PREFUNITLENGHT:
                        action = 0;
                        break;
                    case BC_SEND_PREFUNITTEMPERATURE:
                        action = 1;
                        break;
                    default:
                }
                // Preference actions are not added to the IntentFilter.
                if ((action != 0) && (action != 1) && (action != 2)  && (action != 3)) {
                    mIntentFilter.addAction(extraFilter);
                }
            }
        }

    }

    /**
     * Activates the BroadcastCommunicator local intents receivers and starts listening to the preference changes.
     */
    public void activate() {

        // Registration happens at most once per activation. LocalBroadcastManager keeps one entry
        // per registerReceiver call, so registering twice would deliver each broadcast to
        // onReceive twice.
        if (mIsActivated == false) {
            // Register the local (intent) broadcast receiver
            LocalBroadcastManager.getInstance(mContext).registerReceiver(this, mIntentFilter);

            // Listen to preference changes
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The listener registered is this object. SharedPreferences holds its listeners only
            // weakly, so the owner must keep the communicator referenced for preference callbacks
            // to keep arriving.
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

            mIsActivated = true;
        }
    }

    /**
     * Deactivates the BroadcastCommunicator local intents receivers and stops listening to the preference changes.
     */
    public void deactivate() {

        // Unregistering removes every registration of this receiver. The preference field is kept
        // after deactivation, so methods that check only that field still work.
        if (mIsActivated == true) {
            // Unregister the local (intent) broadcast receiver
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);

            // Remove listing to preference changes
            if (mSharedPreferences != null)
                mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

            // From here on, every send and request method returns without broadcasting until
            // activate is called again.
            mIsActivated = false;
        }
    }

    /**
     * Set the BroadcastCommunicatorServiceCallback to receive the callbacks for service commands.
     * @param bcServiceCallback Listener to get the BroadcastCommunicatorServiceCallback on a received action intent.
     */
    public void setServiceCallback(BroadcastCommunicatorServiceCallback bcServiceCallback) {
        mServiceCallback = bcServiceCallback;
    }

    /**
     * Set the BroadcastCommunicatorSettingsCallback to receive the callbacks for settings changes.
     * @param bcSettingsCallback Listener to get the BroadcastCommunicatorSettingsCallback on a changed setting.
     */
    public void setSettingsCallback(BroadcastCommunicatorSettingsCallback bcSettingsCallback) {
        mSettingsCallback = bcSettingsCallback;
    }

    /**
     * Set the BroadcastCommunicatorGlobalCallback to receive the callbacks for the internet connection.
     * @param bcGlobalCallback Listener to get the BroadcastCommunicatorGlobalCallback on a received action intent.
     */
    public void setGlobaCallback(BroadcastCommunicatorGlobalCallback bcGlobalCallback) {
        mGlobalCallback = bcGlobalCallback;
    }

    /**
     * Set the BroadcastCommunicatorApplicationCallback callback to receive the callbacks for application commands.
     * @param bcApplicationCallback Listener to get the BroadcastCommunicatorApplicationCallback on a received action intent.
     */
    public void setApplicationCallback(BroadcastCommunicatorApplicationCallback bcApplicationCallback) {
        mApplicationCallback = bcApplicationCallback;
    }

    /**
     * Set the BroadcastCommunicatorBillingCallback callback to receive the callbacks for billing commands.
     * @param bcBillingCallback Listener to get the BroadcastCommunicatorBillingCallback on a received action intent.
     */
    public void setBillingCallback(BroadcastCommunicatorBillingCallback bcBillingCallback) {
        mBillingCallback = bcBillingCallback;
    }

    /**
     * Set the BroadcastCommunicatorUiCallback to receive callbacks for user interface updates.
     * @param bcUICallback Listener to get the BroadcastCommunicatorUICallback on a received action intent.
     */
    public void setUiCallback(BroadcastCommunicatorUiCallback bcUICallback) {
        mUICallback = bcUICallback;
    }

    /**
     * Listens to the settings changes and calls the associated BroadcastCommunicatorSettingsCallback method.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean hasUser;
        String value;
        UnitTemperature utemp;
        UnitEnergy uenergy;
        UnitLength ulength;
        Gender gender;
        String userEmail;
        String userName;
        boolean isShown;
        int sportNumber;

        // Keys are compared against string resources looked up on every change. A key matching
        // none of the branches is ignored. Each branch re-reads the stored value instead of
        // trusting the notification order.
        if (key.equals(mContext.getResources().getString(R.string.settings_app_unit_length_key))) {
            try {
                // Unit and gender settings are stored as strings holding an enum index, read with
                // a default of "0". Example: a stored "1" is parsed to 1 and selects
                // UnitLength.values()[1].
                value = sharedPreferences.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0");
                // A non-numeric string, or an index at or beyond the enum's length, throws here.
                // The catch below swallows it and the change is dropped without any callback.
                ulength = UnitLength.values()[Integer.parseInt(value)];
                // With no settings callback set, this call throws inside the try and the change is
                // silently dropped as well.
                mSettingsCallback.onUnitLengthChanged(ulength);
            } catch (Exception e) {
            }
        } else if (key.equals(mContext.getResources().getString(R.string.settings_app_unit_energy_key))) {
            try {
                value = sharedPreferences.getString(mContext.getResources().getString(R.string.settings_app_unit_energy_key), "0");
                uenergy = UnitEnergy.values()[Integer.parseInt(value)];
                mSettingsCallback.onUnitEnergyChanged(uenergy);
            } catch (Exception e) {
            }
        } else if (key.equals(mContext.getResources().getString(R.string.settings_app_unit_temperature_key))) {
            try {
                value = sharedPreferences.getString(mContext.getResources().getString(R.string.settings_app_unit_temperature_key), "0");
                utemp = UnitTemperature.values()[Integer.parseInt(value)];
                mSettingsCallback.onUnitTemperatureChanged(utemp);
            } catch (Exception e) {
            }
        } else if (key.equals(mContext.getResources().getString(R.string.settings_user_gender_key))) {
            try {
                value = sharedPreferences.getString(mContext.getResources().getString(R.string.settings_user_gender_key), "0");
                gender = Gender.values()[Integer.parseInt(value)];
                mSettingsCallback.onGenderChanged(gender);
            } catch (Exception e) {
            }
        } else if (key.equals(mContext.getResources().getString(R.string.settings_app_default_sport_key))) {
            try {
                // getInt throws ClassCastException if the key holds another type. The catch drops
                // the change in that case.
                sportNumber = sharedPreferences.getInt(mContext.getResources().getString(R.string.settings_app_default_sport_key), 0);
                mSettingsCallback.onSportChanged(sportNumber);
            } catch (Exception e) {
            }
        } else if (key.equals("SHOWENERGYMANAGERWARNING_KEY")) {
            try {
                // This key is a literal, not a resource. It must match
                // sendShowEnergyManagerWarning and requestShowEnergyManagerWarning exactly.
                isShown = sharedPreferences.getBoolean("SHOWENERGYMANAGERWARNING_KEY", false);
                mSettingsCallback.onShowEnergyManagerWarning(isShown);
            } catch (Exception e) {
            }
        } else if (key.equals(mContext.getResources().getString(R.string.pref_useremail_key)) ||
                key.equals(mContext.getResources().getString(R.string.pref_username_key))) {
            // A change to either the e-mail or the name key reports both values together, so the
            // callback always gets a consistent pair.
            try {
                userEmail = sharedPreferences.getString(mContext.getResources().getString(R.string.pref_useremail_key), "");
                userName = sharedPreferences.getString(mContext.getResources().getString(R.string.pref_username_key), "");
                // Whether there is a user depends only on the e-mail. Example: name "a" with an
                // empty e-mail gives hasUser false.
                hasUser = !userEmail.isEmpty();
                mSettingsCallback.onUserChanged(hasUser, userName, userEmail);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does all the work to get an intent from LocalBroadcastManager to the callback methods.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // An intent without an action cannot be matched and is ignored.
        String action = intent.getAction();
        if (action != null) {
            // Returns without reading the intent while no callback of any kind is set. An owner
            // can be activated before its callbacks are set and simply misses the broadcasts that
            // arrive in between.
            if ((mUICallback != null) || (mSettingsCallback != null) || (mServiceCallback != null) || (mGlobalCallback != null)||
                    (mApplicationCallback != null) || (mBillingCallback != null)) {
                Bundle bundle;
                RecordingState recordingState;
                Weather weather;
                int countdownValue;
                TTSStatus ttsStatus;
                Location location;
                int gpsError;
                int providerLocationMode;
                boolean isInternetOn;
                int gpsViewStatus;
                int satInView;
                int satUsedInFix;
                WeatherServiceState weatherServiceState;
                boolean isInternetConnected;
                long workoutId;
                long goalId;
                int addCountdownValue;
                int setCountdownValue;
                boolean isKeysLocked;
                int intervalNumber;
                Bundle triggerBundle;
                double compassBearing;
                int plateNumber;
                boolean isStarted;
                boolean isTextToSpeech;
                boolean isWorkoutSaving;
                boolean isSelfStarted;
                String[] skuDetailsJsonStringArray;
                int purchasesResponseCode;
                String[] purchasesJsonStringArray;
                String skuType;
                String skuId;
                int autoPauseState;
                // Every case label is an Action constant, and Java requires distinct constant case
                // labels. Two Action constants sharing one string value stop this switch from
                // compiling, so a new action needs a value no other constant uses.
                switch (action) {
                    // BC_SEND_ISSTARTED is in both ServiceFilter and ApplicationFilter, but only
                    // the application callback is ever told.
                    case BC_SEND_ISSTARTED:
                        if (mApplicationCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                isStarted = bundle.getBoolean(Extra.EX_ISSTARTED);
                                mApplicationCallback.sendIsStarted(isStarted);
                            }
                        }
                        break;

                    // BC_SEND_GOALID is in none of the static filter arrays. A UI owner must list
                    // it in extraFilters to receive it.
                    case BC_SEND_GOALID:
                        if (mUICallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                goalId = bundle.getLong(Extra.EX_GOALID);
                                mUICallback.onGoalId(goalId);
                            }
                        }
                        break;

                    case BC_SEND_SETGOALID:
                        if (mApplicationCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                goalId = bundle.getLong(Extra.EX_GOALID);
                                mApplicationCallback.sendSetGoalId(goalId);
                            }
                        }
                        break;

                    case BC_SEND_SETLASTRECORDINGWORKOUTID:
                        if (mApplicationCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                workoutId = bundle.getLong(Extra.EX_WORKOUTID);
                                mApplicationCallback.sendSetLastRecordingWorkoutId(workoutId);
                            }
                        }
                        break;

                    case BC_SEND_RESETLASTRECORDINGWORKOUTID:
                        if (mApplicationCallback != null) {
                            mApplicationCallback.sendResetLastRecordingWorkoutId();
                        }
                        break;

                    // This request is listed in ServiceFilter, yet it is handled only by the
                    // application callback. An owner with only a service callback ignores it.
                    case BC_REQUEST_WORKOUTID:
                        if (mApplicationCallback != null)
                            mApplicationCallback.requestWorkoutId();
                        break;

                    case BC_REQUEST_GOALID:
                        if (mApplicationCallback != null)
                            mApplicationCallback.requestGoalId();
                        break;

                    case BC_SEND_RECORDINGSTATE:
                        // These cases read the bundle before checking the UI callback. The result
                        // is the same: nothing is delivered without a callback.
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            // A missing extra gives null for getSerializable and getParcelable, 0
                            // for getInt and getLong, and false for getBoolean. Those defaults
                            // reach the callbacks unchanged, so receivers must accept them.
                            recordingState = ((RecordingState) bundle.getSerializable(Extra.EX_RECORDINGSTATE));
                            if (mUICallback != null)
                                mUICallback.onRecordingState(recordingState);
                        }
                        break;

                    case BC_SEND_WEATHER:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            weather = ((Weather) bundle.getParcelable(Extra.EX_WEATHER));
                            if (mUICallback != null)
                                mUICallback.onWeather(weather);
                        }
                        break;

                    case BC_SEND_LOCATION:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            location = ((Location) bundle.getParcelable(Extra.EX_LOCATION));
                            if (mUICallback != null)
                                mUICallback.onLocation(location);
                        }
                        break;

                    case BC_SEND_COUNTDOWN:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            countdownValue = bundle.getInt(Extra.EX_COUNTDOWN);
                            if (mUICallback != null)
                                mUICallback.onCountdown(countdownValue);
                        }
                        break;

                    case BC_SEND_WORKOUTID:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            workoutId = bundle.getLong(Extra.EX_WORKOUTID);
                            if (mUICallback != null)
                                mUICallback.onWorkoutId(workoutId);
                        }
                        break;
                    case BC_SEND_ISWORKOUTSAVING:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            isWorkoutSaving = bundle.getBoolean(Extra.EX_ISWORKOUTSAVING);
                            workoutId = bundle.getLong(Extra.EX_WORKOUTID);
                            if (mUICallback != null)
                                mUICallback.onIsWorkoutSaving(workoutId, isWorkoutSaving);
                        }
                        break;

                    case BC_SEND_AUTOPAUSESTATE:
                        if (mUICallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                autoPauseState = bundle.getInt(Extra.EX_AUTOPAUSESTATE);
                                mUICallback.onAutopauseState(autoPauseState);
                            }
                        }
                        break;

                    case BC_SEND_ISSELFSTARTED:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            isSelfStarted = bundle.getBoolean(Extra.EX_ISSELFSTARTED);
                            if (mUICallback != null)
                                mUICallback.onIsSelfStarted(isSelfStarted);
                        }
                        break;

                    case BC_SEND_LASTKNOWNLOCATION:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            location = ((Location) bundle.getParcelable(Extra.EX_LASTKNOWNLOCATION));
                            if (mUICallback != null)
                                mUICallback.onLastKnownLocation(location);
                        }
                        break;

                    case BC_SEND_COMPASSBEARING:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            compassBearing = bundle.getDouble(Extra.EX_COMPASSBEARING);
                            if (mUICallback != null)
                                mUICallback.onCompassBearing(compassBearing);
                        }
                        break;

                    case BC_SEND_SERVICEWEATHERSTATE:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            weatherServiceState = ((WeatherServiceState) bundle.getSerializable(Extra.EX_SERVICEWEATHERSTATE));
                            if (mUICallback != null)
                                mUICallback.onServiceWeatherState(weatherServiceState);
                        }
                        break;

                    case BC_SEND_SENSORSTATE:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            plateNumber = bundle.getInt(Extra.EX_SENSORSTATE);
                            if (mUICallback != null)
                                mUICallback.onSensorState(plateNumber);
                        }
                        break;

                    case BC_SEND_SENSORDATASET:

                        bundle = intent.getExtras();
                        if (bundle != null) {
                            int hrm = bundle.getInt(Extra.EX_HEARTRATE);
                            int batterystate = bundle.getInt(Extra.EX_BATTERYSTATE);
                            if (mUICallback != null)
                                mUICallback.onSensorDataSet(hrm, batterystate);
                        }

                        break;

                    case BC_SEND_TEXTTOSPEECHSTATUS:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            ttsStatus = ((TTSStatus) bundle.getSerializable(Extra.EX_TEXTTOSPEECHSTATUS));
                            if (mUICallback != null)
                                mUICallback.onTextToSpeechStatus(ttsStatus);
                        }
                        break;

                    case BC_SEND_GOALUPDATE:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            goalId = bundle.getLong(Extra.EX_GOALID);
                            intervalNumber = bundle.getInt(Extra.EX_INTERVALLNUMBER);
                            triggerBundle = bundle.getBundle(Extra.EX_TRIGGERBUNDEL);
                            if (mUICallback != null)
                                mUICallback.onGoalUpdate(goalId, intervalNumber, triggerBundle);
                        }
                        break;

                    case BC_SEND_GPSSTATUS:
                        bundle = intent.getExtras();
                        if (bundle != null) {
                            gpsError = bundle.getInt(Extra.EX_GPSERROR);
                            providerLocationMode = bundle.getInt(Extra.EX_PROVIDERLOCATIONMODE);
                            isInternetOn = bundle.getBoolean(Extra.EX_ISINTERNETON);
                            gpsViewStatus = bundle.getInt(Extra.EX_GPSVIEWSTATUS);
                            satInView = bundle.getInt(Extra.EX_SATINVIEW);
                            satUsedInFix = bundle.getInt(Extra.EX_SATUSEDINFIX);
                            if (mUICallback != null)
                                mUICallback.onGpsStatus(gpsError, providerLocationMode, isInternetOn, gpsViewStatus, satInView, satUsedInFix);
                        }
                        break;

                    case BC_REQUEST_RECORDINGSTATE:
                        if (mServiceCallback != null)
                            mServiceCallback.requestRecordingState();
                        break;
                    case BC_REQUEST_WEATHER:
                        if (mServiceCallback != null)
                            mServiceCallback.requestWeather();
                        break;
                    case BC_REQUEST_LOCATION:
                        if (mServiceCallback != null)
                            mServiceCallback.requestLocation();
                        break;
                    case BC_REQUEST_COUNTDOWN:
                        if (mServiceCallback != null)
                            mServiceCallback.requestCountdown();
                        break;
                    case BC_REQUEST_LASTKNOWNLOCATION:
                        if (mServiceCallback != null)
                            mServiceCallback.requestLastKnownLocation();
                        break;
                    case BC_REQUEST_WEATHERSTATE:
                        if (mServiceCallback != null)
                            mServiceCallback.requestWeatherState();
                        break;
                    case BC_REQUEST_SENSORSTATE:
                        if (mServiceCallback != null)
                            mServiceCallback.requestSensorState();
                        break;
                    case BC_REQUEST_GPSSTATUS:
                        if (mServiceCallback != null)
                            mServiceCallback.requestGpsStatus();
                        break;
                    case BC_REQUEST_TEXTTOSPEECHSTATUS:
                        if (mServiceCallback != null)
                            mServiceCallback.requestTextToSpeechStatus();
                        break;
                    // Handled by the service callback, but absent from ServiceFilter. It arrives
                    // only if the owner adds it through extraFilters. The same holds for
                    // BC_REQUEST_ISSELFSTARTED below.
                    case BC_REQUEST_ISWORKOUTSAVING:
                        if (mServiceCallback != null)
                            mServiceCallback.requestIsWorkoutSaving();
                        break;
                    case BC_REQUEST_ISSELFSTARTED:
                        if (mServiceCallback != null)
                            mServiceCallback.requestIsSelfStarted();
                        break;
                    case BC_REQUEST_GOALUPDATE:
                        if (mServiceCallback != null)
                            mServiceCallback.requestGoalUpdate();
                        break;
                    case BC_REQUEST_AUTOPAUSESTATE:
                        if (mServiceCallback != null)
                            mServiceCallback.requestRequestAutoPauseState();
                        break;

                    case BC_SEND_STARTRECORDING:
                        if (mServiceCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                plateNumber = bundle.getInt(Extra.EX_SPORTNUMBER);
                                goalId = bundle.getLong(Extra.EX_GOALID);
                                mServiceCallback.sendStartRecording(plateNumber, goalId);
                            }
                        }
                        break;
                    case BC_SEND_PAUSERECODRING:
                        if (mServiceCallback != null)
                            mServiceCallback.sendPauseRecording();
                        break;
                    case BC_SEND_RESUMERECORDING:
                        if (mServiceCallback != null)
                            mServiceCallback.sendResumeRecording();
                        break;
                    case BC_SEND_STOPRECORDING:
                        if (mServiceCallback != null)
                            mServiceCallback.sendStopRecording();
                        break;
                    case BC_SEND_SETTEXTTOSPEECH:
                        if (mServiceCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                isTextToSpeech = bundle.getBoolean(Extra.EX_ISTEXTTOSPEECH);
                                mServiceCallback.sendSetTextToSpeech(isTextToSpeech);
                            }
                        }
                        break;
                    case BC_SEND_REINITTEXTTOSPEECH:
                        if (mServiceCallback != null)
                            mServiceCallback.sendReInitTextToSpeech();
                        break;
                    case BC_SEND_TESTTEXTTOSPEECH:
                        if (mServiceCallback != null)
                            mServiceCallback.sendTestTextToSpeech();
                        break;
                    case BC_SEND_ADDCOUNTDOWN:
                        if (mServiceCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                addCountdownValue = bundle.getInt(Extra.EX_ADDCOUNTDOWNVALUE);
                                mServiceCallback.sendAddCountdown(addCountdownValue);
                            }
                        }
                        break;
                    case BC_SEND_SETCOUNTDOWN:
                        if (mServiceCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                setCountdownValue = bundle.getInt(Extra.EX_SETCOUNTDOWNVALUE);
                                mServiceCallback.sendSetCountdown(setCountdownValue);
                            }
                        }
                        break;
                    case BC_SEND_RECODRINGKEYSLOCKED:
                        if (mServiceCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                isKeysLocked = bundle.getBoolean(Extra.EX_RECODRINGKEYSLOCKED);
                                mServiceCallback.sendRecordingKeysLocked(isKeysLocked);
                            }
                        }
                        break;
                    case BC_SEND_INTERNETCONNECTION:
                        // The global callback gets the network state read from ConnectivityManager
                        // when the broadcast is handled. EX_ISINTERNETCONNECTED, put by
                        // sendInternetConnection, is not read here. Sending false while a network
                        // is up still reports true.
                        if (mGlobalCallback != null) {
                            // Starts false, so a missing network or an unconnected one both report
                            // false.
                            isInternetConnected = false;
                            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (connectivityManager != null) {
                                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                if ((networkInfo != null) && networkInfo.isConnected()) {
                                    isInternetConnected = true;
                                }
                                // If the system returns no ConnectivityManager, the callback is
                                // not called at all, rather than being told false.
                                mGlobalCallback.onInternetConnection(isInternetConnected);
                            }
                        }
                        break;
                    case BC_REQUEST_SKUDETAILS:
                        if (mBillingCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                skuType = bundle.getString(Extra.EX_SKUTYPE);
                                skuId = bundle.getString(Extra.EX_SKUID);
                                mBillingCallback.getSkuDetails(skuType, skuId);
                            }
                        }
                        break;
                    case BC_SEND_SKUDETAILS:
                        if (mBillingCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                skuDetailsJsonStringArray = bundle.getStringArray(Extra.EX_SKUDETAILS);
                                mBillingCallback.onSkuDetails(skuDetailsJsonStringArray);
                            }
                        }
                        break;
                    case BC_REQUEST_PURCHASES:
                        if (mBillingCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                skuType = bundle.getString(Extra.EX_SKUTYPE);
                                mBillingCallback.getPurchases(skuType);
                            }
                        }
                        break;
                    case BC_SEND_PURCHASES:
                        if (mBillingCallback != null) {
                            bundle = intent.getExtras();
                            if (bundle != null) {
                                purchasesResponseCode = bundle.getInt(Extra.EX_PURCHASESRESPONSECODE);
                                purchasesJsonStringArray = bundle.getStringArray(Extra.EX_PURCHASES);
                                mBillingCallback.onPurchases(purchasesResponseCode, purchasesJsonStringArray);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends an action to current registered local broadcast receivers. Please look at the action predefined names submitted by the Action class
     *
     * @param goalId The current locally selected goalId.
     */
    public void sendGoalId(long goalId) {
        // While not activated, the intent is dropped, not queued. The same guard opens every send
        // and request method below. LocalBroadcastManager delivers on the main thread after this
        // call returns, and an active communicator whose filter holds the action also receives its
        // own broadcast.
        if (!mIsActivated) {
            return;
        }
        // Received by owners with a UI callback that added BC_SEND_GOALID to their extraFilters.
        Intent intent = new Intent(BC_SEND_GOALID);
        intent.putExtra(Extra.EX_GOALID, goalId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers. Please look at the action predefined names submitted by the Action class.<br>
     *
     * @param isStarted If the app is started ot not.
     */
    public void sendIsStarted(boolean isStarted) {
        if (!mIsActivated) {
            return;
        }
        // Received only by owners with an application callback, through ServiceFilter or
        // ApplicationFilter.
        Intent intent = new Intent(BC_SEND_ISSTARTED);
        intent.putExtra(Extra.EX_ISSTARTED, isStarted);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers. Please look at the action predefined names submitted by the Action class
     *
     * @param goalId The current locally selected goalId.
     */
    public void sendSetGoalId(long goalId) {
        if (!mIsActivated) {
            return;
        }
        // Received by owners using ApplicationFilter with an application callback set.
        Intent intent = new Intent(BC_SEND_SETGOALID);
        intent.putExtra(Extra.EX_GOALID, goalId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers. Please look at the action predefined names submitted by the Action class
     *
     * @param workoutId The workout Id of the last recording.
     */
    public void sendSetLastRecordingWorkoutId(long workoutId) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_SETLASTRECORDINGWORKOUTID);
        intent.putExtra(Extra.EX_WORKOUTID, workoutId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers. Please look at the action predefined names submitted by the Action class
     */
    public void sendResetLastRecordingWorkoutId() {
        if (!mIsActivated) {
            return;
        }
        // Carries no extras; the reset is signalled by the action alone.
        Intent intent = new Intent(BC_SEND_RESETLASTRECORDINGWORKOUTID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an requests to current registered local broadcast receivers.<br>
     */
    public void requestGoalUpdate() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_GOALUPDATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an requests to current registered local broadcast receivers.<br>
     */
    public void requestWorkoutId() {
        if (!mIsActivated) {
            return;
        }
        // Answered by the owner whose application callback is set and whose filter holds this
        // action, such as ServiceFilter.
        Intent intent = new Intent(BC_REQUEST_WORKOUTID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an requests to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void requestGoalId() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_GOALID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an requests to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void requestAutoPauseState() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_AUTOPAUSESTATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendRecordingState(RecordingState recordingState) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_RECORDINGSTATE);
        intent.putExtra(Extra.EX_RECORDINGSTATE, recordingState);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendLocation(Location location) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_LOCATION);
        intent.putExtra(Extra.EX_LOCATION, location);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendWeather(Weather weather) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_WEATHER);
        intent.putExtra(Extra.EX_WEATHER, weather);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendCountdown(int countdownValue) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_COUNTDOWN);
        intent.putExtra(Extra.EX_COUNTDOWN, countdownValue);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broacast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendWorkoutId(long workoutId) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_WORKOUTID);
        intent.putExtra(Extra.EX_WORKOUTID, workoutId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendAutoPauseState(int autoPauseState) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_AUTOPAUSESTATE);
        intent.putExtra(Extra.EX_AUTOPAUSESTATE, autoPauseState);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action
     * class
     */
    public void sendServiceWeatherState(WeatherServiceState serviceWeatherState) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_SERVICEWEATHERSTATE);
        intent.putExtra(Extra.EX_SERVICEWEATHERSTATE, serviceWeatherState);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewStatus, int satInView, int satUsedInFix) {
        if (!mIsActivated) {
            return;
        }
        // All six values are put together. onReceive reads each one and passes them on in this
        // same order.
        Intent intent = new Intent(BC_SEND_GPSSTATUS);
        intent.putExtra(Extra.EX_GPSERROR, gpsError);
        intent.putExtra(Extra.EX_PROVIDERLOCATIONMODE, providerLocationMode);
        intent.putExtra(Extra.EX_ISINTERNETON, isInternetOn);
        intent.putExtra(Extra.EX_GPSVIEWSTATUS, gpsViewStatus);
        intent.putExtra(Extra.EX_SATINVIEW, satInView);
        intent.putExtra(Extra.EX_SATUSEDINFIX, satUsedInFix);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendCompassBearing(double compassBearing) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_COMPASSBEARING);
        intent.putExtra(Extra.EX_COMPASSBEARING, compassBearing);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendLastKnownLocation(Location location) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_LASTKNOWNLOCATION);
        intent.putExtra(Extra.EX_LASTKNOWNLOCATION, location);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendGoalUpdate(long goalId, int intervalNumber, Bundle triggerBundle) {
        if (!mIsActivated) {
            return;
        }
        // A null trigger bundle is passed through. The receiver then gets null from getBundle.
        Intent intent = new Intent(BC_SEND_GOALUPDATE);
        intent.putExtra(Extra.EX_GOALID, goalId);
        intent.putExtra(Extra.EX_INTERVALLNUMBER, intervalNumber);
        intent.putExtra(Extra.EX_TRIGGERBUNDEL, triggerBundle);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendTextToSpeechStatus(TTSStatus ttsStatus) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_TEXTTOSPEECHSTATUS);
        intent.putExtra(Extra.EX_TEXTTOSPEECHSTATUS, ttsStatus);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void sendInternetConnection(boolean isInternetConnected) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_INTERNETCONNECTION);
        // This extra is carried along, but receivers get the state onReceive reads from
        // ConnectivityManager at delivery, not this value.
        intent.putExtra(Extra.EX_ISINTERNETCONNECTED, isInternetConnected);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action request to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendSensorState(int state) {
        if (!mIsActivated) {
            return;
        }
        // The int is delivered unchanged to onSensorState.
        Intent intent = new Intent(BC_SEND_SENSORSTATE);
        intent.putExtra(Extra.EX_SENSORSTATE, state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendSensorDataSet(int hrm, int batteryState) {
        if (!mIsActivated) {
            return;
        }
        // Heart rate and battery state share one intent and reach onSensorDataSet together.
        Intent intent = new Intent(BC_SEND_SENSORDATASET);
        intent.putExtra(Extra.EX_HEARTRATE, hrm);
        intent.putExtra(Extra.EX_BATTERYSTATE, batteryState);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendIsWorkoutSaving(long workoutId, boolean isWorkoutSaving) {
        if (!mIsActivated) {
            return;
        }
        // Both extras travel in one intent, so the UI callback always gets the flag together with
        // the workout id it belongs to.
        Intent intent = new Intent(BC_SEND_ISWORKOUTSAVING);
        intent.putExtra(Extra.EX_ISWORKOUTSAVING, isWorkoutSaving);
        intent.putExtra(Extra.EX_WORKOUTID, workoutId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendIsSelfeStarted(boolean isSelfStarted) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_ISSELFSTARTED);
        intent.putExtra(Extra.EX_ISSELFSTARTED, isSelfStarted);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestRecordingState() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_RECORDINGSTATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestWeather() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_WEATHER);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestLocation() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_LOCATION);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestCoundown() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_COUNTDOWN);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered Local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestLastKnownLocation() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_LASTKNOWNLOCATION);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestWeatherState() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_WEATHERSTATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestSensorState() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_SENSORSTATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestGpsStatus() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_GPSSTATUS);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestTextToSpeechStatus() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_TEXTTOSPEECHSTATUS);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestIsWorkoutSaving() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_ISWORKOUTSAVING);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void requestIsSelfStarted() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_REQUEST_ISSELFSTARTED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendStartRecording(int plateNumber, long goalId) {
        if (!mIsActivated) {
            return;
        }
        // The first argument is stored under EX_SPORTNUMBER. onReceive passes it back as the first
        // argument of sendStartRecording, with goalId as the second. Without the bundle the
        // service callback is not called.
        Intent intent = new Intent(BC_SEND_STARTRECORDING);
        intent.putExtra(Extra.EX_SPORTNUMBER, plateNumber);
        intent.putExtra(Extra.EX_GOALID, goalId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendPauseRecording() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_PAUSERECODRING);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendResumeRecording() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_RESUMERECORDING);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendStopRecording() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_STOPRECORDING);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendSetTextToSpeech(boolean isTextToSpeech) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_SETTEXTTOSPEECH);
        intent.putExtra(Extra.EX_ISTEXTTOSPEECH, isTextToSpeech);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendReInitTextToSpeech() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_REINITTEXTTOSPEECH);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendTestTextToSpeech() {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_TESTTEXTTOSPEECH);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendAddCountdown(int addCountdownValue) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_ADDCOUNTDOWN);
        intent.putExtra(Extra.EX_ADDCOUNTDOWNVALUE, addCountdownValue);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an command/action to current registered local broadcast receivers.<br> Please look at the action predefined names submitted by the Action class
     */
    public void sendSetCountdown(int setCountdownValue) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_SETCOUNTDOWN);
        intent.putExtra(Extra.EX_SETCOUNTDOWNVALUE, setCountdownValue);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendRecordingKeysLocked(boolean isKeysLocked) {
        if (!mIsActivated) {
            return;
        }
        Intent intent = new Intent(BC_SEND_RECODRINGKEYSLOCKED);
        intent.putExtra(Extra.EX_RECODRINGKEYSLOCKED, isKeysLocked);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Forces a request from the settings to get the unit of length.
     */
    public void requestUnitLenght() {
        if (!mIsActivated) {
            return;
        }
        // Unlike onSharedPreferenceChanged, these request methods do not catch exceptions. A
        // non-numeric stored value, or an out-of-range index, throws NumberFormatException or
        // ArrayIndexOutOfBoundsException to the caller.
        if (mSharedPreferences != null && mSettingsCallback != null){
            if (mSharedPreferences != null) {
                String key = mSharedPreferences.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0");
                // Calls this communicator's own settings callback directly and synchronously.
                // Nothing is broadcast, so other communicators are not told.
                mSettingsCallback.onUnitLengthChanged(UnitLength.values()[Integer.parseInt(key)]);
            }
        }
    }

    /**
     * Forces a request from the settings to get the unit of temperature.
     */
    public void requestUnitTemperature() {
        if (!mIsActivated) {
            return;
        }
        if (mSharedPreferences != null && mSettingsCallback != null){
            if (mSharedPreferences != null) {
                String key = mSharedPreferences.getString(mContext.getResources().getString(R.string.settings_app_unit_temperature_key), "0");
                mSettingsCallback.onUnitTemperatureChanged(UnitTemperature.values()[Integer.parseInt(key)]);
            }
        }
    }

    /**
     * Forces a request from the settings to get the unit of energy.
     */
    public void requestUnitEnergy() {
        if (!mIsActivated) {
            return;
        }
        if (mSharedPreferences != null && mSettingsCallback != null){
            if (mSharedPreferences != null) {
                String key = mSharedPreferences.getString(mContext.getResources().getString(R.string.settings_app_unit_energy_key), "0");
                mSettingsCallback.onUnitEnergyChanged(UnitEnergy.values()[Integer.parseInt(key)]);
            }
        }
    }

    /**
     * Forces a request from the settings to get the gender information.
     */
    public void requestGender() {
        if (!mIsActivated) {
            return;
        }
        if (mSharedPreferences != null && mSettingsCallback != null){
            if (mSharedPreferences != null) {
                String key = mSharedPreferences.getString(mContext.getResources().getString(R.string.settings_user_gender_key), "0");
                mSettingsCallback.onGenderChanged(Gender.values()[Integer.parseInt(key)]);
            }
        }
    }

    /**
     * Forces a request from the settings to get the sportnumber information.
     */
    public void requestSportnumber() {
        if (!mIsActivated) {
            return;
        }
        if (mSharedPreferences != null && mSettingsCallback != null){
            if (mSharedPreferences != null) {
                // Read with getInt, matching the type sendSportnumber stores. A value stored under
                // another type throws ClassCastException to the caller.
                int sportnumber = mSharedPreferences.getInt(mContext.getResources().getString(R.string.settings_app_default_sport_key), 0);
                mSettingsCallback.onSportChanged(sportnumber);
            }
        }
    }

    /**
     * Stores the sport number in the preferences.
     */
    public void sendSportnumber(int sportnumber) {
        if (!mIsActivated) {
            return;
        }
        // Stores the value instead of broadcasting it. apply() updates memory at once and writes
        // to disk later. Settings callbacks learn of the new value through
        // onSharedPreferenceChanged, like any other preference change.
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(mContext.getResources().getString(R.string.settings_app_default_sport_key), sportnumber);
            editor.apply();
        }
    }

    /**
     * Stores in the preferences whether the energy manager warning is shown.
     */
    public void sendShowEnergyManagerWarning(boolean showWarning) {
        if (!mIsActivated) {
            return;
        }
        // Same path as sendSportnumber: the value reaches settings callbacks through the
        // preference listener, not through an intent.
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("SHOWENERGYMANAGERWARNING_KEY", showWarning);
            editor.apply();
        }
    }

    /**
     * Reads from the preferences whether the energy manager warning is shown and passes it to the settings callback.
     */
    public void requestShowEnergyManagerWarning() {
        // No activation check here. It works after deactivate if activate ran once before, and
        // does nothing before the first activate because the field is still null.
        if (mSettingsCallback != null && mSharedPreferences != null) {
            boolean isShown = mSharedPreferences.getBoolean("SHOWENERGYMANAGERWARNING_KEY", false);
            mSettingsCallback.onShowEnergyManagerWarning(isShown);
        }
    }

    /**
     * Checks the active network and passes the internet connection state to the global callback.
     */
    public void requestInternetConnection() {
        if (!mIsActivated) {
            return;
        }

        // Calls only this communicator's global callback, synchronously. This differs from
        // BC_SEND_INTERNETCONNECTION, which reaches every active owner with a global callback.
        if (mGlobalCallback != null && mContext !=null) {
            boolean isInternetConnected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if ((networkInfo != null) && networkInfo.isConnected()) {
                    isInternetConnected = true;
                }
                mGlobalCallback.onInternetConnection(isInternetConnected);
            }
        }
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void requestSkuDetails(String skuType, String skuId) {
        if (!mIsActivated) {
            return;
        }

        // A null skuId is put as a null extra. getString then returns null at the receiver, and
        // the billing callback gets null.
        Intent intent = new Intent(BC_REQUEST_SKUDETAILS);
        intent.putExtra(Extra.EX_SKUTYPE, skuType);
        intent.putExtra(Extra.EX_SKUID, skuId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendSkuDetails(String[] skuDetailsJsonStringArray) {
        if (!mIsActivated) {
            return;
        }

        Intent intent = new Intent(BC_SEND_SKUDETAILS);
        intent.putExtra(Extra.EX_SKUDETAILS, skuDetailsJsonStringArray);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an request to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void requestPurchases(String skuType) {
        if (!mIsActivated) {
            return;
        }

        Intent intent = new Intent(BC_REQUEST_PURCHASES);
        intent.putExtra(Extra.EX_SKUTYPE, skuType);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends an action to current registered local broadcast receivers.<br>
     * Please look at the action predefined names submitted by the Action class
     */
    public void sendPurchases(int responseCode, String[] purchasesJsonStringArray) {
        if (!mIsActivated) {
            return;
        }

        // The response code and the array travel together. A null array reaches onPurchases as
        // null.
        Intent intent = new Intent(BC_SEND_PURCHASES);
        intent.putExtra(Extra.EX_PURCHASESRESPONSECODE, responseCode);
        intent.putExtra(Extra.EX_PURCHASES, purchasesJsonStringArray);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The Action class defines the action (intent) names for global communication with the BroadcastCommunicator.
     */
    public static class Action {
        // Preferences
        public static final String BC_SEND_PREFUNITLENGHT = "BC_SEND_PREFUNITLENGHT";
        /**
         * These four are used only in the constructor, to keep preference actions out of the
         * IntentFilter.
         */
        public static final String BC_SEND_PREFUNITTEMPERATURE = "BC_SEND_PREFUNITTEMPERATURE";
        public static final String BC_SEND_PREFUNITENERGY = "BC_SEND_PREFUNITENERGY";
        public static final String BC_SEND_PREFGENDER = "BC_SEND_PREFGENDER";

        // UI
        /**
         * UI: Sends the current location.
         */
        public static final String BC_SEND_LOCATION = "BC_SEND_LOCATION";
        /**
         * UI: Sends the current weather of the user.
         */
        public static final String BC_SEND_WEATHER = "BC_SEND_WEATHER";
        /**
         * UI: Sends the current sport number.
         */
        public static final String BC_SEND_SPORTNUMBER = "BC_SEND_SPORTNUMBER";
        /**
         * UI: Sends the current countdown.
         */
        public static final String BC_SEND_COUNTDOWN = "BC_SEND_COUNTDOWN";
        /**
         * As with the other constants, the value equals the name. Keeping each value unique is
         * what the switch in onReceive relies on.
         */
        public static final String BC_SEND_WORKOUTID = "BC_SEND_WORKOUTID";
        public static final String BC_SEND_AUTOPAUSESTATE = "BC_SEND_AUTOPAUSESTATE";
        /**
         * UI: Sends the current recording state.
         */
        public static final String BC_SEND_RECORDINGSTATE = "BC_SEND_RECORDINGSTATE";
        public static final String BC_SEND_LASTKNOWNLOCATION = "BC_SEND_LASTKNOWNLOCATION";
        public static final String BC_SEND_COMPASSBEARING = "BC_SEND_COMPASSBEARING";
        public static final String BC_SEND_SENSORSTATE = "BC_SEND_SENSORSTATE";
        public static final String BC_SEND_SENSORDATASET = "BC_SEND_SENSORDATASET";
        public static final String BC_SEND_SERVICEWEATHERSTATE = "BC_SEND_SERVICEWEATHERSTATE";
        public static final String BC_SEND_TEXTTOSPEECHSTATUS = "BC_SEND_TEXTTOSPEECHSTATUS";
        public static final String BC_SEND_GPSSTATUS = "BC_SEND_GPSSTATUS";
        public static final String BC_SEND_GOALUPDATE = "BC_SEND_GOALUPDATE";
        /**
         * The value is the platform's connectivity action name, not a BC_ name. It still travels
         * only through LocalBroadcastManager, which delivers only broadcasts sent through its own
         * sendBroadcast. System connectivity broadcasts therefore never reach onReceive; only
         * sendInternetConnection triggers this case.
         */
        public static final String BC_SEND_INTERNETCONNECTION = "android.net.conn.CONNECTIVITY_CHANGE";

        // Service
        public static final String BC_SEND_ISSTARTED = "BC_SEND_ISSTARTED";
        public static final String BC_SEND_SETGOALID = "BC_SEND_SETGOALID";
        public static final String BC_SEND_SETLASTRECORDINGWORKOUTID = "BC_SEND_SETLASTRECORDINGWORKOUTID";
        /**
         * SERVICE: Request to get the GoalId.
         */
        public static final String BC_REQUEST_GOALID = "BC_REQUEST_GOALID";
        /**
         * SERVICE: Request to update the goal.
         */
        public static final String BC_REQUEST_GOALUPDATE = "BC_REQUEST_GOALUPDATE";
        /**
         * SERVICE: Request to reset the current last recording workout Id.
         */
        public static final String BC_SEND_RESETLASTRECORDINGWORKOUTID = "BC_SEND_RESETLASTRECORDINGWORKOUTID";
        /**
         * SERVICE: Request to get the WorkoutId.
         */
        public static final String BC_REQUEST_WORKOUTID = "BC_REQUEST_WORKOUTID";
        /**
         * SERVICE: Request to get the autopause state
         */
        public static final String BC_REQUEST_AUTOPAUSESTATE = "BC_REQUEST_AUTOPAUSESTATE";
        public static final String BC_SEND_ISWORKOUTSAVING = "BC_SEND_ISWORKOUTSAVING";
        public static final String BC_SEND_ISSELFSTARTED = "BC_SEND_ISSELFSTARTED";
        /**
         * SERVICE: Sends whether the recording keys are locked.
         */
        public static final String BC_SEND_RECODRINGKEYSLOCKED = "BC_SEND_RECODRINGKEYSLOCKED";
        /**
         * SERVICE: Request to add the given time to the current countdown.
         */
        public static final String BC_SEND_ADDCOUNTDOWN = "BC_SEND_ADDCOUNTDOWN";
        /**
         * SERVICE: Request to set the time for the countdown.
         */
        public static final String BC_SEND_SETCOUNTDOWN = "BC_SEND_SETCOUNTDOWN";
        /**
         * SERVICE: Request to test the text to speech engine.
         */
        public static final String BC_SEND_TESTTEXTTOSPEECH = "BC_SEND_TESTTEXTTOSPEECH";
        /**
         * SERVICE: Request to reinitialize the text to speech engine.
         */
        public static final String BC_SEND_REINITTEXTTOSPEECH = "BC_SEND_REINITTEXTTOSPEECH";
        /**
         * SERVICE: Request to activate or deactivate the text to speech engine.
         */
        public static final String BC_SEND_SETTEXTTOSPEECH = "BC_SEND_SETTEXTTOSPEECH";
        /**
         * SERVICE: Request of the record state.
         */
        public static final String BC_REQUEST_RECORDINGSTATE = "BC_REQUEST_RECORDINGSTATE";
        /**
         * SERVICE: Request to get the current location.
         */
        public static final String BC_REQUEST_LOCATION = "BC_REQUEST_LOCATION";
        /**
         * SERVICE: Request to get the current weather.
         */
        public static final String BC_REQUEST_WEATHER = "BC_REQUEST_WEATHER";
        /**
         * SERVICE: Used to start recording. Bundles have to be attached (EX_SPORTNUMBER and EX_GOALID).
         */
        public static final String BC_SEND_STARTRECORDING = "BC_SEND_STARTRECORDING";
        /**
         * SERVICE: Used to pause recording.
         */
        public static final String BC_SEND_PAUSERECODRING = "BC_SEND_PAUSERECODRING";
        /**
         * SERVICE: Used to resume recording.
         */
        public static final String BC_SEND_RESUMERECORDING = "BC_SEND_RESUMERECORDING";
        /**
         * SERVICE: Used to stop recording.
         */
        public static final String BC_SEND_STOPRECORDING = "BC_SEND_STOPRECORDING";
        /**
         * SERVICE: Request to get the time for the countdown.
         */
        public static final String BC_REQUEST_COUNTDOWN = "BC_REQUEST_COUNTDOWN";
        /**
         * SERVICE: Request to get the last know location.
         */
        public static final String BC_REQUEST_LASTKNOWNLOCATION = "BC_REQUEST_LASTKNOWNLOCATION";
        /**
         * SERVICE: Request to get the state of the Weather class.
         */
        public static final String BC_REQUEST_WEATHERSTATE = "BC_REQUEST_WEATHERSTATE";
        /**
         * SERVICE: Request to get the state of the sensors.
         */
        public static final String BC_REQUEST_SENSORSTATE = "BC_REQUEST_SENSORSTATE";
        /**
         * SERVICE: Request to get the status (gps location error, gps accuracy, internet connection...) of the location providers.
         */
        public static final String BC_REQUEST_GPSSTATUS = "BC_REQUEST_GPSSTATUS";
        /**
         * SERVICE: Request to get the status of the text to speech (TTS) engine.
         */
        public static final String BC_REQUEST_TEXTTOSPEECHSTATUS = "BC_REQUEST_TEXTTOSPEECHSTATUS";
        /**
         * SERVICE: Request to get if the current workout is saved right now
         */
        public static final String BC_REQUEST_ISWORKOUTSAVING = "BC_REQUEST_ISWORKOUTSAVING";
        /**
         * SERVICE: Request whether the app was self started.
         */
        public static final String BC_REQUEST_ISSELFSTARTED = "BC_REQUEST_ISSELFSTARTED";

        // BILLING
        /**
         * BILLING: Request to get the SKU details from the billing. Extra string EX_SKUTYPE has to be provided with the possible value of SkuType. Extra
         * string EX_SKUID can be set null if all SKU details for the type should be reported back.
         */
        public static final String BC_REQUEST_SKUDETAILS = "BC_REQUEST_SKUDETAILS";
        /**
         * BILLING: Send the SKU details from the billing back. Extra string EX_SKUDETAILS has to be provided with the all found SKU details in serialized
         * SkuDetails class objects.
         */
        public static final String BC_SEND_SKUDETAILS = "BC_SEND_SKUDETAILS";
        /**
         * BILLING: Request to get the purchased SKUs from the billing. Extra string EX_SKUTYPE has to be provided with the possible value of SkuType.
         */
        public static final String BC_REQUEST_PURCHASES = "BC_REQUEST_PURCHASES";
        /**
         * BILLING: Send the results to the purchases request from the billing back to listener. Extra string EX_PURCHASESRESPONSECODE has to be provided.
         * Extra string EX_PURCHASES has to be provided with all possila found purchased SKUs serialized PurchaseDetail objects.
         */
        public static final String BC_SEND_PURCHASES = "BC_SEND_PURCHASES";

        // INTERNAL
        /**
         * INTERNAL: Sends the set goal Id.
         */
        public static final String BC_SEND_GOALID = "BC_SEND_GOALID";
    }

    /**
     * The extra keys are private to this class. Senders and receivers can only use matching keys
     * by going through the methods of BroadcastCommunicator.
     */
    private static class Extra {
        /**
         * UI: Bundle for {@link #BC_SEND_RECORDINGSTATE} to send the state of the record button.
         */
        static final String EX_RECORDINGSTATE = "EX_RECORDINGSTATE";
        /**
         * UI: Bundle for {@link #BC_SEND_WEATHER} to send the current weather.
         */
        static final String EX_WEATHER = "EX_WEATHER";
        /**
         * UI: Bundle for {@link #BC_SEND_LOCATION} to send the current location.
         */
        static final String EX_LOCATION = "EX_LOCATION";
        /**
         * UI: Bundle for {@link #BC_SEND_SERVICEWEATHERSTATE} to send the state of the weather class.
         */
        static final String EX_SERVICEWEATHERSTATE = "EX_SERVICEWEATHERSTATE";
        /**
         * UI: Bundle for {@link #BC_SEND_WORKOUTID} to send the workout Id.
         */
        static final String EX_WORKOUTID = "EX_WORKOUTID";
        /**
         * UI: Bundle for {@link #BC_SEND_GOALUPDATE} to send the goals interval number.
         */
        static final String EX_INTERVALLNUMBER = "EX_INTERVALLNUMBER";
        /**
         * UI: Bundle for {@link #BC_SEND_GOALUPDATE} to send the goals trigger bundle.
         */
        static final String EX_TRIGGERBUNDEL = "EX_TRIGGERBUNDEL";
        /**
         * UI: Bundle for {@link #BC_SEND_GOALUPDATE} to send the set goal Id.
         */
        static final String EX_GOALID = "EX_GOALID";
        /**
         * UI: Bundle for {@link #BC_SEND_ISWORKOUTSAVING} to send the state.
         */
        static final String EX_ISWORKOUTSAVING = "EX_ISWORKOUTSAVING";
        /**
         * UI: Bundle for {@link #BC_SEND_ISSELFSTARTED} to send the state.
         */
        static final String EX_ISSELFSTARTED = "EX_ISSELFSTARTED";
        /**
         * UI: Bundle for {@link #BC_SEND_ISSTARTED} to send if the app is started.
         */
        static final String EX_ISSTARTED = "EX_ISSTARTED";
        /**
         * UI: Bundle for {@link #BC_SEND_SENSORSTATE} to send the state of the sensors.
         */
        static final String EX_SENSORSTATE = "EX_SENSORSTATE";
        /**
         * UI: Bundle for {@link #BC_SEND_SENSORDATASET} to send the current heartrate.
         */
        static final String EX_HEARTRATE = "EX_HEARTRATE";
        /**
         * UI: Bundle for {@link #BC_SEND_AUTOPAUSESTATE} to send the state.
         */
        static final String EX_AUTOPAUSESTATE = "EX_AUTOPAUSESTATE";
        /**
         * UI: Bundle for {@link #BC_SEND_SENSORDATASET} to send the current battery state of an sensor.
         */
        static final String EX_BATTERYSTATE = "EX_BATTERYSTATE";
        /**
         * UI: Bundle for {@link #BC_SEND_COMPASSBEARING} to send the compass bearing.
         */
        static final String EX_COMPASSBEARING = "EX_COMPASSBEARING";
        /**
         * UI: Bundle for {@link #BC_SEND_LASTKNOWNLOCATION} to send the last know location.
         */
        static final String EX_LASTKNOWNLOCATION = "EX_LASTKNOWNLOCATION";
        /**
         * UI: Bundle for {@link #BC_SEND_COUNTDOWN} to send the current countdown.
         */
        static final String EX_COUNTDOWN = "EX_COUNTDOWN";
        /**
         * UI: Bundle for {@link #BC_SEND_TEXTTOSPEECHSTATUS} to send the test to speech engine status.
         */
        static final String EX_TEXTTOSPEECHSTATUS = "EX_TEXTTOSPEECHSTATUS";
        /**
         * UI: Bundle for {@link #BC_SEND_GPSSTATUS} to send the gps error.
         */
        static final String EX_GPSERROR = "EX_GPSERROR";
        /**
         * UI: Bundle for {@link #BC_SEND_GPSSTATUS} to send the location mode of the current location provider.
         */
        static final String EX_PROVIDERLOCATIONMODE = "EX_PROVIDERLOCATIONMODE";
        /**
         * UI: Bundle for {@link #BC_SEND_GPSSTATUS} to send the if the internet connection is on or off.
         */
        static final String EX_ISINTERNETON = "EX_ISINTERNETON";
        /**
         * UI: Bundle for {@link #BC_SEND_GPSSTATUS} to send the gps view status.
         */
        static final String EX_GPSVIEWSTATUS = "EX_GPSVIEWSTATUS";
        /**
         * UI: Bundle for {@link #BC_SEND_GPSSTATUS} to send the number of satellite in view.
         */
        static final String EX_SATINVIEW = "EX_SATINVIEW";
        /**
         * UI: Bundle for {@link #BC_SEND_GPSSTATUS} to send the number of satellite used in fix.
         */
        static final String EX_SATUSEDINFIX = "EX_SATUSEDINFIX";
        /**
         * SERVICE: Bundle for {@link #BC_SEND_STARTRECORDING} to send the sport number.
         */
        static final String EX_SPORTNUMBER = "EX_SPORTNUMBER";
        /**
         * SERVICE: Bundle for {@link #BC_SEND_INTERNETCONNECTION} to send the if the internet is connected or not.
         */
        static final String EX_ISINTERNETCONNECTED = "EX_ISINTERNETCONNECTED";
        /**
         * SERVICE: Bundle for {@link #BC_SEND_SETTEXTTOSPEECH} to send if text to speech is activated.
         */
        static final String EX_ISTEXTTOSPEECH = "EX_ISTEXTTOSPEECH";
        /**
         * SERVICE: Bundle for {@link #BC_SEND_ADDCOUNTDOWN} to send how much time should be added to the countdown from now.
         */
        static final String EX_ADDCOUNTDOWNVALUE = "EX_ADDCOUNTDOWNVALUE";
        /**
         * SERVICE: Bundle for {@link #BC_SEND_SETCOUNTDOWN} to send countdown value to set the new value.
         */
        static final String EX_SETCOUNTDOWNVALUE = "EX_SETCOUNTDOWNVALUE";
        /**
         * SERVICE: Used to has to be provided with the possible value of SkuType.
         */
        static final String EX_SKUTYPE = "EX_SKUTYPE";
        /**
         * SERVICE: Used to has to be provided with the possible specific SkuId to get.
         */
        static final String EX_SKUID = "EX_SKUID";
        /**
         * SERVICE: Used to has to be provided with the all found SKU details serialized SkuDetails class objects.
         */
        static final String EX_SKUDETAILS = "EX_SKUDETAILS";
        /**
         * SERVICE: Used to has to be provided with the responseCode from the purchase request.
         */
        static final String EX_PURCHASESRESPONSECODE = "EX_PURCHASESRESPONSECODE";
        /**
         * SERVICE: Used to has to be provided with all possila found purchased SKUs serialized PurchaseDetail objects.
         */
        static final String EX_PURCHASES = "EX_PURCHASES";
        /**
         * SERVICE: Bundle for {@link #BC_SEND_RECODRINGKEYSLOCKED} to send the keys locked state.
         */
        static final String EX_RECODRINGKEYSLOCKED = "EX_RECODRINGKEYSLOCKED";
    }
}
