package app.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.List;

/**
 * WorkManager for the test's application, kept in memory: work the program enqueues waits until
 * the test starts it, as work-testing's TestDriver starts work whose constraints are met.
 */
public final class EnqueuedWork {

    public static void inMemory(Context context) {
        SynchronousExecutor sync = new SynchronousExecutor();
        Configuration configuration = new Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    public static void drop() {
        WorkManagerImpl.setDelegate(null);
    }

    /** Runs each enqueued request of the worker class, waiting up to 5 s for one to be enqueued; returns how many ran. */
    public static int run(Context context, Class<?> worker) throws Exception {
        int ran = 0;
        for (int i = 0; i < 250 && ran == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag(worker.getName()).get();
            for (WorkInfo info : work) {
                if (info.getState() == WorkInfo.State.ENQUEUED) {
                    WorkManagerImpl.getInstance(context).startWork(info.getId().toString());
                    ran++;
                }
            }
            if (ran == 0) {
                Thread.sleep(20);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }
}
