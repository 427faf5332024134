package com.google.android.gms.drive;

import java.io.File;

/** Stand-in for play-services-drive: names one local file or folder. */
public final class DriveId {
    public static final int RESOURCE_TYPE_FILE = 0;
    public static final int RESOURCE_TYPE_FOLDER = 1;

    public final File file;

    public DriveId(File file) {
        this.file = file;
    }

    public int getResourceType() {
        return file.isDirectory() ? RESOURCE_TYPE_FOLDER : RESOURCE_TYPE_FILE;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    /**
     * Wraps any path, folder or not; the library throws when the id names no folder.
     */
    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    @Override
    public String toString() {
        return file.getName();
    }
}
