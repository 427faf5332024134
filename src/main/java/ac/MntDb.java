package ac;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * How purchase records are kept in the app's database: the purchase JSON as Base64 of its UTF-8
 * bytes, read back by decode.
 */
public final class MntDb {
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String stored) {
        return new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
