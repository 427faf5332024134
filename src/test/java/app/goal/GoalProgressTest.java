package app.goal;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import androidx.activity.AppHelpers;
import androidx.test.core.app.ApplicationProvider;

import app.workout2.UnitFormatter;
import app.workout3.GoalTrigger;

import com.mivatec.widget.goalview.GoalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The goal page's progress: a trigger goal's title line and its bar's filled share. */
@RunWith(RobolectricTestRunner.class)
public class GoalProgressTest {
    @Test
    public void triggerGoalShowsItsTargetAndTheShareReached() {
        Application app = ApplicationProvider.getApplicationContext();
        GoalTrigger goal = new GoalTrigger(app);
        goal.goalValue = 3600000;
        goal.actual = 900000;
        TextView title = new TextView(app);
        GoalView view = new GoalView(app, null);

        AppHelpers.setGoalTitle(app, new UnitFormatter(app), title, goal);
        AppHelpers.fillGoalView(app, view, goal, 0);
        assertEquals(goal.getTitle() + ": " + UnitFormatter.formatHms(3600000), title.getText().toString());
        assertEquals(1, view.type);
        assertEquals(0.25f, view.goalValue, 1e-6f);

        goal.actual = 5000000;
        AppHelpers.fillGoalView(app, view, goal, 0);
        assertEquals(1f, view.goalValue, 1e-6f);
    }
}
