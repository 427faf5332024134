/*
 * The library's DriveFile is an interface.
 */
package com.google.android.gms.drive;

/** Stand-in for play-services-drive: a file resource. */
public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    public final DriveId id;

    public DriveFile(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }
}
