package editor;

import android.app.Activity;

import app.workout2.WorkoutSaver;

import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

/** Closes the editor once its workout is saved; the fragment may be detached by then. */
public final class SaveCompleteCallback implements WorkoutSaver.SaveCallback {
    public final WorkoutEditortFragmentV7 fragment;

    public SaveCompleteCallback(WorkoutEditortFragmentV7 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSaveComplete() {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
