/*
 * Sets the resolver's inputs one at a time and checks the state number each step gives: 0 when not
 * enabled, then 1, 2 and 3 as enabled, tracking and walking are added in turn.
 */
package app.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Auto-pause state sent to the screens: off, not tracking, paused (still) or moving. */
public class StateResolverTest {

    @Test
    public void stateFollowsEnabledLevelTrackingAndMotion() {
        StateResolver resolver = new StateResolver(null);
        resolver.level = 1;
        assertEquals(0, resolver.resolveState());

        resolver.enabled = true;
        assertEquals(1, resolver.resolveState());

        resolver.tracking = true;
        assertEquals(2, resolver.resolveState());

        resolver.walking = true;
        assertEquals(3, resolver.resolveState());

        // At level 3 the result is 0 even with every flag set.
        resolver.level = 3;
        assertEquals(0, resolver.resolveState());
    }
}
