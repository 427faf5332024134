/*
 * Shows the delete confirmation over a host activity that implements its callback and taps the
 * positive button. It then checks that only the confirm callback ran and that no fragment is left
 * under the dialog's tag.
 */
package app.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The confirmation the workout details ask before a workout is deleted. */
@RunWith(RobolectricTestRunner.class)
public class DeleteWarningDialogTest {

    /**
     * Each callback only sets its flag, so the test can tell which one ran and that the other did
     * not.
     */
    public static class Host extends FragmentActivity implements DeleteWarningDialog.DeleteWarningCallback {
        boolean confirmed, cancelled;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.mivatec.R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onDeleteConfirmed() {
            confirmed = true;
        }

        @Override
        public void onDeleteCancelled() {
            cancelled = true;
        }
    }

    @Test
    public void deleteButtonConfirmsToTheHostAndCloses() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DeleteWarningDialog dialog = DeleteWarningDialog.newInstance("Delete this workout?");
        dialog.show(host.getSupportFragmentManager(), "dialog");
        // The show transaction is committed at once so the dialog exists before its button is
        // looked up.
        host.getSupportFragmentManager().executePendingTransactions();

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the dismissal is done before
        // the fragment lookup.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.confirmed);
        assertFalse(host.cancelled);
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }
}
