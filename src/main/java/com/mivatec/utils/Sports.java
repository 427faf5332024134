/*
 * Holds a fixed table of sport definitions and answers lookups into it by sport number. Each entry
 * is a SportParameter built once when the class loads. getSportParameter returns the matching
 * entry itself, getSport wraps entries in a new Sport bound to a Context, and getSortedSportsList
 * returns a copy of the whole table ordered by localized name. All members are static, so every
 * caller shares the one table, and no method here reorders or replaces it.
 */
package com.mivatec.utils;

import android.content.Context;

import com.mivatec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Static lookup holder: every public method is static and the class keeps no per-instance state.
 */
public class Sports {
	
	/*
	 * Sportliste
	 * 
	 * Namenskonvention
	 * Das Sporticon im beiden Ausführungen für show, nicht show und nicht show
	 * hat den Sportnamen. Zusätzlich kommen desweiteren _wh (weisse Hintergrund) und _bl (schwarze Hintergrund) 
	 */
	

	private static final int AUTOPAUSE_TYPE_NO = 0;
	/**
	 * These four constants are passed as the last constructor argument of each table entry; being
	 * private, they reach outside code only through what SportParameter keeps.
	 */
	private static final int AUTOPAUSE_TYPE_ACC_AND_GPS = 1;
	private static final int AUTOPAUSE_TYPE_GPS = 2;
	private static final int AUTOPAUSE_TYPE_ACC = 3;

