/*
 * Holds fixed locations on external storage, computed once when the class is first used: an app
 * folder with workout, GPX export and backup subfolders, plus a folder of the same name under
 * DCIM.
 */
package app.storage;

import android.os.Environment;

import java.io.File;
import java.util.Objects;

public final class StoragePaths {
    public static final String workoutPath;
    public static final String gpxExportPath;
    public static final String backupPath;
    public static final File mivatecDir;
    public static final File dcimDir;

    static {
        // The String fields and the File fields spell paths the same way, so workoutPath and a
        // File built from it name one location.
        workoutPath = Environment.getExternalStorageDirectory() + File.separator + "Mivatec" + File.separator + "workout";
        mivatecDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Mivatec");
        Objects.toString(Environment.getExternalStorageDirectory());
        File gpxImportDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Mivatec" + File.separator + "gpximport");
        gpxExportPath = Environment.getExternalStorageDirectory() + File.separator + "Mivatec" + File.separator + "gpxexport";
        File gpxExportDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Mivatec" + File.separator + "gpxexport");
        File recordingsDir = new File(workoutPath);
        File thumbsDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Mivatec" + File.separator + "thumbs");
        Objects.toString(Environment.getExternalStorageDirectory());
        File tempDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Mivatec" + File.separator + "tempfile");
        dcimDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Mivatec");
        File backupDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Mivatec" + File.separator + "backup");
        backupPath = Environment.getExternalStorageDirectory() + File.separator + "Mivatec" + File.separator + "backup";
    }
}
