package app.overview;

import android.animation.Animator;

/**
 * Tracks the overview state mode during the expand animation: 3 while it runs,
 * 2 when it has finished and 0 when it was cancelled.
 */
public final class OverviewAnimatorListener implements Animator.AnimatorListener
{
    public final OverviewLayout2 layout;

    private boolean cancelled;

    public OverviewAnimatorListener(OverviewLayout2 view)
    {
        this.layout = view;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        // Mode 3 makes isLocked report true for the whole run.
        cancelled = false;
        layout.setOverviewStateMode(3);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        if (!cancelled)
        {
            layout.setOverviewStateMode(2);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        // Mode 0 lets the collapsed-state gesture rules apply again.
        cancelled = true;
        layout.setOverviewStateMode(0);
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }
}
