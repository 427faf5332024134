package weatherserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the weather server that com.mivatec.services.WeatherFetcher asks (its URL is the
 * "gweu" setting), over HTTPS on 127.0.0.1. A request ?lat=..&lon=..&instid=..&versioncode=..
 * with basic authorization gets the weather it works out for that place: the temperature falls
 * from 30 degrees at the equator by 0.5 per degree of latitude, the condition id follows the
 * temperature (800 clear above 15, 803 clouds above 0, 600 snow below), and validid says whether
 * an instance id came along. Missing coordinates get 400, a missing authorization 401.
 */
public final class WeatherServer {
    private final HttpsServer server;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public WeatherServer(SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().toString());
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            Map<String, String> params = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            int code;
            String body = "";
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                code = 401;
            } else if (!params.containsKey("lat") || !params.containsKey("lon")) {
                code = 400;
            } else {
                double lat = Double.parseDouble(params.get("lat"));
                double lon = Double.parseDouble(params.get("lon"));
                double temperature = 30.0 - 0.5 * Math.abs(lat);
                int weatherId = temperature > 15.0 ? 800 : temperature > 0.0 ? 803 : 600;
                String instId = params.get("instid");
                boolean valid = instId != null && !instId.isEmpty() && !instId.equals("null");
                body = String.format(Locale.ROOT,
                        "{\"provider\":\"local\",\"temperature\":%.1f,\"weatherid\":%d,\"lat\":%.6f,\"lon\":%.6f,\"validid\":%b}",
                        temperature, weatherId, lat, lon, valid);
                code = 200;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The URL the "gweu" setting takes. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/weather";
    }

    public void stop() {
        server.stop(0);
    }
}
