/*
 * Gathers small static string, arithmetic and null-check helpers together with one object that
 * serves several callback interfaces. The callbacks wrap a database open failure in
 * DbTimeoutException, clean the installer package name, and pick a Bluetooth preference summary.
 * They also hand out one lazily created single-thread scheduler and ignore reported failures. The
 * executor is the only state the class holds.
 */
package app.broadcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.StringConcat;
import androidx.preference.Preference;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.components.Lazy;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.settings.SpXBluetoothDevicePreference;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.math3.linear.ArrayRealVector;

import ble.BluetoothDeviceInfo;
import components.EnvironmentProvider;
import components.TaskRequest;
import events.Events;
import registry.Registry;
import kotlin.jvm.internal.Intrinsics;
import storage.DbTimeoutException;
import telemetry.TelemetryHolder;

public final class SharedHelpers implements EnvironmentProvider, Events.Callback, OnFailureListener, Registry.ResultCallback, Preference.SummaryProvider {
    /** The one scheduled executor that getScheduledExecutor hands out, made on first use. */
    private static final Lazy<ScheduledExecutorService> SCHEDULER = new Lazy<>(Executors::newSingleThreadScheduledExecutor);

    /**
     * The color is set on the paint passed in, but the returned Paint is a separate new object
     * built only from flags.
     */
    public static Paint setColorAndNewPaint(Paint paint, int color, int flags) {
        paint.setColor(color);
        return new Paint(flags);
    }

