/*
 * Three gender values; FEMALE selects a different formula in HeartrateExerciseZones.
 */
package com.jalsarix.global.types;

public enum Gender {

	MALE,
	FEMALE,
	UNDEFINED;

}
