/*
 * Records one workout session into a WorkoutSummary and the provider's tables. Each fix given to
 * addPoint becomes a TrackPoint measured against the previous fix (restoredPoint). The fix's
 * distance, time, elevation, speed and bounds are folded into the summary's running totals before
 * the point is stored. setHeartRate stores heart-rate samples as WorkoutSegment rows and keeps the
 * summary's min, max and mean heart rate. Rows go straight through the content resolver, or into
 * the SampleBuffer when batching is set, which is flushed when full and by stop. stop ends a
 * recording or paused session, may add a closing fix at the stop time, flushes the buffer, sets
 * status 3 and writes the summary through refresh.
 */
package app.workout.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import androidx.activity.AppHelpers;

import com.jalsarix.db.MatDbProvider;

public final class TrackRecorder {
    /**
     * Running totals of the session; init replaces it, and getSession, getSummary and getWorkout
     * all return this same object.
     */
    public WorkoutSummary summary;
    public String titlePrefix;
    /**
     * Writes points, segments and the summary; WorkerTask also uses it to insert the new workout
     * row and keep its id.
     */
    public MatDbProviderUtils store;

    /**
     * Profile weight read in init and passed to the energy calculation after every fix.
     */
    public float weight;
    /**
     * True until the first heart-rate sample, which then seeds minHr, maxHr and evrHr instead of
     * comparing with them.
     */
    public boolean firstPoint;
    /**
     * Subtracted from the raw altitude only when a fix has neither usable web altitude nor comes
     * from the altimeter.
     */
    public double elevationOffset;

    /**
     * When true, the next addPoint treats its fix as the start of a segment; addPoint clears it at
     * the end.
     */
    public boolean newSegment;
    /**
     * Chooses between the SampleBuffer with bulk inserts (true) and one insert per row (false).
     */
    public boolean batching;
    /**
     * Holds the altitude reference that addPoint moves only on a change of more than 3: with the
     * reference at 100, a fix at 102 keeps 100, while a fix at 104 sets 104.
     */
    public double lastSpeed;
    /**
     * distSegments at the last speed-window check; once distSegments is more than 250 past it, a
     * window speed is computed and both offsets move forward.
     */
    public double distanceOffset;
    /**
     * segmentsDuration at the same check, so the window's duration is the time since that point.
     */
    public long durationOffset;
    /**
     * One of the STATE_ constants; setHeartRate only works in STATE_RECORDING, and stop moves
     * RECORDING or PAUSED to STOPPED.
     */
    public int state;
    public boolean stopped;
    /**
     * stop sets it to 4, passes it as the closing fix's point type and resets it to 0 before that
     * call.
     */
    public int reason;
    /**
     * Latest fix given to addPoint, set before its distances are computed; stop reuses its
     * position and altitude for the closing fix.
     */
    public TrackPoint lastPoint;
    /**
     * Previous fix that the next one is measured against; it is read by every addPoint call except
     * a segment start on a session with no fixes yet.
     */
    public TrackPoint restoredPoint;
    /** The next fix is first written at the segment's start time. */
    public boolean segmentStarted;
    /** Speed of the latest filtered fix. */
    public double currentSpeed;
    /**
     * Taken from the package info in init; it stays 0 if the package lookup fails.
     */
    public int appVersionCode;

    private static final int STATE_STOPPED = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PAUSED = 2;

    /**
     * Capacity of each SampleBuffer array; a buffer is flushed when its count reaches it.
     */
    private static final int BATCH_SIZE = 1024;

    /**
     * points with current hold buffered waypoints, and samples with total hold buffered heart-rate
     * segments; each count is also the next free slot.
     */
    public static final class SampleBuffer {
        public final TrackPoint[] points = new TrackPoint[BATCH_SIZE];
        public int current = 0;
        public final WorkoutSegment[] samples = new WorkoutSegment[BATCH_SIZE];
        public int total = 0;
    }
    /**
     * Used only while batching is true.
     */
    public final SampleBuffer laps;

    /**
     * Sets the start defaults, then init with a null title prefix.
     */
    public TrackRecorder(Context context) {
        this.firstPoint = true;
        this.batching = false;
        this.state = STATE_STOPPED;
        this.stopped = false;
        this.lastPoint = null;
        this.restoredPoint = null;
        this.laps = new SampleBuffer();
        this.reason = 0;
        init(context, null);
    }

