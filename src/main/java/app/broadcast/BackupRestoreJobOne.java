package app.broadcast;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;

import app.backup.JobOneHost;

import com.mivatec.services.FileBackupRestoreWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts backup/restore task 1 unless any entry returned by future is RUNNING or ENQUEUED.
 * BackupRestoreJobTwo follows the same flow with task 2.
 */
public final class BackupRestoreJobOne implements Runnable {
    public final w5.a_2 future;
    public final FileBackupRestoreWorker.ProgressListener restoreCallback;
    public final Uri uri;
    public final Context context;

    public BackupRestoreJobOne(w5.a_2 future, JobOneHost.Listener restoreCallback, Uri uri, Context context) {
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
            List<u1.n_2> workInfos = (List<u1.n_2>) future.get();
            for (u1.n_2 workInfo : workInfos) {
                u1.n_2.a_2 workState = workInfo.b;
                if (workState == u1.n_2.a_2.RUNNING
                        || workState == u1.n_2.a_2.ENQUEUED) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FileBackupRestoreWorker.ProgressListener callback = restoreCallback;
        if (callback != null) {
            // The callback receives task 1 and the running flag before any enqueue happens.
            callback.onProgress(1, isRunning);
        }

        // Only enqueue a new job when none is already queued or running.
        if (!isRunning) {
            u1.q_2.a_2<u1.k_2.a_2, u1.k_2> builder =
                    new u1.k_2.a_2(FileBackupRestoreWorker.class);

            Map<String, Object> map = new HashMap<>();
            // Task 1 is what tells this job apart from BackupRestoreJobTwo, which sends 2. The uri
            // must be non-null here.
            map.put("task", 1);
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
