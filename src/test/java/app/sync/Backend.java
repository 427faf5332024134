package app.sync;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import backendserver.BackendServer;

/** Starts the backend replacement with the test certificate for 127.0.0.1, trusted as a device trusts the real one. */
public final class Backend {
    private static SSLSocketFactory previous;

    /** Trusts the test certificate for every HTTPS connection and gives it as the replacement servers' context. */
    public static SSLContext trust() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Backend.class.getResourceAsStream("/map/tileserver.p12")) {
            keys.load(in, "tileserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "tileserver".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return ssl;
    }

    public static BackendServer start() throws Exception {
        return new BackendServer(trust());
    }

    public static void restore() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
    }

    public static void stop(BackendServer server) {
        restore();
        server.stop();
    }
}
