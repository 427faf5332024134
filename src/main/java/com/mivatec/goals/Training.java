package com.mivatec.goals;

import android.content.Context;
import androidx.annotation.NonNull;

import com.jalsarix.global.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A defined set of TrainingInterval for a sport specific set of goals.
 */
public class Training extends Goal implements GoalCallback {

	private static final String TAG = Training.class.getCanonicalName();

	private static final boolean DEBUG = false;

	/**
	 * Declare a maximum of intervals to prevent over allocation.
	 */
	private static final int MAXINTERVALS = 100;

	/**
	 * Context for ressource and language support.
	 */
	private Context mContext;

	/**
	 * List of the related intervals.
	 */
	private ArrayList<TrainingInterval> mTrainingIntervalList = new ArrayList<>();

	/**
	 * Index of the active interval, -1 before the training has started.
	 */
	private int mCurrentIntervalNumber = -1;

	/**
	 * Describes the training setup after every trigger call.
	 */
	private String mSetupString;

	/**
	 * Sets the type to training and retrive some important variables for later usage.
	 * @param context Handle for resource string translation.
	 */
	public Training(Context context) {

		mContext = context;
		mGoalType = Goal.GoalType.TRAINING;

		/* Get the training string.  */
		mGoalTitle = mContext.getString(R.string.Mivatec_Training);
	}

