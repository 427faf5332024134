/*
 * Imports a GPX document into an ActivityRecorder by replaying its timed track points as start,
 * pause, resume, addPoint, addRecord and stop calls. parse wraps the stream in a
 * ProgressInputStream that reports reading progress, finds the gpx root, resets the shared state
 * and hands the pull parser to parseBody. parseBody walks metadata and trk elements with nested
 * loops on the same parser. Altitude and speed are smoothed with two ring buffers sized from
 * preferences in the constructor. The buffers, state, trackStart, metadata and currentTrack are
 * instance fields reused by every parse call, and the result is left in currentTrack.
 */
package app.gpx;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Xml;

import app.prefs2.DateUtils2;
import app.prefs2.DoubleRingBuffer;
import app.sensor.model.SampleBuffer;
import app.workout.model.TrackPoint;
import app.workout2.ProgressInputStream;

import com.mivatec.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import enums.EnumCodes;

import progress.ImportProgressListener;

public final class GpxParser {
    public Metadata metadata;
    /**
     * Passed to each ActivityRecorder; it stays 0 when the preference lookup fails or its index is
     * out of range.
     */
    public int pauseThreshold;
    public final Context context;
    /**
     * Result of the last parse; null when the stream was null, an exception occurred, or no gpx
     * element was found.
     */
    public ActivityRecorder currentTrack;
    /**
     * Ring of recent per-point speeds whose average becomes each point's speed.
     */
    public final SampleBuffer speedBuffer;
    /**
     * Despite its name, this buffer is filled with ele values; their average is the altitude given
     * to each point and is also used in the speed distance.
     */
    public final DoubleRingBuffer heartRateBuffer;
    // recording state: 1 = stopped, 2 = recording, 3 = paused
    public int state = 1;
    /**
     * Holds the timestamp of the most recently parsed time element, which the speed code treats as
     * milliseconds. Every recorder call uses it, and parse does not reset it.
     */
    public long trackStart;

    public GpxParser(Context context) {
        this.context = context;

        String key = context.getResources().getString(R.string.speedsampling_key);
        // Preference values 0 to 3 give 1, 4, 8 or 16 speed samples; the default 2 gives 8, and
        // any other value keeps 4.
        String sensorsamplesSize = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "2");

        int sampleCount = 4;
        if ("0".equalsIgnoreCase(sensorsamplesSize)) {
            sampleCount = 1;
        } else if ("1".equalsIgnoreCase(sensorsamplesSize)) {
            sampleCount = 4;
        } else if ("2".equalsIgnoreCase(sensorsamplesSize)) {
            sampleCount = 8;
        } else if ("3".equalsIgnoreCase(sensorsamplesSize)) {
            sampleCount = 16;
        }

        speedBuffer = new SampleBuffer(sampleCount);

