/*
 * Builds text-to-speech phrases for a measured speed, distance, pace, elapsed time and energy
 * amount, plus an activity-and-intensity cue. The speed, distance, pace, duration and energy
 * methods each ask LanguageLocale for the current language and take a Russian, Czech or Polish
 * branch or a default branch. Where a count is spoken, the three inflected branches choose among
 * three word forms through pluralIndexRu, pluralIndexCs or pluralIndexPl, while the default branch
 * only tells one from many. Words come from string resources, and the metric-or-imperial and
 * kilojoule-or-kilocalorie choices come from the default SharedPreferences; both are held in two
 * Object fields set by the Context constructor and cast back on each call. getInstance caches one
 * shared instance built from the application context, and two further constructors reuse the same
 * fields to hold complex numbers.
 */
package app.speech;

import app.broadcast.SharedHelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.fragment.app.StringConcat;

import app.util.StringUtils2;

import app.locale.LanguageLocale;

import com.jalsarix.global.R;

import org.apache.commons.math3.complex.Complex;

/**
 * Apart from the static instance, the only state is the two Object fields. Every formatting method
 * reads the preferences on each call, so a changed unit setting applies to the next phrase without
 * rebuilding the object.
 */
public final class SpeechFormatter {

    /**
     * Filled lazily by getInstance. It is public and static, so any assignment to it replaces the
     * object that every later getInstance call returns.
     */
    public static SpeechFormatter instance;
    /**
     * Holds the Resources from the Context constructor, or a Complex value when built by the
     * Complex constructors. The formatting methods cast it to Resources, so they need the
     * Context-built form.
     */
    public Object resources;
    /**
     * Holds the default SharedPreferences when built from a Context, and
     * the unit settings are read from it.
     */
    public Object preferences;

