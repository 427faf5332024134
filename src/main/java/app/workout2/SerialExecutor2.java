/*
 * Runs submitted Runnables one at a time, in submission order, on a cached thread pool. execute
 * wraps each command so that, when it returns or throws, scheduleNext polls and starts the next
 * one. active holds the running wrapper and is null when idle. All state is static, so every
 * instance shares one queue, and each constructor call replaces the shared pool.
 */
package app.workout2;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SerialExecutor2 implements Executor {
    public static SerialExecutor2 instance = null;
    public static final ArrayDeque tasks = new ArrayDeque();
    public static ExecutorService threadPool;
    public static Runnable active;

    public SerialExecutor2() {
        threadPool = Executors.newCachedThreadPool();
    }

    public void scheduleNext() {
        synchronized (tasks) {
            Runnable r = (Runnable)tasks.poll();
            active = r;
            if(r != null) {
                this.threadPool.execute(r);
            }
        }
    }

    @Override
    public void execute(final Runnable command) {
        synchronized (tasks) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // A new command starts here only when nothing is running; otherwise the running command's
        // finally block picks it up.
        if(active == null) {
            scheduleNext();
        }
        }
    }
}
