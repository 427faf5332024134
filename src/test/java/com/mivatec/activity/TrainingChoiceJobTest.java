/*
 * Drives the goal chooser end to end under Robolectric. A training row goes into the goals
 * provider, and a local receiver collects every id broadcast on BC_SEND_SETGOALID. The trainings
 * tab is then laid out and drawn frame by frame until its list shows the row. A tap built from two
 * MotionEvents is sent through the activity, and the test checks the broadcast ids, the general
 * goal preference and the next started activity.
 */
package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing a training in the goal chooser by tapping its row: the recording service is told its
 * id, the sport it is for becomes the sport to record, and the main screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingChoiceJobTest {

    @Test
    public void choosingATrainingHandsItsIdAndSportOnAndReturnsToTheMainScreen() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ContentValues row = new ContentValues();
        // The JSON's sportnumber 11 is what the preference check at the end expects back as the
        // string "11"; type 8 is the same type the editor test filters saved trainings by.
        row.put("xml", "{\"type\":8,\"title\":\"Hills\",\"sportnumber\":11,\"intervalarray\":[]}");
        row.put("title", "Hills");
        row.put("type", 8);
        row.put("deleted", 0);
        Uri inserted = context.getContentResolver().insert(MatDbProvider.GOALS_URI, row);
        // The provider returns the new row's URI; its last segment is the id the broadcast must
        // carry.
        long id = Long.parseLong(inserted.getLastPathSegment());
        List<Long> sentIds = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // With the -2 default, a broadcast without the extra is recorded as -2 and fails
                // the id check instead of passing unnoticed.
                sentIds.add(intent.getLongExtra("EX_GOALID", -2));
            }
        }, new IntentFilter("BC_SEND_SETGOALID"));

        // setup() takes the activity through create, start and resume; page 1 is the trainings
        // tab, whose fragment is read as index 1 in the loop.
        GoalSelectActivity chooser = Robolectric.buildActivity(GoalSelectActivity.class).setup().get();
        ((ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(1);
        // The screen's frames lay it out and run the pager's scroll to the trainings tab.
        View screen = chooser.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        int[] at = new int[2];
        RecyclerView list = null;
        // Polls at most 100 rounds and stops once the list exists, has a child and sits at x 0 in
        // the window, where it ends up once the pager's scroll to page 1 is done; if that never
        // happens the checks after the loop fail.
        for (int i = 0; i < 100 && (list == null || list.getChildCount() == 0 || at[0] != 0); i++) {
            // Advances the paused main looper's clock by 20 ms, so scroll steps and other work due
            // by then run before the frame is measured and drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            screen.draw(new Canvas(frame));
            // The list is looked up again each round, so a view created by a later frame is picked
            // up.
            list = chooser.getSupportFragmentManager().getFragments().get(1).getView().findViewById(2131363435);
            list.getLocationInWindow(at);
            // Real time, unlike the looper clock, lets work on other threads post its results
            // before the next round.
            Thread.sleep(20);
        }
        // The inserted training is expected as the first row; the title check confirms it is that
        // row.
        View hills = list.getChildAt(0);
        assertNotNull(hills);
        assertEquals("Hills", ((TextView) hills.findViewById(R.id.intervalname)).getText().toString());
        // The user's finger lands in the middle of the row, and the screen hands the touch on.
        hills.getLocationInWindow(at);
        // Window coordinates of the row's centre; e.g. a 1080 by 150 row at (0, 300) gives x 540
        // and y 375.
        float x = at[0] + hills.getWidth() / 2f;
        float y = at[1] + hills.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, sent through the activity so the touch
        // reaches the row by normal dispatch as a tap, not a drag or long press.
        chooser.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        chooser.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling posted after the up event and delivers local broadcasts, which
        // arrive through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast, carrying the inserted row's id.
        assertEquals(List.of(id), sentIds);
        assertEquals("11", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefs_general_goal_key), null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }
}
