package app.workout2;

import android.content.Context;

import com.mivatec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class SportTypes {
    /**
     * The lookups below scan by id, not by index, so the array order need not match the ids. Both
     * loops stop at 43, so the array must keep at least 43 entries: fewer throws
     * ArrayIndexOutOfBoundsException, and any beyond 43 are never found.
     */
    public static final SportType[] types;

    static {
        // Several entries share the same name resource and icons, for example all the rollerblade
        // ones, so they show the same label. They are still told apart by their first argument.
        SportType[] sportTypeArr = {new SportType(0, 5.555555559999999d, R.string.device_sport_abbr_walking, R.drawable.ic_walking, R.drawable.ic_chart_walking, 0, 11, true, 1), new SportType(1, 13.8888889d, R.string.device_sport_abbr_biking_normal, R.drawable.ic_biking, R.drawable.ic_chart_biking, 0, 5, false, 2), new SportType(2, 13.8888889d, R.string.device_sport_abbr_biking_road, R.drawable.ic_biking_road, R.drawable.ic_chart_biking_road, 0, 5, false, 2), new SportType(3, 13.8888889d, R.string.device_sport_abbr_biking_mountain, R.drawable.ic_biking_mountain, R.drawable.ic_chart_biking_mountain, 0, 5, false, 2), new SportType(4, 13.8888889d, R.string.device_sport_abbr_cycling, R.drawable.ic_cycling, R.drawable.ic_chart_cycling, 0, 7, false, 1), new SportType(5, 13.8888889d, R.string.device_sport_abbr_bmx, R.drawable.ic_bmx, R.drawable.ic_chart_bmx, 0, 7, false, 1), new SportType(6, 8.33333334d, R.string.device_sport_abbr_boating_kayak, R.drawable.ic_boating_kayak, R.drawable.ic_chart_boating_kayak, 0, 11, false, 2), new SportType(7, 27.7777778d, R.string.device_sport_abbr_running, R.drawable.ic_running, R.drawable.ic_chart_running, 0, 5, false, 2), new SportType(8, 22.222222239999997d, R.string.device_sport_abbr_racing, R.drawable.ic_racing, R.drawable.ic_chart_racing, 0, 5, false, 2), new SportType(9, 2.7777777799999996d, R.string.device_sport_abbr_strength_training, R.drawable.ic_strength_training, R.drawable.ic_chart_strength_training, 0, 11, false, 0), new SportType(10, 27.7777778d, R.string.device_sport_abbr_skiing_cross, R.drawable.ic_skiing_cross, R.drawable.ic_chart_skiing_cross, 0, 7, false, 2), new SportType(11, 8.33333334d, R.string.device_sport_abbr_hiking, R.drawable.ic_hiking, R.drawable.ic_chart_hiking, 0, 11, false, 0), new SportType(12, 27.7777778d, R.string.device_sport_abbr_skating, R.drawable.ic_skating, R.drawable.ic_chart_skating, 0, 7, false, 0), new SportType(13, 27.7777778d, R.string.device_sport_abbr_frisbee, R.drawable.ic_frisbee, R.drawable.ic_chart_frisbee, 0, 7, false, 2), new SportType(14, 2.7777777799999996d, R.string.device_sport_abbr_soccer, R.drawable.ic_soccer, R.drawable.ic_chart_soccer, 0, 11, true, 1), new SportType(15, 2.7777777799999996d, R.string.device_sport_abbr_cricket, R.drawable.ic_cricket, R.drawable.ic_chart_cricket, 0, 11, false, 0), new SportType(16, 2.7777777799999996d, R.string.device_sport_abbr_basketball, R.drawable.ic_basketball, R.drawable.ic_chart_basketball, 0, 11, true, 1), new SportType(17, 2.7777777799999996d, R.string.device_sport_abbr_football, R.drawable.ic_football, R.drawable.ic_chart_football, 0, 11, true, 1), new SportType(18, 2.7777777799999996d, R.string.device_sport_abbr_tennis, R.drawable.ic_tennis, R.drawable.ic_chart_tennis, 0, 11, true, 1), new SportType(19, 16.66666668d, R.string.device_sport_abbr_ice_hockey, R.drawable.ic_ice_hockey, R.drawable.ic_chart_ice_hockey, 0, 7, false, 2), new SportType(20, 2.7777777799999996d, R.string.device_sport_abbr_treadmill, R.drawable.ic_treadmill, R.drawable.ic_chart_treadmill, 0, 11, false, 0), new SportType(21, 2.7777777799999996d, R.string.device_sport_abbr_treadmill, R.drawable.ic_treadmill, R.drawable.ic_chart_treadmill, 2, 11, false, 0), new SportType(22, 13.8888889d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 0, 11, false, 0), new SportType(23, 2.7777777799999996d, R.string.device_sport_abbr_yoga, R.drawable.ic_yoga, R.drawable.ic_chart_yoga, 1, 11, false, 3), new SportType(24, 2.7777777799999996d, R.string.device_sport_abbr_trampoline, R.drawable.ic_trampoline, R.drawable.ic_chart_trampoline, 0, 11, false, 0), new SportType(25, 13.8888889d, R.string.device_sport_abbr_golf, R.drawable.ic_golf, R.drawable.ic_chart_golf, 0, 5, false, 2), new SportType(26, 11.111111119999999d, R.string.device_sport_abbr_hunting, R.drawable.ic_hunting, R.drawable.ic_chart_hunting, 0, 7, false, 2), new SportType(27, 4.16666667d, R.string.device_sport_abbr_dog_walking, R.drawable.ic_dog_walking, R.drawable.ic_chart_dog_walking, 0, 7, false, 2), new SportType(28, 69.44444449999999d, R.string.device_sport_abbr_skydiving, R.drawable.ic_skydiving, R.drawable.ic_chart_skydiving, 0, 5, false, 2), new SportType(29, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(30, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(31, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(32, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(33, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(34, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(35, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(36, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(37, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 2, 11, false, 0), new SportType(38, 2.7777777799999996d, R.string.device_sport_abbr_rollerblade, R.drawable.ic_rollerblade, R.drawable.ic_chart_rollerblade, 1, 11, false, 0), new SportType(39, 5.555555559999999d, R.string.device_sport_abbr_pilates, R.drawable.ic_pilates, R.drawable.ic_chart_pilates, 1, 11, false, 3), new SportType(40, 69.44444449999999d, R.string.device_sport_abbr_paragliding, R.drawable.ic_paragliding, R.drawable.ic_chart_paragliding, 0, 5, false, 2), new SportType(41, 13.8888889d, R.string.device_sport_abbr_exercise_bike, R.drawable.ic_exercise_bike, R.drawable.ic_chart_exercise_bike, 1, 11, false, 3), new SportType(42, 2.7777777799999996d, R.string.device_sport_abbr_sailing, R.drawable.ic_sailing, R.drawable.ic_chart_sailing, 0, 11, false, 0)};
        types = sportTypeArr;
    }

    /**
     * Returns a fresh copy each call, so sorting never reorders the shared static array.
     */
    public static ArrayList<SportType> sortedByName(Context context) {
        ArrayList<SportType> arrayList = new ArrayList<>(Arrays.asList(types));
        // Collections.sort is stable, so entries with the same displayed name keep their order
        // from types.
        Collections.sort(arrayList, new SportNameComparator(context));
        return arrayList;
    }

    /**
     * Wraps the matching type in a new SportThresholds on every call. Returns null for an unknown
     * id.
     */
    public static SportThresholds wrapById(int i) {
        for (int i2 = 0; i2 < 43; i2++) {
            SportType sportType = types[i2];
            if (sportType.id == i) {
                return new SportThresholds(sportType);
            }
        }
        return null;
    }

    /**
     * Returns the shared instance from types, or null for an unknown id.
     */
    public static SportType getById(int i) {
        for (int i2 = 0; i2 < 43; i2++) {
            SportType sportType = types[i2];
            if (i == sportType.id) {
                return sportType;
            }
        }
        return null;
    }
}
