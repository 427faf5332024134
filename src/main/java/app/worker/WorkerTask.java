package app.worker;

import com.mivatec.services.DataCollectorHolder;
import com.mivatec.services.TrackRecorder;

/**
 * A recorder step posted to the recorder's worker thread. Kind 2, posted when a recording starts,
 * starts the goal over for the new recording.
 */
public final class WorkerTask implements Runnable {
    public final int kind;
    public final TrackRecorder recorder;
    public final DataCollectorHolder holder;

    public WorkerTask(int kind, TrackRecorder recorder, DataCollectorHolder holder) {
        this.kind = kind;
        this.recorder = recorder;
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            recorder.reset();
        }
    }
}
