/*
 * Holds one user's gender, height in metres, weight, birth time and age, and turns them into
 * reference ranges from fixed tables. The constructor loads gender, size and birthday from the
 * default shared preferences and weight from the database. Each of those five values has its own
 * read-write lock, and the setters and getters take it. For ages 20 and up, getFactors,
 * getScaledTable, getScaledRange and getAdultRange use fixed adult arrays. For ages 5 to 19 they
 * call lmsPercentiles with the stored birth time and TimeSource's current time; otherwise they
 * return null. saveWeight hands a measurement to a background task and updates the in-memory
 * weight at once.
 */
package app.workout.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.jalsarix.global.R;

import app.util.StringUtils2;
import com.mivatec.global_utils.Appversion;
import app.prefs2.TimeSource;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class UserProfile
{
	/**
	 * Kept strongly for the profile's lifetime; saveWeight passes it to WeightSaveTask and also
	 * reads its application context for the version code.
	 */
	public final Context context;

	/**
	 * Holds one of the GENDER_ constants; the numeric fields below start at -1, meaning unknown,
	 * until the constructor loads them.
	 */
	public int gender;
	public float sizeM;
	public float weight;
	public int age;
	public long birthMillis;
	/**
	 * One lock per field, so a reader of weight never waits on a writer of age. Because the locks
	 * are independent, reading age and then gender through the getters gives two separate reads,
	 * not one consistent pair.
	 */
	public final ReentrantReadWriteLock weightLock;
	public final ReentrantReadWriteLock sizeLock;
	public final ReentrantReadWriteLock genderLock;
	public final ReentrantReadWriteLock birthLock;
	public final ReentrantReadWriteLock ageLock;

	/**
	 * The preference strings "0" and "1" map to female and male; any other string maps to
	 * GENDER_NONE.
	 */
	private static final int GENDER_FEMALE = 0;
	private static final int GENDER_MALE = 1;
	private static final int GENDER_NONE = 2;
	
	/**
	 * Resets every value to unknown, then does its loading on the calling thread, including the
	 * database read for the latest weight.
	 */
	public UserProfile(Context context)
	{
		this.gender = UserProfile.GENDER_NONE;
		this.sizeM = -1;
		this.weight = -1;
		this.age = -1;
		this.birthMillis = -1;
		this.context = context;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		MatDbProviderUtils matDb = new MatDbProviderUtils(this.context);
		this.weightLock = new ReentrantReadWriteLock();
		this.sizeLock = new ReentrantReadWriteLock();
		this.genderLock = new ReentrantReadWriteLock();
		this.birthLock = new ReentrantReadWriteLock();
		this.ageLock = new ReentrantReadWriteLock();

		
		/* load settings of the user */
		String valString  = sharedPref.getString(context.getResources().getString(R.string.global_settings_user_gender_key), "0");
		// A missing key yields the default "0", so an unset preference gives GENDER_FEMALE, not
		// GENDER_NONE.
		if (valString.equalsIgnoreCase("0"))
			this.setGender(UserProfile.GENDER_FEMALE);
		else if (valString.equalsIgnoreCase("1"))
			this.setGender(UserProfile.GENDER_MALE);
		else
			this.setGender(UserProfile.GENDER_NONE);
		// size
		float sizeCM = sharedPref.getFloat(context.getResources().getString(R.string.global_settings_user_size_float_key), -1) / 100.0f;
		// The stored value was divided by 100 just above, so a missing key (default -1) leaves
		// -0.01 here, not -1; getScaledRange's check for a positive size still rejects it.
		this.sizeLock.writeLock().lock();
		try {
			this.sizeM = sizeCM;
		} finally {
			this.sizeLock.writeLock().unlock();
		}
		// birth
		valString  = sharedPref.getString(context.getResources().getString(R.string.global_settings_user_birthday_key), "");
		// An empty or missing birthday string skips parsing and leaves age and birth time at -1.
		if (!valString.isEmpty())
		{
			Calendar birthday = new GregorianCalendar(Locale.US);
			Locale locale = Locale.getDefault();
			// SimpleDateFormat parses in the default time zone, so the birth time is local
			// midnight of the stored date.
			DateFormat birthDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
			try {
				birthday.setTime(birthDateFormat.parse(valString));
				this.setBirthMillis(birthday.getTimeInMillis());
				// Only the whole-years element of computeAge is kept, and only here; age is not
				// refreshed later, so a profile that outlives a birthday keeps reporting the old
				// age.
				this.setAge(UserProfile.computeAge(birthday.getTime(), TimeSource.getInstance().now())[0]);
			} catch (ParseException e) {
				// An unparsable string is treated the same as a missing one.
				this.setAge(-1);
				this.setBirthMillis(-1);
			}
		} else {
			this.setAge(-1);
			this.setBirthMillis(-1);
		}
		//weight
		float weight = (float)matDb.latestWeight();
		// The database value is narrowed to float before it is stored.
		this.weightLock.writeLock().lock();
		try {
			this.weight = weight;
		} finally {
			this.weightLock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Reads only the gender preference, without building a profile or touching the database, and
	 * maps it the same way the constructor does; an unset key returns GENDER_FEMALE.
	 */
	public static int loadGender(Context context)
	{
		final Context ctx = context;
		final String genderKey = ctx.getResources().getString(R.string.global_settings_user_gender_key);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		String genderString = sharedPref.getString(genderKey, "0");
		int gender = UserProfile.GENDER_NONE;
		if (genderString.equalsIgnoreCase("0"))
			gender = UserProfile.GENDER_FEMALE;
		else if (genderString.equalsIgnoreCase("1"))
			gender = UserProfile.GENDER_MALE;
		else
			gender = UserProfile.GENDER_NONE;
		return gender;
	}
	
	
	/**
	 * Four values per gender for ages 20 and up. getFactors and getScaledTable use all four;
	 * getScaledRange and getAdultRange use only the first two.
	 */
	public static final double[] adultFactorsMale    = { 19.0, 24.0, 30.0, 40.0 };
	public static final double[] adultFactorsFemale  = { 20.0, 25.0, 30.0, 40.0 };

	/**
	 * Three values per gender and age bracket; getRangeValues picks them for ages 20 to 39, 40 to
	 * 59, and 60 and up.
	 */
	public static final double[] adultFactorsMale20  = {0.21, 0.33, 0.39};
	public static final double[] adultFactorsMale40  = {0.23, 0.34, 0.4};
	public static final double[] adultFactorsMale60  = {0.24, 0.36, 0.42};
	public static final double[] adultFactorsFemale20= {0.08, 0.2, 0.25};
	public static final double[] adultFactorsFemale40= {0.11, 0.22, 0.28};
	public static final double[] adultFactorsFemale60= {0.13, 0.25, 0.3};

	/* LMS parameters (L, M, S) per month of age, starting at 61 months */
	public static final double[][] infantTableMale   = {{-0.8886, 15.2441, 0.09692}, {-0.9068, 15.2434, 0.09738},
			{-0.9248, 15.2433, 0.09783}, {-0.9427, 15.2438, 0.09829}, {-0.9605, 15.2448, 0.09875},
			{-0.978, 15.2464, 0.0992}, {-0.9954, 15.2487, 0.09966}, {-1.0126, 15.2516, 0.10012},
			{-1.0296, 15.2551, 0.10058}, {-1.0464, 15.2592, 0.10104}, {-1.063, 15.2641, 0.10149},
			{-1.0794, 15.2697, 0.10195}, {-1.0956, 15.276, 0.10241}, {-1.1115, 15.2831, 0.10287},
			{-1.1272, 15.2911, 0.10333}, {-1.1427, 15.2998, 0.10379}, {-1.1579, 15.3095, 0.10425},
			{-1.1728, 15.32, 0.10471}, {-1.1875, 15.3314, 0.10517}, {-1.2019, 15.3439, 0.10562},
			{-1.216, 15.3572, 0.10608}, {-1.2298, 15.3717, 0.10654}, {-1.2433, 15.3871, 0.107},
			{-1.2565, 15.4036, 0.10746}, {-1.2693, 15.4211, 0.10792}, {-1.2819, 15.4397, 0.10837},
			{-1.2941, 15.4593, 0.10883}, {-1.306, 15.4798, 0.10929}, {-1.3175, 15.5014, 0.10974},
			{-1.3287, 15.524, 0.1102}, {-1.3395, 15.5476, 0.11065}, {-1.3499, 15.5723, 0.1111},
			{-1.36, 15.5979, 0.11156}, {-1.3697, 15.6246, 0.11201}, {-1.379, 15.6523, 0.11246},
			{-1.388, 15.681, 0.11291}, {-1.3966, 15.7107, 0.11335}, {-1.4047, 15.7415, 0.1138},
			{-1.4125, 15.7732, 0.11424}, {-1.4199, 15.8058, 0.11469}, {-1.427, 15.8394, 0.11513},
			{-1.4336, 15.8738, 0.11557}, {-1.4398, 15.909, 0.11601}, {-1.4456, 15.9451, 0.11644},
			{-1.4511, 15.9818, 0.11688}, {-1.4561, 16.0194, 0.11731}, {-1.4607, 16.0575, 0.11774},
			{-1.465, 16.0964, 0.11816}, {-1.4688, 16.1358, 0.11859}, {-1.4723, 16.1759, 0.11901},
			{-1.4753, 16.2166, 0.11943}, {-1.478, 16.258, 0.11985}, {-1.4803, 16.2999, 0.12026},
			{-1.4823, 16.3425, 0.12067}, {-1.4838, 16.3858, 0.12108}, {-1.485, 16.4298, 0.12148},
			{-1.4859, 16.4746, 0.12188}, {-1.4864, 16.52, 0.12228}, {-1.4866, 16.5663, 0.12268},
			{-1.4864, 16.6133, 0.12307}, {-1.4859, 16.6612, 0.12346}, {-1.4851, 16.71, 0.12384},
			{-1.4839, 16.7595, 0.12422}, {-1.4825, 16.81, 0.1246}, {-1.4807, 16.8614, 0.12497},
			{-1.4787, 16.9136, 0.12534}, {-1.4763, 16.9667, 0.12571}, {-1.4737, 17.0208, 0.12607},
			{-1.4708, 17.0757, 0.12643}, {-1.4677, 17.1316, 0.12678}, {-1.4642, 17.1883, 0.12713},
			{-1.4606, 17.2459, 0.12748}, {-1.4567, 17.3044, 0.12782}, {-1.4526, 17.3637, 0.12816},
			{-1.4482, 17.4238, 0.12849}, {-1.4436, 17.4847, 0.12882}, {-1.4389, 17.5464, 0.12914},
			{-1.4339, 17.6088, 0.12946}, {-1.4288, 17.6719, 0.12978}, {-1.4235, 17.7357, 0.13009},
			{-1.418, 17.8001, 0.1304}, {-1.4123, 17.8651, 0.1307}, {-1.4065, 17.9306, 0.13099},
			{-1.4006, 17.9966, 0.13129}, {-1.3945, 18.063, 0.13158}, {-1.3883, 18.1297, 0.13186},
			{-1.3819, 18.1967, 0.13214}, {-1.3755, 18.2639, 0.13241}, {-1.3689, 18.3312, 0.13268},
			{-1.3621, 18.3986, 0.13295}, {-1.3553, 18.466, 0.13321}, {-1.3483, 18.5333, 0.13347},
			{-1.3413, 18.6006, 0.13372}, {-1.3341, 18.6677, 0.13397}, {-1.3269, 18.7346, 0.13421},
			{-1.3195, 18.8012, 0.13445}, {-1.3121, 18.8675, 0.13469}, {-1.3046, 18.9335, 0.13492},
			{-1.297, 18.9991, 0.13514}, {-1.2894, 19.0642, 0.13537}, {-1.2816, 19.1289, 0.13559},
			{-1.2739, 19.1931, 0.1358}, {-1.2661, 19.2567, 0.13601}, {-1.2583, 19.3197, 0.13622},
			{-1.2504, 19.382, 0.13642}, {-1.2425, 19.4437, 0.13662}, {-1.2345, 19.5045, 0.13681},
			{-1.2266, 19.5647, 0.137}, {-1.2186, 19.624, 0.13719}, {-1.2107, 19.6824, 0.13738},
			{-1.2027, 19.74, 0.13756}, {-1.1947, 19.7966, 0.13774}, {-1.1867, 19.8523, 0.13791},
			{-1.1788, 19.907, 0.13808}, {-1.1708, 19.9607, 0.13825}, {-1.1629, 20.0133, 0.13841},
			{-1.1549, 20.0648, 0.13858}, {-1.147, 20.1152, 0.13873}, {-1.139, 20.1644, 0.13889},
			{-1.1311, 20.2125, 0.13904}, {-1.1232, 20.2595, 0.1392}, {-1.1153, 20.3053, 0.13934},
			{-1.1074, 20.3499, 0.13949}, {-1.0996, 20.3934, 0.13963}, {-1.0917, 20.4357, 0.13977},
			{-1.0838, 20.4769, 0.13991}, {-1.076, 20.517, 0.14005}, {-1.0681, 20.556, 0.14018},
			{-1.0603, 20.5938, 0.14031}, {-1.0525, 20.6306, 0.14044}, {-1.0447, 20.6663, 0.14057},
			{-1.0368, 20.7008, 0.1407}, {-1.029, 20.7344, 0.14082}, {-1.0212, 20.7668, 0.14094},
			{-1.0134, 20.7982, 0.14106}, {-1.0055, 20.8286, 0.14118}, {-0.9977, 20.858, 0.1413},
			{-0.9898, 20.8863, 0.14142}, {-0.9819, 20.9137, 0.14153}, {-0.974, 20.9401, 0.14164},
			{-0.9661, 20.9656, 0.14176}, {-0.9582, 20.9901, 0.14187}, {-0.9503, 21.0138, 0.14198},
			{-0.9423, 21.0367, 0.14208}, {-0.9344, 21.0587, 0.14219}, {-0.9264, 21.0801, 0.1423},
			{-0.9184, 21.1007, 0.1424}, {-0.9104, 21.1206, 0.1425}, {-0.9024, 21.1399, 0.14261},
			{-0.8944, 21.1586, 0.14271}, {-0.8863, 21.1768, 0.14281}, {-0.8783, 21.1944, 0.14291},
			{-0.8703, 21.2116, 0.14301}, {-0.8623, 21.2282, 0.14311}, {-0.8542, 21.2444, 0.1432},
			{-0.8462, 21.2603, 0.1433}, {-0.8382, 21.2757, 0.1434}, {-0.8301, 21.2908, 0.14349},
			{-0.8221, 21.3055, 0.14359}, {-0.814, 21.32, 0.14368}, {-0.806, 21.3341, 0.14377},
			{-0.798, 21.348, 0.14386}, {-0.7899, 21.3617, 0.14396}, {-0.7819, 21.3752, 0.14405},
			{-0.7738, 21.3884, 0.14414}, {-0.7658, 21.4014, 0.14423}, {-0.7577, 21.4143, 0.14432},
			{-0.7496, 21.4269, 0.14441}};
	/**
	 * Same layout as the male table: the row index is the age in months minus 61, and
	 * lmsPercentiles reads each row as L, M and S.
	 */
	public static final double[][] infantTableFemale = {{-0.7387, 15.2641, 0.0839}, {-0.7621, 15.2616, 0.08414},
			{-0.7856, 15.2604, 0.08439}, {-0.8089, 15.2605, 0.08464}, {-0.8322, 15.2619, 0.0849},
			{-0.8554, 15.2645, 0.08516}, {-0.8785, 15.2684, 0.08543}, {-0.9015, 15.2737, 0.0857},
			{-0.9243, 15.2801, 0.08597}, {-0.9471, 15.2877, 0.08625}, {-0.9697, 15.2965, 0.08653},
			{-0.9921, 15.3062, 0.08682}, {-1.0144, 15.3169, 0.08711}, {-1.0365, 15.3285, 0.08741},
			{-1.0584, 15.3408, 0.08771}, {-1.0801, 15.354, 0.08802}, {-1.1017, 15.3679, 0.08833},
			{-1.123, 15.3825, 0.08865}, {-1.1441, 15.3978, 0.08898}, {-1.1649, 15.4137, 0.08931},
			{-1.1856, 15.4302, 0.08964}, {-1.206, 15.4473, 0.08998}, {-1.2261, 15.465, 0.09033},
			{-1.246, 15.4832, 0.09068}, {-1.2656, 15.5019, 0.09103}, {-1.2849, 15.521, 0.09139},
			{-1.304, 15.5407, 0.09176}, {-1.3228, 15.5608, 0.09213}, {-1.3414, 15.5814, 0.09251},
			{-1.3596, 15.6023, 0.09289}, {-1.3776, 15.6237, 0.09327}, {-1.3953, 15.6455, 0.09366},
			{-1.4126, 15.6677, 0.09406}, {-1.4297, 15.6903, 0.09445}, {-1.4464, 15.7133, 0.09486},
			{-1.4629, 15.7368, 0.09526}, {-1.479, 15.7606, 0.09567}, {-1.4947, 15.7848, 0.09609},
			{-1.5101, 15.8094, 0.09651}, {-1.5252, 15.8344, 0.09693}, {-1.5399, 15.8597, 0.09735},
			{-1.5542, 15.8855, 0.09778}, {-1.5681, 15.9116, 0.09821}, {-1.5817, 15.9381, 0.09864},
			{-1.5948, 15.9651, 0.09907}, {-1.6076, 15.9925, 0.09951}, {-1.6199, 16.0205, 0.09994},
			{-1.6318, 16.049, 0.10038}, {-1.6433, 16.0781, 0.10082}, {-1.6544, 16.1078, 0.10126},
			{-1.6651, 16.1381, 0.1017}, {-1.6753, 16.1692, 0.10214}, {-1.6851, 16.2009, 0.10259},
			{-1.6944, 16.2333, 0.10303}, {-1.7032, 16.2665, 0.10347}, {-1.7116, 16.3004, 0.10391},
			{-1.7196, 16.3351, 0.10435}, {-1.7271, 16.3704, 0.10478}, {-1.7341, 16.4065, 0.10522},
			{-1.7407, 16.4433, 0.10566}, {-1.7468, 16.4807, 0.10609}, {-1.7525, 16.5189, 0.10652},
			{-1.7578, 16.5578, 0.10695}, {-1.7626, 16.5974, 0.10738}, {-1.767, 16.6376, 0.1078},
			{-1.771, 16.6786, 0.10823}, {-1.7745, 16.7203, 0.10865}, {-1.7777, 16.7628, 0.10906},
			{-1.7804, 16.8059, 0.10948}, {-1.7828, 16.8497, 0.10989}, {-1.7847, 16.8941, 0.1103},
			{-1.7862, 16.9392, 0.1107}, {-1.7873, 16.985, 0.1111}, {-1.7881, 17.0314, 0.1115},
			{-1.7884, 17.0784, 0.11189}, {-1.7884, 17.1262, 0.11228}, {-1.788, 17.1746, 0.11266},
			{-1.7873, 17.2236, 0.11304}, {-1.7861, 17.2734, 0.11342}, {-1.7846, 17.324, 0.11379},
			{-1.7828, 17.3752, 0.11415}, {-1.7806, 17.4272, 0.11451}, {-1.778, 17.4799, 0.11487},
			{-1.7751, 17.5334, 0.11522}, {-1.7719, 17.5877, 0.11556}, {-1.7684, 17.6427, 0.1159},
			{-1.7645, 17.6985, 0.11623}, {-1.7604, 17.7551, 0.11656}, {-1.7559, 17.8124, 0.11688},
			{-1.7511, 17.8704, 0.1172}, {-1.7461, 17.9292, 0.11751}, {-1.7408, 17.9887, 0.11781},
			{-1.7352, 18.0488, 0.11811}, {-1.7293, 18.1096, 0.11841}, {-1.7232, 18.171, 0.11869},
			{-1.7168, 18.233, 0.11898}, {-1.7102, 18.2955, 0.11925}, {-1.7033, 18.3586, 0.11952},
			{-1.6962, 18.4221, 0.11979}, {-1.6888, 18.486, 0.12005}, {-1.6811, 18.5502, 0.1203},
			{-1.6732, 18.6148, 0.12055}, {-1.6651, 18.6795, 0.12079}, {-1.6568, 18.7445, 0.12102},
			{-1.6482, 18.8095, 0.12125}, {-1.6394, 18.8746, 0.12148}, {-1.6304, 18.9398, 0.1217},
			{-1.6211, 19.005, 0.12191}, {-1.6116, 19.0701, 0.12212}, {-1.602, 19.1351, 0.12233},
			{-1.5921, 19.2, 0.12253}, {-1.5821, 19.2648, 0.12272}, {-1.5719, 19.3294, 0.12291},
			{-1.5615, 19.3937, 0.1231}, {-1.551, 19.4578, 0.12328}, {-1.5403, 19.5217, 0.12346},
			{-1.5294, 19.5853, 0.12363}, {-1.5185, 19.6486, 0.1238}, {-1.5074, 19.7117, 0.12396},
			{-1.4961, 19.7744, 0.12412}, {-1.4848, 19.8367, 0.12428}, {-1.4733, 19.8987, 0.12443},
			{-1.4617, 19.9603, 0.12458}, {-1.45, 20.0215, 0.12473}, {-1.4382, 20.0823, 0.12487},
			{-1.4263, 20.1427, 0.12501}, {-1.4143, 20.2026, 0.12514}, {-1.4022, 20.2621, 0.12528},
			{-1.39, 20.3211, 0.12541}, {-1.3777, 20.3796, 0.12554}, {-1.3653, 20.4376, 0.12567},
			{-1.3529, 20.4951, 0.12579}, {-1.3403, 20.5521, 0.12591}, {-1.3277, 20.6085, 0.12603},
			{-1.3149, 20.6644, 0.12615}, {-1.3021, 20.7197, 0.12627}, {-1.2892, 20.7745, 0.12638},
			{-1.2762, 20.8287, 0.1265}, {-1.2631, 20.8824, 0.12661}, {-1.2499, 20.9355, 0.12672},
			{-1.2366, 20.9881, 0.12683}, {-1.2233, 21.04, 0.12694}, {-1.2098, 21.0914, 0.12704},
			{-1.1962, 21.1423, 0.12715}, {-1.1826, 21.1925, 0.12726}, {-1.1688, 21.2423, 0.12736},
			{-1.155, 21.2914, 0.12746}, {-1.141, 21.34, 0.12756}, {-1.127, 21.388, 0.12767},
			{-1.1129, 21.4354, 0.12777}, {-1.0986, 21.4822, 0.12787}, {-1.0843, 21.5285, 0.12797},
			{-1.0699, 21.5742, 0.12807}, {-1.0553, 21.6193, 0.12816}, {-1.0407, 21.6638, 0.12826},
			{-1.026, 21.7077, 0.12836}, {-1.0112, 21.751, 0.12845}, {-0.9962, 21.7937, 0.12855},
			{-0.9812, 21.8358, 0.12864}, {-0.9661, 21.8773, 0.12874}, {-0.9509, 21.9182, 0.12883},
			{-0.9356, 21.9585, 0.12893}, {-0.9202, 21.9982, 0.12902}, {-0.9048, 22.0374, 0.12911},
			{-0.8892, 22.076, 0.1292}, {-0.8735, 22.114, 0.1293}, {-0.8578, 22.1514, 0.12939},
			{-0.8419, 22.1883, 0.12948}};

	/**
	 * One row of three values per whole year of age from 5 to 19, so getRangeValues reads row age
	 * minus 5; a 12-year-old gets row 7.
	 */
	public static final double[][] childFactorsFemale =
		{{0.12, 0.19, 0.23}, {0.12, 0.2, 0.24}, {0.13, 0.2, 0.25},
		 {0.13, 0.21, 0.26}, {0.13, 0.22, 0.27}, {0.13, 0.23, 0.28},
		 {0.13, 0.23, 0.28}, {0.12, 0.23, 0.28}, {0.12, 0.22, 0.27},
		 {0.11, 0.21, 0.26}, {0.1, 0.21, 0.25}, {0.1, 0.2, 0.24},
		 {0.1, 0.2, 0.24}, {0.1, 0.2, 0.24},{0.09, 0.2, 0.24}};
	public static final double[][] childFactorsMale =
		{{0.14, 0.22, 0.26}, {0.14, 0.23, 0.27}, {0.15, 0.25, 0.29},
		 {0.15, 0.26, 0.3}, {0.16, 0.27, 0.31}, {0.16, 0.28, 0.32},
		 {0.16, 0.29, 0.33}, {0.16, 0.29, 0.33}, {0.16, 0.29, 0.33},
		 {0.16, 0.3, 0.34}, {0.16, 0.3, 0.34}, {0.16, 0.3, 0.34},
		 {0.16, 0.3, 0.35}, {0.17, 0.31, 0.36}, {0.19, 0.32, 0.37}};

	/**
	 * Returns three values from the LMS row for the age in months, or null when the gender is
	 * neither female nor male or the age is outside 61 to 240 months. values[1] and values[2] are
	 * M times (1 + L*S*z) to the power 1/L, for z of 1 and 2.
	 */
	public static double[] lmsPercentiles(int gender, long timeMillis, long birthMillis)
	{
		int months;
		double[] values = null;
		Calendar currentTime = new GregorianCalendar(Locale.US);
		currentTime.setTimeInMillis(timeMillis);
		Calendar birthTime = new GregorianCalendar(Locale.US);
		birthTime.setTimeInMillis(birthMillis);
		// Months count only calendar years and months and ignore the day. A birth in March with a
		// current time in July eight years later gives 12*8 + 4 = 100 months, row 39, whatever the
		// days. A current time before the birth gives a negative count and therefore null.
		months = 12 * (currentTime.get(Calendar.YEAR) - birthTime.get(Calendar.YEAR));
		months += (currentTime.get(Calendar.MONTH) - birthTime.get(Calendar.MONTH));
		// Rows 0 to 167 cover 61 to 228 months.
		if (months >= 61 && months <= 228)
		{
			double[] lms = null;
			double l, m, s;
			if (gender == GENDER_FEMALE)
				lms = UserProfile.infantTableFemale[months-61];
			else if (gender == GENDER_MALE)
				lms = UserProfile.infantTableMale[months-61];
			// lms stays null for any gender other than female or male, and the method then returns
			// null.
			if (lms != null)
			{
				l = lms[0]; m = lms[1]; s = lms[2];
				values = new double[3];
				// For the first male row (L -0.8886, M 15.2441, S 0.09692), values[1] is 15.2441 *
				// 0.91388 to the power -1.1254, about 16.87.
				if (l != 0)
				{
					// The result of solveRoot, called with L, -2.0, S and 1.0, is raised to 1/L
					// and scaled by M to give values[0].
					double z = StringUtils2.solveRoot(l, -2.0, s, 1.0);
					values[0] = Math.pow(z, 1.0/l) * m;
					values[1] = Math.pow(((l*1.0)*s + 1), 1.0/l) * m;
					values[2] = Math.pow(((l*2.0)*s + 1), 1.0/l) * m;
				} else {
					// When L is 0, 1/L is not finite, so this branch uses the exponential form M
					// times e to the power z*S, with z = -2 set directly for the lower value.
					double z = -2.0;
					values[0] = Math.pow(Math.E, z*s) * m;
					values[1] = Math.pow(Math.E, 1.0*s) * m;
					values[2] = Math.pow(Math.E, 2.0*s) * m;
				}
			}
		} else if (months > 228 && months <= 240) {
			// From 229 to 240 months the last row, index 167 (228 months), is reused; past 240
			// months nothing matches and the result is null.
			double[] lms = null;
			double l, m, s;
			if (gender == GENDER_FEMALE)
				lms = UserProfile.infantTableFemale[228-61];
			else if (gender == GENDER_MALE)
				lms = UserProfile.infantTableMale[228-61];
			if (lms != null)
			{
				l = lms[0]; m = lms[1]; s = lms[2];
				values = new double[3];
				if (l != 0)
				{
					double z = StringUtils2.solveRoot(l, -2.0, s, 1.0);
					values[0] = Math.pow(z, 1.0/l) * m;
					values[1] = Math.pow(((l*1.0)*s + 1), 1.0/l) * m;
					values[2] = Math.pow(((l*2.0)*s + 1), 1.0/l) * m;
				} else {
					double z = -2.0;
					values[0] = Math.pow(Math.E, z*s) * m;
					values[1] = Math.pow(Math.E, 1.0*s) * m;
					values[2] = Math.pow(Math.E, 2.0*s) * m;
				}
			}
		}
		// A new array on each call, so callers may change it.
		return values;		
	}
	
	
	/* The age is represented as an array in the format
	 * {years, months, days}.
	 */
	public static int[] computeAge(Date birth, long timeMS)
	{
		// Works on calendar fields in the default time zone. Years and months start as plain
		// differences and are then corrected when the current month or day has not yet reached the
		// birth month or day.
		int[] age;
		Calendar birthDate, current;
		
		age = new int[3];
	
		/* DOB */
		birthDate = Calendar.getInstance();
		birthDate.setTimeInMillis(birth.getTime());
	
		/* NOW */
		current = Calendar.getInstance();
		current.setTimeInMillis(timeMS);
	
		/* FIND AGE FROM BIRTHDATE */
		age[0] = current.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
		// Both sides add 1, so this is simply the month difference, negative when the birth month
		// is still ahead in the year.
		age[1] = current.get(Calendar.MONTH) + 1 - (birthDate.get(Calendar.MONTH) + 1);
		if (age[1] < 0) {
			age[0]=age[0]-1;
			// Example: birth in month 10 on day 20 and current month 3 on day 5, ten years later.
			// Years drop to 9, months become (12-10)+3 = 5, and because day 5 is before day 20 the
			// months drop to 4.
			age[1]=(12-(birthDate.get(Calendar.MONTH) + 1))+(current.get(Calendar.MONTH) + 1);
			if (current.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH))
				age[1]=age[1]-1;
		} else if (age[1] == 0 && current.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH)) {
			// Same month but an earlier day means the last birthday was a year back, with 11 full
			// months since.
			age[0]=age[0]-1;
			age[1]=11;
		} else if (age[1] > 0 && current.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH)) {
			// A later month but an earlier day means the current month is not yet complete.
			age[1]=age[1]-1;
		}
		/*FIND AGE FROM DOB */
		if (current.get(Calendar.DAY_OF_MONTH) > birthDate.get(Calendar.DAY_OF_MONTH))
			age[2]= current.get(Calendar.DAY_OF_MONTH) - birthDate.get(Calendar.DAY_OF_MONTH);
		else if (current.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH)) {
			// The days are the rest of the previous month after the birth day plus the current
			// day. With the example above and a 28-day previous month, that is 28 - 20 + 5 = 13.
			// When the days are equal, the day count keeps its initial 0.
			int days = current.get(Calendar.DAY_OF_MONTH);
			// This moves current back one month only to read that month's length; current is not
			// read again afterwards.
			current.add(Calendar.MONTH, -1);
			int days2 = current.getActualMaximum(Calendar.DAY_OF_MONTH);
			age[2]= days2 - birthDate.get(Calendar.DAY_OF_MONTH) + days;
		} else if (age[1] == 12) {
			age[0]=age[0]+1;
			age[1]=0;
			age[2]=0;
		}
		return age;		
	}
	
	
	
	/**
	 * Picks one of three five-value tables: factorsNeutral up to age 15, then a gender-specific
	 * one. An unknown age of -1 counts as up to 15. The returned array is the shared static table,
	 * so writing into it changes it for every caller.
	 */
	public final double[] getTable()
	{
		double[] tbl = null;
		int age = this.getAge();
		int gender = this.getGender();
		
		if (gender == UserProfile.GENDER_FEMALE)
		{
			tbl = UserProfile.factorsNeutral;
			if (age > 15)
				tbl = UserProfile.factorsFemaleLate;
		} else if (gender == UserProfile.GENDER_MALE) {
			tbl = UserProfile.factorsNeutral;
			if (age > 15)
				tbl = UserProfile.factorsMaleLate;
		} else {
			// Any gender other than female or male ends here with null, whatever the age.
			tbl = null;
		}
		return tbl;
	}
	

	/**
	 * @return The array with the age factors for a user at the actual age
	 */
	public final double[] getRangeValues() {
		// Returns a shared static array, or null for ages below 5 (including unknown -1) and for
		// GENDER_NONE.
		double[] values = null;
		int age = this.getAge();
		int gender = this.getGender();
		int start = 0;

		if (gender == UserProfile.GENDER_FEMALE)
		{
			// Brackets are checked from the top down, so age 45 gets start 40 and the 40 array.
			if (age >= 60) {
				start = 60;
			} else if (age >= 40) {
				start = 40;
			} else if (age >= 20) {
				start = 20;
			} else if (age >= 5) {
				// For 5 to 19 the age itself becomes the switch key. It never equals 0, 20, 40 or
				// 60, so it always reaches the default case and reads row age minus 5.
				start = age;
			} else {
				start = 0;
				values = null;
			}
			switch (start) {
				case 60: values = UserProfile.adultFactorsFemale60;
					break;
				case 40: values = UserProfile.adultFactorsFemale40;
					break;
				case 20: values = UserProfile.adultFactorsFemale20;
					break;
				case 0: values = null;
					break;
				default:
					values = UserProfile.childFactorsFemale[start-5];
					break;
			}
		} else if (gender == UserProfile.GENDER_MALE) {
			if (age >= 60) {
				start = 60;
			} else if (age >= 40) {
				start = 40;
			} else if (age >= 20) {
				start = 20;
			} else if (age >= 5) {
				start = age;
			} else {
				start = 0;
				values = null;
			}
			// Same bracket logic as the female branch, using the male arrays.
			switch (start) {
				case 60: values = UserProfile.adultFactorsMale60;
					break;
				case 40: values = UserProfile.adultFactorsMale40;
					break;
				case 20: values = UserProfile.adultFactorsMale20;
					break;
				case 0: values = null;
					break;
				default:
					values = UserProfile.childFactorsMale[start-5];
						break;
			}
		} else {
			values = null;
		}
	
		return values;
	}
	
	
	/**
	 * Returns four adult values from age 20, three LMS values for 5 to 19, and null otherwise, so
	 * callers must allow both lengths and null. The child branch recomputes months from the birth
	 * time instead of using the stored age. A 5-year-old whose birth month has just come round is
	 * at 60 months and gets null.
	 */
	public final double[] getFactors()
	{
		double[] factors = null;
		int age = this.getAge();
		int gender = this.getGender();
		
		if (age >= 20)
		{
			if (gender == UserProfile.GENDER_FEMALE)
				factors = UserProfile.adultFactorsFemale;
			else if (gender == UserProfile.GENDER_MALE)
				factors = UserProfile.adultFactorsMale;
			else
				return null; /* FAIL */
		} else if (age >= 5) {
			/* get table from infant table */
			factors = UserProfile.lmsPercentiles(gender, TimeSource.getInstance().now(), this.getBirthMillis());
		}
		// For ages 20 and up the shared static array is returned, not a copy.
		return factors;
	}
	
	

	/**
	 * Five values each, returned by getTable; unlike the other range methods, they are never
	 * scaled by size.
	 */
	public static final double[] factorsNeutral     = { 0.35, 0.46, 0.51, 0.63, 0.64 };
	public static final double[] factorsFemaleLate  = { 0.35, 0.43, 0.52, 0.57, 0.62 };
	public static final double[] factorsMaleLate    = { 0.35, 0.41, 0.48, 0.53, 0.57 };

	/**
	 * Writes one measurement to the database on AsyncTask's background thread and returns nothing.
	 */
	public static final class WeightSaveTask extends AsyncTask<BodyMeasurement, Integer, Object>
	{
		/**
		 * Held weakly so a pending task does not keep the context alive; if it has been collected
		 * when the task runs, the save is skipped.
		 */
		public final WeakReference<Context> context;
		
		public WeightSaveTask(Context context)
		{
			this.context = new WeakReference<Context>(context);
		}
		
		
        @Override
        public final Object doInBackground(BodyMeasurement... measures)
        {
        	Context ctx = this.context.get();
        	// Only the first measurement is used; a null first element also skips the save.
        	if (ctx != null && measures[0] != null)
        	{
        		MatDbProviderUtils matDb = new MatDbProviderUtils(ctx);
        		// The 5 is passed through to the database helper unchanged.
        		matDb.saveZalreTec(measures[0], 5);
        	}
			return null;
        }
	}
	
	
	/**
	 * Save the new weight
	 * 
	 * @param newWeight the new weight
	 * @param time the time of the measurement
	 */
	public final void saveWeight(double newWeight, long time)
	{
		// The record copies the profile's current size, age and gender, so unknown values are
		// saved as they stand, such as age -1 or size -0.01.
		BodyMeasurement measure = new BodyMeasurement();
		
		measure.date = time; /* date */
		measure.category = 2; /* type */
		measure.weight = newWeight; /* weight */
		// Adipose, provider id and record id are set to -1 on this path.
		measure.adipose = -1; /* adipose */
		measure.provider = "Mivatec"; /* Client */
		measure.providerId = -1; /* person */
		measure.providerDate = time; /* timestamp */
		measure.height = this.getSizeMeters(); /* Height in meters */
		measure.age = this.getAge(); /* age */
		measure.gender = this.getGender(); /* gender */
		measure.id = -1; /* id */
		measure.workoutVersion = time; /* creation date */
		/* version */
		measure.appVersionCode = Appversion.getAppVersionCode(this.context.getApplicationContext());
		// The next step starts the background save. AsyncTask.execute must be invoked on the main
		// thread, so saveWeight has the same requirement.
		measure.dirty = false; /* dirty */
		
		(new WeightSaveTask(this.context)).execute(measure);
		
		/* in memory save */
		float weight = (float)newWeight;
		// The in-memory weight changes right after the task starts, without waiting for the write,
		// so getWeight returns the new value even if the background save is skipped.
		this.weightLock.writeLock().lock();
		try {
			this.weight = weight;
		} finally {
			this.weightLock.writeLock().unlock();
		}
	}


	
	/**
	 * Changing the birth time does not recompute age, so a caller that changes one must set the
	 * other as well.
	 */
	public final void setBirthMillis(long millis)
	{
		this.birthLock.writeLock().lock();
		try {
			this.birthMillis = millis;
		} finally {
			this.birthLock.writeLock().unlock();
		}
	}
	/**
	 * Stores whole years. getTable, getRangeValues and the 20-and-up branches read this value,
	 * while the 5-to-19 LMS path reads the birth time instead.
	 */
	public final void setAge(int age)
	{
		this.ageLock.writeLock().lock();
		try {
			this.age = age;
		} finally {
			this.ageLock.writeLock().unlock();
		}
	}
	/**
	 * Any int is accepted; values other than 0 and 1 behave as GENDER_NONE in each range method
	 * and in lmsPercentiles.
	 */
	public final void setGender(int gender)
	{
		this.genderLock.writeLock().lock();
		try {
			this.gender = gender;
		} finally {
			this.genderLock.writeLock().unlock();
		}		
	}
	
    // ---------------------------------------------------
    // Getter // Setter
    // ---------------------------------------------------

	public final int getGender()
	{
		int gender;
		
		// The read lock lets many readers run at once and excludes only a concurrent setGender.
		this.genderLock.readLock().lock();
		try {
			gender = this.gender;
		} finally {
			this.genderLock.readLock().unlock();
		}
		
		return gender;
	}
    
	public final long getBirthMillis()
	{
		long millis;
		
		this.birthLock.readLock().lock();
		try {
			millis = this.birthMillis;
		} finally {
			this.birthLock.readLock().unlock();
		}
		
		return millis;
	}

	public final int getAge()
	{
		int age;
		
		this.ageLock.readLock().lock();
		try {
			age = this.age;
		} finally {
			this.ageLock.readLock().unlock();
		}
		
		return age;
	}

	/**
	 * Multiplies each factor by the square of the size in metres, cast to float first. Size is not
	 * checked, so an unknown size of -0.01 gives tiny positive values instead of null.
	 */
	public final double[] getScaledTable()
	{
		double[] values;
		double[] factors = null;
		int age = this.getAge();
		int gender = this.getGender();
		
		if (age >= 20)
		{
			if (gender == UserProfile.GENDER_FEMALE)
				factors = UserProfile.adultFactorsFemale;
			else if (gender == UserProfile.GENDER_MALE)
				factors = UserProfile.adultFactorsMale;
			else
				factors = null; /* FAIL */
		} else if (age >= 5) {
			/* get table from infant table */
			factors = UserProfile.lmsPercentiles(gender, TimeSource.getInstance().now(), this.getBirthMillis());
		} else {
			factors = null; /* FAIL */
		}	
		if (factors != null)
		{
			values = new double[factors.length];
			// Example: factors 20 and 25 with size 1.6 m give 20 * 2.56 = 51.2 and 25 * 2.56 =
			// 64.0; the array has as many entries as the factors (four for adults, three from
			// LMS).
			for (int i = 0; i < values.length; i++)
				values[i] = factors[i] * (float)Math.pow(this.getSizeMeters(), 2.0);
		} else {
			/* FAIL */
			values = null;
		}
		return values;
	}

	/**
	 * Returns only the first two factors scaled by size squared, as floats, or null.
	 */
	public final float[] getScaledRange()
	{
		float[] values = null;
		int age = this.getAge();
		int gender = this.getGender();
		
		if (age >= 20)
		{

			// For either gender a size that is not positive skips the branch, and the result then
			// ends up null.
			if (gender == UserProfile.GENDER_FEMALE && this.getSizeMeters() > 0.0f)
			{
				values = new float[2];
				double[] factors = UserProfile.adultFactorsFemale;
				values[0] = (float)factors[0] * (float)Math.pow(this.getSizeMeters(), 2.0);
				values[1] = (float)factors[1] * (float)Math.pow(this.getSizeMeters(), 2.0);
			} else if (gender == UserProfile.GENDER_MALE && this.getSizeMeters() > 0.0f) {
				values = new float[2];
				double[] factors = UserProfile.adultFactorsMale;
				values[0] = (float)factors[0] * (float)Math.pow(this.getSizeMeters(), 2.0);
				values[1] = (float)factors[1] * (float)Math.pow(this.getSizeMeters(), 2.0);
			}
			else
				values = null; /* FAIL */
		} else if (age >= 5) {
			/* get table from infant table */
			double[] factors = UserProfile.lmsPercentiles(gender, TimeSource.getInstance().now(), this.getBirthMillis());
			// Unlike the adult branch, there is no size check here, so an unknown size still
			// produces values.
			if (factors != null)
			{
				values = new float[2];
				values[0] = (float)factors[0] * (float)Math.pow(this.getSizeMeters(), 2.0);
				values[1] = (float)factors[1] * (float)Math.pow(this.getSizeMeters(), 2.0);
			} else {
				/* FAIL */
				values = null;
			}
		} else {
			values = null; /* FAIL */
		}		
		return values;
	}

	/**
	 * Same selection as getScaledRange but without the size factor or a size check, returning the
	 * first two factors as floats. Ages 5 to 19 get LMS values here as well.
	 */
	public final float[] getAdultRange()
	{
		float[] values = null;
		int age = this.getAge();
		int gender = this.getGender();
		
		if (age >= 20)
		{
			
			if (gender == UserProfile.GENDER_FEMALE)
			{
				values = new float[2];
				double[] factors = UserProfile.adultFactorsFemale;
				values[0] = (float)factors[0];
				values[1] = (float)factors[1];
			} else if (gender == UserProfile.GENDER_MALE) {
				values = new float[2];
				double[] factors = UserProfile.adultFactorsMale;
				values[0] = (float)factors[0];
				values[1] = (float)factors[1];
			} else {
				values = null; /* FAIL */
			}
		} else if (age >= 5) {
			/* get table from infant table */
			double[] factors = UserProfile.lmsPercentiles(gender, TimeSource.getInstance().now(), this.getBirthMillis());
			if (factors != null)
			{
				values = new float[2];
				values[0] = (float)factors[0];
				values[1] = (float)factors[1];
			} else {
				/* FAIL */
				values = null;
			}
		} else {
			values = null; /* FAIL */
		}
		return values;
	}
	
	/**
	 * Returns the value last stored: either the database weight read by the constructor or the
	 * last saveWeight argument, narrowed to float.
	 */
	public final float getWeight()
	{
		float weight;
		
		this.weightLock.readLock().lock();
		try {
			weight = this.weight;
		} finally {
			this.weightLock.readLock().unlock();
		}

		return weight;
	}

	/**
	 * Returns -0.01 when no size preference was set, because the constructor divides the -1
	 * default by 100.
	 */
	public final float getSizeMeters()
	{
		float size;
		
		this.sizeLock.readLock().lock();
		try {
			size = this.sizeM;
		} finally {
			this.sizeLock.readLock().unlock();
		}
		
		return size;
	}
}
