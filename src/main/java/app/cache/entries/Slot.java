package app.cache.entries;

/**
 * Mutable holder pairing a cached value with its timestamps, weight and rank.
 */
public final class Slot<T> {

    public T value;
    public TimestampStore info;
    public int weight;
    public int rank;

}
