/*
 * Holds a fixed table of 43 SportType entries and offers three ways into it. sortedByName returns
 * a copy sorted by displayed name, getById returns the entry with a given id, and wrapById wraps
 * that entry in a new SportThresholds. Each entry's first constructor argument is its id, and in
 * this table the id equals the entry's index, from 0 to 42. Both lookups scan the table linearly
 * and return null for an unknown id.
 */
package app.workout2;

import android.content.Context;

import com.mivatec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class SportTypes {
    /**
     * Public and mutable: if any caller reassigns a slot, every lookup and every later sorted copy
     * see the change.
     */
    public static final SportType[] types;

    static {
        // Several entries share the same name resource and icons, for example all the sport_other
        // ones, so they show the same label. They are still told apart by their first argument.
        types = new SportType[]{new SportType(0, 5.555555559999999d, R.string.sport_running, R.drawable.ic_sp_running_bl, R.drawable.ic_sp_running_wh, 0, 11, true, 1), new SportType(1, 13.8888889d, R.string.sport_cycling_transport, R.drawable.ic_sp_cyclingtransport_bl, R.drawable.ic_sp_cyclingtransport_wh, 0, 5, false, 2), new SportType(2, 13.8888889d, R.string.sport_cycling_sport, R.drawable.ic_sp_cycling_bl, R.drawable.ic_sp_cycling_wh, 0, 5, false, 2), new SportType(3, 13.8888889d, R.string.sport_mountain_biking, R.drawable.ic_sp_mountainbiking_bl, R.drawable.ic_sp_mountainbiking_wh, 0, 5, false, 2), new SportType(4, 13.8888889d, R.string.sport_scating, R.drawable.ic_sp_scating_bl, R.drawable.ic_sp_scating_wh, 0, 7, false, 1), new SportType(5, 13.8888889d, R.string.sport_scating, R.drawable.ic_sp_scating_bl, R.drawable.ic_sp_scating_wh, 0, 7, false, 1), new SportType(6, 8.33333334d, R.string.sport_cross_countryskiing, R.drawable.ic_sp_crosscountryskiing_bl, R.drawable.ic_sp_crosscountryskiing_wh, 0, 11, false, 2), new SportType(7, 27.7777778d, R.string.sport_skiing, R.drawable.ic_sp_skiing_bl, R.drawable.ic_sp_skiing_wh, 0, 5, false, 2), new SportType(8, 22.222222239999997d, R.string.sport_snowboarding, R.drawable.ic_sp_snowboarding_bl, R.drawable.ic_sp_snowboarding_wh, 0, 5, false, 2), new SportType(9, 2.7777777799999996d, R.string.sport_kayaking, R.drawable.ic_sp_kayaking_bl, R.drawable.ic_sp_kayaking_wh, 0, 11, false, 0), new SportType(10, 27.7777778d, R.string.sport_kite_surfing, R.drawable.ic_sp_kitesurfing_bl, R.drawable.ic_sp_kitesurfing_wh, 0, 7, false, 2), new SportType(11, 8.33333334d, R.string.sport_rowing, R.drawable.ic_sp_rowing_bl, R.drawable.ic_sp_rowing_wh, 0, 11, false, 0), new SportType(12, 27.7777778d, R.string.sport_sailing, R.drawable.ic_sp_sailing_bl, R.drawable.ic_sp_sailing_wh, 0, 7, false, 0), new SportType(13, 27.7777778d, R.string.sport_wind_surfing, R.drawable.ic_sp_windsurfing_bl, R.drawable.ic_sp_windsurfing_wh, 0, 7, false, 2), new SportType(14, 2.7777777799999996d, R.string.sport_fitness_walking, R.drawable.ic_sp_fitnesswalking_bl, R.drawable.ic_sp_fitnesswalking_wh, 0, 11, true, 1), new SportType(15, 2.7777777799999996d, R.string.sport_golfing, R.drawable.ic_sp_golfing_bl, R.drawable.ic_sp_golfing_wh, 0, 11, false, 0), new SportType(16, 2.7777777799999996d, R.string.sport_hiking, R.drawable.ic_sp_hiking_bl, R.drawable.ic_sp_hiking_wh, 0, 11, true, 1), new SportType(17, 2.7777777799999996d, R.string.sport_orientation_run, R.drawable.ic_sp_orientationrun_bl, R.drawable.ic_sp_orientationrun_wh, 0, 11, true, 1), new SportType(18, 2.7777777799999996d, R.string.sport_walking, R.drawable.ic_sp_walking_bl, R.drawable.ic_sp_walking_wh, 0, 11, true, 1), new SportType(19, 16.66666668d, R.string.sport_horse_riding, R.drawable.ic_sp_horseriding_bl, R.drawable.ic_sp_horseriding_wh, 0, 7, false, 2), new SportType(20, 2.7777777799999996d, R.string.sport_swimming, R.drawable.ic_sp_swimming_bl, R.drawable.ic_sp_swimming_wh, 0, 11, false, 0), new SportType(21, 2.7777777799999996d, R.string.sport_swimming, R.drawable.ic_sp_swimming_bl, R.drawable.ic_sp_swimming_wh, 2, 11, false, 0), new SportType(22, 13.8888889d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 0, 11, false, 0), new SportType(23, 2.7777777799999996d, R.string.sport_crosstrainer, R.drawable.ic_sp_crosstrainer_bl, R.drawable.ic_sp_crosstrainer_wh, 1, 11, false, 3), new SportType(24, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 0, 11, false, 0), new SportType(25, 13.8888889d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 0, 5, false, 2), new SportType(26, 11.111111119999999d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 0, 7, false, 2), new SportType(27, 4.16666667d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 0, 7, false, 2), new SportType(28, 69.44444449999999d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 0, 5, false, 2), new SportType(29, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(30, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(31, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(32, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(33, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(34, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(35, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(36, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(37, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 2, 11, false, 0), new SportType(38, 2.7777777799999996d, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, 1, 11, false, 0), new SportType(39, 5.555555559999999d, R.string.sport_treadmill, R.drawable.ic_sp_treadmill_bl, R.drawable.ic_sp_treadmill_wh, 1, 11, false, 3), new SportType(40, 69.44444449999999d, R.string.sport_motoring, R.drawable.ic_sp_motoring_bl, R.drawable.ic_sp_motoring_wh, 0, 5, false, 2), new SportType(41, 13.8888889d, R.string.sport_indoorcycling, R.drawable.ic_sp_indoorcycling_bl, R.drawable.ic_sp_indoorcycling_wh, 1, 11, false, 3), new SportType(42, 2.7777777799999996d, R.string.device_sport_abbr_sailing, R.drawable.ic_sailing, R.drawable.ic_chart_sailing, 0, 11, false, 0)};
    }

    /**
     * Builds a new list on each call, and sorting that copy leaves types in id order.
     * Collections.sort is stable, so entries with equal labels keep their id order. For example,
     * the sport_other entries come out as 22, 24, 25 and so on, and the two sport_swimming entries
     * as 20 then 21.
     */
    public static ArrayList<SportType> sortedByName(Context context) {
        ArrayList<SportType> sorted = new ArrayList<>(Arrays.asList(types));
        // Each comparison resolves names through this context, so the result depends on the locale
        // the context is showing.
        Collections.sort(sorted, new SportNameComparator(context));
        return sorted;
    }

    /**
     * Returns a new SportThresholds around the matching entry on each call. An id outside 0..42,
     * such as wrapById(43), returns null.
     */
    public static SportThresholds wrapById(int id) {
        // The bound 43 equals the length of types. The array and the bounds in both lookups must
        // change together, or entries are missed or indexing runs past the end.
        for (int i = 0; i < 43; i++) {
            SportType sportType = types[i];
            // The first match wins. Ids in the table are distinct, so at most one entry matches.
            if (sportType.id == id) {
                return new SportThresholds(sportType);
            }
        }
        return null;
    }

    /**
     * Returns the table's own instance rather than a wrapper, unlike wrapById. Returns null when
     * no id matches, for example getById(-1).
     */
    public static SportType getById(int id) {
        for (int i = 0; i < 43; i++) {
            SportType sportType = types[i];
            if (id == sportType.id) {
                return sportType;
            }
        }
        return null;
    }
}
