package com.mivatec.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The executor the workout restore tasks run on: one background thread, so restores never run
 * side by side.
 */
public final class RestoreWorkoutExecutor {

    private static Executor instance;

    public static synchronized Executor getInstance() {
        if (instance == null) {
            instance = Executors.newSingleThreadExecutor();
        }
        return instance;
    }
}
