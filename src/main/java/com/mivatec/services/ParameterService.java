/*
 * Builds a JSON report about the device, the install and recent workouts, posts it to a parameter
 * endpoint, and saves the parsed reply into two preference stores. onCreate caches the version
 * code, install id and preference handles, which onHandleIntent then relies on. Each intent runs
 * one full cycle on the IntentService worker thread: it collects install ids from the provider,
 * reads rating and feedback timestamps, calls getErrorCounters, posts the JSON, and reads the
 * reply into a ParameterAnswer. The reply's expiry, message and warning flags go to the default
 * SharedPreferences and the remaining fields go to ProviderPreferences.
 */
package com.mivatec.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.jalsarix.db.MatDbProvider;
import app.prefs2.ProviderPreferences;
import com.mivatec.global_utils.DeviceUtils;
import com.mivatec.global_utils.TimeConverter;
import com.mivatec.utils.InstIdService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Intents are handled one at a time on a background thread. The intent's contents are ignored, so
 * every start runs the same request.
 */
public class ParameterService extends IntentService {
	
	private static final boolean DEBUG = false;
	private static final boolean NONSSL = false;
	
	/**
	 * Keys in the default preferences, written only after a reply has been parsed without error,
	 * from the reply fields "sewsd" and "sewsdofi".
	 */
	public static final String PREF_PARAMETER_SHOWENERGYWARNINGDIALOGUE = "pref_sewsd";
	public static final String PREF_PARAMETER_OVERRIDEENERGYWARNINGFIRSTINST =
		"pref_sewsdofi";
	
	/**
	 * The expiry is stored in milliseconds. The key is removed when the reply is missing, fails,
	 * or has an expiry that is not positive.
	 */
	public static final String PEFS_PARAMETER_EXPIRETIME = "p_ext";
	public static final String PEFS_PARAMETER_MESSAGE = "pamsg";
	
	/** JSON Fields: */
	public static final String JSON_LOCALE = "locale";
	public static final String JSON_MANUFACTURER = "manufacturer";
	public static final String JSON_MODEL = "model";
	public static final String JSON_API = "api";
	public static final String JSON_VERSIONCODE = "versioncode";
	public static final String JSON_INSTID = "instid";
	public static final String JSON_UTC = "utc";
	public static final String JSON_TZO = "tzo";
	public static final String JSON_D_ENDED = "d_ended";
	public static final String JSON_W_NR = "w_nr";
	public static final String JSON_W_NRE = "w_nre";
	public static final String JSON_LW_DA = "lw_da";
	public static final String JSON_LW_DU = "lw_du";
	public static final String JSON_LW_GPDF = "lw_gpdf";
	public static final String JSON_LW_GPDO = "lw_gpdo";
	public static final String JSON_PF_STAT = "pf_stat";
	public static final String JSON_EXPIRETIME = "expiretime";
	public static final String JSON_MESSAGE = "message";
	
	/** Log tag. */
	private final String TAG = ParameterService.class.getName();
	
	/**
	 * The host prefix depends on NONSSL, but the connection is always cast to HttpsURLConnection.
	 */
	private static final String WEBSITE =
		"https://" + (NONSSL ? "www" : "ssl") + ".parameters.example/400/getParameter400.php";

	/** Thread statistics ID. See TrafficStats class. */
	private static final int THREAD_STAT_ID = 110;
	
	LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Stays 0 when the package lookup fails, and is sent as "versioncode".
	 */
	private int mVersionCode = 0;

	/**
	 * When this is null or empty, onHandleIntent returns before any query, network call or
	 * preference write.
	 */
	private String mInstId;

	private SharedPreferences mSharedPreferences;
	/**
	 * Receives every reply field except expiry, message and the two energy-warning flags.
	 */
	private ProviderPreferences mDbSharedPreferences;

