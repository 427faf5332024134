/*
 * Turns each location update into a goal update. recordLocation refreshes cached totals from the
 * workout summary, the user's maximum heart rate, per-sport speed thresholds and the location
 * speed, then copies them into one shared WorkoutState under its monitor and passes it to the
 * current Goal. Pushing happens only while state equals DEFAULT_STATE and a goal has been set
 * through setSession. The goal's answers then flow outward: vibration and beep signals go to the
 * service's SplitAlerter, a note is announced, and a finished goal stops the workout. The goal
 * status is written through uploader on the worker handler before the goal broadcast is refreshed.
 */
package com.mivatec.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.api.client.util.RecordingKeyStore;

import app.sensor.model.HeartRateZones;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.UserSettings;
import app.workout.model.WorkoutSummary;
import app.workout2.SplitAlerter;
import app.workout2.SportThresholds;
import app.workout2.SportTypes;
import app.workout3.Goal;
import app.workout3.IntervalWorkout;
import app.workout3.WorkoutInterval;
import app.workout3.WorkoutState;

import java.util.ArrayList;

import enums.EnumCodes;

/**
 * Central aggregator for live data collection during a session.
 *
 * <p>Owns the current {@link Goal} (session), copies the latest values into a {@link WorkoutState}
 * and pushes it to the goal, then forwards the goal's signals, notes and completion to the
 * {@link DataCollectorService}.
 */
public final class TrackRecorder {
    /* updates are pushed to the session only while this is 0 */
    public int state = 1;
    /**
     * Because state starts at 1, nothing reaches the goal until a caller sets state to this value.
     */
    public static final int DEFAULT_STATE = 0;
    /* latest values taken from the workout summary */
    public long segmentsDuration = 0;
    public double eleClimbing = 0d;
    public double energy = 0d;
    public double totalDistance;
    public boolean hasEnergy;
    public int hrMax;
    public double speed;
    public double speedTooFast;
    public double speedSteadyFast;
    public double speedSlowSteady;
    public double speedTooSlow;
    /**
     * While null, recordLocation still refreshes the cached fields but pushes nothing,
     * getSessionType reports 1 and isNearlyStopped reports false.
     */
    public Goal session;
    public boolean isPaceType;
    public boolean ttsOn;
    public boolean speedWarningOn = true;
    public boolean heartRateWarningOn = true;

    /**
     * One instance is reused for every update rather than allocated per call; recordLocation fills
     * it while holding its monitor.
     */
    public final @NonNull WorkoutState dataBuffer;
    public final @NonNull RecordingKeyStore uploader;
    public final @NonNull Context context;
    public final @NonNull UserSettings userSettings;
    // Settings provider
    public final @NonNull  SharedPreferences prefs;

    public final @NonNull MatDbProviderUtils providerUtils;
    public ServiceRef service;
    public final @NonNull Handler mainHandler;
    /**
     * When null, goal status writes and clears are skipped, while broadcasts still go out.
     */
    public @Nullable Handler workerHandler;
    public @Nullable HandlerThread handlerThread;

    public TrackRecorder(final @NonNull Context c, final @NonNull Handler target) {
        mainHandler = target;
        context = c;
        userSettings = UserSettings.getInstance(c);
        dataBuffer = new WorkoutState();
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        providerUtils = new MatDbProviderUtils(c);
        uploader = new RecordingKeyStore(c);
    }

    /**
     * Falls back to 1 when no goal is set.
     */
    public final int getSessionType() {
        return session != null ? session.type : 1;
    }

