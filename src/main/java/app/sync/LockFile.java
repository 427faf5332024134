package app.sync;

/**
 * A remote sync file as listed from the cloud folder.
 * Names are "sp.&lt;device&gt;.&lt;type&gt;.&lt;volume&gt;.&lt;timestamp&gt;.&lt;kind&gt;"
 * with kind "vol", "lock" or "manifest" (see DriveBackupStorage.volumeFileName / createEntry);
 * {@link #parse()} splits the name into {@link #deviceId}, {@link #volume} and {@link #kind}.
 */
public class LockFile {

    /** Remote (Drive) file id. */
    public String id;
    public String name;
    /** Last modification on the server, ms since epoch. */
    public long modifiedTime;
    public long size;
    /** &gt; 0 when the file is marked for deletion. */
    public int deleteFlag;

    /** Status after a sync check: 0 OK, 1 ERROR, 2 OLD VERSION, 3 OLD DEVICE. */
    public int status;

    /** Whether {@link #parse()} has run. */
    public boolean parsed;
    public String deviceId;
    public String volume;
    public String kind;
    private long nameTime;

    public LockFile() {
    }

    /** Splits {@link #name} into deviceId, volume, timestamp and kind; a name not in the format leaves them null. */
    public void parse() {
        parsed = true;
        if (name == null) {
            return;
        }
        String[] parts = name.split("\\.");
        if (parts.length >= 6 && "sp".equals(parts[0])) {
            deviceId = parts[1];
            volume = parts[3];
            try {
                nameTime = Long.parseLong(parts[4]);
            } catch (NumberFormatException e) {
                nameTime = 0L;
            }
            kind = parts[parts.length - 1];
        } else if (parts.length > 1) {
            kind = parts[parts.length - 1];
        }
    }

    /** Sort key: the time written into the name, or the server's modification time when the name has none. */
    public Long sortKey() {
        if (!parsed) {
            parse();
        }
        return nameTime != 0L ? nameTime : modifiedTime;
    }
}
