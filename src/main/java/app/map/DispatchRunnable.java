/*
 * Carries one boolean from a background caller to one of two targets, chosen by an integer kind
 * fixed at construction. The target object is cast to a different type in each branch, so kind and
 * target must match.
 */
package app.map;

import com.mivatec.fragments.s2tmap.BigMapFragment;
import com.mivatec.services.DataCollectorService;

import app.filter.LocationFilter;
import app.filter.StateResolver;

// Kind 0 updates a BigMapFragment; any other kind updates the state resolver of a DataCollectorService.
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    @Override
    public final void run() {
        int ordinal = this.kind;
        boolean value = this.flag;
        Object obj = this.target;
        switch (ordinal) {
            case 0: {
                // The target must be a BigMapFragment.Callback here, or the cast fails.
                final BigMapFragment fragment = ((BigMapFragment.Callback) obj).fragment;
                // Updates that arrive while the fragment is not resumed are dropped, not queued.
                if (fragment.isResumed()) {
                    fragment.updateState(value);
                    return;
                }
                return;
            }
            default:
                final StateResolver resolver = ((DataCollectorService) obj).processor.stateResolver;
                // The flag is inverted: true means not walking.
                resolver.walking = !value;
                // With no listener registered, the walking flag is still stored but no state is
                // broadcast.
                if (resolver.listener != null) {
                    final int resolveState = resolver.resolveState();
                    ((LocationFilter) resolver.listener).broadcastAutoPauseState(resolveState);
                    return;
                }
        }
    }

    public DispatchRunnable(final Object target, final boolean flag, final int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }
}
