package androidx.activity;

import android.app.Activity;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.Toast;

import app.workout.model.MatDbProviderUtils;
import app.workout2.InstIdManager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.fragments.crop.CropFragment;

/**
 * The split screen's save job (mode 5), run on its executor: the track up to the end mark is
 * stored as a new workout beside the original, then the screen's progress dialog closes and the
 * screen finishes on the main thread.
 */
public final class CropSaveTask implements Runnable {
    public final CropFragment fragment;
    public final int mode;

    public CropSaveTask(CropFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode != 5) {
            return;
        }
        final CropFragment cf = fragment;
        CropFragment.CroppedWorkout cropped = cf.workout == null ? null : cf.workout.cropTo(cf.context, cf.cropEndIndex);
        boolean failed = false;
        if (cropped != null) {
            try {
                // Without a uuid the save inserts a new row (and deletes none), so the original workout stays as it is.
                cropped.summary.uuid = null;
                String instId = InstIdManager.getInstance(cf.context).getInstId();
                ContentResolver resolver = cf.context.getContentResolver();
                ContentProviderResult[] saved = resolver.applyBatch(MatDbProvider.AUTHORITY, MatDbProviderUtils.buildSaveOperations(cf.context,
                        cropped.summary, cropped.points, cropped.samples, null, instId));
                // Then it gets its uuid from the new row id, as the editor's save gives one
                if (saved.length > 0 && saved[0].uri != null) {
                    ContentValues values = new ContentValues();
                    values.put("uuid", instId + "_" + saved[0].uri.getLastPathSegment());
                    resolver.update(MatDbProvider.WORKOUTS_URI, values, "_id=?", new String[]{saved[0].uri.getLastPathSegment()});
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }
        final boolean saveFailed = failed;
        cf.mainHandler.post(() -> {
            if (cf.dialog != null) {
                cf.dialog.dismiss();
                cf.dialog = null;
            }
            Activity activity = cf.getActivity();
            if (activity != null && saveFailed) {
                Toast.makeText(activity, "Could not save the workout", Toast.LENGTH_LONG).show();
            } else if (activity != null) {
                activity.finish();
            }
        });
    }
}
