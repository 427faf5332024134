package tasks;

import com.mivatec.fragments.crop.CropFragment;

/**
 * Hands a workout loaded off the main thread to the split screen (mode 3). A fresh screen starts
 * with the whole track kept (end mark on the last point); a restored one keeps its saved end mark.
 */
public final class CropWorkoutReadyTask implements Runnable {
    public final int mode;
    public final CropFragment fragment;
    public final CropFragment.CroppedWorkout workout;

    public CropWorkoutReadyTask(int mode, CropFragment fragment, CropFragment.CroppedWorkout workout) {
        this.mode = mode;
        this.fragment = fragment;
        this.workout = workout;
    }

    @Override
    public final void run() {
        if (mode != 3 || fragment.seekBar == null) {
            return;
        }
        CropFragment cf = fragment;
        cf.workout = workout;
        int last = workout.points.size() - 1;
        // A track needs two points to be split; with fewer the screen shows nothing to move.
        if (last < 1) {
            return;
        }
        if (!cf.restored || cf.cropEndIndex > last) {
            cf.seekbarMax = last;
            cf.cropEndIndex = last;
        }
        cf.seekBar.setMax(cf.seekbarMax);
        cf.updateViews();
        cf.moveCameraToBounds(false);
    }
}
