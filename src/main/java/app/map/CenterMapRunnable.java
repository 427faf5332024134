package app.map;

public final class CenterMapRunnable implements Runnable {

    public final CompactMapFragment.Listener host;
    public final boolean flag;

    public CenterMapRunnable(CompactMapFragment.Listener host, boolean flag) {
        this.host = host;
        this.flag = flag;

    }

    @Override
    public void run() {
        final CompactMapFragment fragment = host.getParent();
        // This runs later, so the fragment may no longer be resumed; centering is skipped then.
        if (fragment.isResumed()) {
            int i = CompactMapFragment.DEFAULT_VALUE;
            fragment.centerMap(flag);
        }
    }
}
