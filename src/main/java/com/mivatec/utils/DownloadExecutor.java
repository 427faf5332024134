package com.mivatec.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A few background threads shared by the map tile downloads, so several tiles load at once. */
public final class DownloadExecutor {
    private static ExecutorService instance;

    private DownloadExecutor() {
    }

    public static synchronized Executor getInstance() {
        if (instance == null) {
            instance = Executors.newFixedThreadPool(4);
        }
        return instance;
    }
}
