/*
 * Runs a workout-recording Android service that takes GPS and network fixes, GNSS satellite
 * status, accelerometer samples and heart-rate readings from a Bluetooth sensor. It feeds them
 * into a LocationFilter, the current TrackRecorder workout, a goal tracer (the
 * com.mivatec.services.TrackRecorder held in trackRecorder) and a SplitAlerter that speaks
 * announcements through the shared TTS manager. UI requests arrive through ServiceEventReceiver
 * and most are posted as tasks to one worker HandlerThread. Results go back out as local
 * broadcasts. The service state (0 recording, 2 paused, 1 stopped) is mirrored into the default
 * preferences under REINTRANT_STATE, next to REINTRANT_ID. onCreate builds and registers every
 * part, and onDestroy saves the weather cache and last location before shutdown unregisters.
 */
package com.mivatec.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.broadcast.ActivityCallbacks;
import app.broadcast.GpsStatusUpdater;
import app.broadcast.NotificationClearer;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.ServiceHost;
import app.broadcast.ServiceNotifyTask;
import app.broadcast.CounterUpdateTask;
import app.broadcast.DataCollectorModeTask;
import app.broadcast.ServiceResetTask;
import app.broadcast.ServiceSyncTask;
import app.broadcast.ServiceRefreshTask;
import app.broadcast.ServiceStartTask;
import app.broadcast.ServiceToggleTask;
import app.broadcast.ServiceUpdateTask;
import app.broadcast.SharedHelpers;
import app.broadcast.TrackLogWriter;
import app.broadcast.ZipRawFileOpener;
import app.broadcast.ZipTrailerWriter;
import androidx.core.content.ContextCompat;
import app.filter.LowPassFilterChain;
import app.filter.SignalFilter;
import elevation.ElevationProvider;
import app.filter.AccelerometerFilter;
import app.filter.ServiceCallback;
import app.filter.StateResolver;
import app.filter.LocationFilter;
import app.filter.GpsTracker;
import app.workout3.Goal;
import ble.BleScanner;
import ble.BluetoothDeviceInfo;
import app.locale.LanguageLocale;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.prefs2.ProviderPreferences;
import app.sensor.model.RunningSum;
import app.sensor.model.TrackingState;
import app.sensor.model.WeatherData;
import app.filter.FilterStage;
import app.speech.SpeechFormatter;
import app.util.StringUtils2;
import telemetry.TelemetryHolder;
import app.prefs2.DateUtils2;
import app.prefs2.LoadListener;
import app.prefs2.TimeSource;
import app.workout2.GpsMonitor;
import app.workout2.PermissionUtils;
import app.workout2.SplitAlerter;
import app.workout2.SportTypes;
import app.workout2.TrackingTicker;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutRestorer;
import app.tts.TtsCallback;
import app.tts.TtsListener;
import app.tts.TtsManager;
import app.workout.model.TrackPoint;
import app.workout.model.TrackRecorder;
import app.workout.model.WorkoutSummary;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.AppHelpers;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.util.RecordingKeyStore;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.activity.MainActivity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class DataCollectorService
  extends Service
  implements LoadListener, SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ServiceCallback, com.mivatec.services.TrackRecorder.ServiceRef, TtsCallback, ConnectivityReceiver.ConnectivityListener, SplitAlerter.Listener, SharedPreferences.OnSharedPreferenceChangeListener, BleScanner.ScanListener, ActivityCallbacks, ServiceHost, TrackingTicker.Listener, WeatherFetcher.WeatherListener, WorkoutRestorer.RestoreListener
{
  public static final int DEFAULT_CODE = 0;

  public TrackLogWriter backupLogger;
  public WeatherFetcher weatherFetcher;
  public TtsListener textToSpeech;
  public ConnectivityReceiver connectivityReceiver;
  public SplitAlerter splitAlerter;
  public Location lastLocation;
  public com.mivatec.services.TrackRecorder trackRecorder;
  public ElevationProvider elevationProvider;
  public RunningSum runningSum;
  /**
   * retryCount and reconnectAttempts are not read or written by any of the methods here.
   */
  public int retryCount;
  public int reconnectAttempts;
  public boolean fallbackEnabled;
  /**
   * Watches the goal table from onCreate on; any change drops the current workout (see
   * ServiceObserver).
   */
  public ServiceObserver workoutObserver;
  public ServiceEventReceiver eventReceiver;
  public GpsMonitor gpsMonitor;
  public WorkoutRestorer workoutRestorer;
  public ProviderPreferences profileRepository;
  public RecordingKeyStore helper;
  public float lastCompassBearing;
  public NotificationCompat.Builder notificationBuilder;
  public NotificationChannel notificationChannel;
  public BleScanner heartRateConnection;
  /**
   * Both service and serviceContext are set to this in onCreate. They are used as the listener and
   * as the Context for sensors, location updates, TTS and receivers, so neither may be used before
   * onCreate runs.
   */
  public DataCollectorService service;
  public BluetoothDeviceInfo heartRateDevice;
  public DataCollectorService serviceContext;
  public LocationManager locationManager;
  public NotificationManagerCompat notificationPoster;
  public PowerManager.WakeLock wakeLock;
  /**
   * Set true in onCreate just before the receivers and listeners are registered, and set false by
   * shutdown. shutdown returns at once while it is false, so a second call unregisters nothing
   * twice.
   */
  public volatile boolean running;
  public SharedPreferences prefs;
  public RecordingKeyStore uploader;
  /**
   * The primary ticker is started at a 1000 ms interval in onCreate; the secondary only receives
   * the worker handler there. shutdown and onDestroy stop both by clearing their handler.
   */
  public TrackingTicker primaryTicker;
  public TrackingTicker secondaryTicker;
  public LocationFilter locationFilter;
  public GpsStatusListener gpsStatusListener;
  public GnssCallback gnssCallback;
  public HandlerThread workerThread;
  public Handler workerHandler;
  public Handler mainHandler;
  /**
   * Latest satellite/GPS summary given to onGpsStatusUpdate, and seeded in onCreate when null.
   * pushStatusToUi sends a fixed fallback status (3, 0, false, 0, 0, 0) while it is null.
   */
  public TrackingState lastFix;
  /**
   * The app.workout.model recorder of the current workout, not the goal tracer in trackRecorder.
   * Null means no workout, and every broadcast then sends id -1. Its own state codes differ from
   * the service's: 1 running, 2 paused, 0 stopped. Changes to it happen inside synchronized blocks
   * on the recorder.
   */
  public TrackRecorder workout;
  public SensorManager sensorManager;
  public boolean autoPauseEnabled;
  public Location currentLocation;
  /**
   * heartRate, heartRateState and sensorBatteryLevel are refreshed on each onHeartRateTick and
   * read by broadcasts, the split alerter and the goal tracer.
   */
  public int heartRate;
  public int heartRateState;
  public int sensorBatteryLevel;
  /**
   * Service recording state: 0 recording, 2 paused, 1 stopped, starting at 1. It is read and
   * written through the synchronized getState and setState, so the field and its persisted copy
   * change together.
   */
  public volatile int state = 1;
  /**
   * True only while the last tick saw a fresh positive rate; the goal tracer receives it next to
   * heartRate.
   */
  public volatile boolean heartRateValid = false;
  public boolean debugLogging = false;
  /**
   * Only read here through get(), by pushStatusToUi and onRequestCountdown; the counter tasks
   * posted by onSetCountdown and onAddCountdown receive this service.
   */
  public final AtomicInteger countdown = new AtomicInteger(0);
  public boolean initialized = false;
  /**
   * True when the system restarted the sticky service (a start without an intent) rather than the
   * app starting it.
   */
  public boolean selfStarted;
  /** Sport of the next recording and its type, set by the start task. */
  public int sportId;
  public int sportType;
  /**
   * Follows the Bluetooth adapter: a full reconnect when it turns on, and a forced disconnect when
   * it starts turning off, so no provider keeps running on a dying adapter.
   */
  public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
  {
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (action != null && action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
      {
        // A missing extra falls back to Integer.MIN_VALUE, which matches neither branch, so the
        // intent is ignored.
        int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
        if (adapterState == BluetoothAdapter.STATE_ON)
        {
          // Dropping the connection first matters: connectHeartRateSensor returns early while a
          // connection to the saved address still exists, so without this it would keep the stale
          // one.
          disconnectHeartRateSensor(true);
          connectHeartRateSensor();
        }
        else if (adapterState == BluetoothAdapter.STATE_TURNING_OFF)
        {
          disconnectHeartRateSensor(true);
        }
      }
    }
  };

  /**
   * Exceptions from the TTS layer are logged and swallowed, so split checks and state changes that
   * speak never fail because of speech.
   */
  public final void speakText(int priority, String message)
  {
    try
    {
      textToSpeech.speakWithMode(message, priority);
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }
  }

  /**
   * Plays a sound by key at the given volume, with the same log-and-swallow handling as speakText.
   */
  public final void playSound(String audioPathKey, int priority, float volume)
  {
    try
    {
      textToSpeech.speakWithVolume(audioPathKey, priority, volume);
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }
  }

  /**
   * The provider-backed preferences finished loading; the service reads its settings from the
   * default preferences, so nothing more is needed.
   */
  @Override
  public final void onResult(int status)
  {
  }

  @Override
  public final void onRequestGoalUpdate()
  {
    // The tracer's back-reference is this service while running and null after shutdown, so goal
    // updates stop once the service shuts down.
    com.mivatec.services.TrackRecorder.ServiceRef serviceRef = trackRecorder.service;

    if (serviceRef != null)
    {
      ((DataCollectorService) serviceRef).updateGoalBroadcast();
    }
  }

  /**
   * Builds a heart-rate provider for the address saved in preferences and attaches it. It is a
   * no-op when already connected to that same address, so repeated calls don't reconnect.
   */
  public final void connectHeartRateSensor()
  {
    if (heartRateDevice != null && heartRateConnection != null)
    {
      String value = prefs.getString(getString(2131952498), "");

      if (heartRateDevice.address.equals(value))
      {
        return;
      }
    }

    // Only when this boolean preference is on; its key resource is the same one that sets
    // splitAlerter.zoneAlerts.
    if (SharedHelpers.getPreferenceBoolean(this, 2131952823, prefs, false))
    {
      // The saved address is paired with two keys derived from the same name: "_prov" holds an
      // explicit provider name and "_desc" a description.
      String value = prefs.getString(getString(2131952498), "");
      String valueProv = prefs.getString(getString(2131952498) + "_prov", "");
      String valueDesc = prefs.getString(getString(2131952498) + "_desc", "");

      BleScanner connection = null;

      // Without the Bluetooth system feature no provider is made, and the null assignment below
      // clears any previous connection.
      if (serviceContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
      {
        // An explicit provider name wins. Otherwise the provider is picked from the type Android
        // reports for the saved address: LE, dual or unknown devices get the LE provider, and
        // classic devices get the classic one.
        if (valueProv != null && !valueProv.isEmpty())
        {
          connection = AppHelpers.createHeartRateProvider(valueProv);
        }
        else if (value != null && !value.isEmpty())
        {
          int deviceType = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(value).getType();
          // Unknown and dual-mode types are handled like LE devices.
          if (deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN || deviceType == BluetoothDevice.DEVICE_TYPE_LE
              || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL)
          {
            connection = AppHelpers.createHeartRateProvider("AndroidBLE");
          }
          else if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC)
          {
            connection = AppHelpers.createHeartRateProvider("PolarWearLink");
          }
        }
      }

      // Assigned even when null, so a failed lookup leaves no connection; heartRateDevice then
      // still describes the previous device.
      heartRateConnection = connection;

      if (connection != null)
      {
        String providerName = connection.getProviderName();
        // The device record carries the provider's own name, the saved description and address,
        // and 0 for the last argument.
        heartRateDevice = new BluetoothDeviceInfo(providerName, valueDesc, value, 0);
        // The worker handler and this service, as scan listener, are handed to the provider.
        heartRateConnection.attach(serviceContext, workerHandler, this);
      }
    }
  }

  /**
   * Pauses a running workout; isAutoPause only chooses the reason code stored on the recorder (5
   * automatic, 2 manual).
   */
  public final void pauseWorkout(boolean isAutoPause)
  {
    // Only acts while recording (service state 0); a call while paused or stopped changes nothing
    // and sends no broadcast.
    if (getState() == 0)
    {
      long timeAdjusted = TimeSource.getInstance2().currentAdjusted();
      TrackRecorder recorder = workout;

      synchronized (recorder)
      {
        // Recorder state 1 is running. The check inside the lock keeps two racing pauses from
        // closing the segment twice.
        if (recorder.state == 1)
        {
          recorder.state = 2;
          recorder.reason = isAutoPause ? 5 : 2;

          TrackPoint last = recorder.lastPoint;
          // closes the running segment with a copy of the last point at the pause time
          if (last != null && last.duration < timeAdjusted - recorder.summary.startTime)
          {
            int reason = recorder.reason;
            recorder.reason = 0;
            recorder.addPoint(last.latitude, last.longitude, last.altitude, timeAdjusted, timeAdjusted, 0.0, 0.0, 0.0, last.altitude, true, reason);
          }

          recorder.summary.endTime = timeAdjusted;
          WorkoutSummary summary = recorder.summary;
          // Snapshots the total of the finished segments, since the current segment ends here.
          summary.lastSegmentDuration = summary.segmentsDuration;
          summary.status = 2;
          summary.endTime = timeAdjusted;
          recorder.refresh();
        }
      }

      setState(2);

      eventReceiver.sendRecordingState(getState());

      // The goal tracer mirrors the service state after the broadcast.
      trackRecorder.state = getState();

      // While paused the filter's nearly-stopped flag is held false; during recording it follows
      // trackRecorder.isNearlyStopped().
      locationFilter.trackingState.paused = false;
    }
  }

  /**
   * Samples the heart-rate provider once per call at the given adjusted time, maps its state to
   * codes for the UI, and while recording writes the rate into the workout and runs the split
   * checks. Every exception is logged and swallowed so the caller keeps ticking.
   */
  public final void onHeartRateTick(long timeAdjusted)
  {
    try
    {
      BleScanner sensor = heartRateConnection;
      if (sensor != null)
      {
        int rate;
        // Rate and last-activity time are read under the provider's lock so they belong to the
        // same update.
        synchronized (sensor)
        {
          long currentTimeMillis = System.currentTimeMillis();
          long lastUpdate = sensor.getLastActivity();
          rate = sensor.heartRate;
          // values older than four seconds no longer count
          if (currentTimeMillis - lastUpdate > 4000L)
          {
            rate = 0;
          }
        }

        // The provider's getSampleRate value is bucketed as a battery level: above 75 gives 3,
        // above 50 gives 2, above 25 gives 1, -1 (unknown) gives 3, and anything else gives 0.
        // Example: 60 gives 2, and exactly 25 gives 0.
        int battery = heartRateConnection.getSampleRate();
        int batteryLevel;
        if (battery > 75)
        {
          batteryLevel = 3;
        }
        else if (battery > 50)
        {
          batteryLevel = 2;
        }
        else if (battery > 25)
        {
          batteryLevel = 1;
        }
        else if (battery != -1)
        {
          batteryLevel = 0;
        }
        else
        {
          batteryLevel = 3;
        }
        sensorBatteryLevel = batteryLevel;
        heartRate = rate;
        heartRateValid = rate > 0;

        boolean bluetoothEnabled = BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
        boolean connected = heartRateConnection.isConnected();

        // Sensor state codes: 3 Bluetooth off, 4 connected with a fresh rate, 2 connected without
        // one, 1 not connected. The no-sensor branch below uses 5 and 0.
        int sensorState = 1;
        if (!bluetoothEnabled)
        {
          sensorState = 3;
        }
        else if (connected)
        {
          sensorState = rate > 0 ? 4 : 2;
        }
        heartRateState = sensorState;

        try
        {
          eventReceiver.sendSensorState(sensorState);
          eventReceiver.sendHeartRate(heartRate, sensorBatteryLevel);

          // Only while recording does the rate reach the workout and the split alerter. A zero
          // rate is not written, so the workout keeps its previous value.
          if (getState() == 0)
          {
            if (rate > 0)
            {
              TrackRecorder recorder = workout;
              if (recorder != null)
              {
                recorder.setHeartRate(heartRate, timeAdjusted);
                eventReceiver.sendWorkoutId(recorder.getSession().id);
              }
              else
              {
                eventReceiver.sendWorkoutId(-1L);
              }
            }

            SplitAlerter alerter = splitAlerter;
            alerter.heartRateZone = heartRateState;
            // alerter.heartRate keeps the last positive rate, so a stale 0 does not overwrite it.
            if (heartRate > 0)
            {
              alerter.heartRate = heartRate;
            }
            alerter.checkSplits(workout);

            if (debugLogging)
            {
              backupLogger.writeLine("7," + TimeSource.getInstance2().now() + "," + heartRateState);
              backupLogger.writeLine("8," + TimeSource.getInstance2().now() + "," + heartRate + "," + sensorBatteryLevel);
            }
          }

          // The goal tracer receives every tick whatever the recording state, with the current
          // location and the validity flag.
          trackRecorder.recordLocation(timeAdjusted, workout, currentLocation, heartRate, heartRateValid);
        }
        catch (Exception ex)
        {
          Log.e("DataCollectorService", ex.toString());
        }
      }
      else
      {
        // Without a sensor, rate and battery are 0. The state is 5 when the Bluetooth
        // permissions are granted, and 0 otherwise.
        sensorBatteryLevel = 0;
        heartRate = 0;

        if (PermissionUtils.hasBluetoothPermissions(serviceContext))
        {
          heartRateState = 5;
        }
        else
        {
          heartRateState = 0;
        }

        eventReceiver.sendSensorState(heartRateState);
        eventReceiver.sendHeartRate(heartRate, sensorBatteryLevel);

        SplitAlerter alerter = splitAlerter;
        alerter.heartRateZone = heartRateState;
        if (heartRate > 0)
        {
          alerter.heartRate = heartRate;
        }
      }
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }
  }

  /**
   * Resumes a paused workout at the given adjusted time; isAutoResume picks reason 6 over the
   * manual 3.
   */
  public final void resumeWorkout(long timeAdjusted, boolean isAutoResume)
  {
    if (getState() == 2)
    {
      TrackRecorder recorder = workout;

      synchronized (recorder)
      {
        // Recorder state 2 is paused. Resuming opens a new segment: the count goes up (1 becomes
        // 2), the segment start is set to timeAdjusted, and segmentStarted is set so the next
        // onDemLocation first writes a point at that start time. lastPoint is cleared so no
        // distance is joined across the pause.
        if (recorder.state == 2)
        {
          recorder.state = 1;
          recorder.reason = isAutoResume ? 6 : 3;
          WorkoutSummary summary = recorder.summary;
          summary.segments++;
          recorder.newSegment = true;
          summary.aktSegmentStartTime = timeAdjusted;
          recorder.segmentStarted = true;
          recorder.lastPoint = null;
          summary.status = 0;
          recorder.refresh();
        }
      }

      setState(0);

      eventReceiver.sendRecordingState(getState());

      trackRecorder.state = getState();

      // While recording, the filter's paused flag follows the tracer's nearly-stopped test.
      locationFilter.trackingState.paused = trackRecorder.isNearlyStopped();
    }
  }

  /**
   * Every UI request funnels through here to the single worker thread, so those tasks run one
   * after another. Before onCreate or after onDestroy the handler is null and the task is silently
   * dropped.
   */
  public final void postToWorker(Runnable task)
  {
    Handler handler = workerHandler;
    if (handler == null)
    {
      return;
    }

    handler.post(task);
  }

  /**
   * Sends a full snapshot to the UI: countdown, locations, weather, sensor, GPS, TTS and recording
   * state, workout ids and the goal. A null workout is sent as id -1 with status -1.
   */
  public final void pushStatusToUi()
  {
    eventReceiver.sendCountdown(countdown.get());
    eventReceiver.sendLastKnownLocation(lastLocation);
    eventReceiver.sendWeather(weatherFetcher.getWeather(currentLocation));
    eventReceiver.sendServiceWeatherState(weatherFetcher.status);
    eventReceiver.sendSensorState(heartRateState);
    eventReceiver.sendLocation(currentLocation);

    TrackingState gpsState = lastFix;
    if (gpsState != null)
    {
      eventReceiver.sendGpsStatus(gpsState.gpsStatus, gpsState.locationMode, gpsState.networkConnected, gpsState.gpsViewMode, gpsState.satellitesInView, gpsState.satellitesUsedInFix);
    }
    else
    {
      eventReceiver.sendGpsStatus(3, 0, false, 0, 0, 0);
    }

    TtsListener tts = textToSpeech;
    // TTS status codes: 2 when there is no engine or it is not ready, otherwise 1 if the split
    // alerter is active, else 0.
    int ttsStatus = (tts != null && tts.isReady()) ? (splitAlerter.active ? 1 : 0) : 2;

    eventReceiver.sendTextToSpeechStatus(ttsStatus);
    eventReceiver.sendRecordingState(getState());

    if (workout != null)
    {
      eventReceiver.sendWorkoutId(workout.getSession().id);
    }
    else
    {
      eventReceiver.sendWorkoutId(-1L);
    }
    if (workout != null)
    {
      eventReceiver.sendWorkoutSaving(workout.getSession().id, workout.getSession().status, workout.getSession().goalUuid, workout.getSession().goalType);
    }
    else
    {
      eventReceiver.sendWorkoutSaving(-1L, -1, null, 0);
    }

    com.mivatec.services.TrackRecorder.ServiceRef serviceRef = trackRecorder.service;

    if (serviceRef != null)
    {
      ((DataCollectorService) serviceRef).updateGoalBroadcast();
    }
  }

  /**
   * The state field, its REINTRANT_STATE copy (written asynchronously by apply) and
   * gpsMonitor.serviceState are updated under the same lock as getState. ServiceToggleTask is then
   * posted to the worker with the new state.
   */
  public final synchronized void setState(int state)
  {
    this.state = state;

    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("REINTRANT_STATE", getState());
    editor.apply();

    gpsMonitor.serviceState = state;

    postToWorker(new ServiceToggleTask(this, state));
  }

  /**
   * Starts recording on the current workout, resetting the filter, splits, tracer and altitude
   * sum, and persists REINTRANT_ID. It assumes the recorder was created (summary id not -1) and
   * stopped (recorder state 0); otherwise the recorder is left alone but the service still enters
   * state 0.
   */
  public final void startWorkout()
  {
    long timeAdjusted = TimeSource.getInstance2().currentAdjusted();
    // service is this, so this resets the same filter used everywhere else.
    service.locationFilter.resetTracking();

    TrackRecorder recorder = workout;
    if (recorder != null)
    {
      synchronized (recorder)
      {
        WorkoutSummary summary = recorder.summary;
        if (summary.id == -1L)
        {
          Log.e("f7.m", "MatDbWorkout.start() called before create()");
        }
        else if (recorder.state == 0)
        {
          recorder.reason = 1;
          recorder.stopped = false;
          recorder.state = 1;
          recorder.newSegment = true;
          summary.segments = 1;
          summary.startTime = timeAdjusted;
          // The uuid combines the start time with a random suffix from 0 to 64000. Example: start
          // 5000 and random 317 give "t_5000_317".
          summary.uuid = "t_" + timeAdjusted + "_" + Math.round(Math.random() * 64000.0);
          summary.aktSegmentStartTime = timeAdjusted;
          recorder.segmentStarted = true;
          recorder.lastPoint = null;
          recorder.firstPoint = true;
          recorder.laps.current = 0;
          recorder.laps.total = 0;
          summary.inSync = false;
          summary.workoutVersion = timeAdjusted;

          String prefix = recorder.titlePrefix;
          // With a title prefix, the title becomes prefix plus the id. Example: prefix "Run" and
          // id 42 give "Run_42".
          if (prefix != null && !prefix.isEmpty())
          {
            recorder.summary.title = recorder.titlePrefix + "_" + recorder.summary.id;
          }
          recorder.summary.status = 0;
          recorder.refresh();
        }
      }

      long id = workout.getSession().id;
      eventReceiver.sendWorkoutId(id);
      eventReceiver.sendLastRecordingWorkoutId(id);
    }
    else
    {
      eventReceiver.sendWorkoutId(-1L);
      eventReceiver.sendLastRecordingWorkoutId(-1L);
    }

    // Splits are reset without the flag setWorkout passes, then checked once at once.
    splitAlerter.resetSplits(workout, false);
    splitAlerter.checkSplits(workout);

    if (debugLogging && workout != null)
    {
      String date = DateUtils2.formatIsoWithOffset(timeAdjusted);
      TrackLogWriter logger = backupLogger;
      ZipRawFileOpener headerTask = new ZipRawFileOpener(logger, date);
      Handler handler = logger.handler;
      if (handler != null)
      {
        handler.post(headerTask);
      }
      backupLogger.writeLine("10," + timeAdjusted + "," + workout.getSession().sport);
      backupLogger.writeLine("30," + timeAdjusted);
    }

    // The accelerometer starts before setState, so step detection already runs when the recording
    // state is broadcast.
    setSensorListening(true);
    setState(0);

    eventReceiver.sendRecordingState(getState());

    trackRecorder.reset();
    trackRecorder.state = getState();

    // The altitude offset average starts empty for each workout; onDemLocation divides its sum by
    // the sample count.
    RunningSum sum = runningSum;
    sum.sum = 0.0;
    sum.values.clear();
    sum.enabled = true;

    SharedPreferences.Editor editor = prefs.edit();

    if (workout != null)
    {
      editor.putLong("REINTRANT_ID", workout.getSession().id);
    }
    else
    {
      editor.putLong("REINTRANT_ID", -1L);
    }

    editor.apply();

    LocationFilter filter = locationFilter;
    // Fix state 0 restarts the filter's fix tracking for the new workout.
    filter.trackingState.fixState = 0;
    filter.trackingState.paused = trackRecorder.isNearlyStopped();
  }

  /**
   * Undoes onCreate's registrations: tracer thread, preference listener, sensors, connectivity and
   * Bluetooth receivers, location and GNSS callbacks, tickers, the heart-rate provider and the
   * goal observer. It then calls stopSelf.
   */
  @SuppressLint("MissingPermission")
  public final void shutdown()
  {
    if (!running)
    {
      return;
    }

    setSensorListening(false);
    running = false;

    com.mivatec.services.TrackRecorder tracer = trackRecorder;
    // Without the back-reference, tracer callbacks such as onRequestGoalUpdate no longer broadcast goal
    // updates.
    tracer.service = null;
    if (tracer.running)
    {
      tracer.running = false;
      HandlerThread thread = tracer.handlerThread;
      if (thread != null)
      {
        // Quitting the looper ends the tracer's own thread; its handler is dropped so nothing more
        // is posted to it.
        thread.getLooper().quit();
        tracer.handlerThread = null;
      }
      tracer.workerHandler = null;
    }

    prefs.unregisterOnSharedPreferenceChangeListener(this);
    sensorManager.unregisterListener(this);

    try
    {
      // Unregistering a receiver that is not registered throws, so this is caught and printed.
      unregisterReceiver(connectivityReceiver);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    boolean hasFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    boolean hasCoarseLocation = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

    // Same permission condition as the registration in onCreate.
    if (locationManager != null && hasFineLocation && hasCoarseLocation)
    {
      locationManager.removeUpdates(this);
    }

    if (locationManager != null)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
        locationManager.unregisterGnssStatusCallback(gnssCallback);
      }
      else
      {
        locationManager.removeGpsStatusListener(gpsStatusListener);
      }
    }

    primaryTicker.handler = null;
    primaryTicker.running = false;
    secondaryTicker.handler = null;
    secondaryTicker.running = false;

    unregisterReceiver(bluetoothReceiver);
    // false here keeps a classic-Bluetooth connection; onDestroy later forces removal with true.
    disconnectHeartRateSensor(false);

    getContentResolver().unregisterContentObserver(workoutObserver);
    stopSelf();
  }

  /**
   * Re-targets the stored device only when a provider exists, Bluetooth is on, reconnection is
   * requested and the provider is not connected.
   */
  public final void onSensorReconnect(boolean shouldReconnect)
  {
    try
    {
      if (heartRateConnection != null)
      {
        boolean bluetoothEnabled = BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (!bluetoothEnabled)
        {
          return;
        }
        if (!shouldReconnect)
        {
          return;
        }
        if (!heartRateConnection.isConnected())
        {
          heartRateConnection.setTarget(heartRateDevice);
        }
      }
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }
  }

  /**
   * Ends the workout at the given adjusted time: flushes a pending fix, stores weather, stops the
   * recorder, speaks a summary, clears the notification and wake lock, and resets the time source
   * and REINTRANT_ID.
   */
  public final void stopWorkout(long timeAdjusted)
  {
    locationFilter.autoPauseDetector.tracking = false;

    LocationFilter filter = locationFilter;
    GpsTracker trackingState = filter.trackingState;
    // the latest fix, not committed yet while moving, is recorded before the workout ends
    if (trackingState.fixState == 1 && trackingState.referenceFix != null)
    {
      Location demLocation = trackingState.referenceFix;
      long lastTime = filter.elapsedTime;
      ((DataCollectorService) filter.callback).onDemLocation(timeAdjusted, lastTime, demLocation);
      // The flushed fix is also passed to LocationFilter.traceFix.
      LocationFilter.traceFix(demLocation);
    }

    if (workout != null)
    {
      eventReceiver.sendWorkoutSaving(workout.getSession().id, workout.getSession().status, workout.getSession().goalUuid, workout.getSession().goalType);
    }
    else
    {
      eventReceiver.sendWorkoutSaving(-1L, -1, null, 0);
    }

    WeatherData w = weatherFetcher.getWeather(currentLocation);

    TrackRecorder recorder = workout;
    if (recorder != null)
    {
      synchronized (recorder)
      {
        // Weather is stored only when the fetcher has a valid value for the current location.
        if (w != null && w.valid)
        {
          WorkoutSummary summary = recorder.summary;
          summary.weather = w.weatherId;
          summary.temperature = w.temperature;
          summary.hasTemperature = true;
          recorder.refresh();
        }
      }
      workout.stop(timeAdjusted);
    }

    if (debugLogging)
    {
      TrackLogWriter logger = backupLogger;
      ZipTrailerWriter finishTask = new ZipTrailerWriter(logger, timeAdjusted);
      Handler handler = logger.handler;
      if (handler != null)
      {
        handler.post(finishTask);
      }
    }

    setState(1);

    eventReceiver.sendRecordingState(getState());

    trackRecorder.state = getState();

    SplitAlerter alerter = splitAlerter;
    TrackRecorder current = workout;
    // The summary is spoken when either beepOnPause or announceEnabled is on and the alerter is
    // active. Example text: heading string, ": ", then distance and duration, each followed by a
    // comma. Distance and energy are only added in metric mode.
    if ((alerter.beepOnPause || alerter.announceEnabled) && alerter.active)
    {
      SplitAlerter.Listener listener = alerter.listener;
      if (listener != null && current != null && current.getSession() != null)
      {
        StringBuilder message = new StringBuilder();
        Context context = alerter.context;

        if (alerter.phase == 1)
        {
          message.append(context.getResources().getString(2131952300));
        }
        else
        {
          message.append(context.getResources().getString(2131952301));
        }

        message.append(": ");

        if (alerter.announceDistance && alerter.metric)
        {
          message.append(SpeechFormatter.getInstance(context).describeDistance(current.getSession().totDist, 1));
          message.append(",");
        }

        if (alerter.announceTime)
        {
          message.append(SpeechFormatter.getInstance(context).describeDuration(current.getSession().segmentsDuration));
          message.append(",");
        }

        if (alerter.announceCadence && alerter.metric)
        {
          message.append(SpeechFormatter.getInstance(context).describeEnergy(current.getSession().energy));
          message.append(",");
        }

        ((DataCollectorService) listener).speakText(0, message.toString());
      }
    }

    // The notification is cleared by a task on the main thread.
    NotificationClearer clear = new NotificationClearer(this);
    Handler handler = mainHandler;
    if (handler != null)
    {
      handler.post(clear);
    }

    // The lock is not reference counted, so one release frees it however many acquires came
    // before; the field is then nulled so acquireWakeLock creates a new lock.
    if (wakeLock != null && wakeLock.isHeld())
    {
      wakeLock.release();
    }

    if (wakeLock != null && !wakeLock.isHeld())
    {
      wakeLock = null;
    }

    if (workout != null)
    {
      eventReceiver.sendWorkoutId(workout.getSession().id);

      eventReceiver.sendWorkoutSaving(workout.getSession().id, workout.getSession().status, workout.getSession().goalUuid, workout.getSession().goalType);
    }
    else
    {
      eventReceiver.sendWorkoutId(-1L);

      eventReceiver.sendWorkoutSaving(-1L, -1, null, 0);
    }

    // The shared time source is reset once the recording ends.
    TimeSource.getInstance2().reset();

    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("REINTRANT_ID", -1L);
    editor.apply();

    setSensorListening(false);

    // Matches pauseWorkout: with no recording the filter's paused flag stays false.
    locationFilter.trackingState.paused = false;
  }

  @Override
  public final void onRequestTextToSpeechStatus()
  {
    TtsListener tts = textToSpeech;
    int ttsStatus = (tts != null && tts.isReady()) ? (splitAlerter.active ? 1 : 0) : 2;

    eventReceiver.sendTextToSpeechStatus(ttsStatus);
  }

  /**
   * Forwards connectivity changes as a local broadcast carrying EX_ISINTERNETCONNECTED, only while
   * the event receiver is registered.
   */
  @Override
  public final void onConnectivityChanged(boolean available)
  {
    try
    {
      ServiceEventReceiver receiver = eventReceiver;
      if (receiver.registered)
      {
        Intent intent = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        intent.putExtra("EX_ISINTERNETCONNECTED", available);
        LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
      }
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }
  }

  /**
   * Builds the ongoing notification that opens MainActivity and makes the service a foreground
   * service under id 124452, the id onDestroy cancels.
   */
  public final void startForegroundNotification()
  {
    Bitmap icon = BitmapFactory.decodeResource(getResources(), 2131230985);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id");
    builder.setLargeIcon(icon);
    builder.setSmallIcon(2131231052);
    builder.setContentTitle(getResources().getString(2131952232));
    builder.setContentText(getResources().getString(2131952121));
    builder.setOngoing(true);
    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    notificationBuilder = builder;

    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    int sdkVersion = Build.VERSION.SDK_INT;

    // FLAG_IMMUTABLE is needed for PendingIntents on newer Android releases; FLAG_UPDATE_CURRENT
    // refreshes an existing intent in place.
    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    notificationBuilder.setContentIntent(pendingIntent);

    if (sdkVersion >= Build.VERSION_CODES.O)
    {
      // On Android O and later the low-importance channel is built once and reused, and
      // registering it again is harmless.
      if (notificationChannel == null)
      {
        String channelName = getString(2131952431);
        String channelDesc = getString(2131952046);
        notificationChannel = new NotificationChannel("channel_id", channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(channelDesc);
      }

      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      if (manager != null)
      {
        manager.createNotificationChannel(notificationChannel);
      }
    }

    Notification notification = notificationBuilder.build();
    // These flags replace those set by the builder, so the notification cannot be swiped away.
    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

    // The explicit notify needs the notification permission; startForeground is called either way.
    if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
    {
      notificationPoster.notify(124452, notification);
    }

    startForeground(124452, notification);
  }

  /**
   * Keeps the CPU awake while recording with one partial wake lock that is not reference counted,
   * so repeated acquires are released by a single release.
   */
  @SuppressLint("InvalidWakeLockTag")
  public final void acquireWakeLock()
  {
    if (wakeLock == null)
    {
      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (powerManager != null)
      {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        wakeLock.setReferenceCounted(false);
      }
    }
    wakeLock.acquire();
  }

  /**
   * Shuts down and drops the heart-rate provider. removeListener decides only for the
   * classic-Bluetooth provider; any other provider is always disconnected.
   */
  public final void disconnectHeartRateSensor(boolean removeListener)
  {
    BleScanner connection = heartRateConnection;
    if (connection != null)
    {
      // classic Polar sensors stay connected unless removal is requested
      if (connection.getProviderName().equals("PolarWearLink"))
      {
        if (removeListener)
        {
          heartRateConnection.disconnect();
          heartRateConnection.shutdown();
          heartRateConnection = null;
        }
      }
      else
      {
        heartRateConnection.disconnect();
        heartRateConnection.shutdown();
        heartRateConnection = null;
      }
    }
  }

  /**
   * With no engine, creates the shared TtsManager when none exists; otherwise restarts the
   * existing engine.
   */
  @Override
  public final void onReinitTextToSpeech()
  {
    TtsListener tts = textToSpeech;
    if (tts == null)
    {
      DataCollectorService context = serviceContext;
      DataCollectorService listener = service;
      if (TtsManager.instance == null)
      {
        TtsManager.instance = new TtsManager(context, listener);
      }
    }
    else
    {
      tts.restart();
    }
  }

  /**
   * The accelerometer is registered at game rate with the worker handler, so onSensorChanged runs
   * on the worker thread beside the location updates.
   */
  public final void setSensorListening(boolean listen)
  {
    if (listen)
    {
      Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (accel != null)
      {
        sensorManager.registerListener(service, accel, SensorManager.SENSOR_DELAY_GAME, workerHandler);
      }
    }
    else
    {
      Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (accel != null)
      {
        sensorManager.unregisterListener(service, accel);
      }
    }
  }

  /**
   * Speaks a sample split announcement with fixed values. The split distance is 1000 for unit 0
   * and 1610 otherwise, and a beep plays first when beepOnSplit is set.
   */
  @Override
  public final void onTestTextToSpeech()
  {
    SplitAlerter alerter = splitAlerter;
    if (alerter != null)
    {
      SplitAlerter.Listener listener = alerter.listener;
      if (listener != null)
      {
        DataCollectorService target = (DataCollectorService) listener;
        target.speakText(0, "");
        if (alerter.beepOnSplit)
        {
          target.playSound("beep_sound", 1, alerter.beepVolume);
        }
        target.speakText(1, alerter.buildAnnouncement(3233000L, alerter.unit == 0 ? 1000.0 : 1610.0, 0.473, 2.114164905, 0.473, 2.114164905, 0.473, 2.114164905, 10000, 90, true, true));
      }
    }
  }

  /**
   * Synchronized with setState so readers see the state as last set.
   */
  public final synchronized int getState()
  {
    return state;
  }

  /**
   * Pause request from the auto-pause path: it works in state 0 or 2, speaks a notice when the
   * alerter is active and vibrateOnResume is set, then pauses as automatic and logs a 51 line with
   * the adjusted time.
   */
  public final void pauseIntent()
  {
    int state = getState();

    if (state == 0 || state == 2)
    {
      SplitAlerter alerter = splitAlerter;
      if (alerter.active)
      {
        SplitAlerter.Listener listener = alerter.listener;
        if (listener != null && alerter.vibrateOnResume)
        {
          String message = alerter.context.getString(2131952759);
          ((DataCollectorService) listener).speakText(1, message);
        }
      }

      // pauseWorkout does nothing unless recording, so in state 2 only the speech and the log line
      // happen.
      pauseWorkout(true);

      long timeAdjusted = TimeSource.getInstance2().currentAdjusted();
      backupLogger.writeLine("51," + timeAdjusted);
    }
  }

  /**
   * Mirror of pauseIntent for resuming: it speaks the continue notice, resumes as automatic at the
   * given time, and logs a 61 line with a freshly read time.
   */
  public final void resumeIntent(long timeAdjusted)
  {
    int state = getState();
    if (state == 0 || state == 2)
    {
      SplitAlerter alerter = splitAlerter;
      if (alerter.active)
      {
        SplitAlerter.Listener listener = alerter.listener;
        if (listener != null && alerter.vibrateOnResume)
        {
          String continueMessage = alerter.context.getString(2131952788);
          ((DataCollectorService) listener).speakText(1, continueMessage);
        }
      }

      resumeWorkout(timeAdjusted, true);

      long timeReal = TimeSource.getInstance2().currentAdjusted();
      backupLogger.writeLine("61," + timeReal);
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration configuration)
  {
    // The TTS engine is restarted after any configuration change.
    super.onConfigurationChanged(configuration);
    TtsListener tts = textToSpeech;
    if (tts != null)
    {
      tts.restart();
    }
  }

  /**
   * The Google API client callbacks only show toasts.
   */
  @Override
  public final void onConnected(Bundle bundle)
  {
    Toast.makeText(this, "Connected", Toast.LENGTH_SHORT).show();
  }

  @Override
  public final void onConnectionFailed(ConnectionResult result)
  {
    Toast.makeText(this, "Connection Failed", Toast.LENGTH_SHORT).show();
  }

  @Override
  public final void onConnectionSuspended(int cause)
  {
    Toast.makeText(this, "Disconnected. Please re-connect.", Toast.LENGTH_SHORT).show();
  }

  /**
   * Builds every collaborator, loads all settings into the split alerter, filter and tracer, and
   * (once, guarded by running) registers location, GNSS, sensor, Bluetooth and content listeners.
   * It ends by starting the workout restore task.
   */
  @Override
  @SuppressLint("MissingPermission")
  public final void onCreate()
  {
    super.onCreate();

    profileRepository = ProviderPreferences.getInstance(getApplicationContext());
    // The service listens for the provider's values unless the start's CloudSync already waits
    // for the same load; onDestroy removes itself again.
    if (profileRepository.loadListener == null)
    {
      profileRepository.loadListener = this;
      new ProviderPreferences.LoadTask(profileRepository).execute();
    }

    // The event receiver is registered first, so UI requests and broadcasts work while the rest is
    // set up.
    eventReceiver = new ServiceEventReceiver(getApplicationContext(), ServiceEventReceiver.DEFAULT_FLAGS);
    eventReceiver.recordingListener = this;
    eventReceiver.serviceHost = this;
    eventReceiver.register();

    TimeSource.getInstance2().reset();

    new UnitFormatter(getApplicationContext());

    // The worker thread receives location updates, GNSS callbacks, accelerometer events and all
    // posted tasks.
    workerThread = new HandlerThread("DataCollectorServiceThread");
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
    mainHandler = new Handler(getMainLooper());

    serviceContext = this;

    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    uploader = new RecordingKeyStore(serviceContext);

    service = this;

    gpsMonitor = new GpsMonitor(getApplicationContext());

    Context applicationContext = getApplicationContext();
    // The elevation provider is a shared singleton; if it fails to build, elevationProvider stays
    // null and fixes get no "dem" extra.
    if (ElevationProvider.instance == null)
    {
      try
      {
        ElevationProvider.instance = new ElevationProvider(applicationContext.getApplicationContext());
      }
      catch (Exception ex)
      {
        // the service runs without elevation data
      }
    }
    elevationProvider = ElevationProvider.instance;

    runningSum = new RunningSum();

    primaryTicker = new TrackingTicker(2);
    primaryTicker.listener = this;
    secondaryTicker = new TrackingTicker(1);
    secondaryTicker.listener = this;

    Context context = serviceContext;
    if (WeatherFetcher.instance == null)
    {
      WeatherFetcher.instance = new WeatherFetcher(context.getApplicationContext());
    }
    weatherFetcher = WeatherFetcher.instance;
    weatherFetcher.listener = this;

    locationFilter = new LocationFilter(this);

    trackRecorder = new com.mivatec.services.TrackRecorder(this, workerHandler);

    connectivityReceiver = new ConnectivityReceiver(serviceContext);
    connectivityReceiver.listener = this;

    splitAlerter = new SplitAlerter(this, this);
    notificationPoster = NotificationManagerCompat.from(this);

    // GnssStatus callbacks exist from Android N; older releases use the GpsStatus listener.
    // shutdown and onDestroy branch the same way.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      gnssCallback = new GnssCallback();
    }
    else
    {
      gpsStatusListener = new GpsStatusListener();
    }

    locationManager = (LocationManager) serviceContext.getSystemService(Context.LOCATION_SERVICE);

    Context ttsContext = getApplicationContext();
    DataCollectorService ttsListener = service;
    if (TtsManager.instance == null)
    {
      TtsManager.instance = new TtsManager(ttsContext, ttsListener);
    }
    textToSpeech = TtsManager.instance;
    if (textToSpeech != null)
    {
      TtsManager.focusOnStart = SharedHelpers.getPreferenceBoolean(this, 2131952894, prefs, true);
    }

    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

    backupLogger = new TrackLogWriter(serviceContext);
    backupLogger.handlerThread = new HandlerThread("BackupDataServiceThread");
    backupLogger.handlerThread.start();
    backupLogger.handler = new Handler(backupLogger.handlerThread.getLooper());

    // restores the cached weather and the last known location
    try
    {
      String weatherData = prefs.getString("ServiceWeatherCache", "");

      weatherFetcher.parseCachedWeather(weatherData);

      String autoUpdate = getResources().getString(2131952870);
      boolean weatherAutoUpdate = prefs.getBoolean(autoUpdate, true);
      weatherFetcher.setEnabled(weatherAutoUpdate);

      String latitudeKey = serviceContext.getResources().getString(2131952762);
      String longitudeKey = serviceContext.getResources().getString(2131952763);

      // Coordinates are stored as integer microdegrees. Example: 47123456 becomes 47.123456.
      // Missing keys give 0.0.
      double latitude = prefs.getInt(latitudeKey, 0) / 1E6;
      double longitude = prefs.getInt(longitudeKey, 0) / 1E6;

      lastLocation = new Location((String) null);
      lastLocation.setLatitude(latitude);
      lastLocation.setLongitude(longitude);
      // With provider "lastknownlocation" the restored fix skips the GPS filter path of
      // onLocationChanged, which only handles the "gps" provider, but still triggers weather and
      // may become lastLocation.
      lastLocation.setProvider("lastknownlocation");

      onLocationChanged(lastLocation);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    if (locationManager != null)
    {
      Location location = lastLocation;
      if (location != null)
      {
        weatherFetcher.getWeather(location);
      }
    }

    // The tracking mode is stored as a string with "1" as the default.
    String trackingModeStr = prefs.getString(getResources().getString(2131952831), "1");
    locationFilter.setMode(Integer.parseInt(trackingModeStr));

    // The default sport's mode and sub-mode configure the location filter before any workout
    // exists.
    int defaultSport = prefs.getInt("settings_app_default_sport_key", 0);
    int oldWorkoutType = SportTypes.getById(defaultSport).mode;
    int newWorkoutType = SportTypes.getById(defaultSport).subMode;
    LocationFilter filter = locationFilter;
    TimeSource.getInstance2().now();
    filter.configure(oldWorkoutType, newWorkoutType);

    // The auto-pause setting goes to the filter's detector, and its resolved state is broadcast at
    // once through the listener.
    autoPauseEnabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952820, prefs, false);
    StateResolver detector = locationFilter.autoPauseDetector;
    detector.enabled = autoPauseEnabled;
    StateResolver.StateListener autoPauseListener = detector.listener;
    if (autoPauseListener != null)
    {
      ((LocationFilter) autoPauseListener).broadcastAutoPauseState(detector.resolveState());
    }

    prefs.getBoolean(serviceContext.getResources().getString(2131952827), false);

    splitAlerter.distanceIndex = prefs.getInt(serviceContext.getResources().getString(2131952909), 2);
    splitAlerter.updateDistanceSplit();

    splitAlerter.setTimeIndex(prefs.getInt(serviceContext.getResources().getString(2131952910), 0));
    splitAlerter.setActive(SharedHelpers.getPreferenceBoolean(serviceContext, 2131952905, prefs, true), false);
    splitAlerter.beepOnSplit = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952896, prefs, true);
    splitAlerter.announceDistance = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952903, prefs, true);
    splitAlerter.announceTime = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952904, prefs, true);

    String speedMode = prefs.getString(serviceContext.getResources().getString(2131952915), "2");
    try
    {
      splitAlerter.speedMode = Integer.parseInt(speedMode);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    String paceMode = prefs.getString(serviceContext.getResources().getString(2131952918), "0");
    try
    {
      splitAlerter.paceMode = Integer.parseInt(paceMode);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    splitAlerter.announceCadence = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952906, prefs, false);
    splitAlerter.announceHeartRate = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952912, prefs, false);
    splitAlerter.notifyOnReset = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952926, prefs, true);
    splitAlerter.beepOnPause = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952927, prefs, true);
    splitAlerter.zoneAlerts = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952823, prefs, false);

    splitAlerter.heartRateAlerts = SharedHelpers.getPreferenceBoolean(this, 2131952836, prefs, false);
    // Heart-rate limits are stored as floats and truncated. Example: 150.7 becomes 150.
    splitAlerter.minAnnounceIntervalMs = prefs.getLong(getResources().getString(2131952837), 15000L);
    splitAlerter.maxHeartRate = (int) prefs.getFloat(getResources().getString(2131952838), 150.0F);
    splitAlerter.minHeartRate = (int) prefs.getFloat(getResources().getString(2131952835), 60.0F);

    prefs.getBoolean(serviceContext.getResources().getString(2131952911), true);

    String unitsMetric = prefs.getString(getResources().getString(2131952815), "0");
    SplitAlerter alerter = splitAlerter;
    // Only 0 and 1 change the unit; any other number keeps the current unit, and the split
    // distance is recomputed in each case.
    int units = Integer.parseInt(unitsMetric);
    if (units == 0)
    {
      alerter.unit = 0;
    }
    else if (units == 1)
    {
      alerter.unit = 1;
    }
    alerter.updateDistanceSplit();

    String unitsSwim = prefs.getString(getResources().getString(2131952814), "0");
    Integer.parseInt(unitsSwim);

    splitAlerter.enabled = SharedHelpers.getPreferenceBoolean(this, 2131952913, prefs, true);
    splitAlerter.vibrateOnResume = SharedHelpers.getPreferenceBoolean(this, 2131952895, prefs, false);
    trackRecorder.ttsOn = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952911, prefs, true);
    trackRecorder.speedWarningOn = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952924, prefs, true);
    splitAlerter.beepEnabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952921, prefs, true);
    splitAlerter.vibrateOnPause = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952922, prefs, true);
    splitAlerter.vibrateEnabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952923, prefs, true);
    splitAlerter.announceOnRun = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952908, prefs, true);
    splitAlerter.beepOnResume = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952907, prefs, false);
    splitAlerter.announceEnabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952925, prefs, false);

    try
    {
      // The beep volume preference is an index into a string array of numbers. An out-of-range
      // index or an unparsable entry keeps the current volume.
      String[] beepVolumesNames = getResources().getStringArray(2130903071);
      int newIndex = prefs.getInt(getResources().getString(2131952897), 1);
      if (newIndex >= 0 && newIndex < beepVolumesNames.length)
      {
        float value = Float.parseFloat(beepVolumesNames[newIndex]);
        splitAlerter.beepVolume = value;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    fallbackEnabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952891, prefs, false);
    debugLogging = prefs.getBoolean("bdros", false);
    weatherFetcher.setEnabled(prefs.getBoolean(serviceContext.getResources().getString(2131952870), true));

    ElevationProvider provider = elevationProvider;
    if (provider != null)
    {
      provider.enabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952867, prefs, true);
    }

    workoutObserver = new ServiceObserver(workerHandler, this);

    helper = new RecordingKeyStore();
    helper.a = new UnitFormatter(getApplicationContext());

    // Everything below registers listeners and threads, so it must run only while running is
    // false.
    if (running)
    {
      return;
    }

    running = true;

    com.mivatec.services.TrackRecorder tracer = trackRecorder;
    tracer.service = this;
    // The goal tracer gets its own handler thread, which shutdown later quits.
    if (!tracer.running)
    {
      tracer.running = true;
      tracer.handlerThread = new HandlerThread("GoalTracerWorkerThread");
      tracer.handlerThread.start();
      tracer.workerHandler = new Handler(tracer.handlerThread.getLooper());
    }

    prefs.registerOnSharedPreferenceChangeListener(this);

    IntentFilter connectivityFilter = new IntentFilter();
    connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    serviceContext.registerReceiver(connectivityReceiver, connectivityFilter);

    boolean hasFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    boolean hasCoarseLocation = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

    if (locationManager != null && hasFineLocation && hasCoarseLocation)
    {
      if (locationManager.getAllProviders().contains("gps"))
      {
        // GPS and network updates come at most once per 1000 ms with no minimum distance,
        // delivered on the worker thread.
        locationManager.requestLocationUpdates("gps", 1000L, 0.0F, service, workerThread.getLooper());
      }
      else
      {
        Toast.makeText(this, "Fitlogger will not work as expected because this device has no GPS chip!", Toast.LENGTH_LONG).show();
      }

      if (locationManager.getAllProviders().contains("network"))
      {
        locationManager.requestLocationUpdates("network", 1000L, 0.0F, service, workerThread.getLooper());
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
        locationManager.registerGnssStatusCallback(gnssCallback, workerHandler);
      }
      else
      {
        locationManager.addGpsStatusListener(gpsStatusListener);
      }
    }

    // The first GPS status is seeded from the provider state and location_mode, which is 0 when
    // the setting is missing.
    if (lastFix == null)
    {
      lastFix = new TrackingState();
      boolean gpsEnabled = locationManager != null ? locationManager.isProviderEnabled("gps") : false;
      int locationMode;
      try
      {
        locationMode = Settings.Secure.getInt(getContentResolver(), "location_mode");
      }
      catch (Settings.SettingNotFoundException ex)
      {
        ex.printStackTrace();
        locationMode = 0;
      }
      lastFix.reset();
      long timeNow = TimeSource.getInstance2().now();
      lastFix.timestamp = timeNow;
      lastFix.networkConnected = connectivityReceiver.isConnected();
      lastFix.gpsEnabled = gpsEnabled;
      lastFix.locationMode = locationMode;
    }

    // Posting tickRunnable starts the 1000 ms primary tick; the running flag keeps it from being
    // started twice.
    TrackingTicker ticker = primaryTicker;
    ticker.handler = workerHandler;
    if (!ticker.running)
    {
      ticker.intervalMillis = 1000;
      ticker.running = true;
      Handler tickerHandler = ticker.handler;
      if (tickerHandler != null)
      {
        tickerHandler.post(ticker.tickRunnable);
      }
    }
    secondaryTicker.handler = workerHandler;

    IntentFilter bluetoothFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
    serviceContext.registerReceiver(bluetoothReceiver, bluetoothFilter);

    connectHeartRateSensor();

    if (textToSpeech == null)
    {
      Context appContext = getApplicationContext();
      DataCollectorService listener = service;
      if (TtsManager.instance == null)
      {
        TtsManager.instance = new TtsManager(appContext, listener);
      }
      textToSpeech = TtsManager.instance;
    }
    // Restart applies the current settings to the shared engine even when it already existed.
    textToSpeech.restart();

    // Registered with descendants, so any change of the goal table reaches ServiceObserver.
    getContentResolver().registerContentObserver(MatDbProvider.GOALS_URI, true, workoutObserver);

    WorkoutRestorer restorer = new WorkoutRestorer(getApplicationContext());
    workoutRestorer = restorer;
    restorer.listener = this;
    long timeNow = TimeSource.getInstance2().now();
    // The restore runs on the shared thread pool with the current time.
    new WorkoutRestorer.RestoreTask(restorer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{timeNow});
  }

  /**
   * Unhooks every listener that points back to this service, saves the weather cache and last
   * location, runs shutdown, and releases TTS, elevation files and the worker thread, in that
   * order.
   */
  @Override
  public final void onDestroy()
  {
    super.onDestroy();

    // The load listener is cleared only if it is still this service, so another listener set
    // meanwhile stays.
    if (profileRepository.loadListener == this)
      profileRepository.loadListener = null;
    workoutRestorer.listener = null;

    ServiceEventReceiver receiver = eventReceiver;
    receiver.recordingListener = null;
    receiver.serviceHost = null;
    receiver.unregister();

    primaryTicker.listener = null;
    secondaryTicker.listener = null;
    primaryTicker.handler = null;
    secondaryTicker.handler = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      locationManager.unregisterGnssStatusCallback(gnssCallback);
    }
    else
    {
      locationManager.removeGpsStatusListener(gpsStatusListener);
    }

    weatherFetcher.listener = null;
    connectivityReceiver.listener = null;

    TrackLogWriter logger = backupLogger;
    // Pending log writes, the closing trailer of a stopped workout included, still run before the
    // logger thread quits.
    if (logger.handlerThread != null)
    {
      logger.handlerThread.quitSafely();
    }
    logger.handlerThread = null;
    logger.handler = null;

    // Cancels the foreground notification by the same id startForegroundNotification used.
    notificationPoster.cancel(null, 124452);

    stopForeground(false);
    notificationBuilder = null;
    if (wakeLock != null && wakeLock.isHeld())
    {
      wakeLock.release();
    }
    disconnectHeartRateSensor(true);

    SharedPreferences.Editor editor = prefs.edit();

    WeatherFetcher fetcher = weatherFetcher;
    String cache;
    // The cache holds 20 fields joined by ';'. Free-text fields are URL-safe Base64, whose
    // alphabet has no ';', so names cannot split the record. Any exception, such as a null text
    // field, stores an empty cache and shows a toast.
    if (fetcher.cachedWeather != null)
    {
      try
      {
        WeatherData weather = fetcher.cachedWeather;
        cache = weather.localTime + ";" + weather.lat + ";" + weather.lon + ";" + weather.temperature + ";" + weather.temperatureMin + ";" + weather.temperatureMax + ";"
          + weather.humidity + ";" + weather.pressure + ";" + weather.windSpeed + ";" + weather.windDirection + ";"
          + Base64.encodeToString(weather.windDirectionCode.getBytes(), Base64.URL_SAFE) + ";" + weather.clouds + ";" + weather.precipitationValue + ";"
          + Base64.encodeToString(weather.precipitationMode.getBytes(), Base64.URL_SAFE) + ";" + weather.weatherId + ";"
          + Base64.encodeToString(weather.provider.getBytes(), Base64.URL_SAFE) + ";"
          + Base64.encodeToString(weather.city.getBytes(), Base64.URL_SAFE) + ";"
          + Base64.encodeToString(weather.country.getBytes(), Base64.URL_SAFE) + ";" + weather.sunsetTime + ";" + weather.sunriseTime;
      }
      catch (Exception ex)
      {
        Toast.makeText(fetcher.context, "ServiceWeatherCache: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        cache = "";
      }
    }
    else
    {
      cache = "";
    }
    editor.putString("ServiceWeatherCache", cache);

    String latitudeKey = serviceContext.getResources().getString(2131952762);
    String longitudeKey = serviceContext.getResources().getString(2131952763);

    // Saved as integer microdegrees and truncated. Example: 47.1234567 is stored as 47123456.
    editor.putInt(latitudeKey, (int) (lastLocation.getLatitude() * 1E6));
    editor.putInt(longitudeKey, (int) (lastLocation.getLongitude() * 1E6));

    editor.apply();

    // shutdown runs after the saves, since it ends with stopSelf.
    shutdown();

    if (textToSpeech != null)
    {
      TtsManager manager = TtsManager.instance;
      if (manager != null)
      {
        manager.release();
      }
      // The TTS singleton is released and cleared, so the next onCreate builds a fresh one.
      TtsManager.instance = null;
    }

    weatherFetcher.listener = null;

    disconnectHeartRateSensor(true);

    ElevationProvider provider = elevationProvider;
    if (provider != null)
    {
      provider.closeFiles();
    }

    if (workerThread != null)
    {
      // Pending worker tasks are dropped before the looper quits; postToWorker then sees the null
      // handler and drops new ones.
      workerHandler.removeCallbacksAndMessages(null);
      workerThread.getLooper().quit();
    }

    workerThread = null;
    workerHandler = null;
    mainHandler = null;
  }

  /**
   * Handles every location update: GPS sample statistics, a weather request, elevation lookup for
   * valid fixes, the GPS filter for "gps" fixes, lastLocation and the debug log. Null is ignored.
   */
  @Override
  public final void onLocationChanged(Location location)
  {
    if (location == null)
    {
      return;
    }
    long timeAdjusted = TimeSource.getInstance2().currentAdjusted();
    long timeNow = TimeSource.getInstance2().now();

    GpsMonitor monitor = gpsMonitor;
    // Samples are counted only while the monitor's wasInteractive flag is set and recording.
    if (monitor.wasInteractive && monitor.serviceState == 0)
    {
      monitor.gpsTotalSamples += 1L;
      if (LocationFilter.isValidFix(location))
      {
        monitor.gpsFixSamples += 1L;
      }
      monitor.checkScreenState();
    }

    // The fix time is replaced with the adjusted clock, so the filter, the workout and the log all
    // use one time base.
    location.setTime(timeAdjusted);

    try
    {
      weatherFetcher.getWeather(location);
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }

    if (LocationFilter.isValidFix(location))
    {
      ElevationProvider provider = elevationProvider;
      Double dem;

      if (provider != null)
      {
        try
        {
          dem = provider.getElevation(location.getLatitude(), location.getLongitude());
        }
        catch (Exception ex)
        {
          Log.e("DataCollectorService", ex.toString());
          dem = null;
        }
      }
      else
      {
        dem = null;
      }

      // The elevation model value travels with the fix as the "dem" extra, which onDemLocation
      // reads back.
      if (dem != null)
      {
        Bundle extras = new Bundle();
        extras.putDouble("dem", dem);
        location.setExtras(extras);
      }

      try
      {
        // The altitude sum receives the fix altitude and the model value, which may be null.
        runningSum.addSample(location.getAltitude(), dem);
      }
      catch (Exception ex)
      {
        Log.e("DataCollectorService", ex.toString());
      }
    }

    // Only fixes from the "gps" provider reach the filter; network fixes and the restored last
    // location update only weather, lastLocation and the log.
    if (location.getProvider().compareToIgnoreCase("gps") == 0)
    {
      try
      {
        eventReceiver.sendLastKnownLocation(location);
      }
      catch (Exception ex)
      {
        Log.e("DataCollectorService", ex.toString());
      }

      boolean nearlyStopped = trackRecorder.isNearlyStopped();
      LocationFilter filter = locationFilter;
      filter.trackingState.paused = nearlyStopped;
      filter.onLocationUpdate(timeNow, timeAdjusted, location);
    }

    // lastLocation only takes fixes the filter accepts as valid, so onDestroy saves the last good
    // position.
    if (LocationFilter.isValidFix(location))
    {
      lastLocation = location;
    }

    if (getState() != 1 && debugLogging)
    {
      String line = location.getTime() + "," + location.getLatitude() + "," + location.getLongitude() + ","
        + location.getAltitude() + "," + location.getAccuracy() + "," + location.getSpeed() + ","
        + location.getBearing() + "," + location.hasAccuracy() + "," + location.hasAltitude() + ","
        + location.hasBearing() + "," + location.hasSpeed();
      backupLogger.writeLine("6," + timeNow + "," + (location.getProvider() != null
        ? StringUtils2.builderOf(line, ",").append(location.getProvider()).toString() : line + ",null"));
    }
  }

  /**
   * Runs step detection on accelerometer samples unless stopped, and broadcasts compass bearings
   * for orientation events in any state.
   */
  @Override
  public final void onSensorChanged(SensorEvent event)
  {
    int state = getState();
    event.sensor.getType();
    if (state != 1)
    {
      int sensorType = event.sensor.getType();
      long eventTimestamp = event.timestamp;
      int accuracy = event.accuracy;
      float[] values = event.values;
      long timeAdjusted = TimeSource.getInstance2().currentAdjusted();
      GpsTracker trackingState = locationFilter.trackingState;

      // step detection from the accelerometer magnitude
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      {
        AccelerometerFilter accel = trackingState.accelFilter;
        accel.lastEventTime = timeAdjusted;
        // Moving means a step within the last 5000 ms. Example: last step at 10000, sample at
        // 14000, so moving; at 16000 it is not.
        if (accel.lastStepTime > timeAdjusted - 5000L)
        {
          accel.moving = true;
        }
        else
        {
          accel.moving = false;
        }
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
        long timestamp = event.timestamp;
        // The first sample only seeds lastTime and prevValue; filtering starts with the second.
        if (accel.initialized)
        {
          // Sensor timestamps are in nanoseconds. Example: samples 20000000 ns apart give 1 / 0.02
          // = 50 Hz.
          accel.sampleRate = 1.0 / ((timestamp - accel.lastTime) / 1E09);
          double magnitude = AccelerometerFilter.magnitude(event);
          double lastMagnitude = accel.lastMagnitude;
          if (lastMagnitude != 0.0 && magnitude != lastMagnitude)
          {
            accel.calibrated = false;
          }
          accel.lastMagnitude = magnitude;
          SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
          // Gravity is a fixed 9.81 and is subtracted from the magnitude. Example: 10.5 becomes
          // about 0.69.
          accel.gravity = 9.81;
          SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
          double filtered = magnitude - accel.gravity;
          SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
          // The low-pass chain is built lazily and only once the rate is above 20 Hz; until then
          // the filtered magnitude is forced to 0.
          if (accel.motionFilter == null)
          {
            double rate = accel.sampleRate;
            if (rate > 20.0)
            {
              LowPassFilterChain chain = new LowPassFilterChain();
              accel.motionFilter = chain;
              chain.setup(rate);
            }
          }
          SignalFilter magnitudeChain = accel.motionFilter;
          if (magnitudeChain != null)
          {
            for (int index = 0; index < magnitudeChain.stageCount; index++)
            {
              FilterStage stage = magnitudeChain.stages[index];
              if (stage != null)
              {
                filtered = stage.process(filtered, magnitudeChain.coefficients[index]);
              }
            }
          }
          else
          {
            filtered = 0.0;
          }
          SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
          if (accel.initialized)
          {
            // A second chain, built under the same rate rule, smooths the derivative of the raw
            // magnitude.
            double interval = (event.timestamp - accel.lastTime) / 1E09;
            double derivative = (AccelerometerFilter.magnitude(event) - accel.prevValue) / interval;
            SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
            if (accel.gravityFilter == null)
            {
              double rate = accel.sampleRate;
              if (rate > 20.0)
              {
                LowPassFilterChain chain = new LowPassFilterChain();
                accel.gravityFilter = chain;
                chain.setup(rate);
              }
            }
            SignalFilter derivativeChain = accel.gravityFilter;
            if (derivativeChain != null)
            {
              for (int index = 0; index < derivativeChain.stageCount; index++)
              {
                FilterStage stage = derivativeChain.stages[index];
                if (stage != null)
                {
                  derivative = stage.process(derivative, derivativeChain.coefficients[index]);
                }
              }
              double lastDerivative = accel.lastDerivative;
              // A derivative falling through zero marks a peak and stores the previous filtered
              // value; rising through zero marks a valley. The amplitude is clamped to [3, 7]
              // before being averaged into the threshold. Example: amplitude 9 is averaged in as
              // 7, and a step is counted when the amplitude exceeds the updated threshold.
              if (lastDerivative > 0.0 && derivative < 0.0)
              {
                accel.peakValue = accel.smoothedMagnitude;
              }
              else if (lastDerivative < 0.0 && derivative > 0.0)
              {
                double amplitude = accel.peakValue - accel.smoothedMagnitude;
                if (amplitude >= 3.0 && amplitude <= 7.0)
                {
                  accel.threshold = AccelerometerFilter.weightedAverage(accel.threshold, amplitude);
                }
                else if (amplitude < 3.0)
                {
                  accel.threshold = AccelerometerFilter.weightedAverage(accel.threshold, 3.0);
                }
                else if (amplitude > 7.0)
                {
                  accel.threshold = AccelerometerFilter.weightedAverage(accel.threshold, 7.0);
                }
                double threshold = accel.threshold;
                SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
                if (amplitude > threshold)
                {
                  accel.lastStepTime = timeAdjusted;
                  SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
                }
              }
              accel.lastDerivative = derivative;
            }
            SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
          }
          // Stored after the peak test, so peaks and valleys use the previous sample's filtered
          // value.
          accel.smoothedMagnitude = filtered;
          accel.lastTime = event.timestamp;
          accel.prevValue = AccelerometerFilter.magnitude(event);
          accel.initialized = true;
        }
        else
        {
          accel.lastTime = timestamp;
          accel.prevValue = AccelerometerFilter.magnitude(event);
          accel.initialized = true;
        }
        trackingState.stateFlags.moving = trackingState.accelFilter.moving;
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().settings);
      }

      if (debugLogging)
      {
        StringBuilder builder = new StringBuilder("95," + timeAdjusted + "," + eventTimestamp + "," + sensorType + "," + accuracy);
        if (values != null)
        {
          for (float value : values)
          {
            builder.append(",");
            builder.append(value);
          }
        }
        backupLogger.writeLine(builder.toString());
      }
    }

    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
    {
      // Rounded up to a tenth of a degree, so small jitter doesn't broadcast. Example: 123.41
      // becomes 123.5.
      float bearing = (float) Math.ceil(event.values[0] * 10.0) / 10.0F;

      if (bearing != lastCompassBearing)
      {
        lastCompassBearing = bearing;

        ServiceEventReceiver receiver = eventReceiver;
        double compassBearing = bearing;
        if (receiver.registered)
        {
          Intent intent = new Intent("BC_SEND_COMPASSBEARING");
          intent.putExtra("EX_COMPASSBEARING", compassBearing);
          LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
        }
      }
    }
  }

  /**
   * Applies a single changed setting, matching the key against each known key in turn; the first
   * match wins and unknown keys are ignored.
   */
  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // Both the enable flag and the saved device address lead to a full disconnect and reconnect,
    // so the new device or setting takes effect.
    if (StringUtils2.isKeyEqual(this, 2131952823, key))
    {
      splitAlerter.zoneAlerts = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952823, prefs, false);
      disconnectHeartRateSensor(true);
      connectHeartRateSensor();
    }
    else if (StringUtils2.isKeyEqual(this, 2131952498, key))
    {
      splitAlerter.zoneAlerts = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952823, prefs, false);
      disconnectHeartRateSensor(true);
      connectHeartRateSensor();
    }
    else if (StringUtils2.isKeyEqual(this, 2131952831, key))
    {
      String value = prefs.getString(getResources().getString(2131952831), "1");
      locationFilter.setMode(Integer.parseInt(value));
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952870, key))
    {
      weatherFetcher.setEnabled(prefs.getBoolean(serviceContext.getResources().getString(2131952870), true));
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952909, key))
    {
      splitAlerter.distanceIndex = prefs.getInt(serviceContext.getResources().getString(2131952909), 2);
      splitAlerter.updateDistanceSplit();
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952910, key))
    {
      splitAlerter.setTimeIndex(prefs.getInt(serviceContext.getResources().getString(2131952910), 0));
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952905, key))
    {
      // Unlike onCreate, setActive is called here with true.
      splitAlerter.setActive(SharedHelpers.getPreferenceBoolean(serviceContext, 2131952905, prefs, false), true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952896, key))
    {
      splitAlerter.beepOnSplit = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952896, prefs, false);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952903, key))
    {
      splitAlerter.announceDistance = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952903, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952904, key))
    {
      splitAlerter.announceTime = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952904, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952915, key))
    {
      String value = prefs.getString(serviceContext.getResources().getString(2131952915), "2");
      try
      {
        splitAlerter.speedMode = Integer.parseInt(value);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952918, key))
    {
      String value = prefs.getString(serviceContext.getResources().getString(2131952918), "0");
      try
      {
        splitAlerter.paceMode = Integer.parseInt(value);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952906, key))
    {
      splitAlerter.announceCadence = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952906, prefs, false);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952912, key))
    {
      splitAlerter.announceHeartRate = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952912, prefs, false);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952926, key))
    {
      splitAlerter.notifyOnReset = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952926, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952927, key))
    {
      splitAlerter.beepOnPause = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952927, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952836, key))
    {
      splitAlerter.heartRateAlerts = SharedHelpers.getPreferenceBoolean(this, 2131952836, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952837, key))
    {
      splitAlerter.minAnnounceIntervalMs = prefs.getLong(getResources().getString(2131952837), 15000L);
    }
    else if (StringUtils2.isKeyEqual(this, 2131952838, key))
    {
      int maxHeartRate = (int) prefs.getFloat(getResources().getString(2131952838), 150.0F);
      splitAlerter.maxHeartRate = maxHeartRate;
    }
    else if (StringUtils2.isKeyEqual(this, 2131952835, key))
    {
      int minHeartRate = (int) prefs.getFloat(getResources().getString(2131952835), 60.0F);
      splitAlerter.minHeartRate = minHeartRate;
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952911, key))
    {
      prefs.getBoolean(serviceContext.getResources().getString(2131952911), false);
      trackRecorder.ttsOn = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952911, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952815, key))
    {
      // Same unit mapping as onCreate: only 0 or 1 change the unit before the split distance is
      // recomputed.
      String value = prefs.getString(getResources().getString(2131952815), "");
      SplitAlerter alerter = splitAlerter;
      int units = Integer.parseInt(value);
      if (units == 0)
      {
        alerter.unit = 0;
      }
      else if (units == 1)
      {
        alerter.unit = 1;
      }
      alerter.updateDistanceSplit();
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952814, key))
    {
      String value = prefs.getString(getResources().getString(2131952814), "");
      Integer.parseInt(value);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952867, key))
    {
      ElevationProvider provider = elevationProvider;
      if (provider != null)
      {
        provider.enabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952867, prefs, true);
      }
    }
    else if (key.equals("settings_app_default_sport_key"))
    {
      int defaultSport = prefs.getInt("settings_app_default_sport_key", 0);
      int oldWorkoutType = SportTypes.getById(defaultSport).mode;
      int newWorkoutType = SportTypes.getById(defaultSport).subMode;
      LocationFilter filter = locationFilter;
      TimeSource.getInstance2().now();
      filter.configure(oldWorkoutType, newWorkoutType);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952894, key))
    {
      try
      {
        TtsListener tts = textToSpeech;
        if (tts != null)
        {
          tts.setFocusOnStart(prefs.getBoolean(getResources().getString(2131952894), true));
        }
      }
      catch (Exception ex)
      {
        Log.e("DataCollectorService", ex.toString());
      }
    }
    else if (StringUtils2.isKeyEqual(this, 2131952916, key))
    {
      // The engine name is read from the preferences object that reported the change.
      String value = sharedPreferences.getString(key, "");
      try
      {
        TtsListener tts = textToSpeech;
        if (tts != null)
        {
          tts.setEngineName(value);
        }
      }
      catch (Exception ex)
      {
        Log.e("DataCollectorService", ex.toString());
      }
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952924, key))
    {
      trackRecorder.speedWarningOn = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952924, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952920, key))
    {
      trackRecorder.heartRateWarningOn = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952920, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952920, key))
    {
      trackRecorder.heartRateWarningOn = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952924, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952913, key))
    {
      splitAlerter.enabled = SharedHelpers.getPreferenceBoolean(this, 2131952913, prefs, true);
    }
    else if (key.equals("bdros"))
    {
      // The debug flag takes effect at the next log write.
      debugLogging = prefs.getBoolean("bdros", false);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952820, key))
    {
      // Same auto-pause handling as in onCreate: update the detector and broadcast its resolved
      // state.
      autoPauseEnabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952820, prefs, false);
      StateResolver detector = locationFilter.autoPauseDetector;
      detector.enabled = autoPauseEnabled;
      StateResolver.StateListener listener = detector.listener;
      if (listener != null)
      {
        ((LocationFilter) listener).broadcastAutoPauseState(detector.resolveState());
      }
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952827, key))
    {
      prefs.getBoolean(serviceContext.getResources().getString(2131952827), false);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952895, key))
    {
      splitAlerter.vibrateOnResume = SharedHelpers.getPreferenceBoolean(this, 2131952895, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952921, key))
    {
      splitAlerter.beepEnabled = SharedHelpers.getPreferenceBoolean(this, 2131952921, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952922, key))
    {
      splitAlerter.vibrateOnPause = SharedHelpers.getPreferenceBoolean(this, 2131952922, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952923, key))
    {
      splitAlerter.vibrateEnabled = SharedHelpers.getPreferenceBoolean(this, 2131952923, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952908, key))
    {
      splitAlerter.announceOnRun = SharedHelpers.getPreferenceBoolean(this, 2131952908, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952907, key))
    {
      splitAlerter.beepOnResume = SharedHelpers.getPreferenceBoolean(this, 2131952907, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952925, key))
    {
      splitAlerter.announceEnabled = SharedHelpers.getPreferenceBoolean(this, 2131952925, prefs, true);
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952897, key))
    {
      // Same bounded index lookup as in onCreate; a bad index or entry keeps the current volume.
      try
      {
        String[] beepVolumesNames = getResources().getStringArray(2130903071);

        int newIndex = prefs.getInt(getResources().getString(2131952897), 1);
        if (newIndex >= 0 && newIndex < beepVolumesNames.length)
        {
          float value = Float.parseFloat(beepVolumesNames[newIndex]);
          splitAlerter.beepVolume = value;
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    else if (StringUtils2.isKeyEqual(serviceContext, 2131952891, key))
    {
      fallbackEnabled = SharedHelpers.getPreferenceBoolean(serviceContext, 2131952891, prefs, false);
    }
  }

  /**
   * The intent goes to the worker as a StartCommandTask. START_STICKY makes the system re-create
   * the service after it is killed, restarting it with a null intent.
   */
  @Override
  public final int onStartCommand(Intent intent, int flags, int startId)
  {
    postToWorker(new androidx.fragment.app.StartCommandTask(2, this, intent));

    super.onStartCommand(intent, flags, startId);

    return Service.START_STICKY;
  }

  /**
   * Records a filtered fix into the running workout at elapsed time timeElapsed, then passes it to
   * the goal tracer in every state. A null location is ignored.
   */
  public final void onDemLocation(long timeAdjusted, long timeElapsed, Location location)
  {
    if (location == null)
    {
      return;
    }

    Double dem;

    if (location.getExtras() != null && location.getExtras().containsKey("dem"))
    {
      dem = location.getExtras().getDouble("dem");
    }
    else
    {
      dem = null;
    }

    // Points are written only while recording and only for sports whose locationType is 0.
    if (getState() == 0)
    {
      TrackRecorder recorder = workout;
      if (recorder != null)
      {
        if (SportTypes.getById(recorder.getSession().sport).locationType == 0)
        {
          RunningSum sum = runningSum;
          LinkedList samples = sum.values;
          // The elevation offset is the mean of the running sum. Example: sum 30 over 3 samples
          // gives 10; with no samples it is 0.
          workout.elevationOffset = samples.isEmpty() ? 0.0 : sum.sum / samples.size();

          TrackRecorder current = workout;
          double latitude = location.getLatitude();
          double longitude = location.getLongitude();
          double altitude = location.getAltitude();
          long time = location.getTime();
          double speed = location.getSpeed();

          synchronized (current)
          {
            if (current.state == 1)
            {
              // the first point of a new segment is written at the segment start time
              if (current.segmentStarted)
              {
                long segmentStart = current.summary.aktSegmentStartTime;
                // Example: segment start 60000 and a fix at 61000 give two points, a zero-speed
                // one at 60000 and the fix at 61000. When they are equal only one is written.
                if (segmentStart != timeElapsed)
                {
                  int reason = current.reason;
                  current.reason = 0;
                  current.addPoint(latitude, longitude, altitude, time, segmentStart, 0.0, 0.0, 0.0, dem, false, reason);
                }
                current.segmentStarted = false;
              }
              int reason = current.reason;
              current.reason = 0;
              current.addPoint(latitude, longitude, altitude, time, timeElapsed, speed, 0.0, 0.0, dem, false, reason);
              current.summary.endTime = timeElapsed;
              current.refresh();
            }
          }

          // The workout's current speed comes from the filter's last fix, or 0 without one.
          Location lastFix = locationFilter.trackingState.lastFix;
          double currentSpeed = lastFix != null ? lastFix.getSpeed() : 0.0F;
          workout.currentSpeed = currentSpeed;

          try
          {
            eventReceiver.sendWorkoutId(workout.getSession().id);

            splitAlerter.checkSplits(workout);
          }
          catch (Exception ex)
          {
            Log.e("DataCollectorService", ex.toString());
          }
        }
      }
      else
      {
        eventReceiver.sendWorkoutId(-1L);
      }

      if (debugLogging)
      {
        String line = location.getTime() + "," + location.getLatitude() + "," + location.getLongitude() + ","
          + location.getAltitude() + "," + location.getAccuracy() + "," + location.getSpeed() + ","
          + location.getBearing() + "," + location.hasAccuracy() + "," + location.hasAltitude() + ","
          + location.hasBearing() + "," + location.hasSpeed();
        backupLogger.writeLine("96," + timeAdjusted + "," + timeElapsed + "," + (location.getProvider() != null
          ? StringUtils2.builderOf(line, ",").append(location.getProvider()).toString()
          : line + ",null"));
      }
    }

    try
    {
      trackRecorder.recordLocation(timeElapsed, workout, currentLocation, heartRate, heartRateValid);
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }
  }

  @Override
  public final void onScanResult(BluetoothDeviceInfo bleInfo)
  {
    Toast.makeText(serviceContext, "onScanResult " + bleInfo.name, Toast.LENGTH_SHORT).show();
  }

  /**
   * Foreground status and the wake lock are taken on the calling thread before the start task is
   * queued.
   */
  @Override
  public final void onStartRecording(int sportModeId)
  {
    startForegroundNotification();
    acquireWakeLock();
    postToWorker(new ServiceStartTask(this, sportModeId));
  }

  /**
   * Installs a workout, for example a restored one, and derives the service and recorder states
   * from the session status. It then restores the goal, re-enters the foreground when active, and
   * pushes a full status to the UI. A null workout means state 1.
   */
  public final void setWorkout(TrackRecorder workout, boolean didSave)
  {
    if (didSave)
    {
      ServiceEventReceiver receiver = eventReceiver;
      if (receiver.registered)
      {
        SharedPreferences preferences = receiver.preferences;
        if (preferences != null)
        {
          SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean("SHOWENERGYMANAGERWARNING_KEY", true);
          editor.apply();
        }
      }

      SharedPreferences.Editor editor = prefs.edit();
      // The timestamp is stored in seconds.
      editor.putLong("SHOWENERGYMANAGERWARNINGTIMESTAMP", TimeSource.getInstance2().now() / 1000L);
      editor.apply();
    }

    this.workout = workout;

    int newState;

    if (workout != null)
    {
      // Session status 0 maps to service 0 and recorder 1 (running), 2 maps to 2 and 2 (paused),
      // and anything else maps to 1 and 0 (stopped).
      int status = workout.getSession().status;

      if (status == 0)
      {
        newState = 0;
      }
      else if (status == 2)
      {
        newState = 2;
      }
      else
      {
        newState = 1;
      }

      TrackRecorder recorder = this.workout;
      synchronized (recorder)
      {
        if (newState == 0)
        {
          recorder.state = 1;
        }
        else if (newState == 2)
        {
          recorder.state = 2;
        }
        else
        {
          recorder.state = 0;
        }

        WorkoutSummary summary = recorder.summary;
        long id = summary.id;
        // The last stored waypoint becomes the join point. With none, the next fix starts a new
        // segment as the first point.
        TrackPoint last = recorder.store.lastWaypoint(id);
        recorder.firstPoint = last == null;
        recorder.lastPoint = last;
        recorder.restoredPoint = last;
        if (last == null)
        {
          recorder.newSegment = true;
        }
        else
        {
          recorder.newSegment = false;
        }
        recorder.laps.current = 0;
        recorder.laps.total = 0;
        WorkoutSummary current = recorder.summary;
        // The offsets carry over the duration and distance already recorded.
        recorder.durationOffset = current.segmentsDuration;
        recorder.distanceOffset = current.distSegments;
      }

      eventReceiver.sendLastRecordingWorkoutId(this.workout.getSession().id);

      int locationType = SportTypes.getById(this.workout.getSession().sport).locationType;
      // GPS sample statistics run only for sports whose locationType is 0.
      gpsMonitor.wasInteractive = locationType == 0;

      splitAlerter.resetSplits(this.workout, true);
    }
    else
    {
      newState = 1;
    }

    com.mivatec.services.TrackRecorder tracer = trackRecorder;
    tracer.state = newState;

    // Goals are restored only while the tracer thread runs. A missing GOALID becomes -1, and when
    // no goal loads for that id, settings.clearGoalStatus() runs instead of a status restore.
    if (tracer.running)
    {
      RecordingKeyStore settings = tracer.uploader;
      Long storedGoalId = (Long) RecordingKeyStore.read((ContentResolver) settings.a, "GOALID");
      long goalId = storedGoalId == null ? -1L : storedGoalId;
      String goalStatus = (String) RecordingKeyStore.read((ContentResolver) settings.a, "GOALSTATUS");

      tracer.setSession(tracer.providerUtils.loadGoal(goalId));
      Goal goal = tracer.session;
      if (goal != null)
      {
        goal.restoreState(goalStatus);
      }
      else
      {
        settings.clearGoalStatus();
      }

      com.mivatec.services.TrackRecorder.ServiceRef serviceRef = tracer.service;
      if (serviceRef != null)
      {
        ((DataCollectorService) serviceRef).updateGoalBroadcast();
      }
    }

    setState(newState);

    // An active workout needs the time baseline, the notification, the wake lock and the
    // accelerometer, just as startWorkout sets them up.
    if (getState() == 0 || getState() == 2)
    {
      TimeSource.getInstance2().markBaseline();
      startForegroundNotification();
      acquireWakeLock();

      setSensorListening(true);
    }

    pushStatusToUi();
  }

  @Override
  public final void onSetTextToSpeech(boolean enabled)
  {
    SharedPreferences prefs = this.prefs;

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(serviceContext.getResources().getString(2131952905), enabled);
      editor.apply();
    }
  }

  /**
   * Goal session types 9 and 11 set the alerter phase to 1, others to 0. It then broadcasts the
   * goal id, or -1 with a null status when no goal is loaded.
   */
  public final void updateGoalBroadcast()
  {
    if (trackRecorder.getSessionType() != 11 && trackRecorder.getSessionType() != 9)
    {
      splitAlerter.phase = 0;
    }
    else
    {
      splitAlerter.phase = 1;
    }

    ServiceEventReceiver receiver = eventReceiver;
    Goal goal = trackRecorder.session;
    long goalId = goal != null ? goal.id : -1L;
    String goalStatus = goal != null ? goal.getStatus() : null;

    if (receiver.registered)
    {
      Intent intent = new Intent("BC_SEND_GOALUPDATE");
      intent.putExtra("EX_GOALID", goalId);
      intent.putExtra("EX_GOALSTATUS", goalStatus);
      LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
    }
  }

  /**
   * Stores the new GPS summary and stamps it with the current location_mode (-1 when missing)
   * before broadcasting. While recording a locationType 0 sport, the alerter checks pause state
   * with it.
   */
  public final void onGpsStatusUpdate(long id, TrackingState value)
  {
    lastFix = value;

    try
    {
      int locationMode;

      try
      {
        locationMode = Settings.Secure.getInt(getContentResolver(), "location_mode");
      }
      catch (Settings.SettingNotFoundException ex)
      {
        ex.printStackTrace();
        locationMode = -1;
      }

      TrackingState gpsState = lastFix;
      if (gpsState != null)
      {
        gpsState.locationMode = locationMode;
        eventReceiver.sendGpsStatus(gpsState.gpsStatus, locationMode, gpsState.networkConnected, gpsState.gpsViewMode, gpsState.satellitesInView, gpsState.satellitesUsedInFix);
      }
      else
      {
        eventReceiver.sendGpsStatus(3, 0, false, 0, 0, 0);
      }

      if (getState() == 0)
      {
        TrackRecorder recorder = workout;
        if (recorder != null && SportTypes.getById(recorder.getSession().sport).locationType == 0)
        {
          splitAlerter.checkPauseState(id, value);
        }
      }
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }
  }

  /**
   * For goal session types 9 and 11, messages are spoken only when vibrateOnPause is also set;
   * otherwise being active is enough.
   */
  public final void announce(String message)
  {
    try
    {
      SplitAlerter alerter = splitAlerter;
      if (trackRecorder.getSessionType() != 9 && trackRecorder.getSessionType() != 11)
      {
        if (alerter.active)
        {
          SplitAlerter.Listener listener = alerter.listener;
          if (listener != null)
          {
            ((DataCollectorService) listener).speakText(1, message);
          }
        }
      }
      else
      {
        if (alerter.active)
        {
          SplitAlerter.Listener listener = alerter.listener;
          if (listener != null && alerter.vibrateOnPause)
          {
            ((DataCollectorService) listener).speakText(1, message);
          }
        }
      }
    }
    catch (Exception ex)
    {
      Log.e("DataCollectorService", ex.toString());
    }
  }

  /**
   * Each UI request handler below only posts a task to the worker, so the reply comes from the
   * worker thread in request order.
   */
  @Override
  public final void onRequestRecordingState()
  {
    postToWorker(new ServiceUpdateTask(this, 0));
  }

  @Override
  public final void onStopRecording()
  {
    postToWorker(new ServiceSyncTask(this, 0));
  }

  @Override
  public final void onRequestCountdown()
  {
    postToWorker(() -> eventReceiver.sendCountdown(countdown.get()));
  }

  @Override
  public final void onResumeRecording()
  {
    // The filter is unpaused before the manual resume.
    postToWorker(() -> {
      locationFilter.setPaused(false);
      resumeWorkout(TimeSource.getInstance2().currentAdjusted(), false);
    });
  }

  public final void onScanFail(int reason)
  {
  }

  public final void onGoalStateChanged()
  {
  }

  @Override
  public final void onRequestGpsStatus()
  {
    postToWorker(new ServiceNotifyTask(this, 0));
  }

  @Override
  public final void onRequestWeather()
  {
    postToWorker(new ServiceNotifyTask(this, 1));
  }

  @Override
  public final void onRequestIsWorkoutSaving()
  {
    postToWorker(() -> {
      if (workout != null)
      {
        eventReceiver.sendWorkoutSaving(workout.getSession().id, workout.getSession().status, workout.getSession().goalUuid, workout.getSession().goalType);
      }
      else
      {
        eventReceiver.sendWorkoutSaving(-1L, -1, null, 0);
      }
    });
  }

  @Override
  public final void onRequestLocation()
  {
    postToWorker(new ServiceUpdateTask(this, 1));
  }

  @Override
  public final void onRequestIsSelfStarted()
  {
    postToWorker(new ServiceResetTask(this, 1));
  }

  /**
   * The lock state is not stored; nothing here changes when it toggles.
   */
  @Override
  public final void onRecordingKeysLocked(boolean keysLocked)
  {
    // The key lock concerns only the screens; the recording goes on unchanged.
  }

  @Override
  public final void onAddCountdown(int value)
  {
    postToWorker(new CounterUpdateTask(this, value, 1));
  }

  @Override
  public final void onPauseRecording()
  {
    postToWorker(new DataCollectorModeTask(this, 1));
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  /**
   * Binding is not supported; clients talk to the service only through broadcasts.
   */
  @Override
  public final IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public final void onProviderDisabled(String provider)
  {
  }

  @Override
  public final void onProviderEnabled(String provider)
  {
  }

  @Override
  public final void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  @Override
  public final void onTrimMemory(int level)
  {
  }

  @Override
  public final void onRequestAutoPauseState()
  {
    postToWorker(new ServiceRefreshTask(this, 1));
  }

  @Override
  public final void onRequestWeatherState()
  {
    postToWorker(new DataCollectorModeTask(this, 0));
  }

  @Override
  public final void onScanError()
  {
    Toast.makeText(serviceContext, getString(2131951921), Toast.LENGTH_SHORT).show();
  }

  @Override
  public final void onScanFinished(boolean found)
  {
  }

  @Override
  public final void onRequestLastKnownLocation()
  {
    postToWorker(new ServiceRefreshTask(this, 0));
  }

  @Override
  public final void onSetCountdown(int value)
  {
    postToWorker(new CounterUpdateTask(this, value, 0));
  }

  @Override
  public final void onRequestSensorState()
  {
    postToWorker(new ServiceSyncTask(this, 1));
  }

  /**
   * One TrackingState object is reused and reset before each fill, and the filter receives that
   * same object every time.
   */
  public final class GnssCallback
    extends GnssStatus.Callback
  {
    /**
     * satelliteState is filled by this callback on the worker handler it was registered with in
     * onCreate.
     */
    public final TrackingState satelliteState = new TrackingState();

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status)
    {
      // Satellite updates are ignored without fine-location permission.
      long timeNow = TimeSource.getInstance2().now();
      int state = DataCollectorService.this.getState();
      int permission = ContextCompat.checkSelfPermission(DataCollectorService.this.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION");

      if (permission == PackageManager.PERMISSION_GRANTED)
      {
        int satelliteCount = status.getSatelliteCount();
        satelliteState.reset();
        satelliteState.timestamp = timeNow;

        int fixedCount = 0;
        for (int index = 0; index < satelliteCount; index++)
        {
          if (status.usedInFix(index))
          {
            fixedCount++;
          }
        }

        satelliteState.satellitesInView = satelliteCount;
        satelliteState.satellitesUsedInFix = fixedCount;

        // GPS state 3 when at least one satellite is used in the fix, otherwise 1. Example: 9 in
        // view and 0 used gives 1.
        if (fixedCount != 0)
        {
          satelliteState.gpsState = 3;
        }
        else
        {
          satelliteState.gpsState = 1;
        }

        satelliteState.networkConnected = DataCollectorService.this.connectivityReceiver.isConnected();
        satelliteState.gpsEnabled = DataCollectorService.this.locationManager.isProviderEnabled("gps");

        DataCollectorService.this.locationFilter.onSatellites(timeNow, satelliteState);

        if (state != 1 && DataCollectorService.this.debugLogging)
        {
          DataCollectorService.this.backupLogger.writeDetailRecord(timeNow, satelliteState);
        }
      }
    }

    @Override
    public final void onStarted()
    {
      try
      {
        long timeNow = TimeSource.getInstance2().now();
        int state = DataCollectorService.this.getState();

        satelliteState.reset();
        satelliteState.timestamp = timeNow;
        // onStarted reports state 1 and onStopped state 0, with no satellite counts, and both
        // write a debug event marker (1 or 0).
        satelliteState.gpsState = 1;
        satelliteState.networkConnected = DataCollectorService.this.connectivityReceiver.isConnected();
        satelliteState.gpsEnabled = DataCollectorService.this.locationManager.isProviderEnabled("gps");

        DataCollectorService.this.locationFilter.onSatellites(timeNow, satelliteState);

        if (state != 1 && DataCollectorService.this.debugLogging)
        {
          DataCollectorService.this.backupLogger.writeDetailRecord(timeNow, satelliteState);
        }

        if (state != 1 && DataCollectorService.this.debugLogging)
        {
          DataCollectorService.this.backupLogger.writeEventMarker(1, timeNow);
        }
      }
      catch (Exception ex)
      {
        Log.e("DataCollectorService", ex.toString());
      }
    }

    @Override
    public final void onStopped()
    {
      try
      {
        long timeNow = TimeSource.getInstance2().now();
        int state = DataCollectorService.this.getState();

        satelliteState.reset();
        satelliteState.timestamp = timeNow;
        satelliteState.gpsState = 0;
        satelliteState.networkConnected = DataCollectorService.this.connectivityReceiver.isConnected();
        satelliteState.gpsEnabled = DataCollectorService.this.locationManager.isProviderEnabled("gps");

        DataCollectorService.this.locationFilter.onSatellites(timeNow, satelliteState);

        if (state != 1 && DataCollectorService.this.debugLogging)
        {
          DataCollectorService.this.backupLogger.writeDetailRecord(timeNow, satelliteState);
        }

        if (state != 1 && DataCollectorService.this.debugLogging)
        {
          DataCollectorService.this.backupLogger.writeEventMarker(0, timeNow);
        }
      }
      catch (Exception ex)
      {
        Log.e("DataCollectorService", ex.toString());
      }
    }

    @Override
    public final void onFirstFix(int ttffMillis)
    {
    }
  }

  /**
   * The legacy status callback does no work itself; it posts a GpsStatusUpdater carrying this
   * listener and the event to the worker.
   */
  public final class GpsStatusListener
    implements GpsStatus.Listener
  {
    public GpsStatus status;
    public Iterable<GpsSatellite> satellites;
    public final TrackingState satelliteState = new TrackingState();
    public int eventCount = 0;
    public final DataCollectorService service = DataCollectorService.this;

    @Override
    @SuppressLint("MissingPermission")
    public final void onGpsStatusChanged(int event)
    {
      GpsStatusUpdater updater = new GpsStatusUpdater(this, event);
      DataCollectorService.this.postToWorker(updater);
    }
  }

  /**
   * Holds the service only weakly, so the registered observer does not keep a destroyed service
   * alive.
   */
  public static final class ServiceObserver
    extends ContentObserver
  {
    public final WeakReference<DataCollectorService> serviceRef;

    public ServiceObserver(Handler handler, DataCollectorService context)
    {
      super(handler);
      this.serviceRef = new WeakReference<>(context);
    }

    @Override
    public final void onChange(boolean selfChange)
    {
      // The URI-less variant delegates with a null URI.
      onChange(selfChange, null);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri)
    {
      DataCollectorService context = serviceRef.get();

      // Any change to the goal table drops the current workout, broadcasts id -1 twice over, and
      // resets the goal tracer. Once the service has been collected, nothing happens.
      if (context != null)
      {
        context.workout = null;

        context.eventReceiver.sendLastRecordingWorkoutId(-1L);
        context.eventReceiver.sendWorkoutId(-1L);
        context.trackRecorder.reset();
      }
    }
  }
}
