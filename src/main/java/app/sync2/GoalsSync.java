/*
 * Backs up and restores goal rows of the trainings table, picked out by three type values, as a
 * JSON volume with a "trainings" array. writeVolumeEntries exports rows in an instdate range and
 * returns one manifest entry per written row. loadLocalContent lists the matching local rows as a
 * manifest. readVolumeHeader flags a volume in which an entry lacks a uuid. readVolume imports
 * only the entries whose uuid the caller's map marks with 2, through saveGoal. Export and import
 * use the same JSON keys, so renaming a key on one side breaks the other.
 */
package app.sync2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.backup.CloudSync;
import app.drive.DriveBackupStorage;
import app.drive.FileErrorLogger;

import com.jalsarix.R;
import com.jalsarix.db.MatDbProvider;

import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public final class GoalsSync extends CloudSync
{
    public GoalsSync(Context ctx, DriveBackupStorage storage, FileErrorLogger errorLogger)
    {
        // The name "goals" is the same string used as the source of every manifest entry built in
        // this class.
        super(ctx, storage, "goals", errorLogger, 1);
    }

    @Override
    public final String getSyncLabel()
    {
        // The label comes from a string resource, so it follows the device locale.
        return context.getString(R.string.backup_goals);
    }

    @Override
    public final int getClusterId()
    {
        return 0;
    }

    @Override
    public final int readVolumeHeader(BufferedInputStream is) throws IOException
    {
        // Starts at 1 and becomes 700 once any entry has no usable uuid; later valid entries
        // cannot reset it, so one bad entry marks the whole volume.
        int status = 1;
        JsonFactory jf = new JsonFactory();
        JsonParser jp = jf.createParser(is);

        // Walks every token of the stream; only a field named "trainings" is inspected, and the
        // tokens of other fields are passed over by this loop.
        while(jp.nextToken() != null)
        {
            if(jp.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field_name = jp.getCurrentName();
                // Moves onto the field's value, so for "trainings" the parser normally sits on
                // START_ARRAY and the inner loop's first nextToken lands on the first entry
                // object.
                jp.nextToken();

                if("trainings".equals(field_name))
                {
                    // Each pass consumes one entry object; the loop ends on the array's closing
                    // bracket.
                    while(jp.nextToken() != JsonToken.END_ARRAY)
                    {
                        String str_uuid = null;

                        try
                        {
                            while(jp.nextToken() != JsonToken.END_OBJECT)
                            {
                                if(jp.getCurrentToken() == JsonToken.FIELD_NAME)
                                {
                                    String name = jp.getCurrentName();
                                    // Steps onto the value so getText returns it; values of other
                                    // keys are stepped over unread.
                                    jp.nextToken();

                                    if("uuid".equals(name)) str_uuid = jp.getText();
                                }
                            }

                            // A missing key and an empty string are treated alike, e.g.
                            // {"uuid":""} sets 700 just as an entry with no uuid key.
                            if(str_uuid == null || str_uuid.isEmpty())
                            {
                                status = 700;
                            }
                        }
                        catch(Exception e)
                        {
                            // An error inside one entry is printed and the scan moves on instead
                            // of ending the header check.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return status;
    }

    @Override
    public final SyncResult<Manifest> loadLocalContent()
    {
        // The manifest exists before the query, so a failing query still returns it, empty or
        // partly filled, with code 50.
        SyncResult<Manifest> result = new SyncResult<>();
        result.data = new Manifest();
        ContentResolver cr;
        Uri uri;
        cr = context.getContentResolver();
        String[] projection = new String[] {"uuid", "version", "instdate"};
        uri = MatDbProvider.TRAININGS_URI;
        // These are the same three type values writeVolumeEntries exports, so the local manifest
        // and exported volumes cover the same rows.
        String selection = "(type=? OR type=? OR type=?)";
        int type_goal = 8;
        int type_goal_plan = 9;
        int type_plan_goal = 10;
        String[] selection_args =
                new String[] { Integer.toString(type_goal), Integer.toString(type_goal_plan), Integer.toString(type_plan_goal)};

        // try-with-resources closes the cursor even when reading a row throws.
        try(Cursor cursor = cr.query(uri, projection,selection, selection_args, null))
        {
            if(cursor != null)
            {
                cursor.getCount();

                while(cursor.moveToNext())
                {
                    String uuid = cursor.getString(0);
                    // The version column becomes the manifest version; the date slot is 0 and no
                    // host is set, unlike the entries writeVolumeEntries returns.
                    long version = cursor.getLong(1);

                    ManifestEntry entry = new ManifestEntry(
                            "goals",
                            uuid,//source uuid
                            0,
                            version,
                            null,
                            0);

                    result.data.put(uuid, entry);
                }
            }
            // Code 1 is also set when the provider returns no cursor, which leaves the manifest
            // empty.
            result.code = 1;
        }
        catch(Exception ex)
        {
            result.code = 50;
        }

        return result;
    }

    @Override
    public final boolean readVolume(BufferedInputStream is, HashMap map_uuids) throws IOException
    {
        JsonFactory jf = new JsonFactory();
        JsonParser jp = jf.createParser(is);

        // Finds the "trainings" array as readVolumeHeader does; the locals below are reset for
        // each entry, so a missing key falls back to -1, 0 or null.
        while(jp.nextToken() != null)
        {
            if(jp.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field_name = jp.getCurrentName();
                jp.nextToken();

                if("trainings".equals(field_name))
                {
                    while(jp.nextToken() != JsonToken.END_ARRAY)
                    {
                        int type = -1;
                        String str_xml = null;
                        String str_title = null;
                        int deleted = -1;
                        long version = 0;
                        String str_sync_uuid = null;
                        String str_uuid = null;
                        String plan_uuid = null;
                        String exe_begin_date_string = null;
                        String exe_end_date_string = null;

                        try
                        {
                            while(jp.nextToken() != JsonToken.END_OBJECT)
                            {
                                if(jp.getCurrentToken() == JsonToken.FIELD_NAME)
                                {
                                    String name = jp.getCurrentName();
                                    jp.nextToken();

                                    // Keys are matched by the exact names writeVolumeEntries
                                    // writes; unknown keys are ignored.
                                    if("type".equals(name)) type = jp.getIntValue();
                                    else if("title".equals(name)) str_title = jp.getText();
                                    else if("xml".equals(name)) str_xml = jp.getText();
                                    else if("deleted".equals(name)) deleted = jp.getIntValue();
                                    else if("version".equals(name)) version = jp.getLongValue();
                                    else if("syncuuid".equals(name)) str_sync_uuid = jp.getText();
                                    else if("uuid".equals(name)) str_uuid = jp.getText();
                                    else if("plan_uuid".equals(name)) plan_uuid = jp.getText();
                                    else if("exebegindatestring".equals(name)) exe_begin_date_string = jp.getText();
                                    else if("exeenddatestring".equals(name)) exe_end_date_string = jp.getText();
                                }
                            }

                            // The map's values are cast to Integer; a value of another type
                            // throws, and the catch below skips only that entry.
                            Integer _status = (Integer) map_uuids.get(str_uuid);
                            int status;
                            if(_status == null)
                            {
                                status = 0;
                            }
                            else
                            {
                                status = _status;
                            }


                            // Only uuids the caller marked with 2 are saved: with a map {A:2,
                            // B:1}, entry A is saved, while B and any uuid not in the map are
                            // skipped. An entry without a uuid is never saved.
                            if(str_uuid != null && map_uuids.containsKey(str_uuid) && status == 2)
                            {
                                saveGoal(context, type, str_title, str_xml, deleted, version,
                                        str_sync_uuid, str_uuid, plan_uuid,
                                        exe_begin_date_string, exe_end_date_string);
                            }
                        }
                        catch(Exception e)
                        {
                            // A failure while decoding or saving one entry is printed and the loop
                            // continues with the next one.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Returns false on every path that completes.
        return false;
    }

    @Override
    public final ArrayList writeVolumeEntries(JsonGenerator writer, long d1, long d2, String local_host) throws IOException
    {
        // Collects one manifest entry per row written to the JSON, in the same order as the rows.
        final ArrayList<ManifestEntry> list = new ArrayList<>(100);
        ContentResolver cr;
        Cursor cursor;
        Uri uri;

        // Writes the envelope {"version":0,"trainings":[...]} that readVolumeHeader and readVolume
        // search for.
        writer.writeStartObject();
        writer.writeNumberField("version", 0);
        writer.writeFieldName("trainings");
        writer.writeStartArray();
        int type_goal = 8;
        int type_goal_plan = 9;
        int type_plan_goal = 10;
        // d1 == 0 also exports rows without an instdate
        if(d1 == 0) {
            uri = MatDbProvider.TRAININGS_URI;
            // With d1 0 and d2 1000, a row at instdate 500 and a row without instdate are
            // exported, while a row at 1000 is not, because the upper bound is exclusive.
            String selection = "(type=? OR type=? OR type=?) AND (instdate >= ? OR instdate IS NULL) AND (instdate < ? OR instdate IS NULL)";
            String[] selection_args =
                    new String[] { Integer.toString(type_goal), Integer.toString(type_goal_plan), Integer.toString(type_plan_goal), String.valueOf(d1),String.valueOf(d2)};
            cr = context.getContentResolver();
            cursor = cr.query(uri, null, selection, selection_args, "instdate DESC");
        }
        else {
            uri = MatDbProvider.TRAININGS_URI;
            // Here only rows inside [d1, d2) qualify: with d1 1000 and d2 2000, a row at 1000 is
            // exported, while one at 2000 and one without instdate are not.
            String selection = "(type=? OR type=? OR type=?) AND instdate >= ? AND instdate < ?";
            String[] selection_args =
                    new String[] { Integer.toString(type_goal), Integer.toString(type_goal_plan), Integer.toString(type_plan_goal), String.valueOf(d1),String.valueOf(d2)};
            cr = context.getContentResolver();
            // No projection is given, so every column comes back and the reads below address them
            // by position.
            cursor = cr.query(uri, null, selection, selection_args, "instdate DESC");
        }

        if(cursor != null)
        {
            try {
                while(cursor.moveToNext())
                {
                    try
                    {
                        // These indexes follow the table's column order; adding or reordering
                        // columns means updating every one of them.
                        long instdate = cursor.getLong(6);
                        int type = cursor.getInt(5);
                        String str_xml = cursor.getString(2);
                        String str_title = cursor.getString(3);
                        int deleted = cursor.getInt(9);
                        long version = cursor.getLong(8);
                        String str_sync_uuid = cursor.getString(10);
                        String str_uuid = cursor.getString(1);
                        String plan_uuid = cursor.getString(13);
                        String exe_begin_date_string = cursor.getString(14);
                        String exe_end_date_string = cursor.getString(15);

                        writer.writeStartObject();

                        writer.writeNumberField("type", type);
                        writer.writeStringField("title", str_title);
                        writer.writeStringField("xml", str_xml);
                        writer.writeNumberField("deleted", deleted);
                        writer.writeNumberField("version", version);
                        writer.writeStringField("syncuuid", str_sync_uuid);
                        writer.writeStringField("uuid", str_uuid);
                        writer.writeStringField("plan_uuid", plan_uuid);
                        writer.writeStringField("exebegindatestring", exe_begin_date_string);
                        writer.writeStringField("exeenddatestring", exe_end_date_string);

                        writer.writeEndObject();

                        // The entry takes instdate as its date, the row's version and the host
                        // passed in by the caller.
                        list.add(new ManifestEntry(
                                "goals",
                                str_uuid,
                                instdate,
                                version,
                                local_host,
                                0));

                    }
                    catch(IOException e)
                    {
                        // A row that fails while being written leaves its object open, so the
                        // export stops and the caller learns of the failure.
                        e.printStackTrace();
                        throw e;
                    }
                }
            } finally {
                // The finally closes the cursor even when a write failure is rethrown.
                cursor.close();
            }
        }

        // The array and envelope are closed only after every row was written; a rethrown
        // IOException skips these calls.
        writer.writeEndArray();
        writer.writeEndObject();

        return list;
    }

    /**
     * Updates the first row (lowest _id) that has this uuid, or inserts a new row if there is
     * none.
     */
    public static void saveGoal(
            Context context,
            int type,
            String title,
            String xml,
            int deleted,
            long version,
            String str_sync_uuid,
            String str_uuid,
            String plan_uuid,
            String exe_begin_date_string,
            String exe_end_date_string
    ){
        ContentResolver cr;
        ContentValues cv;
        Uri uri;
        // -1 means no existing row; it stays -1 when the lookup throws, so a failed lookup ends in
        // an insert.
        long rowID = -1;

        //既存のレコード検索
        try
        {
            cr = context.getContentResolver();
            uri = MatDbProvider.TRAININGS_URI;
            String selection = "uuid=?";
            String[] selection_args = { str_uuid };
            // Other rows that share the uuid are left unchanged by the update below.
            String sortOrder = "_id ASC";
            try(Cursor csr = cr.query(uri, null, selection, selection_args, sortOrder))
            {
                if(csr != null && csr.moveToNext())
                {
                    // Column 0 is taken as the _id the update targets.
                    rowID = csr.getLong(0);
                }
            }
        }
        catch(Exception ex)
        {
        }

        if(rowID >= 0)
        {
            cv = new ContentValues();
            cv.put("type", type);
            // The title is set only when the entry had one, so an update keeps the stored title
            // and an insert leaves that column unset.
            if(title != null) cv.put("title", title);
            cv.put("xml", xml);
            cv.put("deleted", deleted);
            cv.put("version", version);
            cv.put("syncuuid", str_sync_uuid);
            cv.put("plan_uuid", plan_uuid);
            cv.put("exebegindatestring", exe_begin_date_string);
            cv.put("exeenddatestring", exe_end_date_string);

            cr = context.getContentResolver();
            uri = MatDbProvider.TRAININGS_URI;
            String where = "_id=?";
            String[] selection_args = new String[] { Long.toString(rowID) };
            // The uuid column is not written on update, because the row was found by that uuid.
            cr.update(uri, cv, where, selection_args);

        }
        else
        {
            cv = new ContentValues();
            cv.put("type", type);
            if(title != null) cv.put("title", title);
            cv.put("xml", xml);
            cv.put("deleted", deleted);
            cv.put("version", version);
            cv.put("syncuuid", str_sync_uuid);
            // Only an insert sets uuid, which lets later imports of the same entry find and update
            // this row.
            cv.put("uuid", str_uuid);
            cv.put("plan_uuid", plan_uuid);
            cv.put("exebegindatestring", exe_begin_date_string);
            cv.put("exeenddatestring", exe_end_date_string);

            cr = context.getContentResolver();
            uri = MatDbProvider.TRAININGS_URI;
            cr.insert(uri, cv);
        }
    }
}
