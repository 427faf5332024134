package app.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.Processor;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.Collections;
import java.util.List;

/**
 * WorkManager for the test's application, kept in memory. A request starts as soon as it is
 * enqueued, as on a device whose network meets every constraint; delayed and periodic ones wait.
 */
public final class EnqueuedWork implements Scheduler {
    private final Context context;

    private EnqueuedWork(Context context) {
        this.context = context;
    }

    public static void inMemory(Context context) {
        SynchronousExecutor sync = new SynchronousExecutor();
        Configuration configuration = new Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build();
        WorkManagerTaskExecutor tasks = new WorkManagerTaskExecutor(sync);
        WorkDatabase database = WorkDatabase.create(context, sync, true);
        List<Scheduler> schedulers = Collections.singletonList(new EnqueuedWork(context));
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, tasks, database, schedulers,
                new Processor(context, configuration, tasks, database, schedulers)));
    }

    public static void drop() {
        WorkManagerImpl.setDelegate(null);
    }

    /** Waits up to 15 s until at least that many requests of the worker class have run to success; returns how many have. */
    public static int ran(Context context, Class<?> worker, int atLeast) throws Exception {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int ran = 0;
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(worker.getName()).get()) {
                ran += info.getState() == WorkInfo.State.SUCCEEDED ? 1 : 0;
            }
            if (ran >= atLeast || i == 750) {
                return ran;
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void schedule(WorkSpec... workSpecs) {
        for (WorkSpec spec : workSpecs) {
            if (!spec.isPeriodic() && spec.initialDelay == 0) {
                WorkManagerImpl.getInstance(context).startWork(spec.id);
            }
        }
    }

    @Override
    public void cancel(String workSpecId) {
    }

    @Override
    public boolean hasLimitedSchedulingSlots() {
        return false;
    }
}
