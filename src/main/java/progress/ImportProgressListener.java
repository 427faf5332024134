package progress;

import android.content.Context;

import app.workout2.ProgressInputStream;

import com.mivatec.utils.tcx.GpxImportWorker;

/**
 * Reports the read progress of one imported GPX file on the worker's progress notification, with
 * the file name as its text.
 */
public final class ImportProgressListener implements ProgressInputStream.ProgressListener {
    public final GpxImportWorker worker;
    public final Context context;
    public final String fileName;

    public ImportProgressListener(GpxImportWorker worker, Context context, String fileName) {
        this.worker = worker;
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public final void onProgress(int progress) {
        // Same title as the worker's foreground notification.
        worker.progressReporter.updateProgress(context.getString(2131952232), progress, fileName);
    }
}
