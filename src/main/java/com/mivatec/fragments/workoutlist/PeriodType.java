/*
 * Three period lengths that select how WorkoutListAdapter5 formats each group's period label.
 */
package com.mivatec.fragments.workoutlist;

public enum PeriodType {
   YEAR,
   MONTH,
   WEEK
}
