/*
 * Shows the premium dialog for a product at most once per fragment manager: if a fragment tagged
 * DIALOG_TAG already exists the call does nothing, otherwise a new PremiumDialogFragment gets the
 * product id in skuPrice and is added under that tag.
 */
package app.billing;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.premium.PremiumDialogFragment;

public final class DialogHelper {
    public static void showDialog(String productId, FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment dialog = manager.findFragmentByTag("DIALOG_TAG");
        if (dialog == null) {
            try {
                dialog = new PremiumDialogFragment();
                ((PremiumDialogFragment) dialog).skuPrice = productId;

                // Container id 0 adds the fragment without placing it in a view; any exception
                // during creation or commit is only printed.
                manager.beginTransaction().add(0, dialog, "DIALOG_TAG").commit();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
