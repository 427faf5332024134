package workout;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import androidx.activity.c0_2;

import com.jalsarix.db.MatDbProvider;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackPoint;
import app.workout.model.UserProfile;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

public final class KalmanFilter {
    public WorkoutSummary session;
    public String tag;
    public MatDbProviderUtils store;

    public float sensorRate;
    public boolean firstSample;
    public double elevationOffset;

    public boolean recording;
    public boolean batching;
    public double lastSpeed;
    public double lastSegmentDist;
    public long lastSegmentTime;
    public int state;
    public boolean paused;
    public int pendingType;
    public TrackPoint lastPoint;
    public TrackPoint prevPoint;
    public int appVersionCode;

    private static final int STATE_STOPPED = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PAUSED = 2;

    private static final int BATCH_SIZE = 1024;

    /**
     * These are reusable write buffers for batching mode. Counts are reset after each bulk insert,
     * and the array slots are overwritten rather than cleared.
     */
    public static final class SampleBuffer {
        public final TrackPoint[] points = new TrackPoint[BATCH_SIZE];
        public int pointCount = 0;
        public final WorkoutSegment[] samples = new WorkoutSegment[BATCH_SIZE];
        public int sampleCount = 0;
    }
    public final SampleBuffer buffer;

    public KalmanFilter(Context paramContext) {
        this.firstSample = true;
        this.batching = false;
        this.state = STATE_STOPPED;
        this.paused = false;
        this.lastPoint = null;
        this.prevPoint = null;
        this.buffer = new SampleBuffer();
        this.pendingType = 0;
        init(paramContext, null);
    }

    /**
     * paramString becomes tag, while the one-argument constructor leaves tag null.
     */
    public KalmanFilter(Context paramContext, String paramString) {
        this.firstSample = true;
        this.batching = false;
        this.state = STATE_STOPPED;
        this.paused = false;
        this.lastPoint = null;
        this.prevPoint = null;
        this.buffer = new SampleBuffer();
        this.pendingType = 0;
        init(paramContext, paramString);
    }

