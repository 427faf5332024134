/*
 * Stores one body-measurement record: girths, height, weight, derived BMI and body fat, blood
 * pressure, pulse, SO2, provider data and sync flags. It moves between components as a Parcelable
 * and is exchanged as JSON through org.json or a streaming Jackson parser. overrideBMI and
 * overrideAdipose recompute the derived values from the stored measurements. The parcel form
 * carries fewer fields than the JSON form, and neither form includes mInSync.
 */
package com.jalsarix.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jalsarix.global.types.Gender;

import org.json.JSONException;
import org.json.JSONObject;

public class MatDbZalretec implements Parcelable {
	/**
	 * Every numeric field starts at -1 to mean not measured, and reset and the derived-value
	 * methods use the same marker.
	 */
	private long mId = -1;
	private long mDate = -1;
	private int mCategory = -1;
	private double mWaist = -1;
	private double mNeck = -1;
	private double mHip = -1;
	private double mHeight = -1; //meter
	private double mWeight = -1; //kg
	private double mThigh = -1;;
	private double mBiceps = -1;
	private double mAdipose = -1;
	private int mAge = -1;
	private double mBMI = -1;
	private Gender mGender = Gender.UNDEFINED;
	private double mDiastolic = -1;
	private double mSystolic = -1;
	private int mHeartrate = -1;
	private double mSo2 = -1;
	/**
	 * Default provider name; reset restores this same string.
	 */
	private String mProvider = "Mivatec";
	private long mProviderId = -1;
	private long mProviderDate = -1;
	private long mVersion = -1;
	private boolean mDeletetd = false;
	private int mAppVersionCode = -1;
	/**
	 * Never written to a parcel or to JSON, and reset leaves it unchanged, so it only lives in
	 * memory.
	 */
	private boolean mInSync;

    /**
     * Lets Android rebuild instances from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<MatDbZalretec> CREATOR = new Parcelable.Creator<MatDbZalretec>() {
        public MatDbZalretec createFromParcel(Parcel in) {
            return new MatDbZalretec(in);
        }
        
        public MatDbZalretec[] newArray(int size) {
            return new MatDbZalretec[size];
        }
    };
	
	public MatDbZalretec() {
		super();
	}
	
	/**
	 * Reads 14 values in exactly the order that writeToParcel writes them; any change to one order
	 * must be made to the other. Category, thigh, biceps, blood pressure, heart rate, SO2, the
	 * provider fields and mInSync are not in the parcel, so they keep their defaults.
	 */
	public MatDbZalretec(Parcel in) {
		mId = in.readLong();
		mWaist = in.readDouble();
		mNeck = in.readDouble();
		mHip = in.readDouble();
		mHeight = in.readDouble();
		mWeight = in.readDouble();
		mAdipose = in.readDouble();
		mDate = in.readLong();
		// Gender is sent as its enum ordinal, so reordering the Gender constants changes how
		// stored values are read back.
		mGender = Gender.values()[in.readInt()];
		mAge = in.readInt();
		mBMI = in.readDouble();
		mVersion = in.readLong();
		mDeletetd = (in.readByte() != 0);
		mAppVersionCode = in.readInt();
	}
	
	public long getId() {
		return mId;
	}
	
	public void setId(long id) {
		mId = id;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		this.mDate = date;
	}
	
	public void setCategory(int category){
		mCategory = category;
	}
	
	public int getCategory(){
		return mCategory;
	}

	public double getWaist() {
		return mWaist;
	}

	public void setWaist(double waist) {
		this.mWaist = waist;
	}

	public double getNeck() {
		return mNeck;
	}

	public void setNeck(double neck) {
		this.mNeck = neck;
	}

	public double getHip() {
		return mHip;
	}

	public void setHip(double hip) {
		this.mHip = hip;
	}

	public double getHeight() {
		return mHeight;
	}

	public void setHeight(double height) {
		this.mHeight = height;
	}

	public double getWeight() {
		return mWeight;
	}
	
	public void setThigh(double thigh){
		mThigh = thigh;
	}
	
	public double getThigh(){
		return mThigh;
	}
	
	public void setBiceps(double biceps){
		mBiceps = biceps;
	}
	
	public double getBiceps(){
		return mBiceps;
	}

	public void setWeight(double weight) {
		this.mWeight = weight;
	}

	public double getAdipose() {
		return mAdipose;
	}

	public void setAdipose(double adipose) {
		this.mAdipose = adipose;
	}