    /**
     * @return true if the current interval has type 2 and a size below 30000
     */
    public final boolean isNearlyStopped() {
        if (session != null) {
            if (session instanceof IntervalWorkout) {
                final IntervalWorkout interval = (IntervalWorkout) session;
                final ArrayList<WorkoutInterval> intervals = interval.intervals;
                // The index is range-checked against the list first, so an empty interval list or
                // an index past the end yields false instead of throwing.
                if (intervals != null && intervals.size() > 0 && interval.intervalIndex < intervals.size() && interval.intervalIndex >= 0) {
                    final WorkoutInterval current = intervals.get(interval.intervalIndex);
                    // Example: a current interval of type 2 with size 25000 returns true; the same
                    // interval with size 30000 returns false, as does any other type.
                    if (current.intervalType == 2 && current.size < 30000) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Starts the goal over, for a new recording or after the stored goals changed.
     */
    public final void reset() {
        // Without a goal this does nothing.
        if (session != null) {
            session.reset();
        }
    }

    /**
     * Stops the session and updates the goal broadcast.
     */
    public final void stop() {
        // Returns early unless running is true, so the goal, the store and the broadcast are left
        // untouched.
        if (!running) return;
        if (workerHandler != null) {
            // Clearing runs on the worker thread; a Handler runs posts in order, so a status write
            // queued by an earlier update completes before this clear.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    uploader.clearGoalStatus();
                }
            });
        }

        if (session != null) {
            session.stop();
        }

        // service is cast to DataCollectorService here outside any try, so a different ServiceRef
        // implementation would throw from stop.
        if (service != null) {
            ((DataCollectorService) service).updateGoalBroadcast();
        }
    }

    public boolean running;



    /**
     * Called on location updates; copies the latest values into the state and pushes it to the session.
     */
    public final void recordLocation(final long time, final app.workout.model.TrackRecorder workout, final Location location, final int hr, final boolean validHr) {

        // Summary-derived values refresh only when both the workout and its summary exist;
        // otherwise the previous values are pushed again unchanged.
        if (workout != null) {
            if (workout.getSummary() != null) {


                WorkoutSummary summary = workout.getSummary();
                this.segmentsDuration = summary.segmentsDuration;
                this.eleClimbing = summary.totEleClimbing;
                this.energy = summary.energy;
                this.totalDistance = summary.distSegments;
                this.hasEnergy = summary.hasEnergy;




                // The max heart rate and the four speed thresholds are copied into the matching
                // dataBuffer fields below.
                this.hrMax = userSettings.getMaxHeartRate();
                // Thresholds are chosen by the summary's sport id and read from the preferences on
                // every update, so a changed preference takes effect on the next location.
                SportThresholds thresholds = SportTypes.wrapById(summary.sport);
                this.speedTooFast = thresholds.getTooFastSpeed(prefs);
                this.speedSteadyFast = thresholds.getSteadyFastSpeed(prefs);
                this.speedSlowSteady = thresholds.getSlowSteadySpeed(prefs);
                this.speedTooSlow = thresholds.getTooSlowSpeed(prefs);
                this.isPaceType = thresholds.isPaceType(prefs);
            }

        }


        // A null location keeps the last speed.
        if (null != location) {
            this.speed = location.getSpeed();
        }

        if (state == DEFAULT_STATE && session != null) {
            // All fields are copied under the buffer's monitor, so code locking the same object
            // sees the values of one update together rather than a mix of two.
            synchronized (this.dataBuffer) {
                this.dataBuffer.segmentsDuration = this.segmentsDuration;
                this.dataBuffer.teleclimbing = this.eleClimbing;
                this.dataBuffer.energy = this.energy;
                this.dataBuffer.distSegments = this.totalDistance;
                // Heart rate and its validity come from the arguments, not from stored fields, so
                // they are exactly what the caller passed for this location.
                this.dataBuffer.hr = hr;
                this.dataBuffer.speed = this.speed;
                this.dataBuffer.hrMax = this.hrMax;
                this.dataBuffer.speedTooFast = this.speedTooFast;
                this.dataBuffer.speedSteadyFast = this.speedSteadyFast;
                this.dataBuffer.speedSlowSteady = this.speedSlowSteady;
                this.dataBuffer.speedTooSlow = this.speedTooSlow;
                this.dataBuffer.isPacetype = this.isPaceType;
                this.dataBuffer.hasEnergy = this.hasEnergy;
                this.dataBuffer.hasHr = validHr;
                this.dataBuffer.ttsOn = this.ttsOn;
                this.dataBuffer.speedWarningOn = this.speedWarningOn;
                this.dataBuffer.heartRateWarningOn = this.heartRateWarningOn;
            }
            // Any exception from the goal or the service, including a failed cast or a null
            // service, lands in the outer catch. It is logged at verbose level with tag "b", and
            // every later step of this update is skipped; for example, a failing announce also
            // skips the status write and the broadcast.
            try {
                session.update(this.dataBuffer);
                int signalBeep = this.session.getBeepSignal();
                int signalVibrate = this.session.getVibrationSignal();
                String note = this.session.getNote();
                boolean done = this.session.isDone();

                // A value of -1 means no signal; each alerter call has its own catch, so a failed
                // vibration still lets the beep run.
                if (signalVibrate != -1) {
                    DataCollectorService collector = (DataCollectorService) this.service;
                    try {
                        SplitAlerter alerter = collector.splitAlerter;
                        if (alerter != null) {
                            alerter.vibratePattern(signalVibrate);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (signalBeep != -1) {
                    DataCollectorService collector = (DataCollectorService) this.service;
                    try {
                        SplitAlerter alerter = collector.splitAlerter;
                        if (alerter != null) {
                            alerter.playBeep(signalBeep);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Null or empty notes are not announced.
                if (note != null && !note.isEmpty()) {
                    ((DataCollectorService) this.service).announce(note);
                }
                if (done) {
                    EnumCodes.ordinal(this.session.type);
                    DataCollectorService collector = (DataCollectorService) this.service;
                    // thread name lookup, result unused
                    Looper.myLooper().getThread().getName();
                    // A finished goal stops the workout only while the service reports state 0,
                    // passing this location's time as the stop time.
                    if (collector.getState() == 0) {
                        collector.stopWorkout(time);
                    }
                }
                // The status string is taken now and captured by the task, so the worker writes
                // the status of this update even if later updates change the goal before it runs.
                final String jsonStr = session.getStatus();
                Runnable jsonTask = new Runnable() {
                    @Override
                    public void run() {
                        uploader.write(0, "GOALSTATUS", jsonStr);
                    }
                };
                // Without a worker handler the status is not stored, yet the broadcast below is
                // still sent.
                if (workerHandler != null) {
                    workerHandler.post(jsonTask);
                }

                ((DataCollectorService) this.service).updateGoalBroadcast();

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.v("b", e.getMessage());
                } else {
                    Log.v("b", "unknown exception");
                }
            }
        }

    }


    /**
     * Stores the goal, which may be null. A non-null goal is given heart-rate zone bounds built
     * from the user's maximum heart rate and active zone setting. The goal must be set before
     * recordLocation can push to it.
     */
    public final void setSession(@Nullable final Goal goal) {

        this.session = goal;
        if (goal != null) {
            SportThresholds thresholds = SportTypes.wrapById(goal.sportNumber);
            thresholds.getTooFastSpeed(this.prefs);
            thresholds.getSteadyFastSpeed(this.prefs);
            thresholds.getSlowSteadySpeed(this.prefs);
            thresholds.getTooSlowSpeed(this.prefs);

            UserSettings settings = UserSettings.getInstance(this.context);
            int maxHr = settings.getMaxHeartRate();
            String activeZones = settings.getHeartRateZones();
            HeartRateZones heartRateZones = new HeartRateZones(maxHr, activeZones);
            // Zones are passed highest first: the maximum rate, then each zone's lower bound.
            int[] ratio = {heartRateZones.maxHr, heartRateZones.maxZoneLowBound, heartRateZones.hardZoneLowBound, heartRateZones.modZoneLowBound, heartRateZones.lightZoneLowBound};
            this.session.setHeartRateZones(ratio);
        }

    }




    /**
     * Empty marker type; the code casts whatever value service holds to DataCollectorService.
     */
    public interface ServiceRef {
    }

    public interface RecorderListener {
    }

}
