/*
 * Drives the sport picker dialog inside a small themed host activity. The test seeds the three
 * recent sports into default shared preferences, and show opens the dialog and drains pending
 * work. rowFor finds a row by its tag so the test can click it, and recent reads the three
 * preference slots back. The two picks run in order on one host, so the second pick starts from
 * the list the first one left.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.mivatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The editor's sport picker: a picked sport goes to its host and to the front of the recent sports. */
@RunWith(RobolectricTestRunner.class)
public class SportTypeDialogTest {

    /**
     * Holds the last callback's arguments for the assertions; -1 in either field means no pick has
     * arrived yet.
     */
    public static class Host extends FragmentActivity implements OnSportTypeSelectedListener {
        int picked = -1;
        int tag = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it applies to the views the dialog
            // inflates afterwards.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSportTypeChanged(int type, int index) {
            picked = type;
            tag = index;
        }
    }

    private static View rowFor(LinearLayout layout, int sportId) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Rows carry their sport id as an Integer tag; boxing sportId lets equals match it,
            // and a row with a null tag never matches.
            if (Integer.valueOf(sportId).equals(layout.getChildAt(i).getTag())) {
                return layout.getChildAt(i);
            }
        }
        // Fails with the missing sport's id instead of returning null to a caller that would click
        // it.
        throw new AssertionError("no row for sport " + sportId);
    }

    private static int[] recent(Host host) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        // A slot with no stored value reads as -1, so an unset slot shows up as -1 in the printed
        // array.
        return new int[]{prefs.getInt(host.getString(R.string.pref_key_last_sport_selected_1), -1),
                prefs.getInt(host.getString(R.string.pref_key_last_sport_selected_2), -1),
                prefs.getInt(host.getString(R.string.pref_key_last_sport_selected_3), -1)};
    }

    private static SportTypeDialog show(Host host) {
        SportTypeDialog dialog = new SportTypeDialog();
        // The dialog hands this value back as the callback's second argument, which the test reads
        // from the host's tag field.
        dialog.currentType = 9923;
        dialog.show(host.getSupportFragmentManager(), "DIALOG");
        // Committing the transaction now and idling the main looper create the dialog and its rows
        // before the caller looks them up.
        host.getSupportFragmentManager().executePendingTransactions();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pickedSportIsReportedAndMovesToTheFrontOfTheRecentSports() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(host).edit()
                .putInt(host.getString(R.string.pref_key_last_sport_selected_1), 1)
                .putInt(host.getString(R.string.pref_key_last_sport_selected_2), 7)
                .putInt(host.getString(R.string.pref_key_last_sport_selected_3), 11).commit();

        // a recent sport moves to the front, the ones before it move down
        SportTypeDialog dialog = show(host);
        rowFor(dialog.layout1, 7).performClick();
        assertEquals(7, host.picked);
        assertEquals(9923, host.tag);
        // Seeded as [1, 7, 11]; picking 7 puts it first and shifts 1 down, while 11, which came
        // after the picked entry, keeps its slot.
        assertEquals("[7, 1, 11]", java.util.Arrays.toString(recent(host)));

        // a new sport goes to the front and the oldest drops out
        dialog = show(host);
        // Sport 3 is not among [7, 1, 11], so it enters first, the others shift down and 11 drops
        // out.
        rowFor(dialog.layout2, 3).performClick();
        assertEquals(3, host.picked);
        assertEquals("[3, 7, 1]", java.util.Arrays.toString(recent(host)));
    }
}
