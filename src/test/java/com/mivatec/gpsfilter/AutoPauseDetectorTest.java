/*
 * Builds an auto-pause detector from one short-term GPS speed, one long-term GPS speed and one
 * accelerometer moving flag, all at time zero with a valid step detector, then asks
 * calculateIsPause for a decision. Type 0 decides on the long-term speed alone: 0.05 pauses, 0.06
 * does not. Type 1 also weighs the step detector, and a later call keeps an earlier pause.
 */
package com.mivatec.gpsfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Auto-pause rules: long-term GPS speed alone, or GPS speeds with the accelerometer's step detector. */
public class AutoPauseDetectorTest {

    /**
     * Each setter takes a time and a second value before the reading; the tests pass 0 for both
     * except where time advances.
     */
    private static AutoPauseDetector detector(int type, float speed, float longTermSpeed, boolean accMoving) {
        AutoPauseDetector d = new AutoPauseDetector();
        d.setAutoPauseType(type);
        d.setValidStepDetector(0L, true);
        d.setGpsSpeed(0L, 0.0, speed);
        d.setLTGpsSpeed(0L, 0.0, longTermSpeed);
        d.setAccIsMoving(0L, 0.0, accMoving);
        return d;
    }

    @Test
    public void gpsOnlyModeDecidesOnLongTermSpeed() {
        assertFalse(detector(0, 0.0f, 0.06f, false).calculateIsPause(0L, 0.0));
        assertTrue(detector(0, 3.0f, 0.05f, true).calculateIsPause(0L, 0.0));
    }

    @Test
    public void accelerometerDecidesWhenOnlyShortTermSpeedIsUp() {
        assertFalse(detector(1, 0.03f, 0.05f, true).calculateIsPause(0L, 0.0));
        assertTrue(detector(1, 0.03f, 0.05f, false).calculateIsPause(0L, 0.0));
        AutoPauseDetector withoutSteps = detector(1, 0.03f, 0.05f, true);
        withoutSteps.setValidStepDetector(0L, false);
        assertTrue(withoutSteps.calculateIsPause(0L, 0.0));
    }

    @Test
    public void standingStillWithStepsKeepsThePreviousDecision() {
        AutoPauseDetector d = detector(1, 0.0f, 0.06f, true);
        assertFalse(d.calculateIsPause(0L, 0.0));
        d.setLTGpsSpeed(1L, 0.0, 0.0f);
        assertTrue(d.calculateIsPause(1L, 0.0));
        d.setLTGpsSpeed(2L, 0.0, 0.06f);
        assertTrue(d.calculateIsPause(2L, 0.0));
    }
}
