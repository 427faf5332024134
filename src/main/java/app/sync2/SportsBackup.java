package app.sync2;

import app.backup.CloudSync;
import app.broadcast.SharedHelpers;
import app.drive.DriveBackupStorage;
import app.drive.FileErrorLogger;
import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;
import app.prefs2.TimeSource;
import app.util.StringUtils2;
import app.workout.model.UserSettings;
import app.workout2.SportType;
import app.workout2.SportTypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.JsonParseException;

/**
 * Backs up per-sport speed thresholds and heart-rate settings as one JSON volume. Its manifest
 * holds a single entry whose version is the stored "backup_sports_date".
 */
public final class SportsBackup extends CloudSync {
    public final SharedPreferences prefs2;

    /**
     * One row of the "sports" array. The defaults of -1 and 0 keep a fresh entry invalid until all
     * five checked fields are filled. isPaceType is never checked.
     */
    public static final class SportEntry {
        public int sportIndex = -1;
        public boolean isPaceType = false;
        public float speedTooFast = 0f;
        public float speedSteadyFast = 0f;
        public float speedSlowSteady = 0f;
        public float speedTooSlow = 0f;

        public SportEntry() {}

        /**
         * Requires a non-negative index and four strictly positive speeds. The caller checks the
         * upper bound of the index against its 43-slot array.
         */
        public final boolean isValid() {
            return this.sportIndex >= 0 && this.speedTooFast > 0f && this.speedSteadyFast > 0f
                    && this.speedSlowSteady > 0f && this.speedTooSlow > 0f;
        }

