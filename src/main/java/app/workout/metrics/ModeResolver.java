/*
 * Resolves a mode number from state and the alternate flag, with -1 for any state outside 0 to 3.
 */
package app.workout.metrics;

public final class ModeResolver {

    public boolean alternate;
    public int state;

    public ModeResolver() {
        state = -1;
        alternate = true;
    }

    /**
     * State 0 gives 1, or 2 without alternate; state 1 gives 0; state 2 gives 3, or 4 without
     * alternate; state 3 gives 1. The initial state -1 gives -1.
     */
    public final int computeMode() {
        if (state != 0) {
            if (state == 1) {
                return 0;
            }
            if (state != 2) {
                if (state != 3) {
                    return -1;
                }
            } else {
                return alternate ? 3 : 4;
            }
        } else if (!alternate) {
            return 2;
        }
        return 1;
    }
}
