/*
 * When a restore worker reports that it has finished, shows a confirmation dialog with the
 * processed count. It first removes any dialog already shown under the same tag.
 */
package app.workoutlist;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivatec.services.FileBackupRestoreWorker;

public final class RestoreResultListener implements FileBackupRestoreWorker.ProgressListener {
    public final WorkoutListFragment fragment;

    public RestoreResultListener(WorkoutListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgress(int count, boolean finished) {
        // Progress before the finish is ignored. So is the result once the fragment is no longer
        // added, since getParentFragmentManager would throw then.
        if (finished && fragment.isAdded()) {
            FragmentManager fragmentManager = fragment.getParentFragmentManager();
            Fragment previous = fragmentManager.findFragmentByTag("DIALOG_TAG");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (previous != null)
                transaction.remove(previous);
            // The old dialog is removed in its own transaction before show adds the new one.
            transaction.commit();
            WorkoutListFragment.ConfirmDialogFragment dialog = new WorkoutListFragment.ConfirmDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("num", count);
            bundle.putInt("textId", 2131951656);
            dialog.setArguments(bundle);
            dialog.show(fragmentManager, "DIALOG_TAG");
        }
    }
}
