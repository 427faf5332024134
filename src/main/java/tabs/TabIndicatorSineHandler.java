/*
 * Moves the indicator between two titles with its left and right edges on different easing curves,
 * so it stretches and then shrinks. Moving right, the right edge follows sin(offset·π/2) and the
 * left edge 1 − cos(offset·π/2); moving left, the two swap. Example: at offset 0.5 the faster edge
 * is about 0.707 of the way and the slower about 0.293.
 */
package tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import animation.Lerp;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.a_2;

public final class TabIndicatorSineHandler extends a_2 {
    @Override
    public final void b(TabLayout tabLayout, View startTitle, View endTitle, float positionOffset, Drawable indicator) {
        RectF startTitleBounds = a(tabLayout, startTitle);
        RectF endTitleBounds = a(tabLayout, endTitle);
        float leftFraction;
        float rightFraction;
        if (startTitleBounds.left < endTitleBounds.left) {
            leftFraction = (float)(1.0D - Math.cos((double)positionOffset * Math.PI / 2.0D));
            rightFraction = (float)Math.sin((double)positionOffset * Math.PI / 2.0D);
        } else {
            leftFraction = (float)Math.sin((double)positionOffset * Math.PI / 2.0D);
            rightFraction = (float)(1.0D - Math.cos((double)positionOffset * Math.PI / 2.0D));
        }

        // Each fraction is passed to Lerp.lerp with the start and end titles' matching edge; top
        // and bottom keep the current bounds.
        indicator.setBounds(Lerp.lerp(leftFraction, (int)startTitleBounds.left, (int)endTitleBounds.left), indicator.getBounds().top, Lerp.lerp(rightFraction, (int)startTitleBounds.right, (int)endTitleBounds.right), indicator.getBounds().bottom);
    }
}
