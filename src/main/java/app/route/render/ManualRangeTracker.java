/*
 * Holds speed bounds exactly as the caller sets them, and both start at zero. update always
 * returns false because nothing here ever recalculates them.
 */
package app.route.render;

import android.content.Context;

public final  class ManualRangeTracker implements RangeTracker {

    public final Context context;

    public double lower;

    public double upper;

    public ManualRangeTracker(Context context) {
        this.context = context;
    }

    @Override
    public double getLowerBound() {
        return lower;
    }

    @Override
    public double getUpperBound() {
        return upper;
    }

    @Override
    public boolean update() {
        return false;
    }

    @Override
    public void setLowerBound(double x) {
        lower = x;
    }

    @Override
    public void setUpperBound(double x) {
        upper = x;
    }
}
