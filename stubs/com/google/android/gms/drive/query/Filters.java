package com.google.android.gms.drive.query;

/** Stand-in for play-services-drive: builds the conditions the app queries with. */
public final class Filters {
    public static Filter contains(String field, String text) {
        return m -> m.getTitle().contains(text);
    }

    public static Filter eq(String field, boolean value) {
        return m -> m.isTrashed() == value;
    }
}
