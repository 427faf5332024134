/*
 * Runs NoticeSync against a local BackendServer that is started before each test and stopped after
 * it. The provider preferences' dssu entry is pointed at the server's notice path, and two notices
 * are published. After a sync, the provider's ADS_URI table is read. A second sync then shows what
 * the client sends back to the server.
 */
package app.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.MatDbProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import backendserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeSyncTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = Backend.start();
    }

    @After
    public void stop() {
        Backend.stop(server);
    }

    /** DataWorker's "dat" job: the notices the server publishes land in the provider; inactive ones don't. */
    @Test
    public void syncNoticesMirrorsActiveNotices() throws Exception {
        ProviderPreferences prefs = ProviderPreferences.getInstance(context);
        // commit writes the URL synchronously, so the sync below reads it.
        prefs.edit().putString("dssu", server.url() + "/v1/notices").commit();
        // n1 is active and n2 is inactive; only n1 may end up in the table.
        server.publish("/v1/notices", "[{\"uuid\":\"n1\",\"type\":0,\"active\":1,"
                + "\"last_change_date\":\"2026-12-01 10:00:00\",\"button_text\":\"Open\"},"
                + "{\"uuid\":\"n2\",\"type\":0,\"active\":0}]");

        NoticeSync.syncNotices(context, prefs, "inst-1", 42, "en");

        try (Cursor c = context.getContentResolver().query(MatDbProvider.ADS_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("n1", c.getString(c.getColumnIndexOrThrow("uuid")));
            assertEquals("Open", c.getString(c.getColumnIndexOrThrow("button_text")));
        }
        // the next sync tells the server which notice this device holds
        NoticeSync.syncNotices(context, prefs, "inst-1", 42, "en");
        // Index 1 of the bodies the server stored for this path is read as the second sync's
        // request; it must name the install id and list n1 as the notice held.
        JSONObject sent = new JSONObject(server.stored("/v1/notices").get(1));
        assertEquals("inst-1", sent.getString("instid"));
        assertEquals("n1", sent.getJSONArray("content").getJSONObject(0).getString("uuid"));
        // The first request must already carry Basic authorization.
        assertTrue(server.requests.get(0).headers.get("authorization").startsWith("Basic "));
    }
}
