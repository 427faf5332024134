/*
 * Closed int range with step 1 on top of IntProgression, where first > last means empty. equals
 * treats all empty ranges as one value, so 5..3 equals EMPTY (1..0).
 */
package app.intrange;

import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    public IntRange(int first, int last) {
        super(first, last, 1);
    }

    public static final IntRange EMPTY = new IntRange(1, 0);

    @Override
    public final boolean equals(Object obj) {
        if ((obj instanceof IntRange)) {
            if (!isEmpty() || !((IntRange) obj).isEmpty())
                if (getFirst() != ((IntRange) obj).getFirst() || getLast() != ((IntRange) obj).getLast())
                    return false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Every empty range hashes to -1, in line with equals. A non-empty range hashes to 31 ×
        // first + last; for example, 2..3 gives 65.
        return !isEmpty() ? 31 * getFirst() + getLast() : -1;
    }

    @Override
    public final boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public final String toString() {
        return (new StringBuilder()).append(getFirst()).append("..").append(getLast()).toString();
    }
}
