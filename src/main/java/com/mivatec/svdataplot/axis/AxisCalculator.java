package com.mivatec.svdataplot.axis;

import java.util.ArrayList;

/**
 * Calculate the axis by giving a range and the number of segments the range should
 * be divided in. <br>
 * <br>
 * Following conditions will be fulfilled:<br>
 * 1) at least one line is always called (at position 0, if negative and positive values are displayed) <br>
 * 2) the distances between the lines are always equal<br>
 * 3) the lines on 0 and max must always exist (only practical for axis with minimum and maximum)<br>
 * 4) have more axis values is always better than less lines<br>
 *
 */
class AxisCalculator {
	/**
	 * After a calculation these hold the final bounds, which can differ from the input range.
	 */
	private float max_value = 0.0f; // max plotting value
	private float min_value = 0.0f; // min plotting value
	private float max_abschnitte = 0.0f; // max number of axis sections
	private int nachkomma_stellen = 0; // number of decimals
	private int anzahl_axes_values = 0; // number of axis values
	private ArrayList<Float> axisvalues = new ArrayList<Float>(); // the axis values
	ArrayList<String> mStringAxisValues = new ArrayList<String>();
	
	/**
	 * Returns false when min > max or max_sections < 2. In that case the value list is left empty.
	 */
	public boolean calculateAxis( float minvalue, float maxvalue,  float max_sections, boolean auto )
	{
		max_value = maxvalue;
		min_value = minvalue;
		max_abschnitte = max_sections;
		nachkomma_stellen = 0;
		anzahl_axes_values = 0;
		axisvalues.clear();		
		
		// The fields are reset before this check, so a rejected call still clears the values of
		// the previous call.
		if( minvalue > maxvalue || max_sections < 2) return false;
		
		//before we start, there are some check to avoid errors
		//check if min and max are unequal
		if (min_value == max_value)
		{			
			// A zero range is widened by one, e.g. 5..5 becomes 5..6, so the step is never zero.
			max_value = min_value + 1.0f;			
		}
		if (auto)
			calculate_axe();
		else
		calculate_axe_nonauto();
		return true;
	}

	/*
	 * get ArrayList with axis values
	 */
	public ArrayList<Float> getAxisValues() {
		return axisvalues;
	}


	/**
	 * Keeps the caller's list as is. The next calculateAxis clears that same list, and
	 * anzahl_axes_values is not updated.
	 */
	public void setAxisValues(ArrayList<Float> values) {
		axisvalues = values;
	}

	
	public float getMax_value() {
		return max_value;
	}

	public float getMin_value() {
		return min_value;
	}

	public int getNachkommastellen() {
		return nachkomma_stellen;
	}

	public int getAnzahl_axes_values() {
		return anzahl_axes_values;
	}

	/**
	 * max_sections+1 evenly spaced values, unrounded, e.g. 0..10 with 5 gives 0,2,4,6,8,10.
	 * Neither the counter nor the decimals are set.
	 */
	private void calculate_axe_nonauto()
	{
		float vgl_max_value;
		float abstand = (max_value - min_value) / max_abschnitte;
		for (int i = 0; i <= max_abschnitte; i++)
		{
			vgl_max_value = min_value + (i*abstand);
			axisvalues.add(vgl_max_value);
		}
	}
	
	private void calculate_axe()
	{
		boolean overlap_zero = false;  // min and max value cross zero (has changed min and/or max value)
		float abstand = (max_value - min_value) / max_abschnitte;
		// True only when min < 0 < max.
		if(!(min_value >= 0 || max_value <= 0))
			overlap_zero = true;
		
		if (!overlap_zero)
		{			
			if (max_value <= 0 )
			{
				if (0-max_value < abstand*1.5f)
					max_value = 0;				
			}
			else if (min_value >=0)
			{
				// A bound within 1.5 sections of zero snaps to zero, e.g. 3..100 with 8 sections:
				// step 12.125, and 3 < 18.19, so min becomes 0.
				if (min_value < abstand * 1.5f)
					min_value = 0;					
			}				
		}
		calculate_between_axes_value( min_value, max_value, overlap_zero );
	}
	
