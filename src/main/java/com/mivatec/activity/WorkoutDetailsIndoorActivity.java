package com.mivatec.activity;

/**
 * Details of a workout the list marks as indoor (item type 1): the same tabs, menu and
 * actions as {@link WorkoutDetailsV2Activity}, started with the same "workoutid" and
 * "hasheartrate" extras.
 */
public class WorkoutDetailsIndoorActivity extends WorkoutDetailsV2Activity {
}
