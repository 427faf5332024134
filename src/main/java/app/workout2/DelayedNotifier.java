/*
 * Pairs a Handler with a Runnable that, when run, reports to the optional listener and passes this
 * notifier along; delayMillis is kept for whoever schedules that Runnable.
 */
package app.workout2;

import android.os.Handler;

public final class DelayedNotifier
{
    public interface Callback
    {
        void onElapsed(DelayedNotifier n);
    }

    public DelayedNotifier(int delayMillis)
    {
        this.delayMillis = delayMillis;
    }

    public final int delayMillis;
    public final Handler handler = new Handler();
    /**
     * Inside the anonymous Runnable below, this would mean the Runnable itself, so the notifier is
     * captured here for the callback.
     */
    public final DelayedNotifier owner = this;

    public Callback listener;

    public final Runnable notifyRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (listener != null)
                listener.onElapsed(owner);
        }
    };

}
