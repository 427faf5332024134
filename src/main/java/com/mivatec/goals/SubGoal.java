package com.mivatec.goals;

import com.jalsarix.global.types.UnitType;

import java.io.Serializable;

/**
 * serialVersionUID has to stay fixed so that instances serialized earlier can still be read.
 */
public class SubGoal implements Serializable {

	/**
	 * Declares the serial version UID.
	 */
	private static final long serialVersionUID = -8839399313263333357L;

	public String title;
	public String description;
	public GoalConstraint[] goalConstraints;
	public double actual;
	public double expedted;
	public double weight;
	public boolean isActive;
	public boolean isFinished;
	public UnitType unitType;

	/**
	 * Check all contained GoalConstraints for violation.
	 *
	 * @return True a valid. False one or more GoalConstraints violated.
	 */
	public boolean isConstraintsOk() {
		// Report no violations when no array is found.
		boolean isConstraintsOk = true;

		// A null array counts as no constraints. The loop returns at the first constraint that is
		// violated.
		if (goalConstraints != null) {
			for (GoalConstraint goalConstraint: goalConstraints) {
				/* Check for a violation. */
				if (!goalConstraint.isOk()) {
					/* Found one and return false. */
					return false;
				}
			}
		}
		return isConstraintsOk;
	}

	/**
	 * When all constraints are fulfilled and the overall value is reached, the SubGoal is reached too.
	 *
     * @return Return true if all constraints fulfilled and overall reached.
	 */
	public boolean isSubgoalReached() {
		// Both conditions are needed: actual at least expedted, and every constraint fulfilled.
		if (actual >= expedted) {
			return isConstraintsOk();
		} else {
			return false;
		}
	}

	/**
	 * Resets the actual values of all members.
	 */
	public void reset() {
		// Only the progress state is cleared. The title, target, weight and unit stay as they are.
		actual = 0;
		isActive = false;
		isFinished = false;

		/* Reset the GoalConstraints. */
		if (goalConstraints != null) {

			for (GoalConstraint goalConstraint: goalConstraints ) {
				goalConstraint.reset();
			}
		}
	}

	/**
	 * Creaes a new instance of SubGoal and do a deep cloning.
	 */
	public SubGoal clone() {
		SubGoal subGoal = new SubGoal();

		/* Clone the GoalConstraints. */
		if (goalConstraints != null) {
			subGoal.goalConstraints = this.goalConstraints.clone();
			for (int i = 0; i < goalConstraints.length; i++) {
				GoalConstraint goalConstraint = new GoalConstraint();
				goalConstraint.title = goalConstraints[i].title;
				goalConstraint.expected = goalConstraints[i].expected;
				goalConstraint.actual = goalConstraints[i].actual;
				goalConstraint.unitType = goalConstraints[i].unitType;
				goalConstraint.comparetype = goalConstraints[i].comparetype;
				goalConstraint.epsilon = goalConstraints[i].epsilon;
				subGoal.goalConstraints[i] = goalConstraint;
			}
		} else {
			subGoal.goalConstraints = null;
		}
		subGoal.title = this.title;
		subGoal.description = this.description;
		subGoal.actual = this.actual;
		subGoal.expedted = this.expedted;
		subGoal.isActive = this.isActive;
		subGoal.isFinished = this.isFinished;
		subGoal.weight = this.weight;
		subGoal.unitType = this.unitType;
		return subGoal;
	}
}
