/*
 * Checks AxisCalculator's tick values for a rounded range, a range widened to a minimum delta,
 * flat data, and inputs it refuses. calculateAxis returns whether it produced ticks, and
 * getAxisValues reads the last result.
 */
package com.mivatec.dataplot.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class AxisCalculatorTest {

    @Test
    public void roundedTicksSnapOutwardToOneTwoFiveSteps() {
        AxisCalculator calculator = new AxisCalculator();
        // 0 to 87 with about five ticks gives a step of 20, and the ends snap outward to 0 and
        // 100.
        assertTrue(calculator.calculateAxis(0f, 87f, 5f, true));
        assertEquals(Arrays.asList(0f, 20f, 40f, 60f, 80f, 100f), calculator.getAxisValues());
    }

    @Test
    public void minimumDeltaCentresTheRangeAndSplitTicksIncludeBothEnds() {
        AxisCalculator calculator = new AxisCalculator();
        calculator.setMinimumDeltaScale(6f);
        // The 2-wide range 10 to 12 is widened to 6 around its centre 11, giving 8 to 14;
        // unrounded, its four values include both ends.
        assertTrue(calculator.calculateAxis(10f, 12f, 5f, false));
        List<Float> values = calculator.getAxisValues();
        assertEquals(4, values.size());
        assertEquals(8f, values.get(0), 1e-4f);
        assertEquals(14f, values.get(3), 1e-4f);
    }

    @Test
    public void flatDataKeepsTheMinimumDeltaRange() {
        AxisCalculator calculator = new AxisCalculator();
        calculator.setMinimumDeltaScale(10f);
        // A zero-wide range at 72.5 becomes 67.5 to 77.5, which step 2 rounds outward to 66 to 78,
        // seven values.
        assertTrue(calculator.calculateAxis(72.5f, 72.5f, 6f, true));
        assertEquals(Arrays.asList(66f, 68f, 70f, 72f, 74f, 76f, 78f), calculator.getAxisValues());
    }

    @Test
    public void invalidRangeOrTooFewTicksLeaveNoValues() {
        AxisCalculator calculator = new AxisCalculator();
        assertTrue(calculator.calculateAxis(0f, 87f, 5f, true));
        // A minimum above the maximum is refused and clears the values from the earlier call.
        assertFalse(calculator.calculateAxis(5f, 1f, 5f, true));
        assertTrue(calculator.getAxisValues().isEmpty());
        // A single requested tick is too few to build an axis.
        assertFalse(calculator.calculateAxis(0f, 1f, 1f, true));
    }
}