	/**
	 * Entries carry numbers 0 to 41 in array order, so each number equals its index, but the
	 * lookups below search linearly and do not rely on that. Numbers must stay unique, since both
	 * lookups return the first match. Several entries share a name and icons and differ only in
	 * Sport.Type: sport_other appears sixteen times, and sport_scating and sport_swimming twice
	 * each (entry 4 is OUTDOOR, entry 5 INACTIVE). Callers must therefore tell these apart by
	 * number, not by name.
	 */
	private static final SportParameter[] mSportParameterArray = { 
		new SportParameter(0, 5.555555559999999, R.string.sport_running, R.drawable.ic_sp_running_bl, R.drawable.ic_sp_running_wh, Sport.Type.OUTDOOR, 11, true, AUTOPAUSE_TYPE_ACC_AND_GPS),
		new SportParameter(1, 13.8888889, R.string.sport_cycling_transport, R.drawable.ic_sp_cyclingtransport_bl, R.drawable.ic_sp_cyclingtransport_wh, Sport.Type.OUTDOOR, 5, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(2, 13.8888889, R.string.sport_cycling_sport, R.drawable.ic_sp_cycling_bl, R.drawable.ic_sp_cycling_wh, Sport.Type.OUTDOOR, 5, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(3, 13.8888889, R.string.sport_mountain_biking, R.drawable.ic_sp_mountainbiking_bl, R.drawable.ic_sp_mountainbiking_wh, Sport.Type.OUTDOOR, 5, false, AUTOPAUSE_TYPE_GPS),		
		new SportParameter(4, 13.8888889, R.string.sport_scating, R.drawable.ic_sp_scating_bl, R.drawable.ic_sp_scating_wh, Sport.Type.OUTDOOR, 7, false, AUTOPAUSE_TYPE_ACC_AND_GPS),
		new SportParameter(5, 13.8888889, R.string.sport_scating, R.drawable.ic_sp_scating_bl, R.drawable.ic_sp_scating_wh, Sport.Type.INACTIVE, 7, false, AUTOPAUSE_TYPE_ACC_AND_GPS),		
		
		new SportParameter(6, 8.33333334, R.string.sport_cross_countryskiing, R.drawable.ic_sp_crosscountryskiing_bl, R.drawable.ic_sp_crosscountryskiing_wh, Sport.Type.OUTDOOR, 11, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(7, 27.7777778, R.string.sport_skiing, R.drawable.ic_sp_skiing_bl, R.drawable.ic_sp_skiing_wh, Sport.Type.OUTDOOR, 5, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(8, 22.222222239999997, R.string.sport_snowboarding, R.drawable.ic_sp_snowboarding_bl, R.drawable.ic_sp_snowboarding_wh, Sport.Type.OUTDOOR, 5, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(9, 2.7777777799999996, R.string.sport_kayaking, R.drawable.ic_sp_kayaking_bl, R.drawable.ic_sp_kayaking_wh, Sport.Type.OUTDOOR, 11, false, AUTOPAUSE_TYPE_NO),
		
		new SportParameter(10, 27.7777778, R.string.sport_kite_surfing, R.drawable.ic_sp_kitesurfing_bl, R.drawable.ic_sp_kitesurfing_wh, Sport.Type.OUTDOOR, 7, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(11, 8.33333334, R.string.sport_rowing, R.drawable.ic_sp_rowing_bl, R.drawable.ic_sp_rowing_wh, Sport.Type.OUTDOOR, 11, false, AUTOPAUSE_TYPE_NO),
		new SportParameter(12, 27.7777778, R.string.sport_sailing, R.drawable.ic_sp_sailing_bl, R.drawable.ic_sp_sailing_wh, Sport.Type.OUTDOOR, 7, false, AUTOPAUSE_TYPE_NO),
		new SportParameter(13, 27.7777778, R.string.sport_wind_surfing, R.drawable.ic_sp_windsurfing_bl, R.drawable.ic_sp_windsurfing_wh, Sport.Type.OUTDOOR, 7, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(14, 2.7777777799999996, R.string.sport_fitness_walking, R.drawable.ic_sp_fitnesswalking_bl, R.drawable.ic_sp_fitnesswalking_wh, Sport.Type.OUTDOOR, 11, true, AUTOPAUSE_TYPE_ACC_AND_GPS),
		new SportParameter(15, 2.7777777799999996, R.string.sport_golfing, R.drawable.ic_sp_golfing_bl, R.drawable.ic_sp_golfing_wh, Sport.Type.OUTDOOR, 11, false, AUTOPAUSE_TYPE_NO),
		new SportParameter(16, 2.7777777799999996, R.string.sport_hiking, R.drawable.ic_sp_hiking_bl, R.drawable.ic_sp_hiking_wh, Sport.Type.OUTDOOR, 11, true, AUTOPAUSE_TYPE_ACC_AND_GPS),
		new SportParameter(17, 2.7777777799999996, R.string.sport_orientation_run, R.drawable.ic_sp_orientationrun_bl, R.drawable.ic_sp_orientationrun_wh, Sport.Type.OUTDOOR, 11, true, AUTOPAUSE_TYPE_ACC_AND_GPS),
		new SportParameter(18, 2.7777777799999996, R.string.sport_walking, R.drawable.ic_sp_walking_bl, R.drawable.ic_sp_walking_wh, Sport.Type.OUTDOOR, 11, true, AUTOPAUSE_TYPE_ACC_AND_GPS),
		new SportParameter(19, 16.66666668, R.string.sport_horse_riding, R.drawable.ic_sp_horseriding_bl, R.drawable.ic_sp_horseriding_wh, Sport.Type.OUTDOOR, 7, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(20, 2.7777777799999996, R.string.sport_swimming, R.drawable.ic_sp_swimming_bl, R.drawable.ic_sp_swimming_wh, Sport.Type.OUTDOOR, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(21, 2.7777777799999996, R.string.sport_swimming, R.drawable.ic_sp_swimming_bl, R.drawable.ic_sp_swimming_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(22, 13.8888889, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.OUTDOOR, 11, false, AUTOPAUSE_TYPE_NO),
		new SportParameter(23, 2.7777777799999996, R.string.sport_crosstrainer, R.drawable.ic_sp_crosstrainer_bl, R.drawable.ic_sp_crosstrainer_wh, Sport.Type.INDOOR, 11, false, AUTOPAUSE_TYPE_ACC),
		new SportParameter(24, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(25, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(26, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(27, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(28, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(29, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(30, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(31, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(32, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(33, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(34, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(35, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(36, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(37, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INACTIVE, 11, false, AUTOPAUSE_TYPE_NO),		
		new SportParameter(38, 2.7777777799999996, R.string.sport_other, R.drawable.ic_sp_sonstige_bl, R.drawable.ic_sp_sonstige_wh, Sport.Type.INDOOR, 11, false, AUTOPAUSE_TYPE_NO),
		new SportParameter(39, 5.555555559999999, R.string.sport_treadmill, R.drawable.ic_sp_treadmill_bl, R.drawable.ic_sp_treadmill_wh, Sport.Type.INDOOR, 11, false, AUTOPAUSE_TYPE_ACC),
		new SportParameter(40, 69.44444449999999, R.string.sport_motoring, R.drawable.ic_sp_motoring_bl, R.drawable.ic_sp_motoring_wh, Sport.Type.OUTDOOR, 5, false, AUTOPAUSE_TYPE_GPS),
		new SportParameter(41, 13.8888889, R.string.sport_indoorcycling, R.drawable.ic_sp_indoorcycling_bl, R.drawable.ic_sp_indoorcycling_wh, Sport.Type.INDOOR, 11, false, AUTOPAUSE_TYPE_ACC)
		};

	
	/**
	 * Walks the table in order and builds a Sport from each entry until the built Sport's number
	 * equals sportNumber. A new Sport is created for each entry visited, so looking up 41
	 * constructs 42 objects.
	 */
	public static Sport getSport(Context context, int sportNumber){
		for (SportParameter sportParameter : mSportParameterArray) {
			Sport sport = new Sport(context, sportParameter);
			if (sportNumber == sport.number) {
				return sport;
			}
		}
		// Reached only when no built Sport matched, for example for 42 or -1, so callers must
		// check for null.
		return null;
	}
	
	/**
	 * Uses the same linear search as getSport but compares the stored entries directly and needs
	 * no Context. It returns the array element itself, or null when no entry carries sportNumber.
	 */
	public static SportParameter getSportParameter(int sportNumber){
		for (SportParameter sportParameter : mSportParameterArray) {
			if (sportNumber == sportParameter.number) {
				return sportParameter;
			}
		}
		return null;
	}
	
	/**
	 * Returns every table entry, INACTIVE ones included, ordered by the string each name resource
	 * resolves to in the given Context.
	 */
	public static ArrayList<SportParameter> getSortedSportsList(final Context context){
		// Copies the array into a new ArrayList so that sorting reorders only the copy, and the
		// static table stays in number order for the lookups.
		ArrayList<SportParameter> sportParameterList = new ArrayList<SportParameter>( Arrays.asList(mSportParameterArray));	
		// Collections.sort is stable, so entries with equal names keep their table order: the
		// sixteen sport_other entries come out together as 22, then 24 through 37, then 38.
		Collections.sort(sportParameterList, new Comparator<SportParameter>() {
			@Override
			public int compare(SportParameter lhs, SportParameter rhs) {
				// Both names are resolved from resources on every comparison, so the order follows
				// the Context's current locale at the time of the call.
				String lhsName = context.getResources().getString(lhs.name);
				String rhsName = context.getResources().getString(rhs.name);
				// compareToIgnoreCase folds case character by character and compares code values,
				// without locale-aware collation, so accented names sort by those values.
				return lhsName.compareToIgnoreCase(rhsName);
			}
		});
		return sportParameterList;
	}
}
