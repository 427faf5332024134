/*
 * Turns workout values held in metric base units (meters, meters per second, joules, degrees
 * Celsius, kilograms, milliseconds) into display strings or numbers in the units the user picked,
 * and turns user input in those units back again. The unit-aware methods read their setting from
 * the default SharedPreferences on each call and parse it as an int, with "0" as the fallback and
 * 0 meaning the metric choice; a non-numeric stored value throws NumberFormatException. The
 * From/format methods and the matching Back methods approximately undo each other under the same
 * setting. Date helpers take their locale from getLocale, and the sport helpers map between
 * settings-list positions and sport numbers using the array parsed once in the constructor.
 */
package com.mivatec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalsarix.global.types.Gender;
import com.mivatec.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class WorkoutFormater {

	/**
	 * Log tag used when parsing a date-time string fails.
	 */
	private final String TAG = "WorkoutFormater";
	private SharedPreferences mSharedPreference;
	private Context mContext;
	private Resources mResources;
	/**
	 * Sport numbers in the order of the settings sport list, so list position i maps to
	 * mSportValues[i]; filled by the constructor and read by getSportNumber and getSportListNr.
	 */
	private int[] mSportValues;
	
	/**
	 * Stores the application context taken from the given one for resource and preference lookups.
	 * Parses every entry of the sport values array into an int; a non-numeric entry throws
	 * NumberFormatException, so construction fails.
	 */
	public WorkoutFormater(Context context) {
		mContext = context.getApplicationContext();
		mResources = mContext.getResources();
		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		String[] sportValuesString = mResources.getStringArray(R.array.settings_sports_values);
		mSportValues = new int[sportValuesString.length];
		
		for (int i = 0; i< sportValuesString.length; i++){
			mSportValues[i] = Integer.parseInt(sportValuesString[i]);
		}
	}
	
	/*
	 * temperature formatter
	 */
	public String formatTemperature(final double degrees_C, final boolean units){
		
		// Only 0 selects Celsius, which is also the fallback when no unit is stored. Every other
		// stored number takes the Fahrenheit branch.
		int temperatureUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_temperature_key), "0"));
		
		// The pattern "#0.0" gives one decimal and at least one integer digit: 20 °C formats as
		// "20.0", and under Fahrenheit 32 + 20 * 9 / 5 = 68 gives "68.0". When units is set, a
		// space and the unit symbol follow.
		String temperatureString = "";
		DecimalFormat df = new DecimalFormat("#0.0");
		if (temperatureUnitNr == 0) { // °C
			df = new DecimalFormat("#0.0");
			if (units) temperatureString = df.format(degrees_C) + " " + mResources.getString(R.string.wf_unit_degree_celsius);
			else temperatureString = df.format(degrees_C); 
		} else { // °F
			df = new DecimalFormat("#0.0");
			double fehrenheid = 32 + (double)(degrees_C * 9) / 5;
			if (units) temperatureString = df.format(fehrenheid) + " " + mResources.getString(R.string.wf_unit_degree_fahrenheit);
			else temperatureString = df.format(fehrenheid);
		}
		return temperatureString;
	}
	
	/*
	 * General settings -> other conversions
	 */
	public double convertTempFrom(final double degrees_C){
		
		// Turns a stored Celsius value into the user's temperature unit for display or editing;
		// under Fahrenheit 20 becomes 68.
		int temperatureUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_temperature_key), "0"));
		double degreeTemp = 0.0;
		if (temperatureUnitNr == 0) { // °C
			degreeTemp = degrees_C;
		} else { // °F
			degreeTemp = 32 + (double)(degrees_C * 9) / 5;
		}
		return degreeTemp;
	}
	/**
	 * Takes a value entered in the user's unit and returns Celsius: (68 - 32) * 5 / 9 = 20. Under
	 * Celsius the input is returned unchanged.
	 */
	public double convertTempBack(final double degrees_F){
		
		int temperatureUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_temperature_key), "0"));
		double degreeTemp = 0.0;
		if (temperatureUnitNr == 0) { // °C
			degreeTemp = degrees_F;
		} else { // °F
			degreeTemp = (double)((degrees_F - 32) * 5) / 9;
		}
		return degreeTemp;
	}
	/**
	 * Meters to display elevation: unchanged for setting 0, otherwise feet, so 100 m becomes
	 * 328.084 ft. Shares the length setting with distance, speed and pace.
	 */
	public double convertElevationFrom(final double elevation){
		
		int elevationUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue;
		if (elevationUnitNr == 0) { // m
			calcValue = elevation; 
		} else { // ft
			calcValue =  elevation * 3.28084;
		}
		return calcValue;
	}
	/**
	 * Inverse of convertElevationFrom: feet times 0.3048 gives meters, so 328.084 ft returns about
	 * 100 m.
	 */
	public double convertElevationBack(final double elevationFT){
		
		int elevationUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue;
		if (elevationUnitNr == 0) { // m
			calcValue = elevationFT; 
		} else { // foot
			calcValue =  elevationFT * 0.3048;
		}
		return calcValue;
	}
	/**
	 * Turns energy typed in kJ or kcal into whole joules, the unit formatEnergy expects. 2.5 kJ
	 * gives 2500 J; 100 kcal gives 100 * 4.1868 * 1000 = 418680 J. The int cast drops any fraction
	 * toward zero.
	 */
	public int convertEnergyBack(final double energyEntered){

		int energyUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_energy_key), "0"));
		double joule = energyEntered;
		if (energyUnitNr == 0) { // kJ
			joule = energyEntered * 1000.0;
		} else { //kcal
			joule = energyEntered * 4.1868 * 1000;
		}
		
		return (int)joule;
	}
	/**
	 * Converts meters per second to km/h (times 3.6) or mph (divided by 0.44704, the meters per
	 * second in one mph); 10 m/s gives 36 km/h or about 22.37 mph.
	 */
	public double convertSpeedFrom(final double msSpeed){
		
		int speedUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue;
		if (speedUnitNr == 0) { // km/h
			calcValue = msSpeed * 3.6; 
		} else {
			calcValue =  msSpeed / 0.44704; // mph
		}
		return calcValue;
	}
	/**
	 * Inverse of convertSpeedFrom, returning meters per second: 36 km/h gives 10 m/s.
	 */
	public double convertSpeedBack(final double speedEntered){
	
		int speedUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue; 
		if (speedUnitNr == 0) { // km/h
			calcValue =  speedEntered / 3.6; 
		} else {
			calcValue =  speedEntered * 0.44704; // mph
		}
		return calcValue;
	}
	
	//convert speed to pace
	public int[] convertPaceFromSpeed(final double speedValue) {
		
		// Returns seconds per kilometer or per mile split into hours, minutes and seconds, with
		// seconds truncated rather than rounded as formatPace does. Speeds at or below 0.2777...
		// m/s (1 km/h) leave the value at zero, which also keeps the division away from zero.
		double calcValue = 0;
		int speedUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		int hour = 0, min = 0, sec = 0;
		int [] hourMinSec = new int[3]; 
		
		if(speedValue > 0.2777777777) {
			calcValue = (1.0 / speedValue);
			if (speedUnitNr == 0) { // min/km
				calcValue = calcValue * 1000.0;
			} else if (speedUnitNr == 1) { //min/mi
				// 1000 / 0.621371 is about 1609.34 meters, so this gives seconds per mile.
				calcValue = calcValue * 1000.0 / 0.621371;
			} else {
				// A length setting other than 0 or 1 yields 0, 0, 0.
				calcValue = 0;
			}
		}
		
		// Example: 3 m/s under km gives 333.33 s, so hour 0, min 5, sec 33.
		hour = (int)(calcValue / 3600.0);
		calcValue = calcValue % 3600.0;
		min = (int)(calcValue / 60.0);
		sec = (int)((calcValue % 60.0) / 1.0);
		
		hourMinSec[0] = hour;
		hourMinSec[1] = min;
		hourMinSec[2] = sec;
		
		return hourMinSec;
	}
	/**
	 * Reads the array as hours, minutes and seconds of pace and returns meters per second: 0:05:00
	 * per km is 300 s, giving 1000 / 300 = 3.33 m/s. The array needs at least three elements.
	 * Because the dividend is a double, an all-zero pace gives Infinity rather than an exception.
	 */
	public double converPaceBackToSpeed(final int[] HourMinSec){
		
		int speedUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue = 0;
		int pace = 0;
		
		pace = HourMinSec[0] * 3600 + HourMinSec[1] * 60 + HourMinSec[2];

		if (speedUnitNr == 0) { // km
			calcValue = 1000.0 / pace;
		} else {
			// 1609.34 meters per mile; any setting other than 0 is treated as miles here.
			calcValue = 1609.34 / pace;
		}
		
		return calcValue;
	}	
	
	//convert distance to various
	public double convertDistanceFrom(final double distance) {
		
		// Meters to kilometers or miles for display or editing: 5000 m gives 5.0 km or about 3.107
		// mi.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue;
		if (unitNr == 0) { // km
			calcValue = distance/1000.0;
		} else {
			calcValue = distance * 0.000621371192; // mi
		}

		return calcValue;
	}
	/**
	 * Inverse of convertDistanceFrom, returning meters; dividing by the miles-per-meter factor
	 * turns 3.107 mi back into about 5000 m.
	 */
	public double convertDistanceBack(final double distance) {
		
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue;
		if (unitNr == 0) { // km
			calcValue = distance * 1000.0;
		} else {
			calcValue = distance / 0.000621371192; // mi
		}

		return calcValue;
	}
	
	/**
	 * Takes a body length in meters and returns centimeters or inches: 1.8 m gives 180 cm or about
	 * 70.87 in.
	 */
	public double convertBodymeasuerLengthFrom(final double length){
		
		int LengthUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue;
		if (LengthUnitNr == 0) { // cm
			calcValue = length * 100.0; 
		} else { // inker
			calcValue =  length * 39.3701;
		}
		return calcValue;
	}
	/**
	 * Inverse of convertBodymeasuerLengthFrom, returning meters.
	 */
	public double convertBodymeasuerLengtheBack(final double cmIn){
		
		int LengthUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		double calcValue;
		if (LengthUnitNr == 0) { // cm
			calcValue = cmIn / 100.0; 
		} else { //inker
			calcValue =  cmIn / 39.3701;
		}
		return calcValue;
	}	
	
	/**
	 * Weight is kept in kilograms; setting other than 0 returns pounds, so 70 kg gives about
	 * 154.32 lb.
	 */
	public double convertBodymeasuerWeightFrom(final double weight){
		
		int WeightUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_weight_key), "0"));
		double calcValue;
		if (WeightUnitNr == 0) { // Kg
			calcValue = weight; 
		} else { //Lb
			calcValue =  weight * 2.20462;
		}
		return calcValue;
	}
	/**
	 * Inverse of convertBodymeasuerWeightFrom, returning kilograms.
	 */
	public double convertBodymeasuerWeightBack(final double weightLB){
		
		int WeightUnitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_weight_key), "0"));
		double calcValue;
		if (WeightUnitNr == 0) { // Kg
			calcValue = weightLB; 
		} else { // Lb
			calcValue =  weightLB / 2.20462;
		}
		return calcValue;
	}	

	
	
	/*
	 * General formatters
	 */
	public String formatDate(long milliseconds, int entry_format) {
		// entry_format is a DateFormat style constant such as DateFormat.SHORT or DateFormat.LONG;
		// the locale comes from getLocale, so only the listed languages keep their own date
		// layout.
		DateFormat df = DateFormat.getDateInstance(entry_format, getLocale());
		Calendar calendar = df.getCalendar();
		calendar.setTimeInMillis(milliseconds);
		String returnString = df.format(calendar.getTime());
		return returnString;	
	}

	/**
	 * Builds chart axis labels. entry_format 0 gives the locale's short date, 1 the
	 * CalendarWeek_short string quoted as literal text plus week number and two-digit year, 2 the
	 * abbreviated month and two-digit year, 3 the year; any other value keeps the four-digit year
	 * pattern created first.
	 */
	public String formatDateAxis(long milliseconds, int entry_format) {
		DateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());

		switch (entry_format) {
		case 0:
			sdf = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());   	    	
			break;
		case 1:
			sdf = new SimpleDateFormat("'"+mResources.getString(R.string.CalendarWeek_short)+"' w'-'yy", Locale.getDefault());
			break;
		case 2:
			sdf = new SimpleDateFormat("MMM yy", Locale.getDefault());
			break;
		case 3:
			sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
			break;
		default:
			break;    	      
		}

		Calendar gregorianCalender = GregorianCalendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		gregorianCalender.setTimeInMillis(milliseconds);
		// Because 'yy' prints the calendar year of the chosen day, a week straddling New Year
		// could show a year that does not match its number; week 1 is moved to the last day of its
		// week and week 53 to the first day of its week so the year is taken from the side the
		// week belongs to.
		if(entry_format == 1){
			if(gregorianCalender.get(Calendar.WEEK_OF_YEAR) == 1){
				gregorianCalender.set(Calendar.DAY_OF_WEEK, gregorianCalender.getFirstDayOfWeek());
				gregorianCalender.add(Calendar.DAY_OF_WEEK, 6);
			}else if(gregorianCalender.get(Calendar.WEEK_OF_YEAR) == 53){	
				gregorianCalender.set(Calendar.DAY_OF_WEEK, gregorianCalender.getFirstDayOfWeek());
			}
		}

		String returnString = sdf.format(gregorianCalender.getTime());
		return returnString;	
	}
	
	/**
	 * Same as formatDate but with separate DateFormat style constants for the date part and the
	 * time part.
	 */
	public String formatDateTime(long milliseconds, int date_format, int time_format) {
		DateFormat df = DateFormat.getDateTimeInstance(date_format, time_format, getLocale());
		Calendar gregorianCalender = df.getCalendar();
		gregorianCalender.setTimeInMillis(milliseconds);
		String returnString = df.format(gregorianCalender.getTime());
		return returnString;		    	      
	}

	/**
	 * Parses text in the fixed pattern yyyy-MM-dd HH:mm:ss in the device's default time zone and
	 * reformats it with the given styles. Any exception, including text that does not match, is
	 * logged and the empty string is returned.
	 */
	public String formatDateTime(String dateTime, int date_format, int time_format){
		String formattedDate="";
		try {
			SimpleDateFormat parcer= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = parcer.parse(dateTime);
			
			formattedDate = DateFormat.getDateTimeInstance(date_format, time_format, getLocale()).format(date);
		} catch (Exception e) {
			Log.v(TAG,e.getMessage());
		}
		return formattedDate;		    	      
	}		
	
	/**
	 * Format distances
	 */
	public String formatDistance(final double distance, final boolean units) {
		
		// Distance arrives in meters and is shown in km or miles with three decimals, so 1234 m
		// gives 1.234 km or 0.767 mi. String.format uses the default locale, so the decimal
		// separator follows the device. A length setting other than 0 or 1 returns the empty
		// string.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String distanceString = "";
		
		switch (unitNr) {
		case 0: // m km
			if (units) distanceString = String.format("%.3f", distance * 0.001) + " " + mResources.getString(R.string.wf_unit_km);
			else distanceString = String.format("%.3f", distance * 0.001);
			break;
		case 1: // ft mi
			if (units) distanceString = String.format("%.3f",distance * 0.000621371) + " " + mResources.getString(R.string.wf_unit_mi);
			else distanceString = String.format("%.3f",distance * 0.000621371);
			
			break;
		}
		return distanceString;
	}
	
	/**
	 * Format distances with the given number of decimal digits.
	 */	
	public String formatDistance(final double distance, final boolean units, final int digits) {
		
		// digits is spliced into the pattern, so 1 builds "%.1f" and 1234 m prints as 1.2 km.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String distanceString = "";
		
		switch (unitNr) {
		case 0: // m km
			if (units) distanceString = String.format("%." + digits +"f", distance * 0.001) + " " + mResources.getString(R.string.wf_unit_km);
			else distanceString = String.format("%." + digits +"f", distance * 0.001);
			break;
		case 1: // ft mi
			if (units) distanceString = String.format("%." + digits +"f",distance * 0.000621371) + " " + mResources.getString(R.string.wf_unit_mi);
			else distanceString = String.format("%." + digits +"f",distance * 0.000621371);
			break;
		}
		return distanceString;
	}
	
	/**
	 * Format distances for segments marker, no units.
	 */	
	public String formatSegmentsMarker(final double distance) {
		
		// Same conversion with one decimal and no unit: 2500 m gives 2.5, or 1.6 under miles.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String distanceString = "";
		
		switch (unitNr) {
		case 0: // m km
			distanceString = String.format("%.1f", distance * 0.001);
			break;
		case 1: // ft mi
			distanceString = String.format("%.1f",distance * 0.000621371);
			
			break;
		}
		return distanceString;
	}	
	
	/**
	 * Format elevation.
	 */
	public String formatElevation(final double elevation, final boolean units, final boolean shortUnits) {
		
		// Elevation in meters is rounded to whole meters or feet; shortUnits picks the short feet
		// label and only matters when units is set and the setting is feet.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String elevationString = "";
		
		switch (unitNr) {
		case 0: // m
			if (units) elevationString = String.format("%.0f", elevation) + " " + mResources.getString(R.string.wf_unit_m);
			else elevationString = String.format("%.0f", elevation);
			break;
		case 1:  // ft
			if (units){
				if(shortUnits) elevationString = String.format("%.0f", elevation * 3.28084) + " " + mResources.getString(R.string.wf_unit_ft_short);
				else elevationString = String.format("%.0f", elevation * 3.28084) + " " + mResources.getString(R.string.wf_unit_ft);
			} else elevationString = String.format("%.0f", elevation * 3.28084);
			break;
		}
		return elevationString;
	}	
	
	/**
	 * Format speed.
	 */
	public String formatSpeed(final double speed, final boolean units) {
		
		// Speed arrives in m/s; 2.236936 is mph per m/s, so 10 m/s prints as 36.00 km/h or 22.37
		// mph.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String speedString = "";
		switch (unitNr) {
		case 0: // m/s km/h
			if (units) speedString = String.format("%.2f", speed * 3.6) + " " + mResources.getString(R.string.wf_unit_km_per_h);
			else speedString = String.format("%.2f", speed * 3.6);
			break;
		case 1: // mph
			if (units) speedString = String.format("%.2f",speed * 2.236936) + " " + mResources.getString(R.string.wf_unit_mph);
			else speedString = String.format("%.2f",speed * 2.236936);
			break;
		}
		return speedString;
	}
	
	/**
	 * Format speed.
	 */
	public double formatSpeed(double speed) {
		
		// Numeric version of the same conversion; a setting other than 0 or 1 returns the m/s
		// value unchanged.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		switch (unitNr) {
		case 0: // m/s km/h
			speed *= 3.6;
			break;
		case 1: // mph
			speed *= 2.236936;
			break;
		}
		return speed;
	}	
	
	/**
	 * Format pace from speed.
	 */
	public String formatPacefromSpeed(final double sValue, final boolean units) {

		// Pace here is seconds per meter, the reciprocal of m/s; at or below 1 km/h it stays 0 and
		// formatPace prints 00:00.
		double paceValue = 0.0;
		
		if(sValue > 0.2777777777) // ignore speeds below 1 km/h
			paceValue = (1.0 / sValue);
		
		return formatPace(paceValue,units);	
	}	
	
	/**
	 * Format pace.
	 */
	public String formatPace(final double pValue, final boolean units) {
		
		// pValue is seconds per meter. Multiplying by 1000 gives seconds per km, and dividing that
		// by 0.621371 gives seconds per mile. A setting other than 0 or 1 leaves the value at 0
		// and the unit empty.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String paceString = "";
		int hour = 0, min = 0, sec = 0;
		//calculate seconds per 1000 meter
		double calcValue = 0;
		double msec = 0;
		String unit = "";
		
		switch (unitNr) {
		case 0: // km
			calcValue = pValue * 1000.0;
			unit = " " + mResources.getString(R.string.wf_unit_min_per_km);
			break;
		case 1: //mile
			calcValue = (pValue * 1000) / 0.621371;
			unit = " " + mResources.getString(R.string.wf_unit_min_per_mi);
			break;
		}
		
		hour = (int)(calcValue / 3600.0);
		calcValue = calcValue % 3600.0;
		min = (int)(calcValue / 60.0);
		sec = (int)((calcValue % 60.0) / 1.0);
		
		// msec is the fractional second in thousandths, taken from the remainder left after the
		// hour split, and drives rounding to the nearest second.
		msec = (int)(calcValue % 1.0 * 1000.0);
		
		// Rounds up when the fraction exceeds half a second, carrying into minutes and hours:
		// 359.6 s gives 5 min 59 s plus 600 ms, so sec wraps to 0 and min becomes 6, printed
		// 06:00. Exactly half a second is not rounded up.
		if(msec > 500){
			if(sec < 59) sec++;
			else{
				if(min < 59) min++;
				else{
					hour ++;
					min = 0;
				}
				sec = 0;
			}
		}
			
		// Hours appear only when non-zero, so 333 s prints as 05:33 and 3725 s as 01:02:05.
		if (hour == 0){
			paceString = String.format("%02d:%02d", min, sec);
		} else {
			paceString = String.format("%02d:%02d:%02d", hour, min, sec);
		}
		if (units) paceString = paceString + unit;
		return paceString;	
	}	
	
	/**
	 * Format heart rate.
	 */
	public String formatHeartrate(final double heartrate, final boolean units) {
		// %.0f rounds half up to a whole number, so 142.5 prints as 143.
		String heartrateString = "";
		if (units) heartrateString = String.format("%.0f", heartrate) + " " + mContext.getString(R.string.bpm);
		else heartrateString = String.format("%.0f", heartrate);
		return heartrateString;
	}

	/**
	 * Format energy.
	 */
	public String formatEnergy(final double energy, final boolean units) {
		
		// energy is in joules: dividing by 1000 gives kJ, and multiplying by 0.2388... kcal per kJ
		// gives kcal, so 418680 J shows as 419 kJ or 100 kcal, matching what convertEnergyBack
		// produces.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_energy_key), "0"));
		String energyString = "";
		
		switch (unitNr) {
		case 0: // kJ
			if (units) energyString = String.format("%.0f", energy / 1000.) + " " + mContext.getString(R.string.wf_unit_kJ);
			else energyString = String.format("%.0f", energy / 1000.);
			break;
		case 1: //kcal
			if (units) energyString = String.format("%.0f",energy * 0.2388458966275 / 1000.) + " " + mContext.getString(R.string.wf_unit_kcal);
			else energyString = String.format("%.0f",energy * 0.2388458966275 / 1000.);
			break;
		}
		
		return energyString;
	}
		
	/**
	 * size is in centimeters. Setting 0 truncates to whole cm; setting 1 splits into whole feet
	 * and rounded inches.
	 */
	public String formatSize(final float size) {

		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String returnString = "";
		
		switch (unitNr) {
		case 0: // cm
			returnString = (int) (size) + " "  + mContext.getString(R.string.wf_unit_cm);
			break;
		case 1: //inker
			int foot = (int) (size / 30.48f);
			int inker = Math.round((size - (foot *  30.48f)) / 2.54f);
			// Rounding can push the inches to 12: 182 cm is 5 ft plus 11.65 in, rounded to 12, so
			// it carries into 6 ft 0 in.
			if (inker >= 12) {
				foot++;
				inker -= 12;
			}
			returnString = (int) (foot) + " ' " + " "  + inker + " \"";
			break;
		}
		return returnString;
	}	
	
	/**
	 * size is in meters, unlike formatSize: 1.8 m shows as 180 cm, or 71 in from 1.8 * 39.37 =
	 * 70.87 rounded.
	 */
	public String formatSizeBody(final double size, final boolean units) {

		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String returnString = "";
		
		switch (unitNr) {
		case 0: // m
			if (units) returnString = String.format("%.0f", size * 100.0) + " " + mContext.getString(R.string.wf_unit_cm);
			else returnString = String.format("%.0f", size * 100.0);
			break;
		case 1: //inker
			int inker = (int)Math.round(size * 39.37);
			if (units) returnString = inker + " " + mContext.getString(R.string.wf_unit_in);
			else returnString = "" + inker;
			break;
		}
		return returnString;
	}
	
	/**
	 * Weight in kilograms; dividing by 0.45359236 kg per pound gives pounds, so 70 kg shows as
	 * 154.3 lb, with one decimal in both units.
	 */
	public String formatWeight(final float weight,final boolean units) {

		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_weight_key), "0"));
		String returnString = "";
		
		switch (unitNr) {
		case 0: // kg
			if(units) returnString = String.format("%.1f", weight) + " " + mContext.getString(R.string.wf_unit_kg);
			else returnString = String.format("%.1f", weight);
			break;
		case 1: // lb
			if(units) returnString = String.format("%.1f", weight / 0.45359236f) + " " + mContext.getString(R.string.wf_unit_lb);
			else returnString = String.format("%.1f", weight / 0.45359236f);
			break;
		}
		return returnString;
		
	}
	/**
	 * Maps each listed Gender constant to its localized label; any other constant leaves null, and
	 * a null argument throws NullPointerException when the switch runs.
	 */
	public String formatGender(Gender gender) {
		String gen = null;
		switch (gender) {
		case MALE:
			gen = mContext.getString(R.string.Male);
			break;
		case FEMALE:
			gen = mContext.getString(R.string.Female);
			break;
		case UNDEFINED:
			gen = mContext.getString(R.string.Undefined);
			break;
		}
		
		return gen;
	}
	
	/**
	 * The icon id is the drawable field of the sport parameters that Sports returns for
	 * sportProfile.
	 */
	public int formatSmallSportIconId(int sportProfile, int internalType, boolean isIndor) {
		return Sports.getSportParameter(sportProfile).drawable;
	}

	/**
	 * Maps a position in the settings sport list to its sport number. An index outside the list
	 * falls back to the default sport stored in preferences, or 0 if none is stored.
	 */
	public int getSportNumber(final int listNr) {
		String defaultSport = mResources.getString(R.string.settings_app_default_sport_key);
		int number = Integer.parseInt(mSharedPreference.getString(defaultSport, "0"));
		if(listNr >= 0 && listNr < mSportValues.length) {
			number = mSportValues[listNr];
		}
 		return number;
	}
	/**
	 * Reverse of getSportNumber, returning the first position holding the number; a number not in
	 * the list also returns 0, the same as a match at the first position.
	 */
	public int getSportListNr(final int number) {
		int listNr = 0;
		for (int i = 0; i < mSportValues.length; i++) {
			if(number == mSportValues[i]) {
				listNr = i;
				break;
			}
		}
 		return listNr;
	}	
	
	/**
	 * Looks up the name string resource that Sports lists for the sport number.
	 */
	public String formatSport(int sportNumber) {
		final int sportNameId = Sports.getSportParameter(sportNumber).name;
		return mContext.getResources().getString(sportNameId);
	}

	/**
	 * Truncates milliseconds to whole seconds and shows hours without wrapping at 24, so 3725999
	 * ms gives 01:02:05 and 90000000 ms gives 25:00:00.
	 */
	public String formatDuration(long ms) {
		int h   = (int)(ms/3600000);
		int m = (int)((ms % 3600000)/60000);
		int s = (int)((ms % 60000)/1000) ;
		return String.format("%02d:%02d:%02d", h,m,s);
	}
	
	
	/**
	 * Get the unit.
	 */
	public String getUnitEnergy() {
		// The getUnit methods return only the label for the current setting, the same labels the
		// format methods append; a setting other than 0 or 1 gives the empty string.
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_energy_key), "0"));
		String unitString = "";
		switch (unitNr) {
		case 0:
			unitString = mContext.getString(R.string.wf_unit_kJ); 
			break;
		case 1:
			unitString = mContext.getString(R.string.wf_unit_kcal);
			break;
		}
		return unitString;
	}

	public String getUnitDistance() {
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String unitString = "";
		switch (unitNr) {
		case 0:  
			unitString = mContext.getString(R.string.wf_unit_km); 
			break;
		case 1: 
			unitString = mContext.getString(R.string.wf_unit_mi); 
			break;
		}
		return unitString;
	}
	
	public String getUnitSpeed() {
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String unitString = "";
		switch (unitNr) {
		case 0:  
			unitString = mContext.getString(R.string.wf_unit_km_per_h);
			break;
		case 1: 
			unitString = mContext.getString(R.string.wf_unit_mph); 
			break;
		}
		return unitString;
	}
	
	public String getUnitPace() {
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String unitString = "";
		switch (unitNr) {
		case 0:  
			unitString = mContext.getString(R.string.wf_unit_min_per_km);
			break;
		case 1: 
			unitString = mContext.getString(R.string.wf_unit_min_per_mi); 
			break;
		}
		return unitString;
	}
	
	public String getUnitElevation() {
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String unitString = "";
		switch (unitNr) {
		case 0:  
			unitString = mContext.getString(R.string.wf_unit_m);
			break;
		case 1: 
			unitString = mContext.getString(R.string.wf_unit_ft); 
			break;
		}
		return unitString;
	}

	/**
	 * Unlike formatTemperature, which takes every non-zero setting as Fahrenheit, only 1 gives the
	 * Fahrenheit label here.
	 */
	public String getUnitTemperature() {
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_temperature_key), "0"));
		String unitString = "";
		switch (unitNr) {
		case 0:  
			unitString = mContext.getString(R.string.wf_unit_degree_celsius);
			break;
		case 1: 
			unitString = mContext.getString(R.string.wf_unit_degree_fahrenheit); 
			break;
		}
		return unitString;
	}	
	
	public String getUnitWeight(){
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_weight_key), "0"));
		String unitString = "";
		switch (unitNr) {
		case 0:  
			unitString = mContext.getString(R.string.wf_unit_kg);
			break;
		case 1: 
			unitString = mContext.getString(R.string.wf_unit_lb); 
			break;
		}
		return unitString;
	}
	
	/**
	 * Body length labels share the general length setting, so choosing miles also switches body
	 * sizes to inches.
	 */
	public String getUnitBodymeasuerLength(){
		int unitNr = Integer.parseInt(mSharedPreference.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		String unitString = "";
		switch (unitNr) {
		case 0:  
			unitString = mContext.getString(R.string.wf_unit_cm);
			break;
		case 1:
			unitString = mContext.getString(R.string.wf_unit_in); 
			break;
		}
		return unitString;
	}
	
	/**
	 * Uses the device locale only when its language code starts with one of the listed prefixes;
	 * every other language formats dates with US conventions.
	 */
	private Locale getLocale(){

		Locale locale = Locale.US;
		String language = Locale.getDefault().getLanguage();

		if (language.startsWith("de")) locale = Locale.getDefault();
		else if (language.startsWith("es")) locale = Locale.getDefault();
		else if (language.startsWith("it")) locale = Locale.getDefault();
		else if (language.startsWith("pt")) locale = Locale.getDefault();
		else if (language.startsWith("fr")) locale = Locale.getDefault();
		else if (language.startsWith("ru")) locale = Locale.getDefault();
		else if (language.startsWith("nl")) locale = Locale.getDefault();
		else if (language.startsWith("en")) locale = Locale.getDefault();
		else locale = Locale.US;

		return locale ;
	}	
}
