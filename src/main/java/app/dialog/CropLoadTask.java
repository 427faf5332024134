/*
 * Loads one workout's summary and every track point through the provider, stamps the chosen
 * elevation threshold onto the summary, and runs cropTo up to the last point. The descent and
 * climbing values of the cropped summary become the new range; when cropTo returns null, the
 * host's current minimum and maximum are used instead. The result is handed back to the dialog as
 * a SpeedUpdateTask posted to its handler.
 */
package app.dialog;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;
import com.mivatec.fragments.crop.CropFragment;

import java.util.ArrayList;

public final class CropLoadTask implements Runnable {
    public final int cropIndex;
    public final long activityId;
    public final ElevationThresholdDialogFragment host;

    @Override
    public final void run() {
        final MatDbProviderUtils provider = new MatDbProviderUtils(host.activity);
        final CropFragment.CroppedWorkout fullWorkout = new CropFragment.CroppedWorkout();
        final WorkoutSummary active =
                provider.loadWorkoutById(this.activityId);
        // Set before cropping so the summary that cropTo works from carries the chosen threshold.
        active.eleThreshold = cropIndex;
        fullWorkout.summary = active;
        fullWorkout.points = new ArrayList<>();
        final PointCursorIterator iter = new PointCursorIterator(provider, activityId);
        while (iter.hasNext()) {
            fullWorkout.points.add((TrackPoint) iter.next());
        }
        // Closed only after every point has been copied into the list.
        iter.closeCursor();
        // Samples are not loaded
        fullWorkout.samples = new ArrayList<>(1);
        // Index of the final point; for example, 300 loaded points give a crop end of 299.
        final int last = fullWorkout.points.size() - 1;
        final CropFragment.CroppedWorkout crop = fullWorkout.cropTo(host.activity, last);
        // Range from the cropped workout, else the current one
        final double minVal, maxVal;
        if (crop != null) {
            minVal = crop.summary.eleThresholdDescent;
            maxVal = crop.summary.eleThresholdClimbing;
        }
        else {
            minVal = host.minValue;
            maxVal = host.maxValue;
        }
        // update UI
        host.handler.post(new SpeedUpdateTask(host,minVal,maxVal));
    }

    public CropLoadTask(ElevationThresholdDialogFragment host, long activityId, int cropIndex) {
        this.host = host;
        this.activityId = activityId;
        this.cropIndex = cropIndex;
    }
}