    /**
     * Creates the shared formatter on the first call and passes context.getApplicationContext(),
     * so the cached object keeps the application-wide context rather than the one passed in. Later
     * calls return the cached object and ignore their argument.
     */
    public static SpeechFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechFormatter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Captures resources and the default preferences from the given context. A null context
     * returns early and leaves both fields null, and every formatting method except
     * describeActivity dereferences both of them after casting.
     */
    public SpeechFormatter(Context context) {
        if (context == null) {
            return;
        }
        resources = context.getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Speaks a speed in metres per second: the metric branch multiplies by 3.6 to get kilometres
     * per hour and the imperial branch multiplies by 2.236936 to get miles per hour. Every result
     * starts with a space and carries one decimal place. useShortForm is read only in the
     * default-language branch, where it decides whether the speed label is prefixed. The Russian,
     * Czech and Polish branches always add the label, followed by a colon.
     */
    public String describeSpeed(double value, boolean useShortForm) {
        // Language codes are compared exactly, so only the strings "ru", "cs" and "pl" select the
        // inflected branches; every other code falls through to the default branch at the end.
        String language = LanguageLocale.getLanguage();
        if (language.contentEquals("ru")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_speed, out, ": ");
            // A stored length-unit value of 0, or no stored value at all because the default is
            // "0", selects metric. Any other integer selects imperial. The setting is stored as a
            // string, so a non-numeric value makes Integer.parseInt throw NumberFormatException.
            if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                // Example: 5 m/s becomes 5 × 3.6 = 18.0 followed by the km/h unit word, and in the
                // imperial branch 5 × 2.236936 = 11.18 is printed as 11.2. No locale is passed
                // here, so the decimal separator follows the JVM default locale rather than
                // LanguageLocale.
                out.append(String.format("%.1f %s", (value * 3.6d), resources.getString(R.string.tts_unit_km_per_h)));
            } else {
                out.append(String.format("%.1f %s", (value * 2.236936d), resources.getString(R.string.tts_unit_mph)));
            }
            return out.toString();
        } else if (language.contentEquals("cs")) {
            // The Czech branch is the same as the Russian one line for line, including the
            // resource ids; only the language test differs.
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_speed, out, ": ");
            if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                out.append(String.format("%.1f %s", (value * 3.6d), resources.getString(R.string.tts_unit_km_per_h)));
            } else {
                out.append(String.format("%.1f %s", (value * 2.236936d), resources.getString(R.string.tts_unit_mph)));
            }
            return out.toString();
        } else if (language.contentEquals("pl")) {
            // The Polish output matches the Russian and Czech branches exactly, so a change meant
            // for all three languages has to be made in each copy.
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_speed, out, ": ");
            if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                out.append(String.format("%.1f %s", (value * 3.6d), resources.getString(R.string.tts_unit_km_per_h)));
            } else {
                out.append(String.format("%.1f %s", (value * 2.236936d), resources.getString(R.string.tts_unit_mph)));
            }
            return out.toString();
        } else {
            // In the default-language path the label is separated by a plain space instead of a
            // colon, and the unit words come from tts_kilometers_per_hour and tts_miles_per_hour
            // rather than the tts_unit_ resources used above.
            StringBuilder out = new StringBuilder(" ");
            // When useShortForm is false the label is left out, and the phrase is just the leading
            // space, the number and the unit.
            if (useShortForm) {
                StringConcat.appendString((Resources) this.resources, R.string.tts_speed, out, " ");
            }
            if (Integer.parseInt(((SharedPreferences) this.preferences).getString("settings_app_unit_length_key", "0")) == 0) {
                // Formatting with LanguageLocale.getLocale() makes the decimal separator follow
                // the speech language, so 18.0 comes out as 18,0 for a locale that writes decimals
                // with a comma.
                out.append(String.format(LanguageLocale.getLocale(), "%.1f %s", (3.6d * value), ((Resources) this.resources).getString(R.string.tts_kilometers_per_hour)));
            } else {
                out.append(String.format(LanguageLocale.getLocale(), "%.1f %s", (2.236936d * value), ((Resources) this.resources).getString(R.string.tts_miles_per_hour)));
            }
            return out.toString();
        }
    }

    /**
     * Speaks a distance in metres: dividing by 1000 gives kilometres, and 0.621371192 times that
     * gives miles. decimalCount sets the digits after the point and is spliced into the format
     * pattern, so 2 yields "%.2f %s". A count of 0 gives different results in the inflected
     * branches and in the default branch, as traced below.
     */
    public String describeDistance(double value, int decimalCount) {
        String language = LanguageLocale.getLanguage();
        if (language.contentEquals("ru")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_distance, out, ": ");
            if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                // With decimalCount 0 the pattern "%.0f" rounds half up, so 1600 m is spoken as 2
                // km here, while the default branch truncates the same distance to 1.
                out.append(String.format(StringUtils2.concat("%.", decimalCount, "f %s"), (value / 1000), resources.getString(R.string.tts_unit_km)));
            } else {
                // Example: 5000 m is 0.621371192 × 5000 / 1000 = 3.107 miles, spoken as 3.1 when
                // decimalCount is 1.
                out.append(String.format(StringUtils2.concat("%.", decimalCount, "f %s"), Double.valueOf((0.621371192d * value) / 1000), resources.getString(R.string.tts_unit_mi)));
            }
            return out.toString();
        } else if (language.contentEquals("cs")) {
            // The Czech and Polish distance branches repeat the Russian one exactly, including the
            // colon after the label and the tts_unit_ resource ids.
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_distance, out, ": ");
            if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                out.append(String.format(StringUtils2.concat("%.", decimalCount, "f %s"), (value / 1000), resources.getString(R.string.tts_unit_km)));
            } else {
                out.append(String.format(StringUtils2.concat("%.", decimalCount, "f %s"), Double.valueOf((0.621371192d * value) / 1000), resources.getString(R.string.tts_unit_mi)));
            }
            return out.toString();
        } else if (language.contentEquals("pl")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_distance, out, ": ");
            if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                out.append(String.format(StringUtils2.concat("%.", decimalCount, "f %s"), (value / 1000), resources.getString(R.string.tts_unit_km)));
            } else {
                out.append(String.format(StringUtils2.concat("%.", decimalCount, "f %s"), Double.valueOf((0.621371192d * value) / 1000), resources.getString(R.string.tts_unit_mi)));
            }
            return out.toString();

        } else {
            StringBuilder out = new StringBuilder(" ");
            // The default branch always adds the distance label, followed by a space rather than a
            // colon.
            StringConcat.appendString((Resources) this.resources, R.string.tts_distance, out, " ");
            if (Integer.parseInt(((SharedPreferences) this.preferences).getString("settings_app_unit_length_key", "0")) == 0) {
                // A positive decimalCount uses the fractional format with the plural kilometre
                // word, even for a value such as 1.0. The singular string is chosen only on the
                // whole-number path below.
                if (decimalCount > 0) {
                    out.append(String.format(LanguageLocale.getLocale(), StringUtils2.concat("%.", decimalCount, "f %s"), (value / 1000), ((Resources) this.resources).getString(R.string.tts_kilometers)));
                } else {
                    // Math.floor rounds down to a whole kilometre: 1999 m gives 1 and 2500 m gives
                    // 2, so the spoken count only changes from one to two once a full 2000 m is
                    // reached.
                    int kilometers = (int) Math.floor(value / 1000);
                    // Exactly one whole kilometre uses its own resource string instead of a number
                    // plus a unit. A distance under 1000 m floors to 0 and takes the plural path,
                    // so it is spoken as a number followed by the plural word.
                    if (kilometers == 1) {
                        out.append(" ");
                        out.append(((Resources) this.resources).getString(R.string.tts_one_kilometer));
                    } else {
                        // SharedHelpers.appendNumber receives the builder, the separators around
                        // the count and the count itself, and the plural unit word is appended
                        // after that call.
                        SharedHelpers.appendNumber(out, " ", kilometers, " ");
                        out.append(((Resources) this.resources).getString(R.string.tts_kilometers));
                    }
                }
            } else if (decimalCount > 0) {
                out.append(String.format(LanguageLocale.getLocale(), StringUtils2.concat("%.", decimalCount, "f %s"), Double.valueOf((0.621371192d * value) / 1000), ((Resources) this.resources).getString(R.string.tts_miles)));
            } else {
                // Miles are floored in the same way: 3000 m is 1.864 miles, so it is spoken
                // through the one-mile string.
                int miles = (int) Math.floor((0.621371192d * value) / 1000);
                if (miles == 1) {
                    out.append(" ");
                    out.append(((Resources) this.resources).getString(R.string.tts_one_mile));
                } else {
                    SharedHelpers.appendNumber(out, " ", miles, " ");
                    out.append(((Resources) this.resources).getString(R.string.tts_miles));
                }
            }
            return out.toString();
        }
    }

    /**
     * Speaks a pace given in seconds per metre. Multiplying by 1000 and dividing by 60 gives
     * minutes per kilometre; dividing by 0.03728226 gives minutes per mile, which equals
     * multiplying by 1609.344 and dividing by 60. Minutes and seconds are both truncated, never
     * rounded. A value of 3.600000001008 s/m or more, slower than 60 minutes per kilometre,
     * produces the no-pace phrase instead.
     */
    public String describePace(double value) {
        String language = LanguageLocale.getLanguage();
        if (language.contentEquals("ru")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            // The cut-off keeps the spoken minutes below 60 on the kilometre path, because 3.6 s/m
            // × 1000 / 60 is exactly 60 min/km. Zero and negative values pass this test and are
            // spoken as paces.
            if (value < 3.600000001008d) {
                out.append(resources.getString(R.string.tts_pace));
                if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                    // Example: 0.33 s/m gives 330 / 60 = 5.5 min/km, so minutes = 5 and seconds =
                    // (5.5 − 5) × 60 = 30.
                    double pace = (value * 1000) / 60;    //min/km
                    int minutes = (int) pace;
                    int personal_minute = minutes;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    // The plural helper returns an index that picks the word: 1 selects the
                    // singular string, 2 the tts_minutes_ru string and 3 the general plural. The
                    // flag is false here, so 1, 21 or 101 take the singular, and 2 to 4 or 22 to
                    // 24 take the second form.
                    int minutes_index = pluralIndexRu(personal_minute, false);
                    if (minutes_index == 1) {
                        // Each part of the Russian pace is preceded by ": ", so the phrase reads
                        // label, colon, minutes, colon, seconds. The per-kilometre word then
                        // follows directly after the trailing space of the seconds part.
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_index = pluralIndexRu(seconds, false);
                    if (seconds_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_kilometer));
                } else {
                    // Example for miles: 0.3 s/m / 0.03728226 = 8.0467 min/mile, which gives 8
                    // minutes, and 0.0467 × 60 truncated gives 2 seconds.
                    double pace = value / 0.03728226;
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    int minutes_index = pluralIndexRu(minutes, false);
                    if (minutes_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_index = pluralIndexRu(seconds, false);
                    if (seconds_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    // The mile path adds one more space before the per-mile word, so two spaces
                    // follow the seconds unit; the kilometre path above has one.
                    out.append(" ");
                    out.append(resources.getString(R.string.tts_per_mile));
                }
            } else {
                // For a value at or above the cut-off, only the no-pace string follows the leading
                // space. The pace label is added only inside the branch above.
                out.append(resources.getString(R.string.tts_no_pace));
            }
            return out.toString();
        } else if (language.contentEquals("cs")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            if (value < 3.600000001008d) {
                out.append(resources.getString(R.string.tts_pace));
                if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                    double pace = (value * 1000) / 60;    //min/km
                    int minutes = (int) pace;
                    int personal_minute = minutes;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    // The Czech plural helper takes no flag and does not reduce large counts, so
                    // 21 or 22 seconds take the third form. The branch reuses the same three
                    // resource ids as the Russian one, including those ending in _ru.
                    int minutes_index = pluralIndexCs(personal_minute);
                    if (minutes_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_index = pluralIndexCs(seconds);
                    if (seconds_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_kilometer));
                } else {
                    double pace = value / 0.03728226;
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    int minutes_index = pluralIndexCs(minutes);
                    if (minutes_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_index = pluralIndexCs(seconds);
                    if (seconds_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(" ");
                    out.append(resources.getString(R.string.tts_per_mile));
                }
            } else {
                out.append(resources.getString(R.string.tts_no_pace));
            }
            return out.toString();
        } else if (language.contentEquals("pl")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            if (value < 3.600000001008d) {
                out.append(resources.getString(R.string.tts_pace));
                if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                    double pace = (value * 1000) / 60;    //min/km
                    int minutes = (int) pace;
                    int personal_minute = minutes;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    // The Polish plural helper gives the singular for 1, the second form for 2 to
                    // 4 and 22 to 24, and the third form for 0, 5 to 21 and 25 to 59.
                    int minutes_index = pluralIndexPl(personal_minute, false);
                    if (minutes_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_index = pluralIndexPl(seconds, false);
                    if (seconds_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_kilometer));
                } else {
                    double pace = value / 0.03728226;
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    int minutes_index = pluralIndexPl(minutes, false);
                    if (minutes_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_index = pluralIndexPl(seconds, false);
                    if (seconds_index == 1) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_index == 2) {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(": ");
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(" ");
                    out.append(resources.getString(R.string.tts_per_mile));
                }
            } else {
                out.append(resources.getString(R.string.tts_no_pace));
            }
            return out.toString();
        } else {
            // The default branch copies the argument into standard_pace and then overwrites it
            // with the converted pace, so the threshold test has to stay before the conversion.
            double standard_pace = value;
            StringBuilder out = new StringBuilder(" ");
            if (standard_pace < 3.600000001008d) {
                Resources resources = (Resources) this.resources;
                // Here the label is followed by a space through StringConcat.appendString instead
                // of a colon. The minute and second parts have no separators besides their own
                // trailing spaces.
                StringConcat.appendString(resources, R.string.tts_pace, out, " ");
                if (Integer.parseInt(((SharedPreferences) this.preferences).getString("settings_app_unit_length_key", "0")) == 0) {
                    standard_pace = (1000 * standard_pace) / 60;    //min/km
                    int minutes = (int) standard_pace;
                    int seconds = (int) ((standard_pace - ((double) minutes)) * 60);
                    // Only an exact count of 1 takes the singular word; 0, 21 and every other
                    // count use the plural strings, because this branch has no plural-index
                    // helper.
                    if (minutes == 1) {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(minutes), ((Resources) this.resources).getString(R.string.tts_minute)));
                    } else {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(minutes), ((Resources) this.resources).getString(R.string.tts_minutes)));
                    }
                    if (seconds == 1) {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(seconds), ((Resources) this.resources).getString(R.string.tts_second)));
                    } else {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(seconds), ((Resources) this.resources).getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_kilometer));
                } else {
                    // Dividing in place by 0.03728226 turns seconds per metre into minutes per
                    // mile, and pace2 holds the whole minutes. The cut-off was set for kilometres,
                    // so the mile count can reach about 96 minutes here (3.6 / 0.03728226).
                    standard_pace /= 0.03728226;
                    int pace2 = (int) standard_pace;
                    int seconds = (int) ((standard_pace - ((double) pace2)) * 60);
                    if (pace2 == 1) {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(pace2), ((Resources) this.resources).getString(R.string.tts_minute)));
                    } else {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(pace2), ((Resources) this.resources).getString(R.string.tts_minutes)));
                    }
                    if (seconds == 1) {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(seconds), ((Resources) this.resources).getString(R.string.tts_seconds)));
                    }
                    out.append(" ");
                    out.append(resources.getString(R.string.tts_per_mile));
                }
            } else {
                out.append(((Resources) this.resources).getString(R.string.tts_no_pace));
            }
            return out.toString();
        }
    }

    /**
     * Speaks a pace worked out from a speed in metres per second. A speed at or below 0.2777777777
     * m/s, which is 1 km/h, gives the no-pace phrase; otherwise the value is inverted to seconds
     * per metre and converted as in describePace. name_mode is passed to the Russian and Polish
     * plural helpers and is not used by the Czech and default branches. Only the kilometre path of
     * the three inflected languages rounds to the nearest second.
     */
    public String describePaceFromSpeed(double value, boolean name_mode) {
        String language = LanguageLocale.getLanguage();
        if (language.contentEquals("ru")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            // Unlike describePace, the result starts with ": " and has no pace label of its own,
            // and the minute and second parts are not separated by colons.
            StringBuilder out = new StringBuilder(": ");
            if (value > 0.2777777777d) {
                int partialSeconds;
                // The test above excludes zero, so 1 / value is finite and stays below about 3.6
                // s/m, the same limit that describePace uses.
                value = 1 / value;
                if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                    // Example: 3 m/s gives 1/3 s/m, then 333.3 / 60 = 5.556 min/km, so 5 minutes
                    // and 0.556 × 60 = 33 truncated seconds.
                    double pace = (1000 * value) / 60;    //min/km
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    // partialSeconds is the remainder in milliseconds after the whole minutes and
                    // seconds are taken out; pace × 60 × 1000 is the pace in ms per km. For 3.1
                    // m/s the pace is 5.37634 min/km, or 322,581 ms, so 322,581 − 300,000 − 22,000
                    // leaves 581. minutes is below 60 here, so minutes × 60 × 1000 stays well
                    // inside the int range.
                    partialSeconds = (int) ((((pace * 60) * 1000) - ((double) (minutes * 60 * 1000))) - ((double) (seconds * 1000)));
                    // A remainder over 500 ms rounds the seconds up, so 5:22 becomes 5:23 in the
                    // example. At 59 seconds the carry moves into the minutes, so 4:59 with 700 ms
                    // left over becomes 5:00. A remainder of exactly 500 ms is not rounded up.
                    if (partialSeconds > 500) {
                        if (seconds < 59) {
                            seconds++;
                        } else {
                            minutes++;
                            seconds = 0;
                        }
                    }
                    // name_mode shifts the Russian form choice. When it is set, a count that
                    // reduces to 1, such as 1 or 21, takes index 2, and counts that reduce to 2 to
                    // 4 take index 3, so those words come from the _ru strings and the general
                    // plural instead.
                    int minutes_index = pluralIndexRu(minutes, name_mode);
                    if (minutes_index == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_minutes = pluralIndexRu(seconds, name_mode);
                    if (seconds_minutes == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_minutes == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_kilometer));
                } else {
                    // The mile path truncates the seconds and has no rounding step: 3 m/s gives
                    // (1/3) / 0.03728226 = 8.941 min/mile, spoken as 8 minutes 56 seconds.
                    double pace = value / 0.03728226;
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    int minutes_index = pluralIndexRu(minutes, name_mode);
                    if (minutes_index == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_minutes = pluralIndexRu(seconds, name_mode);
                    if (seconds_minutes == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_minutes == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_mile));
                }
            } else {
                out.append(resources.getString(R.string.tts_no_pace));
            }
            return out.toString();
        } else if (language.contentEquals("cs")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(": ");
            if (value > 0.2777777777d) {
                int partialSeconds;
                value = 1 / value;
                if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                    double pace = (1000 * value) / 60;    //min/km
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    partialSeconds = (int) ((((pace * 60) * 1000) - ((double) (minutes * 60 * 1000))) - ((double) (seconds * 1000)));
                    if (partialSeconds > 500) {
                        if (seconds < 59) {
                            seconds++;
                        } else {
                            minutes++;
                            seconds = 0;
                        }
                    }
                    // The Czech branch does not use name_mode, because its helper has no such
                    // parameter.
                    int minutes_index = pluralIndexCs(minutes);
                    if (minutes_index == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_minutes = pluralIndexCs(seconds);
                    if (seconds_minutes == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_minutes == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_kilometer));
                } else {
                    double pace = value / 0.03728226;
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    int minutes_index = pluralIndexCs(minutes);
                    if (minutes_index == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_minutes = pluralIndexCs(seconds);
                    if (seconds_minutes == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_minutes == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_mile));
                }
            } else {
                out.append(resources.getString(R.string.tts_no_pace));
            }
            return out.toString();
        } else if (language.contentEquals("pl")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(": ");
            if (value > 0.2777777777d) {
                int partialSeconds;
                value = 1 / value;
                if (Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0) {
                    double pace = (1000 * value) / 60;    //min/km
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    partialSeconds = (int) ((((pace * 60) * 1000) - ((double) (minutes * 60 * 1000))) - ((double) (seconds * 1000)));
                    if (partialSeconds > 500) {
                        if (seconds < 59) {
                            seconds++;
                        } else {
                            minutes++;
                            seconds = 0;
                        }
                    }
                    // When name_mode is set, the Polish helper returns 2 for exactly 1 and 3 for
                    // every other count, so the second-form strings are used only for a single
                    // minute or second.
                    int minutes_index = pluralIndexPl(minutes, name_mode);
                    if (minutes_index == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_minutes = pluralIndexPl(seconds, name_mode);
                    if (seconds_minutes == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_minutes == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_kilometer));
                } else {
                    double pace = value / 0.03728226;
                    int minutes = (int) pace;
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    int minutes_index = pluralIndexPl(minutes, name_mode);
                    if (minutes_index == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minute)));
                    } else if (minutes_index == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(minutes), resources.getString(R.string.tts_minutes)));
                    }
                    int seconds_minutes = pluralIndexPl(seconds, name_mode);
                    if (seconds_minutes == 1) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_second)));
                    } else if (seconds_minutes == 2) {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds_ru)));
                    } else {
                        out.append(String.format("%d %s ", Integer.valueOf(seconds), resources.getString(R.string.tts_seconds)));
                    }
                    out.append(resources.getString(R.string.tts_per_mile));
                }
            } else {
                out.append(resources.getString(R.string.tts_no_pace));
            }
            return out.toString();
        } else {
            double standard_pace = value;
            // The default result starts with a plain space instead of the colon used by the
            // inflected branches, and it also has no pace label.
            StringBuilder out = new StringBuilder(" ");
            // The cut-off is the same 0.2777777777 m/s as above. This branch does not round the
            // seconds and does not use name_mode.
            if (standard_pace > 0.2777777777d) {
                standard_pace = 1 / standard_pace;
                if (Integer.parseInt(((SharedPreferences) this.preferences).getString("settings_app_unit_length_key", "0")) == 0) {
                    double pace = (1000 * standard_pace) / 60;    //min/km
                    int minutes = (int) pace;
                    // Example: 2.7 m/s gives 0.37037 s/m and 370.37 / 60 = 6.173 min/km, so 6
                    // minutes and 0.173 × 60 truncated to 10 seconds.
                    int seconds = (int) ((pace - ((double) minutes)) * 60);
                    if (minutes == 1) {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(minutes), ((Resources) this.resources).getString(R.string.tts_minute)));
                    } else {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(minutes), ((Resources) this.resources).getString(R.string.tts_minutes)));
                    }
                    if (seconds == 1) {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(seconds), ((Resources) this.resources).getString(R.string.tts_second)));
                    } else {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(seconds), ((Resources) this.resources).getString(R.string.tts_seconds)));
                    }
                    // The seconds part already ends in a space, so this extra space puts two
                    // spaces before the per-kilometre word.
                    out.append(" ");
                    out.append(((Resources) this.resources).getString(R.string.tts_per_kilometer));
                } else {
                    // Miles use the same divisor as describePace. With the cut-off above, the mile
                    // pace stays below about 96.6 minutes.
                    standard_pace /= 0.03728226;
                    int pace2 = (int) standard_pace;
                    int seconds = (int) ((standard_pace - ((double) pace2)) * 60);
                    if (pace2 == 1) {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(pace2), ((Resources) this.resources).getString(R.string.tts_minute)));
                    } else {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(pace2), ((Resources) this.resources).getString(R.string.tts_minutes)));
                    }
                    if (seconds == 1) {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(seconds), ((Resources) this.resources).getString(R.string.tts_second)));
                    } else {
                        out.append(String.format(LanguageLocale.getLocale(), "%d %s ", Integer.valueOf(seconds), ((Resources) this.resources).getString(R.string.tts_seconds)));
                    }
                    out.append(" ");
                    out.append(((Resources) this.resources).getString(R.string.tts_per_mile));
                }
            } else {
                out.append(((Resources) this.resources).getString(R.string.tts_no_pace));
            }
            return out.toString();
        }
    }

    /**
     * Speaks an elapsed time given in milliseconds as hours, minutes and seconds, leaving out any
     * part that is zero and dropping leftover milliseconds. Example: 3,725,400 ms splits into 1
     * hour (3,600,000), leaving 125,400 ms, then 2 minutes (120,000) and 5 seconds, and the
     * remaining 400 ms are dropped. A duration under one second yields only the label. Hours are
     * not wrapped into days, so 30 hours is spoken as 30.
     */
    public String describeDuration(long timeInMillis) {
        int hours;
        String language = LanguageLocale.getLanguage();
        if (language.contentEquals("ru")) {
            Resources resources = (Resources) this.resources;
            StringBuilder out = new StringBuilder(" ");
            hours = (int) (timeInMillis / 3600000);
            long millis = timeInMillis % 3600000;
            int minutes = (int) (millis / 60000);
            int seconds = (int) ((millis % 60000) / 1000);
            // The duration label always comes first. Each non-zero part then passes its own ": "
            // separator to SharedHelpers.appendNumber, so in Russian every part reads as colon,
            // count, unit.
            out.append(resources.getString(R.string.tts_duration));
            if (hours != 0) {
                // Hours use the same three-way plural choice as minutes and seconds; for example
                // 24 hours reduces to 4 and selects index 2.
                int hours_minutes = pluralIndexRu(hours, false);
                if (hours_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hour));
                } else if (hours_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hours_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hours));
                }
            }
            if (minutes != 0) {
                int minutes_minutes = pluralIndexRu(minutes, false);
                if (minutes_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minute));
                } else if (minutes_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minutes_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minutes));
                }
            }
            if (seconds != 0) {
                int seconds_minutes = pluralIndexRu(seconds, false);
                if (seconds_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_second));
                } else if (seconds_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_seconds_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_seconds));
                }
            }
            return out.toString();
        } else if (language.contentEquals("cs")) {
            Resources resources = (Resources) this.resources;
            StringBuilder out = new StringBuilder(" ");
            hours = (int) (timeInMillis / 3600000);
            long millis = timeInMillis % 3600000;
            int minutes = (int) (millis / 60000);
            int seconds = (int) ((millis % 60000) / 1000);
            out.append(resources.getString(R.string.tts_duration));
            if (hours != 0) {
                // Czech hours use pluralIndexCs with no reduction, so 22 or 23 hours take the
                // third form, while 2 to 4 hours take the second.
                int hours_minutes = pluralIndexCs(hours);
                if (hours_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hour));
                } else if (hours_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hours_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hours));
                }
            }
            if (minutes != 0) {
                int minutes_minutes = pluralIndexCs(minutes);
                if (minutes_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minute));
                } else if (minutes_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minutes_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minutes));
                }
            }
            if (seconds != 0) {
                int seconds_minutes = pluralIndexCs(seconds);
                if (seconds_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_second));
                } else if (seconds_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_seconds_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_seconds));
                }
            }
            return out.toString();
        } else if (language.contentEquals("pl")) {
            Resources resources = (Resources) this.resources;
            StringBuilder out = new StringBuilder(" ");
            hours = (int) (timeInMillis / 3600000);
            long millis = timeInMillis % 3600000;
            int minutes = (int) (millis / 60000);
            int seconds = (int) ((millis % 60000) / 1000);
            out.append(resources.getString(R.string.tts_duration));
            if (hours != 0) {
                // In Polish, 1 hour takes the singular, 2 to 4 and 22 or 23 hours take the second
                // form, and 5 to 21 hours take the third.
                int hours_minutes = pluralIndexPl(hours, false);
                if (hours_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hour));
                } else if (hours_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hours_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", hours, " ");
                    out.append(resources.getString(R.string.tts_hours));
                }
            }
            if (minutes != 0) {
                int minutes_minutes = pluralIndexPl(minutes, false);
                if (minutes_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minute));
                } else if (minutes_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minutes_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", minutes, " ");
                    out.append(resources.getString(R.string.tts_minutes));
                }
            }
            if (seconds != 0) {
                int seconds_minutes = pluralIndexPl(seconds, false);
                if (seconds_minutes == 1) {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_second));
                } else if (seconds_minutes == 2) {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_seconds_ru));
                } else {
                    SharedHelpers.appendNumber(out, ": ", seconds, " ");
                    out.append(resources.getString(R.string.tts_seconds));
                }
            }
            return out.toString();
        } else {
            // In the default branch, numbers and units are separated by plain spaces, and a part
            // equal to exactly one uses a dedicated one-hour, one-minute or one-second string.
            StringBuilder out = new StringBuilder(" ");
            hours = (int) (timeInMillis / 3600000);
            long millis = timeInMillis % 3600000;
            int minutes = (int) (millis / 60000);
            int seconds = (int) ((millis % 60000) / 1000);
            out.append(((Resources) this.resources).getString(R.string.tts_duration));
            if (hours != 0) {
                // The outer test has already excluded zero, so for a non-negative duration the
                // else branch is reached only with exactly 1 and speaks the one-hour string.
                if (hours > 1) {
                    SharedHelpers.appendNumber(out, " ", hours, " ");
                    out.append(((Resources) this.resources).getString(R.string.tts_hours));
                } else {
                    out.append(" ");
                    out.append(((Resources) this.resources).getString(R.string.tts_one_hour));
                }
            }
            if (minutes != 0) {
                if (minutes > 1) {
                    SharedHelpers.appendNumber(out, " ", minutes, " ");
                    out.append(((Resources) this.resources).getString(R.string.tts_minutes));
                } else {
                    out.append(" ");
                    out.append(((Resources) this.resources).getString(R.string.tts_one_minute));
                }
            }
            if (seconds != 0) {
                if (seconds > 1) {
                    SharedHelpers.appendNumber(out, " ", seconds, " ");
                    out.append(((Resources) this.resources).getString(R.string.tts_seconds));
                } else {
                    out.append(" ");
                    out.append(((Resources) this.resources).getString(R.string.tts_one_second));
                }
            }
            return out.toString();
        }
    }

    /**
     * Speaks an energy amount given in joules. The kilojoule setting divides by 1000; the
     * kilocalorie setting multiplies by 0.2388 and then divides by 1000. Each result is rounded to
     * a whole number with Math.round. The unit comes from the settings_app_unit_energy_key
     * preference: 0 means kilojoules, 1 means kilocalories, and any other value leaves only the
     * label in the result.
     */
    public String describeEnergy(int energy) {
        String language = LanguageLocale.getLanguage();
        if (language.contentEquals("ru")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_energyconsumtion, out, ": ");
            // The setting is stored as a string and parsed on every call, and a missing value
            // counts as "0". A non-numeric string makes Integer.parseInt throw
            // NumberFormatException.
            int unit_mode = Integer.parseInt(preferences.getString("settings_app_unit_energy_key", "0"));
            if (unit_mode == 0) {
                // Example: 2,093,000 J gives 2093 kJ. pluralIndexRu reduces 2093 to 93 and then to
                // 3, which is index 2 and selects the tts_kilojoules_ru string.
                energy = (int) Math.round(((double) energy) / 1000.0);
                int energy_minutes = pluralIndexRu(energy, false);
                if (energy_minutes == 1) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoule));
                } else if (energy_minutes == 2) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoules_ru));
                } else {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoules));
                }
            } else if (unit_mode == 1) {
                // Example: 2,093,000 J × 0.2388 = 499,808.4; divided by 1000 and rounded, that
                // gives 500 kcal. Russian counts this as index 3, because 500 reduces to 0.
                energy = (int) Math.round((((double) energy) * 0.2388d) / 1000.0);
                int energy_minutes2 = pluralIndexRu(energy, false);
                if (energy_minutes2 == 1) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalorie));
                } else if (energy_minutes2 == 2) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalories_ru));
                } else {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalories));
                }
            }
            return out.toString();
        } else if (language.contentEquals("cs")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_energyconsumtion, out, ": ");
            int unit_mode = Integer.parseInt(preferences.getString("settings_app_unit_energy_key", "0"));
            if (unit_mode == 0) {
                energy = (int) Math.round(((double) energy) / 1000.0);
                // Czech does not reduce the count, so 2093 kJ takes the third form here, while the
                // Russian branch uses the second.
                int energy_minutes = pluralIndexCs(energy);
                if (energy_minutes == 1) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoule));
                } else if (energy_minutes == 2) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoules_ru));
                } else {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoules));
                }
            } else if (unit_mode == 1) {
                energy = (int) Math.round((((double) energy) * 0.2388d) / 1000.0);
                int energy_minutes2 = pluralIndexCs(energy);
                if (energy_minutes2 == 1) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalorie));
                } else if (energy_minutes2 == 2) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalories_ru));
                } else {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalories));
                }
            }
            return out.toString();
        } else if (language.contentEquals("pl")) {
            Resources resources = (Resources) this.resources;
            SharedPreferences preferences = (SharedPreferences) this.preferences;
            StringBuilder out = new StringBuilder(" ");
            StringConcat.appendString(resources, R.string.tts_energyconsumtion, out, ": ");
            int unit_mode = Integer.parseInt(preferences.getString("settings_app_unit_energy_key", "0"));
            if (unit_mode == 0) {
                energy = (int) Math.round(((double) energy) / 1000.0);
                // Polish reduces 2093 to 3 in the same way as Russian and returns index 2.
                int energy_minutes = pluralIndexPl(energy, false);
                if (energy_minutes == 1) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoule));
                } else if (energy_minutes == 2) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoules_ru));
                } else {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilojoules));
                }
            } else if (unit_mode == 1) {
                energy = (int) Math.round((((double) energy) * 0.2388d) / 1000.0);
                int energy_minutes2 = pluralIndexPl(energy, false);
                if (energy_minutes2 == 1) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalorie));
                } else if (energy_minutes2 == 2) {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalories_ru));
                } else {
                    SharedHelpers.appendNumber(out, " ", energy, " ");
                    out.append(resources.getString(R.string.tts_kilocalories));
                }
            }
            return out.toString();
        } else {
            StringBuilder out = new StringBuilder(" ");
            // The label is followed by a plain space. For exactly one unit the dedicated string
            // follows with no further space; otherwise the number is added with
            // StringBuilder.append, then a space and the plural unit.
            StringConcat.appendString((Resources) this.resources, R.string.tts_energyconsumtion, out, " ");
            int unit_mode = Integer.parseInt(((SharedPreferences) this.preferences).getString("settings_app_unit_energy_key", "0"));
            if (unit_mode == 0) {
                energy = (int) Math.round(((double) energy) / 1000.0);
                // The test for 1 is made after rounding, so every amount from 500 J up to 1499 J
                // is spoken with the one-kilojoule string.
                if (energy == 1) {
                    out.append(((Resources) this.resources).getString(R.string.tts_one_kilojoule));
                } else {
                    out.append(energy).append(" ");
                    out.append(((Resources) this.resources).getString(R.string.tts_kilojoules));
                }
            } else if (unit_mode == 1) {
                energy = (int) Math.round((((double) energy) * 0.2388d) / 1000.0);
                if (energy == 1) {
                    out.append(((Resources) this.resources).getString(R.string.tts_one_kilocalorie));
                } else {
                    out.append(energy).append(" ");
                    out.append(((Resources) this.resources).getString(R.string.tts_kilocalories));
                }
            }
            return out.toString();
        }
    }

    // Plural form index (1 = singular, 2 = few, 3 = many) for Russian counting.
    public static int pluralIndexRu(int count, boolean gladness) {
        // Counts of 100 or more keep only their last two digits, so 112 becomes 12 and 121 becomes
        // 21.
        if (count >= 100) {
            count %= 100;
        }
        // Counts of 20 and above keep only their last digit, so 21 becomes 1 and 34 becomes 4.
        // Counts from 11 to 19 pass through unchanged and end in index 3.
        if (count >= 20) {
            count %= 10;
        }
        // Index 3 is the fallback for zero, negative counts, 5 to 19, and any reduced last digit
        // of 0 or 5 to 9.
        int index = 3;
        if (count == 1) {
            // With the flag set, each form moves one step later: a reduced 1 gives 2 instead of 1,
            // and 2 to 4 give 3 instead of 2.
            index = !gladness ? 1 : 2;
        }
        if (count > 1) {
            if (count < 5) {
                index = !gladness ? 2 : 3;
            }
        }
        return index;
    }

    // Plural form index (1 = singular, 2 = few, 3 = many) for Czech counting.
    public static int pluralIndexCs(int count) {
        // No reduction by 10 or 100 is done, so only 1 reaches index 1 and only 2, 3 and 4 reach
        // index 2; 21, 22 and 102 all return 3.
        int index = 3;
        if (count == 1) {
            index = 1;
        }
        if (count > 1) {
            if (count < 5) {
                index = 2;
            }
        }
        return index;
    }

    // Plural form index (1 = singular, 2 = few, 3 = many) for Polish counting.
    public static int pluralIndexPl(int count, boolean gladness) {
        // The test for exactly 1 comes before any reduction, so 21 and 101 are not treated as
        // singular: they reduce to 1, and the final test returns 3.
        if (count == 1) {
            return !gladness ? 1 : 2;
        } else {
            // With the flag set, every count other than 1 returns 3 at once and skips the
            // reduction.
            if (gladness) {
                return 3;
            }
            if (count >= 100) {
                count %= 100;
            }
            if (count >= 20) {
                count %= 10;
            }
            // After reduction, 2 to 4 give index 2, and everything else, including 0, 1 and 12 to
            // 19, gives 3. For example, 23 reduces to 3 and returns 2, while 13 stays 13 and
            // returns 3.
            return 1 >= count || count >= 5 ? 3 : 2;
        }
    }

    /**
     * Maps an activity code and an intensity level to a single spoken cue. symbol selects a family
     * of cue strings, and intensity picks level 0, 1 or 2 within it. Every code from 0 to 41
     * appears in exactly one case. Any other code, or an intensity outside 0 to 2, leaves the
     * result empty. Unlike the other formatting methods, it does not consult LanguageLocale or the
     * preferences.
     */
    public String describeActivity(int symbol, int intensity) {
        Resources resources = (Resources) this.resources;
        // Because the result starts empty, an unmatched code or intensity returns "" rather than
        // null.
        String intensityMessage = "";
        switch (symbol) {
            case 0:
                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_run_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_run_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_run_fast);
                        break;
                }

                break;
            // These codes, together with 40, 41, 25 and 26, share the tts_drive_ strings; the
            // order of the case labels inside a group has no effect.
            case 1:
            case 2:
            case 3:
            case 40:
            case 41:
            case 25:
            case 26:

                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_drive_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_drive_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_drive_fast);
                        break;
                }
                break;
            // This is the largest group: 4 to 8, 19, 22, 23 and 27 to 39 all map to the tts_move_
            // strings.
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 19:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 27:
            case 22:
            case 23:
                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_move_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_move_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_move_fast);
                        break;
                }
                break;
            case 9:
            case 11:
            case 24:
                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_row_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_row_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_row_fast);
                        break;
                }
                break;
            case 10:
            case 13:
                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_surf_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_surf_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_surf_fast);
                        break;
                }
                break;
            case 12:
                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_sail_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_sail_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_sail_fast);
                        break;
                }
                break;
            case 14:
            case 15:
            case 17:
            case 18:
                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_walk_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_walk_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_walk_fast);
                        break;
                }
                break;
            case 16:

                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_hike_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_hike_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_hike_fast);
                        break;
                }
                break;
            case 20:
            case 21:

                switch (intensity) {
                    case 0:
                        intensityMessage = resources.getString(R.string.tts_swim_slowly);
                        break;
                    case 1:
                        intensityMessage = resources.getString(R.string.tts_swim_moderate);
                        break;
                    case 2:
                        intensityMessage = resources.getString(R.string.tts_swim_fast);
                        break;
                }
                break;
        }
        // Each inner switch breaks after one assignment, so at most one string is fetched per
        // call.
        return intensityMessage;
    }

    // The same two fields also serve as a holder for a pair of complex numbers.
    public SpeechFormatter(Complex first, Complex second) {
        // Stores the two complex numbers directly in the fields typed Object. The formatting
        // methods cast those fields to Resources and SharedPreferences, so they need an instance
        // built from a Context.
        resources = first;
        this.preferences = second;
    }

    public SpeechFormatter(Complex first) {
        resources = first;
        // The single-argument form fills the second slot with the complex zero, 0 + 0i.
        preferences = new Complex(0.0, 0.0);
    }
}
