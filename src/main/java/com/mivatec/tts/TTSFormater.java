/*
 * Builds the phrases a text-to-speech engine reads out for workout figures: speed, pace, energy,
 * heart rate, goal progress, duration and distance. One shared instance, made through getInstance,
 * keeps the application Resources, the default SharedPreferences and the device language code, all
 * read once when it is built. Each public formatter first checks that language code. Russian
 * ("ru") and Czech ("cs") go to the ru_ and cs_ variants, which choose among three plural string
 * resources through ru_getNumerus or cs_getNumerus; every other language gets one generic builder.
 * Metric or imperial units come from the "settings_app_unit_length_key" preference and energy
 * units from "settings_app_unit_energy_key", read again on each call that needs them. Most results
 * begin with a space so callers can join several phrases.
 */
package com.mivatec.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.jalsarix.global.R;

import java.util.Locale;

/**
 * Singleton whose only state is the three fields set in the constructor, so after getInstance
 * returns the formatters can be called any number of times and in any order.
 */
public class TTSFormater 
{
	/**
	 * The single shared instance. It stays null until the first getInstance call and is assigned
	 * nowhere else, so the Resources, preferences and language captured then serve every later
	 * call.
	 */
	private static TTSFormater mTTSFormater = null;
	
	/**
	 * Resources used to look up every spoken word. The static ru_ helpers and the cs_ helpers
	 * receive it as an argument instead of reading the field.
	 */
	private Resources mResources;
	/**
	 * Default shared preferences. The unit settings are read from it during each formatting call,
	 * so a unit change takes effect with the next phrase without rebuilding the instance.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * ISO 639 language code of the default locale at construction, compared against "ru", "cs" and
	 * "nl" for dispatch. It starts empty, so if the constructor returns early no language branch
	 * matches and the generic path runs.
	 */
	private String mLanguageCode = "";
	
	/**
	 * Returns the shared instance and builds it on first use. The caller's context must be
	 * non-null, because getApplicationContext is called on it before the constructor runs.
	 */
	public static TTSFormater getInstance(Context context)
	{
		if(mTTSFormater == null)
		{
			// The application context is passed rather than the caller's own, so the Resources and
			// preferences kept in the static field belong to the application and not to a
			// short-lived component.
			mTTSFormater = new TTSFormater(context.getApplicationContext());
		}
		
		return mTTSFormater;
	}

	/**
	 * Private, so instances come only through getInstance. With a null context it returns at once,
	 * leaving mResources and mSharedPreferences null and mLanguageCode empty.
	 */
	private TTSFormater(Context context)
	{
		if(context == null)
		{
			return;
		}
		mResources = context.getResources();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The language is read only here. A locale change after the first getInstance call does
		// not change which branch the formatters take.
		mLanguageCode = Locale.getDefault().getLanguage();
	}
	
