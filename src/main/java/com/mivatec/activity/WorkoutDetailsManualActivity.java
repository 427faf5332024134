package com.mivatec.activity;

/**
 * Details of a workout the list marks as manual (item type 4): the same tabs, menu and
 * actions as {@link WorkoutDetailsV2Activity}, started with the same "workoutid" and
 * "hasheartrate" extras.
 */
public class WorkoutDetailsManualActivity extends WorkoutDetailsV2Activity {
}
