package com.sport2track.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Debug memory of named value series that the GPS filter and auto-pause classes record while a
 * workout runs: each series keeps its points (time since start, value) in order.
 */
public final class SeriesMemory {
    private static SeriesMemory instance;

    private final Map<String, Series> series = new HashMap<>();
    private long starttime = System.currentTimeMillis();

    public static synchronized SeriesMemory logSeries() {
        if (instance == null) {
            instance = new SeriesMemory();
        }
        return instance;
    }

    public synchronized Series get(String name) {
        Series s = series.get(name);
        if (s == null) {
            s = new Series();
            series.put(name, s);
        }
        return s;
    }

    public long getStarttime() {
        return starttime;
    }

    public static final class Series {
        public final List<double[]> points = new ArrayList<>();

        public synchronized void addPoint(double time, double value) {
            points.add(new double[]{time, value});
        }
    }
}