	/**
     * parameter speed: speed in meter per second
     */
	public String speedTTS(double speed, boolean addDescription)
	{
		// Russian and Czech use their own wording and ignore addDescription: their variants always
		// write the tts_speed label followed by ": ".
		if(mLanguageCode.contentEquals("ru"))
		{
			return ru_speedTTS(mResources, mSharedPreferences, speed);
		}
		else if(mLanguageCode.contentEquals("cs"))
		{
			return cs_speedTTS(mResources, mSharedPreferences, speed);
		}
		// The generic form starts with a single space so the result can be appended directly after
		// another phrase.
		StringBuilder description = new StringBuilder();
		description.append(" ");
		// When addDescription is false the result is only a space, the number and the unit word,
		// with no tts_speed label.
		if(addDescription)
		{
			description.append(mResources.getString(R.string.tts_speed));
			description.append(" ");
		}
        // A stored value of 0 selects km/h and any other integer selects mph. The value must be a
        // decimal integer string, because Integer.parseInt throws NumberFormatException otherwise;
        // "0" applies when the key is absent. Input is metres per second: 2.5 m/s becomes 2.5 ×
        // 3.6 = 9.0 km/h or 2.5 × 2.236936 ≈ 5.6 mph. The value is formatted to one decimal with
        // the default locale's separator.
        if(Integer.parseInt(mSharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
        {
        	//kilometers per hour
        	description.append(String.format("%.1f %s", speed * 3.6, mResources.getString(R.string.tts_kilometers_per_hour)));
        }
        else
        {
        	//miles per hour
        	description.append(String.format("%.1f %s", speed * 2.236936, mResources.getString(R.string.tts_miles_per_hour)));
        }
        return description.toString();
	}

	/**
	 * Short form with alternativeForms false. The generic path does not read the flag; the Russian
	 * and Czech variants pass it on to their plural selectors.
	 */
	public String paceTTSfromSpeed(double speed)
	{
		return paceTTSfromSpeed(speed, false);
	}
	
	/**
     * parameter speed: speed in meter per second
     */
	public String paceTTSfromSpeed(double speed, boolean alternativeForms)
	{
		if(mLanguageCode.contentEquals("ru"))
		{
			return ru_paceTTSfromSpeed(mResources, mSharedPreferences, speed, alternativeForms);
		}
		else if(mLanguageCode.contentEquals("cs"))
		{
			return cs_paceTTSfromSpeed(mResources, mSharedPreferences, speed, alternativeForms);
		}
		StringBuilder description = new StringBuilder();
		description.append(" ");
        // Speeds up to 0.2777777777 m/s (1 km/h), including zero and negative values, get the
        // tts_no_pace phrase instead. This also keeps 1./speed from producing Infinity at zero.
        if(speed > 0.2777777777) // faster than 1 km/h
        {
        	// Pace in seconds per metre, the inverse of the speed.
        	double finalPace = 1./speed;
        	
	        if(Integer.parseInt(mSharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
	        {
	        	// Seconds per metre × 1000 / 60 gives minutes per kilometre. Example: 3 m/s gives
	        	// 0.3333 s/m, which becomes 5.5556 min/km.
	        	finalPace = finalPace*1000./60.;
	        	int minutes = (int)finalPace;
	        	// The fractional minutes become seconds by truncation, not rounding: 5.5556 gives
	        	// 5 minutes and 33 seconds (33.33 cut down), so seconds stay within 0..59.
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	// The singular tts_minute is used only for exactly 1; 0 and every other count take
	        	// tts_minutes. The same rule picks tts_second or tts_seconds just below.
	        	if(minutes == 1)
	        	{
	        		description.append(String.format("%d %s ", minutes, mResources.getString(R.string.tts_minute)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", minutes, mResources.getString(R.string.tts_minutes)));
	        	}
	        	if(seconds == 1)
	        	{
	        		description.append(String.format("%d %s ", seconds, mResources.getString(R.string.tts_second)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", seconds, mResources.getString(R.string.tts_seconds)));
	        	}
	        	description.append(" ");
	        	description.append(mResources.getString(R.string.tts_per_kilometer));
	        }
	        else
	        {
	        	//minutes per mile
	        	finalPace = finalPace/0.03728226;
	        	// Dividing seconds per metre by 0.03728226 is the same as multiplying by 1609.344
	        	// / 60, which gives minutes per mile. Example: 3 m/s gives 0.3333 / 0.03728226 ≈
	        	// 8.94, spoken as 8 minutes 56 seconds.
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	if(minutes == 1)
	        	{
	        		description.append(String.format("%d %s ", minutes, mResources.getString(R.string.tts_minute)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", minutes, mResources.getString(R.string.tts_minutes)));
	        	}
	        	if(seconds == 1)
	        	{
	        		description.append(String.format("%d %s ", seconds, mResources.getString(R.string.tts_second)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", seconds, mResources.getString(R.string.tts_seconds)));
	        	}
	        	description.append(" ");
	        	description.append(mResources.getString(R.string.tts_per_mile));
	        }
        }
        else
        {
        	// Reached for speeds up to 1 km/h; no unit preference is read on this path.
        	description.append(mResources.getString(R.string.tts_no_pace));
        }
        return description.toString();
	}
	
	/**
     * parameter pace is in seconds per meter
     */
	public String paceTTS(double pace)
	{
		// Takes a pace directly instead of a speed, so the threshold test below is reversed: a
		// larger number means slower.
		if(mLanguageCode.contentEquals("ru"))
		{
			return ru_paceTTS(mResources, mSharedPreferences, pace);
		}
		else if(mLanguageCode.contentEquals("cs"))
		{
			return cs_paceTTS(mResources, mSharedPreferences, pace);
		}
		StringBuilder description = new StringBuilder();
		description.append(" ");
        // 3.6 s/m is the pace at 1 km/h (1000 m in 3600 s). Paces from just above that value
        // upward get tts_no_pace, while a pace of 0 passes and is spoken as 0 minutes 0 seconds.
        if(pace < 3.600000001008) // faster than 1 km/h
        {
        	// Unlike paceTTSfromSpeed, this output begins with the tts_pace label.
        	description.append(mResources.getString(R.string.tts_pace));
        	description.append(" ");
	        if(Integer.parseInt(mSharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
	        {
	        	// Minutes per kilometre with truncated seconds: 0.3455 s/m gives 345.5 / 60 ≈
	        	// 5.7583, so 5 minutes and 45 seconds (45.5 cut down).
	        	double finalPace = pace*1000./60.;
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	if(minutes == 1)
	        	{
	        		description.append(String.format("%d %s ", minutes, mResources.getString(R.string.tts_minute)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", minutes, mResources.getString(R.string.tts_minutes)));
	        	}
	        	if(seconds == 1)
	        	{
	        		description.append(String.format("%d %s ", seconds, mResources.getString(R.string.tts_second)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", seconds, mResources.getString(R.string.tts_seconds)));
	        	}
	        	// No extra space is appended before the per-kilometre word here; the trailing
	        	// space of the seconds format separates them.
	        	description.append(mResources.getString(R.string.tts_per_kilometer));
	        }
	        else
	        {
	        	//minutes per mile
	        	double finalPace = pace/0.03728226;
	        	// Same seconds-per-metre to minutes-per-mile scaling as in paceTTSfromSpeed:
	        	// 0.3455 / 0.03728226 ≈ 9.267, spoken as 9 minutes 16 seconds.
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	if(minutes == 1)
	        	{
	        		description.append(String.format("%d %s ", minutes, mResources.getString(R.string.tts_minute)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", minutes, mResources.getString(R.string.tts_minutes)));
	        	}
	        	if(seconds == 1)
	        	{
	        		description.append(String.format("%d %s ", seconds, mResources.getString(R.string.tts_second)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", seconds, mResources.getString(R.string.tts_seconds)));
	        	}
	        	description.append(" ");
	        	description.append(mResources.getString(R.string.tts_per_mile));
	        }
        }
        else
        {
        	description.append(mResources.getString(R.string.tts_no_pace));
        }
        return description.toString();
	}
	
	/**
     * parameter energy is in joule
     */
	public String energyTTS(int energy)
	{
		if(mLanguageCode.contentEquals("ru"))
		{
			return ru_energyTTS(mResources, mSharedPreferences, energy);
		}
		else if(mLanguageCode.contentEquals("cs"))
		{
			return cs_energyTTS(mResources, mSharedPreferences, energy);
		}
		StringBuilder description = new StringBuilder();
		description.append(" ");
		description.append(mResources.getString(R.string.tts_energyconsumtion));
		description.append(" ");
        // Input is in joules. A unit value of 0 selects kilojoules and 1 kilocalories; any other
        // value matches no case, so the phrase ends after the label.
        switch(Integer.parseInt(mSharedPreferences.getString("settings_app_unit_energy_key", "0")))
        {
        	case 0:
        	{
        		// Joules to kilojoules, rounded half up by Math.round: 2500 J gives 3 kJ. A result
        		// of exactly 1 (for example 1499 J) is spoken with the tts_ein word instead of the
        		// digit.
        		int finalEnergy = (int) Math.round((double)energy/1000.0);
        		if(finalEnergy == 1)
        		{
        			description.append(mResources.getString(R.string.tts_ein));
        			description.append(" ");
	        		description.append(mResources.getString(R.string.tts_kilojoule));
        		}
        		else
        		{
        			description.append(finalEnergy);
        			description.append(" ");
	        		description.append(mResources.getString(R.string.tts_kilojoule));
        		}
        		break;
        	}
        	case 1:
        	{
        		// 0.2388 converts kilojoules to kilocalories: 4187 J × 0.2388 / 1000 ≈ 0.9999,
        		// which rounds to 1 and uses tts_eine with the singular. A result of 0 is spoken
        		// as the digit with the plural word.
        		int finalEnergy = (int) Math.round((double)energy * 0.2388 / 1000.0);
        		if(finalEnergy == 1)
        		{
        			description.append(mResources.getString(R.string.tts_eine));
        			description.append(" ");
        			description.append(mResources.getString(R.string.tts_kilocalorie));
        		}	
        		else
        		{
        			description.append(finalEnergy);
        			description.append(" ");
	        		description.append(mResources.getString(R.string.tts_kilocalories));
        		}
        		break;
        	}
        }
        
        return description.toString();
	}
	
	 /**
     * parameter heartrate is in beats per minute
     */
	public String heartrateTTS(int heartrate)
	{
		// The Russian and Czech variants speak only the label and the number, without the
		// beats-per-minute word.
		if(mLanguageCode.contentEquals("ru"))
		{
			return ru_heartrateTTS(mResources, heartrate);
		}
		else if(mLanguageCode.contentEquals("cs"))
		{
			return cs_heartrateTTS(mResources, heartrate);
		}
		else if(mLanguageCode.contentEquals("nl"))
		{
			// Dutch keeps the generic wording except for one value: a rate of exactly 112 is
			// written as the text "100 12", and every other rate is appended as its number.
			StringBuilder description = new StringBuilder();
			description.append(" ");
			description.append(mResources.getString(R.string.tts_heartrate));
			description.append(" ");
			if(heartrate == 112)
			{
				description.append("100 12");
			}
			else
			{
				description.append(heartrate);
			}
			description.append(" ");
			description.append(mResources.getString(R.string.tts_beats_per_minute));
			return description.toString();
		}
		return " " + mResources.getString(R.string.tts_heartrate) + " " + heartrate + " " + mResources.getString(R.string.tts_beats_per_minute);
	}
	
	/**
     * parameter goal is in percent of goal
     */
	public String goalTTS(int goal)
	{
		// The generic form puts the percentage before tts_reached; the Russian and Czech variants
		// put tts_reached first and the percentage last.
		if(mLanguageCode.contentEquals("ru"))
		{
			return ru_goalTTS(mResources, goal);
		}
		else if(mLanguageCode.contentEquals("cs"))
		{
			return cs_goalTTS(mResources, goal);
		}
		return " " + mResources.getString(R.string.tts_goal) + ": " + goal + "% " + mResources.getString(R.string.tts_reached);
	}

    /**
     * parameter duration is in ms
     */
	public String durationTTS(long duration)
	{
		if(mLanguageCode.contentEquals("ru"))
		{
			return ru_durationTTS(mResources, duration);
		}
		else if(mLanguageCode.contentEquals("cs"))
		{
			return cs_durationTTS(mResources, duration);
		}
		StringBuilder additionalDescription = new StringBuilder();
		// Milliseconds are split by integer division and remainder. Example: 3,725,000 ms gives 1
		// hour, leaving 125,000 ms, which gives 2 minutes, leaving 5,000 ms, which gives 5
		// seconds; leftover milliseconds are dropped.
		int hours = (int)(duration / (1000*60*60));
		int hoursMS = (int)(duration % (1000*60*60));
		int minutes = (int)(hoursMS / (1000*60));
		int minutesMS = (int)(hoursMS % (1000*60));
		int seconds = (int)(minutesMS / (1000));
		
		additionalDescription.append(" ");
		additionalDescription.append(mResources.getString(R.string.tts_duration));
		
		// Zero parts are skipped, so a duration under one second yields only the tts_duration
		// label. Counts above one are spoken as digits with the plural word; exactly one uses
		// tts_eine and the singular word instead of "1".
		if(hours != 0)
		{
			if(hours > 1)
			{
				additionalDescription.append(" ");
				additionalDescription.append(hours);
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_hours));
			}
			else
			{
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_eine));
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_hour));
			}
		}
		
		if(minutes != 0)
		{
			if(minutes > 1)
			{
				additionalDescription.append(" ");
				additionalDescription.append(minutes);
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_minutes));
			}
			else
			{
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_eine));
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_minute));
			}
		}
		
		if(seconds != 0)
		{
			if(seconds > 1)
			{
				additionalDescription.append(" ");
				additionalDescription.append(seconds);
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_seconds));
			}
			else
			{
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_eine));
				additionalDescription.append(" ");
				additionalDescription.append(mResources.getString(R.string.tts_second));
			}
		}
		
		return additionalDescription.toString();
	}
	
	/**
     * parameter distance is in meter
     */
	public String distanceTTS(double distance, int decimalPlaces)
	{
		// The Russian and Czech variants always use decimalPlaces and abbreviated unit resources;
		// only this generic path has a whole-number spelling.
		if(mLanguageCode.contentEquals("ru"))
		{
			return ru_distanceTTS(mResources, mSharedPreferences, distance, decimalPlaces);
		}
		else if(mLanguageCode.contentEquals("cs"))
		{
			return cs_distanceTTS(mResources, mSharedPreferences, distance, decimalPlaces);
		}
		// Placeholder unit label; each switch branch overwrites it before use.
		String distanceUnitShort = "???";
		double finalDistanceUnitFormated = distance;
		StringBuilder description = new StringBuilder();
		description.append(" ");
		description.append(mResources.getString(R.string.tts_distance));
		description.append(" ");
        // A value of 0 selects kilometres; 1 and every other value fall through to the mile branch
        // through default.
        switch(Integer.parseInt(mSharedPreferences.getString("settings_app_unit_length_key", "0")))
        {
        	case 0:
			{
				distanceUnitShort = mResources.getString(R.string.tts_kilometers);
				finalDistanceUnitFormated = distance / 1000.0;
				
				// With decimalPlaces > 0 the precision is spliced into a format string. Example: 2
				// builds "%.2f %s", and 5234 m becomes "5.23" followed by the plural
				// tts_kilometers, with the decimal separator of the default locale.
				if(decimalPlaces > 0)
				{
					String formatString = "%." + decimalPlaces + "f %s";
					description.append(String.format(formatString, finalDistanceUnitFormated, distanceUnitShort));
				}
				else
				{
					// Zero or negative decimalPlaces speak whole units rounded down: 1999 m gives
					// 1, spoken as tts_ein with the singular, and 2999 m gives 2 with the plural.
					int distanceInt = (int)Math.floor((finalDistanceUnitFormated));
					if(distanceInt == 1)
					{
						description.append(" ");
						description.append(mResources.getString(R.string.tts_ein));
						description.append(" ");
						description.append(mResources.getString(R.string.tts_kilometer));
					}
					else
					{
						description.append(" ");
						description.append(distanceInt);
						description.append(" ");
						description.append(mResources.getString(R.string.tts_kilometers));
					}
				}
        		break;
			}
        	case 1:
        	default:
        	{
        		distanceUnitShort = mResources.getString(R.string.tts_miles);
        		// 0.621371192 miles per kilometre, so 5000 m gives about 3.1069 miles.
        		finalDistanceUnitFormated = (distance * 0.621371192 / 1000.0);
        		
        		if(decimalPlaces > 0)
        		{
        			String formatString = "%." + decimalPlaces + "f %s";
        			description.append(String.format(formatString, finalDistanceUnitFormated, distanceUnitShort));
        		}
        		else
        		{
        			// Rounded down as in the kilometre branch: 1609 m ≈ 0.9998 mi gives 0 with the
        			// plural, while 1610 m ≈ 1.0004 mi gives tts_eine with tts_mile.
        			int distanceInt = (int)Math.floor((finalDistanceUnitFormated));
	        		if(distanceInt == 1)
	        		{
	        			description.append(" ");
	        			description.append(mResources.getString(R.string.tts_eine));
	        			description.append(" ");
	        			description.append(mResources.getString(R.string.tts_mile));
	        		}
	        		else
	        		{
	        			description.append(" ");
	        			description.append(distanceInt);
	        			description.append(" ");
	        			description.append(mResources.getString(R.string.tts_miles));
	        		}
        		}
        		break;
        	}
        }
        return description.toString();
	}

	
	/**
	 * Russian speed phrase: always the tts_speed label and ": ", then the value with the
	 * abbreviated unit tts_unit_km_per_h or tts_unit_mph.
	 */
	public static String ru_speedTTS(Resources resources, SharedPreferences sharedPreferences, double speed)
	{
		StringBuilder description = new StringBuilder();
		description.append(" ");
        description.append(resources.getString(R.string.tts_speed));
        description.append(": ");
        // Same conversion and one-decimal format as speedTTS: 2.5 m/s is spoken as "9.0" followed
        // by the km/h unit.
        if(Integer.parseInt(sharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
        {
        	//kilometers per hour
        	description.append(String.format("%.1f %s", speed * 3.6, resources.getString(R.string.tts_unit_km_per_h)));
        }
        else
        {
        	//miles per hour
        	description.append(String.format("%.1f %s", speed * 2.236936, resources.getString(R.string.tts_unit_mph)));
        }
        return description.toString();
	}
	
	/**
	 * Russian pace from speed. Unlike the generic form it starts with ": " instead of a space, and
	 * the kilometre branch rounds seconds to the nearest second instead of truncating them.
	 */
	public static String ru_paceTTSfromSpeed(Resources resources, SharedPreferences sharedPreferences, double speed, boolean alternativeForms)
	{
		StringBuilder description = new StringBuilder();
		description.append(": ");
        if(speed > 0.2777777777) // faster than 1 km/h
        {
        	double finalPace = 1./speed;
	        if(Integer.parseInt(sharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
	        {
	        	finalPace = finalPace*1000./60.;
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	
	        	// round to the nearest second
	        	double savedSeconds = (finalPace*60.)*1000.;
	        	// savedSeconds holds the exact pace in milliseconds per kilometre and
	        	// zwischenSeconds holds the truncated minutes and seconds in milliseconds; their
	        	// difference is the dropped fraction. Example at 2.9 m/s: 5.7471 min/km gives
	        	// 344,828 against 344,000, a difference of 828 > 500, so 44 seconds becomes 45.
	        	double zwischenSeconds = minutes * 60 * 1000 + seconds * 1000;
	        	if((int)(savedSeconds-zwischenSeconds) > 500)
	        	{
	        		// Rounding up from 59 seconds carries into the minutes, so 5:59.7 becomes 6
	        		// minutes 0 seconds instead of 5 minutes 60 seconds.
	        		if(seconds < 59)
	        		{
	        			seconds++;
	        		}
	        		else
	        		{
	        			minutes++;
	        			seconds = 0;
	        		}
	        	}
	        	
	        	// ru_getNumerus picks the resource: class 1 gives tts_minute, class 2 gives
	        	// tts_minutes_ru and class 3 gives tts_minutes. alternativeForms moves counts
	        	// between classes; for example 1 becomes class 2 when the flag is set.
	        	int numerus = ru_getNumerus(minutes, alternativeForms);
	        	if(numerus == 1)
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minute)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes_ru)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes)));
	        	}
	        	
	        	numerus = ru_getNumerus(seconds, alternativeForms);
	        	if(numerus == 1)
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_second)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds_ru)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds)));
	        	}
	        	
	        	description.append(resources.getString(R.string.tts_per_kilometer));
	        }
	        else
	        {
	        	//minutes per mile
	        	finalPace = finalPace/0.03728226;
	        	// The mile branch truncates seconds and has no rounding step: 3 m/s gives 8.94
	        	// min/mi, spoken as 8 minutes 56 seconds.
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	
	        	int numerus = ru_getNumerus(minutes, alternativeForms);
	        	if(numerus == 1)
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minute)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes_ru)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes)));
	        	}
	        	
	        	numerus = ru_getNumerus(seconds, alternativeForms);
	        	if(numerus == 1)
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_second)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds_ru)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds)));
	        	}
	        	
	        	description.append(resources.getString(R.string.tts_per_mile));
	        }
        }
        else
        {
        	description.append(resources.getString(R.string.tts_no_pace));
        }
        return description.toString();
	}
	
	/**
	 * Russian pace from seconds per metre, using the non-alternative plural classes and truncated
	 * seconds as in paceTTS. Both the minutes group and the seconds group are preceded by ": ".
	 */
	public static String ru_paceTTS(Resources resources, SharedPreferences sharedPreferences, double pace)
	{
		StringBuilder description = new StringBuilder();
		description.append(" ");
        if(pace < 3.600000001008) // faster than 1 km/h
        {
        	description.append(resources.getString(R.string.tts_pace));
	        if(Integer.parseInt(sharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
	        {
	        	double finalPace = pace*1000./60.;
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	
	        	int numerus = ru_getNumerus(minutes, false);
	        	if(numerus == 1)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minute)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes_ru)));
	        	}
	        	else
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes)));
	        	}
	        	
	        	numerus = ru_getNumerus(seconds, false);
	        	if(numerus == 1)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_second)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds_ru)));
	        	}
	        	else
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds)));
	        	}
	        	
	        	description.append(resources.getString(R.string.tts_per_kilometer));
	        }
	        else
	        {
	        	//minutes per mile
	        	double finalPace = pace/0.03728226;
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	
	        	int numerus = ru_getNumerus(minutes, false);
	        	if(numerus == 1)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minute)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes_ru)));
	        	}
	        	else
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes)));
	        	}
	        	
	        	numerus = ru_getNumerus(seconds, false);
	        	if(numerus == 1)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_second)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds_ru)));
	        	}
	        	else
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds)));
	        	}
	        	description.append(" ");
	        	description.append(resources.getString(R.string.tts_per_mile));
	        }
        }
        else
        {
        	description.append(resources.getString(R.string.tts_no_pace));
        }
        return description.toString();
	}
	
	/**
	 * Russian energy phrase with the same rounding and unit choice as energyTTS, but a count of 1
	 * is spoken as a digit. The unit word follows the plural class of the rounded value: 22 kJ is
	 * class 2 (tts_kilojoules_ru) and 11 kJ is class 3 (tts_kilojoules).
	 */
	public static String ru_energyTTS(Resources resources, SharedPreferences sharedPreferences, int energy)
	{
		StringBuilder description = new StringBuilder();
		description.append(" ");
		description.append(resources.getString(R.string.tts_energyconsumtion));
		description.append(": ");
        switch(Integer.parseInt(sharedPreferences.getString("settings_app_unit_energy_key", "0")))
        {
        	case 0:
        	{
        		int finalEnergy = (int) Math.round((double)energy/1000.0);
        		// The plural class is taken from the rounded kilojoule count, not from the raw
        		// joules.
        		int numerus = ru_getNumerus(finalEnergy, false);
	    		if(numerus == 1)
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilojoule));
	    		}	
	    		else if(numerus == 2)
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilojoules_ru));
	    		}
	    		else
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilojoules));
	    		}
        		break;
        	}
        	case 1:
        	{
        		int finalEnergy = (int) Math.round((double)energy * 0.2388 / 1000.0);
        		int numerus = ru_getNumerus(finalEnergy, false);
	    		if(numerus == 1)
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
		        	description.append(resources.getString(R.string.tts_kilocalorie));
	    		}	
	    		else if(numerus == 2)
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilocalories_ru));
	    		}
	    		else
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilocalories));
	    		}
        		break;
        	}
        }
        
        return description.toString();
	}
	
	/**
	 * Russian heart rate: the label and the number only, with no beats-per-minute word.
	 */
	public static String ru_heartrateTTS(Resources resources, int heartrate)
	{
		return " " + resources.getString(R.string.tts_heartrate) + " " + heartrate;
	}
	
	/**
	 * Russian goal: tts_reached comes before the percentage, so a goal of 80 ends with " 80% ".
	 */
	public static String ru_goalTTS(Resources resources, int goal)
	{
		return " " + resources.getString(R.string.tts_goal) + ": " + resources.getString(R.string.tts_reached) + " " + goal + "% ";
	}

	/**
	 * Russian duration: the same millisecond split as durationTTS, but each non-zero part is
	 * spoken as digits, preceded by ": ", and takes the plural resource of its own class.
	 */
	public static String ru_durationTTS(Resources resources, long duration)
	{
		StringBuilder additionalDescription = new StringBuilder();
		int hours = (int)(duration / (1000*60*60));
		int hoursMS = (int)(duration % (1000*60*60));
		int minutes = (int)(hoursMS / (1000*60));
		int minutesMS = (int)(hoursMS % (1000*60));
		int seconds = (int)(minutesMS / (1000));
		
		additionalDescription.append(" ");
		additionalDescription.append(resources.getString(R.string.tts_duration));

		if(hours != 0)
		{
			// The class is computed on each part alone: 1 h gives tts_hour, 3 h gives
			// tts_hours_ru, 5 h gives tts_hours, and 21 minutes reduces to class 1 and so gives
			// tts_minute.
			int numerus = ru_getNumerus(hours, false);
			if(numerus == 1)
			{
				additionalDescription.append(": ");
				additionalDescription.append(hours);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_hour));
			}
			else if(numerus == 2)
			{
				additionalDescription.append(": ");
				additionalDescription.append(hours);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_hours_ru));
			}
			else
			{
				additionalDescription.append(": ");
				additionalDescription.append(hours);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_hours));
			}
		}
		
		if(minutes != 0)
		{
			int numerus = ru_getNumerus(minutes, false);
			if(numerus == 1)
			{
				additionalDescription.append(": ");
				additionalDescription.append(minutes);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_minute));
			}
			else if(numerus == 2)
			{
				additionalDescription.append(": ");
				additionalDescription.append(minutes);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_minutes_ru));
			}
			else
			{
				additionalDescription.append(": ");
				additionalDescription.append(minutes);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_minutes));
			}
		}
		
		if(seconds != 0)
		{
			int numerus = ru_getNumerus(seconds, false);
			if(numerus == 1)
			{
				additionalDescription.append(": ");
				additionalDescription.append(seconds);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_second));
			}
			else if(numerus == 2)
			{
				additionalDescription.append(": ");
				additionalDescription.append(seconds);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_seconds_ru));
			}
			else
			{
				additionalDescription.append(": ");
				additionalDescription.append(seconds);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_seconds));
			}
		}
		
		return additionalDescription.toString();
	}
	
	/**
	 * Russian distance: always formats with decimalPlaces decimals and abbreviated units, with no
	 * whole-number word branch. With 0 decimals "%.0f" rounds half up, so 1500 m is spoken as "2",
	 * where distanceTTS would floor it to 1.
	 */
	public static String ru_distanceTTS(Resources resources, SharedPreferences sharedPreferences, double distance, int decimalPlaces)
	{
		String distanceUnitShort = "???";
		double finalDistanceUnitFormated = distance;
		StringBuilder description = new StringBuilder();
		description.append(" ");
		description.append(resources.getString(R.string.tts_distance));
		description.append(": ");
        switch(Integer.parseInt(sharedPreferences.getString("settings_app_unit_length_key", "0")))
        {
        	case 0:
			{
				distanceUnitShort = resources.getString(R.string.tts_unit_km);
				finalDistanceUnitFormated = distance / 1000.0;
				
				// The precision is spliced into the format string: 1 builds "%.1f %s", and 5234 m
				// becomes "5.2" followed by tts_unit_km.
				String formatString = "%." + decimalPlaces + "f %s";
				description.append(String.format(formatString, finalDistanceUnitFormated, distanceUnitShort));
        		break;
			}
        	case 1:
        	default:
        	{
        		distanceUnitShort = resources.getString(R.string.tts_unit_mi);
        		finalDistanceUnitFormated = distance * 0.621371192 / 1000.0;
        		
    			String formatString = "%." + decimalPlaces + "f %s";
    			description.append(String.format(formatString, finalDistanceUnitFormated, distanceUnitShort));
        		break;
        	}
        }
        return description.toString();
	}

	/**
	 * Maps a count to a plural class for the Russian phrases. After the reduction steps, a value
	 * of 1 gives 1, values 2..4 give 2, and everything else gives 3; alternativeFormat moves 1 to
	 * class 2 and 2..4 to class 3.
	 */
	private static int ru_getNumerus(int number, boolean alternativeFormat)
	{
		// Counts of 100 and above keep only their last two digits: 112 becomes 12 and 121 becomes
		// 21.
		if(number >= 100)
		{
			number = (number % 100);
		}

		// From 20 upward only the last digit counts: 21 becomes 1, 34 becomes 4 and 25 becomes 5.
		// Values 11..19 are left as they are and so end in class 3.
		if(number >= 20) //20, 30, 40, 50, ...
		{
			number = (number % 10);
		}

		// Class 3 is the default; it also covers 0, negative numbers and multiples of ten such as
		// 100 or 30.
		int numerus = 3; // plural
		if(number == 1)
		{
			if(alternativeFormat)
			{
				numerus = 2;
			}
			else
			{
				numerus = 1;
			}
		}
		else if(number > 1 && number < 5)
		{
			// With alternativeFormat, the values 2..4 join the general plural class 3.
			if(alternativeFormat)
			{
				numerus = 3;
			}
			else
			{
				numerus = 2;
			}
		}

		return numerus;
	}
	
	
	/**
	 * Czech speed phrase, with the same wording, conversion and abbreviated units as ru_speedTTS,
	 * but as an instance method.
	 */
	public String cs_speedTTS(Resources resources, SharedPreferences sharedPreferences, double speed)
	{
		StringBuilder description = new StringBuilder();
		description.append(" ");
        description.append(resources.getString(R.string.tts_speed));
        description.append(": ");
        if(Integer.parseInt(sharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
        {
        	//kilometers per hour
        	description.append(String.format("%.1f %s", speed * 3.6, resources.getString(R.string.tts_unit_km_per_h)));
        }
        else
        {
        	//miles per hour
        	description.append(String.format("%.1f %s", speed * 2.236936, resources.getString(R.string.tts_unit_mph)));
        }
        return description.toString();
	}	
	
	
	/**
	 * Czech pace from speed, with the same arithmetic, kilometre-seconds rounding and resource
	 * choice as ru_paceTTSfromSpeed. Plural classes come from cs_getNumerus instead, so 21 seconds
	 * is class 3 here but class 1 in the Russian version.
	 */
	public String cs_paceTTSfromSpeed(Resources resources, SharedPreferences sharedPreferences, double speed, boolean alternativeForms)
	{
		StringBuilder description = new StringBuilder();
		description.append(": ");
        if(speed > 0.2777777777) // faster than 1 km/h
        {
        	double finalPace = 1./speed;
	        if(Integer.parseInt(sharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
	        {
	        	finalPace = finalPace*1000./60.;
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	
	        	// round to the nearest second
	        	double savedSeconds = (finalPace*60.)*1000.;
	        	double zwischenSeconds = minutes * 60 * 1000 + seconds * 1000;
	        	// Same half-second rounding as the Russian version: a dropped fraction over 500 ms
	        	// adds one second, carrying into the minutes at 59.
	        	if((int)(savedSeconds-zwischenSeconds) > 500)
	        	{
	        		if(seconds < 59)
	        		{
	        			seconds++;
	        		}
	        		else
	        		{
	        			minutes++;
	        			seconds = 0;
	        		}
	        	}
	        	
	        	int numerus = cs_getNumerus(minutes, alternativeForms);
	        	if(numerus == 1)
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minute)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes_ru)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes)));
	        	}
	        	
	        	numerus = cs_getNumerus(seconds, alternativeForms);
	        	if(numerus == 1)
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_second)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds_ru)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds)));
	        	}
	        	
	        	description.append(resources.getString(R.string.tts_per_kilometer));
	        }
	        else
	        {
	        	//minutes per mile
	        	finalPace = finalPace/0.03728226;
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	
	        	int numerus = cs_getNumerus(minutes, alternativeForms);
	        	if(numerus == 1)
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minute)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes_ru)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes)));
	        	}
	        	
	        	numerus = cs_getNumerus(seconds, alternativeForms);
	        	if(numerus == 1)
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_second)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds_ru)));
	        	}
	        	else
	        	{
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds)));
	        	}
	        	
	        	description.append(resources.getString(R.string.tts_per_mile));
	        }
        }
        else
        {
        	description.append(resources.getString(R.string.tts_no_pace));
        }
        return description.toString();
	}
	
	
	/**
	 * Czech pace from seconds per metre, following ru_paceTTS step for step but with cs_getNumerus
	 * choosing the plural resources.
	 */
	public String cs_paceTTS(Resources resources, SharedPreferences sharedPreferences, double pace)
	{
		StringBuilder description = new StringBuilder();
		description.append(" ");
        if(pace < 3.600000001008) // faster than 1 km/h
        {
        	description.append(resources.getString(R.string.tts_pace));
	        if(Integer.parseInt(sharedPreferences.getString("settings_app_unit_length_key", "0")) == 0)
	        {
	        	double finalPace = pace*1000./60.;
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	
	        	// Plural classes use no alternative flag here, and each group is preceded by ": ",
	        	// as in ru_paceTTS.
	        	int numerus = cs_getNumerus(minutes, false);
	        	if(numerus == 1)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minute)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes_ru)));
	        	}
	        	else
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes)));
	        	}
	        	
	        	numerus = cs_getNumerus(seconds, false);
	        	if(numerus == 1)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_second)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds_ru)));
	        	}
	        	else
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds)));
	        	}
	        	
	        	description.append(resources.getString(R.string.tts_per_kilometer));
	        }
	        else
	        {
	        	//minutes per mile
	        	double finalPace = pace/0.03728226;
	        	int minutes = (int)finalPace;
	        	int seconds = (int)((finalPace-minutes)*60.);
	        	
	        	int numerus = cs_getNumerus(minutes, false);
	        	if(numerus == 1)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minute)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes_ru)));
	        	}
	        	else
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", minutes, resources.getString(R.string.tts_minutes)));
	        	}
	        	
	        	numerus = cs_getNumerus(seconds, false);
	        	if(numerus == 1)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_second)));
	        	}
	        	else if(numerus == 2)
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds_ru)));
	        	}
	        	else
	        	{
	        		description.append(": ");
	        		description.append(String.format("%d %s ", seconds, resources.getString(R.string.tts_seconds)));
	        	}
	        	description.append(" ");
	        	description.append(resources.getString(R.string.tts_per_mile));
	        }
        }
        else
        {
        	description.append(resources.getString(R.string.tts_no_pace));
        }
        return description.toString();
	}
	
	
	/**
	 * Czech energy phrase, built like ru_energyTTS with cs_getNumerus: 3 kJ is class 2
	 * (tts_kilojoules_ru), while 22 kJ is class 3 (tts_kilojoules).
	 */
	public String cs_energyTTS(Resources resources, SharedPreferences sharedPreferences, int energy)
	{
		StringBuilder description = new StringBuilder();
		description.append(" ");
		description.append(resources.getString(R.string.tts_energyconsumtion));
		description.append(": ");
        switch(Integer.parseInt(sharedPreferences.getString("settings_app_unit_energy_key", "0")))
        {
        	case 0:
        	{
        		int finalEnergy = (int) Math.round((double)energy/1000.0);
        		int numerus = cs_getNumerus(finalEnergy, false);
	    		if(numerus == 1)
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilojoule));
	    		}	
	    		else if(numerus == 2)
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilojoules_ru));
	    		}
	    		else
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilojoules));
	    		}
        		break;
        	}
        	case 1:
        	{
        		int finalEnergy = (int) Math.round((double)energy * 0.2388 / 1000.0);
        		int numerus = cs_getNumerus(finalEnergy, false);
	    		if(numerus == 1)
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
		        	description.append(resources.getString(R.string.tts_kilocalorie));
	    		}	
	    		else if(numerus == 2)
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilocalories_ru));
	    		}
	    		else
	    		{
	    			description.append(" ");
	        		description.append(finalEnergy);
	        		description.append(" ");
	        		description.append(resources.getString(R.string.tts_kilocalories));
	    		}
        		break;
        	}
        }
        return description.toString();
	}
	
	
	/**
	 * Czech heart rate: the label and the number only.
	 */
	public String cs_heartrateTTS(Resources resources, int heartrate)
	{
		return " " + resources.getString(R.string.tts_heartrate) + " " + heartrate;
	}
	
	
	/**
	 * Czech duration, with the same split and layout as ru_durationTTS. Only counts of exactly 1
	 * to 4 get classes 1 and 2, so 21 minutes uses tts_minutes.
	 */
	public String cs_durationTTS(Resources resources, long duration)
	{
		StringBuilder additionalDescription = new StringBuilder();
		int hours = (int)(duration / (1000*60*60));
		int hoursMS = (int)(duration % (1000*60*60));
		int minutes = (int)(hoursMS / (1000*60));
		int minutesMS = (int)(hoursMS % (1000*60));
		int seconds = (int)(minutesMS / (1000));
		
		additionalDescription.append(" ");
		additionalDescription.append(resources.getString(R.string.tts_duration));

		if(hours != 0)
		{
			int numerus = cs_getNumerus(hours, false);
			if(numerus == 1)
			{
				additionalDescription.append(": ");
				additionalDescription.append(hours);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_hour));
			}
			else if(numerus == 2)
			{
				additionalDescription.append(": ");
				additionalDescription.append(hours);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_hours_ru));
			}
			else
			{
				additionalDescription.append(": ");
				additionalDescription.append(hours);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_hours));
			}
		}
		
		if(minutes != 0)
		{
			int numerus = cs_getNumerus(minutes, false);
			if(numerus == 1)
			{
				additionalDescription.append(": ");
				additionalDescription.append(minutes);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_minute));
			}
			else if(numerus == 2)
			{
				additionalDescription.append(": ");
				additionalDescription.append(minutes);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_minutes_ru));
			}
			else
			{
				additionalDescription.append(": ");
				additionalDescription.append(minutes);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_minutes));
			}
		}
		
		if(seconds != 0)
		{
			int numerus = cs_getNumerus(seconds, false);
			if(numerus == 1)
			{
				additionalDescription.append(": ");
				additionalDescription.append(seconds);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_second));
			}
			else if(numerus == 2)
			{
				additionalDescription.append(": ");
				additionalDescription.append(seconds);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_seconds_ru));
			}
			else
			{
				additionalDescription.append(": ");
				additionalDescription.append(seconds);
				additionalDescription.append(" ");
				additionalDescription.append(resources.getString(R.string.tts_seconds));
			}
		}
		
		return additionalDescription.toString();
	}
	
	
	/**
	 * Czech distance, formatted exactly as ru_distanceTTS: decimals from decimalPlaces and
	 * abbreviated units, with the half-up rounding of "%.0f" when decimalPlaces is 0.
	 */
	public String cs_distanceTTS(Resources resources, SharedPreferences sharedPreferences, double distance, int decimalPlaces)
	{
		String distanceUnitShort = "???";
		double finalDistanceUnitFormated = distance;
		StringBuilder description = new StringBuilder();
		description.append(" ");
		description.append(resources.getString(R.string.tts_distance));
		description.append(": ");
        switch(Integer.parseInt(sharedPreferences.getString("settings_app_unit_length_key", "0")))
        {
        	case 0:
			{
				distanceUnitShort = resources.getString(R.string.tts_unit_km);
				finalDistanceUnitFormated = distance / 1000.0;
				
				String formatString = "%." + decimalPlaces + "f %s";
				description.append(String.format(formatString, finalDistanceUnitFormated, distanceUnitShort));
        		break;
			}
        	case 1:
        	default:
        	{
        		distanceUnitShort = resources.getString(R.string.tts_unit_mi);
        		finalDistanceUnitFormated = distance * 0.621371192 / 1000.0;
        		
    			String formatString = "%." + decimalPlaces + "f %s";
    			description.append(String.format(formatString, finalDistanceUnitFormated, distanceUnitShort));
        		break;
        	}
        }
        return description.toString();
	}
	
	
	/**
	 * Czech goal: tts_reached before the percentage, the same as ru_goalTTS.
	 */
	public String cs_goalTTS(Resources resources, int goal)
	{
		return " " + resources.getString(R.string.tts_goal) + ": " + resources.getString(R.string.tts_reached) + " " + goal + "% ";
	}
	
	/**
	 * Plural class for the Czech phrases, with no reduction of larger numbers, unlike
	 * ru_getNumerus: only the exact value decides.
	 */
	private static int cs_getNumerus(int number, boolean alternativeFormat)
	{
		// 1 gives class 1, 2..4 give class 2, and everything else (0, negatives, 11..19, 21, 100)
		// stays in class 3.
		int numerus = 3; // plural
		if(number == 1)
		{
			numerus = 1;
		}
		else if(number > 1 && number < 5)
		{
			numerus = 2;
		}
		return numerus;
	}
}
