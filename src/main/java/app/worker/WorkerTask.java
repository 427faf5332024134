package app.worker;

import app.prefs2.TimeSource;
import com.mivatec.services.DataCollectorHolder;
import com.mivatec.services.DataCollectorService;
import com.mivatec.services.TrackRecorder;

/**
 * A recorder step posted to the recorder's worker thread. Kind 2, posted when a recording starts,
 * starts the goal over, creates the stored workout for the chosen sport and goal and hands it to
 * the service, which starts recording it.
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
            final DataCollectorService service = holder.service;
            final app.workout.model.TrackRecorder workout = new app.workout.model.TrackRecorder(service.getApplicationContext());
            // Status 1 is a workout that is not being recorded; startWorkout turns it to 0.
            workout.summary.status = 1;
            workout.summary.sport = service.sportId;
            workout.summary.startTime = TimeSource.getInstance2().currentAdjusted();
            // The goal chosen before the start goes with the workout: loadGoal keeps the goal
            // row's uuid in its name.
            if (recorder.session != null) {
                workout.summary.goalUuid = recorder.session.name;
            }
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