	public void setAge(int age) {
		mAge = age;
	}

	public int getAge() {
		return mAge;
	}

	public double getBMI() {
		return mBMI;
	}

	public void setBMI(double bMI) {
		mBMI = bMI;
	}

	public Gender getGender() {
		return mGender;
	}

	public void setGender(Gender gender) {
		mGender = gender;
	}

	public double getDiastolic() {
		return mDiastolic;
	}

	public void setDiastolic(double diastolic) {
		mDiastolic = diastolic;
	}

	public double getSystolic() {
		return mSystolic;
	}

	public void setSystolic(double systolic) {
		mSystolic = systolic;
	}
	
	public void setHeartrate(int heartrate){
		mHeartrate = heartrate; 
	}
	
	public int getHeartrate(){
		return mHeartrate;
	}

	public double getSo2() {
		return mSo2;
	}

	public void setSo2(double so2) {
		mSo2 = so2;
	}
	
	public String getProvider(){
		return mProvider;
	}
	
	public void setProvider(String provider){
		mProvider = provider;
	}
	
	public long getProviderId(){
		return mProviderId;
	}
	
	public void setProviderId(long providerId){
		mProviderId = providerId;
	}
	
	public long getProviderDate(){
		return mProviderDate;
	}
	
	public void setProviderDate(long providerDate){
		mProviderDate = providerDate;
	}
	
	public long getVersion(){
		return mVersion;
	}
	
	public void setVersion(long version){
		mVersion = version;
	}
	
	public boolean getDeleted() {
		return mDeletetd;
	}
	
	public void setDeleted(boolean deleted){
		mDeletetd = deleted;
	}
	
	public int getAppVersionCode(){
		return mAppVersionCode;
	}
	
	public void setAppVersionCode(int code){
		mAppVersionCode = code;
	}
	
	public boolean getInSync(){
		return mInSync;
	}
	
	public void setInSync(boolean inSync){
		mInSync = inSync;
	}

	@Override
	public int describeContents() {
		// The object holds no file descriptors, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mId);
		out.writeDouble(mWaist);
		out.writeDouble(mNeck);
		out.writeDouble(mHip);
		out.writeDouble(mHeight);
		out.writeDouble(mWeight);
		out.writeDouble(mAdipose);
		out.writeLong(mDate);
		out.writeInt(mGender.ordinal());
		out.writeInt(mAge);
		out.writeDouble(mBMI);
		out.writeLong(mVersion);
		// The boolean is sent as a single byte, 1 or 0, and the constructor treats any nonzero
		// byte as true.
		out.writeByte((byte) (mDeletetd ? 1 : 0));
		out.writeInt(mAppVersionCode);
	}
	
	/**
	 * Restores every field to its starting value except mInSync.
	 */
	public void reset() {
		mId = -1;
		mDate = -1;
		mCategory = -1;
		mWaist = -1;
		mNeck = -1;
		mHip = -1;
		mHeight = -1;
		mWeight = -1;
		mThigh = -1;;
		mBiceps = -1;
		mAdipose = -1;
		mAge = -1;
		mBMI = -1;
		mGender = Gender.UNDEFINED;
		mDiastolic = -1;
		mSystolic = -1;
		mHeartrate = -1;
		mSo2 = -1;
		mProvider = "Mivatec";
		mProviderId = -1;
		mProviderDate = -1;
		mVersion = -1;
		mDeletetd = false;
		mAppVersionCode = -1;
	}
	
	/**
	 * Computes BMI as weight divided by the square of height in metres; for example 80 kg at 1.80
	 * m gives 80 / 3.24 ≈ 24.69. If either value is missing or not positive, BMI is set to -1
	 * rather than left unchanged.
	 */
	public double overrideBMI() {
		if (mWeight > 0 && mHeight > 0) {
			mBMI = mWeight / Math.pow(mHeight, 2);
		} else {
			mBMI = -1;
		}
		return mBMI;
	}

