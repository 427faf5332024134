/*
 * Immutable pairing of a string key with an integer count.
 */
package app.workout2;

public final class KeyCount {
    public final String key;
    public final int count;
    public KeyCount(final String key, int count) {
        this.key = key;
        this.count = count;
    }
}
