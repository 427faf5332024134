/*
 * Static helpers for building and reading HTTP requests: URL and percent encoding, an HMAC-SHA1
 * signature in Base64, query-string parsing, reading a whole response stream as JSON, and writing
 * FormParams as a request body.
 */
package app.auth;

import android.annotation.TargetApi;

import android.util.Base64;

import com.google.api.client.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(8)
public final class HttpUtils {
    /**
     * Matches each <input ...> tag and captures its attribute text, across line breaks and in any
     * letter case.
     */
    private static final Pattern formPattern
            = Pattern.compile("<input(.*?)>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Captures name="value" attribute pairs, matching non-greedily up to the next double quote.
     */
    private static final Pattern formAttrPattern
            = Pattern.compile("(\\w+)=\"(.*?)\"");


    /**
     * A null value encodes to an empty string, and if UTF-8 is not supported the value is returned
     * unencoded.
     */
    public static String urlEncode(final String value) {
        if (null == value)
            return "";

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }


    public static String hmacSha1(String value, String key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Key and value bytes use the platform default charset, and the MAC is Base64-encoded
        // without line breaks and then trimmed.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(keySpec);
        byte[] result = mac.doFinal(value.getBytes());
        final String s = Base64.encodeToString(result, Base64.NO_WRAP);
        String utilConstant = StringUtils.LINE_SEPARATOR;
        return new String(s.getBytes(StandardCharsets.UTF_8)).trim();
    }




    public static String percentEncode(String s) {
        String out;
        try {
            out = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            out = null;
        }
        // Rewrites URLEncoder output character by character: for "a b*~", URLEncoder gives
        // "a+b*%7E", which becomes "a%20b%2A~".
        StringBuilder buf = new StringBuilder(out.length());
        for (int i = 0; i < out.length(); i++) {
            char ch = out.charAt(i);
            if (ch == '*') {
                buf.append("%2A");
            } else if (ch == '+') {
                buf.append("%20");
            } else if (ch == '%' && (i + 1) < out.length()
                    && out.charAt(i + 1) == '7' && out.charAt(i + 2) == 'E') {
                buf.append('~');
                // Skips the "7E" already consumed by the tilde.
                i += 2;
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    public static HashMap parseQuery(final String query)
            throws UnsupportedEncodingException {
        HashMap<String, String> params = new HashMap<String, String>();
        // Pairs are split on '&' and then on '='. A key without '=' gets an empty value, and only
        // the first occurrence of a repeated key is kept, so "a=1&a=2&b" gives {a=1, b=""}.
        String[] queries = query.split("&");
        for (String query1 : queries) {
            String[] split = query1.split("=");
            String key = URLDecoder.decode(split[0], "UTF-8");
            String value = "";
            if (split.length > 1) {
                value = URLDecoder.decode(split[1], "UTF-8");
            }
            if (!params.containsKey(key)) {
                params.put(key, value);
            }
        }
        return params;
    }



    public static JSONObject readJson(final InputStream inputStream)
            throws JSONException {
        final Scanner s = new Scanner(inputStream);
        try {
            // The \A delimiter makes the whole stream a single token, and an empty stream makes
            // next() throw NoSuchElementException. Closing the Scanner also closes the stream.
            return new JSONObject(s.useDelimiter("\\A").next());
        } finally {
            s.close();
        }
    }


    public static void writeForm(final HttpURLConnection connection, final FormParams params)
            throws IOException {
        // The connection must already allow output. The stream is flushed and closed here, which
        // ends the request body.
        final BufferedOutputStream outputStream =
                new BufferedOutputStream(connection.getOutputStream());
        params.writeTo(outputStream);
        outputStream.flush();
        outputStream.close();
    }



}
