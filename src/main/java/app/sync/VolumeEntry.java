package app.sync;

/**
 * One remote file of a volume folder with the time written into its name (version); DriveBackupStorage
 * keeps the newest per subfolder and deletes the others.
 */
public final class VolumeEntry {
    public final long version;
    public final String name;
    public final String id;

    public VolumeEntry(long version, String name, String id) {
        this.version = version;
        this.name = name;
        this.id = id;
    }
}
