/*
 * Parses a JSON response into a ZalreTec object by streaming through an android.util.JsonReader.
 * readZalreTec reads the top object and hands the "body" value to readBody, which passes
 * "measuregrps" to readMeasuregrpArray; each group's "measures" goes through readMeasureArray to
 * readMeasure. Every reader consumes exactly one JSON value and leaves the reader just after it,
 * so the caller's loop can go on with the next name. Keys may come in any order, unknown keys are
 * skipped, and a missing key leaves -1 or a null list.
 */
package com.mivatec.services.export.util;

import android.util.JsonReader;

import com.mivatec.utils.social.withings.api.model.Body;
import com.mivatec.utils.social.withings.api.model.ZalreTec;
import com.mivatec.utils.social.withings.api.model.Measure;
import com.mivatec.utils.social.withings.api.model.Measuregrp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NokiaRequestParser {


    /**
     * The reader must sit at the start of the top-level object; a response without "body" yields
     * ZalreTec(status, null).
     */
    public ZalreTec readZalreTec(JsonReader reader) throws IOException {
        long status = -1;
        Body body = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "status":
                    status = reader.nextLong();
                    break;
                case "body":
                    body = readBody(reader);
                    break;
                // skipValue consumes a whole unknown value, nested objects included, keeping the
                // reader aligned on the next name.
                default:
                    reader.skipValue();
            }
        }
        // endObject consumes the closing brace, leaving the reader positioned after this object
        // for the caller.
        reader.endObject();
        return new ZalreTec(status, body);
    }


    private Body readBody(JsonReader reader) throws IOException {
        long updatetime = -1;
        int more = -1;
        List<Measuregrp> measuregrps = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "updatetime":
                    updatetime = reader.nextLong();
                    break;
                case "more":
                    // nextInt throws NumberFormatException when the number has a fraction or does
                    // not fit an int, which ends the whole parse.
                    more = reader.nextInt();
                    break;
                case "measuregrps":
                    measuregrps = readMeasuregrpArray(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return new Body(updatetime, more, measuregrps);

    }

    /**
     * An empty JSON array gives an empty list, unlike an absent "measuregrps" key, which leaves
     * the caller's list null.
     */
    private List<Measuregrp> readMeasuregrpArray(JsonReader reader) throws IOException {
        List<Measuregrp> measuregrp = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            measuregrp.add(readMeasuregrps(reader));
        }
        reader.endArray();
        return measuregrp;
    }

    /**
     * Group fields that are absent keep -1; measures stays null unless the "measures" key appears.
     */
    private Measuregrp readMeasuregrps(JsonReader reader) throws IOException {
        long grpid = -1;
        int attrib = -1;
        long date = -1;
        int category = -1;
        List<Measure> measures = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "grpid":
                    grpid = reader.nextLong();
                    break;
                case "attrib":
                    attrib = reader.nextInt();
                    break;
                case "date":
                    date = reader.nextLong();
                    break;
                case "category":
                    category = reader.nextInt();
                    break;
                case "measures":
                    measures = readMeasureArray(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return new Measuregrp(grpid, attrib, date, category, measures);
    }

    private List<Measure> readMeasureArray(JsonReader reader) throws IOException {
        List<Measure> measures = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            measures.add(readMeasure(reader));
        }
        reader.endArray();
        return measures;
    }

    /**
     * Example: {"value":725,"type":1,"unit":-1} gives Measure(725, 1, -1), the same result as if
     * "unit" were absent, since -1 is also the default.
     */
    private Measure readMeasure(JsonReader reader) throws IOException {

        int value = -1;
        int type = -1;
        int unit = -1;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "value":
                    // value is read as an int, so a decimal number here throws rather than being
                    // truncated.
                    value = reader.nextInt();
                    break;
                case "type":
                    type = reader.nextInt();
                    break;
                case "unit":
                    unit = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return new Measure(value, type, unit);
    }
}
