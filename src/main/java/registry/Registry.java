package registry;

import components.TaskRequest;

/** Registry of the shared services components ask for. */
public final class Registry {

    /** Answers a component's request with the executor its tasks run on. */
    public interface ResultCallback {
        Object getScheduledExecutor(TaskRequest taskRequest);
    }
}
