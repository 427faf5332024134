package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-drive: folders are directories under files/gdrive/, a file's title is
 * its name there. Each call finishes before it returns its task.
 */
public class DriveResourceClient {
    public final File root;

    public DriveResourceClient(Context context) {
        root = new File(context.getFilesDir(), "gdrive");
    }

    public Task<DriveFolder> getAppFolder() {
        File folder = new File(root, "appfolder");
        folder.mkdirs();
        return Tasks.forResult(new DriveFolder(new DriveId(folder)));
    }

    public Task<DriveContents> createContents() {
        try {
            root.mkdirs();
            return Tasks.forResult(new DriveContents(File.createTempFile("contents", ".tmp", root)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Drops contents that createContents made and no createFile took; an opened file stays. */
    public Task<Void> discardContents(DriveContents contents) {
        if (root.equals(contents.file.getParentFile()))
            contents.file.delete();
        return Tasks.forResult(null);
    }

    /**
     * The title becomes the file name, so a second file with one title in a folder takes the same
     * path, while Drive keeps both files.
     */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        File target = new File(parent.id.file, changeSet.title);
        if (!contents.file.renameTo(target))
            return Tasks.forException(new IOException("cannot create " + target));
        return Tasks.forResult(new DriveFile(new DriveId(target)));
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        if (!file.id.file.isFile())
            return Tasks.forException(new IOException("no file " + file.id));
        return Tasks.forResult(new DriveContents(file.id.file));
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        List<Metadata> found = new ArrayList<>();
        File[] files = folder.id.file.listFiles();
        if (files != null) {
            for (File f : files) {
                Metadata m = new Metadata(new DriveId(f));
                if (query.matches(m))
                    found.add(m);
            }
        }
        query.sort(found);
        return Tasks.forResult(new MetadataBuffer(found));
    }

    /**
     * Removes only a folder's direct children, so a folder that holds subfolders survives; Drive
     * deletes the whole tree.
     */
    public Task<Void> delete(DriveFile file) {
        File f = file.id.file;
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null)
                for (File c : children)
                    c.delete();
        }
        f.delete();
        return Tasks.forResult(null);
    }
}
