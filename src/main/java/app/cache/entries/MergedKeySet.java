package app.cache.entries;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Keyset merger for HashMap.<br/>
 *
 * */
public final class MergedKeySet extends HashSet<String> {

    /**
     * Constructor for merged keyset
     *
     * @param first HashMap to be merged
     * @param second HashMap to be merged
     *
     * */
    public MergedKeySet(HashMap first, HashMap second) {
        // Union of both key sets; a key present in both maps is stored once. Either map being null
        // throws NullPointerException.
        addAll(first.keySet());
        addAll(second.keySet());
    }
}
