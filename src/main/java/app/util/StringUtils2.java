package app.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;

/**
 * Small string and value helpers shared by many screens: concatenations, resource text appended
 * to a builder, preference-key comparison and the LMS growth-curve term.
 */
public final class StringUtils2 {

    public static String concat(String first, int value, String last) {
        return first + value + last;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** Appends both strings to the builder and returns its whole text. */
    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    /** A new builder holding first then second, for further appends. */
    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /** Appends the resource string to the builder and returns its whole text. */
    public static String appendString(Resources resources, int resId, StringBuilder builder) {
        return builder.append(resources.getString(resId)).toString();
    }

    /** True when key is the preference key stored under the string resource keyResId. */
    public static boolean isKeyEqual(Context context, int keyResId, String key) {
        return context.getString(keyResId).equals(key);
    }

    /** a * b * c + d, the base term 1 + L * z * S of the LMS growth formula. */
    public static double solveRoot(double a, double b, double c, double d) {
        return a * b * c + d;
    }

    public static HashMap<Class<?>, Object> hashMapOf(Class<?> key, Object value) {
        HashMap<Class<?>, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
