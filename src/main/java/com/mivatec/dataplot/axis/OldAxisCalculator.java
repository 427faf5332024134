package com.mivatec.dataplot.axis;

import android.util.Log;

import java.util.ArrayList;

/**
 * Builds a list of axis values from a value range and a number of sections.
 */
@Deprecated
public class OldAxisCalculator {

	private final static String TAG = "com.mivatec.dataplot.axis.OldAxisCalculator";

	private float max_value = 0;
	private float min_value = 0;
	private float max_abschnitte = 0;
	private int nachkomma_stellen = 0;
	private int digits = 0;
	private int anzahl_axes_values = 0;

	private ArrayList<Float> axisvalues;

	ArrayList<String> mStringAxisValues = new ArrayList<String>();

	public OldAxisCalculator() {
		axisvalues = new ArrayList<Float>();
	}

	/**
	 * Minimum scale value;
	 * Note: the scale is extended down to this value when it is
	 * lower than the smallest axis value
	 *
	 * @param scale user defined minimum axis scale
	 */
	public void setMinimumScaleValue(Float scale) {
		mMinimumScale = scale;
	}

	/**
	 * Maximum scale value;
	 * Note: the scale is extended up to this value when it is
	 * higher than the largest axis value
	 *
	 * @param scale user defined maximum axis scale
	 */
	public void setMaximumScaleValue(Float scale) {
		mMaximumScale = scale;
	}

	/**
	 * Set minimum scale interval delta;
	 * Note: adjusted scale is equally distributed outside boundaries of original scale
	 *
	 * @param delta
	 */
	public void setMinimumDeltaScale(Float delta) {
		mMinimumDeltaScale = delta;
	}

	/**
	 * Calculates the axis value, is called from the outside class
	 * @param min_value the minimum number on the scale
	 * @param max_value the maximum number on the scale
	 * @param max_abschnitte how many sections are in the scale
	 * @param auto whether to calculate the values automatically or not
	 * @return false if an error occurs
	 */
	public boolean calculateAxis(float min_value, float max_value,
			float max_abschnitte, boolean auto) {

		// set min and max values
		if (mMaximumScale != null) {
			// The user scale bounds can only widen the range, never narrow it.
			this.max_value = Math.max(mMaximumScale, max_value);
		}
		else {
			this.max_value = max_value;
		}

		if (mMinimumScale != null) {
			this.min_value = Math.min(mMinimumScale, min_value);
		}
		else {
			this.min_value = min_value;
		}

		// The delta is computed from the arguments, so when it applies it replaces any widening
		// done by the scale bounds. Example: 2..4 with delta 10 becomes -2..8.
		if (mMinimumDeltaScale != null) {
			float range = max_value - min_value;

			if (mMinimumDeltaScale > range) {
				float delta = (mMinimumDeltaScale - range) * 0.5f;

				this.min_value = min_value - delta;
				this.max_value = max_value + delta;
			}
		}

		this.max_abschnitte = max_abschnitte;
		this.nachkomma_stellen = 0;
		this.anzahl_axes_values = 0;

		// The list is cleared before validation, so a rejected call leaves it empty.
		axisvalues.clear();

		// Check if the inserted values are correct, in this case we make no
		// calculation
		if (min_value > max_value)
			return false;

		if (max_abschnitte < 2)
			return false;

		// If minimum and maximum are equal, the maximum is raised by 1
		if (this.min_value == this.max_value)
			this.max_value = this.min_value + 1;

		if (auto == true) {
			calculate_axe(); // Auto Scale
		} else {
			calculate_axe_nonauto(); // Manual Scaling
		}
		this.anzahl_axes_values = axisvalues.size();

		Log.v(TAG, "min_value=" + min_value 
				+ " max_value=" + max_value 
				+ " max_abschnitte="
				+ max_abschnitte 
				+ " auto=" + auto);
		Log.v(TAG, axisvalues.toString());

		return true;
	}

	/**
	 * Returns a ArrayList where all axes calculated value
	 * members are member
	 * @return an array of axis values
	 */
	public ArrayList<Float> getAxisValues() {
		// This returns the live list, which every later calculateAxis clears and refills.
		return axisvalues;
	}

	/**
	 * Sets the predefined values of the axis
	 * @param axisvalues array of the axis values
	 */
	public void setAxisValues(ArrayList<Float> axisvalues) {
		// The given list becomes the working list, so later calculations clear and refill the
		// caller's list.
		this.axisvalues = axisvalues;
	}

	/**
	 * 
	 * @return the maximum value
	 */
	public float getMax_value() {
		return this.max_value;
	}

	/**
	 * 
	 * @return the minimum value
	 */
	public float getMin_value() {
		return this.min_value;
	}

	/**
	 * 
	 * @return the number of decimal places
	 */
	public int getNachkommastellen() {
		return this.nachkomma_stellen;
	}

	/**
	 * Returns the stored number of axis values
	 * 
	 * @return the number of axis values
	 */
	public int getAnzahl_axes_values() {
		return this.anzahl_axes_values;
	}

	/**
	 * Calculates u.d. axis without auto function
	 */
	private void calculate_axe_nonauto() {

		// Zwischenwerte
		float differenz = (max_value-min_value)/Math.max(1, (int)max_abschnitte-2);
		// Produces max_abschnitte - 1 evenly spaced values starting at min. Example: 0..100 with 6
		// gives 0, 25, 50, 75, 100.
		for(int i = 0; i<= (int)max_abschnitte-2; i++) {
			axisvalues.add((float)(min_value+i*differenz));
		}
	}

