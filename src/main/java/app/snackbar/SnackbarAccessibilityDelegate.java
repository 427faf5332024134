/*
 * Gives a snackbar's view an accessibility dismiss action. The node is announced as dismissable,
 * and a dismiss request from an accessibility service is handled by calling bar.a() instead of the
 * default handling.
 */
package app.snackbar;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class SnackbarAccessibilityDelegate extends AccessibilityDelegateCompat {

    public final BaseTransientBottomBar bar;

    public SnackbarAccessibilityDelegate(@NonNull BaseTransientBottomBar bar) {
        super();
        this.bar = bar;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, @NonNull AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // Both the action and the dismissable flag are set, so services can offer dismissal as
        // well as perform it.
        info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS);
        info.a.setDismissable(true);
    }

    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Returning true reports the dismiss as handled; any other action falls through to the
        // standard delegate.
        if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS) {
            bar.a();
            return true;
        }
        return super.performAccessibilityAction(host, action, args);
    }
}