        @Override
        public final String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append(this.sportIndex);
            builder.append(" | ");
            builder.append(this.isPaceType);
            builder.append(" | ");
            builder.append(this.speedTooFast);
            builder.append(" | ");
            builder.append(this.speedSteadyFast);
            builder.append(" | ");
            builder.append(this.speedSlowSteady);
            builder.append(" | ");
            builder.append(this.speedTooSlow);
            return builder.toString();
        }
    }

    public SportsBackup(final Context context, final DriveBackupStorage storage, final FileErrorLogger logger) {
        super(context, storage, "sports", logger, 3);
        // Opens the default preferences file, the same one updateBackupDate writes, so the date
        // and the per-sport keys share one store.
        this.prefs2 = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
    }

    @Override
    public final int getClusterId() {
        return 0;
    }

    @Override
    public final String getSyncLabel() {
        return this.context.getString(0x7F130225);
    }

    // Stores the current time as backup date, always later than the previously stored one.
    public static void updateBackupDate(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
        long date = 0;
        final long storedDate = preferences.getLong("backup_sports_date", 0L);
        final long now = TimeSource.getInstance2().now();
        // Example: a stored 5000 with the clock at 4800 gives 5001, while a clock at 6000 gives
        // 6000. The date rises on every call even when the clock does not.
        if(now > storedDate) {
            date = now;
        }
        else {
            date = storedDate + 1L;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("backup_sports_date", date);
        editor.apply();
    }

    @Override
    public final int readVolumeHeader(final BufferedInputStream stream) throws JsonParseException {
        JsonParser parser = new JsonFactory().createParser(stream);
        // Only checks the volume and writes nothing. The result stays 1 unless any entry fails the
        // check below, and then it is 1000 for the whole volume.
        int result = 1;
        while(parser.nextToken() != null) {
            if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                if("sports".equals(name)) {
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        // This check repeats SportEntry.isValid and must stay in step with it. An
                        // empty inner array leaves the index at -1, so it counts as invalid.
                        int sportIndex = -1;
                        float speedTooFast = 0f;
                        float speedSteadyFast = 0f;
                        float speedSlowSteady = 0f;
                        float speedTooSlow = 0f;
                        // Each sport is an array of six values: index, pace flag, too fast, steady
                        // fast, slow steady, too slow. This is the order writeVolumeEntries emits
                        // them in.
                        while(parser.nextToken() != JsonToken.END_ARRAY) {
                            sportIndex = parser.getIntValue();
                            parser.nextToken();
                            parser.getBooleanValue();
                            parser.nextToken();
                            speedTooFast = parser.getFloatValue();
                            parser.nextToken();
                            speedSteadyFast = parser.getFloatValue();
                            parser.nextToken();
                            speedSlowSteady = parser.getFloatValue();
                            parser.nextToken();
                            speedTooSlow = parser.getFloatValue();
                        }
                        // a single invalid entry marks the volume as damaged
                        if(!(sportIndex >= 0 && speedTooFast > 0f && speedSteadyFast > 0f && speedSlowSteady > 0f && speedTooSlow > 0f)) {
                            result = 1000;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final SyncResult<Manifest> loadLocalContent() {
        SyncResult<Manifest> syncResult = new SyncResult<>();
        syncResult.data = new Manifest();
        // A date never set gives 0. The date takes the slot where WorkoutBackup passes a workout
        // version, and the last argument matches getClusterId.
        long date = this.prefs2.getLong("backup_sports_date", 0L);
        ManifestEntry entry = new ManifestEntry("sports", "backup_sports_uuid", 0L, date, null, 0);
        ((Manifest)syncResult.data).addEntry("backup_sports_uuid", entry);
        syncResult.code = 1;
        return syncResult;
    }

    @Override
    public final boolean readVolume(final BufferedInputStream stream, final HashMap map) throws JsonParseException {
        JsonParser parser = new JsonFactory().createParser(stream);
        final SharedPreferences.Editor editor = this.prefs2.edit();
        // Stays 0 if the volume has no "date" field, and that 0 is then stored.
        long date = 0L;
        while(true) {
            JsonToken token = parser.nextToken();
            if(token == null) {
                break;
            }
            if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                if("date".equals(name)) {
                    date = parser.getLongValue();
                }
                else if("sports".equals(name)) {
                    // Slots are indexed by sport number. A later entry with the same index
                    // replaces an earlier one, and indices outside 0..42 are dropped.
                    SportEntry[] entries = new SportEntry[43];
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        SportEntry entry = new SportEntry();
                        while(parser.nextToken() != JsonToken.END_ARRAY) {
                            entry.sportIndex = parser.getIntValue();
                            parser.nextToken();
                            entry.isPaceType = parser.getBooleanValue();
                            parser.nextToken();
                            entry.speedTooFast = parser.getFloatValue();
                            parser.nextToken();
                            entry.speedSteadyFast = parser.getFloatValue();
                            parser.nextToken();
                            entry.speedSlowSteady = parser.getFloatValue();
                            parser.nextToken();
                            entry.speedTooSlow = parser.getFloatValue();
                        }
                        if(entry.isValid()) {
                            int index = entry.sportIndex;
                            if(index >= 0 && index < entries.length) {
                                entries[index] = entry;
                            }
                        }
                    }
                    // Every slot left empty has its five keys removed, whether the sport was
                    // absent from the volume or invalid. A restore therefore also clears
                    // thresholds the volume does not carry.
                    for(int index = 0; index < entries.length; ++index) {
                        SportEntry entry = entries[index];
                        if(entry != null) {
                            boolean stored = false;
                            if(entry.isValid()) {
                                // These keys must match the ones removed below and the ones read
                                // in writeVolumeEntries.
                                String paceTypeKey = SharedHelpers.appendIntAndString(new StringBuilder("Sport"), entry.sportIndex, "ispacetype");
                                String tooFastKey = SharedHelpers.appendIntAndString(new StringBuilder("Sport"), entry.sportIndex, "speedtoofast");
                                String steadyFastKey = SharedHelpers.appendIntAndString(new StringBuilder("Sport"), entry.sportIndex, "speedsteadyfast");
                                String slowSteadyKey = SharedHelpers.appendIntAndString(new StringBuilder("Sport"), entry.sportIndex, "speedslowsteady");
                                String tooSlowKey = SharedHelpers.appendIntAndString(new StringBuilder("Sport"), entry.sportIndex, "speedtooslow");
                                editor.putBoolean(paceTypeKey, entry.isPaceType);
                                editor.putFloat(tooFastKey, entry.speedTooFast);
                                editor.putFloat(steadyFastKey, entry.speedSteadyFast);
                                editor.putFloat(slowSteadyKey, entry.speedSlowSteady);
                                editor.putFloat(tooSlowKey, entry.speedTooSlow);
                                stored = true;
                            }
                            if(stored) {
                                Log.v("f", "SUCCESS: storeData: Sport: " + entry.toString());
                            }
                            else {
                                Log.e("f", "ERROR: storeData: Setting:" + entry.toString());
                            }
                        }
                        else {
                            // Example: index 7 removes "Sport7ispacetype", "Sport7speedtoofast"
                            // and the other three.
                            editor.remove("Sport" + index + "ispacetype");
                            editor.remove("Sport" + index + "speedtoofast");
                            editor.remove("Sport" + index + "speedsteadyfast");
                            editor.remove("Sport" + index + "speedslowsteady");
                            editor.remove("Sport" + index + "speedtooslow");
                            Log.v("f", "SUCCESS: storeData: Sport: reset Sport Number" + index);
                        }
                    }
                }
                else if("heartrate".equals(name)) {
                    int maxHeartRate = -1;
                    String heartRateZones = null;
                    while(parser.nextToken() != JsonToken.END_OBJECT) {
                        if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                            String field = parser.getCurrentName();
                            parser.nextToken();
                            if("maxhr".equals(field)) {
                                maxHeartRate = parser.getIntValue();
                            }
                            else if("hrzones".equals(field)) {
                                heartRateZones = parser.getText();
                            }
                        }
                    }
                    // Heart-rate values go through UserSettings, not this editor, and only when
                    // maxhr is positive. hrzones stays null if the volume lacks it.
                    if(maxHeartRate > 0) {
                        UserSettings.getInstance(this.context).saveHeartRateSettings(maxHeartRate, heartRateZones);
                    }
                }
            }
        }
        // Written after all fields, so a single apply covers the restored date and every sport key
        // change.
        editor.putLong("backup_sports_date", date);
        editor.apply();
        return false;
    }

    @Override
    public final ArrayList writeVolumeEntries(final JsonGenerator generator, final long from, final long to, final String volume) {
        ArrayList entries = new ArrayList(100);
        SharedPreferences preferences = this.prefs2;
        // One manifest entry for the whole volume, using the same date as the "date" field below.
        entries.add(new ManifestEntry("sports", "backup_sports_uuid", 0L, preferences.getLong("backup_sports_date", 0L), volume, 0));
        generator.writeStartObject();
        // Sports volumes carry version 0 in the file; WorkoutBackup writes 1.
        generator.writeNumberField("version", 0);
        generator.writeNumberField("date", preferences.getLong("backup_sports_date", 0L));
        generator.writeFieldName("heartrate");
        generator.writeStartObject();
        UserSettings userSettings = UserSettings.getInstance(this.context);
        generator.writeNumberField("maxhr", userSettings.getMaxHeartRate());
        String heartRateZones = userSettings.getHeartRateZones();
        // An empty hrzones is left out, so readVolume later passes null for it.
        if(heartRateZones != null && !heartRateZones.isEmpty()) {
            generator.writeStringField("hrzones", heartRateZones);
        }
        generator.writeEndObject();
        generator.writeFieldName("sports");
        generator.writeStartArray();
        String[] keys = new String[5];
        // Must cover the same 43 indices as the array in readVolume. Sports with none of the five
        // keys are not written, so a restore removes any keys for them.
        for(int index = 0; index < 43; ++index) {
            keys[0] = StringUtils2.concat("Sport", index, "ispacetype");
            keys[1] = StringUtils2.concat("Sport", index, "speedtoofast");
            keys[2] = StringUtils2.concat("Sport", index, "speedsteadyfast");
            keys[3] = StringUtils2.concat("Sport", index, "speedslowsteady");
            keys[4] = StringUtils2.concat("Sport", index, "speedtooslow");
            SportType sportType = SportTypes.getById(index);
            preferences.contains(keys[0]);
            preferences.contains(keys[1]);
            preferences.contains(keys[2]);
            preferences.contains(keys[3]);
            preferences.contains(keys[4]);
            if(preferences.contains(keys[0]) || preferences.contains(keys[1]) || preferences.contains(keys[2]) || preferences.contains(keys[3]) || preferences.contains(keys[4])) {
                // Keys missing among those present take defaults from the sport type. Example: a
                // speedTooFast of 9.0 gives 6.0 for steady fast and 3.0 for slow steady. Too slow
                // falls back to a fixed 0.554.
                boolean isPaceType = preferences.getBoolean(keys[0], sportType.isPaceType);
                double speed = sportType.speedTooFast;
                float speedTooFast = preferences.getFloat(keys[1], ((float)speed));
                float speedSteadyFast = preferences.getFloat(keys[2], ((float)(2.0 * speed / 3.0)));
                float speedSlowSteady = preferences.getFloat(keys[3], ((float)(speed * 1.0 / 3.0)));
                float speedTooSlow = preferences.getFloat(keys[4], 0.554f);
                // The field order here defines the six-value layout both readers expect.
                generator.writeStartArray();
                generator.writeNumber(index);
                generator.writeBoolean(isPaceType);
                generator.writeNumber(speedTooFast);
                generator.writeNumber(speedSteadyFast);
                generator.writeNumber(speedSlowSteady);
                generator.writeNumber(speedTooSlow);
                generator.writeEndArray();
            }
        }
        generator.writeEndArray();
        generator.writeEndObject();
        return entries;
    }
}
