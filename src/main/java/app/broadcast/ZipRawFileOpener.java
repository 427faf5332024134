/*
 * Opens the raw log archive for a TrackLogWriter. It creates "<fileName>_raw.zip" in the app's
 * external files directory and stores the file and zip streams in the writer. It then starts an
 * entry named "Index", which later written lines go into.
 */
package app.broadcast;

import android.content.Context;

import app.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipRawFileOpener implements Runnable {
    public final TrackLogWriter writer;
    public final String fileName;

    public ZipRawFileOpener(TrackLogWriter writer, String fileName) {
        super();
        this.writer = writer;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        TrackLogWriter w = writer;
        // Any failure is swallowed. If zipStream stays null, writeLine drops its lines.
        try {
            Context context = w.context;
            String basePath = StoragePaths.workoutPath;
            File dir = context.getExternalFilesDir(null);
            dir.mkdirs();
            File file = new File(dir + File.separator + fileName + "_raw.zip");
            // If the file already exists, the FileOutputStream below truncates it.
            file.createNewFile();
            w.fileStream = new FileOutputStream(file);
            w.zipStream = new ZipOutputStream(w.fileStream);
            ZipEntry entry = new ZipEntry("Index");
            w.zipStream.putNextEntry(entry);
        } catch (Exception ex) {
            // swallow
        }
    }
}
