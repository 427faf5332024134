/*
 * Holds one int constant for each string name, in a class with a private constructor, so it is
 * never instantiated. Each field is a static final int initialised with a literal, which makes it
 * a compile-time constant that Java inlines into any code using it. Code built against these
 * fields therefore keeps the old values until it is recompiled.
 */
package com.mivatec.widget.gpsview;

public final class R$string {
  /**
   * The capitalised names come first, followed by lower-case names, including the unit names such
   * as km, mi and m.
   */
  public static final int Basic_Workout = 0x7f13002f;
  public static final int Cool_Down = 0x7f13006d;
  public static final int Distance_Goal = 0x7f130096;
  public static final int Duration_Goal = 0x7f13009e;
  public static final int Elevation_Goal = 0x7f1300a6;
  public static final int Energy_Goal = 0x7f1300aa;
  public static final int Goal_not_reached = 0x7f1300fe;
  public static final int Heartrate = 0x7f130121;
  public static final int Interval = 0x7f130150;
  public static final int Main_goal_reached = 0x7f13016d;
  public static final int None = 0x7f1301a6;
  public static final int Pace = 0x7f1301c5;
  public static final int Ready_to_start_workout = 0x7f1301f6;
  public static final int Speed = 0x7f13025b;
  public static final int Mivatec_Training = 0x7f130270;
  public static final int Mivatec_Workout = 0x7f130271;
  public static final int Training_finshed = 0x7f1302d4;
  public static final int Warmup = 0x7f13030b;
  public static final int Workout_deleted = 0x7f13032c;
  public static final int Workout_finished = 0x7f13032e;
  public static final int app_name = 0x7f130362;
  public static final int bpm = 0x7f130380;
  public static final int feet = 0x7f1303cf;
  /**
   * The five global_settings_user names share one prefix and differ only in their final part
   * before _key.
   */
  public static final int global_settings_user_birthday_key = 0x7f1303e1;
  public static final int global_settings_user_gender_key = 0x7f1303e2;
  public static final int global_settings_user_hrzones_key = 0x7f1303e3;
  public static final int global_settings_user_maxhr_key = 0x7f1303e4;
  public static final int global_settings_user_size_float_key = 0x7f1303e5;
  public static final int kJ = 0x7f1303fa;
  public static final int kcal = 0x7f1303fb;
  public static final int km = 0x7f1303fc;
  public static final int m = 0x7f130400;
  public static final int mi = 0x7f13042b;
  public static final int remaining = 0x7f130490;
  /**
   * The tts_ names form the largest group, running from tts_Heartrate_hard to
   * tts_workout_finished.
   */
  public static final int tts_Heartrate_hard = 0x7f130568;
  public static final int tts_Heartrate_light = 0x7f130569;
  public static final int tts_Heartrate_maximum = 0x7f13056a;
  public static final int tts_Heartrate_moderate = 0x7f13056b;
  public static final int tts_Heartrate_verylight = 0x7f13056c;
  public static final int tts_above_target = 0x7f13056d;
  public static final int tts_beats_per_minute = 0x7f13056e;
  public static final int tts_below_target = 0x7f13056f;
  public static final int tts_climbing = 0x7f130570;
  public static final int tts_distance = 0x7f130571;
  public static final int tts_drive_fast = 0x7f130572;
  public static final int tts_drive_moderate = 0x7f130573;
  public static final int tts_drive_slowly = 0x7f130574;
  public static final int tts_duration = 0x7f130575;
  public static final int tts_ein = 0x7f130576;
  public static final int tts_eine = 0x7f130577;
  public static final int tts_energyconsumtion = 0x7f130578;
  public static final int tts_feet = 0x7f130579;
  /**
   * Several names ending in _ru sit beside the forms with the same stem, such as tts_feet and
   * tts_feet_ru, and each has its own value.
   */
  public static final int tts_feet_ru = 0x7f13057a;
  public static final int tts_foot = 0x7f13057b;
  public static final int tts_goal = 0x7f13057c;
  public static final int tts_goal_climbing = 0x7f13057d;
  public static final int tts_goal_distance = 0x7f13057e;
  public static final int tts_goal_duration = 0x7f13057f;
  public static final int tts_goal_energy = 0x7f130580;
  public static final int tts_goal_interval = 0x7f130581;
  public static final int tts_goal_reached = 0x7f130582;
  public static final int tts_heartrate = 0x7f130583;
  public static final int tts_hike_fast = 0x7f130584;
  public static final int tts_hike_moderate = 0x7f130585;
  public static final int tts_hike_slowly = 0x7f130586;
  public static final int tts_hold_speed = 0x7f130587;
  public static final int tts_hour = 0x7f130588;
  public static final int tts_hours = 0x7f130589;
  public static final int tts_hours_ru = 0x7f13058a;
  public static final int tts_kilocalorie = 0x7f13058b;
  public static final int tts_kilocalories = 0x7f13058c;
  public static final int tts_kilocalories_ru = 0x7f13058d;
  public static final int tts_kilojoule = 0x7f13058e;
  public static final int tts_kilojoules = 0x7f13058f;
  public static final int tts_kilojoules_ru = 0x7f130590;
  public static final int tts_kilometer = 0x7f130591;
  public static final int tts_kilometers = 0x7f130592;
  public static final int tts_kilometers_per_hour = 0x7f130593;
  public static final int tts_kilometers_ru = 0x7f130594;
  public static final int tts_main_goal_reached = 0x7f130595;
  public static final int tts_meter = 0x7f130596;
  public static final int tts_meters = 0x7f130597;
  public static final int tts_meters_ru = 0x7f130598;
  public static final int tts_mile = 0x7f130599;
  public static final int tts_miles = 0x7f13059a;
  public static final int tts_miles_per_hour = 0x7f13059b;
  public static final int tts_miles_ru = 0x7f13059c;
  public static final int tts_minute = 0x7f13059d;
  public static final int tts_minutes = 0x7f13059e;
  public static final int tts_minutes_per_kilometer = 0x7f13059f;
  public static final int tts_minutes_per_mile = 0x7f1305a0;
  public static final int tts_minutes_ru = 0x7f1305a1;
  public static final int tts_move_fast = 0x7f1305a2;
  public static final int tts_move_moderate = 0x7f1305a3;
  public static final int tts_move_slowly = 0x7f1305a4;
  public static final int tts_next_interval = 0x7f1305a5;
  public static final int tts_no_heartrate_signal = 0x7f1305a6;
  public static final int tts_no_pace = 0x7f1305a7;
  /**
   * The tts_one_ names pair with the singular and plural entries of the same stem, such as
   * tts_one_minute beside tts_minute and tts_minutes.
   */
  public static final int tts_one_hour = 0x7f1305a8;
  public static final int tts_one_kilocalorie = 0x7f1305a9;
  public static final int tts_one_kilojoule = 0x7f1305aa;
  public static final int tts_one_kilometer = 0x7f1305ab;
  public static final int tts_one_mile = 0x7f1305ac;
  public static final int tts_one_minute = 0x7f1305ad;
  public static final int tts_one_second = 0x7f1305ae;
  public static final int tts_pace = 0x7f1305af;
  public static final int tts_per_kilometer = 0x7f1305b0;
  public static final int tts_per_mile = 0x7f1305b1;
  public static final int tts_reached = 0x7f1305b2;
  public static final int tts_row_fast = 0x7f1305b3;
  public static final int tts_row_moderate = 0x7f1305b4;
  public static final int tts_row_slowly = 0x7f1305b5;
  public static final int tts_run_fast = 0x7f1305b6;
  public static final int tts_run_moderate = 0x7f1305b7;
  public static final int tts_run_slowly = 0x7f1305b8;
  public static final int tts_sail_fast = 0x7f1305b9;
  public static final int tts_sail_moderate = 0x7f1305ba;
  public static final int tts_sail_slowly = 0x7f1305bb;
  public static final int tts_second = 0x7f1305bc;
  public static final int tts_seconds = 0x7f1305bd;
  public static final int tts_seconds_ru = 0x7f1305be;
  public static final int tts_slowdown = 0x7f1305bf;
  public static final int tts_speed = 0x7f1305c0;
  public static final int tts_speed_fast = 0x7f1305c1;
  public static final int tts_speed_moderate = 0x7f1305c2;
  public static final int tts_speed_slow = 0x7f1305c3;
  public static final int tts_speedup = 0x7f1305c4;
  public static final int tts_sport_has_no_energy = 0x7f1305c5;
  public static final int tts_start_cooldown = 0x7f1305c6;
  public static final int tts_start_interval = 0x7f1305c7;
  public static final int tts_start_warmup = 0x7f1305c8;
  public static final int tts_start_workout = 0x7f1305c9;
  public static final int tts_startet = 0x7f1305ca;
  public static final int tts_surf_fast = 0x7f1305cb;
  public static final int tts_surf_moderate = 0x7f1305cc;
  public static final int tts_surf_slowly = 0x7f1305cd;
  public static final int tts_swim_fast = 0x7f1305ce;
  public static final int tts_swim_moderate = 0x7f1305cf;
  public static final int tts_swim_slowly = 0x7f1305d0;
  public static final int tts_to = 0x7f1305d1;
  public static final int tts_training_completed = 0x7f1305d2;
  public static final int tts_training_finished = 0x7f1305d3;
  public static final int tts_unit_km = 0x7f1305d4;
  public static final int tts_unit_km_per_h = 0x7f1305d5;
  public static final int tts_unit_mi = 0x7f1305d6;
  public static final int tts_unit_mph = 0x7f1305d7;
  public static final int tts_walk_fast = 0x7f1305d8;
  public static final int tts_walk_moderate = 0x7f1305d9;
  public static final int tts_walk_slowly = 0x7f1305da;
  public static final int tts_workout_finished = 0x7f1305db;
  /**
   * The four wf_unit names close the class, separate from the tts_unit names above.
   */
  public static final int wf_unit_km_per_h = 0x7f13060a;
  public static final int wf_unit_min_per_km = 0x7f13060f;
  public static final int wf_unit_min_per_mi = 0x7f130610;
  public static final int wf_unit_mph = 0x7f130611;

  /**
   * No instance can be created; every member is static.
   */
  private R$string() {}
}
