package app.dispatch;

import app.workout3.Goal;

import com.mivatec.services.TrackRecorder;

/**
 * A goal step posted to the recorder's main handler. Kind 4 makes the loaded goal the recorder's
 * session.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final TrackRecorder recorder;
    public final Goal goal;

    public DispatchTask(int kind, TrackRecorder recorder, Goal goal) {
        this.kind = kind;
        this.recorder = recorder;
        this.goal = goal;
    }

    @Override
    public final void run() {
        if (kind == 4) {
            recorder.setSession(goal);
        }
    }
}
