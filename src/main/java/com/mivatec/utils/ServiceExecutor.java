package com.mivatec.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread shared by the services' setup tasks, which so run one at a time. */
public final class ServiceExecutor {
    private static ExecutorService instance;

    private ServiceExecutor() {
    }

    public static synchronized Executor getInstance() {
        if (instance == null) {
            instance = Executors.newSingleThreadExecutor();
        }
        return instance;
    }
}
