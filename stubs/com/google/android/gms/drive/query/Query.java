package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for play-services-drive: conditions and order of a folder query. */
public final class Query {
    public final List<Filter> filters = new ArrayList<>();
    public SortOrder sortOrder;

    /**
     * A local check with no counterpart in the library's Query; every filter must match.
     */
    public boolean matches(Metadata metadata) {
        for (Filter f : filters)
            if (!f.matches(metadata))
                return false;
        return true;
    }

    public void sort(List<Metadata> items) {
        if (sortOrder != null && sortOrder.comparator != null)
            items.sort(sortOrder.comparator);
    }

    public static final class Builder {
        public final Query query = new Query();

        public Builder addFilter(Filter filter) {
            query.filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder order) {
            query.sortOrder = order;
            return this;
        }

        public Query build() {
            return query;
        }
    }
}