    /**
     * For example, concatIntPair("w", 3, "x", 4) returns "w3x4".
     */
    public static String concatIntPair(String prefix, int first, String separator, int second) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static String concat(String prefix, String suffix) {
        return new StringBuilder(prefix).append(suffix).toString();
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * This mutates the caller's builder, so the returned string also contains whatever the builder
     * held before.
     */
    public static String appendIntAndString(StringBuilder stringBuilder, int value, String suffix) {
        stringBuilder.append(value);
        stringBuilder.append(suffix);
        return stringBuilder.toString();
    }

    public static StringBuilder buildTagged(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /**
     * Observers of uri are notified after the transaction ends, whether it was committed or rolled
     * back.
     */
    public static void endTransactionAndNotify(SQLiteDatabase database, MatDbProvider matDbProvider, Uri uri, ContentObserver contentObserver) {
        database.endTransaction();
        matDbProvider.getContext().getContentResolver().notifyChange(uri, contentObserver);
    }

    public static void logError(Object service, String message) {
        Log.e(service.getClass().getSimpleName(), message);
    }

    /**
     * Each getClass call throws NullPointerException when its receiver is null, so a null argument
     * fails here.
     */
    public static void checkNotNull(Object telemetryCallback) {
        TelemetryHolder.getInstance().getClass();
        telemetryCallback.getClass();
    }

    // String concatenation builders from variable data
    public static void appendAll(StringBuilder stringBuilder, String prefix, int value, String suffix) {
        stringBuilder.append(prefix);
        stringBuilder.append(value);
        stringBuilder.append(suffix);
    }

    /**
     * The preference key is the string resource keyResId, looked up through the context's
     * resources.
     */
    public static boolean getPreferenceBoolean(Context context, int keyResId, SharedPreferences sharedPreferences, boolean defaultValue) {
        return sharedPreferences.getBoolean(context.getResources().getString(keyResId), defaultValue);
    }

    /**
     * A zero flag means the parameter was null. Any other value returns at once.
     */
    public static void throwIfParamNull(int notNull, String paramName) {
        if (notNull == 0) {
            // skip past the Intrinsics frames to find the calling method
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String intrinsicsName = Intrinsics.class.getName();
            String helperName = SharedHelpers.class.getName();
            int index = 0;
            // Stops at the first Intrinsics frame or at this helper's own frame, which is always on
            // the current stack.
            while (!stackTrace[index].getClassName().equals(intrinsicsName)
                    && !stackTrace[index].getClassName().equals(helperName)) {
                ++index;
            }
            // Skips every consecutive Intrinsics or helper frame, so index lands on the first frame
            // outside both, taken as the caller.
            while (stackTrace[index].getClassName().equals(intrinsicsName)
                    || stackTrace[index].getClassName().equals(helperName)) {
                ++index;
            }
            StackTraceElement caller = stackTrace[index];
            // For example, a null parameter id in Foo.bar gives "Parameter specified as non-null
            // is null: method Foo.bar, parameter id".
            String message = StringConcat.concatToBuilder("Parameter specified as non-null is null: method ", caller.getClassName(), ".",
                    caller.getMethodName(), ", parameter ").append(paramName).toString();
            NullPointerException exception = new NullPointerException(message);
            sanitizeStackTrace(exception, Intrinsics.class.getName());
            throw exception;
        }
    }

    /** Drops the frames up to the last one of className from the throwable's stack trace. */
    private static void sanitizeStackTrace(Throwable throwable, String className) {
        StackTraceElement[] frames = throwable.getStackTrace();
        // If className never appears in the trace, last stays -1 and the copy starts at index 0,
        // so the whole trace is kept.
        int last = -1;
        for (int i = 0; i < frames.length; i++) {
            if (className.equals(frames[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(frames, last + 1, frames.length));
    }

    @Override
    public Object apply(Object object) {
        // Never returns normally. A Throwable argument is wrapped as the cause of
        // DbTimeoutException, and any other argument fails the cast.
        Throwable cause = (Throwable) object;
        throw new DbTimeoutException("Timed out while trying to open db.", cause);
    }

    @Override
    public String getInstallerName(Context context) {
        // The package manager returns null when no installer is recorded.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer name becomes an empty string; only non-null names are passed to
        // the blank and slash replacement.
        installer = installer != null ? installer.replace(' ', '_').replace('/', '_') : "";
        return installer;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        // The cast means this provider only works for SpXBluetoothDevicePreference instances.
        SpXBluetoothDevicePreference devicePreference = (SpXBluetoothDevicePreference) preference;
        BluetoothDeviceInfo device = devicePreference.savedDevice;
        Context context = devicePreference.context;
        String summary;
        // In every branch a non-empty name wins, then a non-empty address, and otherwise the
        // fallback string resource. For example, name "" and address "X1" give "X1".
        if (device != null) {
            String name = device.getName();
            String address = device.address;
            if (address != null && name != null) {
                if (!name.isEmpty()) {
                    summary = name;
                } else if (!address.isEmpty()) {
                    summary = address;
                } else {
                    summary = context.getString(2131952028);
                }
            } else if (address == null) {
                summary = name != null && !name.isEmpty() ? name : context.getString(2131952028);
            } else if (!address.isEmpty()) {
                summary = address;
            } else {
                summary = context.getString(2131952028);
            }
        } else {
            summary = context.getString(2131952028);
        }
        return summary;
    }

    // Multiply-add helpers
    public static double scaleOffset(double a, double b, double c, double d) {
        // For example, a=5, b=2, c=3, d=1 gives (5-2)*3+1 = 10.
        return (a - b) * c + d;
    }

    public static double scaleEntryOffset(ArrayRealVector v, int i, double b, double c) {
        return v.getEntry(i) * b + c;
    }

    public static int scaleDivideOffset(int a, int b, int c, int d) {
        // Integer division truncates: 7, 3, 4, 1 gives 21/4 = 5, then 6. A zero c throws
        // ArithmeticException.
        return a * b / c + d;
    }

    // requireNonNull pattern
    public static void requireNonNullArg(int notNull, String message) {
        // A null message becomes the text "null" through String.valueOf.
        if (notNull == 0) {
            throw new NullPointerException(String.valueOf(message));
        }
    }

    public static void throwNull(Object value) {
        // Always throws NullPointerException, and the argument is ignored.
        throw null;
    }

    // helper: multiply-subtract-divide
    public static double solveLinear(double a, double b, double c, double d) {
        // Solves a*b + d*x = c for x. For example, a=2, b=3, c=10, d=2 gives (10-6)/2 = 2. A zero
        // d gives an infinite or NaN result rather than an exception.
        return (c - a * b) / d;
    }

    public static String stateName(int state) {
        if (state == 1) {
            return "IDLE";
        }
        if (state == 2) {
            return "QUEUING";
        }
        if (state == 3) {
            return "QUEUED";
        }
        if (state == 4) {
            return "RUNNING";
        }
        // Codes outside 1 to 4 return the four-letter text "null", not a null reference.
        return "null";
    }

    public static String directionName(int direction) {
        if (direction == 1) {
            return "SENT";
        }
        if (direction == 2) {
            return "RECEIVED";
        }
        // Only 1 and 2 are named. Anything else yields the text "null".
        return "null";
    }

    public static String resultCodeName(int code) {
        if (code == 1) {
            return "OK";
        }
        if (code == 2) {
            return "BAD_CONFIG";
        }
        if (code == 3) {
            return "AUTH_ERROR";
        }
        // Codes outside 1 to 3 yield the text "null".
        return "null";
    }

    @Override
    public Object getScheduledExecutor(TaskRequest taskRequest) {
        // The task request is not consulted; every call returns the same shared executor.
        return SCHEDULER.get();
    }

    @Override
    public void onFailure(Exception exception) {
    }

    /** Appends prefix, the number and suffix to out, as the spoken announcements build them. */
    public static void appendNumber(StringBuilder out, String prefix, int number, String suffix) {
        out.append(prefix);
        out.append(number);
        out.append(suffix);
    }
}
