/*
 * Tab indicator handler that fades rather than slides. Below an offset of 0.5 it sits under the
 * start title, with alpha from Lerp.lerpInRange between 1 and 0 over offsets 0 to 0.5. From 0.5 on
 * it sits under the end title, with alpha between 0 and 1 over offsets 0.5 to 1.
 */
package tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import animation.Lerp;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.a_2;

public final class TabIndicatorFadeHandler extends a_2 {
    @Override
    public final void b(TabLayout tabLayout, View startTitle, View endTitle, float positionOffset, Drawable indicator) {
        RectF tabContentBounds = a(tabLayout, (double)positionOffset < 0.5D ? startTitle : endTitle);
        float alpha;

        if(positionOffset < 0.5F){
            alpha = Lerp.lerpInRange(1.0F, 0.0F, 0.0F, 0.5F, positionOffset);

        }else{
            alpha = Lerp.lerpInRange(0.0F, 1.0F, 0.5F, 1.0F, positionOffset);
        }

        // Only left and right change; top and bottom keep the indicator's current bounds.
        indicator.setBounds((int)tabContentBounds.left, indicator.getBounds().top, (int)tabContentBounds.right, indicator.getBounds().bottom);
        // Alpha is scaled to the Drawable range of 0 to 255; a value of 0.5 becomes 127 after the
        // int cast.
        indicator.setAlpha((int)(alpha * 255.0F));
    }
}
