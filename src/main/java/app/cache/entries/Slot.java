package app.cache.entries;

/**
 * Mutable holder pairing a cached value with its timestamps, result code and HTTP response code.
 */
public final class Slot<T> {

    public T value;
    public TimestampStore info;
    public int resultCode;
    public int responseCode;

}
