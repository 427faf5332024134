/*
 * Turns stream progress into an import notification update. Each onProgress call builds a label
 * from a string resource plus the current and total counts given at construction. It passes that
 * label, the raw progress value and the file name to the worker's notifier.
 */
package app.gpx;

import android.content.Context;

import app.workout2.ProgressInputStream;

import com.mivatec.utils.tcx.TcxImportWorker;

public final class ImportProgressCallback implements ProgressInputStream.ProgressListener {

    public final Context context;
    public final int current;
    public final String fileName;
    public final int total;
    public final TcxImportWorker worker;

    public ImportProgressCallback(TcxImportWorker tcxImportWorker, Context context, int current, int total, String fileName) {
        this.worker = tcxImportWorker;
        this.context = context;
        this.current = current;
        this.total = total;
        this.fileName = fileName;
    }

    @Override
    public final void onProgress(int progress) {
        TcxImportWorker tcxImportWorker = this.worker;
        // For current 3 and total 10 the label is the resource text followed by " 3/10".
        String message = this.context.getString(2131952297) + " " + this.current + "/" + this.total;
        tcxImportWorker.notifier.updateProgress(message, progress, this.fileName);
    }
}
