/*
 * Records a workout: heart-rate samples go into records, track points go into laps, and one shared
 * WorkoutSummary accumulates distance, elevation, speed, durations, bounds and energy. start,
 * pause, resume and stop drive a state machine (0 stopped, 1 recording, 2 paused) and set the
 * flags pendingStart, lapPending and resetPending, which change how the next point is handled.
 * addRecord and addPoint act only while recording. addPoint feeds appendSample, which either
 * builds a full track point when isFake is true or, given only a sensor value, updates summary
 * totals. Moving time comes from updateDurations, which adds the current segment's elapsed time to
 * the time frozen at the last pause.
 */
package app.gpx;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.CalorieCalculator;

import app.workout.model.TrackPoint;
import app.workout.model.UserProfile;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import java.util.ArrayList;

public final class ActivityRecorder {

    /**
     * The one summary that every method here mutates, handed out by getStats; RouteThumbnail reads
     * its lat/lon bounds.
     */
    public WorkoutSummary stats;
    public int appVersionCode;
    /**
     * Heart-rate samples in arrival order, one per addRecord call made while recording.
     */
    public ArrayList<WorkoutSegment> records;
    /**
     * Track points in append order; RouteThumbnail walks this list and starts a new line whenever
     * a point's segment number changes.
     */
    public ArrayList<TrackPoint> laps;

    // 0 - stopped, 1 - recording, 2 - paused
    public int state = 0;
    /**
     * The point most recently built by appendSample. start and resume set it to null, so a pause
     * or stop with no new point since then appends no closing point.
     */
    public TrackPoint currentLap;
    /**
     * The point that the next one measures distance and time against. It is not cleared on resume,
     * so distance continues from the last point before the pause.
     */
    public TrackPoint previousLap;
    public float userWeight;
    /**
     * True from start or resume until the next sample is appended; while set, that sample only
     * seeds or carries forward totals and is put in no flat, climb or descent bucket.
     */
    public boolean pendingStart;
    /**
     * Set by start and resume so the next addPoint first inserts a point stamped at the segment
     * start time.
     */
    public boolean lapPending;
    /**
     * Set by start and cleared by the first appendSample call with isFake true, which zeroes the
     * distance, time and speed totals; stop reads it to tell whether no such sample was handled.
     */
    public boolean resetPending;
    /**
     * Set true only by the constructor and start, so the heart-rate min, max and average restart
     * once per recording, not after each pause.
     */
    public boolean firstSampleInSegment;
    /**
     * When non-null at stop, its value overwrites the energy computed from the points.
     */
    public Integer pendingValue;
    /**
     * Follows elevation only after a change of more than 3, so small jitter does not move it.
     */
    public double lastAltitude;
    /**
     * Last cumulative sensor reading; the next sensor step is the difference from it. start resets
     * it to 0.
     */
    public double lastSensorValue;
    public boolean newSegment;
    public int segmentIndex;

