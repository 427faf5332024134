/*
 * Streaming parser for the measure response. It walks an android.util.JsonReader into ZalreTec,
 * Body, a list of Measuregrp and a list of Measure, skipping unknown keys, and leaves -1 or null
 * for missing ones. readMeasure and readMeasuregrps share per-group scratch fields. Each group
 * resets them first, its measures fill in weight and fat, and after the group object closes the
 * callback gets the converted values. The callback therefore fires while parsing is still running,
 * before readZalreTec returns.
 */
package com.mivatec.utils.social.withings.api;

import android.util.JsonReader;

import com.mivatec.utils.social.withings.api.model.Body;
import com.mivatec.utils.social.withings.api.model.ZalreTec;
import com.mivatec.utils.social.withings.api.model.Measure;
import com.mivatec.utils.social.withings.api.model.Measuregrp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WithingsRequestParser {

    private WithingParserCallback mWithingParsercallback;
    
    private boolean mMakeObjects;

    /**
     * Scratch values for the group being parsed, where -1 means "not seen yet". mUpdatetime and
     * mMore are set from the body, while the others are reset for each group.
     */
    private double mWeight;
    private double mAdipose;
    private long mUpdatetime;
    private int mMore;
    private long mProviderid;
    private long mProviderdate;
    private int mCategory;    

    /**
     * Called once per group that has a positive weight or fat value. The provider argument is
     * always "withings" from this parser.
     */
    public interface WithingParserCallback {
        void onNewMeasure(int category, double weight, double adipose, String provider, long providerID, long providerDate);
    }

    /**
     * A null callback is allowed. No group is then reported and only the object tree is returned.
     */
    public WithingsRequestParser(WithingParserCallback callback) {
        mWithingParsercallback = callback;
        
        if (mWithingParsercallback == null) {
            mMakeObjects = true;
        }
    }

    /**
     * The reader must be positioned before the top-level object, and keys may come in any order. A
     * missing "status" gives -1 and a missing "body" gives null.
     */
    public ZalreTec readZalreTec(JsonReader reader) throws IOException {
        long status = -1;
        Body body = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("status")) {
                status = reader.nextLong();
            } else if (name.equals("body")) {
                body = readBody(reader);
            }else {
                reader.skipValue();
            }
        }

        reader.endObject();

        ZalreTec zalreTec = new ZalreTec(status, body);

        return zalreTec;
    }

    /**
     * mUpdatetime is reset to -1 so that a body without "updatetime" does not report a value from
     * an earlier parse.
     */
    public Body readBody(JsonReader reader) throws IOException {

        long updatetime = -1;
        int more = -1;
        List<Measuregrp> measuregrpList = null;
        
        mUpdatetime = -1;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("updatetime")) {
                updatetime = reader.nextLong();
                mUpdatetime = updatetime;
            } else if (name.equals("more")) {
                more = (int) reader.nextInt();
                mMore = more;
            } else if (name.equals("measuregrps")) {
                // A missing "measuregrps" key leaves the list null, while an empty JSON array
                // gives an empty list.
                measuregrpList = readMeasuregrpArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        Body results = new Body(updatetime, more, measuregrpList);

        return results;
    }

    public List<Measuregrp> readMeasuregrpArray(JsonReader reader) throws IOException {
        List<Measuregrp> measuregrpList = new ArrayList<Measuregrp>();

        reader.beginArray();
        while (reader.hasNext()) {
            measuregrpList.add(readMeasuregrps(reader));
        }
        reader.endArray();
        return measuregrpList;
    }

    /**
     * The shared fields must be reset before reading the measures. Without this, a group with no
     * weight would re-report the previous group's weight.
     */
    public Measuregrp readMeasuregrps(JsonReader reader) throws IOException {
        long grpid = -1;
        int attrib = -1;
        long date = -1;
        int category = -1;
        List<Measure> measures = null;
        
        mProviderid = -1;
        mCategory = -1;
        mProviderdate = -1;
        mWeight = -1.0;
        mAdipose = -1.0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("grpid")) {
                grpid = reader.nextLong();
                mProviderid = grpid;
            } else if (name.equals("attrib")) {
                attrib = reader.nextInt();
            } else if (name.equals("date")) {
                date = reader.nextLong();
                mProviderdate = date;
            } else if (name.equals("category")) {
                category = reader.nextInt();
                mCategory = category;
            } else if (name.equals("measures")) {
                measures = readMeasureArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Report the group only if its measures contained a weight or fat ratio
        if (mWithingParsercallback != null) {
            // A group with only weight passes adipose as -1.0. For example, weight 72.5 with no
            // fat measure calls onNewMeasure(category, 72.5, -1.0, ...).
            if (mWeight > 0.0 || mAdipose > 0) {
                mWithingParsercallback.onNewMeasure(mCategory, mWeight, mAdipose, "withings", mProviderid, mProviderdate);
            }
        }
        
        // The object is built from the locals whether or not the callback fired.
        Measuregrp measuregrp = new Measuregrp(grpid, attrib, date, category, measures);
        return measuregrp;
    }

    public List<Measure> readMeasureArray(JsonReader reader) throws IOException {
        List<Measure> measureList = new ArrayList<Measure>();

        reader.beginArray();
        while (reader.hasNext()) {
            measureList.add(readMeasure(reader));
        }
        reader.endArray();
        return measureList;
    }

    /**
     * Missing fields stay -1, so a measure without "type" changes neither weight nor fat.
     */
    public Measure readMeasure(JsonReader reader) throws IOException {
        int value = -1;
        int type = -1;
        int unit = -1;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("value")) {
                value = reader.nextInt();
            } else if (name.equals("type")) {
                type = reader.nextInt();
            } else if (name.equals("unit")) {
                unit = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Type 1 is weight, type 6 is fat ratio in percent; value is scaled by 10^unit
        if (type == 1) {
        	// For example, value 72500 with unit -3 gives 72.5. If a group has two type-1
        	// measures, the last one wins.
        	mWeight = value * Math.pow(10.0, unit);
        } else  if (type == 6) {
        	// Value 215 with unit -1 gives 21.5 percent, and dividing by 100.0 stores 0.215 as a
        	// fraction.
        	mAdipose = value * Math.pow(10.0, unit) / 100.0;
        }

        Measure measure = new Measure(value, type, unit);

        return measure;
    }
}
