/*
 * Holds the summary record of one workout: identity and sync flags, descriptive fields such as
 * title, sport and weather, and aggregate track statistics such as bounds, distances, durations,
 * elevation, speed, heart rate, energy and steps. The plain setters and getters fill and read it,
 * and two JSON bridges move the same state in and out: the org.json pair getJsonObject() and
 * initJson(JSONObject), and the Jackson streaming pair getJsonObject(JsonGenerator) and
 * initJson(JsonParser). Both bridges use the same key names, Base64-encode title and note through
 * encodeString/decodeString, and pass every double field through getSecure so infinite or NaN
 * values go out as 0. The id, the bitmap thumbnail and mStvfSpeed are not part of either JSON
 * form; the thumbnail leaves the object only as PNG bytes. updateSegmentsDuration derives
 * mSegmentsDuration from mLastSegmentDuration and mActSegmentStarttime, and setEnergy raises
 * mHasEnergy as a side effect.
 */
package com.jalsarix.db;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workout db header class
 * 
 */
public class MatDbWorkoutHeader {

	private static final String TAG = "MatDbWorkoutHeader";
	public static final boolean DEBUG = false; // debug flag

    /**
     * Starts at -1 so a header that was never given an id can be told apart; neither JSON writer
     * emits it and neither reader sets it, so it only changes through setId.
     */
    private long mId = -1;
    
    /**
     * Written and read as the int key "gps"; like mHr below it has no default, so a fresh object
     * holds 0.
     */
    private int mGps;
    private int mHr;
    
    /**
     * Count written as "segments"; it is stored independently of mSegmentsDuration and
     * mDistsegments, and nothing in this class keeps them consistent.
     */
    private int mSegments;
    
    /**
     * true if webaltitude was downloaded
     */
    private boolean mHasWebaltitude;
    
	/**
	 * elevation status of the track, -1 if not set
	 */
    private int mElevationStatus = -1;
    
    /**
     * thumbnail of the track
     */
    private transient Bitmap mTrackThumb = null;
    
	/**
	 * file name of the linked track.
	 */
	private String mFilename = "";
	
	/**
	 * status
	 */
	private int mStatus = -1;
	
	/**
	 * mWorkoutVersion for synchronization
	 */
	private long mWorkoutVersion;
	
    /**
     * current segment start time
     */
    private long mActSegmentStarttime = 0;

    /**
     * duration of all segments, this duration itself added with current act
     * segment duration gives the actual act segment duration
     */
    private long mLastSegmentDuration = 0;

    /**
     * marks a workout as deleted
     */
    private boolean mDeletetd;
	
	/**
	 * UUID of workout
	 */
	private String mUUID;

	/**
	 * App version code of the workout data.
	 */
	private int mAppVersionCode;

	/**
	 * True if HR timeout check is detected
	 */
	private boolean mHasHrTimeoutDetection;

	/**
	 * indicates if a workout is already synced with the server
	 */
	private boolean mInSync;
	
	/**
	 * Time zone offset
	 */
	private int mTzo;

	/**
     * Gpsrate while displayon is on
     */
	private int mGpsRateDisplayOn;
	
	/**
     * Gpsrate while displayon is off
     */
	private int mGpsRateDisplayOff;
	
	/**
     * Autopause is enabled for this workout
     */
	private boolean mHasAutopause;
	
	/**
	 * HasTzo is set
	 */
	private boolean mHasTzo;
	

	// module data
	private String mTitle = "Mivatec";
	/**
	 * Starts as an empty string rather than null because encodeString calls getBytes on it during
	 * serialization, so a null note would throw there instead of being written.
	 */
	private String mNote = "";
	private int mType;
	private int mSport;
	/**
	 * Defaults to -1; initJson(JSONObject) overwrites it with a required "weather" int, while
	 * initJson(JsonParser) keeps -1 if the key is absent.
	 */
	private int mWeather = -1;
	/**
	 * Serialized as its own "hastemperature" key; nothing in this class sets or clears it when
	 * mTemperature changes, unlike mHasEnergy, which setEnergy raises.
	 */
	private boolean mHasTemperature;
	private double mTemperature;
	private double mWind;
	private double mWinddirection;
	private int mHumidity;
	private int mRating;

	// T_Coord Data
	private double mMinlat;
	/**
	 * All coordinate, distance, elevation and speed doubles in this block go through getSecure on
	 * output, so a NaN or infinite value written here reappears as 0.0 after a JSON round trip.
	 */
	private double mMaxlat;
	private double mMinlon;
	private double mMaxlon;
	private double mStartlat;
	private double mStartlon;
	private double mEndlat;
	private double mEndlon;
	private double mTotdist;
	private double mTotdistflat;
	private double mDistflat;
	private double mDistclimbing;
	private double mDistdescent;
	private double mDistsegments;
	/**
	 * Times and durations are longs and are written directly, without getSecure, since a long
	 * cannot hold NaN or infinity.
	 */
	private long mStarttime;
	private long mEndtime;
	private long mOverAllDuration;
	private long mDurationclimbing;
	private long mDurationdescent;
	private long mDurationflat;
	/**
	 * Besides its setter and the JSON readers, updateSegmentsDuration rewrites this value from
	 * mLastSegmentDuration and mActSegmentStarttime.
	 */
	private long mSegmentsDuration;
	private double mMinele;
	private double mMaxele;
	private double mToteleclimbing;
	private double mToteledescent;
	private double mStartele;
	private double mEndele;
	private double mMeanele;
	private double mMaxv;
	private double mEvrv;
	private double mMeanvclimbing;
	private double mMeanvdescent;
	private int mFitness;
	private int mMinhr;
	private int mMaxhr;
	private double mEvrhr;
	private boolean mHasEnergy;
	/**
	 * setEnergy sets mHasEnergy when this becomes positive, but both JSON readers assign the field
	 * directly and take the flag only from "hasenergy".
	 */
	private int mEnergy; // in cal
	private int mSteps; // total steps

	/**
	 * Not included in either JSON form, so it holds only what setStvfSpeed put there in this
	 * process.
	 */
	private double mStvfSpeed; // Speedvalue used for current speedgraph (avg.
								// or gps)

	public MatDbWorkoutHeader() {
	}

	/**
	 * Returns -1 until setId is called, because the JSON readers never touch the id.
	 */
	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public int getGps() {
		return mGps;
	}

