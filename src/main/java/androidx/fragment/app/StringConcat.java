package androidx.fragment.app;

import android.content.res.Resources;

/** Small string helpers of the app shared by several classes. */
public final class StringConcat {

    /** Appends the string resource id and then suffix to out. */
    public static void q(Resources resources, int id, StringBuilder out, String suffix) {
        out.append(resources.getString(id));
        out.append(suffix);
    }

    /** Joins the five parts in order. */
    public static String k(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    /** Starts a builder with the five parts in order, for the caller to append more. */
    public static StringBuilder n(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    /** Joins the two parts in order. */
    public static String j(String a, String b) {
        return a + b;
    }
}
