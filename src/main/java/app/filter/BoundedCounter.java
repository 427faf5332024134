/*
 * A level clamped between 0 and maxLevel (4 after construction) that moves one step per call;
 * fraction is recomputed on every call, even when the level is already at a bound.
 */
package app.filter;

public class BoundedCounter {
    public int level;
    public int maxLevel;
    public double fraction;

    public BoundedCounter() {
        this.level = 0;
        this.maxLevel = 4;
        this.fraction = 0.0;
    }

    public final void adjustLevel(boolean increase) {
        if (!increase) {
            int l = this.level;
            if (l > 0) this.level = l - 1;
        } else {
            int l = this.level;
            int max = this.maxLevel;
            if (l < max) this.level = l + 1;
        }
        // With maxLevel 4, level 3 gives fraction 0.75.
        this.fraction = (double) this.level / (double) this.maxLevel;
    }
}