	public void setGps(int gps) {
		mGps = gps;
	}

	public int getHr() {
		return mHr;
	}

	public void setHr(int hr) {
		mHr = hr;
	}

	public void setSegments(int segments) {
		mSegments = segments;
	}

	public int getSegments() {
		return mSegments;
	}

	/**
	 * @return the mHasWebaltitude
	 */
	public boolean hasWebaltitude() {
		// Read from and written to the "haswebaltitude" key; required by initJson(JSONObject),
		// optional for initJson(JsonParser).
		return mHasWebaltitude;
	}

	/**
	 * @param hasWebaltitude the mHasWebaltitude to set
	 */
	public void setHasWebaltitude(boolean hasWebaltitude) {
		this.mHasWebaltitude = hasWebaltitude;
	}

	/**
	 * @param elevationStatus the mElevationStatus to set
	 */
	public void setElevationStatus(int elevationStatus) {
		// Any int is accepted; -1 remains the default until this setter or a reader assigns it.
		mElevationStatus = elevationStatus;
	}

	/**
	 * @return the mElevationStatus
	 */
	public int getElevationStatus() {
		return mElevationStatus;
	}

	/**
	 * @return the mTrackThumb
	 */
	public Bitmap getTrackThumb() {
		// May be null; the thumbnail is never part of the JSON forms, so a header built by
		// initJson has no thumbnail until one is set here.
		return mTrackThumb;
	}

	/**
	 * @param trackThumb the mTrackThumb to set
	 */
	public void setTrackThumb(Bitmap trackThumb) {
		// The reference is stored as given, so later changes to that Bitmap are seen by
		// getTrackThumbByteArray.
		this.mTrackThumb = trackThumb;
	}

	/**
	 * @return the mFilename
	 */
	public String getFilename() {
		// Starts as an empty string; initJson(JSONObject) replaces it with the required "filename"
		// string.
		return mFilename;
	}

	/**
	 * @param filename the mFilename to set
	 */
	public void setFilename(String filename) {
		this.mFilename = filename;
	}

	/**
	 * @return the mStatus
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * @param status the mStatus to set
	 */
	public void setStatus(int status) {
		this.mStatus = status;
	}

	/**
	 * @return the mWorkoutVersion
	 */
	public long getWorkoutVersion() {
		return mWorkoutVersion;
	}

	/**
	 * @param workoutVersion the mWorkoutVersion to set
	 */
	public void setWorkoutVersion(long workoutVersion) {
		this.mWorkoutVersion = workoutVersion;
	}

	/**
	 * @return the mDeletetd
	 */
	public boolean getDeleted() {
		// Returns the mDeletetd flag that both writers emit under "deleted".
		return mDeletetd;
	}

	/**
	 * @param deletetd the mDeletetd to set
	 */
	public void setDeleted(boolean deletetd) {
		this.mDeletetd = deletetd;
	}

	/**
	 * @return the mUUID
	 */
	public String getUUID() {
		// Null on a fresh object; it only gets a value from setUUID or from a "uuid" key in one of
		// the readers.
		return mUUID;
	}

	/**
	 * @param uuid the mUUID to set
	 */
	public void setUUID(String uuid) {
		this.mUUID = uuid;
	}

	/**
	 * @return the mAppVersionCode
	 */
	public int getAppVersionCode() {
		return mAppVersionCode;
	}

	/**
	 * @param appVersionCode the mAppVersionCode to set
	 */
	public void setAppVersionCode(int appVersionCode) {
		this.mAppVersionCode = appVersionCode;
	}

	/**
	 * @return the mHasHrTimeoutDetection
	 */
	public boolean getHasHrTimeoutDetection() {
		return mHasHrTimeoutDetection;
	}

	/**
	 * @param hasHrTimeoutDetection the HrTimeoutDetection to set
	 */
	public void setHasHrTimeoutDetection(boolean hasHrTimeoutDetection) {
		this.mHasHrTimeoutDetection = hasHrTimeoutDetection;
	}

	/**
	 * @return the mInSync
	 */
	public boolean getInSync() {
		return mInSync;
	}

	/**
	 * @param mInSync the mInSync to set
	 */
	public void setInSync(boolean mInSync) {
		// The parameter has the same name as the field, so the this prefix is what makes the
		// assignment reach the field.
		this.mInSync = mInSync;
	}

	/**
	 * @return the mActSegmentStarttime
	 */
	public long getActSegmentStarttime() {
		// Start time of the current segment; updateSegmentsDuration subtracts it from the time it
		// is given, so it must use the same time unit as that argument.
		return mActSegmentStarttime;
	}

	/**
	 * @param actSegmentStarttime the mActSegmentStarttime to set
	 */
	public void setActSegmentStarttime(long actSegmentStarttime) {
		// Must be set before updateSegmentsDuration is called for a new segment, otherwise the
		// elapsed time is measured from the previous start.
		this.mActSegmentStarttime = actSegmentStarttime;
	}

	/**
	 * @return the mLastSegmentDuration
	 */
	public long getLastSegmentDuration() {
		// Duration before the current segment; for example with 600000 here, a segment start of
		// 1000000 and a current time of 1060000, updateSegmentsDuration sets mSegmentsDuration to
		// 600000 + 1060000 - 1000000 = 660000, while a current time at or before the start leaves
		// it unchanged.
		return mLastSegmentDuration;
	}

	/**
	 * @param lastSegmentDuration the mLastSegmentDuration to set
	 */
	public void setLastSegmentDuration(long lastSegmentDuration) {
		// Callers advance this value when a segment ends, because updateSegmentsDuration only adds
		// time to it and never writes it back.
		this.mLastSegmentDuration = lastSegmentDuration;
	}

	/**
	 * @param tzo the mTzo to set
	 */
	public void setTzo(int tzo) {
		// Stored and serialized as given under "tzo"; mHasTzo is a separate flag that this setter
		// does not change.
		this.mTzo = tzo;
	}

	/**
	 * @return the mTzo
	 */
	public int getTzo() {
		return mTzo;
	}

	/**
	 * @param gpsRate the mGpsRateDisplayOn to set
	 */
	public void setGpsRateDisplayOn(int gpsRate) {
		// Written under "gpsratedisplayon"; initJson(JSONObject) reads it with optInt, so it is 0
		// when the key is missing.
		this.mGpsRateDisplayOn = gpsRate;
	}

