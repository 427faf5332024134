/*
 * Checks three goal computations on their own. AppHelpers fills a GoalTrigger's title text and
 * GoalView bar, a climbing ParameterGoal reports its progress after two identical trigger updates,
 * and a SubGoal is reset through a clone to see whether the original changes.
 */
package app.goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.activity.AppHelpers;
import androidx.test.core.app.ApplicationProvider;

import app.workout2.UnitFormatter;
import app.workout3.GoalTrigger;

import com.mivatec.goals.GoalConstraint;
import com.mivatec.goals.ParameterGoal;
import com.mivatec.goals.SubGoal;
import com.mivatec.goals.Trigger;
import com.mivatec.tts.TTSFormater;
import com.mivatec.widget.goalview.GoalView;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The goal page's progress: a trigger goal's title line and its bar's filled share. */
@RunWith(RobolectricTestRunner.class)
public class GoalProgressTest {
    @Test
    public void triggerGoalShowsItsTargetAndTheShareReached() {
        Application app = ApplicationProvider.getApplicationContext();
        GoalTrigger goal = new GoalTrigger(app);
        // The target of 3,600,000 and the 900,000 reached give the expected share of 900000 /
        // 3600000 = 0.25; the title formats the same target with formatHms.
        goal.goalValue = 3600000;
        goal.actual = 900000;
        TextView title = new TextView(app);
        GoalView view = new GoalView(app, null);

        AppHelpers.setGoalTitle(app, new UnitFormatter(app), title, goal);
        AppHelpers.fillGoalView(app, view, goal, 0);
        assertEquals(goal.getTitle() + ": " + UnitFormatter.formatHms(3600000), title.getText().toString());
        assertEquals(1, view.type);
        assertEquals(0.25f, view.goalValue, 1e-6f);

        // 5,000,000 is past the target; the expected 1 shows that the fill is capped rather than
        // reaching about 1.39.
        goal.actual = 5000000;
        AppHelpers.fillGoalView(app, view, goal, 0);
        assertEquals(1f, view.goalValue, 1e-6f);
    }

    @Test
    public void elevationGoalCountsTheClimbNotTheDistance() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        ParameterGoal goal = new ParameterGoal(app, new JSONObject().put("parameter", 100)
                .put("parametergoaltype", ParameterGoal.ParameterGoalType.CLIMBING.ordinal()));
        goal.reset(app);
        Trigger trigger = new Trigger();
        // The third value, 40, is the climb; two calls with the same 40 still give 40 / 100 = 0.4,
        // so the climb is taken as a running total, and the 5000 does not enter the share.
        trigger.setData(600000, 5000, 40, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, false, null);
        goal.trigger(trigger);
        goal.trigger(trigger);
        // The goal's speech formatter keeps this test's application; later tests get their own.
        ReflectionHelpers.setStaticField(TTSFormater.class, "mTTSFormater", null);
        assertEquals(0.4, goal.getProgress(), 1e-9);
    }

    @Test
    public void resettingACopiedSubGoalLeavesTheOriginalReached() {
        GoalConstraint constraint = new GoalConstraint();
        constraint.expected = 10;
        constraint.epsilon = 2;
        constraint.actual = 10;
        SubGoal original = new SubGoal();
        original.goalConstraints = new GoalConstraint[] {constraint};
        original.expedted = 5;
        original.actual = 6;

        // The clone is reset and discarded. The original stays reached only if that reset leaves
        // the original's constraint (actual 10 within epsilon 2 of expected 10) and its actual 6
        // against expedted 5 untouched.
        original.clone().reset();
        assertTrue(original.isSubgoalReached());
    }
}
