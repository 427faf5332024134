/*
 * Stores badges as JSON rows through the badges provider and drives the badge screens under
 * Robolectric. The list must show a stored badge's title, and a badge opened from the list must
 * ask before it is deleted. shownList waits until the list's adapter has rows and lays the list
 * out before any row is read.
 */
package com.mivatec.fragments.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.BadgeActivity;
import com.mivatec.activity.BadgesListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dialogs.DeleteWarningDialog;

/** Badges: an earned badge stored through the provider is listed on the badge screen. */
@RunWith(RobolectricTestRunner.class)
public class BadgesListJobTest {

    @Test
    public void storedBadgeIsListedWithItsTitle() throws Exception {
        // The title sits under the key tilte, which the list shows as the badge's name.
        storeBadge("{\"tilte\":\"100 km in a month\",\"period\":1,\"rtime\":1700000000000}");

        ActivityController<BadgesListActivity> controller = Robolectric.buildActivity(BadgesListActivity.class).setup();
        RecyclerView list = shownList(controller.get());
        // One stored row gives one adapter item.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.name);
        assertEquals("100 km in a month", name.getText().toString());
    }

    @Test
    public void deleteOnTheBadgeScreenAsksFirst() throws Exception {
        storeBadge("{\"tilte\":\"100 km in a month\",\"period\":1,\"sports\":[1],\"rdays\":30,\"rvalue\":100000}");
        BadgesListActivity listActivity = Robolectric.buildActivity(BadgesListActivity.class).setup().get();
        // Tapping the row's container records an intent for BadgeActivity, which is used to build
        // the badge screen.
        shownList(listActivity).getChildAt(0).findViewById(R.id.container).performClick();

        BadgeActivity badge = Robolectric.buildActivity(BadgeActivity.class, shadowOf(listActivity).getNextStartedActivity()).setup().get();
        // Choosing delete only shows a warning; once the looper runs, the dialog is a fragment
        // under the tag "dialog".
        shadowOf(badge).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(badge.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DeleteWarningDialog);
    }

    private static void storeBadge(String json) {
        ContentValues values = new ContentValues();
        // The date is in epoch milliseconds, and deleted 0 keeps the row listed.
        values.put("date", 1700000000000L);
        values.put("json", json);
        values.put("version", 1);
        values.put("deleted", 0);
        ApplicationProvider.getApplicationContext().getContentResolver().insert(MatDbProvider.BADGES_URI, values);
    }

    /** The badge list once its loader has filled it, laid out. */
    private static RecyclerView shownList(BadgesListActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Up to 100 rounds of a 20 ms real sleep followed by a looper idle, so work on other
        // threads can post its results; if the list never fills, the caller's checks fail.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Without layout the list has no children; a 1000 by 2000 area holds the single stored
        // row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }
}
