package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

/** Stand-in for play-services-drive: the order of a query's answer. */
public final class SortOrder {
    public Comparator<Metadata> comparator;

    public static final class Builder {
        public final SortOrder order = new SortOrder();

        /**
         * Each call replaces the earlier key; the library sorts by every added key in turn.
         */
        public Builder addSortAscending(String field) {
            order.comparator = field.equals(SortableField.TITLE)
                    ? Comparator.comparing(Metadata::getTitle)
                    : Comparator.comparing(Metadata::getCreatedDate);
            return this;
        }

        public Builder addSortDescending(String field) {
            addSortAscending(field);
            order.comparator = order.comparator.reversed();
            return this;
        }

        public SortOrder build() {
            return order;
        }
    }
}
