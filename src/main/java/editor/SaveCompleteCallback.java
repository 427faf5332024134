package editor;

import android.app.Activity;
import android.content.Context;

import app.backup2.GoogleFitBackup;
import app.backup2.ProviderManager;
import app.backup2.SmashrunOAuth;
import app.workout2.WorkoutSaver;

import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

/**
 * Once the editor's workout is saved, uploads it to the providers checked on the editor (Smashrun,
 * Google Fit), then closes the editor; the fragment may be detached by then.
 */
public final class SaveCompleteCallback implements WorkoutSaver.SaveCallback {
    public final WorkoutEditortFragmentV7 fragment;

    public SaveCompleteCallback(WorkoutEditortFragmentV7 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSaveComplete() {
        Context app = fragment.activity.getApplicationContext();
        if (fragment.showSmashrunRow && fragment.smashrunConnected) {
            SmashrunOAuth smashrun = new SmashrunOAuth(app);
            new ProviderManager.FetchTask(app, fragment.workout.id, smashrun).execute(smashrun);
        }
        if (fragment.shareGoogleFit) {
            GoogleFitBackup fit = new GoogleFitBackup(app);
            new ProviderManager.FetchTask(app, fragment.workout.id, fit).execute(fit);
        }
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
