/*
 * Holds a map from string keys to long timestamps, empty when constructed.
 */
package app.cache.entries;

import java.util.HashMap;

public final class TimestampStore {

    public final HashMap<String, Long> timestamps;

    public TimestampStore() {
        timestamps = new HashMap<>();
    }
}
