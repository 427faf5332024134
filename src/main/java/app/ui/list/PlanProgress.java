/*
 * Holds a plan's time range and workout counts. toJson writes them under fixed keys and the String
 * constructor reads the same keys back, so the two must change together. StatusUpdateTask stores
 * the toJson output in the plan's result column.
 */
package app.ui.list;

import org.json.JSONObject;

public final class PlanProgress {

    /**
     * Offset from UTC in seconds, set by callers just before toJson; the five-value constructor
     * leaves it at 0.
     */
    public int timeZoneOffset;
    public long startTime;
    public long endTime;
    public int totalTrainings;
    public int doneTrainings;
    public int lostTrainings;


    public PlanProgress(long startTime, long endTime, int totalTrainings, int doneWorkouts, int lostTrainings) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalTrainings = totalTrainings;
        this.doneTrainings = doneWorkouts;
        this.lostTrainings = lostTrainings;
    }


    public String toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("starttime", startTime);
            jsonObj.put("endtime", endTime);
            jsonObj.put("totaltrainings", totalTrainings);
            jsonObj.put("donetrainings", doneTrainings);
            jsonObj.put("losttrainings", lostTrainings);
            jsonObj.put("tzo", timeZoneOffset);
        } catch (Exception ie) {
            ie.printStackTrace();
        }

        return jsonObj.toString();
    }


    /**
     * Keys are read in order. The first missing or mistyped key throws, and the catch keeps the
     * fields read so far while the rest stay 0.
     */
    public PlanProgress(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            startTime = jsonObj.getLong("starttime");
            endTime = jsonObj.getLong("endtime");
            totalTrainings = jsonObj.getInt("totaltrainings");
            doneTrainings = jsonObj.getInt("donetrainings");
            lostTrainings = jsonObj.getInt("losttrainings");
            timeZoneOffset = jsonObj.getInt("tzo");

        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }
}