	/**
	 * @return the mGpsRateDisplayOn
	 */
	public int getGpsRateDisplayOn() {
		return mGpsRateDisplayOn;
	}

	/**
	 * @param gpsRate the mGpsRateDisplayOff to set
	 */
	public void setGpsRateDisplayOff(int gpsRate) {
		this.mGpsRateDisplayOff = gpsRate;
	}

	/**
	 * @return the mGpsRateDisplayOff
	 */
	public int getGpsRateDisplayOff() {
		return mGpsRateDisplayOff;
	}

	/**
	 * @param hasAutopause the mHasAutopause to set
	 */
	public void setHasAutopause(boolean hasAutopause) {
		// Written under "hasautopause"; missing on input gives false in initJson(JSONObject) and
		// leaves the current value in initJson(JsonParser).
		this.mHasAutopause = hasAutopause;
	}

	/**
	 * @return the mHasAutopause
	 */
	public boolean getHasAutopause() {
		return mHasAutopause;
	}

	/**
	 * @param hasTzo the mHasTzo to set
	 */
	public void setHasTzo(boolean hasTzo) {
		this.mHasTzo = hasTzo;
	}

	/**
	 * @return the mHasTzo
	 */
	public boolean getHasTzo() {
		return mHasTzo;
	}

	// Module T_Module
	public String getTitle() {
		// The title is held decoded; Base64 applies only to the JSON text produced by encodeString
		// and read by decodeString.
		return mTitle;
	}

