package com.mivatec.utils.billing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.global_utils.Encrypt;
import com.mivatec.global_utils.Swatch;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadPurchasesAsync extends AsyncTask<JSONObject, Void, Integer> {

    private static final boolean DEBUG = false;

    private static final String API = "https://purchases.fitsync.example/400/setPurchase400.php";
    private WeakReference<Context> mContextReference;
    private WeakReference<String> mInstIdReference;

    public UploadPurchasesAsync(Context context, String instanceId){
        // obtain a weak reference to the context
        mContextReference = new WeakReference<>(context);
        mInstIdReference = new WeakReference<>(instanceId);
    }

    /**
     * Reads one result object and pairs its "token" with the "sync_time" that follows it. A
     * sync_time seen before any token, or after an empty token, is dropped, so the server must
     * send token first. Other fields are skipped.
     */
    private static JSONArray arrayReader( JsonReader jsonReader) throws Exception {
        JSONArray jsonArray = new JSONArray();
        jsonReader.beginObject(); // top collector object
        JSONObject jsonObject = null;
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            switch (name) {
                case "token": {
                    String match = jsonReader.nextString();
                    // A new token always resets the pending entry, so a sync_time is never
                    // attached to a previous token.
                    jsonObject = null;
                    if( match != null && ! match.isEmpty() ){
                        jsonObject = new JSONObject();
                        jsonObject.put( "token", match );
                    }
                    break;
                }
                case "sync_time": {
                    long timestamp = jsonReader.nextLong();
                    if( jsonObject != null && jsonObject.has( "token" ) ){
                        jsonObject.put( "sync_time", timestamp );
                        jsonArray.put( jsonObject );
                    }
                    break;
                }
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();

        return jsonArray;
    }

    @Override
    protected Integer doInBackground(JSONObject... jsopObjects) {
        // Stays -1 when the context is gone, nothing is uploaded, or an exception occurs before a
        // status is read.
        int responseCode = -1;

        // Both timeouts are in milliseconds.
        final int READ_TIMEOUT = 20000;
        final int CONNECT_TIMEOUT = 15000;
        String authString="username:password";
        URL serverUrl;
        Cursor cursor;

        // Both references may already be cleared. Without a context the task does nothing and
        // returns -1.
        Context context = mContextReference.get();
        String instId = mInstIdReference.get();

        if( context != null ){
            ContentResolver resolver = context.getContentResolver();

            HashMap <String, JSONObject> servedTokens = new HashMap<String, JSONObject>();

            // collect the tokens of the served purchases
            String jsonPurchase;
            JSONObject purchase;
            String token;
            String sku;
            boolean verified;
            long purchase_time;

            // This pass must finish before the release pass, otherwise served purchases would be
            // released.
            for( JSONObject jsonObject: jsopObjects ){
                try {
                    // convert this json object to a wrapped purchase object
                    jsonPurchase = jsonObject.getString("purchase");
                    // get the token of this purchase
                    purchase = new JSONObject(jsonPurchase);
                    token = purchase.getString( "purchaseToken" );

                    // Only the token matters here. Keeping the whole wrapper lets the release pass
                    // below check membership in one lookup.
                    servedTokens.put( token, jsonObject );

                } catch (Exception e) {
                    // ignore malformed purchases
                }
            }

            // All stored times are Unix seconds, matching update_time, release_time and
            // purchase_time.
            long now = Swatch.getInstance().currentTimeMillis()/1000L;

            // update our database, if something is released
            cursor = null;
            try {
                // Select All Query
                cursor = resolver.query(MatDbProvider.PURCHASES_URI,null,null,null,null);

                // move through list
                if (cursor != null) {
                    String recToken;
                    long updateTime;
                    long releaseTime;
                    while (cursor.moveToNext()) {

                        recToken = cursor.getString(0);
                        // The numeric column indexes assume the provider's projection order is
                        // token, sku, purchase, verified, purchase_time, release_time,
                        // update_time, sync_time. Reordering the provider's columns breaks every
                        // read here.
                        updateTime = cursor.getLong(6);
                        releaseTime = cursor.getLong(5);

                        // set the release if needed
                        if( ! servedTokens.containsKey( recToken ) && releaseTime == 0L ) {
                            ContentValues values = new ContentValues();
                            values.put("release_time", now); // Timestamp seconds
                            // modified time!
                            if( now > updateTime ) {
                                values.put("update_time", now); // Timestamp seconds
                            }else{
                                values.put("update_time", (updateTime + 1L)); // Timestamp seconds
                            }


                            String where = "token=?";
                            String[] selectionArgs = {recToken}; // token

                            resolver.update(MatDbProvider.PURCHASES_URI, values, where, selectionArgs);
                        }
                    }
                    // The finally block closes the cursor only when this line was not reached
                    // because of an exception.
                    cursor.close();
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // check and re-add/update purchases in our internal database
            for( JSONObject jsonObject: jsopObjects ) {

                // update database
                try {
                    // convert this json object to a wrapped purchase object
                    jsonPurchase = jsonObject.getString("purchase");
                    // get some values form this purchase
                    purchase = new JSONObject(jsonPurchase);
                    token = purchase.getString( "purchaseToken" );
                    sku = purchase.getString( "productId" );
                    verified = jsonObject.getBoolean( "verified" );
                    // purchase time in unix stamp, sec!
                    purchase_time = purchase.getLong( "purchaseTime" )/1000L;

                    long gUpdateTime = 0L;
                    long gReleaseTime = 0L;
                    long sUpdatePurchaseTime = 0L;
                    String sToken, sSku, sPurchase;
                    int sVerified;
                    boolean localPurchaseNeedsUpdate = true;

                    sToken = null;
                    sSku = null;
                    sVerified = 0;
                    sPurchase = null;
                    // get a possible purchase with this token
                    String[] selectionArgs = {token}; // our token
                    // The cursor variable is reused per purchase and closed right after the single
                    // row is read.
                    cursor = resolver.query(MatDbProvider.PURCHASES_URI, null, "token=?", selectionArgs, null);
                    if (cursor != null) {
                        if( cursor.moveToNext() ) {
                            sToken = cursor.getString(0);
                            sSku = cursor.getString(1);
                            sPurchase = cursor.getString(2);
                            // now decrypt the purchase string
                            sPurchase = Encrypt.decryptString( sPurchase );
                            sVerified = cursor.getInt(3);
                            sUpdatePurchaseTime = cursor.getLong(4);
                            gUpdateTime = cursor.getLong(6);
                            gReleaseTime = cursor.getLong(5);
                        }
                        cursor.close();
                    }

                    // Only a fully read stored row can be judged current. Otherwise the purchase
                    // is rewritten or inserted.
                    if( sToken!=null && sSku!=null && sPurchase!=null ) {
                        // check if we need an update: different json string, verified or date
                        if (      jsonPurchase.equals(sPurchase)
                               && purchase_time == sUpdatePurchaseTime
                               && sku.equals(sSku )
                               && gReleaseTime<=0L // not released
                               && verified == (sVerified>0) ) {
                            // data's up to date, just continue
                            localPurchaseNeedsUpdate = false;
                        }
                    }


                    if (localPurchaseNeedsUpdate) {
                        // We need to do some action on this purchase if we got no purchase or a new version of the old one

                        if( sToken != null ) {
                            // we need to update the purchase in our database
                            // now we need to replace and update the information in our local database
                            ContentValues values = new ContentValues();
                            // encrypt the purchase string
                            jsonPurchase = Encrypt.encryptString( jsonPurchase );
                            values.put("purchase", jsonPurchase );
                            values.put("verified", ( verified ? 1 : 0 ) );
                            // purchase time in unix stamp, sec!
                            values.put("purchase_time", purchase_time);
                            // the sku!
                            values.put("sku", sku);
                            // modified time!
                            if( now > gUpdateTime ) {
                                values.put("update_time", now); // Timestamp seconds
                            }else{
                                values.put("update_time", (gUpdateTime + 1L)); // Timestamp seconds
                            }
                            // we purge a release
                            values.put("release_time", 0 );

                            // Which row to update, based on the token
                            String where  = "token=?";
                            // This will go into the whereArgs array. The ? get replaced in turn.
                            selectionArgs = new String[]{sToken};

                            resolver.update(MatDbProvider.PURCHASES_URI, values, where, selectionArgs);
                        }else{
                            // we need to add this object to our internal database
                            ContentValues values = new ContentValues();
                            values.put("token", token );
                            // encrypt the purchase string
                            jsonPurchase = Encrypt.encryptString( jsonPurchase );
                            values.put("purchase", jsonPurchase );
                            values.put("verified", ( verified ? 1 : 0 ) );
                            // purchase time in unix stamp, sec!
                            values.put("purchase_time", purchase_time);
                            // the sku!
                            values.put("sku", sku);
                            // sync_time is left unset, so the upload query selects the new row
                            // through "sync_time IS NULL".
                            values.put("update_time", (now) ); // Timestamp seconds

                            // Execute actual insert
                            resolver.insert( MatDbProvider.PURCHASES_URI, values);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // now create an upload array for our server
            JSONArray servercallArray = new JSONArray();

            String cToken;
            String cSku;
            long cSynctime;
            long cUpdate;

            // get all unsynced records, for upload to the server
            // 1. compare the sync time with the update_time
            String cPurchaseStr;
            int iVerified;
            long lReleaseTime;
            long lPurchaseTime;
            cursor = null;
            try {
                String[] selectionArgs = {};
                // A row is sent when it was never synced or was changed after its last sync, which
                // the strictly growing update_time guarantees.
                String where = "sync_time IS NULL OR sync_time < update_time";
                cursor = resolver.query(MatDbProvider.PURCHASES_URI,null,where,selectionArgs,null);

                // move through list
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        cToken = cursor.getString(0);
                        cSku = cursor.getString(1);
                        cPurchaseStr = cursor.getString(2);
                        // now decrypt the purchase string
                        cPurchaseStr = Encrypt.decryptString( cPurchaseStr );
                        iVerified = cursor.getInt(3);
                        lPurchaseTime = cursor.getLong(4);
                        lReleaseTime = cursor.getLong(5);
                        cUpdate = cursor.getLong(6);
                        cSynctime = cursor.getLong(7);

                        // now add this item to our array
                        JSONObject entry = new JSONObject();
                        entry.put( "token", cToken );
                        entry.put( "sku", cSku );
                        // The decrypted purchase is sent as a nested object, not as a string. A
                        // row whose purchase is not valid JSON ends the whole collection through
                        // the catch below.
                        entry.put( "purchase", new JSONObject(cPurchaseStr) );
                        entry.put( "verified", (iVerified > 0) );
                        entry.put( "purchase_time", lPurchaseTime );
                        entry.put( "release_time", lReleaseTime );
                        entry.put( "update_time", cUpdate );
                        entry.put( "sync_time", cSynctime );
                        // Add this object to the result array
                        servercallArray.put(entry);
                    }

                }
            } catch (Exception err) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // 2. If there is something, connect to our server
            if( servercallArray.length()>0 && instId != null && !instId.isEmpty() ) {
                HttpsURLConnection urlConnection = null;
                JsonReader  jsonReader = null;
                InputStream in = null;
                JSONObject senddata;

                try {
                    String name;

                    senddata = new JSONObject();
                    senddata.put( "instid", instId );
                    senddata.put( "purchases", servercallArray );

                    jsonPurchase = senddata.toString();

                    serverUrl = new URL(API);

                    urlConnection = (HttpsURLConnection) serverUrl.openConnection();
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

                    // The body is always non-empty here because it contains at least the instance
                    // id, so output is always enabled.
                    if (!jsonPurchase.isEmpty()) {
                        // make a push ? need to do some content transfer ...
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestProperty("Content-Type", "application/json");

                    }
                    // connect
                    urlConnection.connect();
                    // Writing the body after connect() is allowed, since the request is only sent
                    // once the response code is requested.
                    if (!jsonPurchase.isEmpty()) {
                        // Send post data request
                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream( ));
                        wr.writeBytes( jsonPurchase );
                        wr.close();
                    }

                    responseCode = urlConnection.getResponseCode();
                    // Any status other than 200 leaves every sync_time untouched, so all pending
                    // rows are retried later.
                    if( responseCode == HttpURLConnection.HTTP_OK ) {
                        // we got some answer, and maybe some json data
                        // get the data
                        in = urlConnection.getInputStream();

                        // We have information back, first update the database about success sync ...
                        JSONArray jsonContent;

                        jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));

                        // parse the upload results
                        jsonReader.beginObject(); // top collector object
                        jsonContent = null;
                        while (jsonReader.hasNext()) {
                            name = jsonReader.nextName();
                            // A null value is consumed explicitly so the name/value sequence stays
                            // aligned.
                            if (jsonReader.peek() != JsonToken.NULL) {
                                // depending on the element name
                                switch (name) {
                                    case "result":
                                        jsonReader.beginArray();
                                        while (jsonReader.hasNext()) {
                                            // arrayReader consumes exactly one object per call,
                                            // leaving the reader at the next array element.
                                            jsonContent = arrayReader( jsonReader );
                                        }
                                        jsonReader.endArray();
                                        break;
                                    default:
                                        jsonReader.skipValue();
                                        break;
                                }
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();

                        // make the update
                        if( jsonContent != null && jsonContent.length()>0 ){
                            // now we update the sync value
                            for( int i = 0; i < jsonContent.length(); i++ ) {
                                JSONObject rec = jsonContent.getJSONObject(i);

                                String tokenstr = rec.getString("token");
                                long timestamp = rec.getLong("sync_time");

                                // now we need to replace and update the information in our local database
                                ContentValues values = new ContentValues();
                                // The server's timestamp is stored as given. Because the next
                                // update_time must exceed it for a resend, the server and local
                                // clocks are both in seconds.
                                values.put("sync_time", timestamp); // sync time

                                // Which row to update, based on the token
                                String where  = "token=?";
                                // This will go into the whereArgs array. The ? get replaced in turn.
                                String[] whereArgs = {tokenstr};

                                resolver.update(MatDbProvider.PURCHASES_URI, values, where, whereArgs);
                            }
                        }
                    }


                } catch (Exception e) {
                } finally {

                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e1) {
                        }
                    }
                    if (jsonReader != null) {
                        try {
                            jsonReader.close();
                        } catch (IOException e1) {
                        }
                    }
                }
            }
        }

        return responseCode;
    }
}
