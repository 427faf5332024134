package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing a training in the goal chooser: the recording service is told its id, the sport it is
 * for becomes the sport to record, and the main screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingChoiceJobTest {

    @Test
    public void choosingATrainingHandsItsIdAndSportOnAndReturnsToTheMainScreen() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ContentValues row = new ContentValues();
        row.put("xml", "{\"type\":8,\"title\":\"Hills\",\"sportnumber\":11,\"intervalarray\":[]}");
        row.put("title", "Hills");
        row.put("type", 8);
        row.put("deleted", 0);
        Uri inserted = context.getContentResolver().insert(MatDbProvider.GOALS_URI, row);
        long id = Long.parseLong(inserted.getLastPathSegment());
        List<Long> sentIds = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sentIds.add(intent.getLongExtra("EX_GOALID", -2));
            }
        }, new IntentFilter("BC_SEND_SETGOALID"));

        GoalSelectActivity chooser = Robolectric.buildActivity(GoalSelectActivity.class).setup().get();
        ((ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = chooser.getSupportFragmentManager().getFragments().get(1).getView().findViewById(2131363435);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            Thread.sleep(20);
        }
        assertNotNull(list.getChildAt(0));
        list.getChildAt(0).findViewById(R.id.training_list_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(id), sentIds);
        assertEquals("11", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefs_general_goal_key), null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }
}
