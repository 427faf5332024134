package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for play-services-drive: local storage is always in sync. */
public class DriveClient {
    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
