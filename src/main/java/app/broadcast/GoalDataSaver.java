/*
 * Loads the goal with the given id, stores that id under "GOALID" and clears the saved goal
 * status. It then posts the loaded goal to the recorder's main handler as a DispatchTask. Loading
 * runs on the calling thread; only the hand-off goes through the main handler.
 */
package app.broadcast;

import app.dispatch.DispatchTask;
import app.workout.model.MatDbProviderUtils;
import app.workout3.Goal;
import com.mivatec.services.TrackRecorder;

public final class GoalDataSaver implements Runnable {
    public final TrackRecorder recorder;
    public final long goalId;

    public GoalDataSaver(TrackRecorder recorder, long goalId) {
        super();
        this.recorder = recorder;
        this.goalId = goalId;
    }

    @Override
    public final void run() {
        TrackRecorder trackRecorder = recorder;
        MatDbProviderUtils utils = trackRecorder.providerUtils;
        long id = goalId;
        Goal goal = utils.loadGoal(id);

        com.google.api.client.util.RecordingKeyStore helper = trackRecorder.uploader;
        helper.write(2, "GOALID", Long.toString(id));
        helper.clearGoalStatus();

        DispatchTask task = new DispatchTask(4, trackRecorder, goal);
        trackRecorder.mainHandler.post(task);
    }
}
