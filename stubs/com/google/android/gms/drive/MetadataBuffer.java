package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

/** Stand-in for play-services-drive: the answer of a query. */
public final class MetadataBuffer implements Iterable<Metadata> {
    public final List<Metadata> items;

    public MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    /**
     * Does nothing: the items stay readable, unlike a released library buffer.
     */
    public void release() {
    }
}
