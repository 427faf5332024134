/*
 * Converts equipment records between the local content provider and a JSON volume, and builds a
 * uuid-to-version manifest of the local rows. writeVolumeEntries walks the equipment list and adds
 * each row's sport list through loadSports. It writes every row it can read into an "equipment"
 * array and returns one manifest entry per written object. readVolumeHeader parses the same layout
 * only to check that entries carry a non-empty uuid. readVolume parses it again and inserts or
 * updates local rows whose uuid the caller's map marks with state 2, then rewrites their sports
 * with saveSports. Both readVolume and writeVolumeEntries rely on the same column positions in the
 * equipment list query, so a change to that column order must be made in both.
 */
package app.sync2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.backup.CloudSync;
import app.drive.DriveBackupStorage;
import app.drive.FileErrorLogger;
import com.jalsarix.db.MatDbProvider;
import equipment.Equipment;
import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;

import java.io.IOException;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Binds the inherited sync machinery to the local equipment tables; every provider call goes
 * through the inherited context field.
 */
public final class EquipmentSync extends CloudSync {

    public EquipmentSync(Context context, DriveBackupStorage storage, FileErrorLogger errorLogger) {
        // The "equipment" name passed here is the same type string this class writes into each
        // ManifestEntry it creates.
        super(context, storage, "equipment", errorLogger, 3);
    }