	/**
	 * Calculates a optimal axis with automatic scaling
	 */
	private void calculate_axe() {

		float distance;
		boolean axistype = false; // if there are positive and negative values then axistype = true, for only positive/negative values it is false

		// First we calculate the value of the optimum distance

		distance = ((max_value - min_value) / max_abschnitte);

		// Here we check what type of axis we use
		if ((min_value < 0) && (max_value > 0))
			axistype = true; // = Axis with positive and negative values
		else
			axistype = false; // = Axis with only positive or only negative values

		// Snap the scale end to 0 when it lies close to 0
		if (axistype == false) {

			if (max_value <= 0) {
				float verbleibend = 0 - max_value;
				if (verbleibend < (1.5f * distance)) {
					this.max_value = 0;
				}
			} else {
				// A positive minimum within 1.5 steps of zero snaps to 0. Example: 10..100 with 10
				// sections has a step of 9, and 10 < 13.5, so the minimum becomes 0.
				if ((min_value >= 0) && (min_value < (1.5f * distance)))

					this.min_value = 0;

			}

		}

		// Now we can calculate the inner values
		calculate_between_axes_value(min_value, max_value, axistype);

	}

	/**
	 * It generates the correct distribution for the inner values
	 * @param min_value the smallest value of the scala
	 * @param max_value the largest value of the scala
	 * @param axistype true if the axis have different signs for the min and
	 *                  max values
	 */
	private void calculate_between_axes_value(float min_value, float max_value,
			boolean axistype) {

		// 1) Calculating how many sections are remaining to determine the
		// distance
		// 2) Calculate the number of axis values
		// 3) Calculate the distance in order to insert the values into the axis

		float abstand, axestmp = 0;
		int j;

		float diff_value = max_value - min_value;

		// A mixed-sign axis needs more than 3 sections to get intermediate values, otherwise more
		// than 2.
		if (((axistype == true) && (max_abschnitte > 3))
				|| (axistype == false) && (max_abschnitte > 2)) {

			axestmp = max_abschnitte - 2;
		}

		// if there are no intermediate sections
		if (axestmp <= (float) 0.1) {
			add_axes_value(this.min_value); // we insert the minimum
			if ((axistype == true) && (max_abschnitte > 2)) {
				add_axes_value(0); // if 0 exists it is also inserted
			}
			add_axes_value(max_value); // we insert the maximum
		} else {
			abstand = this.cast_distance(diff_value / axestmp); // it calculates the optimal distance
			this.nachkomma_stellen = this.digits;

				// We insert the first value
				float wert = min_value;
	
				if (min_value >= 0) {
					// start at the step below the minimum, or at 0 near the origin
					j = (int) (min_value / abstand);
					// Example: min 23 with step 10 gives j 2, and wert becomes 20. When j is 0,
					// wert is 0. When min is an exact multiple, wert stays min.
					if ((float) j * abstand < min_value) {
						if (j > 0) {
							wert = j * abstand;
						} else {
							wert = 0;
						}
					}
				} else { // negative axis
					j = (int) ((0 - min_value) / abstand);
					float test = 0 - (j * abstand);
					// Rounds down to a multiple of the step. Example: min -23 with step 10 gives
					// wert -30.
					if (test > min_value) {
						j++;
						wert = round((0 - (j * abstand)), this.digits);
					}
				} // end else
				// Stops after max_abschnitte values or once wert reaches max + step, so the last
				// value can exceed max. Example: -30 with step 10 and max 45 ends at 50.
				j = 0;
				// the maximum number of sections is inserted, no inner values
				// are determined
				while ((j < this.max_abschnitte)
						&& ((wert < max_value + abstand))) {
	
					add_axes_value(wert); // we insert the value
					// the rounding could be imprecise
					wert = round(wert + abstand, this.digits); // new value calculated
	                j++;
				}
		} // end else

	}

	/**
	 * Rounds the number, trying to avoid that super small numbers exist
	 * @param d the number to be rounded
	 * @param exponent how many decimal places we go
	 * @return number, the rounded number as float
	 */
	private float round(float d, int exponent) {
		// Example: d 1.2345 with exponent 2 gives 123.45, which rounds to 123 and returns 1.23.
		double makefloat = Math.pow(10f, exponent);
		return (float) (Math.round(d * makefloat) / makefloat);

	}

	/**
	 * This is called only by the method to define the correct which is the
	 * optimal scale distance (each step is either 1, 2, 5 or 10)
	 * @param distance prior distance
	 * @return distance, new distance
	 */
	private float cast_distance(float distance) {
		// Normalises the value into 1..10, picks 2, 5 or 10, then scales back. Example: 0.037
		// becomes 3.7 with digits 2, and returns 0.05. 37 returns 50.
		float d = distance;
		float exponent = 1.0f;
		this.digits = 0;

		// at first I set the floating point on the right place
		// the logical right number of decimal places result
		while ((d > 10) || (d < 1)) {
			if (d > 10) {
				d /= 10.0f;
				exponent *= 10.0f;
			} else {
				if (d < 1.0f) {
					d *= 10.0f;
					exponent /= 10.0f;
					digits++;
				}
			} // end else
		}

		// A d of exactly 1 matches no test and stays 1.
		if ((d > 1) && (d <= 2))
			d = 2.0f;
		else {
			if ((d > 1) && (d <= 5))
				d = 5.0f;
			else {
				if (d > 5)
					d = 10.0f;

			}
		}

		// Multiply by the exponent
		d *= exponent;
		// Here we rounding the value
		d = round(d, this.digits);

		return d;
	}

	/**
	 * This method inserts the value into the array
	 * @param value the value for the array
	 */
	private void add_axes_value(float value) {
		axisvalues.add(value);
	}

	/**
	 * null means the bound is not set.
	 */
	private Float mMaximumScale = null;
	private Float mMinimumScale = null;
	private Float mMinimumDeltaScale = null;
}
