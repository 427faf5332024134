package androidx.fragment.app;

import android.content.res.Resources;

/** Small string helpers of the app shared by several classes. */
public final class StringConcat {

    /** Appends the string resource id and then suffix to out. */
    public static void appendString(Resources resources, int id, StringBuilder out, String suffix) {
        out.append(resources.getString(id));
        out.append(suffix);
    }

    /** Joins the five parts in order. */
    public static String concat(String part1, String part2, String part3, String part4, String part5) {
        return part1 + part2 + part3 + part4 + part5;
    }

    /** Starts a builder with the five parts in order, for the caller to append more. */
    public static StringBuilder concatToBuilder(String part1, String part2, String part3, String part4, String part5) {
        return new StringBuilder(part1).append(part2).append(part3).append(part4).append(part5);
    }

    /** Joins the two parts in order. */
    public static String concat(String part1, String part2) {
        return part1 + part2;
    }
}