	/*
	 * calculate and set the axe with the marking lines
	 * distance : first check if 0 is in between min and max, then calculate how many lines are in between and find the correct distance
	 * min value: must be calculated
	 * max value: must be calculated
	 */
	private void calculate_between_axes_value( float minvalue, float maxvalue, boolean overlap_zero )
	{
		boolean overlap = overlap_zero;
		float vglt_abstand =0;
		float new_min_value = minvalue;
		float abschnitte = 0;
		
		//maxvalue and minvalue are for sure not equal!
		float bereich = maxvalue - minvalue;
		
		//set the border to avoid that the axis-line finds 2 possible values
		if (overlap && max_abschnitte > 3)
			abschnitte = max_abschnitte - 2 ; // overlap chanced min and max value so we must reduce the range
		else if(!overlap && max_abschnitte > 2)
			abschnitte = max_abschnitte - 2;
		
		//check if the range is to small to calculate a axis
		if (abschnitte <= 0.1f)
		{
			add_axes_value(minvalue);
			if (overlap && max_abschnitte > 2)
				add_axes_value(0);				
			add_axes_value(maxvalue);				
		}
		else
		{
			// Example: 0..100 with 8 sections leaves 6, and 16.67 snaps to 20. This call also sets
			// nachkomma_stellen, which the rounding below relies on.
			vglt_abstand = cast_distance(bereich / abschnitte);
			
			//now calculate the new min_value, this must be a integer multiple of abstand and must be above original min_value
			if (minvalue >= 0)
			{
				
				//how many distances from 0 to min value				
				int distance_to_zero = (int)(minvalue / vglt_abstand);
				
				//is this less than the min_value? if yes, take the next abstand
				if (minvalue > distance_to_zero * vglt_abstand )
				{
					//we increase distance
					if (distance_to_zero > 0)
						new_min_value =  distance_to_zero * vglt_abstand;
					else
						new_min_value  = 0;
				}
				else // take minvalue as the new minvalue
					new_min_value = minvalue;
			}
			else
			{
				int distance_to_zero = (int)((0-minvalue) / vglt_abstand);
				
				//is this less than the min_value? if yes, take the next abstand
				if (0-(distance_to_zero * vglt_abstand) > minvalue )
				{
					new_min_value =  0-((distance_to_zero+1) * vglt_abstand);
					if (nachkomma_stellen > 0)
						new_min_value = round(new_min_value, nachkomma_stellen);
				}
				else // take minvalue as the new minvalue
					new_min_value = minvalue;
			}
			//transfer calculated new values
			min_value = new_min_value;
		
			//now fill up the values depending on vglt_abstand			
			float vergl_max_value = min_value;
			//draw distances as long as there is range left
			for (int i = 0; i < max_abschnitte  && vergl_max_value < maxvalue+vglt_abstand; i++)
			{
				add_axes_value( vergl_max_value );
				max_value = vergl_max_value; // max_value has new value!!
				vergl_max_value += vglt_abstand;
				// Rounding every step keeps float drift out of the labels, e.g. repeated 0.1
				// steps.
				if (nachkomma_stellen > 0)
					vergl_max_value = round( vergl_max_value, nachkomma_stellen );
			}		
		}		
	}
	
	
	/**
	 * Rounds half up through a double, e.g. 0.30000001 with 1 decimal gives 0.3.
	 */
	private float round( float value, int nachkomma_stellen )
	{
		double factor = Math.pow(10, nachkomma_stellen);
		value = (float) (Math.round(value * factor) / factor);	
		return value;
	}
	
	/**
	 * Snaps a positive step to 1, 2, 5 or 10 times a power of ten and sets nachkomma_stellen as a
	 * side effect. Example: 0.034 scales to 3.4 with 2 decimals, giving 0.05. 0.07 scales to 7,
	 * which becomes 10 with 1 decimal, giving 0.1.
	 */
	private float cast_distance( float abstand)
	{
		float general_factor = 1;
		float return_value = 1;
		nachkomma_stellen = 0;
		
		//find the factor that brings the distance into the range 1..10
		while (abstand > 10 || abstand < 1)
		{
			if (abstand > 10 )
			{
				general_factor *= 10;
				abstand /= 10;
			}
			else if (abstand < 1)
			{
				nachkomma_stellen++;
				general_factor /= 10;
				abstand *= 10;
			}
		}
		// now we know how the decimal place is moved , we must find a reasonable value for the distance
		// example: if it takes 1.5, changing it to 2 is much better than changing to 1.0
		if (abstand > 1 && abstand <=2)
			return_value = 2;
		else if (abstand > 1 && abstand <= 5)
			return_value = 5;
		else if (abstand > 5)
		{
			//pick next factor (which will be multiply with 10) and reduce the number of decimals by 1
			if (nachkomma_stellen > 0)
			nachkomma_stellen--;
			return_value = 10;
		}
		else
			return_value = abstand;
		
		return_value *= general_factor;
		if (nachkomma_stellen > 0)
			return round(return_value, nachkomma_stellen);
		else
			return return_value;
	}
	
	
	/**
	 * Keeps the counter equal to the number of values added.
	 */
	private void add_axes_value( float vergl_max_value )
	{
		anzahl_axes_values++;
		axisvalues.add(vergl_max_value);
	}
}