    /**
     * Replaces an equipment's sport links instead of appending to them: it deletes every link row
     * for the uuid first, so saving twice does not double the rows. It then inserts one row per
     * element of equipment.sports, so a sport listed twice yields two rows. Any exception ends the
     * method silently, and deletes or inserts already done before the failure remain in place.
     */
    public static void saveSports(Context context, Equipment equipment) {
        try {
            context.getContentResolver().delete(MatDbProvider.EQUIPMENT_SPORTS_URI,
                "uuid_equipment=?", new String[]{equipment.uuid});
            Iterator iterator = equipment.sports.iterator();
            while (iterator.hasNext()) {
                // The list is raw, so each element is cast to Integer here; a non-Integer element
                // throws and is swallowed by the catch below.
                int sport = ((Integer) iterator.next()).intValue();
                ContentValues values = new ContentValues();
                values.put("uuid_equipment", equipment.uuid);
                values.put("sport", Integer.valueOf(sport));
                context.getContentResolver().insert(MatDbProvider.EQUIPMENT_SPORTS_URI, values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty list, without querying, for a null context or a null or empty uuid.
     * Otherwise each link row matching the uuid contributes the int at column index 2, in cursor
     * order.
     */
    public static ArrayList loadSports(Context context, String uuid) {
        ArrayList sports = new ArrayList();
        if (context == null || uuid == null || uuid.isEmpty()) {
            return sports;
        }
        Cursor cursor = context.getContentResolver().query(MatDbProvider.EQUIPMENT_SPORTS_URI,
            null, "uuid_equipment=?", new String[]{uuid}, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    sports.add(Integer.valueOf(cursor.getInt(2)));
                }
            }
        } finally {
            // Closing in finally releases the cursor even if getInt throws midway through the
            // rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return sports;
    }

    @Override
    public final int readVolumeHeader(BufferedInputStream stream) throws IOException {
        Equipment equipment;
        // 800 marks a volume that contains an entry without uuid
        int result = 1;
        JsonParser parser = new JsonFactory().createParser(stream);
        while (parser.nextToken() != null) {
            if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String section = parser.getCurrentName();
                // Steps onto the field's value; for the "equipment" field that is the START_ARRAY
                // token, so the loop below begins inside the array.
                parser.nextToken();
                if ("equipment".equals(section)) {
                    // Each call lands on the START_OBJECT of the next entry, and END_ARRAY ends
                    // the section; an empty array produces no entries and leaves the result at 1.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        equipment = new Equipment();
                        // Reads name/value pairs until the entry's END_OBJECT; only field names
                        // are matched, so unrecognised scalar fields are passed over without
                        // effect.
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                                String field = parser.getCurrentName();
                                parser.nextToken();
                                if ("name".equals(field)) {
                                    equipment.name = parser.getText();
                                } else if ("image".equals(field)) {
                                    try {
                                        byte[] imageBytes;
                                        // The default Base64 variant is the same one
                                        // writeVolumeEntries uses with writeBinary, so images
                                        // round-trip through a volume with matching encoding.
                                        imageBytes = parser.getBinaryValue(Base64Variants.getDefaultVariant());
                                        equipment.decodeBitmap(imageBytes);
                                    } catch (StackOverflowError error) {
                                        error.printStackTrace();
                                    }
                                } else if ("type".equals(field)) {
                                    equipment.type = parser.getText();
                                } else if ("brand".equals(field)) {
                                    equipment.brand = parser.getText();
                                } else if ("model".equals(field)) {
                                    equipment.model = parser.getText();
                                } else if ("inuse".equals(field)) {
                                    equipment.inUseSince = parser.getLongValue();
                                } else if ("additional".equals(field)) {
                                    equipment.additionalDistance = parser.getDoubleValue();
                                } else if ("notify".equals(field)) {
                                    equipment.notificationDistance = parser.getDoubleValue();
                                } else if ("status".equals(field)) {
                                    equipment.status = parser.getIntValue();
                                } else if ("version".equals(field)) {
                                    equipment.version = parser.getLongValue();
                                } else if ("uuid".equals(field)) {
                                    equipment.uuid = parser.getText();
                                } else if ("retireddate".equals(field)) {
                                    equipment.retiredDate = parser.getLongValue();
                                } else if ("notificationdate".equals(field)) {
                                    equipment.notificationDate = parser.getLongValue();
                                } else if ("equipment_sports".equals(field)) {
                                    // Consumes the sports array element by element until its
                                    // END_ARRAY, reading each element as an int and appending it
                                    // in order.
                                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                                        Integer sport;
                                        sport = parser.getIntValue();
                                        equipment.sports.add(sport);
                                    }
                                }
                            }
                        }
                        String uuid = equipment.uuid;
                        if (uuid != null) {
                            // A present, non-empty uuid skips to the next entry; a missing (null)
                            // or empty uuid falls through to mark the volume.
                            if (!uuid.isEmpty()) continue;
                        }
                        result = 800;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final SyncResult<Manifest> loadLocalContent() {
        ContentResolver resolver = context.getContentResolver();
        SyncResult<Manifest> result = new SyncResult<>();
        result.data = new Manifest();
        try (Cursor cursor = resolver.query(MatDbProvider.EQUIPMENT_LIST_URI,
            new String[]{"uuid", "version"}, null, null, null)) {
            if (cursor != null) {
                cursor.getCount();
                while (cursor.moveToNext()) {
                    String uuid = cursor.getString(0);
                    long version = cursor.getLong(1);
                    // The version stored here is the value readVolume later compares against an
                    // incoming entry's version when deciding whether to overwrite.
                    result.data.put(uuid, new ManifestEntry("equipment", uuid, 0L, version, null, 0));
                }
            }
            result.code = 1;
        } catch (Exception e) {
            result.code = 50;
        }
        return result;
    }

    @Override
    public final boolean readVolume(BufferedInputStream stream, HashMap stateMap) throws IOException {
        Equipment equipment;
        JsonParser parser = new JsonFactory().createParser(stream);
        while (parser.nextToken() != null) {
            if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String section = parser.getCurrentName();
                parser.nextToken();
                if ("equipment".equals(section)) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        equipment = new Equipment();
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                                String field = parser.getCurrentName();
                                parser.nextToken();
                                if ("name".equals(field)) {
                                    equipment.name = parser.getText();
                                } else if ("image".equals(field)) {
                                    try {
                                        byte[] imageBytes;
                                        imageBytes = parser.getBinaryValue(Base64Variants.getDefaultVariant());
                                        equipment.decodeBitmap(imageBytes);
                                    } catch (StackOverflowError error) {
                                        error.printStackTrace();
                                    }
                                } else if ("type".equals(field)) {
                                    equipment.type = parser.getText();
                                } else if ("brand".equals(field)) {
                                    equipment.brand = parser.getText();
                                } else if ("model".equals(field)) {
                                    equipment.model = parser.getText();
                                } else if ("inuse".equals(field)) {
                                    equipment.inUseSince = parser.getLongValue();
                                } else if ("additional".equals(field)) {
                                    equipment.additionalDistance = parser.getDoubleValue();
                                } else if ("notify".equals(field)) {
                                    equipment.notificationDistance = parser.getDoubleValue();
                                } else if ("status".equals(field)) {
                                    equipment.status = parser.getIntValue();
                                } else if ("version".equals(field)) {
                                    equipment.version = parser.getLongValue();
                                } else if ("uuid".equals(field)) {
                                    equipment.uuid = parser.getText();
                                } else if ("retireddate".equals(field)) {
                                    equipment.retiredDate = parser.getLongValue();
                                } else if ("notificationdate".equals(field)) {
                                    equipment.notificationDate = parser.getLongValue();
                                } else if ("equipment_sports".equals(field)) {
                                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                                        Integer sport;
                                        sport = parser.getIntValue();
                                        equipment.sports.add(sport);
                                    }
                                }
                            }
                        }
                        // A uuid missing from the map defaults to 0, so it can never match the
                        // required state 2.
                        Object stateObject = stateMap.get(equipment.uuid);
                        if (stateObject == null) {
                            stateObject = Integer.valueOf(0);
                        }
                        int state = ((Integer) stateObject).intValue();
                        // Example: with stateMap {"a": 2, "b": 1}, entry "a" is applied, while
                        // entry "b" and any uuid absent from the map are parsed and discarded.
                        if (equipment.uuid != null && stateMap.containsKey(equipment.uuid) && state == 2) {
                            String uuid = equipment.uuid;
                            // Column 9 is the status column, as writeVolumeEntries reads it, so an
                            // incoming entry whose status equals the value the local check below
                            // treats as deleted is never written.
                            if (uuid != null && !uuid.isEmpty() && equipment.status != 2) {
                                ContentResolver resolver = context.getContentResolver();
                                Cursor cursor = null;
                                try {
                                    // Reads go through the list URI, while writes below go through
                                    // EQUIPMENT_URI. Columns 9 and 10 are status and version, the
                                    // same positions used when writing volumes.
                                    cursor = resolver.query(MatDbProvider.EQUIPMENT_LIST_URI, null, "uuid=?",
                                        new String[]{equipment.uuid}, null);
                                    if (cursor != null) {
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            // Example: local version 5 and incoming 7 cause an
                                            // update; local 7 and incoming 7 are left alone unless
                                            // the local status is 2.
                                            long localVersion = cursor.getLong(10);
                                            // overwrite deleted local entries and older local versions
                                            if (cursor.getInt(9) == 2 || localVersion < equipment.version) {
                                                ContentValues values = new ContentValues();
                                                values.put("name", equipment.name);
                                                // An entry without a decoded bitmap omits the image
                                                // column, so an update keeps whatever image the
                                                // local row already has.
                                                if (equipment.bitmap != null) {
                                                    values.put("image", equipment.toPngBytes());
                                                }
                                                values.put("type", equipment.type);
                                                values.put("brand", equipment.brand);
                                                values.put("model", equipment.model);
                                                values.put("inuse", Long.valueOf(equipment.inUseSince));
                                                values.put("additional", Double.valueOf(equipment.additionalDistance));
                                                values.put("notify", Double.valueOf(equipment.notificationDistance));
                                                values.put("status", Integer.valueOf(equipment.status));
                                                values.put("version", Long.valueOf(equipment.version));
                                                values.put("uuid", equipment.uuid);
                                                values.put("retireddate", Long.valueOf(equipment.retiredDate));
                                                values.put("notificationdate", Long.valueOf(equipment.notificationDate));
                                                // The update matches by uuid and sets every listed
                                                // column, including version, so a later volume with
                                                // the same version no longer overwrites this row.
                                                resolver.update(MatDbProvider.EQUIPMENT_URI, values, "uuid=?",
                                                    new String[]{equipment.uuid});
                                                // Sports live in a separate table and are rewritten
                                                // only after the main row is written, so links never
                                                // refer to an un-updated row.
                                                saveSports(context, equipment);
                                            }
                                        } else {
                                            // No local row has this uuid, so the entry is inserted
                                            // as a new row with the same columns the update path
                                            // sets.
                                            ContentValues values = new ContentValues();
                                            values.put("name", equipment.name);
                                            if (equipment.bitmap != null) {
                                                values.put("image", equipment.toPngBytes());
                                            }
                                            values.put("type", equipment.type);
                                            values.put("brand", equipment.brand);
                                            values.put("model", equipment.model);
                                            values.put("inuse", Long.valueOf(equipment.inUseSince));
                                            values.put("additional", Double.valueOf(equipment.additionalDistance));
                                            values.put("notify", Double.valueOf(equipment.notificationDistance));
                                            values.put("status", Integer.valueOf(equipment.status));
                                            values.put("version", Long.valueOf(equipment.version));
                                            values.put("retireddate", Long.valueOf(equipment.retiredDate));
                                            values.put("notificationdate", Long.valueOf(equipment.notificationDate));
                                            values.put("uuid", equipment.uuid);
                                            resolver.insert(MatDbProvider.EQUIPMENT_URI, values);
                                            saveSports(context, equipment);
                                        }
                                    }
                                } catch (Exception e) {
                                } finally {
                                    // Closes the lookup cursor whether the insert, update or
                                    // sports save succeeded or threw.
                                    if (cursor != null && !cursor.isClosed()) {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final ArrayList writeVolumeEntries(JsonGenerator generator, long rangeStart, long rangeEnd, String volumeId) throws IOException {
        // Capacity 100 is only a starting size; the list grows past it as needed.
        ArrayList entries = new ArrayList(100);
        generator.writeStartObject();
        generator.writeNumberField("version", 0);
        generator.writeFieldName("equipment");
        generator.writeStartArray();
        // All columns are requested, and the positional reads below assume indices 1 to 13 hold
        // name through notificationdate; index 0 is not read.
        Cursor cursor = context.getContentResolver().query(MatDbProvider.EQUIPMENT_LIST_URI, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        String name = cursor.getString(1);
                        byte[] image = cursor.getBlob(2);
                        String type = cursor.getString(3);
                        String brand = cursor.getString(4);
                        String model = cursor.getString(5);
                        long inUseSince = cursor.getLong(6);
                        double additionalDistance = cursor.getDouble(7);
                        double notificationDistance = cursor.getDouble(8);
                        int status = cursor.getInt(9);
                        long version = cursor.getLong(10);
                        String uuid = cursor.getString(11);
                        long retiredDate = cursor.getLong(12);
                        long notificationDate = cursor.getLong(13);
                        // Issues one extra provider query per equipment row to collect its sports.
                        ArrayList sports = loadSports(context, uuid);
                        generator.writeStartObject();
                        generator.writeStringField("name", name);
                        // A null image leaves the field out entirely, which readVolume then treats
                        // as an entry with no bitmap.
                        if (image != null) {
                            generator.writeFieldName("image");
                            generator.writeBinary(Base64Variants.getDefaultVariant(), image, 0, image.length);
                        }
                        generator.writeStringField("type", type);
                        generator.writeStringField("brand", brand);
                        generator.writeStringField("model", model);
                        generator.writeNumberField("inuse", inUseSince);
                        generator.writeNumberField("additional", additionalDistance);
                        generator.writeNumberField("notify", notificationDistance);
                        generator.writeNumberField("status", status);
                        generator.writeNumberField("version", version);
                        generator.writeStringField("uuid", uuid);
                        generator.writeNumberField("retireddate", retiredDate);
                        generator.writeNumberField("notificationdate", notificationDate);
                        generator.writeFieldName("equipment_sports");
                        generator.writeStartArray();
                        Iterator iterator = sports.iterator();
                        while (iterator.hasNext()) {
                            generator.writeNumber((Integer) iterator.next());
                        }
                        generator.writeEndArray();
                        generator.writeEndObject();
                        // Added only after the object is closed, so the returned list lists only
                        // rows whose whole object was emitted.
                        entries.add(new ManifestEntry("equipment", uuid, 0L, version, volumeId, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e instanceof IOException) throw (IOException) e;
                    }
                }
            } finally {
                // Runs even when an IOException is rethrown, so the cursor is never left open.
                cursor.close();
            }
        }
        // The array and object are closed even when the query returned no cursor, giving an empty
        // volume of {"version":0,"equipment":[]}.
        generator.writeEndArray();
        generator.writeEndObject();
        return entries;
    }

    @Override
    public final String getSyncLabel() {
        // The label is read from the app's string resources through a fixed resource id, so it
        // follows the device locale.
        return context.getString(2131951788);
    }

    @Override
    public final int getClusterId() {
        // Returns the constant 0 whatever the data.
        return 0;
    }
}