    /**
     * titlePrefix is stored as given, while the one-argument constructor leaves titlePrefix null.
     */
    public TrackRecorder(Context context, String titlePrefix) {
        this.firstPoint = true;
        this.batching = false;
        this.state = STATE_STOPPED;
        this.stopped = false;
        this.lastPoint = null;
        this.restoredPoint = null;
        this.laps = new SampleBuffer();
        this.reason = 0;
        // Defaults match the one-argument constructor; only the prefix differs.
        init(context, titlePrefix);
    }

    /**
     * Builds a fresh summary and store and reads the profile weight; any earlier session totals
     * held by this object are replaced.
     */
    public final void init(final Context context, final String titlePrefix) {
        this.summary = new WorkoutSummary();
        this.store = new MatDbProviderUtils(context);
        final UserProfile userProfile = new UserProfile(context);
        userProfile.getAge();
        userProfile.getSizeMeters();
        this.weight = userProfile.getWeight();
        userProfile.getGender();
        // On a failed lookup the stack trace is printed and appVersionCode keeps its previous
        // value.
        try {
            this.appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.titlePrefix = titlePrefix;
    }

    /**
     * Adds one fix to the session and stores it. While recording is true, the fix opens a segment:
     * it gets no speed, gradient, climb or timed share, and the flag is cleared at the end.
     * Otherwise restoredPoint must already be set, because its time, altitude and distance are read.
     */
    public final void addPoint(double latitude, double longitude, double rawAltitude, long timestamp, long relativeTimestamp, double speed,
                                  double accuracy, double bearing, Double gpsAltitude, boolean fromAltimeter, int pointType) {
        TrackPoint point = new TrackPoint();
        WorkoutSummary summary;
        point.routeId = (summary = this.getSession()).id;
        point.accuracy = accuracy;
        point.bearing = bearing;
        point.latitude = latitude;
        point.longitude = longitude;
        point.altitude = rawAltitude;
        // gpsAltitude always keeps the raw value, while altitude is overwritten below with the
        // chosen one.
        point.gpsAltitude = rawAltitude;
        point.segment = summary.segments;
        point.gpsTime = timestamp;
        point.type = pointType;
        final double baroAltitude;
        // Web altitude is used while the summary still allows it (elevationStatus 2), altimeter
        // fixes are used as is, and any other fix is corrected by elevationOffset and turns web
        // altitude off for the summary; this method never turns it back on.
        if (gpsAltitude != null && summary.hasWebAltitude) {
            baroAltitude = gpsAltitude;
            summary.elevationStatus = 2;
        } else if (fromAltimeter) {
            baroAltitude = rawAltitude;
        } else {
            baroAltitude = rawAltitude - this.elevationOffset;
            point.hasWebAltitude = false;
            summary.hasWebAltitude = false;
            summary.elevationStatus = 0;
        }
        point.altitude = baroAltitude;
        this.lastPoint = point;
        long timeDelta = 0L;
        double altitudeChange = 0.0;
        double horizontalDist = 0.0;
        double segmentDist = 0.0;
        double verticalSpeed;
        TrackPoint refPoint;
        // A segment start with gps 0 is the session's first fix and starts at distance 0; a later
        // segment start adds its straight-line distance from the previous fix, but still gets
        // speed 0.
        if (this.newSegment) {
            if (this.getSession().gps == 0) {
                point.distance = 0.0;
                point.timeRelative = relativeTimestamp - summary.startTime;
                point.speed = 0.0;
            } else {
                refPoint = this.restoredPoint;
                horizontalDist = TrackPoint.distanceBetweenPoints(point, refPoint);
                // Horizontal and vertical parts form a right triangle: 30 across and 40 up give
                // 50.
                segmentDist = Math.sqrt((Math.pow(horizontalDist, 2.0) + Math.pow(point.altitude - refPoint.altitude, 2.0)));
                point.distance = refPoint.distance + segmentDist;
                point.timeRelative = relativeTimestamp - summary.startTime;
                point.speed = 0.0;
            }
            verticalSpeed = baroAltitude;
        } else {
            refPoint = this.restoredPoint;
            // Sets timeRelative and takes the time since the previous fix at once: 15000 against
            // 10000 gives 5000.
            timeDelta = (point.timeRelative = relativeTimestamp - summary.startTime) - refPoint.timeRelative;
            altitudeChange = baroAltitude - refPoint.altitude;
            horizontalDist = TrackPoint.distanceBetweenPoints(point, refPoint);
            segmentDist = Math.sqrt((Math.pow(horizontalDist, 2.0) + Math.pow(altitudeChange, 2.0)));
            point.distance = refPoint.distance + segmentDist;
            point.speed = speed;
            // keep the previous reference altitude unless it moved by more than 3 m
            if (Math.abs(baroAltitude - this.lastSpeed) > 3.0) {
                verticalSpeed = baroAltitude;
            } else {
                verticalSpeed = this.lastSpeed;
            }
        }

        // 1 = uphill, 2 = downhill, 0 = flat
        int gradientType;
        // A climb or descent counts only once it reaches eleThreshold from the last taken
        // altitude, and a negative threshold counts nothing: with threshold 5 and last 100, a fix
        // at 104 adds nothing, while 106 adds 6 to climbing and makes 106 the new mark.
        if (this.newSegment) {
            summary.eleThresholdLastTaken = baroAltitude;
            gradientType = 0;
        } else {
            double climb = baroAltitude - summary.eleThresholdLastTaken;
            int threshold = summary.eleThreshold;
            if (threshold >= 0 && climb >= threshold) {
                summary.eleThresholdClimbing += Math.abs(climb);
                summary.eleThresholdLastTaken = baroAltitude;
            } else if (threshold >= 0 && climb <= -threshold) {
                summary.eleThresholdDescent += Math.abs(climb);
                summary.eleThresholdLastTaken = baroAltitude;
            }
            // The slope limit 0.1 is a 10 percent grade: a rise of 3 over 20 gives 0.15, uphill;
            // with no horizontal distance only the sign of the altitude change decides.
            if (horizontalDist > 0.0) {
                double slopeAngle = altitudeChange / horizontalDist;
                if (slopeAngle > 0.1) {
                    gradientType = 1;
                } else if (slopeAngle < -0.1) {
                    gradientType = 2;
                } else {
                    gradientType = 0;
                }
            } else if (altitudeChange > 0.0) {
                gradientType = 1;
            } else if (altitudeChange < 0.0) {
                gradientType = 2;
            } else {
                gradientType = 0;
            }
        }

        // The first fix zeroes every distance; a later segment start adds to the totals but not to
        // the gradient distances or distSegments.
        if (this.newSegment) {
            if (this.getSession().gps == 0) {
                summary.totDist = 0.0;
                summary.totDistFlat = 0.0;
                summary.distFlat = 0.0;
                summary.distClimbing = 0.0;
                summary.distDescent = 0.0;
                summary.distSegments = 0.0;
            } else {
                summary.totDist += segmentDist;
                summary.totDistFlat += horizontalDist;
            }
        } else {
            summary.totDist += segmentDist;
            summary.totDistFlat += horizontalDist;
            switch (gradientType) {
                case 0:
                    summary.distFlat += horizontalDist;
                    break;
                case 1:
                    summary.distClimbing += horizontalDist;
                    break;
                case 2:
                    summary.distDescent += horizontalDist;
                    break;
            }
            summary.distSegments += segmentDist;
        }

        // Every fix moves endTime and overallDuration; only a fix that continues a segment adds
        // its timeDelta to the duration of its gradient.
        if (this.newSegment) {
            if (this.getSession().gps == 0) {
                summary.endTime = relativeTimestamp;
                summary.overallDuration = relativeTimestamp - summary.startTime;
                summary.updateTimeStats(relativeTimestamp);
                summary.durationClimbing = 0;
                summary.durationDescent = 0;
                summary.durationFlat = 0;
            } else {
                summary.endTime = relativeTimestamp;
                summary.overallDuration = relativeTimestamp - summary.startTime;
                summary.updateTimeStats(relativeTimestamp);
            }
        } else {
            summary.endTime = relativeTimestamp;
            summary.overallDuration = relativeTimestamp - summary.startTime;
            summary.updateTimeStats(relativeTimestamp);
            switch (gradientType) {
                case 1:
                    summary.durationClimbing += timeDelta;
                    break;
                case 2:
                    summary.durationDescent += timeDelta;
                    break;
                case 0:
                    summary.durationFlat += timeDelta;
                    break;
            }
        }

        // The first fix sets every elevation value to its altitude; later ones widen min and max
        // and update the running mean over gps fixes, so meanEle 100 over 3 fixes and a fix at 104
        // give (300 + 104) / 4 = 101.
        if (this.newSegment) {
            if (this.getSession().gps == 0) {
                summary.minEle = baroAltitude;
                summary.maxEle = baroAltitude;
                summary.startEle = baroAltitude;
                summary.endEle = baroAltitude;
                summary.meanEle = baroAltitude;
                summary.totEleClimbing = 0.0;
                summary.totEleDescent = 0.0;
            } else {
                if (summary.maxEle < baroAltitude) {
                    summary.maxEle = baroAltitude;
                }
                if (summary.minEle > baroAltitude) {
                    summary.minEle = baroAltitude;
                }
                summary.meanEle = (summary.meanEle * summary.gps + baroAltitude) / (summary.gps + 1.0);
                summary.endEle = baroAltitude;
            }
        } else {
            if (summary.maxEle < baroAltitude) {
                summary.maxEle = baroAltitude;
            }
            if (summary.minEle > baroAltitude) {
                summary.minEle = baroAltitude;
            }
            summary.meanEle = (summary.meanEle * summary.gps + baroAltitude) / (summary.gps + 1.0);
            summary.endEle = baroAltitude;
            // Only continuing fixes add to total climb or descent, each by the full altitude
            // change with no threshold.
            if (altitudeChange > 0.0) {
                summary.totEleClimbing += altitudeChange;
            } else if (altitudeChange < 0.0) {
                summary.totEleDescent += -altitudeChange;
            }
        }

        // The first fix zeroes the speeds; a later segment start leaves them unchanged.
        if (this.newSegment) {
            if (this.getSession().gps == 0) {
                summary.maxV = 0.0;
                summary.evrV = 0.0;
                summary.meanVClimbing = 0.0;
                summary.meanVDescent = 0.0;
            }
        } else {
            if (summary.maxV < point.speed) {
                summary.maxV = point.speed;
            }
            // Window speed over at least 250 of distance and 1000 of duration: 300 over 60000
            // gives 300 / 60000 * 1000 = 5.0, which raises maxV if larger.
            final double dist = (summary.distSegments - this.distanceOffset);
            if (dist > 250.0) {
                final long duration = summary.segmentsDuration - this.durationOffset;
                if (duration > 1000L) {
                    final double spdKmh = dist / duration * 1000.0;
                    if (summary.maxV < spdKmh) {
                        summary.maxV = spdKmh;
                    }
                }
                this.distanceOffset = summary.distSegments;
                this.durationOffset = summary.segmentsDuration;
            }
            // on short distances the average may not exceed the maximum speed
            final double avg = (summary.segmentsDuration > 0L) ? (summary.distSegments / summary.segmentsDuration * 1000.0) : 0.0;
            summary.evrV = ((avg > summary.maxV && summary.distSegments < 250.0) ? summary.maxV : avg);
            switch (gradientType) {
                case 1: {
                    // Mean climbing speed uses the slope length from climbing distance and total
                    // climb: 40 across and 30 up give 50, over 10000 of climbing time gives 5.0.
                    final double climbDistance = Math.sqrt(Math.pow(summary.distClimbing, 2.0) + Math.pow(summary.totEleClimbing, 2.0));
                    if (summary.durationClimbing > 0L) {
                        summary.meanVClimbing = climbDistance / summary.durationClimbing * 1000.0;
                    }
                    break;
                }
                case 2: {
                    final double descentDistance = Math.sqrt(Math.pow(summary.distDescent, 2.0) + Math.pow(summary.totEleDescent, 2.0));
                    if (summary.durationDescent > 0L) {
                        summary.meanVDescent = descentDistance / summary.durationDescent * 1000.0;
                    }
                    break;
                }
            }
        }

        // The first fix sets the start, end and both bounds to its position; later fixes widen the
        // bounds and move the end.
        if (this.newSegment) {
            if (this.getSession().gps == 0) {
                summary.startLat = point.latitude;
                summary.startLon = point.longitude;
                summary.minLat = point.latitude;
                summary.maxLat = point.latitude;
                summary.minLon = point.longitude;
                summary.maxLon = point.longitude;
                summary.endLat = point.latitude;
                summary.endLon = point.longitude;
            } else {
                if (summary.minLat > point.latitude) {
                    summary.minLat = point.latitude;
                }
                if (summary.maxLat < point.latitude) {
                    summary.maxLat = point.latitude;
                }
                if (summary.minLon > point.longitude) {
                    summary.minLon = point.longitude;
                }
                if (summary.maxLon < point.longitude) {
                    summary.maxLon = point.longitude;
                }
                summary.endLat = point.latitude;
                summary.endLon = point.longitude;
            }
        } else {
            if (summary.minLat > point.latitude) {
                summary.minLat = point.latitude;
            }
            if (summary.maxLat < point.latitude) {
                summary.maxLat = point.latitude;
            }
            if (summary.minLon > point.longitude) {
                summary.minLon = point.longitude;
            }
            if (summary.maxLon < point.longitude) {
                summary.maxLon = point.longitude;
            }
            summary.endLat = point.latitude;
            summary.endLon = point.longitude;
        }

        // The profile weight is set in init. The cast truncates the result to int.
        summary.setEnergy((int) AppHelpers.calculateEnergy(this.getSession(), weight));
        // The provider stores the time since the start in the point's duration column.
        point.duration = point.timeRelative;
        // A SQLiteException is dropped and the fix is still counted; after a bulk insert, finally
        // resets the count even when the insert throws, so the buffer starts over either way.
        try {
            if (this.batching) {
                final SampleBuffer buf = this.laps;
                buf.points[buf.current] = point;
                if (++buf.current >= BATCH_SIZE) {
                    try {
                        this.store.bulkInsertWaypoints(buf.points, buf.current);
                    } finally {
                        buf.current = 0;
                    }
                }
            } else {
                Uri uri = MatDbProvider.WAYPOINTS_URI;
                ContentValues values = MatDbProviderUtils.waypointValues(point);
                this.store.mResolver.insert(uri, values);
            }
        } catch (SQLiteException e) {
        }
        // Counts stored fixes; it feeds the running elevation mean and the gps 0 check for the
        // first fix.
        ++summary.gps;

        if (this.newSegment) {
            this.newSegment = false;
        }
        // restoredPoint and the altitude reference are updated last, so every step above compares
        // against the previous fix.
        this.restoredPoint = point;
        this.lastSpeed = verticalSpeed;
    }

    /**
     * Stores one heart-rate sample at the time since the start and at the latest fix's distance (0
     * before any fix), then writes the summary.
     */
    public synchronized void setHeartRate(final int avgHr, final long timestamp) {
        if (this.state != STATE_RECORDING) {
            return;
        }
        final WorkoutSummary session = this.getSession();
        final long dur = timestamp - session.startTime;
        final TrackPoint restoredPoint = this.restoredPoint;
        double dist = 0.0;
        if (restoredPoint != null) {
            dist = restoredPoint.distance;
        }
        final WorkoutSegment segment = new WorkoutSegment();
        // -1 marks a segment that has no row id yet.
        segment.segmentId = -1L;
        segment.workoutId = this.getSession().id;
        segment.heartRate = avgHr;
        segment.duration = dur;
        segment.distance = dist;
        segment.segment = session.segments;
        // Later samples keep min and max and a running mean over hr samples: evrHr 120 over 2
        // samples and a sample of 126 give (240 + 126) / 3 = 122.
        if (this.firstPoint) {
            session.minHr = avgHr;
            session.maxHr = avgHr;
            session.evrHr = avgHr;
            this.firstPoint = false;
        } else {
            if (session.minHr > avgHr) {
                session.minHr = avgHr;
            }
            if (session.maxHr < avgHr) {
                session.maxHr = avgHr;
            }
            session.evrHr = (session.evrHr * session.hr + avgHr) / (session.hr + 1.0);
        }
        try {
            // Same buffering as waypoints, using samples and total.
            if (this.batching) {
                final SampleBuffer buf = this.laps;
                buf.samples[buf.total] = segment;
                if (++buf.total >= BATCH_SIZE) {
                    try {
                        this.store.bulkInsertSegments(buf.samples, buf.total);
                    } finally {
                        buf.total = 0;
                    }
                }
            } else {
                Uri uri = MatDbProvider.SEGMENTS_URI;
                ContentValues values = MatDbProviderUtils.segmentValues(segment);
                this.store.mResolver.insert(uri, values);
            }
        } catch (SQLiteException e) {
        }
        // hr is raised after the mean so the next sample weighs every earlier one equally.
        ++session.hr;
        this.refresh();
    }

    /**
     * Ends the session from STATE_RECORDING or STATE_PAUSED; in STATE_STOPPED it does nothing.
     */
    public synchronized void stop(long timestamp) {
        if (this.state == STATE_RECORDING) {
            this.state = STATE_STOPPED;
            this.reason = 4;
            final WorkoutSummary activity = this.getSession();
            activity.updateTimeStats(timestamp);
            activity.endTime = timestamp;
            if (this.lastPoint != null) {
                // When the last fix is older than the stop time, a closing fix is added there:
                // with start 1000, stop 61000 and last timeRelative 50000, 50000 < 60000 adds it
                // at speed 0 with point type 4, and fromAltimeter true keeps its altitude as is.
                long tsMs = this.lastPoint.timeRelative;
                long endMs = timestamp - activity.startTime;
                if (tsMs < endMs) {
                    int type = this.reason;
                    this.reason = 0;
                    this.addPoint(this.lastPoint.latitude, this.lastPoint.longitude, this.lastPoint.altitude, timestamp, timestamp, 0.0, this.lastPoint.accuracy, this.lastPoint.bearing, this.lastPoint.altitude, true, type);
                }
            }
            // Writes what is left in the buffer so no buffered rows are kept after the session
            // ends.
            if (this.batching) {
                final SampleBuffer buf = this.laps;
                if (buf.current > 0) {
                    this.store.bulkInsertWaypoints(buf.points, buf.current);
                    buf.current = 0;
                }
                if (buf.total > 0) {
                    this.store.bulkInsertSegments(buf.samples, buf.total);
                    buf.total = 0;
                }
            }
            // Status 3 marks a finished workout; refresh then writes the final summary.
            activity.status = 3;
            this.refresh();
        } else if (this.state == STATE_PAUSED) {
            this.state = STATE_STOPPED;
            if (this.batching) {
                final SampleBuffer buf = this.laps;
                if (buf.current > 0) {
                    this.store.bulkInsertWaypoints(buf.points, buf.current);
                    buf.current = 0;
                }
                if (buf.total > 0) {
                    this.store.bulkInsertSegments(buf.samples, buf.total);
                    buf.total = 0;
                }
            }
            this.getSession().status = 3;
            this.refresh();
        }
    }

    /**
     * Synchronized so callers on other threads read the summary under the recorder's lock.
     */
    public synchronized WorkoutSummary getSession() {
        return this.summary;
    }

    public WorkoutSummary getSummary() {
        return getSession();
    }

    public WorkoutSummary getWorkout() {
        return getSession();
    }

    /**
     * Writes this recorder's summary through the store after each heart-rate sample and at stop; a
     * SQLiteException is dropped.
     */
    public final void refresh() {
        try {
            this.store.updateWorkoutHolder(this);
        } catch (SQLiteException ex) {
        }
    }

    @Override
    public String toString() {
        final WorkoutSummary session = this.getSession();
        final String sep = System.getProperty("line.separator");
        // One key=value per line, separated by the platform line separator.
        return "starttime=" + session.startTime + sep
                + "mTotdist=" + session.totDist + sep
                + "mId=" + session.id + sep
                + "mEndtime=" + session.endTime + sep
                + "mSegmentsDuration=" + session.segmentsDuration + sep
                + "mActSegmentStarttime=" + session.aktSegmentStartTime + sep
                + "mLastSegmentDuration=" + session.lastSegmentDuration + sep
                + "mSegments=" + session.segments;
    }
}
