package com.google.android.gms.drive;

import java.util.Date;

/** Stand-in for play-services-drive: title and dates of one local file. */
public final class Metadata {
    public final DriveId id;

    public Metadata(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }

    public String getTitle() {
        return id.file.getName();
    }

    /**
     * Reuses the last-modified time; Drive reports a separate creation time.
     */
    public Date getCreatedDate() {
        return new Date(id.file.lastModified());
    }

    public Date getModifiedDate() {
        return new Date(id.file.lastModified());
    }

    public boolean isTrashed() {
        return false;
    }
}
