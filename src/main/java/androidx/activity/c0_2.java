package androidx.activity;

import android.app.Activity;
import android.content.Context;

import ble.BleHeartRateProvider;
import ble.BleScanner;
import ble.BluetoothWearLinkConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/** Static helpers of the app shared by several screens and services. */
public final class c0_2 {

    /** Throws IllegalStateException when the condition does not hold. */
    public static void d(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * The set of elevation tiles whose download failed, as TileDownloader saved it in dem/hgtfailures;
     * null when nothing was saved yet.
     */
    public static Object H(Context context) throws IOException {
        File file = new File(context.getDir("dem", 0), "hgtfailures");
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * The heart-rate sensor provider for a provider name as stored with the device: "AndroidBLE"
     * for Bluetooth LE belts, "PolarWearLink" for classic Polar belts; null for any other name.
     */
    public static BleScanner I(String providerName) {
        if ("AndroidBLE".equals(providerName)) {
            return new BleHeartRateProvider();
        }
        if ("PolarWearLink".equals(providerName)) {
            return new BluetoothWearLinkConnection();
        }
        return null;
    }

    /**
     * The licence check behind premium features, the back-end account and crash uploads: it passes
     * only while Play billing holds a purchase that b0_2.K verified against the key the server
     * supplies. Billing can't connect here (no Play store), so no purchase is ever held and the
     * check never passes.
     */
    public static boolean L(Context context) {
        return false;
    }

    /**
     * Called by the main screen's onCreate once its toolbar and cloud sync are set up. Nothing in
     * the callers says what else it does, so it does nothing more.
     */
    public static void M(Activity activity) {
    }

    /** The energy of a workout for the user's weight in kg (see CalorieCalculator). */
    public static double F(app.workout.model.WorkoutSummary summary, double weight) {
        return CalorieCalculator.calculate(summary, weight);
    }
}