	/**
	 * Creates the Training instance and completes the JSON setup from the JSONObject.
	 * Initiates the TrainingInterval elements of this Training object by triavinge the
	 * JSONObjects of the TrainingIntervals by call the their constructer.
	 * @param context Handle for resource string translation.
	 * @param jsonTraining JSONObject corresponding to the Training object.
	 */
	public Training(Context context, JSONObject jsonTraining) {
		mContext = context;

		try {
			/* Decode the type of the goal.*/
			int type = jsonTraining.getInt("type");
			// Any type value other than the TRAINING ordinal gives NONE.
			if (type == Goal.GoalType.TRAINING.ordinal()) {
				mGoalType = Goal.GoalType.TRAINING;
			} else {
				mGoalType = Goal.GoalType.NONE;
			}
			if (jsonTraining.has("title")) {
				mGoalTitle = jsonTraining.getString("title");
			}
			if (jsonTraining.has("sportnumber")) {
				mSportnumber = jsonTraining.getInt("sportnumber");
			}
			// A missing "intervalarray", or an interval that fails to parse, throws and is only
			// logged. Intervals added before that point are kept.
			JSONArray trainingArray = jsonTraining.getJSONArray("intervalarray");
			int trainingSize = trainingArray.length();
			for (int interval = 0; interval < trainingSize ; interval++) {
				JSONObject jsonInterval = trainingArray.getJSONObject(interval);
				TrainingInterval trainingInterval = new TrainingInterval(mContext, jsonInterval);
				/*
				 * Starting the callbacks from TrainingInterval via Training to this callbacks.
				 */
				trainingInterval.setCallback(this);
				mTrainingIntervalList.add(trainingInterval);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the actual setup string of this Goal.
	 */
	public String getSetup() {
		return mSetupString;
	}

	/**
	 * Stored the related setup string.
	 * @param setupString Setup string for this Goal.
	 */
	public void setup(String setupString) {
		if (setupString == null || setupString.isEmpty()) return;
		try {
			JSONObject jsonObject = new JSONObject(setupString);
			/* Very important! Restore the counter!*/
			mCurrentIntervalNumber = jsonObject.getInt("intervallnumber");
			// The index is assigned before it is used, so a stored index outside the list still
			// becomes current even though the interval lookup throws and is only logged.
			mTrainingIntervalList.get(mCurrentIntervalNumber).setup(jsonObject.getJSONObject("intervallsetup"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add a new TrainingInterval to this training.
	 * @param trainingInterval Additional TrainingInterval.
	 */
	public void addIntervall(TrainingInterval trainingInterval) {
		// Intervals past MAXINTERVALS are silently dropped. The JSON constructor has no such
		// limit, and this method does not register this Training as the interval's callback.
		if (mTrainingIntervalList.size() < MAXINTERVALS) {
			mTrainingIntervalList.add(trainingInterval);
		}
	}

	/**
	 * Checks all TrainingInterval to be distance based.
	 * @return True if one TrainingInterval is distance based.
	 */
	@Override
	public boolean isDistanceBased() {
		boolean isDistanceBased = false;

		for (TrainingInterval interval: mTrainingIntervalList) {
			if (interval.isDistanceBased()) {
				isDistanceBased = true;
				break;
			}
		}
		return isDistanceBased;
	}
	/**
	 * Can retrive a specific TrainingInterval of this Training.
	 * @return Actual wanted TrainingInterval.
	 */
	public TrainingInterval getIntervall(int index) {
		return mTrainingIntervalList.get(index);
	}

	/**
	 * Return the number of available TrainingInterval elements.
	 * @return Number of TrainingInterval elements available.
	 */
	public int getNumberIntervals() {
		return mTrainingIntervalList.size();
	}

	/**
	 * Returns the actual TrainingInterval number (starting with 1) this Training is processing.
	 * @return Actual TrainingInterval number
	 */
	public int getCurrentIntervalNumber() {
		// Outside the index is 1-based and inside it is 0-based. This returns 0 before the start
		// and size + 1 after the last interval.
		return mCurrentIntervalNumber + 1;
	}

	/**
	 * Sets the actual TrainingInterval number within the of this Training list.
	 * @param currentIntervallNumber Number of the actual TrainingInterval.
	 */
	public void setCurrentIntervalNumber (int currentIntervallNumber) {
		mCurrentIntervalNumber = currentIntervallNumber - 1;
	}

	/**
	 * Returns the pointer to the inner Interval List.
	 * @return Pointer to the inner Interval List.
	 */
	public ArrayList<TrainingInterval> getIntervalList() {
		return mTrainingIntervalList;
	}

	/**
	 * @return Actual goal message. Maybe empty.
	 */
	public	String getGoalMesage() {

		// After the last interval the index equals size(), so this range check fails and an empty
		// message is returned.
		if (mTrainingIntervalList != null && mTrainingIntervalList.size() > 0 && mCurrentIntervalNumber < mTrainingIntervalList.size() && mCurrentIntervalNumber >= 0) {
			return mTrainingIntervalList.get(mCurrentIntervalNumber).getMessage();
		} else  {
			return "";
		}

	}

	/*
	 * Builds a message to the actual active TrainingInterval or creates the message to the
	 * finished time point or when no actual training is available a after restart message.
	 */
	public String getGoalSubMesage() {
		String message = "";

		/* Check for a possible running training. */
		if (mTrainingIntervalList != null && mTrainingIntervalList.size() > 0 && mCurrentIntervalNumber < mTrainingIntervalList.size() && mCurrentIntervalNumber >= 0) {
			/* Normal training flow. */
			message = mTrainingIntervalList.get(mCurrentIntervalNumber).getSubmessage();
		} else if (mCurrentIntervalNumber < 0) {
			/* Report to get started! */
			message = mContext.getString(R.string.Ready_to_start_workout);
		} else {
			/* Very wrong.. */
			if (mTrainingIntervalList != null && mCurrentIntervalNumber >= mTrainingIntervalList.size()) {
				message = mContext.getString(R.string.Training_finshed);
			} else {
				message = "";
			}
		}
		return message;
	}

	/**
	 * @return Current goal status generated by the inner TrainingInterval.
	 */
	public	String getGoalStatus() {
		String status = "";

		/* Check for a possible running training. */
		if (mTrainingIntervalList != null && mTrainingIntervalList.size() > 0 && mCurrentIntervalNumber < mTrainingIntervalList.size() && mCurrentIntervalNumber >= 0) {
			/* Normal training flow. */
			status = (mCurrentIntervalNumber + 1) + "/" + mTrainingIntervalList.size();
		} else if (mTrainingIntervalList != null && mTrainingIntervalList.size() > 0 && (mCurrentIntervalNumber >= mTrainingIntervalList.size() || mCurrentIntervalNumber < 0)) {
			// Before the start and after the finish the status shows "0/size".
			status = "0" + "/" + mTrainingIntervalList.size();
		} else {
			status = "";
		}
		return status;
	}

	/**
	 * Resets all inner TrainingInterval elements.
	 */
	public void reset(Context context) {

		mCurrentIntervalNumber = -1;

		if (mTrainingIntervalList != null && mTrainingIntervalList.size() > 0) {
			for (TrainingInterval trainingInterval: mTrainingIntervalList) {
				trainingInterval.reset();
			}
		}
	}

	@Override
	@NonNull
	public String toString() {
		return "";
	}

	/**
	 * Processes the actual TrainingInterval of this training.
	 * On training finished the end is announced via TTS.
	 * @param trigger Normal tigger data.
	 */
	@Override
	public void trigger(Trigger trigger) {
		/*
		 * the first trigger of a series.
		 */
		if (mCurrentIntervalNumber < 0) {
			// The first trigger moves the index from -1 to 0, and this same trigger is then passed
			// to interval 0.
			mCurrentIntervalNumber++;
			mGoalStatus = mCurrentIntervalNumber + "/" + mTrainingIntervalList.size();
		}

		if (mTrainingIntervalList != null && mTrainingIntervalList.size() > 0 && mCurrentIntervalNumber < mTrainingIntervalList.size()) {
			// The interval is passed its 1-based number. A true result moves on to the next
			// interval, which gets the same trigger, so several intervals can finish in one call.
			while (mTrainingIntervalList.get(mCurrentIntervalNumber).trigger(trigger, String.valueOf(mCurrentIntervalNumber + 1))) {
				mCurrentIntervalNumber++;
				// Here the status counts finished intervals. Example: "2/5" after the second
				// interval finishes.
				mGoalStatus = mCurrentIntervalNumber + "/" + mTrainingIntervalList.size();

				/* Fnished training complete. */
				if (!(mCurrentIntervalNumber < mTrainingIntervalList.size())) {
					if (mGoalCallback != null) {
						String ttsMessage = mContext.getResources().getString(R.string.tts_training_finished);
						mGoalCallback.onTTS(ttsMessage);
					}
					break;
				}
			}
		}

		if (mGoalCallback != null) {
			mGoalCallback.onGoalChanged(this);
		}
	}

	public JSONObject getJsonObject() {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonObject.put("type", Goal.GoalType.TRAINING.ordinal());
			jsonObject.put("title", mGoalTitle);
			jsonObject.put("sportnumber", mSportnumber);
			if (mTrainingIntervalList != null && mTrainingIntervalList.size() > 0) {
				for (TrainingInterval interval: mTrainingIntervalList ) {
					jsonArray.put(interval.getJsonObject());
				}
			}
			jsonObject.put("intervalarray", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public String getSyncUuid() {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonObject.put("type", Goal.GoalType.TRAINING.ordinal());
			jsonObject.put("title", mGoalTitle);
			jsonObject.put("sportnumber", mSportnumber);
			if (mTrainingIntervalList != null && mTrainingIntervalList.size() > 0) {
				for (TrainingInterval interval : mTrainingIntervalList) {
					jsonArray.put(interval.getJsonObject());
				}
			}
			jsonObject.put("intervalarray", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.MD5(jsonObject.toString());
	}

	/*
	 * Starts the wanted callback onTTS if mGoalCallback is not null
	 */
	@Override
	public void onTTS(String ttsOutput) {
		// Passes interval callbacks up to this Training's own listener.
		if (mGoalCallback != null) {
			mGoalCallback.onTTS(ttsOutput);
		}
	}

 	@Override
	public void onGoalChanged(Goal goal) {
		// Passes on the interval's goal, not this Training.
		if (mGoalCallback != null) {
			mGoalCallback.onGoalChanged(goal);
		}
	}

	@Override
	public void onSetup(String setupString) {

		/*
		 * Build the setup for this Training.
		 * Wraps the setupString of the current TrainingInterval with the JSON header.
		 */
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObjectZones = null ;
		try {
			// The interval setup is parsed first. If it fails to parse, nothing is added and "{}"
			// is stored, which setup() cannot restore.
			jsonObjectZones = new JSONObject(setupString);
			jsonObject.put("type", TAG);
			jsonObject.put("id", super.getId());
			// The current index is stored next to the interval's setup, so setup() can reselect
			// the interval before handing its state back.
			jsonObject.put("intervallnumber", mCurrentIntervalNumber);
			jsonObject.put("intervallsetup", jsonObjectZones);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSetupString = jsonObject.toString();
		/*
		 * Report to normal or callback target.
		 */
		if (mGoalCallback != null) {
			mGoalCallback.onSetup(mSetupString);
		}
	}
}
