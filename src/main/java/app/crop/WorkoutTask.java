/*
 * Runnable with two jobs chosen by mode. Mode 0 reads one workout through MatDbProviderUtils into
 * a CropFragment.CroppedWorkout: its summary, every track point and every segment. It then posts a
 * CropWorkoutReadyTask to the fragment's main handler, so the result is handed over on that
 * handler's thread. Any other mode saves workoutId as text under LASTWORKOUTID in the service's
 * uploader store.
 */
package app.crop;

import android.content.ComponentCallbacks;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;

import com.google.api.client.util.RecordingKeyStore;
import com.mivatec.fragments.crop.CropFragment;
import com.mivatec.services.DataCollectorService;

import tasks.CropWorkoutReadyTask;

import java.util.ArrayList;

public final class WorkoutTask implements Runnable {
    public final ComponentCallbacks target;
    public final int mode;
    public final long workoutId;

    @Override public final void run() {
        switch (mode) {
            case 0:
                CropFragment cf = (CropFragment) target;
                MatDbProviderUtils store = new MatDbProviderUtils(cf.context);
                CropFragment.CroppedWorkout cw = new CropFragment.CroppedWorkout();
                cw.summary = store.loadWorkoutById(workoutId);
                cw.points = new ArrayList<>();
                cw.samples = new ArrayList<>();
                // Each cursor is drained into its list and closed before the next query opens, so
                // the two cursors are never open together.
                PointCursorIterator pci = new PointCursorIterator(store, workoutId);
                while (pci.hasNext()) {
                    TrackPoint tp = (TrackPoint) pci.next();
                    cw.points.add(tp);
                }
                pci.closeCursor();
                SegmentCursorIterator sci = new SegmentCursorIterator(store, workoutId);
                while (sci.hasNext()) {
                    WorkoutSegment ws = (WorkoutSegment) sci.next();
                    cw.samples.add(ws);
                }
                sci.closeCursor();
                // Only the finished object is posted, so code on the handler thread sees complete
                // point and segment lists.
                cf.mainHandler.post(new CropWorkoutReadyTask(3, cf, cw));
                return;
            default:
                DataCollectorService service = (DataCollectorService) target;
                int n = DataCollectorService.DEFAULT_CODE;
                service.getClass();
                try {
                    RecordingKeyStore kp = service.uploader;
                    kp.getClass();
                    // The id is stored as its decimal string, e.g. 42 becomes "42". Any exception
                    // from the write is printed and swallowed, so the runnable does not fail on
                    // it.
                    kp.write(2, "LASTWORKOUTID", Long.toString(workoutId));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }
    }
    public WorkoutTask(ComponentCallbacks target, long workoutId, int mode) {
        this.mode = mode;
        this.target = target;
        this.workoutId = workoutId;
    }
}
