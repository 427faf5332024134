/*
 * Converts TCX XML into recorded workouts. parse wraps the input in a progress-reporting stream
 * and walks it with a pull parser; at each Activity start tag it creates an ActivityRecorder, sets
 * its sport and calls parseLap. parseLap consumes events up to that Activity's end tag. It drives
 * the recorder's start, pause, resume and stop from lap and trackpoint times, feeds it points,
 * heart rates and energy, and then completes the summary. lastTimestamp, lapState and
 * totalDistance are the state the two methods share. Any exception ends the whole import, and
 * parse then deletes the activity still being read.
 */
package app.gpx;

import android.content.ContentUris;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Xml;

import app.prefs2.DateUtils2;
import app.workout.model.WorkoutSummary;
import app.workout2.ProgressInputStream;

import com.jalsarix.db.MatDbProvider;

import enums.EnumCodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads TCX activities into ActivityRecorder instances and collects them in arrayList. Timestamp
 * and lap state are fields, so they carry over between activities read by the same instance.
 * Distance is reset when each activity starts.
 */
public final class TcxParser {
    /**
     * Recorders are added only at an Activity end tag, in document order. The cleanup in parse
     * uses membership here to tell a finished activity from the one being read.
     */
    public final ArrayList<ActivityRecorder> arrayList = new ArrayList<>();
    public final Context context;
    /**
     * Set only by the constructor and passed to every ActivityRecorder this instance creates.
     */
    public int parsedPreference;
    /**
     * Latest time read, from a Lap StartTime or a Trackpoint Time. It is the time given to start,
     * pause, resume and stop, and to every added point and heart rate. While it is 0 no time has
     * been read, and the first Trackpoint Time then starts the recorder.
     */
    public long lastTimestamp;
    /**
     * Raw code that is always read through EnumCodes.ordinal. The code writes 2 after a start or
     * resume, 3 when a lap holds a second Track, and 1 after the stop at an Activity end.
     */
    public int lapState = 1;
    /**
     * Sum of the lap-level DistanceMeters values of the current activity.
     */
    public double totalDistance;

