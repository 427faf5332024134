/*
 * A self-rescheduling Runnable drives a DataCollectorService once per interval on the handler's
 * thread. In mode 2 each tick updates GPS sample statistics, ages the location filter's stale
 * counters and turns their state into a status sample for the service. It then refreshes the
 * running workout summary and notification, and records the current location and heart rate. In
 * mode 1 each tick reports, announces and decrements the service's countdown, starting the workout
 * at zero. Ticks continue while running is true; clearing it lets the current tick finish without
 * queuing another.
 */
package app.workout2;

import android.location.LocationManager;
import android.os.Handler;

import app.broadcast.NotificationUpdater;
import app.broadcast.SharedHelpers;
import app.broadcast.TrackLogWriter;
import app.filter.BoundedCounter;
import app.filter.LocationFilter;
import app.filter.ServiceCallback;
import app.prefs2.TimeSource;
import android.provider.Settings;

import app.sensor.model.TrackingState;
import app.workout.model.TrackRecorder;
import app.workout.model.WorkoutSummary;

import com.mivatec.services.DataCollectorService;

import telemetry.TelemetryHolder;

public final class TrackingTicker
{
    public interface Listener {}

    public TrackingTicker(int mode)
    {
        this.mode = mode;
    }

    /**
     * Created on the constructing thread's Looper, so every tick runs on that thread.
     */
    public Handler               handler = new Handler();
    public Listener              listener;
    public int                   intervalMillis = 1000;
    public final int             mode;

    /**
     * Volatile so that a change made on another thread is seen by the next tick.
     */
    public volatile boolean      running = false;

