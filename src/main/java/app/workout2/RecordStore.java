package app.workout2;

import android.content.Context;

import com.mivatec.utils.FileBackupErrorCodes;
import com.mivatec.utils.FileBackupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * The encrypted file backup of workouts, body measures, trainings and badges on streams that the
 * storage access framework opens: FileBackupUtils writes and reads the backup, through a file in
 * the cache folder that is copied to or from the stream. FileBackupUtils' pairs ([position, status],
 * status 0 once its file step finished) go to errors, and (10, 0) once the copy between the file and
 * the stream went through: the worker reports the worst status of the run, and a lone file-step pair
 * as failed.
 */
public final class RecordStore {

    /** Progress text of the form "label n/total". */
    public interface Listener {
        void onProgress(String msg);
    }

    /** Writes the backup to out; the outcome pairs ((11, 0) and (10, 0) on success) go to errors. */
    public static void exportRecords(Context context, FileOutputStream out, Listener listener,
                                     ArrayList<Integer[]> errors, Cipher cipher) throws Exception {
        File file = new File(context.getCacheDir(), "record_store_export.sbz");
        try {
            FileBackupUtils.writeFileBackup(context, file.getPath(), listener::onProgress, errors, cipher);
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            FileBackupErrorCodes.setErrorResult(context, errors, FileBackupErrorCodes.Position.POS_ONHANDLEINTENT,
                    FileBackupErrorCodes.Status.SUCCESS, null);
        } finally {
            file.delete();
        }
    }

    /** Merges the backup read from in into the database; the outcome pairs ((10, 0) and (12, 0) on success) go to errors. */
    public static void importRecords(Context context, Listener listener, InputStream in,
                                     ArrayList<Integer[]> errors, Cipher cipher) throws Exception {
        File file = new File(context.getCacheDir(), "record_store_import.sbz");
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            FileBackupErrorCodes.setErrorResult(context, errors, FileBackupErrorCodes.Position.POS_ONHANDLEINTENT,
                    FileBackupErrorCodes.Status.SUCCESS, null);
            FileBackupUtils.restoreFileBackup(context, listener::onProgress, file, errors, cipher);
        } finally {
            file.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }
}
