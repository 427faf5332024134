/*
 * Drives one pair of text views, a description and a value, showing one chosen workout statistic.
 * Setters receive the workout header, GPS status and satellite counts, heart-rate sensor state and
 * value, and location, and most of them redraw immediately. refresh() picks the statistic from the
 * integer command and formats values through WorkoutFormater. Nothing is drawn until setViews()
 * has supplied both views and a command from 1 to 14 is set. getDialogItems() returns menu entries
 * whose numeric arguments equal those command codes.
 */
package com.mivatec.fragments.workout;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.utils.RecordingState;
import com.mivatec.R;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;
import com.mivatec.global_utils.Swatch;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;

public class WorkoutBindableViewAdapter {
	private MatDbWorkoutHeader mWorkoutHeader = null;
	private RecordingState mRecordingState;
	private Context mContext;
	/**
	 * GPS status starts at 0, which getHasValidGpsValues() treats as invalid, so speed, pace and
	 * elevation show "---" until a valid status arrives.
	 */
	private int mGpsViewStatus = 0;
	private int mSatUsedInFix = 0;
	private int mSatInView = 0;
	private int mSportnumber;
	private int mHeartrate = 0;
	private Location mLocation = null;
	private int mHrSensorState;
	private final Dialog_MenuItem[] mDialogItemsList;
	private TextView mValueTextView;
	private TextView mDescriptionTextView;
	/**
	 * Selected statistic code; its default of 0 matches no case in refresh(), so the views stay
	 * unchanged until setPreferences() or changeBinding() sets a real code.
	 */
	private int mCommand;
	private WorkoutFormater mWorkoutFormater;

