package app.sync;

/**
 * One record of a sync manifest: which item (type + uuid) at which version lives in which volume file.
 * Two entries describe the same stored state when their {@link #toString()} strings are equal
 * (CloudSync compares the uploaded and the re-read manifest that way).
 */
public class ManifestEntry {

    /** Item kind: "workout", "goals", "plans", "badges", "zalretec", "sports", "equipment". */
    public String type;
    /** Key of the item in its manifest. */
    public String uuid;
    /** Time of the item (workout start, measure date; 0 where the kind has none). */
    public long time;
    /** Item version: the entry with the larger version wins a merge. */
    public long version;
    /** Volume file holding the item; null while the item is only local. */
    public String filename;
    /** Schema version of the volume format the item is written in. */
    public int sv;
    /** Drive id of the volume file, once known. */
    public String fileId;
    /** Set when the entry's volume was found among the remote files. */
    public boolean accepted;
    /** Set for entries that must not be sent. */
    public boolean excluded;

    public ManifestEntry(String type, String uuid, long time, long version, String filename, int sv) {
        this.type = type;
        this.uuid = uuid;
        this.time = time;
        this.version = version;
        this.filename = filename;
        this.sv = sv;
    }

    /** Entry read back from a manifest file, which stores no item time. */
    public ManifestEntry(String type, String uuid, long version, String filename, int sv) {
        this(type, uuid, 0L, version, filename, sv);
    }

    @Override
    public String toString() {
        return type + "|" + uuid + "|" + version + "|" + filename + "|" + sv;
    }
}