    public final Runnable tickRunnable = new Runnable()
    {
        @Override public void run()
        {
            // Reposting comes first, so the next tick is already queued even if the work below
            // throws, and the interval counts from the start of this tick.
            if (running && handler != null)
                handler.postDelayed(this, intervalMillis);

            if (listener == null)
                return;

            // The listener must be a DataCollectorService; any other Listener makes this cast
            // throw.
            DataCollectorService service = (DataCollectorService) listener;

            // mode 2: periodic tracking tick, mode 1: countdown before the start
            if (mode == 2)
            {
                // A missing LocationManager counts as GPS off.
                LocationManager locationManager = service.locationManager;
                boolean gpsEnabled;
                if (locationManager != null)
                    gpsEnabled = locationManager.isProviderEnabled("gps");
                else
                    gpsEnabled = false;

                long now = TimeSource.getInstance2().now();
                // now stamps status updates and the log line, while the adjusted time drives
                // workout durations and location recording.
                long elapsed = TimeSource.getInstance2().currentAdjusted();

                GpsMonitor fixStats = service.gpsMonitor;
                // Only ticks with wasInteractive set, serviceState 0 and GPS on are sampled.
                // invalidCount is read here before it is incremented below; moving this block
                // after the increment would leave gpsFixSamples never counted.
                if (fixStats.wasInteractive && fixStats.serviceState == 0 && gpsEnabled)
                {
                    fixStats.gpsTotalSamples += 1L;
                    // A fix arrived since the last tick when the filter's stale count is still 0.
                    boolean hasFix = service.locationFilter.invalidCount == 0;
                    if (hasFix)
                        fixStats.gpsFixSamples += 1L;
                    fixStats.checkScreenState();
                }

                LocationFilter filter = service.locationFilter;
                // Both counters grow by one per tick and stop at 6, so with no other change they
                // reach 6 within six ticks and stay there; for example invalidCount 5 becomes 6
                // here and then stays 6.
                if (filter.invalidCount < 6)
                    filter.invalidCount++;
                if (filter.resetCount < 6)
                    filter.resetCount++;

                // 1: only the primary counter reached its limit, 2: only the secondary, 3: both
                int staleState;
                // For example, invalidCount 6 with resetCount 3 gives 1, and both below 6 gives 0;
                // the result is kept in idleCount.
                if (filter.invalidCount >= 6 && filter.resetCount < 6)
                    staleState = 1;
                else if (filter.invalidCount < 6 && filter.resetCount >= 6)
                    staleState = 2;
                else if (filter.invalidCount >= 6 && filter.resetCount >= 6)
                    staleState = 3;
                else
                    staleState = 0;
                filter.idleCount = staleState;

                BoundedCounter counter = filter.pauseState;
                ServiceCallback callback = filter.callback;
                double averageSpeed = 0.0;
                TrackingState sample = null;

                // Without a callback no state change or sample is made. State 1 resets the pause
                // counter to level 0 and fraction 0, with the filter's current mode as its limit,
                // and sends nothing.
                if (callback != null)
                {
                    if (staleState == 1)
                    {
                        counter.maxLevel = filter.currentMode;
                        counter.level = 0;
                        counter.fraction = 0.0;
                    }
                    else if (staleState == 2)
                    {
                        // State 2 marks fallback use and reports gpsState 3 with the filter's
                        // accuracy; state 3 clears fallback and reports accuracy 1000.0 with
                        // gpsState 1 or 0 by whether GPS is on. Both carry the pause counter's
                        // fraction as speed and the secure location_mode setting, default 0.
                        filter.usingFallback = true;
                        sample = new TrackingState();
                        sample.reset();
                        sample.accuracy = filter.accuracy;
                        sample.gpsViewMode = staleState;
                        sample.gpsState = 3;
                        sample.speed = counter.fraction;
                        DataCollectorService callbackService = (DataCollectorService) callback;
                        sample.locationMode = Settings.Secure.getInt(callbackService.getContentResolver(), "location_mode", 0);
                        sample.gpsEnabled = gpsEnabled;
                        LocationFilter.classifySpeedState(sample);
                        // The callback receives the classified sample stamped with now.
                        callbackService.onGpsStatusUpdate(now, sample);
                    }
                    else if (staleState == 3)
                    {
                        filter.usingFallback = false;
                        sample = new TrackingState();
                        sample.reset();
                        sample.accuracy = 1000.0;
                        sample.gpsViewMode = staleState;
                        if (gpsEnabled)
                            sample.gpsState = 1;
                        else
                            sample.gpsState = 0;
                        sample.speed = counter.fraction;
                        DataCollectorService callbackService = (DataCollectorService) callback;
                        sample.locationMode = Settings.Secure.getInt(callbackService.getContentResolver(), "location_mode", 0);
                        sample.gpsEnabled = gpsEnabled;
                        LocationFilter.classifySpeedState(sample);
                        callbackService.onGpsStatusUpdate(now, sample);
                    }
                }

                SharedHelpers.checkNotNull(TelemetryHolder.getInstance().snapshot);
                if (sample != null)
                    SharedHelpers.checkNotNull(TelemetryHolder.getInstance().snapshot);

                // Whenever the service state is not 1 and debug logging is on, a line "70,<now>"
                // is appended.
                if (service.getState() != 1 && service.debugLogging)
                {
                    TrackLogWriter trackLog = service.backupLogger;
                    trackLog.writeLine("70," + now);
                }

                // State 0 updates the workout and the notification, states 2 and 3 only refresh
                // the notification, and any other state does neither.
                if (service.getState() == 0)
                {
                    TrackRecorder recorder = service.workout;
                    if (recorder != null)
                    {
                        GpsMonitor currentStats = service.gpsMonitor;
                        // Ratios are multiplied by 255 and truncated, so 0.5 gives 127.
                        int fixLevel = (int) (currentStats.speedRatio * 255.0);
                        int accuracyLevel = (int) (currentStats.hrRatio * 255.0);

                        // Holding the recorder's monitor keeps these summary writes from
                        // interleaving with other code that locks the same recorder.
                        synchronized (recorder)
                        {
                            int state = recorder.state;
                            if (state == 1)
                            {
                                WorkoutSummary summary = recorder.summary;
                                summary.overallDuration = elapsed - summary.startTime;
                                long movingTime = summary.segmentsDuration;
                                // A zero moving time skips the division and leaves averageSpeed at
                                // 0.0. Otherwise distance over moving time is scaled by 1000 and
                                // capped at maxV: 6000 over 2000 gives 3000, and with maxV 2500
                                // evrV becomes 2500.
                                if (movingTime != 0L)
                                {
                                    averageSpeed = summary.distSegments / movingTime * 1000.0;
                                    double maxSpeed = summary.maxV;
                                    if (averageSpeed > maxSpeed)
                                        averageSpeed = maxSpeed;
                                }
                                summary.evrV = averageSpeed;
                                summary.endTime = elapsed;

                                WorkoutSummary current = recorder.summary;
                                current.gpsRateDisplayOn = fixLevel;
                                current.gpsRateDisplayOff = accuracyLevel;
                                recorder.refresh();
                            }
                            else if (state == 2)
                            {
                                // In state 2 only the overall duration keeps advancing; the other
                                // summary fields stay as they were.
                                WorkoutSummary summary = recorder.summary;
                                summary.overallDuration = elapsed - summary.startTime;
                            }
                        }

                        // Reports the session id of the current workout, or -1 when there is none.
                        service.eventReceiver.sendWorkoutId(service.workout.getSession().id);
                    }
                    else
                        service.eventReceiver.sendWorkoutId(-1L);

                    // Called with service.workout even when it is null.
                    service.splitAlerter.checkSplits(service.workout);

                    // The notification refresh is posted to the main handler and skipped when that
                    // handler is null.
                    NotificationUpdater updater = new NotificationUpdater(service);
                    Handler mainHandler = service.mainHandler;
                    if (mainHandler != null)
                        mainHandler.post(updater);
                }
                else if (service.getState() == 2 || service.getState() == 3)
                {
                    NotificationUpdater updater = new NotificationUpdater(service);
                    Handler mainHandler = service.mainHandler;
                    if (mainHandler != null)
                        mainHandler.post(updater);
                }

                // Runs on every mode-2 tick whatever the service state, using the adjusted time.
                service.trackRecorder.recordLocation(elapsed, service.workout,
                        service.currentLocation, service.heartRate, service.heartRateValid);
                service.onHeartRateTick(elapsed);
            }
            else if (mode == 1 && service.countdown.get() >= 0)
            {
                // Ticks keep sending the count while it is 0 or more; once 0 is decremented to -1,
                // mode-1 ticks only reschedule.
                service.eventReceiver.sendCountdown(service.countdown.get());

                if (service.countdown.get() > 0 && service.splitAlerter != null)
                {
                    // announce every second below 10, every other second above
                    if (service.countdown.get() < 10 || service.countdown.get() % 2 == 0)
                    {
                        // For example, 12 and 10 are spoken, 11 is not, and every value from 9
                        // down to 1 is; 0 is never spoken. Speech needs the alerter enabled and
                        // its listener set, and that listener must be a DataCollectorService.
                        SplitAlerter feedback = service.splitAlerter;
                        String text = String.valueOf(service.countdown.get());
                        if (feedback.enabled)
                        {
                            SplitAlerter.Listener speaker = feedback.listener;
                            if (speaker != null)
                                ((DataCollectorService) speaker).speakText(0, text);
                        }
                    }
                }

                // At 0 the workout starts only when the service state is 3; in other states the
                // count simply runs out.
                if (service.countdown.get() == 0 && service.getState() == 3)
                {
                    service.startWorkout();
                }

                // The decrement comes last, so the value sent and spoken this tick is the one read
                // above.
                service.countdown.getAndDecrement();
            }
        }
    };
}
