/*
 * Click handler that picks its action from kind: 0 calls fullScroll on the premium activity's
 * scroll view, and any other kind requests fine location through the setup permissions fragment.
 */
package app.ui2;

import android.view.View;

import com.mivatec.activity.PremiumFeaturesActivity;
import com.mivatec.fragments.setup.SetupPermissionsFragment;

public final class ViewClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((PremiumFeaturesActivity) target).scrollView.fullScroll(130);
                return;
            default:
                SetupPermissionsFragment.requestFineLocation((SetupPermissionsFragment) target, view);
                return;
        }
    }

    /**
     * target must match kind, a PremiumFeaturesActivity for 0 and a SetupPermissionsFragment
     * otherwise, or the cast in onClick throws.
     */
    public ViewClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

}
