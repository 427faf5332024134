package app.broadcast;

import app.dispatch.DispatchTask;
import app.workout.model.MatDbProviderUtils;
import app.workout3.Goal;
import com.mivatec.services.TrackRecorder;

/**
 * Saves goalId under GOALID as a decimal string, then posts DispatchTask 4 carrying the loaded
 * goal to the main handler.
 */
public final class GoalDataSaver implements Runnable {
    public final TrackRecorder service;
    public final long goalId;

    public GoalDataSaver(TrackRecorder service, long goalId) {
        super();
        this.service = service;
        this.goalId = goalId;
    }

    @Override
    public final void run() {
        TrackRecorder svc = service;
        MatDbProviderUtils utils = svc.providerUtils;
        long id = goalId;
        Goal goal = utils.loadGoal(id);

        com.google.api.client.util.RecordingKeyStore helper = svc.uploader;
        helper.write(2, "GOALID", Long.toString(id));
        helper.clearGoalStatus();

        DispatchTask task = new DispatchTask(4, svc, goal);
        svc.mainHandler.post(task);
    }
}