	/**
	 * Estimates body fat as a fraction from log10 of girths and height, each multiplied by 100, so
	 * the inputs are taken in metres. For a male with waist 0.90, neck 0.40 and height 1.80:
	 * 86.01·log10(50) − 70.041·log10(180) + 30.3 ≈ 18.47, times 0.01 gives ≈ 0.185. An undefined
	 * gender or a missing measurement returns the stored value untouched.
	 */
	public double overrideAdipose() {
		double line;
		if (mGender == Gender.MALE && mWaist > 0 && mNeck > 0 && mHeight > 0) {
			line = (86.01 * Math.log10((mWaist - mNeck) * 100) - 70.041
					* Math.log10(mHeight * 100) + 30.3) * 0.01;
		}

		// females additionally use the hip measurement

		else if (mGender == Gender.FEMALE && mWaist > 0 && mNeck > 0 && mHeight > 0 && mHip > 0) {
			line = (163.205 * Math.log10((mWaist + mHip - mNeck) * 100)
					- 97.684 * Math.log10(mHeight * 100) - 104.912) * 0.01;
		} else {
			return mAdipose;
		}
		// A result outside the range above 0 and up to 1 is discarded, so the previous mAdipose is
		// returned instead.
		if (line > 0 && line <= 1) {
			mAdipose = line;
		}

		return mAdipose;
	}

	/**
	 * Joins 21 fields with semicolons, from id to provider date, with no trailing separator;
	 * version, deleted, app version code and mInSync are left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(mId + ";");
		builder.append(mDate + ";");
		builder.append(mCategory + ";");
		builder.append(mWaist + ";");
		builder.append(mNeck + ";");
		builder.append(mHip + ";");
		builder.append(mHeight + ";");
		builder.append(mWeight + ";");
		builder.append(mThigh + ";");
		builder.append(mBiceps + ";");
		builder.append(mAdipose + ";");
		builder.append(mAge + ";");
		builder.append(mBMI + ";");
		builder.append(mGender + ";");
		builder.append(mDiastolic + ";");
		builder.append(mSystolic + ";");
		builder.append(mHeartrate + ";");
		builder.append(mSo2 + ";");
		builder.append(mProvider + ";");
		builder.append(mProviderId + ";");
		builder.append(mProviderDate);
		return builder.toString();
	}		
	
	/**
	 * Works like the Jackson reader in MatDbDatapoint. It must start just past START_OBJECT, ends
	 * at the first END_OBJECT and ignores unknown keys and the id. The key workoutversion fills
	 * mVersion. Because isOK is set after each handled token, an error after the first field still
	 * returns true, with the fields read so far kept.
	 */
	public boolean initJson(JsonParser parser){
		boolean isOK = false;
		try {
			while (parser.nextToken() != JsonToken.END_OBJECT) {  
				String name = parser.getCurrentName();   
			    if ("date".equals(name)) {  
			        parser.nextToken();       
			        mDate = parser.getLongValue();  
			    }
			    if ("category".equals(name)) {  
			        parser.nextToken();       
			        mCategory = parser.getIntValue();  
			    }
			    if ("waist".equals(name)) {  
			        parser.nextToken();       
			        mWaist = parser.getDoubleValue();  
			    }
			    if ("neck".equals(name)) {  
			        parser.nextToken();       
			        mNeck = parser.getDoubleValue();  
			    }
			    if ("hip".equals(name)) {  
			        parser.nextToken();       
			        mHip = parser.getDoubleValue();  
			    }
			    if ("height".equals(name)) {  
			        parser.nextToken();       
			        mHeight = parser.getDoubleValue();  
			    }
			    if ("weight".equals(name)) {  
			        parser.nextToken();       
			        mWeight = parser.getDoubleValue();  
			    }
			    if ("thigh".equals(name)) {  
			        parser.nextToken();       
			        mThigh = parser.getDoubleValue();  
			    }
			    if ("biceps".equals(name)) {  
			        parser.nextToken();       
			        mBiceps = parser.getDoubleValue();  
			    }
			    if ("adipose".equals(name)) {  
			        parser.nextToken();       
			        mAdipose = parser.getDoubleValue();  
			    }
			    if ("age".equals(name)) {  
			        parser.nextToken();       
			        mAge = parser.getIntValue();  
			    }
			    if ("bmi".equals(name)) {  
			        parser.nextToken();       
			        mBMI = parser.getDoubleValue();  
			    }
			    if ("gender".equals(name)) {  
			        parser.nextToken();       
			        // A gender number outside the enum's range throws here, and the broad catch
			        // below handles it.
			        mGender = Gender.values()[parser.getIntValue()];  
			    }
			    if ("diastolic".equals(name)) {  
			        parser.nextToken();       
			        mDiastolic = parser.getDoubleValue();  
			    }
			    if ("systolic".equals(name)) {  
			        parser.nextToken();       
			        mSystolic = parser.getDoubleValue();  
			    }
			    if ("heartrate".equals(name)) {  
			        parser.nextToken();       
			        mHeartrate = parser.getIntValue();  
			    }
			    if ("so2".equals(name)) {  
			        parser.nextToken();       
			        mSo2 = parser.getDoubleValue();  
			    }
			    if ("provider".equals(name)) {  
			        parser.nextToken();       
			        mProvider = parser.getValueAsString();  
			    }
			    if ("providerid".equals(name)) {  
			        parser.nextToken();       
			        mProviderId = parser.getLongValue();  
			    }
			    if ("providerdate".equals(name)) {  
			        parser.nextToken();       
			        mProviderDate = parser.getLongValue();  
			    }
			    if ("workoutversion".equals(name)) {  
			        parser.nextToken();       
			        mVersion = parser.getLongValue();  
			    }
			    if ("deleted".equals(name)) {  
			        parser.nextToken();       
			        mDeletetd = parser.getBooleanValue();  
			    }
			    if ("appversioncode".equals(name)) {  
			        parser.nextToken();       
			        mAppVersionCode = parser.getIntValue();  
			    }
			    isOK = true;
			} 
		}catch (Exception e) {
			e.printStackTrace();
	    } 	
		return isOK;
	}
	