	public void setTitle(String title) {
		// Must not be null, since both JSON writers pass the title to encodeString, which calls
		// getBytes on it.
		mTitle = title;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		mNote = note;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getSport() {
		return mSport;
	}

	public void setSport(int sport) {
		mSport = sport;
	}

	/**
	 * -1 unless set; see the default on the field.
	 */
	public int getWeather() {
		return mWeather;
	}

	public void setWeather(int weather) {
		mWeather = weather;
	}

	/**
	 * Only reports the stored flag; it does not check mTemperature.
	 */
	public boolean hasTemperature() {
		return mHasTemperature;
	}

	public void setHasTemperature(boolean hasTemperature) {
		this.mHasTemperature = hasTemperature;
	}

	public double getTemperature() {
		return mTemperature;
	}

	public void setTemperature(double temperature) {
		mTemperature = temperature;
	}

	public double getWind() {
		return mWind;
	}

	public void setWind(double wind) {
		mWind = wind;
	}

	public void setWinddirection(double winddirection) {
		mWinddirection = winddirection;
	}

	public double getWinddirection() {
		return mWinddirection;
	}

	public void setHumidity(int humidity) {
		mHumidity = humidity;
	}

	public int getHumidity() {
		return mHumidity;
	}

	public int getRating() {
		return mRating;
	}

	public void setRating(int rating) {
		mRating = rating;
	}

	// -------------------
	// Module T_Coord

	public double getMinlat() {
		return mMinlat;
	}

	public void setMinlat(double minlat) {
		mMinlat = minlat;
	}

	public double getMaxlat() {
		return mMaxlat;
	}

	public void setMaxlat(double maxlat) {
		mMaxlat = maxlat;
	}

	public double getMinlon() {
		return mMinlon;
	}

	public void setMinlon(double minlon) {
		mMinlon = minlon;
	}

	public double getMaxlon() {
		return mMaxlon;
	}

	public void setMaxlon(double maxlon) {
		mMaxlon = maxlon;
	}

	public double getStartlat() {
		return mStartlat;
	}

	public void setStartlat(double startlat) {
		mStartlat = startlat;
	}

	public double getStartlon() {
		return mStartlon;
	}

	public void setStartlon(double startlon) {
		mStartlon = startlon;
	}

	public double getEndlat() {
		return mEndlat;
	}

	public void setEndlat(double endlat) {
		mEndlat = endlat;
	}

	public double getEndlon() {
		return mEndlon;
	}

	public void setEndlon(double endlon) {
		mEndlon = endlon;
	}

	public double getTotdist() {
		return mTotdist;
	}

	public void setTotdist(double totdist) {
		mTotdist = totdist;
	}

	public double getTotdistflat() {
		return mTotdistflat;
	}

	public void setTotdistflat(double totdistflat) {
		mTotdistflat = totdistflat;
	}

	public double getDistflat() {
		return mDistflat;
	}

	public void setDistflat(double distflat) {
		mDistflat = distflat;
	}

	public double getDistclimbing() {
		return mDistclimbing;
	}

	public void setDistclimbing(double distclimbing) {
		mDistclimbing = distclimbing;
	}

	public double getDistdescent() {
		return mDistdescent;
	}

	public void setDistdescent(double distdescent) {
		mDistdescent = distdescent;
	}

	public double getDistsegments() {
		return mDistsegments;
	}

	public void setDistsegments(double distsegments) {
		mDistsegments = distsegments;
	}

	public long getStarttime() {
		return mStarttime;
	}

	public void setStarttime(long starttime) {
		mStarttime = starttime;
	}

	public long getEndtime() {
		return mEndtime;
	}

	public void setEndtime(long endtime) {
		mEndtime = endtime;
	}

	public long getOverAllDuration() {
		return mOverAllDuration;
	}

	public void setOverAllDuration(long duration) {
		mOverAllDuration = duration;
	}

	public long getDurationclimbing() {
		return mDurationclimbing;
	}

	public void setDurationclimbing(long durationclimbing) {
		mDurationclimbing = durationclimbing;
	}

	public long getDurationdescent() {
		return mDurationdescent;
	}

	public void setDurationdescent(long durationdescent) {
		mDurationdescent = durationdescent;
	}

	public long getDurationflat() {
		return mDurationflat;
	}

	public void setDurationflat(long durationflat) {
		this.mDurationflat = durationflat;
	}

	public long getSegmentsDuration() {
		return mSegmentsDuration;
	}

	public void setSegmentsDuration(long mSegmentsDuration) {
		this.mSegmentsDuration = mSegmentsDuration;
	}

	public double getMinele() {
		return mMinele;
	}

	public void setMinele(double minele) {
		mMinele = minele;
	}

	public double getMaxele() {
		return mMaxele;
	}

	public void setMaxele(double maxele) {
		mMaxele = maxele;
	}

	public double getToteleclimbing() {
		return mToteleclimbing;
	}

	public void setToteleclimbing(double toteleclimbing) {
		mToteleclimbing = toteleclimbing;
	}

	public double getToteledescent() {
		return mToteledescent;
	}

	public void setToteledescent(double toteledescent) {
		mToteledescent = toteledescent;
	}

	public double getStartele() {
		return mStartele;
	}

	public void setStartele(double startele) {
		mStartele = startele;
	}

	public double getEndele() {
		return mEndele;
	}

	public void setEndele(double endele) {
		mEndele = endele;
	}

	public double getMeanele() {
		return mMeanele;
	}

	public void setMeanele(double meanele) {
		mMeanele = meanele;
	}

	public double getMaxv() {
		return mMaxv;
	}

	public void setMaxv(double maxv) {
		mMaxv = maxv;
	}

	public double getEvrv() {
		return mEvrv;
	}

	public void setEvrv(double evrv) {
		mEvrv = evrv;
	}

	public double getMeanvclimbing() {
		return mMeanvclimbing;
	}

	public void setMeanvclimbing(double meanvclimbing) {
		mMeanvclimbing = meanvclimbing;
	}

	public double getMeanvdescent() {
		return mMeanvdescent;
	}

	public void setMeanvdescent(double meanvdescent) {
		mMeanvdescent = meanvdescent;
	}

	public int getFitness() {
		return mFitness;
	}

	public void setFitness(int fitness) {
		mFitness = fitness;
	}

	public int getMinhr() {
		return mMinhr;
	}

	public void setMinhr(int minhr) {
		mMinhr = minhr;
	}

	public int getMaxhr() {
		return mMaxhr;
	}

	public void setMaxhr(int maxhr) {
		mMaxhr = maxhr;
	}

	public double getEvrhr() {
		return mEvrhr;
	}

	public void setEvrhr(double evrhr) {
		mEvrhr = evrhr;
	}

	/**
	 * returns the energy flag
	 * 
	 * @return boolean true if energy data is available, false otherwise
	 */
	public boolean hasEnergy() {
		return mHasEnergy;
	}

	public void setHasEnergy(boolean hasEnergy) {
		this.mHasEnergy = hasEnergy;
	}

	public int getEnergy() {
		return mEnergy;
	}

	/**
	 * Only raises the flag: after setEnergy(250) hasEnergy() is true, and a later setEnergy(0)
	 * keeps it true because the branch below sets and never clears mHasEnergy.
	 */
	public void setEnergy(int energy) {
		mEnergy = energy;
		// Zero or negative energy leaves mHasEnergy as it was, so setHasEnergy is the only way to
		// clear it.
		if (mEnergy > 0) {
			mHasEnergy = true;
		}

	}

	public int getSteps() {
		return mSteps;
	}

	public void setSteps(int steps) {
		mSteps = steps;
	}

	/**
	 * Updates the actual segment duration
	 * 
	 * @param currentTime
	 *            current time
	 */
	public void updateSegmentsDuration(long currentTime) {
		// add current segment duration
		if (currentTime - mActSegmentStarttime > 0)
			mSegmentsDuration = mLastSegmentDuration + currentTime
					- mActSegmentStarttime;
	}

	/**
	 * This value has no JSON key in either direction.
	 */
	public double getStvfSpeed() {
		return mStvfSpeed;
	}

	public void setStvfSpeed(double stvfSpeed) {
		this.mStvfSpeed = stvfSpeed;
	}

	// ---------------------------------
	// getting data

	/**
	 * @return the mTrackThumb as PNG byte array, null if no thumb is set
	 */
	public byte[] getTrackThumbByteArray() {
		// Each call encodes the current thumbnail again and returns a new array; with no thumbnail
		// the result is null, not an empty array.
		byte[] thumbArray = null;
		if (mTrackThumb != null)
		{
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output, and the
			// bytes decode back to the same pixels.
			mTrackThumb.compress(Bitmap.CompressFormat.PNG, 100, bas);
			thumbArray = bas.toByteArray();
		}
		return thumbArray;
	}

	// ---------------------------------
	// functions

	/**
	 * Init with JsonParser
	 * 
	 * @param jp
	 *            JsonParser
	 * @return boolean true if parsing ok
	 */
	@SuppressWarnings("deprecation")
	public boolean initJson(JsonParser jp) {
		// Expects the parser to be inside the object, on or just after its START_OBJECT, and
		// consumes tokens up to the matching END_OBJECT; keys that are missing keep their current
		// field values, and a key that appears twice ends with the later value.
		try {
			// Each match below calls nextToken itself to step from the field name to its value, so
			// the loop's own nextToken then lands on the next field name; unmatched names and
			// their values simply pass through the loop without assignment.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String t_CurrentName = jp.getCurrentName();

				// The checks are independent ifs, not else-ifs, so every test runs for each token;
				// the key names must stay identical to those in getJsonObject(JsonGenerator) for a
				// round trip to keep the values.
				if ("gps".equals(t_CurrentName)) {
					jp.nextToken();
					mGps = jp.getIntValue();
				}
				if ("hr".equals(t_CurrentName)) {
					jp.nextToken();
					mHr = jp.getIntValue();
				}
				if ("segments".equals(t_CurrentName)) {
					jp.nextToken();
					mSegments = jp.getIntValue();
				}
				if ("haswebaltitude".equals(t_CurrentName)) {
					jp.nextToken();
					mHasWebaltitude = jp.getBooleanValue();
				}
				if ("elevationstatus".equals(t_CurrentName)) {
					jp.nextToken();
					mElevationStatus = jp.getIntValue();
				}
				if ("filename".equals(t_CurrentName)) {
					jp.nextToken();
					// getValueAsString yields null for a JSON null value, so the empty-string
					// default can be replaced by null here.
					mFilename = jp.getValueAsString();
				}
				if ("status".equals(t_CurrentName)) {
					jp.nextToken();
					mStatus = jp.getIntValue();
				}
				if ("workoutversion".equals(t_CurrentName)) {
					jp.nextToken();
					mWorkoutVersion = jp.getLongValue();
				}
				if ("deleted".equals(t_CurrentName)) {
					jp.nextToken();
					mDeletetd = jp.getBooleanValue();
				}
				if ("uuid".equals(t_CurrentName)) {
					jp.nextToken();
					mUUID = jp.getValueAsString();
				}
				if ("appversioncode".equals(t_CurrentName)) {
					jp.nextToken();
					mAppVersionCode = jp.getIntValue();
				}
				// Reads the flag stored by setHasHrTimeoutDetection; the key text differs from the
				// field name and must match the writers exactly.
				if ("hashrtimeoutexception".equals(t_CurrentName)) {
					jp.nextToken();
					mHasHrTimeoutDetection = jp.getBooleanValue();
				}
				if ("tzo".equals(t_CurrentName)) {
					jp.nextToken();
					mTzo = jp.getIntValue();
				}
				if ("gpsratedisplayon".equals(t_CurrentName)) {
					jp.nextToken();
					mGpsRateDisplayOn = jp.getIntValue();
				}
				if ("gpsratedisplayoff".equals(t_CurrentName)) {
					jp.nextToken();
					mGpsRateDisplayOff = jp.getIntValue();
				}
				if ("hasautopause".equals(t_CurrentName)) {
					jp.nextToken();
					mHasAutopause = jp.getBooleanValue();
				}
				if ("hastzo".equals(t_CurrentName)) {
					jp.nextToken();
					mHasTzo = jp.getBooleanValue();
				}
				if ("title".equals(t_CurrentName)) {
					jp.nextToken();
					// The title arrives Base64-encoded and decodeString turns it back into text;
					// malformed Base64 throws inside decodeString and lands in the catch below,
					// making the method return false.
					mTitle = decodeString(jp.getValueAsString());
				}
				if ("note".equals(t_CurrentName)) {
					jp.nextToken();
					mNote = decodeString(jp.getValueAsString());
				}
				if ("type".equals(t_CurrentName)) {
					jp.nextToken();
					mType = jp.getIntValue();
				}
				if ("sport".equals(t_CurrentName)) {
					jp.nextToken();
					mSport = jp.getIntValue();
				}
				if ("weather".equals(t_CurrentName)) {
					jp.nextToken();
					mWeather = jp.getIntValue();
				}
				if ("hastemperature".equals(t_CurrentName)) {
					jp.nextToken();
					mHasTemperature = jp.getBooleanValue();
				}
				if ("temperature".equals(t_CurrentName)) {
					jp.nextToken();
					mTemperature = jp.getDoubleValue();
				}
				if ("wind".equals(t_CurrentName)) {
					jp.nextToken();
					mWind = jp.getDoubleValue();
				}
				if ("winddirection".equals(t_CurrentName)) {
					jp.nextToken();
					mWinddirection = jp.getDoubleValue();
				}
				if ("humidity".equals(t_CurrentName)) {
					jp.nextToken();
					mHumidity = jp.getIntValue();
				}
				if ("rating".equals(t_CurrentName)) {
					jp.nextToken();
					mRating = jp.getIntValue();
				}
				if ("minlat".equals(t_CurrentName)) {
					jp.nextToken();
					mMinlat = jp.getDoubleValue();
				}
				if ("maxlat".equals(t_CurrentName)) {
					jp.nextToken();
					mMaxlat = jp.getDoubleValue();
				}
				if ("minlon".equals(t_CurrentName)) {
					jp.nextToken();
					mMinlon = jp.getDoubleValue();
				}
				if ("maxlon".equals(t_CurrentName)) {
					jp.nextToken();
					mMaxlon = jp.getDoubleValue();
				}
				if ("startlat".equals(t_CurrentName)) {
					jp.nextToken();
					mStartlat = jp.getDoubleValue();
				}
				if ("startlon".equals(t_CurrentName)) {
					jp.nextToken();
					mStartlon = jp.getDoubleValue();
				}
				if ("endlat".equals(t_CurrentName)) {
					jp.nextToken();
					mEndlat = jp.getDoubleValue();
				}
				if ("endlon".equals(t_CurrentName)) {
					jp.nextToken();
					mEndlon = jp.getDoubleValue();
				}
				if ("totdist".equals(t_CurrentName)) {
					jp.nextToken();
					mTotdist = jp.getDoubleValue();
				}
				if ("totdistflat".equals(t_CurrentName)) {
					jp.nextToken();
					mTotdistflat = jp.getDoubleValue();
				}
				if ("distflat".equals(t_CurrentName)) {
					jp.nextToken();
					mDistflat = jp.getDoubleValue();
				}
				if ("distclimbing".equals(t_CurrentName)) {
					jp.nextToken();
					mDistclimbing = jp.getDoubleValue();
				}
				if ("distdescent".equals(t_CurrentName)) {
					jp.nextToken();
					mDistdescent = jp.getDoubleValue();
				}
				// Key spelling matches the one used by both writers; changing it here alone would
				// make stored values read as the default.
				if ("distsegements".equals(t_CurrentName)) {
					jp.nextToken();
					mDistsegments = jp.getDoubleValue();
				}
				if ("starttime".equals(t_CurrentName)) {
					jp.nextToken();
					mStarttime = jp.getLongValue();
				}
				if ("endtime".equals(t_CurrentName)) {
					jp.nextToken();
					mEndtime = jp.getLongValue();
				}
				if ("overallduration".equals(t_CurrentName)) {
					jp.nextToken();
					mOverAllDuration = jp.getLongValue();
				}
				if ("durationclimbing".equals(t_CurrentName)) {
					jp.nextToken();
					mDurationclimbing = jp.getLongValue();
				}
				if ("durationdescent".equals(t_CurrentName)) {
					jp.nextToken();
					mDurationdescent = jp.getLongValue();
				}
				if ("durationflat".equals(t_CurrentName)) {
					jp.nextToken();
					mDurationflat = jp.getLongValue();
				}
				// Same key text as in both writers, so it must be changed in all places together.
				if ("segemntsduration".equals(t_CurrentName)) {
					jp.nextToken();
					mSegmentsDuration = jp.getLongValue();
				}
				if ("minele".equals(t_CurrentName)) {
					jp.nextToken();
					mMinele = jp.getDoubleValue();
				}
				if ("maxele".equals(t_CurrentName)) {
					jp.nextToken();
					mMaxele = jp.getDoubleValue();
				}
				if ("toteleclimbing".equals(t_CurrentName)) {
					jp.nextToken();
					mToteleclimbing = jp.getDoubleValue();
				}
				if ("toteledescent".equals(t_CurrentName)) {
					jp.nextToken();
					mToteledescent = jp.getDoubleValue();
				}
				if ("startele".equals(t_CurrentName)) {
					jp.nextToken();
					mStartele = jp.getDoubleValue();
				}
				if ("endele".equals(t_CurrentName)) {
					jp.nextToken();
					mEndele = jp.getDoubleValue();
				}
				if ("meanele".equals(t_CurrentName)) {
					jp.nextToken();
					mMeanele = jp.getDoubleValue();
				}
				if ("maxv".equals(t_CurrentName)) {
					jp.nextToken();
					mMaxv = jp.getDoubleValue();
				}
				if ("evrv".equals(t_CurrentName)) {
					jp.nextToken();
					mEvrv = jp.getDoubleValue();
				}
				if ("meanvclimbing".equals(t_CurrentName)) {
					jp.nextToken();
					mMeanvclimbing = jp.getDoubleValue();
				}
				if ("meanvdescent".equals(t_CurrentName)) {
					jp.nextToken();
					mMeanvdescent = jp.getDoubleValue();
				}
				if ("fitness".equals(t_CurrentName)) {
					jp.nextToken();
					mFitness = jp.getIntValue();
				}
				if ("minhr".equals(t_CurrentName)) {
					jp.nextToken();
					mMinhr = jp.getIntValue();
				}
				if ("maxhr".equals(t_CurrentName)) {
					jp.nextToken();
					mMaxhr = jp.getIntValue();
				}
				if ("evrhr".equals(t_CurrentName)) {
					jp.nextToken();
					mEvrhr = jp.getDoubleValue();
				}
				if ("hasenergy".equals(t_CurrentName)) {
					jp.nextToken();
					mHasEnergy = jp.getBooleanValue();
				}
				if ("energy".equals(t_CurrentName)) {
					jp.nextToken();
					// Assigned directly rather than through setEnergy, so mHasEnergy is taken only
					// from the "hasenergy" key and not inferred from a positive energy value.
					mEnergy = jp.getIntValue();
				}
				if ("steps".equals(t_CurrentName)) {
					jp.nextToken();
					mSteps = jp.getIntValue();
				}
			}
			// No check is made that any particular key was present; an empty object also returns
			// true with every field unchanged.
			return true;
		} catch (Exception e) {
			// Any exception, including a type mismatch such as getIntValue on a string token, ends
			// parsing here; fields assigned before the failure keep their new values and the rest
			// keep their old ones.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Init object with Jsonobject
	 * @param jObject source object
	 * @return boolean true if parsing ok
	 */
	public boolean initJson(JSONObject jObject) {
		// A null object returns false before any field is changed.
		if (jObject==null)
			return false;

		// Unlike the streaming reader, every get call here requires its key, so a missing or
		// mistyped key throws JSONException and returns false with the fields read so far already
		// overwritten.
		try {
			mGps = jObject.getInt("gps");
			mHr = jObject.getInt("hr");
			mSegments = jObject.getInt("segments");
			mHasWebaltitude = jObject.getBoolean("haswebaltitude");
			mElevationStatus = jObject.getInt("elevationstatus");
			mFilename = jObject.getString("filename");
			mStatus = jObject.getInt("status");
			mWorkoutVersion = jObject.getLong("workoutversion");
			mDeletetd = jObject.getBoolean("deleted");
			mUUID = jObject.getString("uuid");
			mAppVersionCode = jObject.getInt("appversioncode");
			// These six keys use opt calls and are optional: a missing key yields false or 0 and
			// overwrites the field, rather than keeping the previous value as the streaming reader
			// does.
			mHasHrTimeoutDetection = jObject.optBoolean("hashrtimeoutexception");
			mTzo = jObject.optInt("tzo");
			mGpsRateDisplayOn = jObject.optInt("gpsratedisplayon");
			mGpsRateDisplayOff = jObject.optInt("gpsratedisplayoff");
			mHasAutopause = jObject.optBoolean("hasautopause");
			mHasTzo = jObject.optBoolean("hastzo");
			// Title and note are Base64-decoded; an IllegalArgumentException from Base64.decode is
			// not a JSONException, so it is not caught by this method and reaches the caller.
			mTitle = decodeString(jObject.getString("title"));
			mNote = decodeString(jObject.getString("note"));
			mType = jObject.getInt("type");
			mSport = jObject.getInt("sport");
			mWeather = jObject.getInt("weather");
			mHasTemperature = jObject.getBoolean("hastemperature");
			mTemperature = jObject.getDouble("temperature");
			mWind = jObject.getDouble("wind");
			mWinddirection = jObject.getDouble("winddirection");
			mHumidity = jObject.getInt("humidity");
			mRating = jObject.getInt("rating");
			mMinlat = jObject.getDouble("minlat");
			mMaxlat = jObject.getDouble("maxlat");
			mMinlon = jObject.getDouble("minlon");
			mMaxlon = jObject.getDouble("maxlon");
			mStartlat = jObject.getDouble("startlat");
			mStartlon = jObject.getDouble("startlon");
			mEndlat = jObject.getDouble("endlat");
			mEndlon = jObject.getDouble("endlon");
			mTotdist = jObject.getDouble("totdist");
			mTotdistflat = jObject.getDouble("totdistflat");
			mDistflat = jObject.getDouble("distflat");
			mDistclimbing = jObject.getDouble("distclimbing");
			mDistdescent = jObject.getDouble("distdescent");
			// Key text must stay the same as in getJsonObject() so stored headers still load.
			mDistsegments = jObject.getDouble("distsegements");
			mStarttime = jObject.getLong("starttime");
			mEndtime = jObject.getLong("endtime");
			mOverAllDuration = jObject.getLong("overallduration");
			mDurationclimbing = jObject.getLong("durationclimbing");
			mDurationdescent = jObject.getLong("durationdescent");
			mDurationflat = jObject.getLong("durationflat");
			mSegmentsDuration = jObject.getLong("segemntsduration");
			mMinele = jObject.getDouble("minele");
			mMaxele = jObject.getDouble("maxele");
			mToteleclimbing = jObject.getDouble("toteleclimbing");
			mToteledescent = jObject.getDouble("toteledescent");
			mStartele = jObject.getDouble("startele");
			mEndele = jObject.getDouble("endele");
			mMeanele = jObject.getDouble("meanele");
			mMaxv = jObject.getDouble("maxv");
			mEvrv = jObject.getDouble("evrv");
			mMeanvclimbing = jObject.getDouble("meanvclimbing");
			mMeanvdescent = jObject.getDouble("meanvdescent");
			mFitness = jObject.getInt("fitness");
			mMinhr = jObject.getInt("minhr");
			mMaxhr = jObject.getInt("maxhr");
			mEvrhr = jObject.getDouble("evrhr");
			mHasEnergy = jObject.getBoolean("hasenergy");
			// Assigned directly, so mHasEnergy comes only from the required "hasenergy" key.
			mEnergy = jObject.getInt("energy");
			mSteps = jObject.getInt("steps");
			// Reached only when every required key was present with a convertible value.
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replacement for invalid double values
	 * @param aValue double value
	 * @return double 0 if src value was inf or NaN, otherwise src value
	 */
	private double getSecure(double aValue) {
		// org.json refuses NaN and infinite doubles in put, so without this mapping
		// getJsonObject() would stop at the first such field; for example a mean speed computed as
		// 0.0/0.0 is NaN and is written as 0.0.
		if (Double.isInfinite(aValue))
			return 0.0;
		else if (Double.isNaN(aValue))
			return 0.0;
		else
			return aValue;
	}

	/**
	 * Get string as Jsonobject
	 * @return JSONObject
	 */
	public JSONObject getJsonObject() {
		// Builds a new object on every call; a JSONException stops filling it, and the object is
		// still returned with only the keys put before the failure.
		JSONObject t_JObject = new JSONObject();
		try {
			
			// Written first in both writers, but neither reader checks this key; the streaming
			// reader ignores it and the org.json reader never asks for it.
			t_JObject.put("jsonversion",1);
			
			t_JObject.put("gps", mGps);
			t_JObject.put("hr", mHr);
			t_JObject.put("segments", mSegments);
			t_JObject.put("haswebaltitude", mHasWebaltitude);
			t_JObject.put("elevationstatus", mElevationStatus);
			t_JObject.put("filename", mFilename);
			t_JObject.put("status", mStatus);
			t_JObject.put("workoutversion", mWorkoutVersion);
			t_JObject.put("deleted", mDeletetd);
			// If mUUID is null, org.json's put with a null value leaves "uuid" out of the object,
			// and initJson(JSONObject) then fails at getString("uuid") and returns false.
			t_JObject.put("uuid", mUUID);
			t_JObject.put("appversioncode", mAppVersionCode);
			t_JObject.put("hashrtimeoutexception", mHasHrTimeoutDetection);
			t_JObject.put("tzo", mTzo);
			t_JObject.put("gpsratedisplayon", mGpsRateDisplayOn);
			t_JObject.put("gpsratedisplayoff", mGpsRateDisplayOff);
			t_JObject.put("hasautopause", mHasAutopause);
			t_JObject.put("hastzo", mHasTzo);
			// Title and note are stored as Base64 of their UTF-8 bytes, so any characters survive
			// as plain ASCII; for example "Run" becomes "UnVu" followed by the newline that
			// Base64.DEFAULT appends.
			t_JObject.put("title", encodeString(mTitle));
			t_JObject.put("note", encodeString(mNote));
			t_JObject.put("type", mType);
			t_JObject.put("sport", mSport);
			t_JObject.put("weather", mWeather);
			t_JObject.put("hastemperature", mHasTemperature);
			// Each double goes through getSecure here because put rejects NaN and infinity.
			t_JObject.put("temperature", getSecure(mTemperature));
			t_JObject.put("wind", getSecure(mWind));
			t_JObject.put("winddirection", getSecure(mWinddirection));
			t_JObject.put("humidity", mHumidity);
			t_JObject.put("rating", mRating);
			t_JObject.put("minlat", getSecure(mMinlat));
			t_JObject.put("maxlat", getSecure(mMaxlat));
			t_JObject.put("minlon", getSecure(mMinlon));
			t_JObject.put("maxlon", getSecure(mMaxlon));
			t_JObject.put("startlat", getSecure(mStartlat));
			t_JObject.put("startlon", getSecure(mStartlon));
			t_JObject.put("endlat", getSecure(mEndlat));
			t_JObject.put("endlon", getSecure(mEndlon));
			t_JObject.put("totdist", getSecure(mTotdist));
			t_JObject.put("totdistflat", getSecure(mTotdistflat));
			t_JObject.put("distflat", getSecure(mDistflat));
			t_JObject.put("distclimbing", getSecure(mDistclimbing));
			t_JObject.put("distdescent", getSecure(mDistdescent));
			// This key text is shared with both readers and the streaming writer.
			t_JObject.put("distsegements", getSecure(mDistsegments));
			t_JObject.put("starttime", mStarttime);
			t_JObject.put("endtime", mEndtime);
			t_JObject.put("overallduration", mOverAllDuration);
			t_JObject.put("durationclimbing", mDurationclimbing);
			t_JObject.put("durationdescent", mDurationdescent);
			t_JObject.put("durationflat", mDurationflat);
			t_JObject.put("segemntsduration", mSegmentsDuration);
			t_JObject.put("minele", getSecure(mMinele));
			t_JObject.put("maxele", getSecure(mMaxele));
			t_JObject.put("toteleclimbing", getSecure(mToteleclimbing));
			t_JObject.put("toteledescent", getSecure(mToteledescent));
			t_JObject.put("startele", getSecure(mStartele));
			t_JObject.put("endele", getSecure(mEndele));
			t_JObject.put("meanele", getSecure(mMeanele));
			t_JObject.put("maxv", getSecure(mMaxv));
			t_JObject.put("evrv", getSecure(mEvrv));
			t_JObject.put("meanvclimbing", getSecure(mMeanvclimbing));
			t_JObject.put("meanvdescent", getSecure(mMeanvdescent));
			t_JObject.put("fitness", mFitness);
			t_JObject.put("minhr", mMinhr);
			t_JObject.put("maxhr", mMaxhr);
			t_JObject.put("evrhr", getSecure(mEvrhr));
			t_JObject.put("hasenergy", mHasEnergy);
			t_JObject.put("energy", mEnergy);
			t_JObject.put("steps", mSteps);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Callers cannot tell a partial object from a complete one by the return value, since the
		// exception is only printed.
		return t_JObject;
	}

	/**
	 * Write Json with JsonGenerator
	 * 
	 * @param jg
	 *            JsonGenerator
	 * @return boolean true if write ok
	 */
	@SuppressWarnings("deprecation")
	public boolean getJsonObject(JsonGenerator jg) {
		// Writes one complete object, from writeStartObject to writeEndObject, in the same key
		// order and with the same conversions as getJsonObject(); flushing or closing the
		// generator is left to the caller.
		try {
			jg.writeStartObject();

			// Same fixed version number as the org.json writer.
			jg.writeNumberField("jsonversion",1);
			
			jg.writeNumberField("gps", mGps);
			jg.writeNumberField("hr", mHr);
			jg.writeNumberField("segments", mSegments);
			jg.writeBooleanField("haswebaltitude", mHasWebaltitude);
			jg.writeNumberField("elevationstatus", mElevationStatus);
			jg.writeStringField("filename", mFilename);
			jg.writeNumberField("status", mStatus);
			jg.writeNumberField("workoutversion", mWorkoutVersion);
			jg.writeBooleanField("deleted", mDeletetd);
			// Jackson writes a null mUUID as a JSON null value, which initJson(JsonParser) reads
			// back as null.
			jg.writeStringField("uuid", mUUID);
			jg.writeNumberField("appversioncode", mAppVersionCode);
			jg.writeBooleanField("hashrtimeoutexception", mHasHrTimeoutDetection);
			jg.writeNumberField("tzo", mTzo);
			jg.writeNumberField("gpsratedisplayon", mGpsRateDisplayOn);
			jg.writeNumberField("gpsratedisplayoff", mGpsRateDisplayOff);
			jg.writeBooleanField("hasautopause", mHasAutopause);
			jg.writeBooleanField("hastzo", mHasTzo);
			// encodeString is applied here too, so streaming output and org.json output carry
			// identical title and note text.
			jg.writeStringField("title", encodeString(mTitle));
			jg.writeStringField("note", encodeString(mNote));
			jg.writeNumberField("type", mType);
			jg.writeNumberField("sport", mSport);
			jg.writeNumberField("weather", mWeather);
			jg.writeBooleanField("hastemperature", mHasTemperature);
			// getSecure keeps NaN and infinity out of the numeric fields, matching the org.json
			// writer.
			jg.writeNumberField("temperature", getSecure(mTemperature));
			jg.writeNumberField("wind", getSecure(mWind));
			jg.writeNumberField("winddirection", getSecure(mWinddirection));
			jg.writeNumberField("humidity", mHumidity);
			jg.writeNumberField("rating", mRating);
			jg.writeNumberField("minlat", getSecure(mMinlat));
			jg.writeNumberField("maxlat", getSecure(mMaxlat));
			jg.writeNumberField("minlon", getSecure(mMinlon));
			jg.writeNumberField("maxlon", getSecure(mMaxlon));
			jg.writeNumberField("startlat", getSecure(mStartlat));
			jg.writeNumberField("startlon", getSecure(mStartlon));
			jg.writeNumberField("endlat", getSecure(mEndlat));
			jg.writeNumberField("endlon", getSecure(mEndlon));
			jg.writeNumberField("totdist", getSecure(mTotdist));
			jg.writeNumberField("totdistflat", getSecure(mTotdistflat));
			jg.writeNumberField("distflat", getSecure(mDistflat));
			jg.writeNumberField("distclimbing", getSecure(mDistclimbing));
			jg.writeNumberField("distdescent", getSecure(mDistdescent));
			jg.writeNumberField("distsegements", getSecure(mDistsegments));
			jg.writeNumberField("starttime", mStarttime);
			jg.writeNumberField("endtime", mEndtime);
			jg.writeNumberField("overallduration", mOverAllDuration);
			jg.writeNumberField("durationclimbing", mDurationclimbing);
			jg.writeNumberField("durationdescent", mDurationdescent);
			jg.writeNumberField("durationflat", mDurationflat);
			jg.writeNumberField("segemntsduration", mSegmentsDuration);
			jg.writeNumberField("minele", getSecure(mMinele));
			jg.writeNumberField("maxele", getSecure(mMaxele));
			jg.writeNumberField("toteleclimbing", getSecure(mToteleclimbing));
			jg.writeNumberField("toteledescent", getSecure(mToteledescent));
			jg.writeNumberField("startele", getSecure(mStartele));
			jg.writeNumberField("endele", getSecure(mEndele));
			jg.writeNumberField("meanele", getSecure(mMeanele));
			jg.writeNumberField("maxv", getSecure(mMaxv));
			jg.writeNumberField("evrv", getSecure(mEvrv));
			jg.writeNumberField("meanvclimbing", getSecure(mMeanvclimbing));
			jg.writeNumberField("meanvdescent", getSecure(mMeanvdescent));
			jg.writeNumberField("fitness", mFitness);
			jg.writeNumberField("minhr", mMinhr);
			jg.writeNumberField("maxhr", mMaxhr);
			jg.writeNumberField("evrhr", getSecure(mEvrhr));
			jg.writeBooleanField("hasenergy", mHasEnergy);
			jg.writeNumberField("energy", mEnergy);
			jg.writeNumberField("steps", mSteps);
			// Closes the object opened at the start; any IOException before this leaves an
			// unfinished object in the generator's output.
			jg.writeEndObject();
			return true;
		} catch (IOException e) {
			// Returns false after printing the stack trace; nothing written so far is undone.
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Encode a string as Base64
	 * @param aString string
	 * @return String encoded string
	 */
	private String encodeString(String aString) {
		// Starts as an empty string, which is what is returned if the encoding step fails; a null
		// argument throws a NullPointerException from getBytes instead.
		String t_EncodedString = "";
		try {
			// UTF-8 is a charset every Java platform must support, so the exception path is not
			// expected to run; Base64.DEFAULT inserts line breaks in long output, which
			// Base64.decode in decodeString accepts.
			t_EncodedString = Base64.encodeToString(aString.getBytes(("UTF-8")), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
		}
		return t_EncodedString;
	}
	
	/**
	 * Decode a Base64 string
	 * @param aString string
	 * @return String decoded string
	 */
	private String decodeString(String aString) {
		// Reverses encodeString: Base64 text back to bytes, then bytes to a UTF-8 string; for
		// example "UnVu" decodes to "Run".
		String t_String = "";
		try {
			// Base64.decode throws IllegalArgumentException for malformed input; it is not caught
			// here, so each caller's own handler decides the outcome.
			byte[] t_Data = Base64.decode(aString, Base64.DEFAULT);
			t_String = new String(t_Data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return t_String;
	}

}
