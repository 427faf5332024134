/*
 * Calls onChanged on each non-null listener key in the receiver's listeners map, in the map's
 * iteration order.
 */
package app.workout2;

public final class NotifyRunnable implements Runnable {
    public final DeveloperStatusReceiver receiver;

    public NotifyRunnable(DeveloperStatusReceiver developerStatusReceiver) {
        this.receiver = developerStatusReceiver;
    }

    @Override
    public final void run() {
        for (DeveloperStatusReceiver.Listener listener : this.receiver.listeners.keySet()) {
            if (listener != null) {
                listener.onChanged();
            }
        }
    }
}