	/**
	 * Filled one field at a time from the reply. A key that is missing or null leaves its field at
	 * the default: null for strings, 0 for ints, false for booleans, except sewsd.
	 */
	public static class ParameterAnswer {
		long expiretime;
		String message;
		boolean sewsd;
		boolean sewsdofi;

		String sci;
		String scs;
		String sau;
		String stu;
		String sru;
		String srt;
		String suu;
		String sdu;
		String srgu;
		String set;
		String sli;
		String sdes;
		String sss;

		String kiwu;
		String nci;
		String ncs;
		String nrt;
		String nau;
		String ntu;
		String nru;
		String nlu;
		String ndu;
		String bpk;

		int eba;
		int ebb;
		int ebc;

		String etf;
		String eal;

		String shm1;
		String shm2;
		String shm3;

		String shua1;
		String shua2;
		String shua3;

		String shr1;
		String shr2;
		String shr3;

		boolean bilen;

		/**
		 * Only the expiry and the message are included, separated by two platform line separators.
		 */
		public String getString() {
			String out = "expiretime=" + expiretime +
				System.getProperty("line.separator") + System.getProperty("line.separator") +
				"message=" + message;

			return out;
		}

		/**
		 * sewsd defaults to true, so a reply without that key still stores true.
		 */
		public ParameterAnswer() {
			sewsd = true;
			sewsdofi = false;
		}
	}

	/**
	 * The name given to the superclass names the worker thread.
	 */
	public ParameterService() {
		super(ParameterService.class.getName());
	}

