/*
 * Holds one body measurement record, where -1 in most numeric fields means no value. It moves the
 * record between three forms: an org.json object through toJson, a Jackson token stream through
 * readJson, and an Android Parcel through writeToParcel and the Parcel constructor. calculateBmi
 * and calculateBodyFat derive bmi and adipose from the stored weight and size fields, so those
 * inputs must be set first. The JSON form carries every field except id and dirty. The Parcel form
 * carries only fourteen fields, so an unparcelled copy has the rest at their initial values.
 */
package app.workout.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.json.JSONException;
import org.json.JSONObject;

public final class BodyMeasurement implements Parcelable {

    /**
     * -1 marks an unset value here and in most numeric fields below. The calculate methods test
     * their inputs with > 0, so both -1 and 0 count as missing.
     */
    public long id = -1;
    public long date = -1;
    public int category = -1;
    public double waist = -1;
    public double neck = -1;
    public double hip = -1;
    public double height = -1;
    public double weight = -1;
    public double thigh = -1;
    public double biceps = -1;
    public double adipose = -1;
    public int age = -1;
    public double bmi = -1;
    /**
     * Starts at 2, which neither body-fat branch handles, so calculateBodyFat leaves adipose alone
     * until gender is 0 or 1.
     */
    public int gender = 2;
    public double diastolic = -1;
    public double systolic = -1;
    public int heartRate = -1;
    public double so2 = -1;
    public String provider = "Mivatec";
    public long providerId = -1;
    public long providerDate = -1;
    /**
     * Not written by toJson, toString or the Parcel, so none of those copies carries it.
     */
    public boolean dirty;
    public long workoutVersion = -1;
    public boolean deleted = false;
    public int appVersionCode = -1;

