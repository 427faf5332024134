/*
 * Yields ints from first toward last, step apart. nextInt returns the current value and advances
 * next, and it ends the iteration at last or at the first value less than one step from last.
 */
package app.intrange;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {

    public final int step;
    public int next;
    public boolean hasNext;
    public final int last;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = this.hasNext ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final int nextInt() {
        int value = this.next;
        if (value == this.last) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        } else if (this.step > 0 ? (long) this.last - value < this.step : (long) this.last - value > this.step) {
            this.hasNext = false;
            this.next = this.last;
        } else {
            this.next = this.step + value;
        }

        return value;
    }
}
