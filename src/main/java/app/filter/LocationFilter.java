/*
 * Runs each incoming location fix through a filtering pipeline and passes the results to the
 * collector service. A fix can be rejected for being invalid, too soon after the last one,
 * implausibly fast, or blocked by the satellite and hold gates. An accepted fix is optionally
 * Kalman-smoothed and has its altitude averaged. It then adds to distance and elapsed time and
 * feeds several speed medians and smoothers in the tracker. A small fix-state machine decides
 * whether to commit, pause or resume. onSatellites sets the moving flag and the hold counters that
 * onLocationUpdate reads; setMode and configure change the gates and buffer sizes between fixes.
 */
package app.filter;

import app.broadcast.ServiceEventReceiver;
import app.broadcast.SharedHelpers;
import telemetry.TelemetryHolder;
import app.geo.GeoMath;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.prefs2.TimeSource;
import app.sensor.model.TrackingState;
import app.speed.LocationBuffer;
import com.mivatec.services.DataCollectorService;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Coordinates location filtering, pause handling, and forwarding.
 */
public final class LocationFilter implements StateResolver.StateListener {

    /**
     * Cast to DataCollectorService wherever it is used, so any other implementation fails at the
     * first forwarded fix or status update.
     */
    public final ServiceCallback callback;
    /**
     * Lowered by adjustLevel(false) for each rejected fix and raised by adjustLevel(true) for each
     * accepted one; setMode sets its maxLevel, and onSatellites reports its fraction as the status
     * speed.
     */
    public final BoundedCounter pauseState;
    /**
     * Ring of recent altitudes whose mean replaces the altitude of each accepted fix.
     */
    public final DoubleRingBuffer altitudeWindow;
    /**
     * Starts with capacity 11 and is rebuilt with splitDistanceM by configure; resetTracking
     * replaces its slots.
     */
    public HistoryHolder sampleBuffer;
    /**
     * Created lazily from the first accepted fix while filterEnabled is set; its X estimate tracks
     * latitude and its Y estimate tracks longitude.
     */
    public KalmanFilter latLonFilter;
    /**
     * Tracks altitude in its X estimate; its Y input is always the constant 1000.0, so only X is
     * read back.
     */
    public KalmanFilter altitudeFilter;
    /**
     * Sum of GeoMath.distance between consecutive accepted fixes; resetTracking does not clear it.
     */
    public double totalDistance;
    /**
     * Previous accepted fix. While it is null, the time-order, 500 ms and speed-outlier checks are
     * skipped.
     */
    public Location lastLocation;
    public long elapsedTime;
    /**
     * Counts consecutive fixes whose implied speed is above the limit; once it reaches 10, such a
     * fix is accepted and the count starts over.
     */
    public int outlierCount;
    public int currentMode;
    /**
     * Captured from the first accepted fix after a reset, so that elapsedTime for that fix equals
     * the caller's baseTime.
     */
    public long timeOffset;
    public boolean offsetSet;
    /**
     * Gates the satellite and hold-counter checks; setMode turns it on only for mode 0.
     */
    public boolean autoPauseEnabled;
    public boolean filterEnabled;
    public final StateResolver autoPauseDetector;
    /**
     * Reported accuracy of the latest fix, stored before any Kalman smoothing and passed on in
     * onSatellites.
     */
    public float accuracy;

    public final SensorBuffers stats;
    public final GpsTracker trackingState;

    /**
     * Zeroed by every non-null fix.
     */
    public int invalidCount;
    /**
     * Any nonzero value stops onSatellites from setting moving.
     */
    public int idleCount;
    /**
     * Counts down by one per accepted fix and stops at zero.
     */
    public int cooldownCount;
    public int resetCount;
    /**
     * Set to 5 when moving turns true; that many following fixes are rejected while
     * autoPauseEnabled is set.
     */
    public int pauseHoldCount;
    /**
     * Set to 4 when the satellites in view jump by more than 2; a fix is rejected only while the
     * count left after its decrement is above 3.
     */
    public int resumeHoldCount;
    public int satellitesUsedInFix;
    public int satellitesInView;
    public int lastSatellitesInView;
    public boolean moving;
    public boolean wasMoving;
    /** Set while the ticker's samples stand in for missing satellite status. */
    public boolean usingFallback;