    /**
     * Constructor.
     */
    public ActivityRecorder(final Context context, final int altitudeGainMin) {
        // The application context is kept instead of the caller's context for the profile and
        // package lookups.
        final Context appContext = context.getApplicationContext();

        firstSampleInSegment = true;
        stats = new WorkoutSummary();
        stats.eleThreshold = altitudeGainMin;
        // Both lists are pre-sized for long recordings so they rarely grow.
        records = new ArrayList<>(10000);
        laps = new ArrayList<>(10000);
        state = 0;
        lapPending = false;
        appContext.getContentResolver();
        currentLap = null;
        previousLap = null;

        UserProfile profile = new UserProfile(appContext);
        profile.getAge();
        profile.getSizeMeters();
        // Only the weight is kept; it feeds the calorie calculation in appendSample.
        userWeight = profile.getWeight();
        profile.getGender();

        // If the package lookup fails, the stack trace is printed and appVersionCode stays 0,
        // which start then copies into the summary.
        try {

            String packageName = appContext.getPackageName();
            appVersionCode = appContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Add a record.
     *
     * @param heart the heart rate
     */
    public final synchronized void addRecord(final int heart, long gpsTime) {
        // add a record only when the recording has started
        TrackPoint lastPoint = null;

        // Samples outside state 1 (stopped or paused) are dropped.
        if (state == 1) {
            // Measured from the recording start, so paused time is included.
            long duration = gpsTime - stats.startTime;

            if (previousLap != null) {
                lastPoint = previousLap;
            }
            // Uses the cumulative distance of the last appended point, or 0 before any point
            // exists.
            double distance = lastPoint != null ? lastPoint.distance : 0.0;

            final WorkoutSegment workoutSegment = new WorkoutSegment();
            workoutSegment.segmentId = -1L;
            workoutSegment.workoutId = getStats().id;
            workoutSegment.heartRate = heart;
            workoutSegment.duration = duration;
            workoutSegment.distance = distance;

            workoutSegment.segment = stats.segments;

            // The first sample seeds min, max and average; later samples update them.
            if (firstSampleInSegment) {
                stats.minHr = heart;
                stats.maxHr = heart;
                stats.evrHr = heart;
                firstSampleInSegment = false;
            } else {
                if (stats.minHr > heart) {
                    stats.minHr = heart;
                }
                if (stats.maxHr < heart) {
                    stats.maxHr = heart;
                }
                double avg = stats.evrHr;
                // Running mean over stats.hr earlier samples, for example an average of 100 over 2
                // samples plus 130 gives (200+130)/3 = 110. stats.hr must still hold the old count
                // here, which is why it is incremented after.
                stats.evrHr = (avg * stats.hr + heart) / (stats.hr + 1.0);
            }
            records.add(workoutSegment);
            stats.hr = stats.hr + 1;

        }
    }

    /**
     * Add a track point.
     */
    public final synchronized void addPoint(double lat, double lon, double alt, long gpsTime, Double locSpeed, Double sensorValue, boolean isFake) {
        // Points that arrive while stopped or paused are ignored.
        if (state == 1) {
            // After start() or resume(), one extra sample is stamped at the segment start time with
            // speed 0. This makes the segment begin there and not at the first fix.
            if (lapPending) {
                // The extra start point is skipped when the fix already carries the segment start
                // time, so no duplicate timestamp is added.
                if (stats.aktSegmentStartTime != gpsTime) {
                    appendSample(lat, lon, alt, stats.aktSegmentStartTime, 0.0, sensorValue, isFake);
                }
                lapPending = false;
            }

            appendSample(lat, lon, alt, gpsTime, locSpeed, sensorValue, isFake);
            // updateDurations depends only on the time and segment fields, so calling it again
            // after appendSample gives the same moving time.
            updateDurations(gpsTime);
        }
    }

    /**
     * Not synchronized itself; it runs under the lock held by addPoint, pause or stop when called
     * from them. With isFake true it builds and stores a track point. With isFake false and a
     * sensor value, it only updates summary totals from the absolute reading. With neither,
     * nothing happens.
     */
    public final void appendSample(double lat, double lon, double alt, long gpsTime, Double locSpeed, Double sensorValue, boolean isFake) {
        TrackPoint lapRec;
        double elevation = 0;
        double stepLen = 0;
        double distance = 0;
        double speed = 0.0;
        long duration = 0;
        double deltaTrackELevation = 0;
        int activity = 0; // 0 - flat, 1 - up, 2 - down
        // Slope limit used to classify a step as flat, climbing or descending.
        final double threshold = 0.1; // 10%

        if (isFake) {
            // The first full point after start clears totals that may hold values from the
            // sensor-only path, then forces first-point handling through pendingStart.
            if (resetPending) {
                lastSensorValue = 0.0;
                stats.totDist = 0;
                stats.totDistFlat = 0;
                stats.distSegments = 0;
                stats.distFlat = 0;
                stats.endTime = 0;
                stats.overallDuration = 0;
                stats.segmentsDuration = 0;
                stats.durationFlat = 0;
                stats.maxV = 0;
                stats.evrV = 0;
                pendingStart = true;
                resetPending = false;
            }

            final TrackPoint newLocRec = new TrackPoint();
            newLocRec.accuracy = -1.0;
            newLocRec.bearing = 0;
            newLocRec.latitude = lat;
            newLocRec.longitude = lon;
            newLocRec.altitude = alt;
            newLocRec.gpsAltitude = alt;
            // Tags the point with the current segment number so consumers can split the track at
            // pauses.
            newLocRec.segment = stats.segments;
            newLocRec.gpsTime = gpsTime;
            newLocRec.type = 0;

            newSegment = false;
            segmentIndex = 0;

            elevation = alt;
            currentLap = newLocRec; // Save current lap sample
            if (pendingStart) {

                // gps counts stored points, so 0 means this is the track's first point: no
                // distance and no speed yet.
                if (getStats().gps == 0) {
                    newLocRec.distance = 0;
                    newLocRec.timeRelative = gpsTime - stats.startTime;
                    newLocRec.speed = 0;
                } else {
                    // First point after a resume: the distance from the last point before the
                    // pause is counted, but speed stays 0.
                    lapRec = previousLap;
                    double deltaAlt = alt - lapRec.altitude;
                    if (sensorValue == null) {
                        stepLen = TrackPoint.distanceBetweenPoints(newLocRec, lapRec);
                        distance = Math.sqrt(Math.pow(stepLen, 2) + Math.pow(deltaAlt, 2));
                    } else {

                        // A sensor value below the previous one (restart/reset) counts as no distance.
                        double newSensorValue = sensorValue;
                        distance = newSensorValue - lastSensorValue;
                        if (distance > 0) {
                            // For example, a sensor step of 5 with a rise of 3 gives a horizontal
                            // step of sqrt(25-9) = 4. A step no larger than the rise is taken as
                            // all horizontal.
                            if (distance > Math.abs(deltaAlt)) {
                                stepLen = Math.sqrt(Math.pow(distance, 2) - Math.pow(deltaAlt, 2));
                            } else {
                                stepLen = distance;
                            }
                        } else {
                            distance = 0;
                            stepLen = 0;
                        }
                    }

                    // Point distances are cumulative from the start of the track.
                    newLocRec.distance = lapRec.distance + distance;
                    newLocRec.timeRelative = gpsTime - stats.startTime;
                    newLocRec.speed = 0;
                }
                lastAltitude = elevation;
            } else {
                lapRec = previousLap;
                newLocRec.timeRelative = gpsTime - stats.startTime;
                // Time between this point and the previous one, used for speed and for the
                // activity duration buckets.
                duration = newLocRec.timeRelative - lapRec.timeRelative;
                deltaTrackELevation = alt - lapRec.altitude;
                if (sensorValue == null) {

                    stepLen = TrackPoint.distanceBetweenPoints(newLocRec, lapRec);
                    // Combines the value from distanceBetweenPoints with the altitude change, for
                    // example 40 and 30 give 50.
                    distance = Math.sqrt(Math.pow(stepLen, 2) + Math.pow(deltaTrackELevation, 2));
                } else {
                    double newSensorValue = sensorValue;
                    distance = newSensorValue - lastSensorValue;

                    if (distance > 0) {
                        if (distance > Math.abs(deltaTrackELevation)) {
                            stepLen = Math.sqrt(Math.pow(distance, 2) - Math.pow(deltaTrackELevation, 2));
                        } else {
                            stepLen = distance;
                        }
                    } else {
                        distance = 0;
                        stepLen = 0;
                    }
                }

                newLocRec.distance = lapRec.distance + distance;
                if (locSpeed == null) {
                    // Without a reported speed, speed is derived only when the gap exceeds 500 ms,
                    // for example 12 over 4000 ms gives 3 per second; shorter gaps leave 0.
                    if (duration > 500) {
                        speed = distance / ((double) duration / 1000.0);
                    }
                } else {
                    speed = locSpeed;
                }
                newLocRec.speed = speed;
                if (Math.abs(elevation - lastAltitude) > 3) { //Noise Filter
                    lastAltitude = elevation;
                }
            }

            // ********** Gesamtanstieg berechnen

            if (pendingStart) {
                // After a start or resume, the threshold baseline restarts at this elevation, so
                // no climb is counted across the gap.
                getStats().eleThresholdLastTaken = elevation;
            } else {
                double diff = elevation - stats.eleThresholdLastTaken;
                final int threshold_cur = stats.eleThreshold;
                // Counts elevation only in steps of at least eleThreshold from the last taken
                // value, for example a threshold of 5 from 100: 103 adds nothing, 106 adds 6 and
                // becomes the new baseline. A negative threshold turns this off.
                if (threshold_cur >= 0 && diff >= threshold_cur) {
                    stats.eleThresholdClimbing = stats.eleThresholdClimbing + Math.abs(diff);
                    stats.eleThresholdLastTaken = elevation;
                } else if (threshold_cur >= 0 && diff <= -threshold_cur) {
                    // track descent
                    stats.eleThresholdDescent = stats.eleThresholdDescent + Math.abs(diff);
                    stats.eleThresholdLastTaken = elevation;
                }

            }


            if (!pendingStart) {
                if (stepLen > 0) {
                    // For example, a rise of 6 over a step of 50 gives a ratio of 0.12, above 0.1,
                    // so the step counts as climbing; a ratio between -0.1 and 0.1 counts as flat.
                    double ratio = deltaTrackELevation / stepLen;
                    if (ratio > threshold) {
                        activity = 1;
                    }
                    else {
                        if (ratio < -threshold) {
                            activity = 2;
                        }
                        else {
                            activity = 0;
                        }
                    }
                } else {
                    // With no horizontal step, only the sign of the elevation change decides, and
                    // no change stays flat.
                    if (deltaTrackELevation > 0) {
                        activity = 1;
                    } else if (deltaTrackELevation < 0) {
                        activity = 2;
                    }
                }
            }



            if ( pendingStart ) {
                // WorkoutSummary must preserve previous values after restart.
                if (getStats().gps == 0) { // first point of the track
                    stats.totDist = 0;
                    stats.totDistFlat = 0;
                    stats.distFlat = 0;
                    stats.distClimbing = 0;
                    stats.distDescent = 0;
                    stats.distSegments = 0;
                } else {
                    // After a resume, the bridging distance goes into the total distances but not
                    // into distSegments or the activity buckets.
                    stats.totDist = stats.totDist + distance;
                    stats.totDistFlat = stats.totDistFlat + stepLen;
                }
            } else {
                stats.totDist = stats.totDist + distance;
                stats.totDistFlat = stats.totDistFlat + stepLen;

                switch ( activity) {
                    case 0:
                        stats.distFlat = stats.distFlat + stepLen;
                        break;
                    case 1:
                        stats.distClimbing = stats.distClimbing + stepLen;
                        break;
                    case 2:
                        stats.distDescent = stats.distDescent + stepLen;
                        break;
                }
                // distSegments holds only moving distance and is the numerator of the average
                // speed below.
                stats.distSegments = stats.distSegments + distance;
            }



            if ( pendingStart) {
                // WorkoutSummary must preserve previous values after restart.

                if (getStats().gps == 0) { // first point of the track
                    stats.endTime = gpsTime;
                    stats.overallDuration = gpsTime - stats.startTime;
                    // updateDurations runs before the activity durations are zeroed, so the first
                    // point still gets a moving time.
                    updateDurations(gpsTime);
                    stats.durationClimbing = 0L;
                    stats.durationDescent = 0L;
                    stats.durationFlat = 0L;
                } else {
                    stats.endTime = gpsTime;
                    stats.overallDuration = gpsTime - stats.startTime;
                    updateDurations(gpsTime);
                }
            } else {
                stats.endTime = gpsTime;
                stats.overallDuration = gpsTime - stats.startTime;
                updateDurations(gpsTime);

                switch ( activity) {
                    case 0:
                        // Each step's time goes to the bucket chosen by its slope, matching the
                        // distance buckets above.
                        stats.durationFlat = stats.durationFlat + duration;
                        break;
                    case 1:
                        stats.durationClimbing = stats.durationClimbing + duration;
                        break;
                    case 2:
                        stats.durationDescent = stats.durationDescent + duration;
                        break;
                }

            }

            if ( pendingStart) {
                // WorkoutSummary must preserve previous values after restart.
                if (getStats().gps == 0) {
                    stats.minEle = elevation;
                    stats.maxEle = elevation;
                    stats.startEle = elevation;
                    stats.endEle = elevation;
                    stats.meanEle = elevation;
                    stats.totEleClimbing = 0;
                    stats.totEleDescent = 0;
                } else {
                    if (stats.maxEle < elevation) {
                        stats.maxEle = elevation;
                    }
                    if (stats.minEle > elevation) {
                        stats.minEle = elevation;
                    }
                    double avgElevation = stats.meanEle;
                    // gps still holds the count before this point because it is incremented only
                    // after the point is stored; for example, a mean of 100 over 3 points plus 120
                    // gives (300+120)/4 = 105.
                    stats.meanEle = (avgElevation * stats.gps + elevation) / (stats.gps + 1.0);
                    stats.endEle = elevation;
                }

            } else {

                if (stats.maxEle < elevation) {
                    stats.maxEle = elevation;
                }
                if (stats.minEle > elevation) {
                    stats.minEle = elevation;
                }
                double avgElevation = stats.meanEle;
                stats.meanEle = (avgElevation * stats.gps + elevation) / (stats.gps + 1.0);
                stats.endEle = elevation;
                // Unlike the threshold totals above, these add every raw elevation change between
                // consecutive points.
                if (deltaTrackELevation > 0) {
                    stats.totEleClimbing = stats.totEleClimbing + deltaTrackELevation;
                } else {
                    if (deltaTrackELevation < 0) {
                        stats.totEleDescent = stats.totEleDescent - deltaTrackELevation; // - because is minus
                    }
                }
            }


            if (pendingStart ) {
                // WorkoutSummary must preserve previous values after restart.
                if (getStats().gps == 0) {
                    stats.maxV = 0;
                    stats.evrV = 0;
                    stats.meanVClimbing = 0;
                    stats.meanVDescent = 0;
                }
            } else {
                // maxV is the highest single-point speed and caps the average below.
                if (stats.maxV < newLocRec.speed) {
                    stats.maxV = newLocRec.speed;
                }
                if (stats.segmentsDuration > 0) {
                    // Average moving speed per second, for example 1200 over 400000 ms gives 3.0.
                    // It is capped at maxV, so it never exceeds the fastest point.
                    speed = stats.distSegments / stats.segmentsDuration * 1000.0;
                    if (speed > stats.maxV) {
                        speed = stats.maxV;
                    }
                } else {
                    speed = 0.0;
                }
                stats.evrV = speed;

                switch ( activity) {
                    case 0:
                        // No need to check.
                        break;
                    case 1: {
                        double upDuration = Math.pow(stats.distClimbing, 2);
                        // Climbing speed is the slope length, sqrt(climb² + horizontal²), over
                        // climbing time; it is computed only for a climbing step and only once
                        // some climbing time exists. Descent below works the same way.
                        double upjSpeed = Math.sqrt(Math.pow(stats.totEleClimbing, 2) + upDuration);
                        if (stats.durationClimbing > 0) {
                            stats.meanVClimbing = upjSpeed / stats.durationClimbing * 1000.0;
                        }
                    }
                    break;
                    case 2: {
                        double downDuration = Math.pow(stats.distDescent, 2);
                        double downSpeed = Math.sqrt(Math.pow(stats.totEleDescent, 2) + downDuration);
                        if (stats.durationDescent > 0) {
                            stats.meanVDescent = downSpeed / stats.durationDescent * 1000.0;
                        }
                    }
                    break;
                }
            }

            if (pendingStart ) {
                // WorkoutSummary must preserve previous values after restart.
                if (getStats().gps == 0) { // first point of the track
                    // The first point sets the start position and collapses the bounding box onto
                    // itself; later points widen it.
                    stats.startLat = newLocRec.latitude;
                    stats.startLon = newLocRec.longitude;
                    stats.minLat = newLocRec.latitude;
                    stats.minLon = newLocRec.longitude;
                    stats.maxLat = newLocRec.latitude;
                    stats.maxLon = newLocRec.longitude;
                    stats.endLat = newLocRec.latitude;
                    stats.endLon = newLocRec.longitude;
                } else {
                    if (stats.minLat > newLocRec.latitude) {
                        stats.minLat = newLocRec.latitude;
                    }
                    if (stats.maxLat < newLocRec.latitude) {
                        stats.maxLat = newLocRec.latitude;
                    }
                    if (stats.minLon > newLocRec.longitude) {
                        stats.minLon = newLocRec.longitude;
                    }
                    if (stats.maxLon < newLocRec.longitude) {
                        stats.maxLon = newLocRec.longitude;
                    }
                    stats.endLat = newLocRec.latitude;
                    stats.endLon = newLocRec.longitude;
                }
            } else {
                if (stats.minLat > newLocRec.latitude) {
                    stats.minLat = newLocRec.latitude;
                }
                if (stats.maxLat < newLocRec.latitude) {
                    stats.maxLat = newLocRec.latitude;
                }
                if (stats.minLon > newLocRec.longitude) {
                    stats.minLon = newLocRec.longitude;
                }
                if (stats.maxLon < newLocRec.longitude) {
                    stats.maxLon = newLocRec.longitude;
                }
                stats.endLat = newLocRec.latitude;
                stats.endLon = newLocRec.longitude;
            }
            // Energy is recomputed from the whole summary and the user's weight on every stored
            // point.
            double calories = CalorieCalculator.calculate(getStats(),
                    this.userWeight
            );
            // The int cast drops the fraction.
            stats.setEnergy( (int) calories);



            // The provider stores the time since the start in the point's duration column.
            newLocRec.duration = newLocRec.timeRelative;
            laps.add(newLocRec);
            // Must follow the mean-elevation update, which relies on the old count.
            stats.gps = stats.gps + 1;
            if (pendingStart) {
                pendingStart = false;
            }
            // This point becomes the reference for the next step's distance and time.
            previousLap = newLocRec;
            if (sensorValue != null) {
                lastSensorValue = sensorValue;
            }
        } else if (sensorValue != null) {
            // The sensor value is absolute, so the step is its difference from the stored total,
            // for example 1030 against 1000 gives 30.
            double deltaDistance = sensorValue - stats.totDist;
            if (pendingStart) {
                stats.totDist = sensorValue;
                stats.totDistFlat = sensorValue;
            } else {
                stats.totDist = sensorValue;
                stats.totDistFlat = sensorValue;
                stats.distSegments = stats.distSegments + deltaDistance;
                stats.distFlat = stats.distFlat + deltaDistance;
            }
            long oldTimestamp = stats.endTime;
            // Time since the last summary update, used both for moving time and for speed.
            long timeDiffMs = gpsTime - oldTimestamp;
            if (pendingStart) {
                stats.endTime = gpsTime;
                stats.overallDuration = gpsTime - stats.startTime;
                updateDurations( gpsTime);
            } else {
                stats.endTime = gpsTime;
                stats.overallDuration = gpsTime - stats.startTime;
                stats.segmentsDuration = stats.segmentsDuration + timeDiffMs;
                stats.durationFlat = stats.durationFlat + timeDiffMs;
            }


            if (pendingStart) {

                stats.maxV = 0;
                stats.evrV = 0;
            } else {

                if (locSpeed == null) {
                    // Same 500 ms rule as for track points, for example 30 over 5000 ms gives 6
                    // per second.
                    if (timeDiffMs > 500) {
                        speed = deltaDistance / ((double) timeDiffMs / 1000.0);
                    }
                } else {
                    speed = locSpeed;
                }

                if (stats.maxV < speed) {
                    stats.maxV = speed;
                }

                double uavSpeed = 0;
               if (stats.segmentsDuration > 0L) {
                    uavSpeed = stats.distSegments / stats.segmentsDuration * 1000.0;
                    if (uavSpeed > stats.maxV) {
                        uavSpeed = stats.maxV;
                    }
                } else {
                    uavSpeed = 0.0;
                }

                stats.evrV = uavSpeed;

            }



            if (pendingStart) {
                pendingStart = false;
            }
        }
    }

    /**
     * Moving time: the time before the current segment plus this segment's time up to the given
     * time, if that lies after the segment's start.
     */
    private void updateDurations(long time) {
        // For example, 600000 ms frozen at the last pause plus a segment that started 30000 ms ago
        // gives 630000. Times at or before the segment start leave the value unchanged.
        if (time - stats.aktSegmentStartTime > 0) {
            stats.segmentsDuration = stats.lastSegmentDuration + time - stats.aktSegmentStartTime;
        }
    }

    /**
     * Returns the log file statistics.
     */
    public final synchronized WorkoutSummary getStats() {
        return stats;
    }

    /**
     * @param time The timestamp (epoch in milliseconds) of the event.
     */
    public final synchronized void pause(long time) {
        // Only a recording can be paused; any other call does nothing.
        if (state != 1) {
            return;
        }

        state = 2;

        // Closes the segment with a point at the pause time at the last position and speed 0, but
        // only if time has passed since that point.
        final TrackPoint lap = currentLap;
        if (lap != null) {
            if (lap.timeRelative < (time - stats.startTime)) {
                double elevation = lap.altitude;
                boolean isForcedLap = lap.type == 5;
                // The last point's cumulative distance is passed in as the sensor value.
                appendSample(lap.latitude, lap.longitude, elevation, time, 0.0d, lap.distance, isForcedLap);
            }
        }
        updateDurations(time);
        // Snapshot of the moving time at the point recording (1) pauses (2).
        stats.lastSegmentDuration = stats.segmentsDuration;
        stats.status = 2;

        stats.endTime = time;
    }

    /**
     * @param time The timestamp (epoch in milliseconds) of the event.
     */
    public final synchronized void resume(long time) {
        // Only a paused recording can be resumed.
        if (state != 2) {
            return;
        }

        state = 1;

        // Resuming from pause (2) to recording (1) opens a new segment. lapPending makes the next addPoint
        // insert a point at this time.
        stats.segments = stats.segments + 1;
        pendingStart = true;
        stats.aktSegmentStartTime = time;
        lapPending = true;
        // Clearing currentLap means a pause or stop before the next point adds no closing point.
        currentLap = null;
        stats.status = 0;
    }

    /**
     * @param startTime The timestamp (epoch in milliseconds) of the event.
     */
    public final synchronized void start(long startTime) {
        // Only a stopped recorder can start; a second start while running or paused is ignored.
        if (state != 0) {
            return;
        }

        // Requests the total reset on the first full point, since earlier calls may have left
        // values in the summary.
        resetPending = true;
        state = 1;

        pendingStart = true;
        stats.segments = 1;
        stats.startTime = startTime;
        // The file name is the start time plus a random number from 0 to 64000.
        stats.fileName = "t_" + startTime + "_" + Math.round(Math.random() * 64000.0);
        stats.aktSegmentStartTime = startTime;
        lapPending = true;
        currentLap = null;
        firstSampleInSegment = true;
        newSegment = true;
        segmentIndex = -1;
        stats.appVersionCode = appVersionCode;
        stats.workoutVersion = startTime;

        stats.status = 0;


        lastSensorValue = 0.0;

    }

    /**
     * @param time The timestamp (epoch in milliseconds) of the event.
     */
    public final synchronized void stop(long time) {
        if (state == 1) {
            state = 0;

            // Moving time is fixed at the stop time before the closing point is appended at the
            // same time.
            updateDurations(time);
            stats.endTime = time;

            TrackPoint lap = currentLap;
            if (lap != null) {
                if (lap.timeRelative < (time - stats.startTime)) {
                    double elevation = lap.altitude;
                    boolean isForcedLap = lap.type == 5;
                    appendSample(lap.latitude, lap.longitude, elevation, time, 0.0d, lap.distance, isForcedLap);
                }
            }

            stats.status = 3;

            // resetPending survives only if no sample with isFake true was handled since start;
            // then sport codes 0, 1 and 22 are replaced and other codes are kept.
            if (resetPending) {
                int act = stats.sport;
                if (act == 0) {
                    stats.sport = 39;
                } else {
                    if (act == 1) {
                        stats.sport = 41;
                    } else {
                        if (act == 22) {
                            stats.sport = 38;
                        }
                    }
                }
                stats.type = 1;
            }

            if (pendingValue != null) {
                stats.setEnergy( pendingValue); // store pendingValue as calories
            }
        } else if (state == 2) {
            state = 0;
            stats.status = 3;

            if (resetPending) {
                int act = stats.sport;
                if (act == 0) {
                    stats.sport = 39;
                } else {
                    if (act == 1) {
                        stats.sport = 41;
                    } else {
                        if (act == 22) {
                            stats.sport = 38;
                        }
                    }
                }
                stats.type = 1;
            }

            if (pendingValue != null) {
                stats.setEnergy(  pendingValue); // store pendingValue as calories
            }
        }
    }
}
