package com.sport2track.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Debug memory of named tracks: the GPS filter records the fixes before and after each filter
 * stage, so that the stages can be compared afterwards.
 */
public final class WorkoutMemory {
    private static WorkoutMemory instance;

    private final Map<String, Track> tracks = new HashMap<>();

    public static synchronized WorkoutMemory logWorkout() {
        if (instance == null) {
            instance = new WorkoutMemory();
        }
        return instance;
    }

    public synchronized Track get(String name) {
        Track t = tracks.get(name);
        if (t == null) {
            t = new Track();
            tracks.put(name, t);
        }
        return t;
    }

    public static final class Track {
        /** latitude, longitude, altitude, time, elapsed realtime, speed, accuracy, bearing, elevation */
        public final List<double[]> wayPoints = new ArrayList<>();

        public synchronized void addWayPoint(double latitude, double longitude, double altitude, long time,
                long elapsedRealtime, double speed, double accuracy, double bearing, double elevation) {
            wayPoints.add(new double[]{latitude, longitude, altitude, time, elapsedRealtime, speed, accuracy,
                    bearing, elevation});
        }
    }
}
