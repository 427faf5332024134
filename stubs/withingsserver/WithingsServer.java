package withingsserver;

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
 * Stand-in for the Withings (Nokia) measure service that app.backup2.NokiaCloudProvider reaches through
 * its ProviderPreferences settings (token URL "ntu", data URL "ndu"), over HTTPS on 127.0.0.1. It keeps
 * the measure groups its users' scales uploaded and answers, as the provider reads them:
 * <ul>
 * <li>GET /oauth2_user/authorize2 (the login page, "nau"): the account holder's consent redirects to
 * redirect_uri with a new code.</li>
 * <li>POST /oauth2 with grant_type=authorization_code and a code it issued (the login's exchange), or with
 * action=requesttoken, grant_type=refresh_token and a refresh token it issued:
 * {"status":0,"body":{new access and refresh token, token_type, expires_in, scope, userid}}; otherwise a
 * nonzero status.</li>
 * <li>POST /measure with action=getmeas and a Bearer access token it issued: {"status":0,"body":
 * {"measuregrps":[the groups of that category dated from startdate on]}}, each group with grpid, date,
 * category and its measures (value, type, unit: value * 10^unit); an unknown token gets status 401.</li>
 * </ul>
 */
public final class WithingsServer {
    private final HttpsServer server;
    private final List<String> measureGroups = Collections.synchronizedList(new ArrayList<String>());
    private final List<Long> groupDates = Collections.synchronizedList(new ArrayList<Long>());
    private final List<Integer> groupCategories = Collections.synchronizedList(new ArrayList<Integer>());
    private final Map<String, String> accessTokens = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> refreshTokens = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> codes = Collections.synchronizedMap(new HashMap<String, String>());
    /** The user id of the account holder who signs in on the login page. */
    public final String account = String.valueOf(10000 + new java.util.Random().nextInt(90000));

    public WithingsServer(SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A user's sign-in: the token body the authorization step hands the app. */
    public String signIn(String userId) {
        return tokenBody(userId);
    }

    /** A scale's upload: one measure group; each measure is {value, type, unit}. */
    public void upload(long dateSeconds, int category, int[]... measures) {
        StringBuilder list = new StringBuilder();
        for (int[] m : measures) {
            list.append(list.length() == 0 ? "" : ",")
                    .append("{\"value\":").append(m[0]).append(",\"type\":").append(m[1]).append(",\"unit\":").append(m[2]).append('}');
        }
        synchronized (measureGroups) {
            measureGroups.add("{\"grpid\":" + (measureGroups.size() + 1) + ",\"attrib\":0,\"date\":" + dateSeconds
                    + ",\"category\":" + category + ",\"measures\":[" + list + "]}");
            groupDates.add(dateSeconds);
            groupCategories.add(category);
        }
    }

    private String tokenBody(String userId) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        return "{\"userid\":\"" + userId + "\",\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"expires_in\":10800,\"scope\":\"user.info,user.metrics\",\"token_type\":\"Bearer\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(read(exchange.getRequestBody()));
        if (path.equals("/oauth2_user/authorize2")) {
            String code = UUID.randomUUID().toString();
            codes.put(code, account);
            exchange.getResponseHeaders().set("Location", form(exchange.getRequestURI().getRawQuery()).get("redirect_uri") + "?code=" + code);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (path.equals("/oauth2") && "authorization_code".equals(form.get("grant_type"))) {
            String user = codes.remove(form.get("code"));
            answer(exchange, user == null ? "{\"status\":503,\"error\":\"invalid code\"}"
                    : "{\"status\":0,\"body\":" + tokenBody(user) + "}");
            return;
        }
        if (path.equals("/oauth2") && "requesttoken".equals(form.get("action"))) {
            String user = "refresh_token".equals(form.get("grant_type")) ? refreshTokens.remove(form.get("refresh_token")) : null;
            answer(exchange, user == null ? "{\"status\":503,\"error\":\"invalid refresh_token\"}"
                    : "{\"status\":0,\"body\":" + tokenBody(user) + "}");
            return;
        }
        if (path.equals("/measure") && "getmeas".equals(form.get("action"))) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.containsKey(auth.substring(7))) {
                answer(exchange, "{\"status\":401,\"error\":\"invalid_token\"}");
                return;
            }
            long from = form.containsKey("startdate") ? Long.parseLong(form.get("startdate")) : 0;
            StringBuilder groups = new StringBuilder();
            synchronized (measureGroups) {
                for (int i = 0; i < measureGroups.size(); i++) {
                    if (groupDates.get(i) >= from && (!form.containsKey("category")
                            || groupCategories.get(i) == Integer.parseInt(form.get("category")))) {
                        groups.append(groups.length() == 0 ? "" : ",").append(measureGroups.get(i));
                    }
                }
            }
            answer(exchange, "{\"status\":0,\"body\":{\"updatetime\":" + System.currentTimeMillis() / 1000
                    + ",\"timezone\":\"UTC\",\"measuregrps\":[" + groups + "]}}");
            return;
        }
        answer(exchange, "{\"status\":2555,\"error\":\"unknown action\"}");
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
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
