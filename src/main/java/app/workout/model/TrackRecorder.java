package app.workout.model;

import android.content.Context;

/**
 * Holds one workout while it is recorded, edited or loaded: its summary (the workout row's
 * header), the recording state and the store it is saved through.
 */
public class TrackRecorder {
    public final Context context;
    public final MatDbProviderUtils store;
    public final WorkoutSummary summary = new WorkoutSummary();
    /** 1 while recording, 2 while paused. */
    public int state;

    /**
     * Why the next point is written: 1 start, 2 manual pause, 3 manual resume, 5 automatic pause,
     * 6 automatic resume, 0 none. It goes into the point's type and is cleared by the caller.
     */
    public int reason;
    public boolean stopped;
    /** A new segment starts with the next point, which then adds no distance. */
    public boolean newSegment;
    /** The next fix is first written at the segment's start time. */
    public boolean segmentStarted;
    public boolean firstPoint;
    public TrackPoint lastPoint;
    public TrackPoint restoredPoint;
    public String titlePrefix;
    /** Mean difference between the elevation model and the GPS altitude, added to GPS altitudes. */
    public double elevationOffset;
    public long durationOffset;
    public double distanceOffset;
    /** Speed of the latest filtered fix. */
    public double currentSpeed;
    public final Laps laps = new Laps();
    private int heartRateSamples;

    public static final class Laps {
        public int current;
        public int total;
    }

    /**
     * Stores one point of the running segment and adds its distance, moving time, climb and
     * descent to the summary. dem, when known, is the elevation model's altitude.
     */
    public void addPoint(double latitude, double longitude, double altitude, long time, long elapsed, double speed,
                         double heartRate, double cadence, Double dem, boolean pauseMark, int pointReason) {
        TrackPoint point = new TrackPoint();
        point.routeId = summary.id;
        point.latitude = latitude;
        point.longitude = longitude;
        point.gpsAltitude = altitude;
        point.altitude = dem != null ? dem : altitude + elevationOffset;
        point.hasWebAltitude = dem != null;
        point.gpsTime = time;
        point.duration = elapsed - summary.startTime;
        point.timeRelative = point.duration;
        point.speed = speed;
        point.segment = summary.segments;
        point.type = pointReason;

        TrackPoint last = lastPoint;
        if (firstPoint) {
            summary.startLat = summary.minLat = summary.maxLat = latitude;
            summary.startLon = summary.minLon = summary.maxLon = longitude;
            summary.startEle = summary.minEle = summary.maxEle = point.altitude;
        }
        if (last != null && !newSegment) {
            double distance = TrackPoint.haversineDistance(last.latitude, last.longitude, latitude, longitude);
            summary.totDist += distance;
            summary.distSegments += distance;
            summary.segmentsDuration += Math.max(0L, point.duration - last.duration);
            double climb = point.altitude - last.altitude;
            if (climb > 0.0) {
                summary.totEleClimbing += climb;
            } else {
                summary.totEleDescent -= climb;
            }
        }
        summary.minLat = Math.min(summary.minLat, latitude);
        summary.maxLat = Math.max(summary.maxLat, latitude);
        summary.minLon = Math.min(summary.minLon, longitude);
        summary.maxLon = Math.max(summary.maxLon, longitude);
        summary.minEle = Math.min(summary.minEle, point.altitude);
        summary.maxEle = Math.max(summary.maxEle, point.altitude);
        summary.maxV = Math.max(summary.maxV, speed);
        summary.endLat = latitude;
        summary.endLon = longitude;
        summary.endEle = point.altitude;
        point.distance = summary.totDist;
        if (summary.segmentsDuration > 0L) {
            summary.evrV = summary.distSegments * 1000.0 / summary.segmentsDuration;
        }
        summary.gps = 1;

        store.bulkInsertWaypoints(new TrackPoint[]{point}, 1);
        lastPoint = point;
        firstPoint = false;
        newSegment = false;
    }

    /** Adds one heart-rate reading to the summary's minimum, maximum and mean. */
    public void setHeartRate(int heartRate, long time) {
        heartRateSamples++;
        summary.hr = 1;
        summary.minHr = heartRateSamples == 1 ? heartRate : Math.min(summary.minHr, heartRate);
        summary.maxHr = Math.max(summary.maxHr, heartRate);
        summary.evrHr += (heartRate - summary.evrHr) / heartRateSamples;
    }

    /** Ends the recording at time and stores the finished summary (status 1). */
    public void stop(long time) {
        synchronized (this) {
            if (state == 0) {
                return;
            }
            state = 0;
            stopped = true;
            summary.endTime = time;
            summary.overallDuration = time - summary.startTime;
            summary.status = 1;
            refresh();
        }
    }

    public TrackRecorder(Context context) {
        this.context = context;
        this.store = new MatDbProviderUtils(context);
    }

    public WorkoutSummary getSummary() {
        return summary;
    }

    public WorkoutSummary getSession() {
        return summary;
    }

    public WorkoutSummary getWorkout() {
        return summary;
    }

    /** Writes the summary back to its stored row. */
    public void refresh() {
        if (summary.id >= 0) {
            store.updateWorkoutHolder(this);
        }
    }
}
