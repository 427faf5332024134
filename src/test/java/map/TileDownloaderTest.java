/*
 * Starts a local HTTPS TileServer and points the three map URL preferences at it. It then requests
 * tiles through TileDownloader, whose listener records the latest state for each tile key. Results
 * are checked in the server's request log and in the TileStore cache. The default socket factory
 * is swapped for the test and restored afterwards.
 */
package map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.prefs2.ProviderPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
public class TileDownloaderTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final Map<String, Integer> states = new HashMap<>();
    private TileServer server;
    private SSLSocketFactory previousFactory;

    @Before
    public void startServer() throws Exception {
        // The stand-in's certificate is trusted the way a device trusts the real server's.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The one PKCS12 store serves both as the server's key and as the client's trust store, so
        // the HTTPS handshake succeeds against the server's own certificate.
        try (InputStream in = getClass().getResourceAsStream("/map/tileserver.p12")) {
            keys.load(in, "tileserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "tileserver".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = new TileServer(ssl);
        // Kept so that stopServer can put back the process-wide default, which other tests rely
        // on.
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // All three map URLs point at the same server, so whichever one the downloader picks
        // reaches it.
        ProviderPreferences.getInstance(context).edit()
                .putString("SHARE_MAPURL_1", server.host())
                .putString("SHARE_MAPURL_2", server.host())
                .putString("SHARE_MAPURL_3", server.host())
                .commit();
    }

    @After
    public void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        server.stop();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s at most, and returns as soon as the listener has
     * reported any state for the key.
     */
    private void awaitState(String key) throws InterruptedException {
        for (int i = 0; i < 200 && !states.containsKey(key); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fetchesTilesFromTheServerInTheSettingsIntoTheTileCache() throws Exception {
        TileDownloader downloader = new TileDownloader(context);
        downloader.listener = (state, key) -> states.put(key, state);

        assertTrue(downloader.requestTile(12, 2145, 1434));
        awaitState("12_2145_1434.png");

        // State 1 is what a successful download reports.
        assertEquals(Integer.valueOf(1), states.get("12_2145_1434.png"));
        // The request path is built as /zoom/x/y.png.
        assertEquals("/12/2145/1434.png", server.requests.get(0));
        File tile = TileStore.getTileFile(context, 12, 2145, 1434);
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(tile)) {
            assertEquals(4, in.read(head));
        }
        // The first four bytes are the PNG signature, so the cached file holds the image itself.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        // Once the download is done, the key is no longer pending.
        assertFalse(TileDownloader.pendingUrls.contains("12_2145_1434.png"));

        // A tile the server does not have ends in state 3 and leaves nothing in the cache.
        assertTrue(downloader.requestTile(20, 1, 1));
        awaitState("20_1_1.png");
        assertEquals(Integer.valueOf(3), states.get("20_1_1.png"));
        assertEquals(null, TileStore.getTileFile(context, 20, 1, 1));
    }
}
