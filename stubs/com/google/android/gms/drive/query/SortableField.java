package com.google.android.gms.drive.query;

/** Stand-in for play-services-drive: the metadata fields a query can sort by. */
public final class SortableField {
    public static final String CREATED_DATE = "createdDate";
    public static final String TITLE = "title";
}
