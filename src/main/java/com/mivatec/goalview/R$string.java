/*
 * Holds int string constants, one per name: workout and goal titles, display units, user-setting
 * keys and a large tts_ prefixed set. The private constructor keeps the class from being
 * instantiated.
 */
package com.mivatec.goalview;

public final class R$string
{

	/**
	 * Capitalised names cover workout phases such as Warmup, Interval and Cool_Down, the Distance,
	 * Duration, Elevation and Energy goals, and status texts such as Goal_not_reached and
	 * Workout_deleted.
	 */
	public final static int Basic_Workout=0x7f13002f;
	public final static int Cool_Down=0x7f13006d;
	public final static int Distance_Goal=0x7f130096;
	public final static int Duration_Goal=0x7f13009e;
	public final static int Elevation_Goal=0x7f1300a6;
	public final static int Energy_Goal=0x7f1300aa;
	public final static int Goal_not_reached=0x7f1300fe;
	public final static int Heartrate=0x7f130121;
	public final static int Interval=0x7f130150;
	public final static int Main_goal_reached=0x7f13016d;
	public final static int None=0x7f1301a6;
	public final static int Pace=0x7f1301c5;
	public final static int Ready_to_start_workout=0x7f1301f6;
	public final static int Speed=0x7f13025b;
	public final static int Mivatec_Training=0x7f130270;
	public final static int Mivatec_Workout=0x7f130271;
	public final static int Training_finshed=0x7f1302d4;
	public final static int Warmup=0x7f13030b;
	public final static int Workout_deleted=0x7f13032c;
	public final static int Workout_finished=0x7f13032e;
	/**
	 * The lower-case constants bpm, feet and kcal are plain unit labels, separate from the
	 * tts_unit_ and wf_unit_ constants further down.
	 */
	public final static int bpm=0x7f130380;
	public final static int feet=0x7f1303cf;
	/**
	 * The five global_settings_user_ constants end in _key, so they name setting keys rather than
	 * display text.
	 */
	public final static int global_settings_user_birthday_key=0x7f1303e1;
	public final static int global_settings_user_gender_key=0x7f1303e2;
	public final static int global_settings_user_hrzones_key=0x7f1303e3;
	public final static int global_settings_user_maxhr_key=0x7f1303e4;
	public final static int global_settings_user_size_float_key=0x7f1303e5;
	public final static int kJ=0x7f1303fa;
	public final static int kcal=0x7f1303fb;
	public final static int km=0x7f1303fc;
	public final static int m=0x7f130400;
	public final static int mi=0x7f13042b;
	public final static int remaining=0x7f130490;
	/**
	 * The five tts_Heartrate_ constants, verylight through maximum, are declared in name order,
	 * not in order of intensity.
	 */
	public final static int tts_Heartrate_hard=0x7f130568;
	public final static int tts_Heartrate_light=0x7f130569;
	public final static int tts_Heartrate_maximum=0x7f13056a;
	public final static int tts_Heartrate_moderate=0x7f13056b;
	public final static int tts_Heartrate_verylight=0x7f13056c;
	/**
	 * Above and below target are two separate constants, one per direction.
	 */
	public final static int tts_above_target=0x7f13056d;
	public final static int tts_beats_per_minute=0x7f13056e;
	public final static int tts_below_target=0x7f13056f;
	public final static int tts_climbing=0x7f130570;
	public final static int tts_distance=0x7f130571;
	/**
	 * Each activity comes as a _fast, _moderate and _slowly triple: drive, hike, move, row, run,
	 * sail, surf, swim and walk.
	 */
	public final static int tts_drive_fast=0x7f130572;
	public final static int tts_drive_moderate=0x7f130573;
	public final static int tts_drive_slowly=0x7f130574;
	public final static int tts_duration=0x7f130575;
	public final static int tts_ein=0x7f130576;
	public final static int tts_eine=0x7f130577;
	public final static int tts_energyconsumtion=0x7f130578;
	public final static int tts_feet=0x7f130579;
	/**
	 * Feet has tts_foot, tts_feet and tts_feet_ru, but no tts_one_ form.
	 */
	public final static int tts_feet_ru=0x7f13057a;
	public final static int tts_foot=0x7f13057b;
	/**
	 * The tts_goal_ constants cover climbing, distance, duration, energy and interval goals,
	 * alongside tts_goal and tts_goal_reached.
	 */
	public final static int tts_goal=0x7f13057c;
	public final static int tts_goal_climbing=0x7f13057d;
	public final static int tts_goal_distance=0x7f13057e;
	public final static int tts_goal_duration=0x7f13057f;
	public final static int tts_goal_energy=0x7f130580;
	public final static int tts_goal_interval=0x7f130581;
	public final static int tts_goal_reached=0x7f130582;
	public final static int tts_heartrate=0x7f130583;
	public final static int tts_hike_fast=0x7f130584;
	public final static int tts_hike_moderate=0x7f130585;
	public final static int tts_hike_slowly=0x7f130586;
	public final static int tts_hold_speed=0x7f130587;
	/**
	 * Units such as hour, kilometer, minute and second each have a singular, a plural and an _ru
	 * constant, plus a tts_one_ constant further down; meter has no tts_one_ form.
	 */
	public final static int tts_hour=0x7f130588;
	public final static int tts_hours=0x7f130589;
	public final static int tts_hours_ru=0x7f13058a;
	public final static int tts_kilocalorie=0x7f13058b;
	public final static int tts_kilocalories=0x7f13058c;
	public final static int tts_kilocalories_ru=0x7f13058d;
	public final static int tts_kilojoule=0x7f13058e;
	public final static int tts_kilojoules=0x7f13058f;
	public final static int tts_kilojoules_ru=0x7f130590;
	public final static int tts_kilometer=0x7f130591;
	public final static int tts_kilometers=0x7f130592;
	public final static int tts_kilometers_per_hour=0x7f130593;
	public final static int tts_kilometers_ru=0x7f130594;
	public final static int tts_main_goal_reached=0x7f130595;
	public final static int tts_meter=0x7f130596;
	public final static int tts_meters=0x7f130597;
	public final static int tts_meters_ru=0x7f130598;
	public final static int tts_mile=0x7f130599;
	public final static int tts_miles=0x7f13059a;
	public final static int tts_miles_per_hour=0x7f13059b;
	public final static int tts_miles_ru=0x7f13059c;
	public final static int tts_minute=0x7f13059d;
	public final static int tts_minutes=0x7f13059e;
	/**
	 * Pace has tts_pace and tts_no_pace, plus two tts_minutes_per_ constants and two shorter
	 * tts_per_ constants.
	 */
	public final static int tts_minutes_per_kilometer=0x7f13059f;
	public final static int tts_minutes_per_mile=0x7f1305a0;
	public final static int tts_minutes_ru=0x7f1305a1;
	public final static int tts_move_fast=0x7f1305a2;
	public final static int tts_move_moderate=0x7f1305a3;
	public final static int tts_move_slowly=0x7f1305a4;
	public final static int tts_next_interval=0x7f1305a5;
	public final static int tts_no_heartrate_signal=0x7f1305a6;
	public final static int tts_no_pace=0x7f1305a7;
	/**
	 * The tts_one_ constants cover hour, kilocalorie, kilojoule, kilometer, mile, minute and
	 * second.
	 */
	public final static int tts_one_hour=0x7f1305a8;
	public final static int tts_one_kilocalorie=0x7f1305a9;
	public final static int tts_one_kilojoule=0x7f1305aa;
	public final static int tts_one_kilometer=0x7f1305ab;
	public final static int tts_one_mile=0x7f1305ac;
	public final static int tts_one_minute=0x7f1305ad;
	public final static int tts_one_second=0x7f1305ae;
	public final static int tts_pace=0x7f1305af;
	public final static int tts_per_kilometer=0x7f1305b0;
	public final static int tts_per_mile=0x7f1305b1;
	public final static int tts_reached=0x7f1305b2;
	public final static int tts_row_fast=0x7f1305b3;
	public final static int tts_row_moderate=0x7f1305b4;
	public final static int tts_row_slowly=0x7f1305b5;
	public final static int tts_run_fast=0x7f1305b6;
	public final static int tts_run_moderate=0x7f1305b7;
	public final static int tts_run_slowly=0x7f1305b8;
	public final static int tts_sail_fast=0x7f1305b9;
	public final static int tts_sail_moderate=0x7f1305ba;
	public final static int tts_sail_slowly=0x7f1305bb;
	public final static int tts_second=0x7f1305bc;
	public final static int tts_seconds=0x7f1305bd;
	public final static int tts_seconds_ru=0x7f1305be;
	public final static int tts_slowdown=0x7f1305bf;
	public final static int tts_speed=0x7f1305c0;
	/**
	 * tts_speed_ ends in slow rather than slowly, unlike the activity triples, so the shared
	 * _slowly suffix does not fit it.
	 */
	public final static int tts_speed_fast=0x7f1305c1;
	public final static int tts_speed_moderate=0x7f1305c2;
	public final static int tts_speed_slow=0x7f1305c3;
	public final static int tts_speedup=0x7f1305c4;
	public final static int tts_sport_has_no_energy=0x7f1305c5;
	/**
	 * The four tts_start_ constants cover cooldown, interval, warmup and workout; tts_startet is a
	 * separate constant.
	 */
	public final static int tts_start_cooldown=0x7f1305c6;
	public final static int tts_start_interval=0x7f1305c7;
	public final static int tts_start_warmup=0x7f1305c8;
	public final static int tts_start_workout=0x7f1305c9;
	public final static int tts_startet=0x7f1305ca;
	public final static int tts_surf_fast=0x7f1305cb;
	public final static int tts_surf_moderate=0x7f1305cc;
	public final static int tts_surf_slowly=0x7f1305cd;
	public final static int tts_swim_fast=0x7f1305ce;
	public final static int tts_swim_moderate=0x7f1305cf;
	public final static int tts_swim_slowly=0x7f1305d0;
	public final static int tts_to=0x7f1305d1;
	public final static int tts_training_completed=0x7f1305d2;
	public final static int tts_training_finished=0x7f1305d3;
	/**
	 * tts_unit_ holds four unit constants and wf_unit_ below holds a separate four; only the
	 * km_per_h and mph names appear in both.
	 */
	public final static int tts_unit_km=0x7f1305d4;
	public final static int tts_unit_km_per_h=0x7f1305d5;
	public final static int tts_unit_mi=0x7f1305d6;
	public final static int tts_unit_mph=0x7f1305d7;
	public final static int tts_walk_fast=0x7f1305d8;
	public final static int tts_walk_moderate=0x7f1305d9;
	public final static int tts_walk_slowly=0x7f1305da;
	public final static int tts_workout_finished=0x7f1305db;
	public final static int wf_unit_km_per_h=0x7f13060a;
	public final static int wf_unit_min_per_km=0x7f13060f;
	public final static int wf_unit_min_per_mi=0x7f130610;
	public final static int wf_unit_mph=0x7f130611;


	private R$string()
	{
	}
}