	/**
	 * Writes the command as its decimal string, e.g. 7 becomes "7", so it round-trips through
	 * setPreferences().
	 */
	public String getPreferences(){
		return "" + mCommand;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text. Unlike changeBinding(),
	 * this does not redraw; the new code shows on the next refresh.
	 */
	public void setPreferences(String preferences){
		mCommand = Integer.parseInt(preferences);
	}

	WorkoutBindableViewAdapter(Context context) {
		mContext = context;
		mWorkoutFormater = new WorkoutFormater(mContext);
		// Array order is not command order: index 2 carries code 13 and index 12 carries code 6.
		// Each code is one of the case values handled in refresh().
		mDialogItemsList = new Dialog_MenuItem[14];
		mDialogItemsList[0] = new Dialog_MenuItem(
				R.drawable.ic_sel_duration_moving_ap_bl, this.mContext.getResources()
						.getString(R.string.Duration), 1, false);
		mDialogItemsList[1] = new Dialog_MenuItem(R.drawable.ic_sel_speed_bl, this.mContext.getResources()
						.getString(R.string.Speed), 2, false);
		mDialogItemsList[2] = new Dialog_MenuItem(
                R.drawable.ic_sel_speed_evr_bl, this.mContext.getResources()
						.getString(R.string.Avg_Speed_short), 13, false);
		mDialogItemsList[3] = new Dialog_MenuItem(R.drawable.ic_sel_pace_bl, this.mContext.getResources()
						.getString(R.string.Pace), 7, false);
		mDialogItemsList[4] = new Dialog_MenuItem(
                R.drawable.ic_sel_pace_evr_bl, this.mContext.getResources()
				.getString(R.string.Avg_Pace_short), 14, false);
        mDialogItemsList[5] = new Dialog_MenuItem(
                R.drawable.ic_sel_time_bl, this.mContext.getResources()
						.getString(R.string.Time_Clock), 12, false);
		mDialogItemsList[6] = new Dialog_MenuItem(
        		R.drawable.ic_sel_heartrate_bl, this.mContext.getResources()
        				.getString(R.string.Heartrate), 3, false);
		mDialogItemsList[7] = new Dialog_MenuItem(
				R.drawable.ic_sel_distance_bl, this.mContext.getResources()
						.getString(R.string.Distance), 4, false);
		mDialogItemsList[8] = new Dialog_MenuItem(R.drawable.ic_sel_elevation_bl, this.mContext.getResources()
						.getString(R.string.Elevation), 5, false);
        mDialogItemsList[9] = new Dialog_MenuItem(
                R.drawable.ic_sel_energy_bl, this.mContext.getResources()
						.getString(R.string.Energy), 9, false);
        mDialogItemsList[10] = new Dialog_MenuItem( R.drawable.ic_sel_eleclimbing_bl, this.mContext.getResources()
						.getString(R.string.Climb), 10, false);
        mDialogItemsList[11] = new Dialog_MenuItem(R.drawable.ic_sel_eledescent_bl, this.mContext.getResources()
						.getString(R.string.Descent), 11, false);
		mDialogItemsList[12] = new Dialog_MenuItem(R.drawable.ic_sel_satellites_bl, this.mContext.getResources()
						.getString(R.string.Satellites), 6, false);
		mDialogItemsList[13] = new Dialog_MenuItem(
                R.drawable.ic_sel_number_bl, this.mContext.getResources()
						.getString(R.string.NumberGPSPoints), 8, false);
	}

	/**
	 * Redraws on resume only if both views are bound, so a clock or GPS value left stale while
	 * paused is brought up to date.
	 */
	public void resume() {
		if (mValueTextView != null && mDescriptionTextView != null) {
			refresh();
		}
	}

	public void pause() {

	}

	void setRecordingState(RecordingState recordingState) {
		mRecordingState = recordingState;

	}

	/**
	 * The new command is stored only when both views are set; before setViews() the call is
	 * ignored, and the earlier command remains.
	 */
	void changeBinding(int command) {
		if (mValueTextView != null && mDescriptionTextView != null) {
			mCommand = command;
			refresh();
		}
	}

	/**
	 * Either view may be null; the adapter then stays silent until a later call supplies both.
	 */
	void setViews(TextView valueTextView, TextView descriptionTextView) {
		mValueTextView = valueTextView;
		mDescriptionTextView = descriptionTextView;
		if (mValueTextView != null && mDescriptionTextView != null) {
			refresh();
		}
	}

	Dialog_MenuItem[] getDialogItems() {
			return mDialogItemsList;
	}

	/**
	 * The description is always rewritten before the value. Outdoor-only statistics read the sport
	 * type from Sports.getSportParameter(mSportnumber), so the sport number must be set first.
	 * Deleted headers are treated like a missing header.
	 */
	private void refresh() {
		if (mValueTextView != null && mDescriptionTextView != null) {
		String s;
		switch (mCommand) {
			case 1: {
				s = mContext.getResources().getString(R.string.Duration);
				mDescriptionTextView.setText(s);
				if (mWorkoutHeader != null && !mWorkoutHeader.getDeleted()) {
					s = mWorkoutFormater.formatDuration(mWorkoutHeader.getSegmentsDuration());
				} else {
					s = mContext.getResources().getString(R.string.BindableViewAdaptert_ValueTextView_Duration);
				}
				mValueTextView.setText(s);
				break;
			}
			case 2: {
				s = mContext.getResources().getString(R.string.Speed) + " (" + mWorkoutFormater.getUnitSpeed() + ")";
				mDescriptionTextView.setText(s);
				if (getHasValidGpsValues(mGpsViewStatus)) {
					// A valid GPS fix alone is not enough: speed is shown only while recording an
					// outdoor sport with a known location; otherwise it reads as zero speed rather
					// than "---".
					if (mLocation==null || mRecordingState!=RecordingState.RECORDING || Sports.getSportParameter(mSportnumber).type != Sport.Type.OUTDOOR){
						mValueTextView.setText(mWorkoutFormater.formatSpeed(0.0,false));
					} else {
						mValueTextView.setText(mWorkoutFormater.formatSpeed(mLocation.getSpeed(),false));
					}
				} else {
					mValueTextView.setText("---");
				}
				break;
			}
			case 3: {
				s = mContext.getResources().getString(R.string.Heartrate) + " (" + mContext.getResources().getString(R.string.BindableViewAdaptert_UnitTextView_Heartrate) + ")";
				mDescriptionTextView.setText(s);
				// The value is shown only when it is nonzero and the sensor state is 2 or 4; e.g.
				// heart rate 140 with state 3 still shows the placeholder string.
				if (mHeartrate == 0 || (mHrSensorState != 2 && mHrSensorState != 4)){
					mValueTextView.setText(mContext.getResources().getString(R.string.BindableViewAdaptert_ValueTextView_Heartrate));
				} else {
					s = "" + mHeartrate;
					mValueTextView.setText(s);
				}
				break;
			}
				case 4: {
					s = mContext.getResources().getString(R.string.Distance) + " (" + mWorkoutFormater.getUnitDistance() + ")";
					mDescriptionTextView.setText(s);
					if (mWorkoutHeader != null && Sports.getSportParameter(mSportnumber).type == Sport.Type.OUTDOOR && !mWorkoutHeader.getDeleted()) {
						double distancen = mWorkoutHeader.getDistsegments();
						mValueTextView.setText(mWorkoutFormater.formatDistance(distancen, false));
					} else {
						mValueTextView.setText(mWorkoutFormater.formatDistance(0.0,false));
					}
					break;
				}
				case 5: {
					s = mContext.getResources().getString(R.string.Elevation) + " (" + mWorkoutFormater.getUnitElevation() + ")";
					mDescriptionTextView.setText(s);
					// A location extra keyed "dem" takes precedence over Location.getAltitude().
					// For example, with an extra of 412.0 and altitude 398.0, the text is built
					// from 412.0.
					if (getHasValidGpsValues(mGpsViewStatus) && mLocation != null && Sports.getSportParameter(mSportnumber).type == Sport.Type.OUTDOOR) {
						if (mLocation.getExtras()!=null && mLocation.getExtras().containsKey("dem")){
							double elevation = mLocation.getExtras().getDouble("dem");
							mValueTextView.setText(mWorkoutFormater.formatElevation(elevation,false,false));
						} else {
							mValueTextView.setText(mWorkoutFormater.formatElevation(mLocation.getAltitude(),false,false));
						}
					} else {
						mValueTextView.setText("---");
					}

					break;
				}
				case 6: {
					s = mContext.getResources().getString(R.string.Satellites) + " (" + mContext.getResources().getString(R.string.BindableViewAdaptert_UnitTextView_Satellites)+ ")";
					mDescriptionTextView.setText(s);
					// Not gated by GPS status; e.g. 9 in view and 6 used in the fix gives "9/6".
					s = mSatInView + "/" + mSatUsedInFix;
					mValueTextView.setText(s);
					break;
				}
			case 7: {
				s = mContext.getResources().getString(R.string.Pace) + " (" + mWorkoutFormater.getUnitPace() + ")";
				mDescriptionTextView.setText(s);
				if (getHasValidGpsValues(mGpsViewStatus)) {
					if (mLocation==null || mRecordingState!=RecordingState.RECORDING || Sports.getSportParameter(mSportnumber).type != Sport.Type.OUTDOOR){
						mValueTextView.setText(mWorkoutFormater.formatPace(0.0,false));
					} else {
						// Location.getSpeed() is metres per second, so 1/speed is seconds per
						// metre: 2.5 m/s gives 0.4. Speeds at or below the threshold keep pace 0,
						// which avoids huge values as speed nears zero.
						float pace = 0f;
						if (mLocation.getSpeed()>0.2777777777) pace = (1f / mLocation.getSpeed());
						mValueTextView.setText(mWorkoutFormater.formatPace(pace,false));
					}
				} else {
					mValueTextView.setText("---");
				}
				break;
			}
			case 8: {
				s = mContext.getResources().getString(R.string.NumberGPSPoints);
				mDescriptionTextView.setText(s);
				// A missing or deleted header shows "0" here, not "---".
				if (mWorkoutHeader == null || mWorkoutHeader.getDeleted()  ) {
					mValueTextView.setText("0");
				} else {
					s = mWorkoutHeader.getGps() + "";
					mValueTextView.setText(s);
				}
				break;
			}
				case 9: {
					s = mContext.getResources().getString(R.string.Energy) + " (" + mWorkoutFormater.getUnitEnergy() + ")";
					mDescriptionTextView.setText(s);
					if (mWorkoutHeader != null && Sports.getSportParameter(mSportnumber).type == Sport.Type.OUTDOOR && !mWorkoutHeader.getDeleted() ) {
						int kcal = mWorkoutHeader.getEnergy();
						// Negative energy is shown as "---"; zero and positive values are
						// formatted.
						if (kcal>=0) {
							mValueTextView.setText(mWorkoutFormater.formatEnergy(kcal, false));
						} else {
							mValueTextView.setText("---");
						}
					} else {
						mDescriptionTextView.setText(s);
						mValueTextView.setText(mWorkoutFormater.formatEnergy(0.0,false));
					}
					break;
				}
				case 10: {
					s = mContext.getResources().getString(R.string.Climb) + " (" + mWorkoutFormater.getUnitElevation() + ")";
					mDescriptionTextView.setText(s);
					if (mWorkoutHeader != null && Sports.getSportParameter(mSportnumber).type == Sport.Type.OUTDOOR && !mWorkoutHeader.getDeleted()) {
							mValueTextView.setText(mWorkoutFormater.formatElevation(mWorkoutHeader.getToteleclimbing(),false,false));
					} else {
						mValueTextView.setText(mWorkoutFormater.formatElevation(0.0,false,false));
					}
					break;
				}
				case 11: {
					s = mContext.getResources().getString(R.string.Descent) + " (" + mWorkoutFormater.getUnitElevation() + ")";
					mDescriptionTextView.setText(s);
					if (mWorkoutHeader != null && Sports.getSportParameter(mSportnumber).type == Sport.Type.OUTDOOR && !mWorkoutHeader.getDeleted()) {
							mValueTextView.setText(mWorkoutFormater.formatElevation(mWorkoutHeader.getToteledescent(),false,false));
					} else {
						mValueTextView.setText(mWorkoutFormater.formatElevation(0.0,false,false));
					}
					break;
				}
				case 12: {
					s = mContext.getResources().getString(R.string.Time_Clock);
					mDescriptionTextView.setText(s);
					// The clock value comes from Swatch, not directly from System, and only the
					// time of day is shown.
					long swatch = Swatch.getInstance().currentTimeMillis();
					s = DateUtils.formatDateTime(mContext, swatch, DateUtils.FORMAT_SHOW_TIME);
					mValueTextView.setText(s);
					break;
				}
				case 13: {
					s = mContext.getResources().getString(R.string.Avg_Speed_short) + " (" + mWorkoutFormater.getUnitSpeed() + ")";
					mDescriptionTextView.setText(s);
					// Average speed and average pace both come from the header's getEvrv(); case
					// 14 converts that speed to pace with formatPacefromSpeed().
					if (mWorkoutHeader != null && Sports.getSportParameter(mSportnumber).type == Sport.Type.OUTDOOR && !mWorkoutHeader.getDeleted()) {
						double evrv = mWorkoutHeader.getEvrv();
						mValueTextView.setText(mWorkoutFormater.formatSpeed(evrv, false));
					} else {
						mValueTextView.setText("---");
					}
					break;
				}
				case 14: {
					s = mContext.getResources().getString(R.string.Avg_Pace_short) + " (" + mWorkoutFormater.getUnitPace() + ")";
					mDescriptionTextView.setText(s);
					if (mWorkoutHeader != null && Sports.getSportParameter(mSportnumber).type == Sport.Type.OUTDOOR && !mWorkoutHeader.getDeleted()) {
						double evrv = mWorkoutHeader.getEvrv();
						mValueTextView.setText(mWorkoutFormater.formatPacefromSpeed(evrv,false));
					} else {
						mValueTextView.setText("---");
					}
					break;
				}
			}
		}
	}

	void setWorkoutHeader(MatDbWorkoutHeader workoutHeader) {
		mWorkoutHeader = workoutHeader;
		refresh();

	}
	void setMatGpsStatus(int status, int satInView, int satUsedInFix) {
		mGpsViewStatus = status;
		mSatInView = satInView;
		mSatUsedInFix = satUsedInFix;
		refresh();

	}

	void setHeartrateSensorState(int state) {
		mHrSensorState = state;
		refresh();

	}

	void setHeartrateSensorDataSet(int heartrate) {
		mHeartrate = heartrate;
		refresh();

	}

	public void setLocation(Location location) {
		mLocation = location;
		refresh();
	}

	/**
	 * Does not call refresh(); the new sport takes effect on the next refresh triggered by another
	 * setter.
	 */
	void setSportNumber(int sportnumber) {
		mSportnumber = sportnumber;
	}

	// GPS values are valid for status 2, 3 and 4
	private boolean getHasValidGpsValues(int i) {
		switch (i) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return  true;
			case 3:
				return  true;
			case 4:
				return  true;
		}
		return false;
	}
}