    /**
     * Reads a stored index (default 5) under a key taken from resources, picks that entry of a
     * string-array resource and parses it as an int. An index at or past the array's end leaves
     * the field 0 without throwing. A negative index or a non-numeric entry throws, and the catch
     * below handles it.
     */
    public TcxParser(Context context) {
        this.context = context;
        try {
            String key = context.getResources().getString(2131952811);
            int index = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 5);
            String[] stringArray = context.getResources().getStringArray(2130903061);
            if (index < stringArray.length) {
                parsedPreference = Integer.parseInt(stringArray[index]);
            }
        } catch (Exception e) {
            // the preference stays 0 when it can't be read
        }
    }

    /**
     * length is handed to ProgressInputStream together with the listener, so progress is reported
     * while the pull parser reads. A null stream only reports progress 0. A successful parse
     * returns without reporting 0.
     */
    public final void parse(ProgressInputStream.ProgressListener progressListener, InputStream inputStream, long length) {
        Context context = this.context;
        if (inputStream != null) {
            ActivityRecorder activityRecorder = null;
            // try-with-resources closes the wrapping stream on both the normal return and an
            // exception, before the cleanup below runs.
            try (ProgressInputStream progressInputStream = new ProgressInputStream(inputStream, length)) {
                progressInputStream.listener = progressListener;
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(progressInputStream, null);
                int eventType = xmlPullParser.getEventType();
                // Event codes are the XmlPullParser constants: 1 is END_DOCUMENT, 2 START_TAG and
                // 3 END_TAG.
                while (eventType != 1) {
                    if (eventType != 2) {
                        if (eventType == 3) {
                            xmlPullParser.getName();
                        }
                    } else if (xmlPullParser.getName().equalsIgnoreCase("Activity")) {
                        // The Activity tag matches regardless of case, while parseLap compares tag
                        // names exactly.
                        activityRecorder = new ActivityRecorder(context.getApplicationContext(), parsedPreference);
                        // A missing Sport attribute gives null, which matches neither string and
                        // so gets code 22, as any other sport name does.
                        String attributeValue = xmlPullParser.getAttributeValue(null, "Sport");
                        if ("Running".equals(attributeValue)) {
                            activityRecorder.getStats().sport = 0;
                        } else if ("Biking".equals(attributeValue)) {
                            activityRecorder.getStats().sport = 1;
                        } else {
                            activityRecorder.getStats().sport = 22;
                        }
                        this.totalDistance = 0.0d;
                        // parseLap consumes events through this Activity's end tag, so the next()
                        // below continues after it and can reach a later Activity.
                        parseLap(xmlPullParser, activityRecorder);
                    }
                    eventType = xmlPullParser.next();
                }
                return;
            } catch (Exception e) {
                // a failed import falls through to the cleanup below
            }
            // Only the last recorder created is removed, if it is not yet in arrayList. Activities
            // already finished stay in arrayList.
            progressListener.onProgress(0);
            // a failed import removes the activity it has already created
            if (activityRecorder != null && !this.arrayList.contains(activityRecorder)) {
                // The row is addressed by appending the summary id to the provider's content URI,
                // with an empty selection; ids below 0 are skipped.
                try {
                    if (activityRecorder.getStats() != null) {
                        long id = activityRecorder.getStats().id;
                        if (id >= 0) {
                            context.getContentResolver()
                                    .delete(ContentUris.appendId(MatDbProvider.CONTENT_URI.buildUpon(), id).build(), "", null);
                        }
                    }
                } catch (Exception e) {
                    // An error during this deletion is only printed, and parse still returns
                    // normally.
                    e.printStackTrace();
                }
            }
            return;
        }
        progressListener.onProgress(0);
    }

    /**
     * Called right after an Activity start tag. It loops until the matching Activity end tag,
     * handles each Lap and ignores other elements between laps. If the document ends first, the
     * loop stops at END_DOCUMENT and the recorder is never summarised or added. Malformed XML
     * throws, and parseDouble or parseInt throw NumberFormatException on non-numeric text; either
     * way the exception reaches the catch in parse.
     */
    public final void parseLap(XmlPullParser xmlPullParser, ActivityRecorder activityRecorder) throws IOException, XmlPullParserException {
        for (int next = xmlPullParser.next(); next != 1; next = xmlPullParser.next()) {
            if (next == 2) {
                if ("Lap".equals(xmlPullParser.getName())) {
                    String attributeValue = xmlPullParser.getAttributeValue(null, "StartTime");
                    try {
                        // If StartTime can't be parsed, the exception is swallowed and
                        // lastTimestamp keeps its earlier value, which may come from a previous
                        // lap or activity.
                        this.lastTimestamp = DateUtils2.parseXmlDateTime(attributeValue);
                    } catch (Exception unused) {
                    }
                    // For state 0 the recorder starts, but only once a start time is known. For
                    // state 2 (paused) it resumes at the lap start.
                    int lapStateInt2 = EnumCodes.ordinal(this.lapState);
                    if (lapStateInt2 != 0) {
                        if (lapStateInt2 == 2) {
                            activityRecorder.resume(this.lastTimestamp);
                            this.lapState = 2;
                        }
                    } else {
                        // When no time is known the start is skipped here. lapState still moves to
                        // 2, and a Trackpoint Time read while lastTimestamp is 0 starts the
                        // recorder.
                        if (this.lastTimestamp > 0) {
                            activityRecorder.start(this.lastTimestamp);
                        }
                        this.lapState = 2;
                    }
                    // Reset for every Lap, so only a second Track within the same lap takes the
                    // pause branch below.
                    boolean hadTrack = false;
                    // Reads the lap's children until the Lap end tag. Track content is consumed by
                    // its own inner loops, so a DistanceMeters inside a Trackpoint never reaches
                    // this switch.
                    for (int lapEvent = xmlPullParser.next(); lapEvent != 1; lapEvent = xmlPullParser.next()) {
                        if (lapEvent == 2) {
                            String name = xmlPullParser.getName();
                            switch (name) {
                                case "DistanceMeters":
                                    String nextText = xmlPullParser.nextText();
                                    // Lap distances from every lap of this activity build up here.
                                    // It is used later only when the summary has no distance.
                                    this.totalDistance = Double.parseDouble(nextText) + this.totalDistance;
                                    break;

                                case "Calories":
                                    // kilocalories are kept as joules
                                    double calories = Double.parseDouble(xmlPullParser.nextText());
                                    // For example, 250 kcal gives 250 × 4.1868 × 1000 = 1,046,700.
                                    // The first Calories value replaces null, and each later lap's
                                    // value is added to the total already pending.
                                    Integer energy = activityRecorder.pendingValue;
                                    if (energy == null) {
                                        activityRecorder.pendingValue = (int) Math.round((calories * 4.1868d) * 1000.0d);
                                    } else {
                                        activityRecorder.pendingValue = energy + ((int) Math.round((calories * 4.1868d) * 1000.0d));
                                    }
                                    break;

                                case "Track":
                                    // A later Track in the same lap pauses the recorder at the
                                    // latest time read so far. That is usually the last point of
                                    // the previous track, or the lap start if that track had no
                                    // Time.
                                    if (hadTrack) {
                                        this.lapState = 3;
                                        activityRecorder.pause(this.lastTimestamp);
                                    }
                                    // Walks the Track's children until its end tag. Only
                                    // Trackpoint start tags are handled, each with its own loop.
                                    for (int trackEvent = xmlPullParser.next(); trackEvent != 1; trackEvent = xmlPullParser.next()) {
                                        if (trackEvent == 2) {
                                            if ("Trackpoint".equals(xmlPullParser.getName())) {
                                                int pointEvent = xmlPullParser.next();
                                                // Each Trackpoint starts from these defaults, so no
                                                // value carries over from the previous point.
                                                // Missing coordinates or altitude are passed as 0.
                                                Double speed = null;
                                                Double distance = null;
                                                Integer heartRate = null;
                                                boolean hasLatitude = false;
                                                boolean hasLongitude = false;
                                                double latitude = 0.0d;
                                                double longitude = 0.0d;
                                                double altitude = 0.0d;
                                                boolean hasTime = false;
                                                // The loop ends at this Trackpoint's end tag; child
                                                // elements not listed in the switch are skipped.
                                                for (; pointEvent != 1; pointEvent = xmlPullParser.next()) {
                                                    String pointName = xmlPullParser.getName();
                                                    if (pointEvent == 2) {
                                                        switch (pointName) {
                                                            case "DistanceMeters":
                                                                distance = Double.parseDouble(xmlPullParser.nextText());
                                                                break;
                                                            case "LongitudeDegrees":
                                                                longitude = Double.parseDouble(xmlPullParser.nextText());
                                                                hasLongitude = true;
                                                                break;
                                                            case "AltitudeMeters":
                                                                altitude = Double.parseDouble(xmlPullParser.nextText());
                                                                break;
                                                            case "TPX": {
                                                                int tpxEvent = xmlPullParser.next();
                                                                // speed is cleared when a TPX element starts and is
                                                                // set only from a Speed child; the loop stops at the
                                                                // TPX end tag.
                                                                speed = null;
                                                                for (; tpxEvent != 1; tpxEvent = xmlPullParser.next()) {
                                                                    String tpxName = xmlPullParser.getName();
                                                                    if (tpxEvent == 2) {
                                                                        if ("Speed".equals(tpxName)) {
                                                                            speed = Double.parseDouble(xmlPullParser.nextText());
                                                                        }
                                                                    } else if (tpxEvent == 3 && "TPX".equals(tpxName)) {
                                                                        break;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case "Time": {
                                                                String timeText = xmlPullParser.nextText();
                                                                // Starts the recorder at this point's time when no
                                                                // usable time has been read yet in this instance's
                                                                // life, for example when the lap had no parseable
                                                                // StartTime.
                                                                if (this.lastTimestamp == 0) {
                                                                    activityRecorder.start(DateUtils2.parseXmlDateTime(timeText));
                                                                }
                                                                this.lastTimestamp = DateUtils2.parseXmlDateTime(timeText);
                                                                hasTime = true;
                                                                break;
                                                            }
                                                            case "HeartRateBpm": {
                                                                int nextHeart = xmlPullParser.next();
                                                                // A HeartRateBpm without a Value child leaves bpm at
                                                                // -1. It is still stored, so addRecord receives -1
                                                                // for that point.
                                                                int bpm = -1;
                                                                for (; nextHeart != 1; nextHeart = xmlPullParser.next()) {
                                                                    String heartName = xmlPullParser.getName();
                                                                    if (nextHeart == 2) {
                                                                        if ("Value".equals(heartName)) {
                                                                            bpm = Integer.parseInt(xmlPullParser.nextText());
                                                                        }
                                                                    } else if (nextHeart == 3 && "HeartRateBpm".equals(heartName)) {
                                                                        break;
                                                                    }
                                                                }
                                                                heartRate = bpm;
                                                                break;
                                                            }
                                                            case "LatitudeDegrees":
                                                                latitude = Double.parseDouble(xmlPullParser.nextText());
                                                                hasLatitude = true;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else if (pointEvent == 3 && "Trackpoint".equals(pointName)) {
                                                        // The recorder state is settled with this point's
                                                        // time before the point is stored. Here ordinal 0
                                                        // starts the recorder without the lastTimestamp > 0
                                                        // guard used at the lap start.
                                                        int lapStateInt3 = EnumCodes.ordinal(this.lapState);
                                                        if (lapStateInt3 != 0) {
                                                            if (lapStateInt3 == 2) {
                                                                activityRecorder.resume(this.lastTimestamp);
                                                                this.lapState = 2;
                                                            }
                                                        } else {
                                                            activityRecorder.start(this.lastTimestamp);
                                                            this.lapState = 2;
                                                        }
                                                        // A point without a Time element is dropped along
                                                        // with its heart rate. The last argument is true
                                                        // only when both latitude and longitude were
                                                        // present.
                                                        if (hasTime) {
                                                            activityRecorder.addPoint(latitude, longitude, altitude, this.lastTimestamp, speed, distance, hasLatitude && hasLongitude);
                                                        }
                                                        if (hasTime && heartRate != null) {
                                                            activityRecorder.addRecord(heartRate, this.lastTimestamp);
                                                        }
                                                        // Leaves the Trackpoint loop and returns to the
                                                        // Track loop for the next point.
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (trackEvent == 3 && "Track".equals(xmlPullParser.getName())) {
                                            break;
                                        }
                                    }
                                    // Set only after the whole track is read, so the current track
                                    // never pauses itself.
                                    hadTrack = true;
                                    break;

                                default:
                                    break;
                            }
                        } else if (lapEvent == 3 && "Lap".equals(xmlPullParser.getName())) {
                            EnumCodes.ordinal(this.lapState);
                            // The Lap end hands control back to the outer loop, which looks for
                            // the next Lap or the Activity end.
                            break;
                        }
                    }
                }
            } else if (next == 3 && "Activity".equals(xmlPullParser.getName())) {
                // stop is called only for ordinals 1 and 2. In any other state the recorder is
                // still summarised and added below.
                int lapStateInt = EnumCodes.ordinal(this.lapState);
                if (lapStateInt == 1 || lapStateInt == 2) {
                    this.lapState = 1;
                    activityRecorder.stop(this.lastTimestamp);
                }
                WorkoutSummary stats = activityRecorder.getStats();
                // a summary without a distance takes the summed lap distances
                if (stats.totDist == 0.0d) {
                    // The summed lap distance goes into the total, flat and segment distances, and
                    // climbing and descent are set to 0.
                    double total = this.totalDistance;
                    stats.totDist = total;
                    stats.totDistFlat = total;
                    stats.distSegments = total;
                    stats.distClimbing = 0.0d;
                    stats.distDescent = 0.0d;
                    stats.distFlat = total;
                    long duration = stats.segmentsDuration;
                    // evrV is filled only when it is still 0 and segmentsDuration is positive. For
                    // example, 5000 over 1,500,000 gives 5000 / 1500.0 = 3.33.
                    if (duration > 0 && stats.evrV == 0.0d) {
                        stats.evrV = total / (duration / 1000.0d);
                    }
                }
                // A positive gps count makes the workout type 0; otherwise it is type 1.
                if (activityRecorder.getStats().gps > 0) {
                    activityRecorder.getStats().type = 0;
                } else {
                    activityRecorder.getStats().type = 1;
                }
                // Being in arrayList is what spares this recorder from the failure cleanup in
                // parse. The return hands control back to the document loop there.
                this.arrayList.add(activityRecorder);
                return;
            }
        }
    }
}