    /**
     * Starts in mode 1 with both gates on and pauseState at maxLevel 1; the StateResolver gets
     * this object as its listener, which the resolver casts back in configure and setPaused.
     */
    public LocationFilter(ServiceCallback callback) {
        currentMode = 1;
        timeOffset = 0L;
        offsetSet = false;
        autoPauseEnabled = true;
        filterEnabled = true;
        this.callback = callback;
        pauseState = new BoundedCounter();
        pauseState.maxLevel = 1;
        pauseState.level = 0;
        pauseState.fraction = 0.0;
        altitudeWindow = new DoubleRingBuffer();
        sampleBuffer = new HistoryHolder(11);
        stats = new SensorBuffers();
        trackingState = new GpsTracker();
        autoPauseDetector = new StateResolver(this);
    }

    /**
     * Sends the state as a local broadcast, but only when the service's receiver reports itself
     * registered; otherwise the state is dropped.
     */
    public final void broadcastAutoPauseState(int state) {
        ServiceCallback service = callback;
        if (service != null) {
            ServiceEventReceiver receiver = ((DataCollectorService) service).eventReceiver;
            if (receiver.registered) {
                Intent intent = new Intent("BC_SEND_AUTOPAUSESTATE");
                intent.putExtra("EX_AUTOPAUSESTATE", state);
                LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Resizes the windows: the sample buffer and short-term smoother get splitDistanceM, and the
     * long-term smoother twice that (10 gives 10 and 20). stableCount goes to the resolver and the
     * tracker, the resolved pause state is rebroadcast, and the speed buffers are emptied. The fix
     * state is left as it was.
     */
    public final void configure(int splitDistanceM, int stableCount) {
        sampleBuffer = new HistoryHolder(splitDistanceM);
        StateResolver resolver = autoPauseDetector;
        resolver.level = stableCount;
        StateResolver.StateListener listener = resolver.listener;
        if (listener != null) {
            ((LocationFilter) listener).broadcastAutoPauseState(resolver.resolveState());
        }
        GpsTracker tracker = trackingState;
        tracker.stableCount = stableCount;
        tracker.shortTermSpeed = new SpeedSmoother(splitDistanceM);
        tracker.longTermSpeed = new SpeedSmoother(splitDistanceM * 2);
        tracker.stateFlags.sampleCount = stableCount;
        LocationBuffer speedFilter = tracker.altitudeFilter;
        speedFilter.locations.clear();
        speedFilter.lastLocation = null;
        tracker.altitudeSmoother.points.clear();
        tracker.paused = false;
    }

    /**
     * Clears the time base, previous fix and outlier count and replaces every history slot; total
     * distance, the Kalman filters and the tracker state are kept.
     */
    public final void resetTracking() {
        timeOffset = 0L;
        offsetSet = false;
        elapsedTime = 0L;
        lastLocation = null;
        outlierCount = 0;
        for (int i = 0; i < sampleBuffer.history.capacity; i++) {
            sampleBuffer.history.slots[i] = new LocationRing.Slot();
        }
    }

    /**
     * Stores the flag in the resolver and rebroadcasts the state it now resolves to.
     */
    public final void setPaused(boolean paused) {
        StateResolver resolver = autoPauseDetector;
        resolver.walking = paused;
        StateResolver.StateListener listener = resolver.listener;
        if (listener != null) {
            ((LocationFilter) listener).broadcastAutoPauseState(resolver.resolveState());
        }
    }

    /**
     * Entry point for each fix. nowMillis is compared with the accelerometer's last event time,
     * and baseTime becomes the elapsed time of the first accepted fix. The caller's Location
     * object is changed in place, and each exit before the end leaves lastLocation unchanged.
     */
    public final void onLocationUpdate(long nowMillis, long baseTime, Location location) {
        if (location == null) {
            return;
        }
        invalidCount = 0;
        // A zero timestamp would break the time-delta checks, so it is replaced with the adjusted
        // current time.
        if (location.getTime() == 0L) {
            location.setTime(TimeSource.getInstance().currentAdjusted());
        }
        accuracy = location.getAccuracy();
        if (!isValidFix(location)) {
            pauseState.adjustLevel(false);
            return;
        }
        if (lastLocation != null) {
            long deltaMs = location.getTime() - lastLocation.getTime();
            // A fix older than the previous one resets the time base and drops this fix; with
            // lastLocation now null, the next fix is taken without delta checks.
            if (deltaMs < 0L) {
                offsetSet = false;
                resetTracking();
                return;
            }
            // Fixes less than 500 ms apart are dropped, and the next delta is still measured
            // against the older accepted fix.
            if (deltaMs < 500L) {
                pauseState.adjustLevel(false);
                return;
            }
            // Distance per millisecond scaled to per second: 50 over 1000 ms gives 50, 50 over 500
            // ms gives 100.
            double expectedMps = GeoMath.distance(location, lastLocation) * 1000.0 / deltaMs;
            if (expectedMps > 83.10000000000001) {
                outlierCount++;
            }
            // Either the reported speed or the implied speed above 83.1 rejects the fix, but only
            // the implied speed advances outlierCount. A fix that is too fast only by its reported
            // speed is therefore rejected until an implied outlier takes the count to 10.
            if ((location.getSpeed() > 83.10000000000001 || expectedMps > 83.10000000000001) && outlierCount < 10) {
                pauseState.adjustLevel(false);
                return;
            }
            outlierCount = 0;
        }
        // Without enough satellites (see onSatellites), fixes are rejected while auto-pause is on.
        if (!moving && autoPauseEnabled) {
            pauseState.adjustLevel(false);
            return;
        }
        if (pauseHoldCount > 0 && autoPauseEnabled) {
            pauseHoldCount--;
            pauseState.adjustLevel(false);
            return;
        }
        if (resumeHoldCount > 0 && autoPauseEnabled) {
            resumeHoldCount--;
            if (resumeHoldCount > 3) {
                pauseState.adjustLevel(false);
                return;
            }
        }
        // The first fix seeds each filter with variance equal to accuracy squared (accuracy 5
        // gives 25). Later fixes go through update, and the smoothed position, altitude and
        // sqrt(variance) as accuracy are written back into the fix.
        if (filterEnabled) {
            if (latLonFilter == null) {
                latLonFilter = new KalmanFilter(5.0f);
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                float accuracy = location.getAccuracy();
                long timestampMs = location.getTime();
                latLonFilter.estimateX = latitude;
                latLonFilter.estimateY = longitude;
                latLonFilter.variance = accuracy * accuracy;
                latLonFilter.lastTime = timestampMs;
            } else {
                latLonFilter.update(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
            }
            if (altitudeFilter == null) {
                altitudeFilter = new KalmanFilter(1.0f);
                double altitude = location.getAltitude();
                float accuracy = location.getAccuracy();
                long timestampMs = location.getTime();
                altitudeFilter.estimateX = altitude;
                altitudeFilter.estimateY = 1000.0;
                altitudeFilter.variance = accuracy * accuracy;
                altitudeFilter.lastTime = timestampMs;
            } else {
                altitudeFilter.update(location.getAltitude(), 1000.0, location.getAccuracy(), location.getTime());
            }
            location.setAltitude(altitudeFilter.estimateX);
            location.setLatitude(latLonFilter.estimateX);
            location.setLongitude(latLonFilter.estimateY);
            location.setAccuracy((float) Math.sqrt(latLonFilter.variance));
        }

        // Moving average of the altitude over the ring buffer
        double altitude = location.getAltitude();
        // The write index wraps just before the next write, and full latches after the first
        // complete pass. Until then only the filled slots are averaged; writes of 100 and 102 give
        // a mean of 101.
        double[] values = altitudeWindow.values;
        if (altitudeWindow.index == values.length) {
            altitudeWindow.index = 0;
        }
        int slot = altitudeWindow.index;
        values[slot] = altitude;
        if ((altitudeWindow.index = slot + 1) == values.length) {
            altitudeWindow.full = true;
        }
        int count = altitudeWindow.full ? values.length : altitudeWindow.index;
        double sum = 0.0;
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                sum += values[i];
            }
            sum /= (double) count;
        }
        location.setAltitude(sum);
        // Only fixes that reach this point raise the pause level.
        pauseState.adjustLevel(true);
        if (cooldownCount > 0) {
            cooldownCount--;
        }
        if (!offsetSet) {
            // For a first fix at time T with base B, the offset is T-B; a later fix at T+2000 then
            // has elapsedTime B+2000.
            timeOffset = location.getTime() - baseTime;
            offsetSet = true;
        }
        elapsedTime = location.getTime() - timeOffset;
        if (lastLocation != null) {
            totalDistance = GeoMath.distance(location, lastLocation) + totalDistance;
        }

        GpsTracker tracker = trackingState;
        long elapsed = elapsedTime;
        tracker.shortTermSpeed.addLocation(location);
        tracker.longTermSpeed.addLocation(location);
        tracker.shortTermSpeed.averageSpeed();
        tracker.longTermSpeed.averageSpeed();
        boolean hasSpeed = location.hasSpeed();
        float medianSpeed = 0.0f;
        // started latches once any fix reports a positive speed, and from then on the 3-second
        // median replaces the short-term smoother's speed.
        if (hasSpeed && location.getSpeed() > 0.0f) {
            tracker.started = true;
        }

        // Median speed of the fixes within the last 3 seconds
        SpeedHistory history = tracker.speedHistory;
        // The copy is appended, and entries more than 3000 ms older than it are dropped from the
        // front, assuming arrival in time order. The median of the sorted window is the middle
        // element for an odd size (3 gives index 1) and the mean of the two middle ones for an
        // even size (4 averages indexes 1 and 2).
        history.peakSpeed = 0.0f;
        Location copy = new Location(location);
        ArrayList recent = history.samples;
        recent.add(copy);
        while (!recent.isEmpty() && ((Location) recent.get(0)).getTime() < copy.getTime() - 3000L) {
            recent.remove(0);
        }
        int size = recent.size();
        if (size != 0) {
            if (size != 1) {
                ArrayList<Location> list = new ArrayList<>();
                int idx = size - 1;
                long newest = ((Location) recent.get(idx)).getTime();
                for (; idx >= 0; idx--) {
                    Location entry = (Location) recent.get(idx);
                    if (newest - entry.getTime() > 3000L) {
                        break;
                    }
                    list.add(entry);
                }
                Collections.sort(list, new SpeedHistory.SpeedHistoryComparator());
                medianSpeed = list.size() % 2 == 1 ? list.get((list.size() + 1) / 2 - 1).getSpeed()
                        : (float) (((double) list.get(list.size() / 2 - 1).getSpeed()
                        + list.get(list.size() / 2).getSpeed()) / 2.0);
            } else {
                medianSpeed = ((Location) recent.get(0)).getSpeed();
            }
        }
        history.peakSpeed = medianSpeed;

        float speed;
        if (tracker.started) {
            speed = tracker.speedHistory.peakSpeed;
        } else {
            Location shortTermFix = tracker.shortTermSpeed.outputLocation;
            speed = shortTermFix != null ? shortTermFix.getSpeed() : 0.0f;
        }
        AccelerometerFilter accel = tracker.accelFilter;
        // The accelerometer counts as active only if it produced an event within 200 ms before
        // nowMillis and is not calibrated.
        boolean accelActive = accel.lastEventTime >= nowMillis - 200L && !accel.calibrated;
        tracker.moving = accelActive;
        tracker.stateFlags.sensorReady = accelActive;
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);
        tracker.stateFlags.speedLimit = speed;
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);
        tracker.stateFlags.distanceOffset = tracker.shortTermSpeed.averageSpeed();
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);
        MotionState flags = tracker.stateFlags;
        boolean stopped;
        // Outside the one-sample, sensor-ready case, the short-term average alone decides: 0.06
        // means moving, 0.05 means stopped. Inside it, a speed above 0.0277 needs the average or
        // accelerometer motion. Otherwise it needs both, plus the previous result not being a
        // stop, so once stopped it stays stopped at low speed.
        if (flags.sampleCount == 1 && flags.sensorReady
                ? flags.speedLimit > 0.027700001f ? flags.distanceOffset > 0.055400003f || flags.moving
                : flags.distanceOffset > 0.055400003f && flags.moving && !flags.stopRequested
                : flags.distanceOffset > 0.055400003f) {
            stopped = false;
        } else {
            stopped = true;
        }
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);
        flags.stopRequested = stopped;
        // pendingCount is 1 while moving and 0 while stopped; the state machine and speedFix read
        // it below.
        if (!stopped) {
            tracker.pendingCount = 1;
        } else {
            tracker.pendingCount = 0;
        }

        Location pending = new Location(location);
        if (tracker.pendingCount != 1) {
            // The smoother's history is emptied while stopped, so its averaging starts over on
            // resume.
            tracker.altitudeSmoother.points.clear();
        }
        LocationBuffer speedFilter = tracker.altitudeFilter;
        Location current = new Location(pending);
        // hasFix latches on the first fix reporting a positive speed. Until then, or whenever
        // ready is set, the speed is replaced with one derived from the previous fix.
        if (!speedFilter.hasFix && current.hasSpeed() && current.getSpeed() > 0.0f) {
            speedFilter.hasFix = true;
        }
        if (speedFilter.ready || !speedFilter.hasFix) {
            // Derive the speed from the distance to the previous fix
            Location previous = speedFilter.lastLocation;
            float derived;
            if (previous != null) {
                double distance = GeoMath.distance(current, previous);
                double seconds = (current.getTime() - speedFilter.lastLocation.getTime()) / 1000.0;
                // Derived only over gaps above 0.5 s, with results under 0.5 forced to zero: 10
                // over 2 s gives 5, and 0.8 over 2 s gives 0.4, which becomes 0.
                if (seconds > 0.5) {
                    derived = (float) (distance / seconds);
                    if (derived < 0.5) {
                        derived = 0.0f;
                    }
                } else {
                    derived = 0.0f;
                }
            } else {
                derived = 0.0f;
            }
            current.setSpeed(derived);
        }
        speedFilter.lastLocation = current;

        // Median speed of the fixes within the last 5 seconds
        LinkedList recentFixes = speedFilter.locations;
        recentFixes.add(new Location(current));
        // Same windowed median as above, over 5000 ms; a fix whose speed is exactly zero and
        // present keeps that zero instead of taking the median.
        while (!recentFixes.isEmpty() && ((Location) recentFixes.get(0)).getTime() < current.getTime() - 5000L) {
            recentFixes.remove(0);
        }
        int fixCount = recentFixes.size();
        float median;
        if (fixCount == 0) {
            median = 0.0f;
        } else if (fixCount != 1) {
            ArrayList<Location> list = new ArrayList<>();
            int idx = fixCount - 1;
            long newest = ((Location) recentFixes.get(idx)).getTime();
            for (; idx >= 0; idx--) {
                Location entry = (Location) recentFixes.get(idx);
                if (newest - entry.getTime() > 5000L) {
                    break;
                }
                list.add(entry);
            }
            Collections.sort(list, new LocationBuffer.SpeedComparator());
            median = list.size() % 2 == 1 ? list.get((list.size() + 1) / 2 - 1).getSpeed()
                    : (float) (((double) list.get(list.size() / 2 - 1).getSpeed()
                    + list.get(list.size() / 2).getSpeed()) / 2.0);
        } else {
            median = ((Location) recentFixes.get(0)).getSpeed();
        }
        if (current.getSpeed() != 0.0f || !current.hasSpeed()) {
            current.setSpeed(median);
        }

        app.speed.SpeedSmoother buffer = tracker.altitudeSmoother;
        Location smoothed;
        // Synchronized on the smoother. When time advances, the new point's speed is adjusted by
        // how far the last speed is from the long-window average; an unchanged or earlier
        // timestamp empties the buffer instead. Any exception leaves lastFix null.
        synchronized (buffer) {
            try {
                smoothed = new Location(current);
                buffer.points.add(smoothed);
                long time = smoothed.getTime();
                if (buffer.lastTime < time) {
                    Vector bufferedFixes = buffer.points;
                    double average = buffer.averageSpeed(buffer.longWindow, bufferedFixes, false);
                    buffer.applySpeed(smoothed, Math.abs(buffer.lastSpeed - average), buffer.lastSpeed);
                    buffer.lastSpeed = smoothed.getSpeed();
                    buffer.lastTime = smoothed.getTime();
                } else {
                    buffer.points.clear();
                }
            } catch (Exception e) {
                smoothed = null;
            }
        }
        tracker.lastFix = smoothed;

        // filteredFix gets the fallback speed with the stopped flag, while speedFix reports zero
        // when stopped and otherwise the smoother's speed, or zero if it failed.
        tracker.applyFallbackSpeed(tracker.filteredFix = new Location(location), tracker.pendingCount == 0);
        Location baseFix = new Location(location);
        tracker.speedFix = baseFix;
        if (tracker.pendingCount == 0) {
            baseFix.setSpeed(0.0f);
        } else {
            Location lastFix = tracker.lastFix;
            if (lastFix != null) {
                baseFix.setSpeed(lastFix.getSpeed());
            } else {
                baseFix.setSpeed(0.0f);
            }
        }

        // State 0 commits the first fix (action 4) and moves to 1. In state 1, a stop lasting more
        // than 5000 ms of elapsed time since the last commit (last update 10000, elapsed 15001)
        // freezes a zero-speed hold fix (action 2, state 2). Otherwise a fix is committed (action
        // 1) only when paused or far enough from the last committed fix. In state 2 the track
        // resumes (action 3) once moving and away from the hold fix. Unknown states fall back to 0
        // without committing.
        int state = tracker.fixState;
        int commitAction;
        decide: {
            if (state != 0) {
                if (state == 1) {
                    if (tracker.pendingCount == 0 && elapsed - 5000L > tracker.lastUpdateTime) {
                        Location holdFix = tracker.accelFix = new Location(location);
                        holdFix.setSpeed(0.0f);
                        commitAction = 2;
                        tracker.fixState = 2;
                    } else {
                        if (!tracker.paused) {
                            double dist = GeoMath.distance(tracker.smoothedFix, location);
                            float avgSpeed = tracker.shortTermSpeed.averageSpeed();
                            // The distance threshold is 10 below an average speed of 3; at or
                            // above 3 it comes from SharedHelpers.scaleOffset of that speed.
                            if (!(dist > (!(avgSpeed < 3.0f) ? SharedHelpers.scaleOffset(avgSpeed, 3.0, 5.0, 10.0) : 10.0))) {
                                tracker.fixState = 1;
                                commitAction = 0;
                                break decide;
                            }
                        }
                        tracker.applyFallbackSpeed(tracker.smoothedFix = new Location(location), false);
                        tracker.lastUpdateTime = elapsed;
                        tracker.fixState = 1;
                        commitAction = 1;
                    }
                } else if (state != 2) {
                    tracker.fixState = 0;
                    commitAction = 0;
                } else {
                    double distance = tracker.accelFix.distanceTo(location);
                    boolean detected = tracker.accelFilter.initialized;
                    // Resume needs more than 25 from the hold fix, or more than 4 when the
                    // accelerometer filter is initialized, stableCount is 1 and the tracker sees
                    // motion.
                    if (tracker.pendingCount == 1 && (distance > 25.0 || distance > 4.0 && detected && tracker.stableCount == 1 && tracker.moving)) {
                        Location pauseFix = new Location(tracker.accelFix);
                        tracker.lastRawFix = pauseFix;
                        // The hold fix copy is stamped with the previous call's fix time, and this
                        // is the time passed to resumeIntent.
                        pauseFix.setTime(tracker.referenceFix.getTime());
                        tracker.applyFallbackSpeed(tracker.smoothedFix = new Location(location), false);
                        tracker.lastUpdateTime = elapsed;
                        tracker.fixState = 1;
                        commitAction = 3;
                    } else {
                        tracker.fixState = 2;
                        commitAction = 0;
                    }
                }
            } else {
                tracker.applyFallbackSpeed(tracker.smoothedFix = new Location(location), false);
                tracker.lastUpdateTime = elapsed;
                tracker.fixState = 1;
                commitAction = 4;
            }
        }
        // Kept as the reference for the next call's resume timestamp.
        tracker.referenceFix = location;
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);

        // Every accepted fix updates the service's current location and workout speed and is
        // broadcast, whatever the commit action.
        Location speedFix = trackingState.speedFix;
        if (speedFix != null) {
            Location speedCopy = new Location(speedFix);
            DataCollectorService service = (DataCollectorService) callback;
            service.currentLocation = speedCopy;
            if (service.workout != null) {
                Location serviceFix = service.locationFilter.trackingState.lastFix;
                double avg = serviceFix != null ? serviceFix.getSpeed() : 0.0f;
                service.workout.currentSpeed = avg;
            }
            service.eventReceiver.sendLocation(speedCopy);
        }

        // Actions 1 and 4 send the smoothed fix to onDemLocation. Action 2 sends the hold fix and
        // requests a pause when the resolver is in state 2. Action 3 requests a resume under the
        // same condition and then sends the smoothed fix.
        if (commitAction == 1) {
            Location smoothedFix = trackingState.smoothedFix;
            if (smoothedFix != null) {
                ((DataCollectorService) callback).onDemLocation(nowMillis, elapsedTime, smoothedFix);
                traceFix(smoothedFix);
                traceSpeed(smoothedFix);
            }
        } else if (commitAction == 2) {
            Location accelFix = trackingState.accelFix;
            if (accelFix != null) {
                ((DataCollectorService) callback).onDemLocation(nowMillis, elapsedTime, accelFix);
                traceFix(accelFix);
                if (callback != null && autoPauseDetector.resolveState() == 2) {
                    ((DataCollectorService) callback).pauseIntent();
                }
            }
        } else if (commitAction == 3) {
            Location rawLocation = trackingState.lastRawFix;
            Location smoothedFix = trackingState.smoothedFix;
            if (callback != null && autoPauseDetector.resolveState() == 2) {
                long timestamp = rawLocation.getTime();
                ((DataCollectorService) callback).resumeIntent(timestamp);
            }
            if (smoothedFix != null && rawLocation != null) {
                traceFix(rawLocation);
                if (callback != null) {
                    ((DataCollectorService) callback).onDemLocation(nowMillis, elapsedTime, smoothedFix);
                }
                traceFix(smoothedFix);
            }
        } else if (commitAction == 4) {
            Location smoothedFix = trackingState.smoothedFix;
            if (smoothedFix != null) {
                ((DataCollectorService) callback).onDemLocation(nowMillis, elapsedTime, smoothedFix);
                traceFix(smoothedFix);
            }
        }
        // Set only here, so rejected fixes never become the reference for the next delta.
        lastLocation = location;
    }

    /**
     * Rejects null, exactly 0,0 coordinates, altitude outside -450 to 8000, and missing accuracy
     * or accuracy outside 0 to 80; the bounds themselves pass, so 80 is accepted and 80.5 is not.
     */
    public static boolean isValidFix(Location fix) {
        if (fix == null) {
            return false;
        }
        if (fix.getLatitude() == 0.0 && fix.getLongitude() == 0.0) {
            return false;
        }
        if (fix.getAltitude() > 8000.0 || fix.getAltitude() < -450.0) {
            return false;
        }
        return fix.hasAccuracy() && !(fix.getAccuracy() > 80.0 || fix.getAccuracy() < 0.0f);
    }

    // Trace hook; has no effect.
    public static void traceSpeed(Location location) {
    }

    // Trace hook; only copies the fix.
    public static void traceFix(Location location) {
        new Location(location);
    }

    public final void onSatellites(long timestampMillis, TrackingState trainingState) {
        if (trainingState == null) {
            return;
        }
        resetCount = 0;
        satellitesInView = trainingState.satellitesInView;
        satellitesUsedInFix = trainingState.satellitesUsedInFix;
        // Motion needs at least 3 satellites in the fix, state 2 or 3 and idleCount 0; any other input forces
        // state 1.
        if (satellitesUsedInFix >= 3 && ((trainingState.gpsState == 3) || (trainingState.gpsState == 2)) && idleCount == 0) {
            moving = true;
        } else {
            moving = false;
            trainingState.gpsState = 1;
        }
        // The hold is armed only on the edge from not moving to moving.
        if (wasMoving != moving && moving) {
            pauseHoldCount = 5;
        }
        wasMoving = moving;
        // A change of more than 2 in the satellites in view arms resumeHoldCount.
        if (Math.abs(satellitesInView - lastSatellitesInView) > 2) {
            resumeHoldCount = 4;
        }
        lastSatellitesInView = satellitesInView;
        // The status speed is pauseState's fraction, which classifySpeedState later tests for
        // being positive.
        trainingState.speed = pauseState.fraction;
        trainingState.accuracy = accuracy;
        // With auto-pause off, the status is forced to state 3 after the moving decision, so
        // moving may be false while state 3 is reported.
        if (!autoPauseEnabled) {
            trainingState.gpsState = 3;
        }
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);
        ServiceCallback service = callback;
        if (service != null) {
            // Classification and delivery happen only when a callback is set; the status object is
            // changed in place either way.
            classifySpeedState(trainingState);
            ((DataCollectorService) service).onGpsStatusUpdate(timestampMillis, trainingState);
        }
        SharedHelpers.checkNotNull(TelemetryHolder.getInstance().callback);
    }

    /**
     * Mode 0 enables both gates with maxLevel 6; mode 1 keeps only the Kalman filter; mode 2
     * disables both. Any other value leaves the flags as they were but still resets pauseState to
     * the current maxLevel.
     */
    public final void setMode(int mode) {
        switch (mode) {
            case 0:
                currentMode = 6;
                autoPauseEnabled = true;
                filterEnabled = true;
                break;
            case 1:
                currentMode = 1;
                autoPauseEnabled = false;
                filterEnabled = true;
                break;
            case 2:
                currentMode = 1;
                autoPauseEnabled = false;
                filterEnabled = false;
                break;
        }
        if (pauseState != null) {
            pauseState.maxLevel = currentMode;
            pauseState.level = 0;
            pauseState.fraction = 0.0;
        }
    }

    /**
     * GPS disabled or state 0 gives status 0, and states 1 and 2 give 1. State 3 with a positive
     * speed gives 4 for accuracy up to 20, 3 up to 50 (35 gives 3) and 2 above that; state 3
     * without a positive speed gives 5. Other states leave the status unchanged.
     */
    public static void classifySpeedState(TrackingState trainingState) {
        if (trainingState == null) {
            return;
        }
        if (trainingState.gpsEnabled) {
            switch (trainingState.gpsState) {
                case 0:
                    trainingState.gpsStatus = 0;
                    break;
                case 1:
                case 2:
                    trainingState.gpsStatus = 1;
                    break;
                case 3:
                    if (trainingState.speed > 0.0) {
                        if (trainingState.accuracy <= 20.0) {
                            trainingState.gpsStatus = 4;
                        } else if (trainingState.accuracy <= 50.0) {
                            trainingState.gpsStatus = 3;
                        } else {
                            trainingState.gpsStatus = 2;
                        }
                    } else {
                        trainingState.gpsStatus = 5;
                    }
                    break;
            }
        } else {
            trainingState.gpsStatus = 0;
        }
    }
}
