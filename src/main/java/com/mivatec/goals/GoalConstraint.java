/*
 * Checks one measured value against an expected target within a tolerance. isOk compares actual
 * with expected ± epsilon according to the compare type, and reset zeroes actual.
 */
package com.mivatec.goals;

import com.jalsarix.global.types.UnitType;

import java.io.Serializable;

public class GoalConstraint implements Serializable {
	private static final long serialVersionUID = 7287335438713535722L;

	public String title;
	public double expected;
	public double actual;
	public UnitType unitType;
	public Comparetype comparetype = Comparetype.BOTH;
	public double epsilon;

	public enum Comparetype {
		MIN, MAX, BOTH, NO,
	}

	/**
	 * Example with expected 10 and epsilon 2: MIN fails below 8, MAX fails above 12, BOTH passes
	 * only from 8 to 12 inclusive, and NO always passes.
	 */
	public boolean isOk() {
		switch (comparetype) {
			case MIN:
				if (actual < expected - epsilon)
					return false;
				break;
			case MAX:
				if (actual > expected + epsilon)
					return false;
				break;
			case BOTH:
				if (expected + epsilon < actual || expected - epsilon > actual)
					return false;
				break;
			case NO:
				break;
		}
		return true;
	}

	public void reset() {
		actual = 0;
	}
}
