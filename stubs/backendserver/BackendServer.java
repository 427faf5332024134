package backendserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own backend and its OAuth2 token endpoints, over HTTPS on 127.0.0.1 (the
 * app reaches it through the base URLs in its ProviderPreferences settings: beu, sau, stu, dssu,
 * sfbm, iidu ...). It keeps every request it gets and stores what the code sends:
 * <ul>
 * <li>A GET with lastknowninstid in its query gets {"instid": that id} if this server handed it
 * out, else a new one.</li>
 * <li>GET /oauth2/authorize redirects to redirect_uri with a new code; POST /oauth2/token trades a
 * code or a refresh token it issued for new tokens (anything else gets 400).</li>
 * <li>PUT or POST elsewhere stores the body under its path and answers {"result":"ok"}, or, where
 * content was published under that path, {"result": that content}; GET answers
 * {"result":[the bodies stored under the path]}.</li>
 * <li>Smashrun's upload, a POST to .../my/activities/, is stored likewise and answered
 * {"activityIds":[the number of the stored activity under that path]}.</li>
 * </ul>
 */
public final class BackendServer {
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final HttpsServer server;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    public final Map<String, List<String>> stored = Collections.synchronizedMap(new HashMap<String, List<String>>());
    public final Map<String, String> published = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> codes = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> refreshTokens = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> instIds = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer(SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Content the backend's operators put up: a POST to path answers it as its result. */
    public void publish(String path, String json) {
        published.put(path, json);
    }

    public List<String> stored(String path) {
        List<String> list = stored.get(path);
        return list == null ? new ArrayList<String>() : list;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        Request request = new Request(method, path, body);
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
            request.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        requests.add(request);

        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.endsWith("/oauth2/authorize")) {
            String code = UUID.randomUUID().toString();
            codes.add(code);
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (method.equals("GET") && query.containsKey("lastknowninstid")) {
            String id = instIds.contains(query.get("lastknowninstid")) ? query.get("lastknowninstid") : UUID.randomUUID().toString();
            instIds.add(id);
            answer(exchange, 200, "{\"instid\":\"" + id + "\"}");
            return;
        }
        if (path.endsWith("/oauth2/token")) {
            Map<String, String> form = form(body);
            boolean known = "authorization_code".equals(form.get("grant_type")) && codes.remove(form.get("code"))
                    || "refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.get("refresh_token"));
            if (!known) {
                answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
            answer(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\","
                    + "\"refresh_token\":\"" + refresh + "\",\"expires_in\":2592000}");
            return;
        }
        if (method.equals("GET")) {
            answer(exchange, 200, "{\"result\":[" + String.join(",", stored(path)) + "]}");
            return;
        }
        int id;
        synchronized (stored) {
            List<String> list = stored.get(path);
            if (list == null)
                stored.put(path, list = new ArrayList<>());
            list.add(body);
            id = list.size();
        }
        if (path.endsWith("/my/activities/")) {
            answer(exchange, 200, "{\"activityIds\":[" + id + "]}");
            return;
        }
        String content = published.get(path);
        answer(exchange, 200, "{\"result\":" + (content == null ? "\"ok\"" : content) + "}");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
