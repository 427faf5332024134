/*
 * Maps four flags and a level onto a state code from 0 to 3.
 */
package app.filter;

public class StateResolver {
    public final StateListener listener;
    public boolean moving;
    public boolean walking;
    public boolean enabled;
    public boolean tracking;
    public int level;

    public StateResolver(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Non-zero only when enabled and level is 1 or 2: 1 if not tracking, 2 if tracking while idle,
     * 3 if tracking and moving or walking.
     */
    public final int resolveState() {
        boolean active = moving || walking;
        if (enabled) {
            if (tracking) {
                if (active) {
                    if (level != 0 && (level == 1 || level == 2)) return 3;
                } else {
                    if (level != 0 && (level == 1 || level == 2)) return 2;
                }
            } else {
                if (level != 0 && (level == 1 || level == 2)) return 1;
            }
        }
        return 0;
    }

    public interface StateListener {
    }
}
