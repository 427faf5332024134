package com.google.android.gms.drive.query;

/** Stand-in for play-services-drive: the metadata fields a query can test. */
public final class SearchableField {
    public static final String TITLE = "title";
    public static final String TRASHED = "trashed";
}
