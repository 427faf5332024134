/*
 * Wraps one LocationRing sized by the constructor argument.
 */
package app.filter;

public final class HistoryHolder {
    public final LocationRing history;

    public HistoryHolder(int size) {
        this.history = new LocationRing(size);
    }
}
