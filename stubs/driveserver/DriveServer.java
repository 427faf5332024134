/*
 * Keeps the folder's files in a synchronized, insertion-ordered map that put(), uploads and
 * deletes change, and serves it over HTTPS on a free loopback port. Each request's bearer token is
 * checked against those grant() issued, and then the path and method pick the action.
 */
package driveserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for Google Drive's v3 REST API over HTTPS on 127.0.0.1 (the app reaches it through the
 * "gdru" root-URL setting). It keeps the files of one app-data folder in memory and answers the
 * calls the backup makes: files.list with a name query (name = '..', name contains '..', joined
 * by "and"), files.create as a resumable upload, files.get with alt=media (honouring Range),
 * files.delete and about.get's storage quota. Requests must carry a bearer token that grant()
 * issued, else 401.
 */
public final class DriveServer {
    public static final class StoredFile {
        public final String id;
        public final String name;
        public final byte[] content;
        public final long modifiedTime;

        StoredFile(String id, String name, byte[] content, long modifiedTime) {
            this.id = id;
            this.name = name;
            this.content = content;
            this.modifiedTime = modifiedTime;
        }
    }

    private final HttpsServer server;
    public final Map<String, StoredFile> files = Collections.synchronizedMap(new LinkedHashMap<String, StoredFile>());
    private final Map<String, String> pendingUploads = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    public long quotaLimit = 15L * 1024 * 1024 * 1024;

    public DriveServer(SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Root URL as the Drive client takes it (ends with a slash). */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** An access token for the signed-in account; requests must carry one of these. */
    public String grant() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    /** A file another installation put into the folder. */
    public String put(String name, byte[] content) {
        StoredFile file = new StoredFile(UUID.randomUUID().toString().replace("-", ""), name, content, System.currentTimeMillis());
        files.put(file.id, file);
        return file.id;
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        synchronized (files) {
            for (StoredFile f : files.values())
                names.add(f.name);
        }
        return names;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // one request per connection: the JDK server can leave a request on a reused TLS connection unread
        exchange.getResponseHeaders().set("Connection", "close");
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Granted tokens stay valid until the server stops, while Drive's access tokens
            // expire.
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                answer(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            byte[] body = read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);

            if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
                String uploadId = UUID.randomUUID().toString();
                pendingUploads.put(uploadId, new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name"));
                exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                answer(exchange, 200, "");
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && pendingUploads.containsKey(query.get("upload_id"))) {
                String id = put(pendingUploads.remove(query.get("upload_id")), body);
                answer(exchange, 200, json(files.get(id)).toString());
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                JSONArray list = new JSONArray();
                synchronized (files) {
                    for (StoredFile f : files.values())
                        if (matches(f.name, query.get("q")))
                            list.put(json(f));
                }
                answer(exchange, 200, new JSONObject().put("files", list).toString());
            } else if (path.startsWith("/drive/v3/files/")) {
                StoredFile file = files.get(path.substring("/drive/v3/files/".length()));
                if (file == null) {
                    answer(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                } else if (method.equals("DELETE")) {
                    files.remove(file.id);
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                } else if ("media".equals(query.get("alt"))) {
                    sendContent(exchange, file.content);
                } else {
                    answer(exchange, 200, json(file).toString());
                }
            } else if (path.equals("/drive/v3/about")) {
                long usage = 0;
                synchronized (files) {
                    for (StoredFile f : files.values())
                        usage += f.content.length;
                }
                answer(exchange, 200, new JSONObject().put("storageQuota", new JSONObject()
                        .put("limit", String.valueOf(quotaLimit)).put("usage", String.valueOf(usage))).toString());
            } else {
                answer(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            }
        } catch (JSONException | RuntimeException e) {
            answer(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Bad request\"}}");
        }
    }

    /** Drive's query: terms joined by " and "; "trashed = false" holds for every kept file. */
    private static boolean matches(String name, String q) {
        if (q == null || q.isEmpty())
            return true;
        for (String term : q.split(" and ")) {
            term = term.trim();
            if (term.startsWith("name contains ")) {
                if (!name.contains(literal(term.substring("name contains ".length()))))
                    return false;
            } else if (term.startsWith("name = ")) {
                if (!name.equals(literal(term.substring("name = ".length()))))
                    return false;
            } else if (!term.equals("trashed = false")) {
                return false;
            }
        }
        return true;
    }

    private static String literal(String quoted) {
        return quoted.trim().replaceAll("^'|'$", "").replace("\\'", "'");
    }

    private static JSONObject json(StoredFile f) throws JSONException {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("kind", "drive#file").put("id", f.id).put("name", f.name)
                .put("modifiedTime", rfc3339.format(new Date(f.modifiedTime))).put("size", String.valueOf(f.content.length));
    }

    private static void sendContent(HttpExchange exchange, byte[] content) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = content.length - 1;
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] parts = range.substring(6).split("-", -1);
            from = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty())
                to = (int) Math.min(to, Long.parseLong(parts[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        int length = Math.max(0, to - from + 1);
        exchange.sendResponseHeaders(range != null && content.length > 0 ? 206 : 200, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content, from, length);
            }
        }
        exchange.close();
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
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
