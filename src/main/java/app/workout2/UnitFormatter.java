/*
 * Converts and formats workout measurements (weight, distance, speed, pace, elevation, small
 * lengths, energy, temperature, heart rate) and dates into display strings, and converts entered
 * values back. Most instance methods read a unit preference string from the default
 * SharedPreferences on every call and parse it with Integer.parseInt, so a settings change takes
 * effect on the next call, and a stored value that is not an integer throws NumberFormatException.
 * For length and weight, 0 selects the metric units and 1 the imperial ones. Most numeric
 * converters treat any non-zero value as imperial, while most string formatters and unit getters
 * return an empty string for values other than 0 and 1. The static date helpers need no instance.
 */
package app.workout2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.locale.LanguageLocale;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class UnitFormatter {
    public final Context context;
    public final Resources resources;
    public final SharedPreferences prefs;
    public final int[] intervals;

    /**
     * Keeps the application context rather than the one passed in, so a formatter held longer than
     * a screen does not keep that screen alive.
     */
    public UnitFormatter(Context context) {
        this.context = context.getApplicationContext();
        resources = this.context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The interval values resource is parsed once here; an entry that is not an integer throws
        // NumberFormatException from the constructor.
        String[] intervals = resources.getStringArray(R.array.intervals_values);
        this.intervals = new int[intervals.length];
        for (int i = 0; i < intervals.length; ++i) {
            this.intervals[i] = Integer.parseInt(intervals[i]);
        }
    }

    /**
     * dateFormat is a DateFormat style constant such as DateFormat.SHORT. The time goes through
     * the formatter's own calendar, so the date is printed in that formatter's time zone, the
     * device default.
     */
    public static String formatDate(int dateFormat, long date) {
        Locale locale = LanguageLocale.getLocale();
        DateFormat df = DateFormat.getDateInstance(dateFormat, locale);
        Calendar calendar = df.getCalendar();
        calendar.setTimeInMillis(date);
        return df.format(calendar.getTime());
    }

    /**
     * Builds an axis label for a chart bucket: interval 0 gives a short locale date, 1 a week
     * number with a two-digit year, 2 an abbreviated month and two-digit year, and 3 or any other
     * value a four-digit year. Unlike formatDate it uses the device default locale, not
     * LanguageLocale's.
     */
    public static String formatChartLabel(int timeInterval, long date) {
        DateFormat dateFormat;
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        switch (timeInterval) {
            case 0:
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                break;
            case 1:
                dateFormat = new SimpleDateFormat("w'-'yy", locale);
                break;
            case 2:
                dateFormat = new SimpleDateFormat("MMM yy", locale);
                break;
            case 3:
                dateFormat = new SimpleDateFormat("yyyy", locale);
                break;
            default:
                dateFormat = new SimpleDateFormat("yyyy", locale);
                break;
        }
        Calendar calendar = Calendar.getInstance(timeZone, locale);
        calendar.setTimeInMillis(date);
        // The week pattern prints the calendar year, which can disagree with the week number at
        // the turn of the year. A date counted in week 1 is moved to the last day of that week,
        // which lies in the new year, and a date in week 53 to the first day of its week, in the
        // old year, so number and year match.
        if (timeInterval == 1) {
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            if (week == 1) {
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                calendar.add(Calendar.DAY_OF_WEEK, 6);
            } else if (week == 53) {
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            }
        }
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Like formatDate but with separate DateFormat styles for the date and the time parts.
     */
    public static String formatDateTime(int dateFormat, int timeFormat, long date) {
        Locale locale = LanguageLocale.getLocale();
        DateFormat df = DateFormat.getDateTimeInstance(dateFormat, timeFormat, locale);
        Calendar calendar = df.getCalendar();
        calendar.setTimeInMillis(date);
        return df.format(calendar.getTime());
    }

    /**
     * Rounds milliseconds to the nearest second, with exactly 500 ms rounding down, then prints
     * hours, minutes and seconds; hours are not wrapped at 24. Example: 3,725,600 ms has 600 ms
     * over, so it becomes 3726 s and prints 01:02:06.
     */
    public static String formatHms(long time) {
        int remains = (int) (time % 1000);
        time /= 1000;
        if (remains > 500) ++time;

        time *= 1000;

        long hours = time / 3600000;
        time = time % 3600000;
        long minutes = time / 60000;
        time = time % 60000;
        long seconds = time / 1000;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Same rounding as formatHms, but only two fields: minutes and seconds below an hour, hours
     * and minutes from an hour up, dropping the seconds. Example: 125,400 ms gives 02:05 and
     * 3,725,600 ms gives 01:02. It formats with LanguageLocale's locale, unlike formatHms.
     */
    public static String formatMinSec(long time) {
        String result;
        int remains = (int) (time % 1000);
        time /= 1000;
        if (remains > 500) ++time;

        time *= 1000;

        long hours = time / 3600000;
        time = time % 3600000;
        long minutes = time / 60000;
        time = time % 60000;
        long seconds = time / 1000;

        if (hours > 0) {
            result = String.format(LanguageLocale.getLocale(), "%02d:%02d", hours, minutes);
        } else {
            result = String.format(LanguageLocale.getLocale(), "%02d:%02d", minutes, seconds);
        }
        return result;
    }

    /**
     * Converts a weight entered in the user's unit to kilograms: unchanged for preference 0,
     * divided by 2.20462 pounds per kilogram for any other value, so 10 lb gives about 4.54 kg.
     */
    public final double weightToKg(double weight) {
        String format = prefs.getString(this.context.getResources().getString(R.string.prefUnitWeight), "0");
        int weightFormat = Integer.parseInt(format);
        switch (weightFormat) {
            case 0:
                break;
            default:
                weight /= 2.20462;
                break;
        }
        return weight;
    }

    /**
     * Opposite direction: a kilogram value is returned unchanged for preference 0 and multiplied
     * by 2.20462 otherwise, so 70 kg gives about 154.3.
     */
    public final double kgToPounds(double weight) {
        String format = prefs.getString(this.context.getResources().getString(R.string.prefUnitWeight), "0");
        int weightFormat = Integer.parseInt(format);
        switch (weightFormat) {
            case 0:
                break;
            default:
                weight *= 2.20462;
                break;
        }
        return weight;
    }

    /**
     * The weight is taken in kilograms. Preference 1 divides by 0.45359236 kg per pound, so 70 kg
     * prints 154.3; values other than 0 and 1 give an empty string. The number uses the device
     * default locale's decimal separator.
     */
    public final String formatWeight(float weight, boolean withLabel) {
        String result = "";
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitWeight), "0");
        int weightFormat = Integer.parseInt(format);
        switch (weightFormat) {
            case 0:
                if (withLabel) {
                    result = String.format("%.1f", weight) + " " + context.getString(R.string.weight_kg);
                } else {
                    result = String.format("%.1f", weight);
                }
                break;
            case 1:
                if (withLabel) {
                    result = String.format("%.1f", weight / 0.45359236f) + " " + context.getString(R.string.weight_lb);
                } else {
                    result = String.format("%.1f", weight / 0.45359236f);
                }
                break;
        }
        return result;
    }

    /**
     * Turns a distance in the display unit into metres: kilometres times 1000, or miles divided by
     * 0.000621371192 miles per metre, so 5 mi gives about 8046.7 m.
     */
    public final double displayDistanceToMeters(double length) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                length *= 1000.0;
                break;
            default:
                length /= 0.000621371192;
                break;
        }
        return length;
    }

    /**
     * Inverse of displayDistanceToMeters: 8046.7 m gives 8.0467 km, or about 5 mi.
     */
    public final double metersToDisplayDistance(double length) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                length /= 1000.0;
                break;
            default:
                length *= 0.000621371192;
                break;
        }
        return length;
    }

    /**
     * Display speed to metres per second: km/h divided by 3.6, so 36 km/h gives 10 m/s, or mph
     * times 0.44704.
     */
    public final double displaySpeedToMps(double speed) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                speed /= 3.6;
                break;
            default:
                speed *= 0.44704;
                break;
        }
        return speed;
    }

    /**
     * Inverse of displaySpeedToMps: 10 m/s gives 36 km/h, or about 22.37 mph.
     */
    public final double mpsToDisplaySpeed(double speed) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                speed *= 3.6;
                break;
            default:
                speed /= 0.44704;
                break;
        }
        return speed;
    }

    /**
     * Celsius in, and the value for the temperature preference out: unchanged for 0, Fahrenheit
     * for anything else.
     */
    public final double toDisplayTemperature(double temperature) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitTemperature), "0");
        int temperatureFormat = Integer.parseInt(format);
        switch (temperatureFormat) {
            case 0:
                break;
            default:
                // temperature * 9 is already a double before the division, so 9/5 is never done in
                // integers; 20 gives 68.
                temperature = temperature * 9/5 + 32;
                break;
        }
        return temperature;
    }

    /**
     * Metres to the small display unit: centimetres, or inches at 39.3701 per metre, so 1.8 m
     * gives 180 cm or about 70.87 in.
     */
    public final double toSmallLength(double length) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                length *= 100.0;
                break;
            default:
                length *= 39.3701;
                break;
        }
        return length;
    }

    /** Reverses toSmallLength: centimetres, or inches, back to metres. */
    public final double lengthToM(double length) {
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        return Integer.parseInt(format) == 0 ? length / 100.0 : length / 39.3701;
    }

    /**
     * Converts a value in the display elevation unit to metres: unchanged for preference 0, feet
     * times 0.3048 otherwise.
     */
    public final double feetToMeters(double length) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                break;
            default:
                length *= 0.3048;
                break;
        }
        return length;
    }

    /**
     * The argument is divided by 30.48 and 2.54, so it is taken in centimetres; the metric branch
     * prints it truncated to a whole number. Example: 180 gives 5 feet with 27.6 cm left over,
     * which rounds to 11 inches.
     */
    public final String formatFeetInches(float meters) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                return "" + (int)meters + " " + context.getString(R.string.length_cm);
            case 1:
                int feet = (int)(meters / 30.48f);
                int inches = Math.round((meters - 30.48f * feet) / 2.54f);
                // Rounding the remainder can reach 12 inches, which is carried into the feet:
                // 182.6 gives 5 feet and 11.89 inches, shown as 6 feet 0 inches.
                if (inches == 12) { feet++; inches = 0; }
                return "" + feet + " \'  " + inches + " \"";
        }
        return "";
    }

    /**
     * pace is in seconds per metre: times 1000 gives seconds per kilometre, and dividing that by
     * 0.621371 gives seconds per mile. Unknown preferences yield 00:00 without a unit. Under an
     * hour the result is mm:ss, otherwise hh:mm:ss. Example: 0.3 s/m prints 05:00 per km, or 08:03
     * per mile, since 482.8 s has 800 ms over.
     */
    public final String formatPace(double pace, boolean withLabel) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        String result;
        double seconds;
        String paceFormatted;
        switch (lengthFormat) {
            case 0:
                result = " " + context.getString(R.string.pace_minute_km);
                seconds = pace * 1000.0;
                break;
            case 1:
                result = " " + context.getString(R.string.pace_minute_mi);
                seconds = pace * 1000.0 / 0.621371;
                break;
            default:
                seconds = 0.0;
                result = "";
                break;
        }
        int hours = (int)(seconds / 3600.0);
        seconds %= 3600.0;
        int minutes = (int)(seconds / 60.0);
        seconds %= 60.0;
        int sec = (int)(seconds / 1.0);
        seconds %= 1.0;
        int millis = (int)(seconds * 1000.0);
        // Round to the nearest second, carrying into minutes and hours
        if (millis > 500) {
            // Example: 359.7 s splits into 5 min, 59 s and 700 ms, so the carry turns it into
            // 06:00.
            if (sec < 59) ++sec;
            else if (minutes < 59) {
                ++minutes;
                sec = 0;
            } else {
                ++hours;
                minutes = 0;
                sec = 0;
            }
        }
        if (hours == 0) {
            paceFormatted = String.format("%02d:%02d", minutes, sec);
        } else {
            paceFormatted = String.format("%02d:%02d:%02d", hours, minutes, sec);
        }
        if (withLabel) {
            paceFormatted = paceFormatted + result;
        }
        return paceFormatted;
    }

    /**
     * Number only, in km or miles, with fewer decimals as it grows: two below 100, one from 100,
     * none from 1000. Example: 12,345 m prints 12.35 km and 150,000 m prints 150.0. Unknown
     * preferences give an empty string.
     */
    public final String formatDistance(double meters) {
        String result;
        int precision = 2;
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                meters /= 1000.0;
                if (meters >= 1000) precision = 0;
                else if (meters >= 100) precision = 1;
                result = String.format("%." + precision + "f", meters);
                break;
            case 1:
                meters *= 0.000621371;
                if (meters >= 1000) precision = 0;
                else if (meters >= 100) precision = 1;
                result = String.format("%." + precision + "f", meters);
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * Like formatDistance but with the caller's number of decimals: 1234 m with 1 decimal gives
     * 1.2 km or 0.8 mi.
     */
    public final String formatDistanceDecimals(double meters, int decimals, boolean withLabel) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                if (withLabel)
                    return String.format("%." + decimals + "f", meters * 0.001) + " " + context.getString(R.string.length_km);
                else
                    return String.format("%." + decimals + "f", meters * 0.001);
            case 1:
                if (withLabel)
                    return String.format("%." + decimals + "f", meters * 0.000621371) + " " + context.getString(R.string.length_mi);
                else
                    return String.format("%." + decimals + "f", meters * 0.000621371);
        }
        return "";
    }

    /**
     * Fixed three decimals: 1234 m gives 1.234 km or 0.767 mi.
     */
    public final String formatDistancePrecise(double meters, boolean withLabel) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                if (withLabel)
                    return String.format("%.3f", meters * 0.001) + " " + context.getString(R.string.length_km);
                else
                    return String.format("%.3f", meters * 0.001);
            case 1:
                if (withLabel)
                    return String.format("%.3f", meters * 0.000621371) + " " + context.getString(R.string.length_mi);
                else
                    return String.format("%.3f", meters * 0.000621371);
        }
        return "";
    }

    /**
     * %.0f rounds to a whole beat count, so 72.6 prints 73.
     */
    public final String formatHeartRate(double rate, boolean withLabel) {
        if (withLabel)
            return String.format("%.0f", rate) + " " + context.getString(R.string.bpm);
        else
            return String.format("%.0f", rate);
    }

    /** VO2max in ml/kg/min, one decimal place. */
    public final String formatVo2Max(float vo2Max) {
        return String.format("%.1f", vo2Max) + " " + context.getString(R.string.vo2max_unit);
    }

    /**
     * Turns the hours, minutes and seconds of a pace in hms[0..2] into metres per second by
     * dividing one km, or a mile of 1609.34 m, by the total seconds; any preference other than 0
     * uses the mile. Example: {0, 5, 0} in metric gives 1000 / 300, about 3.33 m/s. An all-zero
     * time divides by 0.0 and gives Infinity.
     */
    public final double paceFromTime(int[] hms) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        double distance = 1609.34;
        switch (lengthFormat) {
            case 0:
                distance = 1000.0;
                break;
            case 1:
                distance = 1609.34;
                break;
        }
        double time = 3600 * hms[0] + 60 * hms[1] + hms[2];
        return distance / time;
    }

    /**
     * 1 / speed turns metres per second into the seconds per metre that formatPace expects. Speeds
     * at or below 0.2777777777 m/s leave pace at 0 and print 00:00. Example: 3.33 m/s gives about
     * 0.3 s/m, which prints 05:00 per km.
     */
    public final String formatSpeedAsPace(double speed, boolean withLabel) {
        double pace = 0;
        if (speed > 0.2777777777) {
            pace = 1 / speed;
        }
        return formatPace(pace, withLabel);
    }

    /**
     * Metres per second with one decimal, in km/h (times 3.6) or mph (times 2.236936): 10 m/s
     * gives 36.0 or 22.4.
     */
    public final String formatSpeed(double speed, boolean withLabel) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        String result;
        switch (lengthFormat) {
            case 0:
                if (withLabel)
                    return String.format("%.1f", speed * 3.6) + " " + context.getString(R.string.speed_km_h);
                else
                    return String.format("%.1f", speed * 3.6);
            case 1:
                if (withLabel)
                    return String.format("%.1f", speed * 2.236936) + " " + context.getString(R.string.speed_mi_h);
                else
                    return String.format("%.1f", speed * 2.236936);
            default:
                result = "";
        }
        return result;
    }

    /**
     * Whole metres, or feet at 3.28084 per metre; usePlainInches only picks which label follows
     * the feet and has no effect without a label. Example: 1234.5 m gives 1235 m or 4050 ft.
     */
    public final String formatElevation(double meters, boolean withLabel, boolean usePlainInches) {
        String result;
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                if (withLabel)
                    return String.format("%.0f", meters) + " " + context.getString(R.string.length_m);
                else
                    return String.format("%.0f", meters);

            case 1:
                if (withLabel)
                    if (usePlainInches)
                        return String.format("%.0f", meters * 3.28084) + " " + context.getString(2131953156);
                    else
                        return String.format("%.0f", meters * 3.28084) + " " + context.getString(R.string.ft);
                else
                    return String.format("%.0f", meters * 3.28084);
        }
        return "";
    }

    /**
     * Truncates instead of rounding, so 123.9 m prints 123 where formatElevation prints 124.
     */
    public final String formatElevationPlain(double meters) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                return (int)meters + " " + context.getResources().getString(R.string.length_m);
            case 1:
                return (int)(meters * 3.28084) + " " + context.getResources().getString(R.string.ft);
        }
        return "";
    }

    /**
     * The argument is divided by 1000 before it is shown as kilojoules, so it is taken in joules;
     * kilocalories are first multiplied by 0.2388458966275. Example: 500,000 prints 500 kJ or 119
     * kcal.
     */
    public final String formatEnergy(double kj, boolean withLabel) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefEnergyFormat), "0");
        int energyFormat = Integer.parseInt(format);
        switch (energyFormat) {
            case 0:
                if (withLabel)
                    return String.format("%.0f", kj / 1000.0) + " " + context.getString(R.string.kilojoules);
                else
                    return String.format("%.0f", kj / 1000.0);
            case 1:
                if (withLabel)
                    return String.format("%.0f", kj * 0.2388458966275 / 1000.0) + " " + context.getString(R.string.kilocalorie);
                else
                    return String.format("%.0f", kj * 0.2388458966275 / 1000.0);
        }
        return "";
    }

    /**
     * Reverse of formatEnergy: a value in the display unit goes back to the scale formatEnergy
     * divides by 1000. Kilocalories are first multiplied by 4.1868; the result is then multiplied
     * by 1000 and truncated to an int, so 500 kJ gives 500000.
     */
    public final int energyToKilojoules(double energy) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefEnergyFormat), "0");
        int energyFormat = Integer.parseInt(format);
        switch (energyFormat) {
            case 0:
                break;
            default:
                energy *= 4.1868;
                break;
        }
        return (int)(energy * 1000.0);
    }

    /**
     * Only preference 0 gives Celsius; any other value, including the -99 used when nothing is
     * stored, converts to Fahrenheit. The pattern #0.0 prints one decimal with at least one
     * integer digit, so 20 gives 68.0 in Fahrenheit and 0.5 gives 0.5 in Celsius.
     */
    public final String formatTemperature(double tempCelsius) {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitTemperature), "-99");
        int temperatureFormat = Integer.parseInt(format);
        DecimalFormat decimalFormat = new DecimalFormat("#0.0");
        switch (temperatureFormat) {
            case 0:
                return decimalFormat.format(tempCelsius) + " " + context.getString(R.string.celsius);
            default:
                double tempFahrenheit = (tempCelsius * 9 / 5) + 32;
                return decimalFormat.format(tempFahrenheit) + " " + context.getString(R.string.fahrenheit);
        }
    }

    /**
     * The argument is treated as a speed in m/s, as in formatSpeedAsPace, and split into the
     * pace's hours, minutes and seconds per km or mile. The pace is rounded to the nearest second
     * before it is split, so floating-point error cannot turn 07:30 into 07:29. Slow speeds and
     * unknown preferences give {0, 0, 0}.
     */
    public final int[] secondsToHmsParts(double sec) {
        double pace = 0;
        if (sec > 0.2777777777) {
            pace = 1 / sec;
        }
        int hms[] = new int[3];
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        double seconds = 0.0;
        switch (lengthFormat) {
            case 0:
                seconds = 1000.0 * pace;
                break;
            case 1:
                seconds = 1000.0 * pace / 0.621371;
                break;
        }
        seconds = Math.round(seconds);
        // Example: 3.0 m/s in metric is 333.33 s per km, rounded to 333, which splits into {0, 5,
        // 33}.
        hms[0] = (int) (seconds / 3600.0);
        seconds %= 3600.0;
        hms[1] = (int) (seconds / 60.0);
        seconds %= 60.0;
        hms[2] = (int) (seconds / 1.0);
        return hms;
    }

    /**
     * The unit getters return the labels that the formatters append for the same preference;
     * values other than 0 and 1 give an empty string.
     */
    public final String getWeightUnit() {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitWeight), "0");
        int weightFormat = Integer.parseInt(format);
        switch (weightFormat) {
            case 0:
                return context.getString(R.string.weight_kg);
            case 1:
                return context.getString(R.string.weight_lb);
        }
        return "";
    }

    public final String getSpeedUnit() {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                return context.getString(R.string.speed_km_h);
            case 1:
                return context.getString(R.string.speed_mi_h);
        }
        return "";
    }

    public final String getPaceUnit() {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                return context.getString(R.string.pace_minute_km);
            case 1:
                return context.getString(R.string.pace_minute_mi);
        }
        return "";
    }

    public final String getEnergyUnit() {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefEnergyFormat), "0");
        int energyFormat = Integer.parseInt(format);
        switch (energyFormat) {
            case 0:
                return context.getString(R.string.kilojoules);
            case 1:
                return context.getString(R.string.kilocalorie);
        }
        return "";
    }

    public final String getElevationUnit() {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                return context.getString(R.string.length_m);
            case 1:
                return context.getString(R.string.ft);
        }
        return "";
    }

    public final String getDistanceUnit() {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                return context.getString(R.string.length_km);
            case 1:
                return context.getString(R.string.length_mi);
        }
        return "";
    }

    /**
     * Label for toSmallLength and formatSmallLength values.
     */
    public final String getSmallLengthUnit() {
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                return context.getString(R.string.length_cm);
            case 1:
                return context.getString(R.string.length_in);
        }
        return "";
    }

    /**
     * Metres shown as whole centimetres, or as inches at 39.37 per metre rounded with Math.round,
     * so 0.5 m gives 50 cm or 20 in.
     */
    public final String formatSmallLength(double meters, boolean withLabel) {
        String result;
        Context context = this.context;
        String format = prefs.getString(context.getResources().getString(R.string.prefUnitLength), "0");
        int lengthFormat = Integer.parseInt(format);
        switch (lengthFormat) {
            case 0:
                result = withLabel
                        ? String.format("%.0f", meters * 100.0f) + " " + context.getString(R.string.length_cm)
                        : String.format("%.0f", meters * 100.0f);
                break;
            case 1:
                result = "" + (int)Math.round(meters * 39.37);
                result = withLabel
                        ? result + " " + context.getString(R.string.length_in)
                        : result;
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Name for unit system index 0, 1 or 2; any other index returns null rather than an empty
     * string.
     */
    public final String getUnitSystemName(int system) {
        Context context = this.context;
        String description = null;
        switch (system) {
            case 0:
                description = context.getString(R.string.unit_system_metric);
                break;
            case 1:
                description = context.getString(R.string.unit_system_imperial);
                break;
            case 2:
                description = context.getString(R.string.unit_system_hybrid);
                break;
        }
        return description;
    }

    /** The gender as UserProfile numbers it: 0 female, 1 male, anything else undefined. */
    public final String formatGender(int gender) {
        return context.getString(gender == 0 ? R.string.Female : gender == 1 ? R.string.Male : R.string.Undefined);
    }

    /** formatDistance with the distance unit appended when withLabel is set. */
    public final String formatDistance(double meters, boolean withLabel) {
        return withLabel ? formatDistance(meters) + " " + getDistanceUnit() : formatDistance(meters);
    }

    /** Date and time in the same DateFormat style. */
    public static String formatDateTime(int style, long date) {
        return formatDateTime(style, style, date);
    }
}
