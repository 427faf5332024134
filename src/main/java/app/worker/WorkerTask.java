package app.worker;

import app.prefs2.TimeSource;
import app.workout.model.TrackRecorder;
import com.mivatec.services.DataCollectorHolder;
import com.mivatec.services.DataCollectorService;

/**
 * Work the goal recorder's thread does for the recording service. Kind 2 creates the stored
 * workout for the chosen sport and hands it to the service, which starts recording it.
 */
public final class WorkerTask implements Runnable {
    public final int kind;
    public final com.mivatec.services.TrackRecorder recorder;
    public final DataCollectorHolder holder;

    public WorkerTask(int kind, com.mivatec.services.TrackRecorder recorder, DataCollectorHolder holder) {
        this.kind = kind;
        this.recorder = recorder;
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            final DataCollectorService service = holder.service;
            final TrackRecorder workout = new TrackRecorder(service.getApplicationContext());
            // Status 1 is a workout that is not being recorded; startWorkout turns it to 0.
            workout.summary.status = 1;
            workout.summary.sport = service.sportId;
            workout.summary.startTime = TimeSource.getInstance2().currentAdjusted();
            workout.summary.id = workout.store.insertWorkout(workout.summary);
            service.postToWorker(new Runnable() {
                @Override
                public void run() {
                    service.setWorkout(workout, false);
                    service.startWorkout();
                }
            });
        }
    }
}