	/**
	 * Requires all 23 keys that getJsonObject writes, and assigns them in order, so a missing key
	 * leaves the earlier fields overwritten and returns false. A gender ordinal out of range
	 * throws ArrayIndexOutOfBoundsException, which is not a JSONException and so reaches the
	 * caller.
	 */
	public boolean initJson(JSONObject jObj) {
		boolean isOK = false;
		if (jObj == null) {
			return false;
		}
		
		try {
			mDate = jObj.getLong("date");
			mCategory = jObj.getInt("category");
			mWaist = jObj.getDouble("waist");
			mNeck = jObj.getDouble("neck");
			mHip = jObj.getDouble("hip");
			mHeight = jObj.getDouble("height");
			mWeight = jObj.getDouble("weight");
			mThigh = jObj.getDouble("thigh");
			mBiceps = jObj.getDouble("biceps");
			mAdipose = jObj.getDouble("adipose");
			mAge = jObj.getInt("age");
			mBMI = jObj.getDouble("bmi");
			mGender = Gender.values()[jObj.getInt("gender")];
			mDiastolic = jObj.getDouble("diastolic");
			mSystolic = jObj.getDouble("systolic");
			mHeartrate = jObj.getInt("heartrate");
			mSo2 = jObj.getDouble("so2");
			mProvider = jObj.getString("provider");
			mProviderId = jObj.getLong("providerid");
			mProviderDate = jObj.getLong("providerdate");
			mVersion = jObj.getLong("workoutversion");
			mDeletetd = jObj.getBoolean("deleted");
			mAppVersionCode = jObj.getInt("appversioncode");
			
			isOK = true;	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return isOK;
	}

	/**
	 * Writes jsonversion 1 and the 23 keys that initJson(JSONObject) requires, so the output can
	 * be read back by that method. The id and mInSync are not included.
	 */
	public JSONObject getJsonObject() {
		JSONObject jObj = new JSONObject();
		
		try {
			jObj.put("jsonversion", 1);
			jObj.put("date", mDate);
			jObj.put("category", mCategory);
			jObj.put("waist", mWaist);
			jObj.put("neck", mNeck);
			jObj.put("hip", mHip);
			jObj.put("height", mHeight);
			jObj.put("weight", mWeight);
			jObj.put("thigh", mThigh);
			jObj.put("biceps", mBiceps);
			jObj.put("adipose", mAdipose);
			jObj.put("age", mAge);
			jObj.put("bmi", mBMI);
			jObj.put("gender", mGender.ordinal());
			jObj.put("diastolic", mDiastolic);
			jObj.put("systolic", mSystolic);
			jObj.put("heartrate", mHeartrate);
			jObj.put("so2", mSo2);
			// org.json drops a key whose value is null, so an empty string is written instead to
			// keep the provider key that initJson(JSONObject) requires.
			if(mProvider == null)
				jObj.put("provider", "");
			else
				jObj.put("provider", mProvider);
			jObj.put("providerid", mProviderId);
			jObj.put("providerdate", mProviderDate);
			jObj.put("workoutversion", mVersion);
			jObj.put("deleted", mDeletetd);
			jObj.put("appversioncode", mAppVersionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return jObj;
	}
}
