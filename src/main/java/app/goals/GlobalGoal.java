/*
 * Holds one goal (title, period, target value, measure type, sports, expanded flag and an optional
 * date range) and converts it to and from a JSON object, which SaveGoalTask stores as a row's json
 * column. goalId and version are kept outside the JSON because toJson does not write them, so
 * callers carry them separately. Static helpers give an MD5 hex digest of a string and a unit
 * label for a type code.
 */
package app.goals;

import android.content.Context;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.workout2.UnitFormatter;

public final class GlobalGoal
{
	/**
	 * -1 marks a goal with no database row yet; SaveGoalTask inserts when it is negative and
	 * otherwise updates the row whose _id equals it.
	 */
	public long goalId = -1L;
	public String title;
	public int period;
	public double value;
	public int type;
	public int[] sports;
	public boolean enlarged;
	public long rangeStart;
	public long rangeEnd;
	public long rangeTime;
	public int rangeDays;
	public double rangeValue;
	public long rangeDateOffset;
	public long version;

	public GlobalGoal()
	{
	}

	/**
	 * A parse failure is only printed, leaving every field at its default, including goalId -1.
	 */
	public GlobalGoal(String jsonString)
	{
		try
		{
			fromJson(new JSONObject(jsonString));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public JSONObject toJson()
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			// The title is stored under the key "tilte"; fromJson reads the same key, so a round
			// trip keeps the title.
			jsonObj.put("tilte", this.title);
			jsonObj.put("period", this.period);
			jsonObj.put("value", this.value);
			jsonObj.put("type", this.type);

			JSONArray jArray = new JSONArray();
			// A null sports array throws here, and the catch below then returns an object holding
			// only the keys put before it.
			for (final int sport : this.sports)
			{
				jArray.put(sport);
			}
			jsonObj.put("sports", jArray);
			jsonObj.put("isenlarged", this.enlarged);

			// Range fields are written only for a positive rangeValue; fromJson reads absent keys
			// as 0, so a goal without a range comes back with all range fields zero.
			if (this.rangeValue > 0)
			{
				jsonObj.put("rstart", this.rangeStart);
				jsonObj.put("rende", this.rangeEnd);
				jsonObj.put("rtime", this.rangeTime);
				jsonObj.put("rdays", this.rangeDays);
				jsonObj.put("rvalue", this.rangeValue);
				jsonObj.put("rdateoffset", this.rangeDateOffset);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return jsonObj;
	}

	public void fromJson(JSONObject jsonObj)
	{
		try
		{
			this.title = jsonObj.optString("tilte", "");
			this.period = jsonObj.optInt("period", 0);
			this.value = jsonObj.optDouble("value", 0);
			this.type = jsonObj.optInt("type", 0);
			// getJSONArray throws when sports is missing, which skips every later field, while
			// title, period, value and type are already set by then.
			JSONArray iconArray = jsonObj.getJSONArray("sports");
			this.sports = new int[iconArray.length()];
			for (int i = 0; i < iconArray.length(); i++)
			{
				sports[i] = iconArray.optInt(i);
			}
			this.enlarged = jsonObj.optBoolean("isenlarged", false);
			this.rangeStart = jsonObj.optLong("rstart", 0);
			this.rangeEnd = jsonObj.optLong("rende", 0);
			this.rangeTime = jsonObj.optLong("rtime", 0);
			this.rangeDays = jsonObj.optInt("rdays", 0);
			this.rangeValue = jsonObj.optDouble("rvalue", 0.0);
			this.rangeDateOffset = jsonObj.optLong("rdateoffset", 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when hashing fails, for example on a null message, since the exception is
	 * caught.
	 */
	public static String md5Hex(String message)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return hex(md.digest(message.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private static String hex(byte[] array)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : array)
		{
			// OR-ing 0x100 forces three hex digits so the last two are zero-padded: byte 0x0A
			// gives 0x10A, "10a", then "0a"; byte -1 gives 0x1FF, "1ff", then "ff".
			sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
		}
		return sb.toString();
	}

	public static String unitLabel(Context ctx, int type)
	{
		final UnitFormatter formatter = new UnitFormatter(ctx);

		// Types 3 and 4 share the elevation unit, type 1 has no unit, and type 0 or any unknown
		// type falls back to the distance unit.
		switch (type)
		{
			case 0:
				return formatter.getDistanceUnit();
			case 1:
				return "";
			case 2:
				return formatter.getEnergyUnit();
			case 3:
				return formatter.getElevationUnit();
			case 4:
				return formatter.getElevationUnit();
			case 5:
				return "#";
			default:
				break;
		}
		return formatter.getDistanceUnit();
	}

}