        key = context.getResources().getString(R.string.gpxparseaverageheartrate_key);
        // The elevation buffer uses the same scheme: 0 to 3 give 1, 5, 10 or 20 slots, the default
        // 2 gives 10, and any other value keeps 1.
        sensorsamplesSize = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "2");
        int heartCount = 1;
        if ("0".equalsIgnoreCase(sensorsamplesSize)) {
            heartCount = 1;
        } else if ("1".equalsIgnoreCase(sensorsamplesSize)) {
            heartCount = 5;
        } else if ("2".equalsIgnoreCase(sensorsamplesSize)) {
            heartCount = 10;
        } else if ("3".equalsIgnoreCase(sensorsamplesSize)) {
            heartCount = 20;
        }

        heartRateBuffer = new DoubleRingBuffer(heartCount);

        // getInt throws ClassCastException if the preference was stored with another type, and a
        // negative index throws from the array access. Either exception is swallowed, leaving
        // pauseThreshold at 0.
        try {
            key = context.getResources().getString(R.string.gpxparsepauseduration_key);
            int idx = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 5);
            String[] values = context.getResources().getStringArray(R.array.duration_values);
            // The preference holds an index into duration_values, not the threshold itself. For
            // example, the default 5 needs at least six entries, otherwise the threshold stays 0.
            if (idx < values.length) {
                pauseThreshold = Integer.parseInt(values[idx]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Optional values from the metadata element. A null field means the element was missing or
     * empty, and only non-null fields are copied into the recorder's stats.
     */
    public static final class Metadata {
        public Integer minHr = null;
        public Integer maxHr = null;
        public Double meanHr = null;
        public Double minLat = null;
        public Double maxLat = null;
        public Double minLon = null;
        public Double maxLon = null;
        public Integer sport = null;
        public Integer fitness = null;
        public Integer weather = null;
        public Double temperature = null;
        public Integer energy = null;
    }
    public final void parse(ImportProgressListener listener, InputStream inputStream, long maxValue) {
        // Cleared first so that every failure path, and a document without a gpx element, leaves
        // null.
        currentTrack = null;
        if (inputStream != null) {
            try {
                ProgressInputStream pis = new ProgressInputStream(inputStream, maxValue);
                try {
                    ProgressInputStream pis2 = pis;
                    // The listener is attached before the parser starts reading the wrapped
                    // stream.
                    pis2.listener = listener;
                    XmlPullParser p = Xml.newPullParser();
                    // A null encoding lets the pull parser detect it from the document.
                    p.setInput(pis2, (String) null);
                    int eventType = p.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType != XmlPullParser.START_TAG) {
                            if (eventType == XmlPullParser.END_TAG) {
                                String tagName = p.getName();
                            }
                        } else if ("gpx".equals(p.getName())) {
                            // Buffers, state and metadata are reset so nothing from an earlier
                            // parse on this instance leaks into the new recorder.
                            heartRateBuffer.head = 0;
                            heartRateBuffer.full = false;
                            speedBuffer.head = 0;
                            speedBuffer.count = 0;
                            state = 1;
                            metadata = null;
                            currentTrack = new ActivityRecorder(context.getApplicationContext(), pauseThreshold);
                            // parseBody consumes events up to the closing gpx tag or the end of
                            // the document, and this loop then continues from there.
                            parseBody(p, currentTrack);
                        }
                        eventType = p.next();
                    }
                    pis.close();
                } catch (Throwable th) {
                    try {
                        pis.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } catch (Exception e) {
                listener.onProgress(0);
                currentTrack = null;
            }
        } else {
            // A null stream is reported the same way as a failed parse.
            listener.onProgress(0);
            currentTrack = null;
        }
    }

    /**
     * Walks the events after the gpx start tag with nested loops on one parser. Each inner loop
     * runs until its own closing tag and leaves eventType on it, so the loop around it resumes
     * with the next event. It returns at the closing gpx tag or at the end of the document.
     */
    public final void parseBody(XmlPullParser parser, ActivityRecorder track) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        // lat and lon persist between points, so a trkpt without a lat or lon attribute keeps the
        // previous point's value.
        double lat = 0, lon = 0, alt;
        // -1 marks a point without an hr element; any value of 0 or more is recorded.
        int hr = -1;
        // hasPoint says whether this segment already added a point, so its first point yields no
        // speed sample; hasTime says whether the current point had a usable time.
        boolean hasPoint = false, hasTime = false;
        String text, tag, attr;
        Metadata metadata;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
                switch (tag) {
                    case "metadata":
                        metadata = new Metadata();
                        // The loop starts on the metadata start tag itself, which matches no case;
                        // nextText leaves the parser on each child's end tag.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                tag = parser.getName();
                                switch (tag) {
                                    case "sport":
                                        // A non-numeric value throws NumberFormatException out of
                                        // parseBody, which parse turns into a failed import.
                                        if ((text = parser.nextText()) != null && !text.isEmpty()) metadata.sport = Integer.parseInt(text);
                                        break;
                                    case "fitness":
                                        if ((text = parser.nextText()) != null && !text.isEmpty()) metadata.fitness = Integer.parseInt(text);
                                        break;
                                    case "weather":
                                        if ((text = parser.nextText()) != null && !text.isEmpty()) metadata.weather = Integer.parseInt(text);
                                        break;
                                    case "temperature":
                                        if ((text = parser.nextText()) != null && !text.isEmpty()) metadata.temperature = Double.parseDouble(text);
                                        break;
                                    case "energy":
                                        if ((text = parser.nextText()) != null && !text.isEmpty()) metadata.energy = Integer.parseInt(text);
                                        break;
                                    case "minhr":
                                        if ((text = parser.nextText()) != null && !text.isEmpty()) metadata.minHr = Integer.parseInt(text);
                                        break;
                                    case "maxhr":
                                        if ((text = parser.nextText()) != null && !text.isEmpty()) metadata.maxHr = Integer.parseInt(text);
                                        break;
                                    case "meanhr":
                                        if ((text = parser.nextText()) != null && !text.isEmpty()) metadata.meanHr = Double.parseDouble(text);
                                        break;
                                    case "bounds":
                                        // bounds carries its values as attributes, so the parser
                                        // is not advanced here.
                                        if ((attr = parser.getAttributeValue(null, "minlat")) != null && !attr.isEmpty()) metadata.minLat = Double.parseDouble(attr);
                                        if ((attr = parser.getAttributeValue(null, "minlon")) != null && !attr.isEmpty()) metadata.minLon = Double.parseDouble(attr);
                                        if ((attr = parser.getAttributeValue(null, "maxlat")) != null && !attr.isEmpty()) metadata.maxLat = Double.parseDouble(attr);
                                        if ((attr = parser.getAttributeValue(null, "maxlon")) != null && !attr.isEmpty()) metadata.maxLon = Double.parseDouble(attr);
                                        break;
                                }
                            } else if (eventType == XmlPullParser.END_TAG && "metadata".equals(parser.getName())) {
                                // Leaves the metadata loop with eventType on the end tag rather
                                // than END_DOCUMENT, so the block is kept.
                                break;
                            }
                            eventType = parser.next();
                        }
                        // metadata without its closing tag is discarded
                        if (eventType == XmlPullParser.END_DOCUMENT) {
                            metadata = null;
                        }
                        // A later metadata element replaces an earlier one, and an unterminated
                        // one clears it.
                        this.metadata = metadata;
                        if (metadata != null && metadata.sport != null) {
                            // Only sport is applied as soon as it is read; the other fields wait
                            // for the closing gpx tag.
                            currentTrack.getStats().sport = this.metadata.sport;
                        }
                        break;
                    case "trk":
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                tag = parser.getName();
                                switch (tag) {
                                    case "name":
                                        text = parser.nextText();
                                        track.getStats().title = text;
                                        break;
                                    case "desc":
                                        text = parser.nextText();
                                        track.getStats().note = text;
                                        break;
                                    case "trkseg":
                                        // Each segment starts with empty buffers and cleared point
                                        // values, so elevation and speed averages never span two
                                        // segments.
                                        heartRateBuffer.head = 0;
                                        heartRateBuffer.full = false;
                                        speedBuffer.head = 0;
                                        speedBuffer.count = 0;
                                        eventType = parser.next();
                                        lat = 0;
                                        lon = 0;
                                        hr = -1;
                                        hasTime = false;
                                        hasPoint = false;
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            // buf aliases the elevation buffer's array and is read
                                            // again on every event.
                                            double[] buf = heartRateBuffer.buffer;
                                            if (eventType == XmlPullParser.START_TAG) {
                                                tag = parser.getName();
                                                switch (tag) {
                                                    case "trkpt":
                                                        if ((attr = parser.getAttributeValue(null, "lat")) != null && !attr.isEmpty()) lat = Double.parseDouble(attr);
                                                        if ((attr = parser.getAttributeValue(null, "lon")) != null && !attr.isEmpty()) lon = Double.parseDouble(attr);
                                                        // A point is only recorded at its end tag, after its
                                                        // children. hr and hasTime are cleared so a previous
                                                        // point's values do not carry over, while the
                                                        // elevation ring keeps its earlier ele values.
                                                        hr = -1;
                                                        hasTime = false;
                                                        break;
                                                    case "ele":
                                                        if ((text = parser.nextText()) != null && !text.isEmpty()) {
                                                            alt = Double.parseDouble(text);
                                                            // ring buffer of the recent elevations
                                                            if (heartRateBuffer.head == buf.length) heartRateBuffer.head = 0;
                                                            int slot = heartRateBuffer.head;
                                                            buf[slot] = alt;
                                                            heartRateBuffer.head = slot + 1;
                                                            if (heartRateBuffer.head == buf.length) heartRateBuffer.full = true;
                                                        }
                                                        break;
                                                    case "time":
                                                        text = parser.nextText();
                                                        if (text != null && !text.isEmpty()) {
                                                            // Overwritten for every point, so trackStart always
                                                            // holds the newest time read.
                                                            trackStart = DateUtils2.parseXmlDateTime(text);
                                                            hasTime = true;
                                                        }
                                                        break;
                                                    case "hr":
                                                        text = parser.nextText();
                                                        if (text != null && !text.isEmpty()) {
                                                            hr = Integer.parseInt(text);
                                                        }
                                                        break;
                                                }
                                            } else if (eventType == XmlPullParser.END_TAG) {
                                                tag = parser.getName();
                                                if ("trkseg".equals(tag)) {
                                                    // When the state's ordinal is 1, the recorder is
                                                    // paused at the last point's time and state is set
                                                    // to 3. In either case, break then ends the segment
                                                    // loop.
                                                    if (EnumCodes.ordinal(state) == 1) {
                                                        state = 3;
                                                        track.pause(trackStart);
                                                    }
                                                    break;
                                                }
                                                switch (tag) {
                                                    case "trkpt":
                                                        // Runs at every trkpt end, even without a time
                                                        // element, in which case trackStart still holds an
                                                        // earlier time. Ordinal 0 starts the recorder and
                                                        // ordinal 2 resumes it, both setting state 2;
                                                        // ordinal 1 changes nothing.
                                                        switch (EnumCodes.ordinal(state)) {
                                                            case 0:
                                                                state = 2;
                                                                track.start(trackStart);
                                                                break;
                                                            case 1:
                                                                break;
                                                            case 2:
                                                                state = 2;
                                                                track.resume(trackStart);
                                                                break;
                                                        }
                                                        // Only points with a time are added to the recorder.
                                                        if (hasTime) {
                                                            int n = track.laps.size();
                                                            double[] sampleArray = speedBuffer.samples;
                                                            // A speed sample needs a previous point from this
                                                            // segment; the last entry of track.laps serves as
                                                            // that point.
                                                            if (n > 0 && hasPoint) {
                                                                ArrayList<TrackPoint> laps = track.laps;
                                                                TrackPoint prev = laps.get(laps.size() - 1);
                                                                long dt = trackStart - prev.gpsTime;
                                                                // Gaps of 700 ms or less add no sample, so the
                                                                // average keeps its earlier samples. For example, a
                                                                // point at 12000 after one at 10000 gives dt 2000
                                                                // and is sampled.
                                                                if (dt > 700L) {
                                                                    double altSum = 0;
                                                                    int cnt = heartRateBuffer.full ? buf.length : heartRateBuffer.head;
                                                                    for (int idx = 0; idx < cnt; idx++) {
                                                                        altSum += buf[idx];
                                                                    }
                                                                    double altAvg = cnt == 0 ? 0 : altSum / cnt;
                                                                    double prevLat = prev.latitude;
                                                                    double prevLon = prev.longitude;
                                                                    double prevAlt = prev.altitude;
                                                                    // The distance combines the horizontal haversine
                                                                    // distance with the altitude change from the
                                                                    // previous point's stored average. Horizontal 30 and
                                                                    // vertical 4 give sqrt(900 + 16) ≈ 30.27, which over
                                                                    // dt 2000 (2.0 s) is a speed of about 15.13 per
                                                                    // second.
                                                                    double hMeters = TrackPoint.haversineDistance(lat, lon, prevLat, prevLon);
                                                                    double aMeters = Math.pow(prevAlt - altAvg, 2);
                                                                    double distance = Math.sqrt(Math.pow(hMeters, 2.0) + aMeters);
                                                                    double seconds = (trackStart - prev.gpsTime) / 1000.0;
                                                                    double speed = seconds == 0.0 ? 0 : distance / seconds;
                                                                    // Each sample is written first and head then
                                                                    // advances. Head wraps to 0 at the array length and
                                                                    // count saturates there, so with 8 slots, 10 samples
                                                                    // leave head 2 and count 8.
                                                                    int head = speedBuffer.head;
                                                                    sampleArray[head] = speed;
                                                                    speedBuffer.head = head + 1;
                                                                    if (speedBuffer.head >= sampleArray.length) speedBuffer.head = 0;
                                                                    speedBuffer.count++;
                                                                    if (speedBuffer.count >= sampleArray.length) speedBuffer.count = sampleArray.length;
                                                                }
                                                            }
                                                            // The point's altitude is the current elevation
                                                            // average; with no ele read yet in this segment it
                                                            // is 0.
                                                            double altSum = 0;
                                                            int cnt = heartRateBuffer.full ? buf.length : heartRateBuffer.head;
                                                            for (int idx = 0; idx < cnt; idx++) {
                                                                altSum += buf[idx];
                                                            }
                                                            double altAvg = cnt == 0 ? 0 : altSum / cnt;
                                                            double speedSum = 0;
                                                            // While count is below the length, the samples sit
                                                            // in slots 0 to count-1; once it saturates, the loop
                                                            // covers the whole array, so the result is the mean
                                                            // of the retained samples.
                                                            for (int idx = 0; idx < speedBuffer.count; idx++) {
                                                                speedSum += sampleArray[idx];
                                                            }
                                                            double speed = speedSum / speedBuffer.count;
                                                            track.addPoint(lat, lon, altAvg, trackStart, speed, null, true);
                                                            hasPoint = true;
                                                        }
                                                        // Heart rate is recorded only for a timed point with
                                                        // an hr element.
                                                        if (hasTime && hr >= 0) {
                                                            track.addRecord(hr, trackStart);
                                                        }
                                                        break;
                                                }
                                            }
                                            eventType = parser.next();
                                        }
                                        break;
                                }
                            } else if (eventType == XmlPullParser.END_TAG && "trk".equals(parser.getName())) {
                                // At the end of a track, ordinals 1 and 2 stop the recorder and
                                // reset state to 1, and ordinal 0 leaves it untouched. break then
                                // ends the trk loop.
                                switch (EnumCodes.ordinal(state)) {
                                    case 2:
                                    case 1:
                                        state = 1;
                                        track.stop(trackStart);
                                        break;
                                }
                                break;
                            }
                            eventType = parser.next();
                        }
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && "gpx".equals(parser.getName())) {
                // At the closing gpx tag, each non-null metadata field is copied into the
                // recorder's stats. temperature also sets hasTemperature, meanHr goes to evrHr,
                // and break returns to parse.
                metadata = this.metadata;
                if (metadata != null) {
                    if (metadata.fitness != null) {
                        currentTrack.getStats().fitness = this.metadata.fitness;
                    }
                    if (this.metadata.weather != null) {
                        currentTrack.getStats().weather = this.metadata.weather;
                    }
                    if (this.metadata.temperature != null) {
                        currentTrack.getStats().temperature = this.metadata.temperature;
                        currentTrack.getStats().hasTemperature = true;
                    }
                    if (this.metadata.energy != null) {
                        currentTrack.getStats().setEnergy(this.metadata.energy);
                    }
                    if (this.metadata.minHr != null) {
                        currentTrack.getStats().minHr = this.metadata.minHr;
                    }
                    if (this.metadata.maxHr != null) {
                        currentTrack.getStats().maxHr = this.metadata.maxHr;
                    }
                    if (this.metadata.meanHr != null) {
                        currentTrack.getStats().evrHr = this.metadata.meanHr;
                    }
                    if (this.metadata.minLat != null) {
                        currentTrack.getStats().minLat = this.metadata.minLat;
                    }
                    if (this.metadata.maxLat != null) {
                        currentTrack.getStats().maxLat = this.metadata.maxLat;
                    }
                    if (this.metadata.minLon != null) {
                        currentTrack.getStats().minLon = this.metadata.minLon;
                    }
                    if (this.metadata.maxLon != null) {
                        currentTrack.getStats().maxLon = this.metadata.maxLon;
                    }
                }
                break;
            }
            // Elements other than metadata and trk are stepped over event by event.
            eventType = parser.next();
        }
    }
}
