package com.google.android.gms.drive;

/** Stand-in for play-services-drive: a folder resource. */
public class DriveFolder extends DriveFile {
    public DriveFolder(DriveId id) {
        super(id);
    }

    @Override
    public String toString() {
        return "DriveFolder " + id;
    }
}
