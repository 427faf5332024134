/*
 * Turns stream progress from a ProgressInputStream into a progress notification for the file being
 * imported.
 */
package app.gpx;

import android.content.Context;

import com.mivatec.R;
import com.mivatec.utils.tcx.TcxImportWorker;

import app.workout2.ProgressInputStream;

    public final class TcxImportProgressListener implements ProgressInputStream.ProgressListener {
        public final TcxImportWorker worker;
        public final Context context;
        public final int current;
        public final int total;
        public final String fileName;

        public TcxImportProgressListener(final TcxImportWorker worker, final Context context, final int current, final int total, final String fileName) {
            this.worker = worker;
            this.context = context;
            this.current = current;
            this.total = total;
            this.fileName = fileName;
        }

        @Override
        public final void onProgress(int progress) {
            // The title is the running-import text plus this file's position, for example 2/5; the
            // notifier drops updates that arrive within 250 ms of the last one.
            String s = context.getString(R.string.tcx_import_running) + " " + current + "/" + total;
            this.worker.notifier.updateProgress(s, progress, this.fileName);
        }
    }