    /**
     * Adds jsonversion 1 first, then writes the fields under lowercase keys, with heartRate as
     * heartrate; a null provider becomes an empty string. If put throws JSONException, which
     * org.json does for a NaN or infinite double, the remaining keys are skipped and the partly
     * filled object is still returned.
     */
    public final JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("jsonversion", 1);
            obj.put("date", date);
            obj.put("category", category);
            obj.put("waist", waist);
            obj.put("neck", neck);
            obj.put("hip", hip);
            obj.put("height", height);
            obj.put("weight", weight);
            obj.put("thigh", thigh);
            obj.put("biceps", biceps);
            obj.put("adipose", adipose);
            obj.put("age", age);
            obj.put("bmi", bmi);
            obj.put("gender", gender);
            obj.put("diastolic", diastolic);
            obj.put("systolic", systolic);
            obj.put("heartrate", heartRate);
            obj.put("so2", so2);
            if (provider == null) {
                obj.put("provider", "");
            } else {
                obj.put("provider", provider);
            }
            obj.put("providerid", providerId);
            obj.put("providerdate", providerDate);
            obj.put("workoutversion", workoutVersion);
            obj.put("deleted", deleted);
            obj.put("appversioncode", appVersionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Reads key/value pairs until END_OBJECT. Each recognised key gets one extra nextToken() call before
     * its value is read; unknown keys, "jsonversion" included, get none. Fields that are absent
     * keep their current values. Returns true once any token was read, even if an exception later
     * stops the loop.
     */
    public final boolean readJson(JsonParser jsonParser) {
        boolean ret = false;

        try {
            // A token with no name, or a name that is not recognised, matches no key and is passed
            // over, so the parser may start just before or on the object's START_OBJECT.
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                // These are separate ifs, but a name can equal only one key, so at most one field
                // is set per pass.
                if ("date".equals(fieldName)) {
                    jsonParser.nextToken();
                    date = jsonParser.getLongValue();
                }
                if ("category".equals(fieldName)) {
                    jsonParser.nextToken();
                    category = jsonParser.getIntValue();
                }
                if ("waist".equals(fieldName)) {
                    jsonParser.nextToken();
                    waist = jsonParser.getDoubleValue();
                }
                if ("neck".equals(fieldName)) {
                    jsonParser.nextToken();
                    neck = jsonParser.getDoubleValue();
                }
                if ("hip".equals(fieldName)) {
                    jsonParser.nextToken();
                    hip = jsonParser.getDoubleValue();
                }
                if ("height".equals(fieldName)) {
                    jsonParser.nextToken();
                    height = jsonParser.getDoubleValue();
                }
                if ("weight".equals(fieldName)) {
                    jsonParser.nextToken();
                    weight = jsonParser.getDoubleValue();
                }
                if ("thigh".equals(fieldName)) {
                    jsonParser.nextToken();
                    thigh = jsonParser.getDoubleValue();
                }
                if ("biceps".equals(fieldName)) {
                    jsonParser.nextToken();
                    biceps = jsonParser.getDoubleValue();
                }
                if ("adipose".equals(fieldName)) {
                    jsonParser.nextToken();
                    adipose = jsonParser.getDoubleValue();
                }
                if ("age".equals(fieldName)) {
                    jsonParser.nextToken();
                    age = jsonParser.getIntValue();
                }
                if ("bmi".equals(fieldName)) {
                    jsonParser.nextToken();
                    bmi = jsonParser.getDoubleValue();
                }
                if ("gender".equals(fieldName)) {
                    jsonParser.nextToken();
                    gender = jsonParser.getIntValue();
                }
                if ("diastolic".equals(fieldName)) {
                    jsonParser.nextToken();
                    diastolic = jsonParser.getDoubleValue();
                }
                if ("systolic".equals(fieldName)) {
                    jsonParser.nextToken();
                    systolic = jsonParser.getDoubleValue();
                }
                if ("heartrate".equals(fieldName)) {
                    jsonParser.nextToken();
                    heartRate = jsonParser.getIntValue();
                }
                if ("so2".equals(fieldName)) {
                    jsonParser.nextToken();
                    so2 = jsonParser.getDoubleValue();
                }
                if ("provider".equals(fieldName)) {
                    jsonParser.nextToken();
                    provider = jsonParser.getText();
                }
                if ("providerid".equals(fieldName)) {
                    jsonParser.nextToken();
                    providerId = jsonParser.getLongValue();
                }
                if ("providerdate".equals(fieldName)) {
                    jsonParser.nextToken();
                    providerDate = jsonParser.getLongValue();
                }
                if ("workoutversion".equals(fieldName)) {
                    jsonParser.nextToken();
                    workoutVersion = jsonParser.getLongValue();
                }
                if ("deleted".equals(fieldName)) {
                    jsonParser.nextToken();
                    deleted = jsonParser.getBooleanValue();
                }
                if ("appversioncode".equals(fieldName)) {
                    jsonParser.nextToken();
                    appVersionCode = jsonParser.getIntValue();
                }
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Stores a body-fat fraction in adipose from base-10 logarithms of girth and height, each
     * scaled by 100: gender 0 uses waist minus neck, and gender 1 uses waist plus hip minus neck.
     * Example for gender 0 with waist 0.9, neck 0.4 and height 1.8: (log10(50) × 86.01 −
     * log10(180) × 70.041 + 30.3) × 0.01 ≈ (146.13 − 157.96 + 30.3) × 0.01 ≈ 0.185.
     */
    public final void calculateBodyFat() {
        if (gender == 0 && waist > 0 && neck > 0 && height > 0) {
            double bodyFat = (Math.log10((waist - neck) * 100.0D) * 86.01
                    - Math.log10(height * 100.0D) * 70.041 + 30.3) * 0.01;
            // A neck at least as large as the waist makes log10 return NaN or negative infinity,
            // which fails this check, so adipose keeps its old value instead of being reset.
            if (bodyFat > 0 && bodyFat <= 1) {
                adipose = bodyFat;
            }
        } else if (gender == 1 && waist > 0 && neck > 0 && height > 0 && hip > 0) {
            double bodyFat = (Math.log10((waist + hip - neck) * 100.0D) * 163.205
                    - Math.log10(height * 100.0D) * 97.684 - 104.912) * 0.01;
            if (bodyFat > 0 && bodyFat <= 1) {
                adipose = bodyFat;
            }
        }

    }

    /**
     * Divides weight by height squared; for example, weight 80 and height 1.8 give 80 / 3.24 ≈
     * 24.69. Unlike calculateBodyFat, it overwrites bmi with -1 when either input is missing.
     */
    public final void calculateBmi() {

        if (weight > 0 && height > 0) {
            bmi = weight / Math.pow(height, 2);
        } else {
            bmi = -1;
        }
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written to the Parcel, so there are no special contents to flag.
        return 0;
    }

    @Override
    public final String toString() {
        // Semicolon-separated values from id through providerDate in field order; dirty,
        // workoutVersion, deleted and appVersionCode are left out.
        return "" + id + ";" + date + ";" + category + ";" + waist +
                ";" + neck + ";" + hip + ";" + height + ";" + weight +
                ";" + thigh + ";" + biceps + ";" + adipose + ";" + age + ";" + bmi +
                ";" + gender + ";" + diastolic + ";" + systolic + ";" + heartRate +
                ";" + so2 + ";" + provider + ";" + providerId + ";" + providerDate;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Parcel values carry no names, so this order must match the reads in
        // BodyMeasurement(Parcel) exactly; a field added to one side only shifts every later
        // value.
        parcel.writeLong(id);
        parcel.writeDouble(waist);
        parcel.writeDouble(neck);
        parcel.writeDouble(hip);
        parcel.writeDouble(height);
        parcel.writeDouble(weight);
        parcel.writeDouble(adipose);
        parcel.writeLong(date);
        parcel.writeInt(gender);
        parcel.writeInt(age);
        parcel.writeDouble(bmi);
        parcel.writeLong(workoutVersion);
        parcel.writeByte(deleted ? (byte) 1 : (byte) 0);
        parcel.writeInt(appVersionCode);
    }

    public BodyMeasurement() {
        deleted = false;
        appVersionCode = -1;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances. SOCREATE implements the raw
     * Creator type, so its createFromParcel returns Object.
     */
    public static final Parcelable.Creator<BodyMeasurement> CREATOR = new BodyMeasurement.SOCREATE();

    /**
     * Reads the fourteen parcelled fields in writeToParcel's order. category, thigh, biceps,
     * diastolic, systolic, heartRate, so2 and the provider fields keep their initialisers, and
     * dirty stays false.
     */
    public BodyMeasurement(Parcel parcel) {
        deleted = false;
        appVersionCode = -1;
        id = parcel.readLong();
        waist = parcel.readDouble();
        neck = parcel.readDouble();
        hip = parcel.readDouble();
        height = parcel.readDouble();
        weight = parcel.readDouble();
        adipose = parcel.readDouble();
        date = parcel.readLong();

        gender = parcel.readInt();
        age = parcel.readInt();
        bmi = parcel.readDouble();
        workoutVersion = parcel.readLong();
        // Any non-zero byte reads as true.
        deleted = parcel.readByte() != 0 ? true : false;
        appVersionCode = parcel.readInt();
    }

    static final class SOCREATE implements Parcelable.Creator {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new BodyMeasurement(parcel);
        }

        @Override
        public final Object[] newArray(int num) {
            // Called when Android unparcels an array; the slots start as null.
            return new BodyMeasurement[num];
        }
    }
}
