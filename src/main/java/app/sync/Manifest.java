package app.sync;

import java.util.HashMap;

/**
 * A sync manifest: every item of one kind keyed by its uuid.
 * A later entry under the same key replaces the earlier one.
 */
public class Manifest {

    public final HashMap<String, ManifestEntry> entries = new HashMap<>();
    /** The manifest format version and the entry count its writer stated. */
    public long version;
    public long total;

    public void setVersion(long version) {
        this.version = version;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void addEntry(String key, ManifestEntry entry) {
        entries.put(key, entry);
    }

    public void put(String key, ManifestEntry entry) {
        addEntry(key, entry);
    }
}