    public final void init(final Context context, final String paramString) {
        this.session = new WorkoutSummary();
        this.store = new MatDbProviderUtils(context);
        final UserProfile userProfile = new UserProfile(context);
        userProfile.getAge();
        userProfile.getSizeMeters();
        this.sensorRate = userProfile.getWeight();
        userProfile.getGender();
        try {
            // If the package lookup fails, appVersionCode stays 0.
            this.appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.tag = paramString;
    }

    /**
     * Adds one fix to the session and stores it. While recording is true, the fix opens a segment:
     * it gets no speed, gradient, climb or timed share, and the flag is cleared at the end.
     * Otherwise prevPoint must already be set, because its time, altitude and distance are read.
     */
    public final void recordPoint(double latitude, double longitude, double rawAltitude, long timestamp, long relativeTimestamp, double speed,
                                  double accuracy, double bearing, Double gpsAltitude, boolean fromAltimeter, int pointType) {
        TrackPoint point = new TrackPoint();
        WorkoutSummary summary;
        point.pointId = (summary = this.getSession()).id;
        point.accuracy = accuracy;
        point.bearing = bearing;
        point.latitude = latitude;
        point.longitude = longitude;
        point.altitude = rawAltitude;
        point.gpsAltitude = rawAltitude;
        point.segment = summary.segments;
        point.gpsTime = timestamp;
        point.type = pointType;
        final double baroAltitude;
        // A locked external altitude wins. A plain GPS fix has elevationOffset subtracted and
        // drops the lock, so later fixes use the offset until altitudeLocked is set again.
        if (gpsAltitude != null && summary.altitudeLocked) {
            baroAltitude = gpsAltitude;
            summary.altitudeState = 2;
        } else if (fromAltimeter) {
            baroAltitude = rawAltitude;
        } else {
            baroAltitude = rawAltitude - this.elevationOffset;
            point.hasWebAltitude = false;
            summary.altitudeLocked = false;
            summary.altitudeState = 0;
        }
        point.altitude = baroAltitude;
        this.lastPoint = point;
        long timeDelta = 0L;
        double altitudeChange = 0.0;
        double horizontalDist = 0.0;
        double segmentDist = 0.0;
        double verticalSpeed;
        TrackPoint refPoint;
        if (this.recording) {
            if (this.getSession().pointCount == 0) {
                point.distance = 0.0;
                point.timeRelative = relativeTimestamp - summary.startTime;
                point.speed = 0.0;
            } else {
                // Distance across a segment gap still goes into totalDistance and totalHorizontal
                // below, but not into distance or the uphill, downhill and flat splits.
                refPoint = this.prevPoint;
                horizontalDist = TrackPoint.distanceBetweenPoints(point, refPoint);
                segmentDist = Math.sqrt((Math.pow(horizontalDist, 2.0) + Math.pow(point.altitude - refPoint.altitude, 2.0)));
                point.distance = refPoint.distance + segmentDist;
                point.timeRelative = relativeTimestamp - summary.startTime;
                point.speed = 0.0;
            }
            // Opening a segment restarts the 3 m altitude reference at this fix.
            verticalSpeed = baroAltitude;
        } else {
            refPoint = this.prevPoint;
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
        if (this.recording) {
            // Resetting the base here keeps the altitude jump across a gap out of totalAscent and
            // totalDescent.
            summary.lastAltitude = baroAltitude;
            gradientType = 0;
        } else {
            // Ascent and descent count only once the change from lastAltitude reaches the
            // threshold, and lastAltitude moves only then, so small jitter adds nothing. With
            // threshold 5 and lastAltitude 100, a fix at 103 adds nothing, while a fix at 106 adds
            // 6 and becomes the new base. A negative threshold turns counting off.
            double climb = baroAltitude - summary.lastAltitude;
            int threshold = summary.altitudeThreshold;
            if (threshold >= 0 && climb >= threshold) {
                summary.totalAscent += Math.abs(climb);
                summary.lastAltitude = baroAltitude;
            } else if (threshold >= 0 && climb <= -threshold) {
                summary.totalDescent += Math.abs(climb);
                summary.lastAltitude = baroAltitude;
            }
            if (horizontalDist > 0.0) {
                // A slope beyond 0.1 either way counts as climbing or descending. For example, 12
                // m up over 100 m gives 0.12, which is uphill. With no horizontal move, only the
                // sign of the altitude change decides.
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

        if (this.recording) {
            if (this.getSession().pointCount == 0) {
                summary.totalDistance = 0.0;
                summary.totalHorizontal = 0.0;
                summary.flatDistance = 0.0;
                summary.uphillDistance = 0.0;
                summary.downhillDistance = 0.0;
                summary.distance = 0.0;
            } else {
                summary.totalDistance += segmentDist;
                summary.totalHorizontal += horizontalDist;
            }
        } else {
            summary.totalDistance += segmentDist;
            summary.totalHorizontal += horizontalDist;
            switch (gradientType) {
                case 0:
                    summary.flatDistance += horizontalDist;
                    break;
                case 1:
                    summary.uphillDistance += horizontalDist;
                    break;
                case 2:
                    summary.downhillDistance += horizontalDist;
                    break;
            }
            summary.distance += segmentDist;
        }

        // Only non-opening fixes add their time delta to the uphill, downhill or flat time. An
        // opening fix just moves endTime and the elapsed time.
        if (this.recording) {
            if (this.getSession().pointCount == 0) {
                summary.endTime = relativeTimestamp;
                summary.elapsedTime = relativeTimestamp - summary.startTime;
                summary.updateTimeStats(relativeTimestamp);
                summary.uphillTime = 0;
                summary.downhillTime = 0;
                summary.flatTime = 0;
            } else {
                summary.endTime = relativeTimestamp;
                summary.elapsedTime = relativeTimestamp - summary.startTime;
                summary.updateTimeStats(relativeTimestamp);
            }
        } else {
            summary.endTime = relativeTimestamp;
            summary.elapsedTime = relativeTimestamp - summary.startTime;
            summary.updateTimeStats(relativeTimestamp);
            switch (gradientType) {
                case 1:
                    summary.uphillTime += timeDelta;
                    break;
                case 2:
                    summary.downhillTime += timeDelta;
                    break;
                case 0:
                    summary.flatTime += timeDelta;
                    break;
            }
        }

        if (this.recording) {
            if (this.getSession().pointCount == 0) {
                summary.minAltitude = baroAltitude;
                summary.maxAltitude = baroAltitude;
                summary.startAltitude = baroAltitude;
                summary.currentAltitude = baroAltitude;
                summary.avgAltitude = baroAltitude;
                summary.ascentAccum = 0.0;
                summary.descentAccum = 0.0;
            } else {
                if (summary.maxAltitude < baroAltitude) {
                    summary.maxAltitude = baroAltitude;
                }
                if (summary.minAltitude > baroAltitude) {
                    summary.minAltitude = baroAltitude;
                }
                // This running mean relies on pointCount still holding the count before this fix,
                // since it is incremented only after storing. A mean of 100 over 4 fixes plus a
                // new 110 gives (400 + 110) / 5 = 102.
                summary.avgAltitude = (summary.avgAltitude * summary.pointCount + baroAltitude) / (summary.pointCount + 1.0);
                summary.currentAltitude = baroAltitude;
            }
        } else {
            if (summary.maxAltitude < baroAltitude) {
                summary.maxAltitude = baroAltitude;
            }
            if (summary.minAltitude > baroAltitude) {
                summary.minAltitude = baroAltitude;
            }
            summary.avgAltitude = (summary.avgAltitude * summary.pointCount + baroAltitude) / (summary.pointCount + 1.0);
            summary.currentAltitude = baroAltitude;
            if (altitudeChange > 0.0) {
                summary.ascentAccum += altitudeChange;
            } else if (altitudeChange < 0.0) {
                summary.descentAccum += -altitudeChange;
            }
        }

        if (this.recording) {
            if (this.getSession().pointCount == 0) {
                summary.maxSpeed = 0.0;
                summary.averageSpeed = 0.0;
                summary.ascentRate = 0.0;
                summary.descentRate = 0.0;
            }
        } else {
            if (summary.maxSpeed < point.speed) {
                summary.maxSpeed = point.speed;
            }
            // Max speed is also checked over windows of more than 250 distance units of moving
            // time. For example, 300 over 60000 ms gives 5 per second. Windows of 1 s or less are
            // skipped, yet the window start still moves on.
            final double dist = (summary.distance - this.lastSegmentDist);
            if (dist > 250.0) {
                final long duration = summary.movingTime - this.lastSegmentTime;
                if (duration > 1000L) {
                    final double spdKmh = dist / duration * 1000.0;
                    if (summary.maxSpeed < spdKmh) {
                        summary.maxSpeed = spdKmh;
                    }
                }
                this.lastSegmentDist = summary.distance;
                this.lastSegmentTime = summary.movingTime;
            }
            // on short distances the average may not exceed the maximum speed
            final double avg = (summary.movingTime > 0L) ? (summary.distance / summary.movingTime * 1000.0) : 0.0;
            summary.averageSpeed = ((avg > summary.maxSpeed && summary.distance < 250.0) ? summary.maxSpeed : avg);
            // Climb and descent rates combine the horizontal split with the accumulated height
            // change. They are refreshed only on fixes of that gradient type. For example, 400
            // uphill and 300 ascent over 100000 ms gives 500 / 100 = 5 per second.
            switch (gradientType) {
                case 1: {
                    final double sqrt = Math.sqrt(Math.pow(summary.uphillDistance, 2.0) + Math.pow(summary.ascentAccum, 2.0));
                    if (summary.uphillTime > 0L) {
                        summary.ascentRate = sqrt / summary.uphillTime * 1000.0;
                    }
                    break;
                }
                case 2: {
                    final double sqrt2 = Math.sqrt(Math.pow(summary.downhillDistance, 2.0) + Math.pow(summary.descentAccum, 2.0));
                    if (summary.downhillTime > 0L) {
                        summary.descentRate = sqrt2 / summary.downhillTime * 1000.0;
                    }
                    break;
                }
            }
        }

        if (this.recording) {
            if (this.getSession().pointCount == 0) {
                summary.startLatitude = point.latitude;
                summary.startLongitude = point.longitude;
                summary.minLatitude = point.latitude;
                summary.maxLatitude = point.latitude;
                summary.minLongitude = point.longitude;
                summary.maxLongitude = point.longitude;
                summary.endLatitude = point.latitude;
                summary.endLongitude = point.longitude;
            } else {
                if (summary.minLatitude > point.latitude) {
                    summary.minLatitude = point.latitude;
                }
                if (summary.maxLatitude < point.latitude) {
                    summary.maxLatitude = point.latitude;
                }
                if (summary.minLongitude > point.longitude) {
                    summary.minLongitude = point.longitude;
                }
                if (summary.maxLongitude < point.longitude) {
                    summary.maxLongitude = point.longitude;
                }
                summary.endLatitude = point.latitude;
                summary.endLongitude = point.longitude;
            }
        } else {
            if (summary.minLatitude > point.latitude) {
                summary.minLatitude = point.latitude;
            }
            if (summary.maxLatitude < point.latitude) {
                summary.maxLatitude = point.latitude;
            }
            if (summary.minLongitude > point.longitude) {
                summary.minLongitude = point.longitude;
            }
            if (summary.maxLongitude < point.longitude) {
                summary.maxLongitude = point.longitude;
            }
            summary.endLatitude = point.latitude;
            summary.endLongitude = point.longitude;
        }

        // sensorRate holds the profile weight set in init. The cast truncates the result to int.
        summary.setCalories((int) c0_2.F(this.getSession(), sensorRate));
        try {
            // In batching mode fixes collect in the buffer and are written in one bulk insert at
            // BATCH_SIZE, and stop() writes out the rest. A failed insert is dropped, but the fix
            // still counts in pointCount.
            if (this.batching) {
                final SampleBuffer buf = this.buffer;
                buf.points[buf.pointCount] = point;
                if (++buf.pointCount >= BATCH_SIZE) {
                    this.store.bulkInsertWaypoints(buf.points, buf.pointCount);
                    buf.pointCount = 0;
                }
            } else {
                Uri uri = MatDbProvider.WAYPOINTS_URI;
                ContentValues values = MatDbProviderUtils.toWaypointValues(point);
                this.store.resolver.insert(uri, values);
            }
        } catch (SQLiteException e) {
        }
        ++summary.pointCount;

        if (this.recording) {
            this.recording = false;
        }
        // prevPoint and the altitude reference are updated last, so every step above compares
        // against the previous fix.
        this.prevPoint = point;
        this.lastSpeed = verticalSpeed;
    }

    /**
     * Stores one heart-rate sample, only while state is STATE_RECORDING. Its distance is the
     * cumulative distance of the latest fix, or 0 before any fix. The session is persisted after
     * every sample.
     */
    public synchronized void recordSample(final int avgHr, final long timestamp) {
        if (this.state != STATE_RECORDING) {
            return;
        }
        final WorkoutSummary session = this.getSession();
        final long dur = timestamp - session.startTime;
        final TrackPoint prevPoint = this.prevPoint;
        double dist = 0.0;
        if (prevPoint != null) {
            dist = prevPoint.distance;
        }
        final WorkoutSegment segment = new WorkoutSegment();
        segment.workoutId = -1L;
        segment.segmentId = this.getSession().id;
        segment.heartRate = avgHr;
        segment.duration = dur;
        segment.distance = dist;
        segment.segment = session.segments;
        // The first sample seeds min, max and mean. Later ones update the running mean using
        // sampleCount from before its increment.
        if (this.firstSample) {
            session.minHeartRate = avgHr;
            session.maxHeartRate = avgHr;
            session.avgHeartRate = avgHr;
            this.firstSample = false;
        } else {
            if (session.minHeartRate > avgHr) {
                session.minHeartRate = avgHr;
            }
            if (session.maxHeartRate < avgHr) {
                session.maxHeartRate = avgHr;
            }
            session.avgHeartRate = (session.avgHeartRate * session.sampleCount + avgHr) / (session.sampleCount + 1.0);
        }
        try {
            if (this.batching) {
                final SampleBuffer buf = this.buffer;
                buf.samples[buf.sampleCount] = segment;
                if (++buf.sampleCount >= BATCH_SIZE) {
                    this.store.bulkInsertSegments(buf.samples, buf.sampleCount);
                    buf.sampleCount = 0;
                }
            } else {
                Uri uri = MatDbProvider.SEGMENTS_URI;
                ContentValues values = MatDbProviderUtils.toSegmentValues(segment);
                this.store.resolver.insert(uri, values);
            }
        } catch (SQLiteException e) {
        }
        ++session.sampleCount;
        this.persist();
    }

    /**
     * Ends a recording or paused session and leaves any other state alone. Only the recording path
     * adds a closing fix.
     */
    public synchronized void stop(long timestamp) {
        if (this.state == STATE_RECORDING) {
            this.state = STATE_STOPPED;
            // Type 4 is consumed by the closing fix below. It stays pending when no closing fix is
            // written.
            this.pendingType = 4;
            final WorkoutSummary activity = this.getSession();
            activity.updateTimeStats(timestamp);
            activity.endTime = timestamp;
            if (this.lastPoint != null) {
                long tsMs = this.lastPoint.timeRelative;
                long endMs = timestamp - activity.startTime;
                // The closing fix repeats the last position at the stop time, and only if the last
                // fix is older. Its altitude was already corrected, so it is passed with the
                // altimeter flag to keep elevationOffset from being subtracted twice. Its speed is
                // 0.
                if (tsMs < endMs) {
                    int type = this.pendingType;
                    this.pendingType = 0;
                    this.recordPoint(this.lastPoint.latitude, this.lastPoint.longitude, this.lastPoint.altitude, timestamp, timestamp, 0.0, this.lastPoint.accuracy, this.lastPoint.bearing, this.lastPoint.altitude, true, type);
                }
            }
            // Flushing after the closing fix makes sure that fix reaches the store along with the
            // rest of the batch.
            if (this.batching) {
                final SampleBuffer buf = this.buffer;
                if (buf.pointCount > 0) {
                    this.store.bulkInsertWaypoints(buf.points, buf.pointCount);
                    buf.pointCount = 0;
                }
                if (buf.sampleCount > 0) {
                    this.store.bulkInsertSegments(buf.samples, buf.sampleCount);
                    buf.sampleCount = 0;
                }
            }
            activity.status = 3;
            this.persist();
        } else if (this.state == STATE_PAUSED) {
            this.state = STATE_STOPPED;
            if (this.batching) {
                final SampleBuffer buf2 = this.buffer;
                if (buf2.pointCount > 0) {
                    this.store.bulkInsertWaypoints(buf2.points, buf2.pointCount);
                    buf2.pointCount = 0;
                }
                if (buf2.sampleCount > 0) {
                    this.store.bulkInsertSegments(buf2.samples, buf2.sampleCount);
                    buf2.sampleCount = 0;
                }
            }
            final WorkoutSummary session3 = this.getSession();
            session3.status = 3;
            this.persist();
        }
    }

    public synchronized WorkoutSummary getSession() {
        return this.session;
    }

    /**
     * Write failures are ignored, and the in-memory summary is kept as it is.
     */
    public final void persist() {
        try {
            this.store.updateWorkoutHolder(this);
        } catch (SQLiteException ex) {
        }
    }

    @Override
    public String toString() {
        final WorkoutSummary session = this.getSession();
        final String sep = System.getProperty("line.separator");
        return "starttime=" + session.startTime + sep
                + "mTotdist=" + session.totalDistance + sep
                + "mId=" + session.id + sep
                + "mEndtime=" + session.endTime + sep
                + "mSegmentsDuration=" + session.movingTime + sep
                + "mActSegmentStarttime=" + session.activeSegmentStart + sep
                + "mLastSegmentDuration=" + session.lastSegmentDuration + sep
                + "mSegments=" + session.segments;
    }
}
