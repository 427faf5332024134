package app.broadcast;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;

import app.backup.JobTwoListener;

import com.mivatec.services.FileBackupRestoreWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts backup/restore task 2 unless any entry returned by future is RUNNING or ENQUEUED.
 * BackupRestoreJobOne follows the same flow with task 1.
 */
public final class BackupRestoreJobTwo implements Runnable {
    public final w5.a_2 future;
    public final FileBackupRestoreWorker.ProgressListener restoreCallback;
    public final Uri uri;
    public final Context context;

    public BackupRestoreJobTwo(w5.a_2 future, JobTwoListener restoreCallback, Uri uri, Context context) {
        super();
        this.future = future;
        this.restoreCallback = restoreCallback;
        this.uri = uri;
        this.context = context;
    }

    @Override
    public final void run() {
        // This stays false when future.get() throws, so a failed lookup still leads to enqueueing.
        boolean isRunning = false;

        try {
            List<u1.n_2> infos = (List<u1.n_2>) future.get();
            for (u1.n_2 info : infos) {
                u1.n_2.a_2 state = info.b;
                if (state == u1.n_2.a_2.RUNNING
                        || state == u1.n_2.a_2.ENQUEUED) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FileBackupRestoreWorker.ProgressListener callback = restoreCallback;
        if (callback != null) {
            // The callback receives task 2 and the running flag before any enqueue happens.
            callback.onProgress(2, isRunning);
        }

        // Only enqueue a new job when none is already queued or running.
        if (!isRunning) {
            u1.q_2.a_2<u1.k_2.a_2, u1.k_2> builder =
                    new u1.k_2.a_2(FileBackupRestoreWorker.class);

            Map<String, Object> map = new HashMap<>();
            // Task 2 is what tells this job apart from BackupRestoreJobOne, which sends 1. The uri
            // must be non-null here.
            map.put("task", 2);
            map.put("uri", uri.toString());
            Data data = new Data(map);
            Data.c(data);

            u1.k_2 workRequest = builder
                    .f(data).a("BackupRestoreWork")
                    .b();
            v1.j_2.f(context)
                    .b("ChainedQueue", u1.d_2.KEEP, workRequest);
        }
    }
}
