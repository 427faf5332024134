/*
 * Tests two StringUtils2 helpers against framework strings, so no app resource is needed:
 * appendString must add a resource's text to a given builder and return its contents, and
 * isKeyEqual must match a key only against its own resource.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtils2Test {

    @Test
    public void resourceTextIsAppendedAfterWhatTheBuilderHolds() {
        Context context = RuntimeEnvironment.getApplication();
        String ok = context.getString(android.R.string.ok);
        StringBuilder builder = new StringBuilder("120 ");
        assertEquals("120 " + ok, StringUtils2.appendString(context.getResources(), android.R.string.ok, builder));
        // Checks that the passed builder itself was extended, not a copy.
        assertEquals("120 " + ok, builder.toString());
    }

    @Test
    public void preferenceKeyMatchesOnlyItsOwnResource() {
        Context context = RuntimeEnvironment.getApplication();
        String key = context.getString(android.R.string.ok);
        assertTrue(StringUtils2.isKeyEqual(context, android.R.string.ok, key));
        assertFalse(StringUtils2.isKeyEqual(context, android.R.string.cancel, key));
    }
}
