/*
 * Backs up and restores rows of the plans table as a JSON volume with a "plans" array, with each
 * plan's bitmap carried as Base64. writeVolumeEntries exports plans whose start_date falls in a
 * range and returns their manifest entries. loadLocalContent lists every stored plan.
 * readVolumeHeader flags a volume in which an entry lacks a uuid. readVolume merges each entry
 * through two lookups, the row with status 1 and the highest _id and the row holding the incoming
 * uuid, and from that pair and last_change_date it chooses insert, update or nothing. Entries are
 * merged one at a time, so each lookup sees rows written for earlier entries of the same volume.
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

import java.io.IOException;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public final class PlansSync extends CloudSync
{
    public PlansSync(Context ctx, DriveBackupStorage storage, FileErrorLogger errorLogger)
    {
        // The name "plans" matches the source string of every manifest entry built in this class.
        super(ctx, storage, "plans", errorLogger, 1);
    }

    @Override
    public final String getSyncLabel()
    {
        return context.getString(R.string.backup_plans);
    }

    @Override
    public final int getClusterId()
    {
        return 0;
    }

    @Override
    public final int readVolumeHeader(BufferedInputStream is) throws IOException
    {
        // Starts at 1 and becomes 700 once any entry has a missing or empty uuid; later entries
        // cannot reset it.
        int status = 1;
        JsonFactory jf = new JsonFactory();
        JsonParser jp = jf.createParser(is);

        while(jp.nextToken() != null)
        {
            if(jp.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field_name = jp.getCurrentName();
                jp.nextToken();

                if("plans".equals(field_name))
                {
                    // There is no try block here, so a parse error ends the check with an
                    // IOException instead of a status.
                    while(jp.nextToken() != JsonToken.END_ARRAY)
                    {
                        String str_uuid = null;

                        while(jp.nextToken() != JsonToken.END_OBJECT)
                        {
                            if(jp.getCurrentToken() == JsonToken.FIELD_NAME)
                            {
                                String name = jp.getCurrentName();
                                jp.nextToken();

                                if("uuid".equals(name)) str_uuid = jp.getText();
                            }
                        }

                        if(str_uuid == null || str_uuid.isEmpty())
                        {
                            status = 700;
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
        SyncResult<Manifest> result = new SyncResult<>();
        result.data = new Manifest();
        ContentResolver cr;
        Uri uri;
        cr = context.getContentResolver();
        // last_change_date serves as the manifest version and start_date as its date, the same
        // pairing writeVolumeEntries uses.
        String[] projection = new String[] {"uuid", "last_change_date", "start_date" };
        uri = MatDbProvider.PLANS_URI;

        // There is no selection, so every plan is listed, whatever its status or date.
        try(Cursor cursor = cr.query(uri, projection,null, null, null))
        {
            if(cursor != null)
            {
                cursor.getCount();

                while(cursor.moveToNext())
                {
                    String uuid = cursor.getString(0);
                    long version = cursor.getLong(1);
                    long start_date = cursor.getLong(2);

                    ManifestEntry entry = new ManifestEntry(
                            "plans",
                            uuid,//source uuid
                            start_date,
                            version,
                            null,
                            0);

                    result.data.put(uuid, entry);
                }
            }
            // Code 1 also covers a null cursor, which leaves the manifest empty.
            result.code = 1;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // On failure the manifest keeps whatever rows were read so far, and code 50 is
            // returned with it.
            result.code = 50;
        }

        return result;
    }

    @Override
    public final boolean readVolume(BufferedInputStream is, HashMap map_uuids) throws IOException
    {
        JsonFactory jf = new JsonFactory();
        // Declared once and reset at the start of each entry, so a key missing from one entry
        // never inherits the previous entry's value.
        String str_uuid, str_add_uuid, str_result;
        byte[] byte_bitmap;
        int premium;
        long start_date, last_change_date;
        int status;

        JsonParser jp = jf.createParser(is);

        // Parsing runs outside any try block and ends the import with an IOException on malformed
        // JSON; only the database work for each entry is guarded.
        while(jp.nextToken() != null)
        {
            if(jp.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field_name = jp.getCurrentName();
                jp.nextToken();

                if("plans".equals(field_name))
                {
                    while(jp.nextToken() != JsonToken.END_ARRAY)
                    {
                        str_uuid = null;
                        str_add_uuid = null;
                        premium = 0;
                        start_date = 0;
                        last_change_date = 0;
                        status = 0;
                        byte_bitmap = null;
                        str_result = null;

                        while(jp.nextToken() != JsonToken.END_OBJECT)
                        {
                            if(jp.getCurrentToken() == JsonToken.FIELD_NAME)
                            {
                                String name = jp.getCurrentName();
                                jp.nextToken();

                                if("uuid".equals(name))
                                {
                                    str_uuid = jp.getText();
                                }
                                else if("add_uuid".equals(name))
                                {
                                    str_add_uuid = jp.getText();
                                }
                                else if("premium".equals(name))
                                {
                                    premium = jp.getIntValue();
                                }
                                else if("start_date".equals(name))
                                {
                                    start_date = jp.getLongValue();
                                }
                                else if("last_change_date".equals(name))
                                {
                                    last_change_date = jp.getLongValue();
                                }
                                else if("status".equals(name))
                                {
                                    status = jp.getIntValue();
                                }
                                else if("bitmap".equals(name))
                                {
                                    // Decoded with the same default Base64 variant
                                    // writeVolumeEntries encodes with; an entry without the key
                                    // leaves null, which is then stored as null.
                                    byte_bitmap = jp.getBinaryValue(Base64Variants.getDefaultVariant());
                                }
                                else if("result".equals(name))
                                {
                                    str_result = jp.getText();
                                }
                            }
                        }

                        ContentResolver cr;
                        Uri uri;
                        // -1 in either row id means that lookup found no row; the four branches
                        // below test exactly these two ids.
                        Cursor cursor_mine = null;
                        Cursor cursor_browser = null;
                        long row_id = -1;
                        long row_id_mine = -1;
                        long last_change_date_browser = 0;
                        int status_browser = 0;
                        try
                        {
                            cr = context.getContentResolver();
                            uri = MatDbProvider.PLANS_URI;
                            String selection_status = "status=?";
                            String[] selection_args_status = new String[] { Integer.toString(1) };
                            // With _id descending, moveToFirst reads the row with the highest _id
                            // in both lookups.
                            String sortOrder = "_id desc";
                            cursor_mine = cr.query(uri, null, selection_status, selection_args_status, sortOrder);

                            if(cursor_mine != null)
                            {
                                if(cursor_mine.getCount() > 0)
                                {
                                    cursor_mine.moveToFirst();
                                    // Only the id is taken from this lookup; it shows whether a
                                    // status-1 row exists and whether it is the same row as the
                                    // uuid match.
                                    row_id_mine = cursor_mine.getLong(0);
                                }
                                cursor_mine.close();
                            }

                            String selection_uuid = "uuid=?";
                            String[] selection_args_uuid = new String[] { str_uuid };
                            cursor_browser = cr.query(uri, null, selection_uuid, selection_args_uuid, sortOrder);

                            if(cursor_browser != null)
                            {
                                if(cursor_browser.getCount() > 0)
                                {
                                    cursor_browser.moveToFirst();
                                    row_id = cursor_browser.getLong(0);
                                    // Columns 5 and 6 are read by position, the same indexes
                                    // writeVolumeEntries reads last_change_date and status from,
                                    // so both depend on the table's column order.
                                    last_change_date_browser = cursor_browser.getLong(5);
                                    status_browser = cursor_browser.getInt(6);
                                }
                                cursor_browser.close();
                            }

                            //M 無し、 B 無し
                            if(row_id_mine < 0 && row_id < 0)
                            {
                                ContentValues cv = new ContentValues();
                                cv.put("uuid", str_uuid);
                                cv.put("add_uuid", str_add_uuid);
                                cv.put("premium", premium);
                                cv.put("start_date", start_date);
                                cv.put("last_change_date", last_change_date);
                                cv.put("status", status);
                                cv.put("bitmap", byte_bitmap);
                                cv.put("result", str_result);

                                cr = context.getContentResolver();
                                cr.insert(uri, cv);
                            }
                            //M 有り、 B 無し
                            else if(row_id_mine >= 0 && row_id < 0)
                            {
                                ContentValues cv = new ContentValues();
                                cv.put("uuid", str_uuid);
                                cv.put("add_uuid", str_add_uuid);
                                cv.put("premium", premium);
                                cv.put("start_date", start_date);
                                cv.put("last_change_date", last_change_date);
                                cv.put("bitmap", byte_bitmap);
                                cv.put("result", str_result);
                                if(status == 1)
                                {
                                    cv.put("status", 4);
                                }
                                else
                                {
                                    cv.put("status", status);
                                }

                                cr = context.getContentResolver();
                                cr.insert(uri, cv);
                            }
                            //M 無し、 B 有り
                            else if( row_id_mine < 0 && row_id >= 0)
                            {
                                // The uuid exists and no row has status 1: the entry wins when it
                                // is strictly newer or the local row has status 4. Incoming 200
                                // over local 150 updates; incoming 100 over local 150 updates only
                                // when the local status is 4; equal dates keep the local row.
                                boolean okay_update = (last_change_date > last_change_date_browser || status_browser == 4);

                                if(okay_update)
                                {
                                    ContentValues cv = new ContentValues();
                                    //uuidはupdateしない
                                    cv.put("add_uuid", str_add_uuid);
                                    cv.put("premium", premium);
                                    cv.put("start_date", start_date);
                                    cv.put("last_change_date", last_change_date);
                                    cv.put("status", status);
                                    cv.put("bitmap", byte_bitmap);
                                    cv.put("result", str_result);

                                    cr = context.getContentResolver();
                                    // Matching by uuid updates every row carrying that uuid, not
                                    // only the one read above.
                                    String where = "uuid=?";
                                    String[] selection_args = new String[] { str_uuid };
                                    cr.update(uri, cv, where, selection_args);
                                }
                            }
                            //M 有り、 B 有り
                            else if( row_id_mine >= 0 && row_id >= 0 && last_change_date > last_change_date_browser)
                            {
                                ContentValues cv = new ContentValues();
                                //uuidはupdateしない
                                cv.put("add_uuid", str_add_uuid);
                                cv.put("premium", premium);
                                cv.put("start_date", start_date);
                                cv.put("last_change_date", last_change_date);
                                cv.put("bitmap", byte_bitmap);
                                cv.put("result", str_result);
                                // When the uuid row is itself the status-1 row, it takes the
                                // incoming status; otherwise an incoming 1 becomes 4, so the other
                                // row stays the only one of the two with status 1.
                                if(row_id_mine == row_id)
                                {
                                    cv.put("status", status);
                                }
                                else
                                {
                                    if(status == 1)
                                    {
                                        cv.put("status", 4);
                                    }
                                    else
                                    {
                                        cv.put("status", status);
                                    }
                                }

                                cr = context.getContentResolver();
                                String where = "uuid=?";
                                String[] selection_args = new String[] { str_uuid };
                                cr.update(uri, cv, where, selection_args);
                            }
                        }
                        catch(Exception ex)
                        {
                            // A failed lookup or write skips only this entry; the finally closes
                            // both cursors whichever step failed.
                            ex.printStackTrace();
                        }
                        finally
                        {
                            // The isClosed checks keep a cursor from being closed again after the
                            // normal path has closed it.
                            if(cursor_mine != null && !cursor_mine.isClosed()) cursor_mine.close();
                            if(cursor_browser != null && !cursor_browser.isClosed()) cursor_browser.close();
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
        final ArrayList<ManifestEntry> list = new ArrayList<>(100);
        ContentResolver cr;
        Cursor cursor;
        Uri uri;

        // Writes the envelope {"version":0,"plans":[...]} that both readers search for.
        writer.writeStartObject();
        writer.writeNumberField("version", 0);
        writer.writeFieldName("plans");
        writer.writeStartArray();

        uri = MatDbProvider.PLANS_URI;
        // A half-open range: with d1 100 and d2 200, plans starting at 100 and 199 are exported
        // and one at 200 is not. A row whose start_date is NULL never matches.
        String selection = "start_date >= ? AND start_date < ?";
        String[] selection_args =
                new String[] { String.valueOf(d1),String.valueOf(d2)};
        cr = context.getContentResolver();
        // Without a projection all columns are returned, and the reads below use fixed positions 1
        // to 8 in the table's column order.
        cursor = cr.query(uri, null, selection, selection_args, "start_date DESC");

        if(cursor != null)
        {
            // try(cursor) closes the cursor when the loop ends or an exception leaves it.
            try(cursor)
            {
                while (cursor.moveToNext())
                {
                    try
                    {
                        String str_uuid = cursor.getString(1);
                        String str_add_uuid = cursor.getString(2);
                        int premium = cursor.getInt(3);
                        long start_date = cursor.getLong(4);
                        long last_change_date = cursor.getLong(5);
                        int status = cursor.getInt(6);
                        byte[] byte_bitmap = cursor.getBlob(7);
                        String str_result = cursor.getString(8);

                        writer.writeStartObject();

                        writer.writeStringField("uuid", str_uuid);
                        writer.writeStringField("add_uuid", str_add_uuid);
                        writer.writeNumberField("premium", premium);
                        writer.writeNumberField("start_date", start_date);
                        writer.writeNumberField("last_change_date", last_change_date);
                        writer.writeNumberField("status", status);
                        // A null bitmap leaves the key out entirely; on import the entry then
                        // stores a null bitmap.
                        if (byte_bitmap != null) {
                            writer.writeFieldName("bitmap");
                            writer.writeBinary(Base64Variants.getDefaultVariant(), byte_bitmap, 0, byte_bitmap.length);
                        }
                        writer.writeStringField("result", str_result);

                        writer.writeEndObject();

                        // The date and version here are start_date and last_change_date, the same
                        // values loadLocalContent records for the same plan.
                        list.add(new ManifestEntry(
                                "plans",
                                str_uuid,
                                start_date,
                                last_change_date,
                                local_host,
                                0));
                    } catch (Exception e)
                    {
                        // A failing plan is skipped and gets no manifest entry; a failing writer
                        // stops the export.
                        e.printStackTrace();
                        if (e instanceof IOException) throw (IOException) e;
                    }
                }
            }
        }

        // Reached only after every row has been handled; a rethrown IOException leaves the array
        // unclosed.
        writer.writeEndArray();

        writer.writeEndObject();

        return list;
    }
}
