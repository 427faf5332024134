/*
 * Static one-call wrappers around platform APIs.
 */
package app.broadcast;

import android.icu.util.TimeZone;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;

import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;

public final class CompatUtils {
    public static boolean localeListEquals(Object oldLocales, LocaleList newLocales) {
        // equals is called on newLocales, so it must be non-null; oldLocales may be null or any
        // object.
        return newLocales.equals(oldLocales);
    }

    public static TimeZone utcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    public static Spanned fromHtmlCompat(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static Spliterator spliteratorOf(Collection collection) {
        // Spliterators.spliterator also reports SIZED and SUBSIZED. The listed flags are a promise
        // the caller must keep: the collection is not changed and holds no null elements.
        return Spliterators.spliterator(collection,
                Spliterator.IMMUTABLE
                        | Spliterator.NONNULL
                        | Spliterator.ORDERED);
    }

    public static void registerGnssCallback(LocationManager manager,
                                            GnssStatus.Callback callback,
                                            Handler handler) {
        // Status callbacks arrive on the given handler's thread.
        manager.registerGnssStatusCallback(callback, handler);
    }
}
