/*
 * Click handler whose constructor-supplied mode selects the action, with target cast to the
 * matching fragment type. Mode 0 replaces the prompt with a spinner dialog and starts a crop save
 * on the fragment's executor. Mode 1 reports training choice 1, and any other mode reports the
 * sport list with true before dismissing.
 */
package app.crop;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.CropSaveTask;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.dialog.SportSelectDialogFragment;
import app.dialog.TrainingSelectDialog2;

import com.mivatec.fragments.crop.CropFragment;

public final class ProgressClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Fragment target;

    @Override public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                CropFragment cf = (CropFragment) target;
                cf.getClass();
                // The prompt is cancelled before the progress dialog is built, so only the spinner
                // stays on screen while the save runs.
                dialogInterface.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(cf.context);
                View view = new ProgressBar(cf.context);
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                builder.setView(view);
                // The dialog is kept on the fragment so it stays reachable after this handler
                // returns.
                cf.dialog = builder.create();
                cf.dialog.show();
                // The save runs as a CropSaveTask on the fragment's executor rather than inside
                // this click callback.
                cf.executor.execute(new CropSaveTask(cf, 5));
                return;
            case 1:
                ((TrainingSelectDialog2) target).listener.onTrainingSelected(1);
                dialogInterface.dismiss();
                return;
            default:
                SportSelectDialogFragment sportDialog = (SportSelectDialogFragment) target;
                sportDialog.listener.onItemsDone(SportSelectDialogFragment.sports, true);
                sportDialog.dismiss();
                return;
        }
    }
    public ProgressClickListener(Fragment target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
