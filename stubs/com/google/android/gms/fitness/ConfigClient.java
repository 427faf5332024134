package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for play-services-fitness: disableFit drops the locally stored sessions. */
public class ConfigClient {
    public final Context context;

    public ConfigClient(Context context) {
        this.context = context;
    }

    /**
     * Always succeeds here; the library's task can fail.
     */
    public Task<Void> disableFit() {
        SessionsClient.store(context).delete();
        return Tasks.forResult(null);
    }
}
