/*
 * Bridges in-process LocalBroadcastManager traffic and default SharedPreferences changes to a set
 * of listener fields. The constructor turns an action list into an IntentFilter, register hooks
 * this receiver to that filter and to preference changes, and unregister undoes both. Every send
 * and request method builds an Intent with typed extras and broadcasts it only while registered.
 * onReceive maps each handled action to a listener or service call, reading the same extra keys
 * the senders write, and onSharedPreferenceChanged does the same for a fixed set of preference
 * keys. Callers fill the listener fields they need, pick a matching action list and call register
 * before sending.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.crop.WorkoutTask;
import app.sensor.model.WeatherData;
import app.prefs2.NetworkUtils;

import com.mivatec.R;
import com.mivatec.services.DataCollectorService;
import com.mivatec.services.TrackRecorder;

public final class ServiceEventReceiver extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Action lists for the constructor. Only actions in the filter reach onReceive, so a caller
     * picks the list that matches the listener fields it fills. DEFAULT_FLAGS holds send
     * actions such as BC_SEND_STARTRECORDING, so a registered instance sees its own
     * sendStartRecording.
     */
    public static final String[] DEFAULT_FLAGS = {"BC_SEND_ISSTARTED", "BC_SEND_STARTRECORDING", "BC_SEND_PAUSERECODRING", "BC_SEND_RESUMERECORDING", "BC_SEND_STOPRECORDING", "BC_SEND_SETTEXTTOSPEECH", "BC_SEND_REINITTEXTTOSPEECH", "BC_SEND_TESTTEXTTOSPEECH", "BC_SEND_ADDCOUNTDOWN", "BC_SEND_SETCOUNTDOWN", "BC_SEND_RECODRINGKEYSLOCKED", "BC_REQUEST_RECORDINGSTATE", "BC_REQUEST_LOCATION", "BC_REQUEST_WEATHER", "BC_REQUEST_COUNTDOWN", "BC_REQUEST_LASTKNOWNLOCATION", "BC_REQUEST_WEATHERSTATE", "BC_REQUEST_SENSORSTATE", "BC_REQUEST_GPSSTATUS", "BC_REQUEST_TEXTTOSPEECHSTATUS", "BC_REQUEST_WORKOUTID", "BC_REQUEST_GOALUPDATE", "BC_REQUEST_AUTOPAUSESTATE", "BC_REQUEST_ISWORKOUTSAVING", "BC_SEND_ISSTARTED", "BC_SEND_SETGOALID", "BC_SEND_SETLASTRECORDINGWORKOUTID", "BC_SEND_RESETLASTRECORDINGWORKOUTID"};
    /**
     * Actions that carry service output, mostly unpacked in onReceive into dataListener calls; the
     * connectivity action is routed to connectivityListener instead.
     */
    public static final String[] dataActions = {"BC_SEND_RECORDINGSTATE", "BC_SEND_WEATHER", "BC_SEND_LOCATION", "BC_SEND_SPORTNUMBER", "BC_SEND_COUNTDOWN", "BC_SEND_SENSORDATASET", "BC_SEND_SENSORSTATE", "android.net.conn.CONNECTIVITY_CHANGE", "BC_SEND_TEXTTOSPEECHSTATUS", "BC_SEND_GOALUPDATE", "BC_SEND_LASTKNOWNLOCATION", "BC_SEND_COMPASSBEARING", "BC_SEND_GPSSTATUS", "BC_SEND_SERVICEWEATHERSTATE", "BC_SEND_WORKOUTID", "BC_SEND_ISWORKOUTSAVING", "BC_SEND_ISSELFSTARTED", "BC_SEND_AUTOPAUSESTATE"};
    /**
     * These cases act only when serviceHost is set; the same four actions also close
     * DEFAULT_FLAGS.
     */
    public static final String[] DEFAULT_CONFIG = {"BC_SEND_ISSTARTED", "BC_SEND_SETGOALID", "BC_SEND_SETLASTRECORDINGWORKOUTID", "BC_SEND_RESETLASTRECORDINGWORKOUTID"};
    /**
     * Billing request and reply actions; each one's case in onReceive calls only billingListener,
     * so an instance built with this list needs just that field set.
     */
    public static final String[] DEFAULT_FILTER = {"BC_REQUEST_SKUDETAILS", "BC_SEND_SKUDETAILS", "BC_REQUEST_PURCHASES", "BC_SEND_PURCHASES", "BC_SEND_BILLINGSERVICECONNETED", "BC_REQUEST_BILLINGSERVICECONNETED", "BC_REQUEST_ISPRODUCTPURCHASED", "BC_SEND_ISPRODUCTPURCHASED", "BC_SEND_SKUDETAILS_UPDATED"};
    /**
     * Holds the application context rather than the passed one, so the receiver does not keep a
     * given Activity or Service alive; it is used for LocalBroadcastManager, resources and the
     * connectivity lookup.
     */
    public final Context context;
    /**
     * Built once in the constructor and never changed afterwards; register hands this exact filter
     * to LocalBroadcastManager.
     */
    public final IntentFilter filter;
    /**
     * Gates every broadcast sender and the preference helpers; register and unregister each check
     * it first, so calling either twice in a row has no further effect.
     */
    public boolean registered;
    /**
     * The listener fields are public and set by callers; when one is null, the onReceive cases
     * that need it do nothing, so the incoming intent is dropped.
     */
    public BooleanResultCallback connectivityListener;
    public TrackingCallbacks dataListener;
    public WorkoutEventListener billingListener;
    public SettingsChangeListener settingsListener;
    /**
     * Every onReceive case that uses this casts it to DataCollectorService, so a non-null value of
     * another ServiceHost type would throw ClassCastException when one of those actions arrives.
     */
    public ServiceHost serviceHost;
    public ActivityCallbacks recordingListener;
    /**
     * Stays null until register fetches the default preferences; the apply and store helpers test
     * both it and registered before touching it.
     */
    public SharedPreferences preferences;

    /**
     * A null actions array leaves the filter empty, so after register this instance receives
     * nothing but can still send.
     */
    public ServiceEventReceiver(Context context, String[] actions) {
        this.context = context.getApplicationContext();

        this.filter = new IntentFilter();


        if (actions != null) {
            for (String action : actions)
                switch (action) {
                    // These four preference-unit actions are left out of the filter even when a
                    // caller lists them; every other string, duplicates included, is added as
                    // given.
                    case "BC_SEND_PREFUNITTEMPERATURE":
                    case "BC_SEND_PREFUNITENERGY":
                    case "BC_SEND_PREFUNITLENGHT":
                    case "BC_SEND_PREFGENDER": {
                        break;
                    }
                    default:
                        this.filter.addAction(action);
                }
        }
    }

    /**
     * Broadcasts reach every registered receiver in this process whose filter holds the action,
     * including this one; the receiving case hands the int to dataListener.onTextToSpeechStatus.
     */
    public final void sendTextToSpeechStatus(int status) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_TEXTTOSPEECHSTATUS");

        intent.putExtra("EX_TEXTTOSPEECHSTATUS", status);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Unregisters the broadcast receiver and then the preference listener; preferences keeps its
     * reference, but registered going false makes the helpers that read it skip.
     */
    public final void unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(context
            ).unregisterReceiver(this);

            if (preferences != null)
                preferences.unregisterOnSharedPreferenceChangeListener(this);

            registered = false;
        }
    }

    /**
     * Carries no extras; a receiver with recordingListener set answers by calling
     * onRequestLastKnownLocation, which is expected to reply with sendLastKnownLocation.
     */
    public final void requestLastKnownLocation() {
        if (!registered)
            return;

        Intent intent = new Intent("BC_REQUEST_LASTKNOWNLOCATION");

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Reads the goal key as a string, defaulting to "0", and parses it: stored "3" gives
     * onSportChanged(3), a missing value gives onSportChanged(0). Unlike
     * onSharedPreferenceChanged, this has no try block, so a non-numeric string throws
     * NumberFormatException to the caller.
     */
    public final void applyStoredGoal() {
        if (registered && preferences != null)
            if (settingsListener != null)
                if (preferences != null)
                    settingsListener.onSportChanged(Integer.parseInt(preferences.getString(context.getResources().getString(R.string.prefs_general_goal_key), "0")));
    }

    /**
     * The receiving case reads both extras but calls billingListener.onPause2 without arguments,
     * and only when the intent has extras.
     */
    public final void sendBillingServiceConnected(int responseCode, boolean connected) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_BILLINGSERVICECONNETED");

        intent.putExtra("EX_BILLINGSERVICECONNETED", connected);
        intent.putExtra("EX_BILLINGSERVICERESPONSECODE", responseCode);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Answered in onReceive by recordingListener.onRequestRecordingState; the reply is expected to
     * come back as BC_SEND_RECORDINGSTATE via sendRecordingState.
     */
    public final void requestRecordingState() {
        if (!registered)
            return;

        Intent intent = new Intent("BC_REQUEST_RECORDINGSTATE");

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Location is Parcelable, so it travels as a parcelable extra; the receiving case reads it
     * with getParcelable and passes null through when the key is absent.
     */
    public final void sendLocation(Location location) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_LOCATION");

        intent.putExtra("EX_LOCATION", location);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * The receiver is registered before preferences are fetched; once registered is true,
     * preferences is non-null, which applyStoredGoal, storeCountdown and the other helpers rely
     * on.
     */
    public final void register() {
        if (!registered) {



            LocalBroadcastManager.getInstance(context
            ).registerReceiver(this, filter);


            preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            preferences.registerOnSharedPreferenceChangeListener(this);

            registered = true;
        }
    }

    /**
     * Received by the BC_SEND_SENSORSTATE case, which passes the int to
     * dataListener.onSensorState; a missing key arrives as 0.
     */
    public final void sendSensorState(int sensorState) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_SENSORSTATE");

        intent.putExtra("EX_SENSORSTATE", sensorState);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Sends BC_REQUEST_GOALUPDATE with no extras; a receiver with recordingListener set calls
     * onRequestGoalUpdate, and goal data comes back under BC_SEND_GOALUPDATE.
     */
    public final void sendGoalUpdateRequest() {
        if (!registered)
            return;


        Intent intent = new Intent("BC_REQUEST_GOALUPDATE");

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Works synchronously with no broadcast: while registered and with connectivityListener set,
     * it asks NetworkUtils.hasAnyTransport and reports the result directly. If the platform
     * returns no ConnectivityManager, the listener is not called at all.
     */
    public final void checkConnectivity() {
        if (!registered)
            return;

        if (connectivityListener != null) {
            Context context = this.context;
            if (context != null && ((ConnectivityManager) context.getSystemService("connectivity")) != null) {
                boolean hasTransport = NetworkUtils.hasAnyTransport(context);
                connectivityListener.onResult(hasTransport);
            }

        }
    }

    /**
     * A receiver with serviceHost set answers through the service's own eventReceiver with the
     * current session id, or -1 when no workout recorder exists.
     */
    public final void requestWorkoutId() {
        if (!registered)
            return;

        Intent intent = new Intent("BC_REQUEST_WORKOUTID");

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * The receiving case reads EX_WEATHER with getParcelable and casts it to WeatherData before
     * calling dataListener.onWeather.
     */
    public final void sendWeather(WeatherData weatherData) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_WEATHER");

        intent.putExtra("EX_WEATHER", weatherData);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Delivered to dataListener.onCountdown; storeCountdown is the separate path that persists a
     * countdown value.
     */
    public final void sendCountdown(int countdown) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_COUNTDOWN");

        intent.putExtra("EX_COUNTDOWN", countdown);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Same transport as sendLocation but under its own action and key, so listeners can tell a
     * last-known fix from a live one.
     */
    public final void sendLastKnownLocation(Location location) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_LASTKNOWNLOCATION");

        intent.putExtra("EX_LASTKNOWNLOCATION", location);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Writes the value as an int under the countdown key; apply saves asynchronously, and the
     * change fires onSharedPreferenceChanged, which reports it to
     * settingsListener.onCountdownChanged. Skipped while unregistered.
     */
    public final void storeCountdown(int countdown) {
        if (registered && preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(context.getResources().getString(R.string.prefs_general_countdown_key), countdown);
            editor.apply();
        }
    }

    /**
     * The sport is kept as a string under the general goal key, where applyStoredGoal and
     * onSharedPreferenceChanged read it for settingsListener.onSportChanged.
     */
    public final void setSportType(int sportType) {
        if (registered && preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // For example, sportType 5 is stored as "5", which Integer.parseInt reads back as 5.
            editor.putString(context.getResources().getString(R.string.prefs_general_goal_key), Integer.toString(sportType));
            editor.apply();
        }
    }

    /**
     * Reads the countdown key with getInt, defaulting to 0, and pushes it to
     * settingsListener.onCountdownChanged; a value stored under that key as another type makes
     * getInt throw ClassCastException.
     */
    public final void applyStoredCountdown() {
        if (registered && preferences != null)
            if (settingsListener != null)
                if (preferences != null) {
                    int countdown = preferences.getInt(context.getResources().getString(R.string.prefs_general_countdown_key), 0);

                    settingsListener.onCountdownChanged(countdown);
                }
    }

    /**
     * The BC_SEND_ISWORKOUTSAVING case reads the four extras back under the same keys and calls
     * dataListener.onIsWorkoutSaving in this parameter order: workoutUID, goalStatus, goalUuid,
     * goalType.
     */
    public final void sendWorkoutSaving(long workoutUID, int goalStatus, String goalUuid, int goalType) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_ISWORKOUTSAVING");

        intent.putExtra("EX_STATUS", goalStatus);
        intent.putExtra("EX_WORKOUTID", workoutUID);
        intent.putExtra("EX_GOALUUID", goalUuid);
        intent.putExtra("EX_GOALTYPE", goalType);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * gpsError travels as EX_GPSERROR and comes back as the first argument of onGpsStatus.
     */
    public final void sendGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewMode, int satelitesInView, int satelitesUsedInFix) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_GPSSTATUS");

        // onReceive reads all six keys back with matching getters; any key missing from an
        // incoming intent arrives as 0 or false.
        intent.putExtra("EX_GPSERROR", gpsError);
        intent.putExtra("EX_PROVIDERLOCATIONMODE", providerLocationMode);
        intent.putExtra("EX_ISINTERNETON", isInternetOn);
        intent.putExtra("EX_GPSVIEWSTATUS", gpsViewMode);
        intent.putExtra("EX_SATINVIEW", satelitesInView);
        intent.putExtra("EX_SATUSEDINFIX", satelitesUsedInFix);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Sent as a long; the reader uses getLong, so an intent without this key reports workout id 0.
     */
    public final void sendWorkoutId(long id) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_WORKOUTID");

        intent.putExtra("EX_WORKOUTID", id);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * The BC_SEND_RECORDINGSTATE case passes the int to dataListener.onRecordingState.
     */
    public final void sendRecordingState(int state) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_RECORDINGSTATE");

        intent.putExtra("EX_RECORDINGSTATE", state);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * The receiving case calls recordingListener.onRecordingKeysLocked with the flag, or false
     * when the key is missing.
     */
    public final void sendKeysLocked(boolean keysLocked) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_RECODRINGKEYSLOCKED");

        intent.putExtra("EX_RECODRINGKEYSLOCKED", keysLocked);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Uses the BC_SEND_SENSORDATASET action; the receiving case calls
     * dataListener.onSensorDataSet(heartRate, batteryLeft).
     */
    public final void sendHeartRate(int heartRate, int batteryLeft) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_SENSORDATASET");

        intent.putExtra("EX_HEARTRATE", heartRate);
        intent.putExtra("EX_BATTERYSTATE", batteryLeft);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Has no extras; each receiver with recordingListener set calls onStopRecording.
     */
    public final void sendStopRecording() {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_STOPRECORDING");

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Has no extras; received as recordingListener.onResumeRecording.
     */
    public final void sendResumeRecording() {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_RESUMERECORDING");

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Handled only by receivers with serviceHost set: the goal id is saved through a GoalDataSaver
     * posted to the track recorder's worker handler, and only while that recorder is running.
     */
    public final void sendGoalId(long goalId) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_SETGOALID");

        intent.putExtra("EX_GOALID", goalId);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * A receiver with serviceHost set posts a WorkoutTask with this id to the service's worker.
     */
    public final void sendLastRecordingWorkoutId(long workoutId) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_SETLASTRECORDINGWORKOUTID");

        intent.putExtra("EX_WORKOUTID", workoutId);


        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * The BC_SEND_PURCHASES case hands both values to billingListener.onItemsReceived; a missing
     * array arrives as null.
     */
    public final void sendPurchases(int responseCode, String[] purchases) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_PURCHASES");

        intent.putExtra("EX_PURCHASESRESPONSECODE", responseCode);
        intent.putExtra("EX_PURCHASES", purchases);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * The receiving case reads both extras, but only the sport number is passed to
     * recordingListener.onStartRecording.
     */
    public final void sendStartRecording(int sportModeId, long goalId) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_STARTRECORDING");

        intent.putExtra("EX_SPORTNUMBER", sportModeId);
        intent.putExtra("EX_GOALID", goalId);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }

    /**
     * Ignores intents without an action and actions with no case. Most cases read extras only when
     * the bundle is non-null, and Bundle getters return 0, false or null for absent keys. Some
     * cases check their listener before unpacking, others unpack first and check afterwards;
     * either way a null listener means no call.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null)
            switch (action) {
                // Reads the product id and flag, then calls billingListener.onFinish without them,
                // and only if extras exist.
                case "BC_SEND_ISPRODUCTPURCHASED": {
                    if (billingListener != null) {
                        Bundle extras = intent.getExtras();
                        boolean _false = false;

                        if (extras != null) {
                            String _s = extras.getString("EX_ISPRODUCTPURCHASEDPRODUCTID");

                            _false = extras.getBoolean("EX_ISPRODUCTPURCHASEDPURCHASED");
                            billingListener.onFinish();
                        }
                    }
                    break;
                }

                // The -1 start value never reaches the listener: onAddCountdown runs only when
                // extras exist, and then getInt gives the stored value, or 0 if the key is absent.
                case "BC_SEND_ADDCOUNTDOWN": {
                    if (recordingListener != null) {
                        Bundle extras = intent.getExtras();
                        int value = -1;

                        if (extras != null) {
                            value = extras.getInt("EX_ADDCOUNTDOWNVALUE");
                            recordingListener.onAddCountdown(value);
                        }
                    }
                    break;
                }

                // Unpacked before dataListener is checked, so the values are read even when no
                // listener is set.
                case "BC_SEND_ISWORKOUTSAVING": {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String goalUuid;
                        goalUuid = extras.getString("EX_GOALUUID");
                        int goalStatus = extras.getInt("EX_STATUS");
                        int goalType = extras.getInt("EX_GOALTYPE");
                        long workoutUID = extras.getLong("EX_WORKOUTID");

                        if (dataListener != null) {
                            dataListener.onIsWorkoutSaving(workoutUID, goalStatus, goalUuid, goalType);
                        }
                    }
                    break;
                }
                case "BC_SEND_SETTEXTTOSPEECH": {
                    if (recordingListener != null) {
                        Bundle extras = intent.getExtras();
                        boolean enable = false;

                        if (extras != null) {
                            enable = extras.getBoolean("EX_ISTEXTTOSPEECH");
                            recordingListener.onSetTextToSpeech(enable);
                        }
                    }
                    break;
                }
                case "BC_SEND_SETCOUNTDOWN": {
                    if (recordingListener != null) {
                        Bundle extras = intent.getExtras();
                        int value = -1;

                        if (extras != null) {
                            value = extras.getInt("EX_SETCOUNTDOWNVALUE");
                            recordingListener.onSetCountdown(value);
                        }
                    }
                    break;
                }
                case "BC_SEND_PAUSERECODRING": {
                    if (recordingListener != null) {
                        recordingListener.onPauseRecording();
                    }
                    break;
                }
                // A start intent with no extras is dropped instead of starting with the -1
                // defaults.
                case "BC_SEND_STARTRECORDING": {
                    if (recordingListener != null) {
                        Bundle extras = intent.getExtras();
                        int sportModeId = -1;
                        long goalId = -1L;

                        if (extras != null) {
                            sportModeId = extras.getInt("EX_SPORTNUMBER");
                            goalId = extras.getLong("EX_GOALID");
                            recordingListener.onStartRecording(sportModeId);
                        }
                    }
                    break;
                }
                // getParcelable returns null when the key is absent, and that null is passed on to
                // onLocationChanged.
                case "BC_SEND_LOCATION": {
                    Bundle extras = intent.getExtras();
                    Location location;

                    if (extras != null) {
                        location = extras.getParcelable("EX_LOCATION");

                        if (dataListener != null)
                            dataListener.onLocationChanged(location);
                    }
                    break;
                }
                case "BC_SEND_RECODRINGKEYSLOCKED": {
                    if (recordingListener != null) {
                        Bundle extras = intent.getExtras();
                        boolean keysLocked = false;

                        if (extras != null) {
                            keysLocked = extras.getBoolean("EX_RECODRINGKEYSLOCKED");
                            recordingListener.onRecordingKeysLocked(keysLocked);
                        }
                    }
                    break;
                }
                case "BC_SEND_SENSORSTATE": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        int sensorState = extras.getInt("EX_SENSORSTATE");

                        if (dataListener != null)
                            dataListener.onSensorState(sensorState);
                    }
                    break;
                }
                case "BC_SEND_RECORDINGSTATE": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        int recordingState = extras.getInt("EX_RECORDINGSTATE");

                        if (dataListener != null)
                            dataListener.onRecordingState(recordingState);
                    }
                    break;
                }
                case "BC_SEND_GOALUPDATE": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        long goalId = extras.getLong("EX_GOALID");
                        String status = extras.getString("EX_GOALSTATUS");

                        if (dataListener != null) {
                            dataListener.onGoalUpdate(goalId, status);
                        }
                    }
                    break;
                }
                case "BC_SEND_WORKOUTID": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        long workoutID = extras.getLong("EX_WORKOUTID");

                        if (dataListener != null)
                            dataListener.onWorkoutId(workoutID);
                    }
                    break;
                }
                // The bearing is read, but dataListener.onCompassBearing is called without
                // arguments.
                case "BC_SEND_COMPASSBEARING": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        double compassBearing = extras.getDouble("EX_COMPASSBEARING");

                        if (dataListener != null)
                            dataListener.onCompassBearing();
                    }
                    break;
                }
                case "BC_SEND_TEXTTOSPEECHSTATUS": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        int status = extras.getInt("EX_TEXTTOSPEECHSTATUS");

                        if (dataListener != null)
                            dataListener.onTextToSpeechStatus(status);
                    }
                    break;
                }
                case "BC_SEND_LASTKNOWNLOCATION": {
                    Bundle extras = intent.getExtras();
                    Location lastKnownLocation;

                    if (extras != null) {
                        lastKnownLocation = extras.getParcelable("EX_LASTKNOWNLOCATION");

                        if (dataListener != null)
                            dataListener.onLastKnownLocation(lastKnownLocation);
                    }
                    break;
                }
                case "BC_SEND_SERVICEWEATHERSTATE": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        int serviceState = extras.getInt("EX_SERVICEWEATHERSTATE");

                        if (dataListener != null)
                            dataListener.onServiceWeatherState(serviceState);
                    }
                    break;
                }
                // Calls onAutoPauseState only when extras are present; an absent key yields 0, not
                // the -1 start value.
                case "BC_SEND_AUTOPAUSESTATE": {
                    if (dataListener != null) {
                        Bundle extras = intent.getExtras();
                        int autoPauseState = -1;

                        if (extras != null) {
                            autoPauseState = extras.getInt("EX_AUTOPAUSESTATE");
                            dataListener.onAutoPauseState(autoPauseState);
                        }
                    }
                    break;
                }
                case "BC_SEND_GPSSTATUS": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        int error = extras.getInt("EX_GPSERROR");
                        int providerLocationMode = extras.getInt("EX_PROVIDERLOCATIONMODE");
                        boolean isInternetOn = extras.getBoolean("EX_ISINTERNETON");
                        int gpsViewMode = extras.getInt("EX_GPSVIEWSTATUS");
                        int satelitesInView = extras.getInt("EX_SATINVIEW");
                        int satelitesUsedInFix = extras.getInt("EX_SATUSEDINFIX");

                        if (dataListener != null)
                            dataListener.onGpsStatus(error, providerLocationMode, isInternetOn, gpsViewMode, satelitesInView, satelitesUsedInFix);
                    }
                    break;
                }
                case "BC_SEND_WEATHER": {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        WeatherData weatherData = (WeatherData) extras.getParcelable("EX_WEATHER");
                        if (dataListener != null)
                            dataListener.onWeather(weatherData);
                    }
                    break;
                }
                // Needs no extras: the cast service posts a ServiceResetTask built with 0 to its
                // worker.
                case "BC_SEND_RESETLASTRECORDINGWORKOUTID": {
                    if (serviceHost != null) {
                        DataCollectorService service = (DataCollectorService) serviceHost;
                        service.postToWorker(new ServiceResetTask(service, 0));
                    }
                    break;
                }
                case "BC_SEND_ISSELFSTARTED": {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        boolean isSelfStarted = extras.getBoolean("EX_ISSELFSTARTED");

                        if (dataListener != null)
                            dataListener.onIsSelfStarted();
                    }
                    break;
                }
                case "BC_SEND_COUNTDOWN": {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int countdown = extras.getInt("EX_COUNTDOWN");

                        if (dataListener != null)
                            dataListener.onCountdown(countdown);
                    }
                    break;
                }
                // The worker task gets the id from getLong, or 0 if the key is missing; nothing is
                // posted when the intent has no extras.
                case "BC_SEND_SETLASTRECORDINGWORKOUTID": {
                    if (serviceHost != null) {
                        Bundle extras = intent.getExtras();
                        long workoutID = -1L;

                        if (extras != null) {
                            workoutID = extras.getLong("EX_WORKOUTID");
                            DataCollectorService host = (DataCollectorService) serviceHost;
                            host.postToWorker(new WorkoutTask(host, workoutID, 1));
                        }
                    }
                    break;
                }
                case "BC_SEND_PURCHASES": {
                    if (billingListener != null) {
                        Bundle extras = intent.getExtras();

                        if (extras != null) {
                            int purchasesResponseCode = extras.getInt("EX_PURCHASESRESPONSECODE");
                            String[] purchases = extras.getStringArray("EX_PURCHASES");
                            billingListener.onItemsReceived(purchasesResponseCode, purchases);
                        }
                    }
                    break;
                }
                case "BC_SEND_SKUDETAILS": {
                    if (billingListener != null) {
                        Bundle extras = intent.getExtras();
                        String[] details = null;

                        if (extras != null) {
                            details = extras.getStringArray("EX_SKUDETAILS");
                            billingListener.onResume2();
                        }
                    }
                    break;
                }
                case "BC_SEND_BILLINGSERVICECONNETED": {
                    if (billingListener != null) {
                        Bundle extras = intent.getExtras();
                        boolean isConnected = false;
                        int responseCode = -1;

                        if (extras != null) {
                            isConnected = extras.getBoolean("EX_BILLINGSERVICECONNETED");
                            responseCode = extras.getInt("EX_BILLINGSERVICERESPONSECODE");
                            billingListener.onPause2();
                        }
                    }
                    break;
                }
                case "BC_SEND_TESTTEXTTOSPEECH": {
                    if (recordingListener != null) {
                        recordingListener.onTestTextToSpeech();
                    }
                    break;
                }
                // Reaches into the service's trackRecorder; the GoalDataSaver is posted only when
                // the recorder is running and its workerHandler is non-null, so otherwise the goal
                // id is dropped.
                case "BC_SEND_SETGOALID": {
                    if (serviceHost != null) {
                        Bundle extras = intent.getExtras();
                        long goalId = -1L;

                        if (extras != null) {
                            goalId = extras.getLong("EX_GOALID");
                            TrackRecorder recorder = ((DataCollectorService) serviceHost).trackRecorder;


                            if (recorder.running) {
                                GoalDataSaver saver = new GoalDataSaver(recorder, goalId);
                                Handler handler = recorder.workerHandler;
                                if (handler != null)
                                    handler.post(saver);
                            }
                        }
                    }
                    break;
                }
                // Only an explicit false acts: when the service's getState returns 1, the service
                // is shut down. A true value, or no extras, leaves the service alone.
                case "BC_SEND_ISSTARTED": {
                    if (serviceHost != null) {
                        Bundle extras = intent.getExtras();
                        boolean started = false;

                        if (extras != null) {
                            started = extras.getBoolean("EX_ISSTARTED");
                            DataCollectorService service = (DataCollectorService) serviceHost;

                            if (!started) {
                                if (service.getState() == 1)
                                    service.shutdown();
                            }
                        }
                    }
                    break;
                }
                case "BC_SEND_SENSORDATASET": {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int heartRate = extras.getInt("EX_HEARTRATE");
                        int batteryLeft = extras.getInt("EX_BATTERYSTATE");

                        if (dataListener != null)
                            dataListener.onSensorDataSet(heartRate, batteryLeft);
                    }
                    break;
                }
                case "BC_SEND_REINITTEXTTOSPEECH": {
                    if (recordingListener != null) {
                        recordingListener.onReinitTextToSpeech();
                    }
                    break;
                }
                case "BC_SEND_RESUMERECORDING": {
                    if (recordingListener != null) {
                        recordingListener.onResumeRecording();
                    }
                    break;
                }
                case "BC_SEND_STOPRECORDING": {
                    if (recordingListener != null) {
                        recordingListener.onStopRecording();
                    }
                    break;
                }
                case "BC_REQUEST_GOALUPDATE": {
                    if (recordingListener != null) {
                        recordingListener.onRequestGoalUpdate();
                    }
                    break;
                }
                case "BC_REQUEST_WEATHERSTATE": {
                    if (recordingListener != null) {
                        recordingListener.onRequestWeatherState();
                    }
                    break;
                }
                case "BC_REQUEST_SENSORSTATE": {
                    if (recordingListener != null) {
                        recordingListener.onRequestSensorState();
                    }
                    break;
                }
                case "BC_REQUEST_TEXTTOSPEECHSTATUS": {
                    if (recordingListener != null) {
                        recordingListener.onRequestTextToSpeechStatus();
                    }
                    break;
                }
                // app.workout.model.TrackRecorder is written out in full because TrackRecorder
                // already names the imported com.mivatec.services class. The reply goes through
                // the service's eventReceiver, whose sendWorkoutId broadcasts only if that
                // receiver is registered.
                case "BC_REQUEST_WORKOUTID": {
                    if (serviceHost != null) {
                        app.workout.model.TrackRecorder recorder = ((DataCollectorService) serviceHost).workout;
                        if (recorder != null) {
                            ((DataCollectorService) serviceHost).eventReceiver.sendWorkoutId(recorder.getSession().id);
                        } else
                            ((DataCollectorService) serviceHost).eventReceiver.sendWorkoutId(-1L);
                    }
                    break;
                }
                case "BC_REQUEST_ISWORKOUTSAVING": {
                    if (recordingListener != null) {
                        recordingListener.onRequestIsWorkoutSaving();
                    }
                    break;
                }
                case "BC_REQUEST_ISSELFSTARTED": {
                    if (recordingListener != null) {
                        recordingListener.onRequestIsSelfStarted();
                    }
                    break;
                }
                // Passes the string under EX_ISPRODUCTPURCHASED, which may be null, to
                // billingListener.onMessage.
                case "BC_REQUEST_ISPRODUCTPURCHASED": {
                    if (billingListener != null) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            String productId = extras.getString("EX_ISPRODUCTPURCHASED");
                            billingListener.onMessage(productId);
                        }
                    }
                    break;
                }
                case "BC_REQUEST_BILLINGSERVICECONNETED": {
                    if (billingListener != null) {
                        billingListener.onReady();
                    }
                    break;
                }
                // Calls billingListener.onError only when the intent carries extras; their
                // contents are not read.
                case "BC_REQUEST_SKUDETAILS": {
                    if (billingListener != null) {
                        Bundle extras = intent.getExtras();
                        if (extras != null)
                            billingListener.onError();
                    }
                    break;
                }
                // Reads the sku type, then calls onStart2 without it; an intent with no extras
                // triggers nothing.
                case "BC_REQUEST_PURCHASES": {
                    if (billingListener != null) {
                        Bundle extras = intent.getExtras();

                        if (extras != null) {
                            String inAppBillingSkuTypeSubscription = extras.getString("EX_SKUTYPE");
                            billingListener.onStart2();
                        }
                    }
                    break;
                }
                // The ConnectivityManager lookup uses the stored application context, while
                // hasAnyTransport gets the context handed to onReceive; the result is reported the
                // same way as in checkConnectivity.
                case "android.net.conn.CONNECTIVITY_CHANGE": {
                    if (connectivityListener != null)
                        if (((ConnectivityManager) this.context.getSystemService("connectivity")) != null) {
                            boolean hasTransport = NetworkUtils.hasAnyTransport(context);


                            connectivityListener.onResult(hasTransport);
                        }
                    break;
                }
                case "BC_REQUEST_LASTKNOWNLOCATION": {
                    if (recordingListener != null) {
                        recordingListener.onRequestLastKnownLocation();
                    }
                    break;
                }
                case "BC_REQUEST_COUNTDOWN": {
                    if (recordingListener != null) {
                        recordingListener.onRequestCountdown();
                    }
                    break;
                }
                case "BC_REQUEST_LOCATION": {
                    if (recordingListener != null) {
                        recordingListener.onRequestLocation();
                    }
                    break;
                }
                case "BC_REQUEST_WEATHER": {
                    if (recordingListener != null) {
                        recordingListener.onRequestWeather();
                    }
                    break;
                }
                case "BC_REQUEST_GPSSTATUS": {
                    if (recordingListener != null) {
                        recordingListener.onRequestGpsStatus();
                    }
                    break;
                }
                case "BC_REQUEST_RECORDINGSTATE": {
                    if (recordingListener != null) {
                        recordingListener.onRequestRecordingState();
                    }
                    break;
                }
                case "BC_REQUEST_AUTOPAUSESTATE": {
                    if (recordingListener != null) {
                        recordingListener.onRequestAutoPauseState();
                    }
                    break;
                }
                // Carries no extras; billingListener.onCancel is called for every such intent.
                case "BC_SEND_SKUDETAILS_UPDATED": {
                    if (billingListener != null) {
                        billingListener.onCancel();
                    }
                    break;
                }
            }
    }

    /**
     * Matches the changed key against keys resolved from resources on each call. Only goal,
     * countdown and the warning flag pass a value on; the energy store, VO2max and distance unit
     * callbacks take none, but their parse runs first, so a non-numeric string such as "abc"
     * throws inside the try and the callback is skipped.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (settingsListener != null) {
            Context context = this.context;
            if (key.equals(context.getResources().getString(R.string.prefs_general_goal_key))) {
                try {
                    // A parse failure returns silently, so a goal stored as "abc" produces no
                    // onSportChanged call.
                    int goal = Integer.parseInt(preferences.getString(context.getResources().getString(R.string.prefs_general_goal_key), "0"));
                    settingsListener.onSportChanged(goal);
                } catch (Exception e) {
                    return;
                }
            } else if (key.equals(context.getResources().getString(R.string.prefs_general_energystore_key))) {
                try {
                    int energyStore = Integer.parseInt(preferences.getString(context.getResources().getString(R.string.prefs_general_energystore_key), "0"));
                    settingsListener.onEnergyStoreChanged();
                } catch (Exception ignored) {
                }
            } else if (key.equals(context.getResources().getString(R.string.prefs_general_vo2max_key))) {
                try {
                    int vo2max = Integer.parseInt(preferences.getString(context.getResources().getString(R.string.prefs_general_vo2max_key), "0"));
                    settingsListener.onVo2maxChanged();
                } catch (Exception ignored) {
                }
            } else if (key.equals(context.getResources().getString(R.string.prefs_general_distance_unit_key))) {
                try {
                    int distanceUnit = Integer.parseInt(preferences.getString(context.getResources().getString(R.string.prefs_general_distance_unit_key), "0"));
                    settingsListener.onDistanceUnitChanged();
                } catch (Exception ignored) {
                }
            } else if (key.equals(context.getResources().getString(R.string.prefs_general_countdown_key))) {
                try {
                    // Read with getInt, matching storeCountdown; a non-int value throws
                    // ClassCastException, which is caught, so no callback follows.
                    int countdown = preferences.getInt(context.getResources().getString(R.string.prefs_general_countdown_key), 0);
                    settingsListener.onCountdownChanged(countdown);
                } catch (Exception ignored) {
                }
            } else if (key.equals("SHOWENERGYMANAGERWARNING_KEY")) {
                try {
                    boolean show = preferences.getBoolean("SHOWENERGYMANAGERWARNING_KEY", false);
                    settingsListener.onShowEnergyManagerWarning(show);
                } catch (Exception ignored) {
                }
            } else if (key.equals(context.getResources().getString(R.string.prefs_general_proxy_host_key)) || key.equals(context.getResources().getString(R.string.prefs_general_proxy_port_key))) {
                try {
                    String proxyHost = preferences.getString(context.getResources().getString(R.string.prefs_general_proxy_host_key), "");
                    String proxyPort = preferences.getString(context.getResources().getString(R.string.prefs_general_proxy_port_key), "");
                    proxyHost.isEmpty();
                    settingsListener.onProxyChanged();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Received in the BC_SEND_SERVICEWEATHERSTATE case, which passes the int to
     * dataListener.onServiceWeatherState.
     */
    public final void sendServiceWeatherState(int weatherServiceState) {
        if (!registered)
            return;

        Intent intent = new Intent("BC_SEND_SERVICEWEATHERSTATE");

        intent.putExtra("EX_SERVICEWEATHERSTATE", weatherServiceState);

        LocalBroadcastManager.getInstance(context
        ).sendBroadcast(intent);
    }
}
