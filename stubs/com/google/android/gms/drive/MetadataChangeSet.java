package com.google.android.gms.drive;

/** Stand-in for play-services-drive: the title a new file gets. */
public final class MetadataChangeSet {
    public String title;
    public String mimeType;
    public boolean starred;

    /**
     * Sets only title, MIME type and starred; the library's builder sets more.
     */
    public static final class Builder {
        public final MetadataChangeSet set = new MetadataChangeSet();

        public Builder setTitle(String title) {
            set.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            set.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            set.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return set;
        }
    }
}
