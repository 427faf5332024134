/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread. The
 * queue, the running wrapper and the thread pool are static, so all instances share one sequence.
 * A new instance shuts down the old pool and routes later work to a fresh one. A null current
 * means nothing is running.
 */
package app.workout2;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SerialExecutor implements Executor {
    public static SerialExecutor instance;
    public static ExecutorService executor;
    public static Runnable current;
    public static final ArrayDeque queue = new ArrayDeque();

    public final void scheduleNext() {
        synchronized (SerialExecutor.class) {
            Runnable runnable = (Runnable) queue.poll();
            current = runnable;
            if (runnable != null) {
                executor.execute(runnable);
            }
        }
    }

    public SerialExecutor() {
        synchronized (SerialExecutor.class) {
            if (executor != null) {
                executor.shutdown();
            }
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public final void execute(Runnable task) {
        synchronized (SerialExecutor.class) {
        queue.offer(new Runnable() {
            @Override
            public final void run() {
                try {
                    task.run();
                } finally {
                    // Placed in finally so that a task that throws still lets the queue move on to
                    // the next one.
                    SerialExecutor.this.scheduleNext();
                }
            }
        });
        if (current == null) {
            scheduleNext();
        }
        }
    }
}
