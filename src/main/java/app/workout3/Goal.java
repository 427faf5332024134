package app.workout3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A goal or interval training that a recording follows: GoalTrigger (type 9 rows) or
 * IntervalWorkout (type 8 and 10 rows). The recorder feeds it WorkoutState updates and takes the
 * pending signals, note and done flag after each one; the status JSON goes to the screens, which
 * restore it into their own copy loaded from the database.
 */
public abstract class Goal {
    public long id = -1;
    public String name;
    /** Type code, 1 when nothing else is set. */
    public int type = 1;
    /** The goal's definition JSON as loaded. */
    public String json;
    public int sportNumber;
    public boolean premium;
    /** Set from the database: a workout has been recorded with this goal. */
    public boolean executed;

    public abstract String getTitle();

    /** Back to the state before the first update. */
    public abstract void reset();

    public abstract void restoreState(String status);

    public abstract void update(WorkoutState state);

    /** Status JSON as restoreState reads it. */
    public abstract String getStatus();

    /** Text to speak from the last update, "" when none; reading clears it. */
    public abstract String getNote();

    /** True once, on the update that reached the goal. */
    public abstract boolean isDone();

    /** Beep sound 0..4 from the last update, -1 for none; reading clears it. */
    public abstract int getBeepSignal();

    /** Vibration pattern 0..4 from the last update, -1 for none; reading clears it. */
    public abstract int getVibrationSignal();

    /** Heart rate zone bounds, highest first. */
    public abstract void setHeartRateZones(int[] zones);

    /** The recording stopped; the goal keeps its state so the last status can still be shown. */
    public void stop() {
    }

    /** Sync id of a goal's JSON text: its MD5 digest in lower-case hex. */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
