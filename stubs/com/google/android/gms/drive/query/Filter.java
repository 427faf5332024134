package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** Stand-in for play-services-drive: one condition on a file's metadata. */
public interface Filter {
    boolean matches(Metadata metadata);
}
