/*
 * Helper routines that fill Android widgets from workout goals. They set up a pair of number
 * pickers for entering a speed, a pace or a stepped value, write a goal title with its formatted
 * target, load a GoalView with an interval bar or a progress value, and summarise a training's
 * total time and distance. Every method is static and keeps no state. Each one branches on the
 * goal's class, checking UserGoal, then Training, then ParameterGoal, and the first match wins.
 * Unit conversion and text formatting are left to a WorkoutFormater built from the supplied
 * Context.
 */
package com.mivatec.utils;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mivatec.goals.Goal;
import com.mivatec.goals.Interval;
import com.mivatec.goals.ParameterGoal;
import com.mivatec.goals.Training;
import com.mivatec.goals.TrainingInterval;
import com.mivatec.goals.UserGoal;
import com.mivatec.widget.goalview.GoalView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class GoalViewAdapter
{
    /**
     * Colour codes stored in each GoalView.IntervalEntry: relative SLOW maps to red, STEADY to
     * yellow, FAST to green, and an interval with its own absolute speed range maps to grey.
     */
    private static final int  INTERVAL_RED    = 0;
    private static final int  INTERVAL_YELLOW = 1;
    private static final int  INTERVAL_GREEN  = 2;
    private static final int  INTERVAL_GREY   = 3;
    
    /**
     * Sets the ranges, separator, unit and starting values of the two pickers by type: 0 is speed,
     * 1 is pace, 2 is a fixed list of distances, and 3 or 4 are elevation steps. npHigh holds the
     * whole part and npLow the fractional part. For types 2 to 4, npLow and the separator are
     * hidden. Any other type leaves the widgets untouched. For types 0 and 1, value goes through
     * the formatter's speed and pace conversions.
     */
    public static void initNumberPickers(Context context, NumberPicker npHigh, NumberPicker npLow, TextView separator, TextView unit, int type,
            double value)
    {
        WorkoutFormater wf = new WorkoutFormater(context);
        
        switch (type)
        {
            // speed with two decimal digits
            case 0:
                npLow.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                // The separator shows the locale's decimal separator so the two pickers read like
                // one localized number. If the NumberFormat is not a DecimalFormat, a dot is used
                // instead.
                NumberFormat nf = NumberFormat.getInstance();
                if (nf instanceof DecimalFormat)
                {
                    DecimalFormatSymbols dfs = ((DecimalFormat) nf).getDecimalFormatSymbols();
                    separator.setText(Character.toString(dfs.getDecimalSeparator()));
                }
                else
                {
                    separator.setText(".");
                }
                unit.setText(wf.getUnitSpeed());
                
                // The whole part ranges over 0..250 and the hundredths over 0..99, in the speed
                // unit the formatter reports.
                npHigh.setMaxValue(250);
                npHigh.setMinValue(0);
                
                npLow.setMaxValue(99);
                npLow.setMinValue(0);
                
                double kmh = wf.convertSpeedFrom(value);
                // Rounding to hundredths before splitting carries correctly. For example, 12.999
                // becomes 1300 hundredths, giving 13 and 0 rather than 12 and 99. Likewise 12.345
                // becomes 1235, giving 12 and 35.
                long hundredths = Math.round(kmh * 100);
                int inte = (int) (hundredths / 100);
                int frac = (int) (hundredths % 100);
                
                npHigh.setValue(inte);
                npLow.setValue(frac);
                
                break;
            
            // pace in minutes and seconds
            case 1:
                npLow.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                separator.setText(":");
                unit.setText(wf.getUnitPace());
                
                // Minutes may go up to 200 and seconds range over 0..59.
                npHigh.setMaxValue(200);
                npHigh.setMinValue(0);
                
                npLow.setMaxValue(59);
                npLow.setMinValue(0);
                
                int[] hms = wf.convertPaceFromSpeed(value);
                // Hours are folded into minutes because the pace pickers have no hour field. For
                // example, hms {1, 5, 30} gives 65 minutes and 30 seconds.
                int minute = hms[1] + hms[0] * 60;
                int sec = hms[2];
                
                npHigh.setValue(minute);
                npLow.setValue(sec);
                
                break;
            
            case 2:
            	npLow.setVisibility(View.GONE);
            	separator.setVisibility(View.GONE);
                // Thirteen labels for indices 0..12, matching the range as NumberPicker requires.
                // The picker value stays an index, not the number shown, so index 3 displays 800.
                npHigh.setMinValue(0);
                npHigh.setMaxValue(12);
                npHigh.setDisplayedValues(new String[] { "0", "200", "400", "800", "1000", "1200", "1400", "1800", "2000", "2200", "2400",
                        "2800", "3000" });
                break;
            
            // elevation in steps of 100
            case 3:
            case 4:
            	npLow.setVisibility(View.GONE);
            	separator.setVisibility(View.GONE);
            	// Ninety labels from 0 to 8900 in steps of 100. The range is set before the labels
            	// so the array length matches it. The value is an index, so index 15 shows 1500,
            	// and the picker starts at index 0.
            	String[] vals = new String[90];
            	for (int i=0; i<vals.length; i++)
            		vals[i]=String.valueOf(i*100);
            	npHigh.setMaxValue(vals.length-1);
            	npHigh.setMinValue(0);
            	npHigh.setValue(0);
            	npHigh.setDisplayedValues(vals);
                unit.setText(wf.getUnitElevation());
                break;
        }
    }
    
    /**
     * Writes the goal's own title followed by its formatted target for duration, distance,
     * climbing or energy goals. Any other goal type gets the bare title. Nothing happens if any
     * argument is null or the goal is not a ParameterGoal.
     */
    public static void setGoalTitle(Context context, WorkoutFormater workoutFormater, TextView TVGoal, Goal goal)
    {
        if (context == null || workoutFormater == null || TVGoal == null || goal == null)
            return;
        
        if (goal instanceof ParameterGoal)
        {
            ParameterGoal parameterGoal = (ParameterGoal) goal;
            
            String goalTitle = parameterGoal.getGoalTitle(context);
            
            if (parameterGoal.getGoalType() == Goal.GoalType.DURATION)
            {
                // The parameter is a double, and the cast to long drops any fraction before the
                // duration is formatted.
                goalTitle += " " + workoutFormater.formatDuration((long) parameterGoal.getParameter());
            }
            else if (parameterGoal.getGoalType() == Goal.GoalType.DISTANCE)
            {
                goalTitle += " " + workoutFormater.formatDistance(parameterGoal.getParameter(), true);
            }
            else if (parameterGoal.getGoalType() == Goal.GoalType.CLIMBING)
            {
                goalTitle += " " + workoutFormater.formatElevation(parameterGoal.getParameter(), true, false);
            }
            else if (parameterGoal.getGoalType() == Goal.GoalType.ENERGY)
            {
                goalTitle += " " + workoutFormater.formatEnergy(parameterGoal.getParameter(), true);
            }
            
            TVGoal.setText(goalTitle);
        }
    }
    
    /**
     * Rebuilds the data behind goalView. For UserGoal and Training, it replaces the interval list
     * with one coloured entry per interval, each sized by an estimated duration, and marks
     * activeIntervallNumber. For a ParameterGoal, it switches the view to type 1 and shows the
     * goal's progress. Each branch ends with invalidate() so the view redraws. A null argument or
     * any other goal class leaves the view unchanged.
     */
    public static void updateGoalView(Context context, GoalView goalView, Goal goal, int activeIntervallNumber)
    {
        int NumberIntervals, intervallType;
        long duration;
        double speed;
        
        if (context == null || goalView == null || goal == null)
            return;
        
        if (goal instanceof UserGoal)
        {
            UserGoal userGoal = (UserGoal) goal;
            
            // The list is cleared first so entries from an earlier call are not kept alongside the
            // new ones.
            goalView.intervals.clear();
            
            NumberIntervals = userGoal.getNumberIntervals();
            
            for (int i = 0; i < NumberIntervals; i++)
            {
                Interval intervall = userGoal.getIntervall(i);
                
                duration = 0;
                // A TIME interval uses its size directly as its duration. A DISTANCE interval is
                // turned into a time estimate. Any other type contributes a duration of 0.
                if (intervall.getType() == Interval.Type.TIME)
                {
                    duration = (long) intervall.getSize();
                }
                else if (intervall.getType() == Interval.Type.DISTANCE)
                {
                    // speed starts at the sport's too-slow threshold. That value stays in effect
                    // when a relative interval's speed is outside SLOW, STEADY and FAST.
                    Sport sport = Sports.getSport(context, userGoal.getSportnumber());
                    
                    speed = sport.getSpeedTooSlow();
                    
                    if (intervall.getIndication() == Interval.Indication.RELATIVE)
                    {
                    	double max,min;
                    	switch (intervall.getSpeed())
                    	{
                    		// A relative interval uses the midpoint of the sport's band for its
                    		// speed level. For example, SLOW with thresholds 8 and 12 gives 10.
                    		case SLOW:      min = sport.getSpeedTooSlow(); max = sport.getSpeedSlowSteady(); speed = min + (max-min)/2d; break;
                    		case STEADY:    min = sport.getSpeedSlowSteady(); max = sport.getSpeedSteadyFast(); speed = min + (max-min)/2d; break;
                            case FAST:      min = sport.getSpeedSteadyFast(); max = sport.getSpeedTooFast(); speed = min + (max-min)/2d; break;
                            default:        break;
                    	}
                    }
                    else
                    {
                    	// An absolute interval uses the midpoint of its own min/max range.
                    	double max = intervall.getSpeedMax();
                    	double min = intervall.getSpeedMin();
                    	speed = min + (max-min)/2d;
                    }
                    
                    // The size is multiplied by 1000 before dividing by speed, and the result is
                    // truncated to long. For example, size 2 at speed 4 gives 500.
                    duration = (long) (intervall.getSize() * 1000d / speed);
                }
                
                intervallType = 0;
                
                // Relative intervals are coloured by speed level. For any other relative level,
                // intervallType stays 0, which equals INTERVAL_RED. Absolute intervals are grey.
                if (intervall.getIndication() == Interval.Indication.RELATIVE)
                {
                    switch (intervall.getSpeed())
                    {
                        case SLOW:
                            intervallType = INTERVAL_RED;
                            break;
                            
                        case FAST:
                            intervallType = INTERVAL_GREEN;
                            break;
                            
                        case STEADY:
                            intervallType = INTERVAL_YELLOW;
                            break;
                            
                        default:
                            break;
                    }
                }
                else
                {
                    intervallType = INTERVAL_GREY;
                }
                
                // Entries are added in interval order, so list index i matches interval i of the
                // goal.
                goalView.intervals.add(new GoalView.IntervalEntry(intervallType, duration));
            }
            
            // Type 0 is set by both interval branches, and type 1 by the ParameterGoal branch.
            goalView.setType(0);
            goalView.setActiveIntervalNumber(activeIntervallNumber);
            goalView.invalidate();
        }
        else if (goal instanceof Training)
        {
            // Same computation as the UserGoal branch, applied to TrainingInterval objects.
            Training trainingGoal = (Training) goal;
            
            goalView.intervals.clear();
            
            NumberIntervals = trainingGoal.getNumberIntervals();
            
            for (int i = 0; i < NumberIntervals; i++)
            {
                TrainingInterval intervall = trainingGoal.getIntervall(i);
                
                duration = 0;
                if (intervall.getType() == TrainingInterval.Type.TIME)
                {
                    duration = (long) intervall.getSize();
                }
                else if (intervall.getType() == TrainingInterval.Type.DISTANCE)
                {
                    Sport sport = Sports.getSport(context, trainingGoal.getSportnumber());
                    
                    speed = sport.getSpeedTooSlow();
                    
                    if (intervall.getIndication() == TrainingInterval.Indication.RELATIVE)
                    {
                    	double min, diff;
                    	switch (intervall.getSpeed())
                    	{
                    		// Same midpoint as in the UserGoal branch, written as the lower
                    		// threshold plus half the band width.
                    		case SLOW: min = sport.getSpeedTooSlow(); diff = sport.getSpeedSlowSteady() - sport.getSpeedTooSlow(); speed = min + diff/2d; break;
                    		case STEADY: min = sport.getSpeedSlowSteady(); diff = sport.getSpeedSteadyFast() - sport.getSpeedSlowSteady(); speed = min + diff/2d; break;
                            case FAST: min = sport.getSpeedSteadyFast(); diff = sport.getSpeedTooFast() - sport.getSpeedSteadyFast(); speed = min + diff/2d; break;
                            default: break;
                    	}
                    }
                    else
                    {
                    	double max = intervall.getSpeedMax();
                    	double min = intervall.getSpeedMin();
                    	speed = min + (max-min)/2d;
                    }
                    
                    duration = (long) (intervall.getSize() * 1000d / speed);
                }
                
                intervallType = 0;
                
                if (intervall.getIndication() == TrainingInterval.Indication.RELATIVE)
                {
                    switch (intervall.getSpeed())
                    {
                        case SLOW:
                            intervallType = INTERVAL_RED;
                            break;
                            
                        case FAST:
                            intervallType = INTERVAL_GREEN;
                            break;
                            
                        case STEADY:
                            intervallType = INTERVAL_YELLOW;
                            break;
                            
                        default:
                            break;
                    }
                }
                else
                {
                    intervallType = INTERVAL_GREY;
                }
                
                goalView.intervals.add(new GoalView.IntervalEntry(intervallType, duration));
            }
            
            goalView.setType(0);
            goalView.setActiveIntervalNumber(activeIntervallNumber);
            goalView.invalidate();
        }
        else if (goal instanceof ParameterGoal)
        {
            ParameterGoal parameterGoal = (ParameterGoal) goal;
            
            // No interval list is rebuilt here; only the progress value is set.
            goalView.setType(1);
            goalView.setGoalValue(parameterGoal.getProgress());
            goalView.invalidate();
        }
    }
    
    /**
     * Builds a summary of a UserGoal's or Training's total size. TIME interval sizes are summed as
     * a duration and DISTANCE sizes as a distance. The result is formatted as "duration +
     * distance", duration alone or distance alone, depending on which totals are non-zero. Returns
     * null for a null goal, for another goal class, or when both totals are zero, which includes
     * an empty interval list.
     */
    public static String getTrainingsDurationDescription(Context context, Goal goal)
    {
        long totalDuration = 0;
        double totalDistance = 0d;
        
        if (goal == null)
            return null;
        
        if (goal instanceof UserGoal)
        {
            UserGoal userGoal = (UserGoal) goal;
            
            WorkoutFormater workoutFormater = new WorkoutFormater(context);
            
            int NumberIntervals = userGoal.getNumberIntervals();
            
            for (int i = 0; i < NumberIntervals; i++)
            {
                Interval intervall = userGoal.getIntervall(i);
                
                if (intervall.getType() == Interval.Type.TIME)
                {
                    // Each time size is truncated to long before it is added, so fractions are
                    // dropped per interval. For example, 10.7 and 10.7 sum to 20.
                    totalDuration += (long) intervall.getSize();
                }
                else if (intervall.getType() == Interval.Type.DISTANCE)
                {
                    totalDistance += intervall.getSize();
                }
            }
            
            if (totalDuration != 0 && totalDistance != 0)
                return (workoutFormater.formatDuration(totalDuration) + " + " + workoutFormater.formatDistance(totalDistance, true));
            else if (totalDuration != 0 && totalDistance == 0)
                return workoutFormater.formatDuration(totalDuration);
            else if (totalDuration == 0 && totalDistance != 0)
                return workoutFormater.formatDistance(totalDistance, true);
        }
        else if (goal instanceof Training)
        {
            // Same summation as the UserGoal branch, done over TrainingInterval objects.
            Training trainingGoal = (Training) goal;
            
            WorkoutFormater workoutFormater = new WorkoutFormater(context);
            
            int NumberIntervals = trainingGoal.getNumberIntervals();
            
            for (int i = 0; i < NumberIntervals; i++)
            {
                TrainingInterval intervall = trainingGoal.getIntervall(i);
                
                if (intervall.getType() == TrainingInterval.Type.TIME)
                {
                    totalDuration += (long) intervall.getSize();
                }
                else if (intervall.getType() == TrainingInterval.Type.DISTANCE)
                {
                    totalDistance += intervall.getSize();
                }
            }
            
            if (totalDuration != 0 && totalDistance != 0)
                return (workoutFormater.formatDuration(totalDuration) + " + " + workoutFormater.formatDistance(totalDistance, true));
            else if (totalDuration != 0 && totalDistance == 0)
                return workoutFormater.formatDuration(totalDuration);
            else if (totalDuration == 0 && totalDistance != 0)
                return workoutFormater.formatDistance(totalDistance, true);
        }
        
        return null;
    }
}