	/**
	 * Returns eight ints in a fixed order that onHandleIntent maps by index to the d_ended to
	 * pf_stat JSON keys, so the two must change together. A failing query is swallowed and leaves
	 * its values at 0.
	 */
	public static int[] getErrorCounters(ProviderPreferences settings,
																			 SharedPreferences prefs, ContentResolver cr) {
		int showenergysavingwarninginstances = 0;
		int workouts_notrecovered = 0;
		int workouts_notrecovered_withenergywarning = 0;
		// UTC in seconds
		int lastworkout_date_active = 0;
		int lastworkout_date_utc = 0;
		int lastworkout_gpsdataflags = 0;
		int lastworkout_gpsdistanceflags = 0;
		int purchasedfeaturestate = 0;

		// The stored long is cast to int, which keeps only its low 32 bits.
		showenergysavingwarninginstances =
			(int)(prefs.getLong("SHOWENERGYMANAGERWARNINGTIMESTAMP", 0));

		purchasedfeaturestate = settings.getInt("premium_monthly_state", 0);

		/* Find the last workout in the db. */
		/* Not deleted and type 0 */
		String whereStatement = "deleted=? AND type=? ";
		// Both arguments bind to deleted and type in order. Sorting by descending _id makes the
		// first row the one with the highest id.
		String[] whereArgs = new String[]{"0", "0"};
		String orderStatement = "_id desc";

		Cursor cursor = null;
		try {
			cursor = cr.query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, whereStatement, whereArgs,
												orderStatement);
			if (cursor != null) {
				// The count of all matching rows, taken before the cursor moves.
				workouts_notrecovered = cursor.getCount();
				if (cursor.moveToNext()) {
					/* Time in ms in database -> convert to seconds */
					lastworkout_date_active = (int)(cursor.getLong(34) / 1000);
					lastworkout_date_utc = (int)(cursor.getLong(39) / 1000);
					lastworkout_gpsdataflags = cursor.getInt(71);
					lastworkout_gpsdistanceflags = cursor.getInt(70);
				}
			}
		}
		catch (Exception e) {
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// A second count over the same rows, keeping only those where either of the two columns is
		// below 179. The bounds are bound as strings.
		whereStatement = "deleted=? AND type=? AND (gpsratedisplayoff<? OR gpsratedisplayon<?)";
		whereArgs = new String[]{"0", "0", "179", "179"};

		orderStatement = "_id desc";
		cursor = null;
		try {
			cursor = cr.query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, whereStatement, whereArgs,
												orderStatement);

			if (cursor != null) {
				workouts_notrecovered_withenergywarning = cursor.getCount();
				// Closing here makes the finally block see isClosed and skip its close.
				cursor.close();
			}
		}
		catch (Exception e) {
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Index 0 is the timestamp read from prefs, 1 and 2 are the two counts, 3 to 6 come from
		// the newest row, and 7 is the purchase state.
		return new int[]{showenergysavingwarninginstances,
										 workouts_notrecovered,
										 workouts_notrecovered_withenergywarning,
										 lastworkout_date_active,
										 lastworkout_date_utc,
										 lastworkout_gpsdataflags,
										 lastworkout_gpsdistanceflags,
										 purchasedfeaturestate
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is used for all lookups, so the cached handles do not hold the
		// service itself.
		Context context = getApplicationContext();

		try {
			PackageInfo packageInfo =
				context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			mVersionCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			mVersionCode = 0;
		}

		// The install id is read once per service instance. A change made while the service is
		// alive is not seen until it is recreated.
		mInstId = InstIdService.getInstance(context).getCurrentInstId();

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);

		mDbSharedPreferences = ProviderPreferences.getInstance(context);
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {

		/* Tag thread. */
		TrafficStats.setThreadStatsTag(THREAD_STAT_ID);

		// Nothing is sent and no preferences change when there is no install id.
		if (mInstId == null || mInstId.isEmpty()) {
			return;
		}

		ContentResolver cr = getContentResolver();
		Cursor cursor = null;

		JSONArray instIdList = new JSONArray();
		try {
			/* Get list of instId's from the db. */
			cursor = cr.query(MatDbProvider.INSTIDLIST_URI, null, mInstId, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					/* Only take the instId into the list, if the instId is valid. */
					if (!cursor.isNull(0)) {
						instIdList.put(cursor.getString(0));
					}
				}
			}
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		String sn = getSn();
		String model = DeviceUtils.getModelName(true);
		String manufacturer = DeviceUtils.getManufacturerName(true);
		String api = DeviceUtils.getApi(true);
		String locale = Locale.getDefault().getLanguage();
		// The current time in whole seconds.
		long utc = System.currentTimeMillis() / 1000L;

		// Each stored timestamp is converted from milliseconds to seconds. A missing key gives 0
		// for both the version and the date.
		int rv = mSharedPreferences.getInt("FM_RATEDVERSION", 0);
		long rd =
			mSharedPreferences.getLong("FM_RATEDDATE", 0) / 1000L;

		int fv = mSharedPreferences.getInt("FM_FEDDBACKVERSION", 0);
		long fd =
			mSharedPreferences.getLong("FM_FEDDBACKDATE", 0) / 1000L;

		int lv = mSharedPreferences.getInt("FM_REMINDMELATERVERSION", 0);
		long ld =
			mSharedPreferences.getLong("FM_REMINDMELATERDATE", 0) / 1000L;

		long gm =
			mSharedPreferences.getLong("SP_KEY_GPSMONITOR_WARN_TIMESTAMP",
																 0L) / 1000L;

		// The returned value is treated as milliseconds and narrowed to int seconds, so 3600000
		// becomes 3600.
		long localTimeSecs = (TimeConverter.getLocalDateOffset() / 1000L);
		int tzo = (int)localTimeSecs;
		int[] errorcounters = getErrorCounters(mDbSharedPreferences, mSharedPreferences, cr);

		// If a put throws, the keys added before it are still sent.
		JSONObject root = new JSONObject();
		try {
			root.put(JSON_VERSIONCODE, mVersionCode);
			root.put(JSON_INSTID, mInstId);
			root.put(JSON_LOCALE, locale);
			root.put(JSON_UTC, utc);
			root.put(JSON_API, api);
			root.put(JSON_MODEL, model);
			root.put(JSON_MANUFACTURER, manufacturer);
			root.put("rv", rv);
			root.put("rd", rd);
			root.put("fv", fv);
			root.put("fd", fd);
			root.put("lv", lv);
			root.put("ld", ld);
			root.put("sn", sn);
			root.put("gm", gm);
			root.put("ia", instIdList);
			root.put(JSON_TZO, tzo);

			root.put(JSON_D_ENDED, errorcounters[0]);
			root.put(JSON_W_NR, errorcounters[1]);
			root.put(JSON_W_NRE, errorcounters[2]);
			root.put(JSON_LW_DA, errorcounters[3]);
			root.put(JSON_LW_DU, errorcounters[4]);
			root.put(JSON_LW_GPDF, errorcounters[5]);
			root.put(JSON_LW_GPDO, errorcounters[6]);
			root.put(JSON_PF_STAT, errorcounters[7]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// toString returns at least "{}", so the body is never empty and the request is always a
		// JSON POST.
		String params = root.toString();

		HttpsURLConnection conn = null;
		InputStream in = null;
		JsonReader reader = null;

		ParameterAnswer answer = null;
		try {
			URL url = new URL(WEBSITE);
			conn = (HttpsURLConnection)url.openConnection();

			// The connection times out after 15 seconds and a read after 20 seconds. Either
			// timeout raises an exception that ends in the catch below.
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(20 * 1000);

			/* Basic authentication. */
			final String GET_USER_PASSWORD = "USERNAME:PASSWORD";
			// NO_WRAP keeps the encoded credentials on one header line, as the Basic scheme needs.
			String basicAuth = "Basic " + Base64.encodeToString(GET_USER_PASSWORD.getBytes("UTF-8"),
																													Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", basicAuth);

			if (!params.isEmpty()) {
				/* Enable posting of data as json */
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type", "application/json");
			}

			// Request properties must be set before connect, and the body is written after it
			// through the output stream.
			conn.connect();

			if (!params.isEmpty()) {
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.write(params.getBytes("UTF-8"));
				wr.close();
			}

			// Reading the response code finishes the request. Any status other than 200 leaves
			// answer null, so the expiry and message are removed below.
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				answer = new ParameterAnswer();

				in = conn.getInputStream();
				reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					// A null value is skipped and its field keeps its default. Unknown keys are
					// skipped by the default branch, so new server fields do not break parsing.
					if (reader.peek() != JsonToken.NULL) {
						switch (name) {
							case JSON_EXPIRETIME:
								// The server sends seconds and the value is stored as
								// milliseconds, for example 1700000000 becomes 1700000000000.
								answer.expiretime = reader.nextLong() * 1000L;
								break;
							case JSON_MESSAGE:
								answer.message = reader.nextString();
								break;
							case "sewsd":
								answer.sewsd = reader.nextBoolean();
								break;
							case "sewsdofi":
								answer.sewsdofi = reader.nextBoolean();
								break;
							case "sci":
								answer.sci = reader.nextString();
								break;
							case "scs":
								answer.scs = reader.nextString();
								break;
							case "sau":
								answer.sau = reader.nextString();
								break;
							case "stu":
								answer.stu = reader.nextString();
								break;
							case "sru":
								answer.sru = reader.nextString();
								break;
							case "srt":
								answer.srt = reader.nextString();
								break;
							case "suu":
								answer.suu = reader.nextString();
								break;
							case "sdu":
								answer.sdu = reader.nextString();
								break;
							case "srgu":
								answer.srgu = reader.nextString();
								break;
							case "set":
								answer.set = reader.nextString();
								break;
							case "sli":
								answer.sli = reader.nextString();
								break;
							case "sdes":
								answer.sdes = reader.nextString();
								break;
							case "sss":
								answer.sss = reader.nextString();
								break;
							case "kiwu":
								answer.kiwu = reader.nextString();
								break;
							case "nci":
								answer.nci = reader.nextString();
								break;
							case "ncs":
								answer.ncs = reader.nextString();
								break;
							case "nrt":
								answer.nrt = reader.nextString();
								break;
							case "nau":
								answer.nau = reader.nextString();
								break;
							case "ntu":
								answer.ntu = reader.nextString();
								break;
							case "nru":
								answer.nru = reader.nextString();
								break;
							case "nlu":
								answer.nlu = reader.nextString();
								break;
							case "ndu":
								answer.ndu = reader.nextString();
								break;
							case "bpk":
								answer.bpk = reader.nextString();
								break;
							case "eba":
								answer.eba = reader.nextInt();
								break;
							case "ebb":
								answer.ebb = reader.nextInt();
								break;
							case "ebc":
								answer.ebc = reader.nextInt();
								break;
							case "etf":
								answer.etf = reader.nextString();
								break;
							case "eal":
								answer.eal = reader.nextString();
								break;
							case "shm1":
								answer.shm1 = reader.nextString();
								break;
							case "shm2":
								answer.shm2 = reader.nextString();
								break;
							case "shm3":
								answer.shm3 = reader.nextString();
								break;
							case "shua1":
								answer.shua1 = reader.nextString();
								break;
							case "shua2":
								answer.shua2 = reader.nextString();
								break;
							case "shua3":
								answer.shua3 = reader.nextString();
								break;
							case "shr1":
								answer.shr1 = reader.nextString();
								break;
							case "shr2":
								answer.shr2 = reader.nextString();
								break;
							case "shr3":
								answer.shr3 = reader.nextString();
								break;
							case "bilen":
								answer.bilen = reader.nextBoolean();
								break;

							default:
								reader.skipValue();
						}
					}
					else {
						reader.skipValue();
					}
				}
				// Parsing stops at the end of the top-level object, and anything after it is not
				// read.
				reader.endObject();
			}
		}
		catch (Exception e) {
			// An exception thrown after the answer object is created leaves it partly filled. It
			// is discarded, so nothing from it is saved below.
			answer = null;
			e.printStackTrace();
		}
		finally {
			// Each resource is closed in its own try, so a failure closing one does not stop the
			// others or the disconnect.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		// The default preferences are updated even when the request fails. On failure only the
		// expiry and message are removed, and the two energy-warning flags keep their earlier
		// values.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (answer != null) {
			if (answer.expiretime > 0) {
				editor.putLong(PEFS_PARAMETER_EXPIRETIME, answer.expiretime);
			}
			else {
				editor.remove(PEFS_PARAMETER_EXPIRETIME);
			}
			// An empty message is treated like a missing one and removes the stored entry.
			if (answer.message != null && !answer.message.isEmpty()) {
				editor.putString(PEFS_PARAMETER_MESSAGE, answer.message);
			}
			else {
				editor.remove(PEFS_PARAMETER_MESSAGE);
			}

			editor.putBoolean(PREF_PARAMETER_SHOWENERGYWARNINGDIALOGUE, answer.sewsd);
			editor.putBoolean(PREF_PARAMETER_OVERRIDEENERGYWARNINGFIRSTINST, answer.sewsdofi);
		}
		else {
			editor.remove(PEFS_PARAMETER_EXPIRETIME);
			editor.remove(PEFS_PARAMETER_MESSAGE);
		}

		// apply writes asynchronously, so readers on other threads may briefly still see the old
		// values.
		editor.apply();

		if (answer != null) {
			// Nothing in this block runs on failure, so the provider-backed values from the last
			// good reply stay in place.
			editor = mDbSharedPreferences.edit();

			// These fields are written unconditionally. A key missing from the reply stores the
			// field's default, a null string or 0, instead of keeping the earlier value.
			editor.putString("sci", answer.sci);
			editor.putString("scs", answer.scs);
			editor.putString("sau", answer.sau);
			editor.putString("stu", answer.stu);

			editor.putString("sru", answer.sru);
			editor.putString("srt", answer.srt);
			editor.putString("suu", answer.suu);
			editor.putString("sdu", answer.sdu);

			editor.putString("srgu", answer.srgu);
			editor.putString("set", answer.set);
			editor.putString("sli", answer.sli);
			editor.putString("sdes", answer.sdes);
			editor.putString("sss", answer.sss);

			editor.putString("kiwu", answer.kiwu);

			editor.putString("nci", answer.nci);
			editor.putString("ncs", answer.ncs);
			editor.putString("nrt", answer.nrt);
			editor.putString("nau", answer.nau);
			editor.putString("ntu", answer.ntu);
			editor.putString("nru", answer.nru);
			editor.putString("nlu", answer.nlu);
			editor.putString("ndu", answer.ndu);

			editor.putString("bpk", answer.bpk);

			editor.putInt("eba", answer.eba);
			editor.putInt("ebb", answer.ebb);
			editor.putInt("ebc", answer.ebc);
			editor.putString("etf", answer.etf);
			editor.putString("eal", answer.eal);

			/* Overwrite the share options; an empty value removes the entry. */
			if (answer.shm1 != null) {
				if (answer.shm1.isEmpty()) {
					editor.remove("SHARE_MAPURL_1");
				}
				else {
					editor.putString("SHARE_MAPURL_1", answer.shm1);
				}
			}
			if (answer.shm2 != null) {
				if (answer.shm2.isEmpty()) {
					editor.remove("SHARE_MAPURL_2");
				}
				else {
					editor.putString("SHARE_MAPURL_2", answer.shm2);
				}
			}
			if (answer.shm3 != null) {
				if (answer.shm3.isEmpty()) {
					editor.remove("SHARE_MAPURL_3");
				}
				else {
					editor.putString("SHARE_MAPURL_3", answer.shm3);
				}
			}
			if (answer.shua1 != null) {
				if (answer.shua1.isEmpty()) {
					editor.remove("SHARE_USERAGENT_1");
				}
				else {
					editor.putString("SHARE_USERAGENT_1", answer.shua1);
				}
			}
			if (answer.shua2 != null) {
				if (answer.shua2.isEmpty()) {
					editor.remove("SHARE_USERAGENT_2");
				}
				else {
					editor.putString("SHARE_USERAGENT_2", answer.shua2);
				}
			}
			if (answer.shua3 != null) {
				if (answer.shua3.isEmpty()) {
					editor.remove("SHARE_USERAGENT_3");
				}
				else {
					editor.putString("SHARE_USERAGENT_3", answer.shua3);
				}
			}
			if (answer.shr1 != null) {
				if (answer.shr1.isEmpty()) {
					editor.remove("SHARE_REFERRER_1");
				}
				else {
					editor.putString("SHARE_REFERRER_1", answer.shr1);
				}
			}
			if (answer.shr2 != null) {
				if (answer.shr2.isEmpty()) {
					editor.remove("SHARE_REFERRER_2");
				}
				else {
					editor.putString("SHARE_REFERRER_2", answer.shr2);
				}
			}
			if (answer.shr3 != null) {
				if (answer.shr3.isEmpty()) {
					editor.remove("SHARE_REFERRER_3");
				}
				else {
					editor.putString("SHARE_REFERRER_3", answer.shr3);
				}
			}

			// False when the reply has no "bilen" key or it is null.
			editor.putBoolean("BILLING_ENABLED_KEY", answer.bilen);

			editor.apply();
		}
	}

	/**
	 * Below Android O it returns Build.SERIAL, and from O on the secure ANDROID_ID setting. Any
	 * exception is swallowed and leaves the empty string, which is still sent as "sn".
	 */
	@SuppressLint ("HardwareIds")
	private String getSn() {
		String sn = "";
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				sn = Build.SERIAL;
			}
			else {
				sn = Settings.Secure.getString(getApplicationContext()
																				 .getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		catch (Exception ex) {
		}
		return sn;
	}
}
