/*
 * Implements the app's settings screen as a list fragment that loads its entries from one XML
 * resource, writes a readable summary under each entry from its stored value, and rewrites that
 * summary whenever the value changes. Lifecycle order matters: onAttach builds the broadcast
 * communicator, onCreate builds the entries and first summaries, onStart activates the
 * communicator, sends its requests and registers the listeners, and onStop undoes that
 * registration. Weather state, weather data, SKU details and purchases arrive through the
 * communicator callbacks and refresh the weather summary or the premium group. A premium group and
 * three preferences are built in code so addRemoveProCategory can detach and rebuild them on every
 * relevant change. Ten quick taps on the developer category switch on developer mode, which shows
 * the hidden developer entry and the tester view of the premium group.
 */
package com.mivatec.fragments.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jalsarix.db.MatDbProvider;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import app.prefs2.ProviderPreferences;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorBillingCallback;
import com.mivatec.services.BroadcastCommunicatorUiCallback;
import com.mivatec.settings.ZalreTecPreference;
import com.mivatec.settings.DatePreference;
import com.mivatec.settings.DisabledAppearanceCheckboxPreference;
import com.mivatec.settings.NumericPreference2;
import com.mivatec.settings.SliderPreference;
import com.mivatec.utils.InstIdService;
import com.mivatec.utils.ProFeatureManager;
import com.mivatec.utils.WorkoutFormater;
import com.mivatec.utils.billing.BillingConstants;
import com.mivatec.utils.billing.BillingUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Registers itself as the shared-preference listener, the communicator's UI and billing callback,
 * and the click listener for the preferences built in code, so this one object handles every event
 * the screen reacts to.
 */
public class St2PreferenceFragment extends SupportPreferenceListFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		BroadcastCommunicatorUiCallback,
        BroadcastCommunicatorBillingCallback,
        Preference.OnPreferenceClickListener {

	/**
	 * Passed to BroadcastCommunicator as this screen's name, next to the list of broadcast actions
	 * it handles.
	 */
	private final static String TAG = St2PreferenceFragment.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Created in onAttach and set to null in onDestroy, so it can only be used between those two
	 * calls.
	 */
	private BroadcastCommunicator mBroadcastCommunicator;

	/**
	 * Store reached through ProviderPreferences, separate from the default SharedPreferences; it
	 * holds the billing flag, the developer status and the values the pro-feature summaries are
	 * read from.
	 */
	private ProviderPreferences mDbSharedPreferences;
	private DatePreference mUserBirthday;
	private ZalreTecPreference mUserWeightDb;
	private NumericPreference2 mUserSize;
	private ListPreference mUserGender, mGpsFilterMode, mUnitLength, mUnitEnergy, mUnitTemperature, mUnitWeight, mGpxFilter, mGpxElevationFilter;
	private CheckBoxPreference mWeatherService;
	private DisabledAppearanceCheckboxPreference mAutoPausePreference, mDisplayOnPreference;

	private Preference mDeveloperMode, mShowSubscriptionsPreference;

	private SliderPreference mCountdownSliderPreference;
	private ListPreference mDiagramAxisListPreference;
    /**
     * Category from the XML that holds the developer-mode entry; that entry is removed or added
     * back depending on the stored developer flag.
     */
    private S2tPreferenceCategory mDeveloperPreferencCategory;
    /**
     * Built in code and never part of the XML, so addRemoveProCategory can take it off the screen
     * and put it back at any time.
     */
    private PreferenceGroup mPremiumGroup;

	private SharedPreferences mSharedPerferences;
	/**
	 * Cached developer-mode flag. It is read in onStart and updated when the flag changes, and it
	 * selects which branch addRemoveProCategory follows.
	 */
	private boolean mTesterMode;
	private WorkoutFormater mWorkoutFormater;
	private WeatherServiceState mWeatherServiceState;
	private Weather mWeather;
	private Context mContext;
    private String mInstId;
    /**
     * Filled only by onSkuDetails. It stays empty until the first reply, and while it is empty no
     * SKU counts as offered.
     */
    private List<SkuDetails> mSkuDetailsList = new ArrayList<>();
    /**
     * Purchases keyed by SKU, replaced in full on each onPurchases call. A key being present is
     * the only test for a subscription.
     */
    private Map<String, Purchase> mPurchaseMap = new HashMap<>();

	/**
	 * Built when the fragment is constructed, so its Handler uses the looper of the constructing
	 * thread.
	 */
	private UserWeightObserver mUserWeightObserver = new UserWeightObserver();

    /**
     * Taps needed within DEVELOPER_CLICKWINDOW milliseconds of the first tap to switch developer
     * mode on.
     */
    private static final int DEVELOPER_MINCLICKS = 10;
    /**
     * Window in milliseconds measured from the first tap. Counting restarts only after a tap more
     * than twice this window after that first tap.
     */
    private static final long DEVELOPER_CLICKWINDOW = 5*1000;
    private static final long DEVELOPER_PAUSETIME = 5*1000;
    private int mDeveloperClickCount;
    private long mDeveloperStartClickTime;

    /**
     * Stores the caller's resource id under "num" and the settings XML id under "xml". onCreate
     * loads R.xml.settings directly and reads neither entry.
     */
    public static St2PreferenceFragment newInstance(int preferenceXML) {
		St2PreferenceFragment preferenceFragment = new St2PreferenceFragment();

		Bundle args = new Bundle();
		args.putInt("num", preferenceXML);
		args.putInt("xml", R.xml.settings);
		preferenceFragment.setArguments(args);

		return preferenceFragment;
	}


	/**
	 * newInstance stores no "index" entry, so for fragments built by it this returns the default
	 * 0.
	 */
	public int getShownIndex() {
		return getArguments().getInt("index", 0);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept because onCreate and the listeners need a Context before and apart from
		// getActivity().
		mContext = context;

		// Subscribes to the weather, weather-state, SKU and purchase broadcasts only; replies to
		// the requests sent in onStart come back through the callbacks set below.
		mBroadcastCommunicator = new BroadcastCommunicator(context, new String[] {
				"BC_SEND_WEATHER",
				"BC_SEND_SERVICEWEATHERSTATE",
                "BC_REQUEST_SKUDETAILS",
                "BC_SEND_SKUDETAILS",
                "BC_REQUEST_PURCHASES",
                "BC_SEND_PURCHASES"},
				TAG);

		mBroadcastCommunicator.setUiCallback(this);
		mBroadcastCommunicator.setBillingCallback(this);
		// Read once per attach. An empty or null id hides the non-tester premium group in
		// addRemoveProCategory.
		mInstId = InstIdService.getInstance(mContext).getCurrentInstId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPerferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mDbSharedPreferences = ProviderPreferences.getInstance(mContext);

        // The premium group and the three preferences below are created here instead of in XML,
        // because addRemoveProCategory adds them to the screen and removes them again each time it
        // runs.
        mPremiumGroup = new S2tPreferenceCategory(mContext);
        mPremiumGroup.setTitle(R.string.Premium_Features);

        mShowSubscriptionsPreference = new Preference(mContext);
        mShowSubscriptionsPreference.setKey(getString(R.string.settings_show_subscriptions_key));
        mShowSubscriptionsPreference.setTitle(R.string.Show_subscriptions);
        // Every click on these preferences goes to this fragment's onPreferenceClick, which tells
        // them apart by key.
        mShowSubscriptionsPreference.setOnPreferenceClickListener(this);

        mAutoPausePreference = new DisabledAppearanceCheckboxPreference(mContext);
        mAutoPausePreference.setKey(getString(R.string.settings_automatic_pause_key));
        mAutoPausePreference.setTitle(R.string.Automatic_Pause);
        mAutoPausePreference.setOnPreferenceClickListener(this);

        mDisplayOnPreference = new DisabledAppearanceCheckboxPreference(mContext);
        mDisplayOnPreference.setKey(getString(R.string.settings_display_always_on_key));
        mDisplayOnPreference.setTitle(R.string.Display_always_on);
        mDisplayOnPreference.setOnPreferenceClickListener(this);

		// Formats weight, size and dates for the summaries set in this method and in the listeners
		// below.
		mWorkoutFormater = new WorkoutFormater(getActivity());

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);

		String userBirthdayKey	= getResources().getString(R.string.settings_user_birthday_key);
		// Each cast assumes the XML declares this key with the matching preference class; a
		// different class throws ClassCastException outside the try block further down.
		mUserBirthday = (DatePreference) getPreferenceScreen().findPreference(userBirthdayKey);

		String userWeightDbKey	= getResources().getString(R.string.settings_user_weight_database_key);
		mUserWeightDb = (ZalreTecPreference) getPreferenceScreen().findPreference(userWeightDbKey);

		String userSizeKey		= getResources().getString(R.string.settings_user_size_float_key);
		mUserSize = (NumericPreference2) getPreferenceScreen().findPreference(userSizeKey);

		String userGenderKey	= getResources().getString(R.string.settings_user_gender_key);
		mUserGender = (ListPreference) getPreferenceScreen().findPreference(userGenderKey);

		String gpsFilterModeKey		= getResources().getString(R.string.settings_gpsfiltermode2_key);
		mGpsFilterMode = (ListPreference) getPreferenceScreen().findPreference(gpsFilterModeKey);

		String btKey = getResources().getString(R.string.settings_sensor_bluetooth_pairing_key);
		Preference btPreference = getPreferenceScreen().findPreference(btKey);

		String unitLengthKey	= getResources().getString(R.string.settings_app_unit_length_key);
		mUnitLength = (ListPreference) getPreferenceScreen().findPreference(unitLengthKey);

		String unitEnergyKey	= getResources().getString(R.string.settings_app_unit_energy_key);
		mUnitEnergy = (ListPreference) getPreferenceScreen().findPreference(unitEnergyKey);

		String unitTemperatureKey	= getResources().getString(R.string.settings_app_unit_temperature_key);
		mUnitTemperature = (ListPreference) getPreferenceScreen().findPreference(unitTemperatureKey);

		String unitWeightKey	= getResources().getString(R.string.settings_app_unit_weight_key);
		mUnitWeight = (ListPreference) getPreferenceScreen().findPreference(unitWeightKey);

		String gpxFilterKey	= getResources().getString(R.string.settings_app_gpxfilter_key);
		mGpxFilter = (ListPreference) getPreferenceScreen().findPreference(gpxFilterKey);

		String gpxElevationFilterKey	= getResources().getString(R.string.settings_app_gpxfilter_elevation_key);
		mGpxElevationFilter = (ListPreference) getPreferenceScreen().findPreference(gpxElevationFilterKey);

		String onlineWeatherKey	= getResources().getString(R.string.settings_online_weather_key);
		mWeatherService = (CheckBoxPreference) getPreferenceScreen().findPreference(onlineWeatherKey);

		String countdownKey	= getResources().getString(R.string.settings_recording_countdown_key);
		mCountdownSliderPreference = (SliderPreference) getPreferenceScreen().findPreference(countdownKey);

		String developerModeKey = getResources().getString(R.string.settings_developermode_key);
		mDeveloperMode = getPreferenceScreen().findPreference(developerModeKey);

		String developerCategoryKey	= getResources().getString(R.string.settings_developer_category_key);
		mDeveloperPreferencCategory = (S2tPreferenceCategory) getPreferenceScreen().findPreference(developerCategoryKey);
		// The category must be enabled to receive clicks; the hidden tap counter below depends on
		// those clicks.
		mDeveloperPreferencCategory.setEnabled(true);

		// Tap counter. Example: ten taps each about 300 ms apart all fall within 5000 ms of the
		// first, so the tenth reaches DEVELOPER_MINCLICKS. A tap 5 to 10 seconds after the first
		// changes nothing. A tap more than 10 seconds after the first only resets the counter and
		// is not itself counted.
		mDeveloperPreferencCategory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
                long clickTime = System.currentTimeMillis();
                if (mDeveloperClickCount == 0) {
                    mDeveloperStartClickTime = clickTime;
                    mDeveloperClickCount++;
                } else if (clickTime - mDeveloperStartClickTime < DEVELOPER_CLICKWINDOW) {
                    mDeveloperClickCount++;
                    if (mDeveloperClickCount >= DEVELOPER_MINCLICKS) {
                        // Held at the limit, so every further tap inside the window repeats the
                        // toast and the writes below.
                        mDeveloperClickCount = DEVELOPER_MINCLICKS;
                        Toast.makeText(mContext,
                                R.string.Developer_Mode_Activated,
                                Toast.LENGTH_SHORT).show();
                        // Set the Developer Mode preference to active
                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        // Writing this key fires onSharedPreferenceChanged while the listener is
                        // registered; that call shows the developer entry and rebuilds the premium
                        // group.
                        editor.putBoolean(getString(R.string.settings_developermode_key), true);
                        editor.apply();
                        // Mark the developer status as active
                        ProviderPreferences dbSharedPrefs = ProviderPreferences
                                .getInstance(preference.getContext().getApplicationContext());
                        int dbDeveloperKey = dbSharedPrefs.getInt("developer_status", 0);
                        // Written only on the 0 to 1 step; a stored status other than 0 is left
                        // unchanged.
                        if (dbDeveloperKey == 0) {
                            SharedPreferences.Editor d_editor = dbSharedPrefs.edit();
                            d_editor.putInt("developer_status", 1);
                            d_editor.apply();
                        }
                    }
                } else if (clickTime - mDeveloperStartClickTime > 2*DEVELOPER_CLICKWINDOW) {
                    mDeveloperClickCount = 0;
                    mDeveloperStartClickTime = 0;
                }
				return true;
			}
		});

		// The developer entry starts hidden unless the flag is already stored; onResume and the
		// change listener keep it in step with the flag afterwards.
		if (!getPreferenceManager().getSharedPreferences().getBoolean(developerModeKey, false)) {
			mDeveloperPreferencCategory.removePreference(mDeveloperMode);
		}

		String diagramAxisKey	= getResources().getString(R.string.settings_duration_distance_axis_key);
		mDiagramAxisListPreference = (ListPreference) getPreferenceScreen().findPreference(diagramAxisKey);

		// Set the summaries according to the user values
		try
		{
			// User birth date
		    GregorianCalendar calendar = new GregorianCalendar(Locale.US);
		    // The birthday is stored as "yyyy-MM-dd". For example "1985-03-07" is parsed and shown
		    // as "07. Mar, 1985", with the month name taken from the default formatting locale.
		    String datestring = mUserBirthday.getDateString();
		    CharSequence cs;
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		    if(!datestring.equals(""))
		    {
		    	calendar.setTime(dateFormat.parse(datestring));
	        	cs = String.format("%1$td. %1$tb, %1$tY", calendar);
        	    mUserBirthday.setSummary(cs);
		    }
		    else
		    {
		    	String str = getResources().getString(R.string.settings_user_birthday_unfilled);
				mUserBirthday.setSummary(str);
		    }

		    // User weight from Database
		    String strWeight = getResources().getString(R.string.settings_user_weight_unfilled);
		    // Zero or a negative number means no weight has been entered, so the placeholder text
		    // is shown instead of a formatted value.
		    Float floatWeight = mUserWeightDb.getNumber();
		    if(floatWeight>0)
		    {
		    	cs = String.valueOf(mWorkoutFormater.formatWeight(floatWeight, true));
		    	mUserWeightDb.setSummary(cs);
		    }
		    else
		    {
		    	mUserWeightDb.setSummary(strWeight);
		    }

		    // User size
	        String strSize = getResources().getString(R.string.settings_user_size_unfilled);
	        Float floatSize = mUserSize.getNumber();
			if(floatSize>0)
			{
				floatSize = mUserSize.getNumber();
				cs = String.valueOf(mWorkoutFormater.formatSize(floatSize));
				mUserSize.setSummary(cs);
	        }
	        else
	        {
	        	mUserSize.setSummary(strSize);
	        }

	        // User gender
	        String[] g = getResources().getStringArray(R.array.settings_gender_entries);
	        String strGender = getResources().getString(R.string.settings_gender_unfilled);
	        // A null value leaves the XML summary as it is. "0" and "1" pick the first two entry
	        // labels, and any other number shows the placeholder.
	        String ls = mUserGender.getValue();
	        if(ls!=null)
	        {
		        switch(Integer.parseInt(ls))
		        {
					case 0:
						mUserGender.setSummary(g[0]);
						break;

					case 1:
						mUserGender.setSummary(g[1]);
						break;

					default:
						mUserGender.setSummary(strGender);
						break;
		        }
	        }
			// Gps filter mode
	        String[] gp = getResources().getStringArray(R.array.settings_gpsfiltermode2_entries);
			ls = mGpsFilterMode.getValue();
			if(ls!=null)
	        {
		        // Stored values 0, 1 and 2 select the matching label, and any other number falls
		        // back to the label at index 1.
		        switch(Integer.parseInt(ls))
		        {
					case 0:
						mGpsFilterMode.setSummary(gp[0]);
						break;
					case 1:
						mGpsFilterMode.setSummary(gp[1]);
						break;
					case 2:
						mGpsFilterMode.setSummary(gp[2]);
						break;
					default:
						mGpsFilterMode.setSummary(gp[1]);
						break;
		        }
	        }

			// Bluetooth
			if(btPreference != null)
			{
				btPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				    @Override
					public boolean onPreferenceClick(Preference preference) {
				        // Opens the system Bluetooth settings through their public intent action
				        // instead of pairing inside the app.
				        Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
				        startActivity(intent);
				        return true;
				    }
				});
			}

			// Unit length
		    String[] c = getResources().getStringArray(R.array.settings_unit_length_entries);
	        // Each unit and filter list stores its choice as the index into its entries array, for
	        // example "1" shows c[1]. An out-of-range index leaves the summary unchanged.
	        int result = Integer.parseInt(mUnitLength.getValue());
	        if( result>=0 &&
	   			result<c.length)
	        {
	        	mUnitLength.setSummary(c[result]);
	        }

	        // Unit energy
		    String[] d = getResources().getStringArray(R.array.settings_unit_energy_entries);
	        result = Integer.parseInt(mUnitEnergy.getValue());
	        if( result>=0 &&
	   			result<d.length)
	        {
	        	mUnitEnergy.setSummary(d[result]);
	        }

	        // Unit temperature
		    String[] e = getResources().getStringArray(R.array.settings_unit_temperature_entries);
	        result = Integer.parseInt(mUnitTemperature.getValue());
	        if( result>=0 &&
	   			result<e.length)
	        {
	        	mUnitTemperature.setSummary(e[result]);
	        }

	        // Unit weight
		    String[] f = getResources().getStringArray(R.array.settings_unit_weight_entries);
	        result = Integer.parseInt(mUnitWeight.getValue());
	        if( result>=0 &&
	   			result<f.length)
	        {
	        	mUnitWeight.setSummary(f[result]);
	        }

			// GPX filters
			String[] hj = getResources().getStringArray(R.array.settings_gpxfilter_entries);
			result = Integer.parseInt(mGpxFilter.getValue());
			if(result>=0 &&  result < hj.length)
			{
				mGpxFilter.setSummary(hj[result]);
			}

			String[] k = getResources().getStringArray(R.array.settings_gpxfilter_elevation_entries);
			result = Integer.parseInt(mGpxElevationFilter.getValue());
			if(result>=0 &&  result < k.length)
			{
				mGpxElevationFilter.setSummary(k[result]);
			}

			// Countdown slider preference
			mCountdownSliderPreference.setSummary(mCountdownSliderPreference.getSeekbarValue());

			String[] diagramEntries = getResources().getStringArray(R.array.distance_duration_axis_preference_entries);
			result = Integer.parseInt(mDiagramAxisListPreference.getValue());
			if(result>=0 && result < diagramEntries.length)
			{
				mDiagramAxisListPreference.setSummary(diagramEntries[result]);
			}

		} 
		catch (Exception e) 
		{
			// Any failure while building the summaries, such as a non-numeric stored value or an
			// unparsable date, clears the whole default preference file and tells the user with a
			// toast.
			e.printStackTrace();
			// Something wrong with preferences, reset settings
			SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
			editor.clear();
			editor.apply();
			Toast.makeText(getActivity(),
                    getActivity().getResources().getString(R.string.St2PreferenceFragment_ToastException),
                    Toast.LENGTH_SHORT).show();
		}

		// Needed so onCreateOptionsMenu is called, where the menu is cleared.
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		AppCompatActivity pActi = (AppCompatActivity)getActivity();
		if(pActi != null) {
			if(pActi instanceof MainActivity) {
                // Converts a 4 dp app-bar elevation to pixels. At density 2.0 this gives 8 px.
                DisplayMetrics metrics = pActi.getResources().getDisplayMetrics();
                float dpTransitionSize = 4f;
                float pxElevation = dpTransitionSize * metrics.density;
                ((MainActivity) pActi).setAppbarElevation(pxElevation);
			}
			ActionBar supportActionBar = pActi.getSupportActionBar();
			if(supportActionBar != null) {
                supportActionBar.setTitle(R.string.Settings);
            }
		}
		// The communicator must be active before the requests are sent so their reply broadcasts
		// are received.
		mBroadcastCommunicator.activate();
		mBroadcastCommunicator.requestWeather();
		mBroadcastCommunicator.requestWeatherState();
		// Asks only for the "premium_monthly" subscription; the answer arrives in onSkuDetails.
		mBroadcastCommunicator.requestSkuDetails("subs","premium_monthly");
		mBroadcastCommunicator.requestPurchases("subs");

		// Refreshed here because developer mode may have changed while the screen was stopped.
		mTesterMode = mSharedPerferences.getBoolean(getString(R.string.settings_developermode_key),
                false);

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Register the observer
		Uri zalreTecUri = MatDbProvider.ZALRETEC_DIR_URI;
		// Watches the provider directory and its descendants, so a weight written outside this
		// screen still refreshes the weight summary through UserWeightObserver.
		getActivity().getContentResolver()
				.registerContentObserver(zalreTecUri,true,mUserWeightObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float dpTransitionSize = 4f;
		float pxElevation = dpTransitionSize * metrics.density;
		// Same elevation as in onStart, applied again because the activity may have changed it
		// while this fragment was paused.
		if(getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setAppbarElevation(pxElevation);
		}
		String stringDeveloperModeKey = getResources().getString(R.string.settings_developermode_key);
		if (getPreferenceManager().getSharedPreferences().getBoolean(stringDeveloperModeKey, false)) {
			// The check avoids adding the developer entry twice when it is already shown.
			if (mDeveloperPreferencCategory.findPreference(stringDeveloperModeKey) == null) {
				mDeveloperPreferencCategory.addPreference(mDeveloperMode);
			}
		} else {
			mDeveloperPreferencCategory.removePreference(mDeveloperMode);
		}
        // Rebuilds the premium group on each resume, using whatever SKU and purchase data has
        // arrived so far.
        addRemoveProCategory();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unregisters in the reverse order of onStart, so no callback reaches this fragment while
		// it is stopped.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Unregister the observer
		getActivity().getContentResolver().unregisterContentObserver(mUserWeightObserver);
		mBroadcastCommunicator.deactivate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the UI callback is cleared before the communicator reference is dropped; later use
		// needs a new onAttach.
		mBroadcastCommunicator.setUiCallback(null);
		mBroadcastCommunicator = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the items the activity added, so this screen shows no action items of its own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Returning false for every item leaves all menu handling to the activity.
		switch(menuItem.getItemId())
		{ 
            default:
                return false;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals(getResources().getString(R.string.settings_user_size_float_key)))
		{
			CharSequence cs;
	        String str = getResources().getString(R.string.settings_user_size_unfilled);
	        // -1 is used when the size key has no float stored, and it falls into the placeholder
	        // branch just like zero.
	        float floatSize = sharedPreferences.getFloat(key, -1);
	        if(floatSize>0)
			{
	        	cs = String.valueOf(mWorkoutFormater.formatSize(floatSize));
	        	mUserSize.setSummary(cs);
	        }
	        else
	        {
	        	mUserSize.setSummary(str);
	        }
		}
		else
		if(key.equals(getResources().getString(R.string.settings_user_birthday_key)))
		{
			try
			{
				GregorianCalendar calendar = new GregorianCalendar(Locale.US);
			    String datestring = sharedPreferences.getString(key, "");
			    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// A missing or half-entered date makes the parse throw; the catch then keeps the
				// old summary.
				calendar.setTime(dateFormat.parse(datestring));
	        	CharSequence cs2 = String.format("%1$td. %1$tb, %1$tY", calendar);
	        	mUserBirthday.setSummary(cs2);
			}
			catch(Exception e)
			{
				// Incomplete or malformed date received
			}
		}
		else
		if(key.equals(getResources().getString(R.string.settings_user_gender_key)))
		{
			String[] g = getResources().getStringArray(R.array.settings_gender_entries);
	        String ls = sharedPreferences.getString(key, "");
	        String strGender = getResources().getString(R.string.settings_gender_unfilled);
	        switch(Integer.parseInt(ls))
	        {
				case 0:
					mUserGender.setSummary(g[0]);
					break;
				case 1:
					mUserGender.setSummary(g[1]);
					break;
				default:
					mUserGender.setSummary(strGender);
					break;
	        }
		}
		else
		if(key.equals(getResources().getString(R.string.settings_gpsfiltermode2_key)))
		{
			String[] gps = getResources().getStringArray(R.array.settings_gpsfiltermode2_entries);
	        String ls = sharedPreferences.getString(key, "");

	        switch(Integer.parseInt(ls))
	        {
				case 0:
					mGpsFilterMode.setSummary(gps[0]);
					break;
				case 1:
					mGpsFilterMode.setSummary(gps[1]);
					break;
				case 2:
					mGpsFilterMode.setSummary(gps[2]);
					break;
				default:
					mGpsFilterMode.setSummary(gps[1]);
					break;
	        }
		}
		else
		if(key.equals(getResources().getString(R.string.settings_app_unit_length_key)))
		{
			String[] c = getResources().getStringArray(R.array.settings_unit_length_entries);
			String kickback = sharedPreferences.getString(key, "");
	        int result = Integer.parseInt(kickback);
	        if( result>=0 &&
	   			result<c.length)
	        {
	        	mUnitLength.setSummary(c[result]);
	        }

	        CharSequence cs;
	        String str = getResources().getString(R.string.settings_user_size_unfilled);
	        // The size is shown in the length unit, so its summary is rebuilt whenever that unit
	        // changes.
	        float floatSize = mUserSize.getNumber();
	        if(floatSize>0)
			{
	        	cs = String.valueOf(mWorkoutFormater.formatSize(floatSize));
	        	mUserSize.setSummary(cs);
	        }
	        else
	        {
	        	mUserSize.setSummary(str);
	        }
		}
		else
		if(key.equals(getResources().getString(R.string.settings_app_unit_energy_key)))
		{
			String[] d = getResources().getStringArray(R.array.settings_unit_energy_entries);
			String kickback = sharedPreferences.getString(key, "");
	        int result = Integer.parseInt(kickback);
	        if( result>=0 &&
	   			result<d.length)
	        {
	        	mUnitEnergy.setSummary(d[result]);
	        }
		}
		else
		if(key.equals(getResources().getString(R.string.settings_app_unit_temperature_key)))
		{
			String[] e = getResources().getStringArray(R.array.settings_unit_temperature_entries);
			String kickback = sharedPreferences.getString(key, "");
	        int result = Integer.parseInt(kickback);
	        if( result>=0 &&
	   			result<e.length)
	        {
	        	mUnitTemperature.setSummary(e[result]);
	        }
		}
		else
		if(key.equals(getResources().getString(R.string.settings_app_unit_weight_key)))
		{
			String[] w = getResources().getStringArray(R.array.settings_unit_weight_entries);
			String kickback = sharedPreferences.getString(key, "");
	        int result = Integer.parseInt(kickback);
	        if( result>=0 &&
	   			result<w.length)
	        {
	        	mUnitWeight.setSummary(w[result]);
	        }

	        CharSequence cs;
	        String str = getResources().getString(R.string.settings_user_weight_unfilled);
	        // The weight is shown in the weight unit, so its summary is rebuilt whenever that unit
	        // changes.
	        Float floatWeight = mUserWeightDb.getNumber();
	        if(floatWeight>0)
	        {
	        	cs = String.valueOf(mWorkoutFormater.formatWeight(floatWeight, true));
			// Display the formated value in the summary of the zalretec dialog
	        	mUserWeightDb.setSummary(cs);
		    }
		    else
		    {
		    	mUserWeightDb.setSummary(str);
		    }
		}
		else
		if(key.equals(getResources().getString(R.string.settings_app_gpxfilter_key)))
		{
			String[] hj = getResources().getStringArray(R.array.settings_gpxfilter_entries);
			String kickback = sharedPreferences.getString(key, "");
	        int result = Integer.parseInt(kickback);
	        if( result>=0 &&
	   			result<hj.length)
	        {
				mGpxFilter.setSummary(hj[result]);
			}
		}
		else
		if(key.equals(getResources().getString(R.string.settings_app_gpxfilter_elevation_key)))
		{
			String[] k = getResources().getStringArray(R.array.settings_gpxfilter_elevation_entries);
			String kickback = sharedPreferences.getString(key, "");
	        int result = Integer.parseInt(kickback);
	        if( result>=0 &&
	   			result<k.length)
	        {
				mGpxElevationFilter.setSummary(k[result]);
			}
		}
		else if (key.equals(getResources().getString(R.string.settings_recording_countdown_key))) {
			mCountdownSliderPreference.setSummary(mCountdownSliderPreference.getSeekbarValue());
		} else if(key.equals(getResources().getString(R.string.settings_developermode_key))) {
			String stringDeveloperModeKey = getResources().getString(R.string.settings_developermode_key);
			// Updates the cached flag before the rebuild below, because addRemoveProCategory
			// chooses its branch from it.
			mTesterMode = sharedPreferences.getBoolean(stringDeveloperModeKey, false);
			if (mTesterMode) {
				if (mDeveloperPreferencCategory.findPreference(stringDeveloperModeKey) == null) {
					mDeveloperPreferencCategory.addPreference(mDeveloperMode);
				}
			} else {
				mDeveloperPreferencCategory.removePreference(mDeveloperMode);
			}
			addRemoveProCategory();
		} else if (key.equals(getResources().getString(R.string.settings_automatic_pause_key))) {
            // Without a paid auto-pause the check is undone, and setChecked writes false back to
            // the preferences.
            if (!ProFeatureManager.isPaidAutopause(mContext)) {
                mAutoPausePreference.setChecked(false);
                Toast.makeText(mContext, "Expired for testers. Payment mode not implemented yet.", Toast.LENGTH_SHORT).show();
            }
            addRemoveProCategory();
        } else if (key.equals(getResources().getString(R.string.settings_display_always_on_key))) {
            if (!ProFeatureManager.isPaidDisplayOn(mContext)) {
                mDisplayOnPreference.setChecked(false);
                Toast.makeText(mContext, "Expired for testers. Payment mode not implemented yet.", Toast.LENGTH_SHORT).show();
            }
            addRemoveProCategory();
        } else if (key.equals(getResources().getString(R.string.settings_duration_distance_axis_key))) {
			String[] diagramEntries = getResources().getStringArray(R.array.distance_duration_axis_preference_entries);
			String kickback = sharedPreferences.getString(key, "");
			int result = Integer.parseInt(kickback);
			if(result>=0 && result < diagramEntries.length)
			{
				mDiagramAxisListPreference.setSummary(diagramEntries[result]);
			}
		}
	}

    /**
     * Counts as subscribed only when onPurchases stored a purchase under the "premium_monthly"
     * SKU.
     */
    private boolean isProFeaturesMonthlySubscribed() {
        Purchase purchase = mPurchaseMap.get("premium_monthly");
        return purchase != null;
    }

    /**
     * True once the latest onSkuDetails reply contains "premium_monthly"; false while no reply has
     * arrived.
     */
    private boolean isProFeatureSkuOffered() {
        boolean isContained = false;
        for (SkuDetails skuDetails : mSkuDetailsList) {
            if (skuDetails.getSku().equals("premium_monthly")) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

	/**
	 * Always empties and detaches the group first, so repeated calls from resume, preference
	 * changes and billing replies never add anything twice.
	 */
	private void addRemoveProCategory() {
        String proMonthlySub = "premium_monthly";

	    PreferenceScreen prefScreen = getPreferenceScreen();

        mPremiumGroup.removeAll();
	    prefScreen.removePreference(mPremiumGroup);

		// In developer mode, ProFeatureManager alone decides whether the group and each pro
		// preference are shown, and the billing data is not consulted.
		if (mTesterMode) {
		    boolean addProFeatures = ProFeatureManager.showProFeatureGroup(mContext);
			if (addProFeatures) {
			    prefScreen.addPreference(mPremiumGroup);
                mPremiumGroup.setOrder(-1);
                if (ProFeatureManager.showAutoPausePref(mContext)) {
                    mPremiumGroup.addPreference(mAutoPausePreference);
                    mAutoPausePreference.setSummary(ProFeatureManager
                            .getSummaryAutoPause(mContext, mDbSharedPreferences));
                    mAutoPausePreference.setEnabledAppearance(true);
                }
                if (ProFeatureManager.showDisplayOnPref(mContext)) {
                    mPremiumGroup.addPreference(mDisplayOnPreference);
                    mDisplayOnPreference.setSummary(ProFeatureManager
                            .getSummaryDisplayOn(mContext, mDbSharedPreferences));
                    mDisplayOnPreference.setEnabledAppearance(true);
                }
            }
		} else {
		    boolean subscribed = isProFeaturesMonthlySubscribed();
            boolean shouldShowSubscriptions = isProFeatureSkuOffered();
            // Outside developer mode the group appears only when three things hold: a subscription
            // exists or the SKU is offered, an installation id is present, and BILLING_ENABLED_KEY
            // is true in the provider store.
            boolean hasInstId = mInstId != null && !mInstId.isEmpty();
            boolean showUnSubscribe = mDbSharedPreferences
                    .getBoolean("BILLING_ENABLED_KEY", false);

            if ((subscribed || shouldShowSubscriptions) && hasInstId && showUnSubscribe) {
                prefScreen.addPreference(mPremiumGroup);
                // Gives the group order -1, so it sorts ahead of siblings with a higher order
                // value.
                mPremiumGroup.setOrder(-1);
                if (subscribed && !mTesterMode) {
                    mShowSubscriptionsPreference.setTitle(R.string.Unsubscribe_Premium_Features);
                } else {
                    mShowSubscriptionsPreference.setTitle(R.string.Subscribe_Premium_Features);
                }
                mPremiumGroup.addPreference(mShowSubscriptionsPreference);
                // Adds the preferences for each sub-product id of the subscription; ids other than
                // 1001 and 1002 add nothing.
                int[] proIDs = BillingConstants.getSubProducts(proMonthlySub);
                for (int id : proIDs) {
                    switch (id) {
                        // Sub product: automatic pause
                        case 1002:
                            mPremiumGroup.addPreference(mAutoPausePreference);
                            if (mTesterMode) {
                                mAutoPausePreference.setSummary(ProFeatureManager
                                        .getSummaryAutoPause(mContext, mDbSharedPreferences));
                                mAutoPausePreference.setEnabledAppearance(true);
                            } else  if (subscribed) {
                                mAutoPausePreference.setSummary(R.string.Subscribed);
                                mAutoPausePreference.setEnabledAppearance(true);
                            } else {
                                mAutoPausePreference.setSummary(R.string.Not_subscribed);
                                mAutoPausePreference.setEnabledAppearance(false);
                            }
                            break;
                        // Sub product: display always on
                        case 1001:
                            mPremiumGroup.addPreference(mDisplayOnPreference);
                            if (mTesterMode) {
                                mDisplayOnPreference.setSummary(ProFeatureManager
                                        .getSummaryDisplayOn(mContext, mDbSharedPreferences));
                                mDisplayOnPreference.setEnabledAppearance(true);
                            } else if (subscribed) {
                                mDisplayOnPreference.setSummary(R.string.Subscribed);
                                mDisplayOnPreference.setEnabledAppearance(true);
                            } else {
                                mDisplayOnPreference.setSummary(R.string.Not_subscribed);
                                mDisplayOnPreference.setEnabledAppearance(false);
                            }
                            break;
                    }
                }
            }
		}
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        boolean subscribed = isProFeaturesMonthlySubscribed();
        if (key.equals(getString(R.string.settings_automatic_pause_key))) {
            // Opens the purchase dialog only for users who are neither subscribed nor in developer
            // mode.
            if (!subscribed && !mTesterMode) {
                showPremiumFeaturesDialog();
            }
        } else
        if (key.equals(getString(R.string.settings_display_always_on_key))) {
            if (!subscribed && !mTesterMode) {
                showPremiumFeaturesDialog();
            }
        } else
        if (key.equals(getString(R.string.settings_show_subscriptions_key))) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentActivity a = (FragmentActivity) activity;
                // A subscribed user gets the unsubscribe dialog; anyone else gets the premium
                // dialog.
                if (isProFeaturesMonthlySubscribed()) {
                    BillingUtils.showUnSubscriptionDialog(a);
                } else {
                    showPremiumFeaturesDialog();
                }
            }
        }
        return false;
    }

    private void showPremiumFeaturesDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentActivity a = (FragmentActivity) activity;
            // Stays null if no "premium_monthly" SKU has arrived yet, and it is passed to the
            // dialog as null in that case.
            SkuDetails proSku = null;
            for (SkuDetails skuDetails : mSkuDetailsList) {
                if (skuDetails.getSku().equals("premium_monthly")) {
                    proSku = skuDetails;
                    break;
                }
            }
            BillingUtils.showPremiumFeaturesDialog(proSku, a);
        }
    }

    @Override
    public void onSkuDetails(String[] skuJson) {
		// Replaces the whole list. An entry whose JSON does not parse is logged and skipped while
		// the rest are still added.
		mSkuDetailsList.clear();
		for (String skuJ : skuJson) {
			try {
				SkuDetails skuDetails = new SkuDetails(skuJ);
				mSkuDetailsList.add(skuDetails);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		addRemoveProCategory();
    }

    @Override
    public void onPurchases(int responseCode, String[] purchaseJson) {
		// Replaces the whole map. If two purchases share a SKU, the one later in the array is
		// kept.
		mPurchaseMap.clear();
		for (String purchaseJ : purchaseJson) {
			try {
				Purchase purchase = new Purchase(purchaseJ, "");
				mPurchaseMap.put(purchase.getSku(),purchase);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		addRemoveProCategory();
    }

    /**
     * Both the service state and the latest weather are needed. Nothing changes while the state is
     * null, and VALIDDATA shows the last-update time only once mWeather is set.
     */
    private void updateWeatherSummary() {
        if (mWeatherServiceState != null) {
            switch (mWeatherServiceState) {
                case UNVALIDDATA: {
                    mWeatherService.setSummary(getResources()
                            .getString(R.string.Weather_unvalid_data));
                }
                break;
                case DEACTIVATED: {
                    mWeatherService.setSummary(getResources()
                            .getString(R.string.Weather_service_deactivated));
                }
                break;
                case LOADING: {
                    mWeatherService.setSummary(getResources()
                            .getString(R.string.Weather_loading));
                }
                break;
                case NONETWORK: {
                    mWeatherService.setSummary(getResources()
                            .getString(R.string.No_Internet_Access));
                }
                break;
                case XMLFORAMTERROR: {
                    mWeatherService.setSummary(getResources()
                            .getString(R.string.Weather_weather_format_error));
                }
                break;
                case VALIDDATA: {
                    if (mWeather != null) {
                        long localTime = mWeather.localTime;
                        mWeatherService.setSummary(getResources()
                                .getString(R.string.settings_kategory_online_weather_summary_last_update) +
                                " " +
                                mWorkoutFormater.formatDateTime(localTime,
                                        3,
                                        3));
                    }
                }
                break;
                case WAITFORGPS: {
                    mWeatherService.setSummary(getResources()
                            .getString(R.string.Weather_wait_for_gps));
                }
                break;
                case SERVERUNREACHABLE: {
                    mWeatherService.setSummary(getResources()
                            .getString(R.string.Weather_server_unreachable));
                }
                break;
                case SERVERERROR: {
                    mWeatherService.setSummary(getResources()
                            .getString(R.string.Weather_server_error));
                }
                break;
                default: {
                    mWeatherService.setSummary("");
                }
                break;
            }
        }
    }

	/**
	 * Of the UI callbacks, this screen acts only on weather and weather state; the ones with empty
	 * bodies here ignore their events.
	 */
	@Override
	public void onLastKnownLocation(Location location) {
	}

	@Override
	public void onLocation(Location location) {
	}

	@Override
	public void onWorkoutId(long workoutId) {
	}

	@Override
	public void onGoalId(long goalId) {
	}

	@Override
	public void getSkuDetails(String s, String skuDetailsJSONarray) {

    }

    @Override
    public void getPurchases(String purchaseJSONarray) {

    }

    @Override
    public void onSkuDetail(SkuDetails skuDetails) {
    }

    @Override
	public void onGoalUpdate(long goalId, int updateStatus, Bundle bundle) {
	}

	@Override
	public void onIsWorkoutSaving(long workoutId, boolean saving) {
	}

	@Override
	public void onRecordingState(RecordingState recordingState) {
	}

	@Override
	public void onIsSelfStarted(boolean selfStarted) {
	}

	@Override
	public void onAutopauseState(int autoPauseState) {
	}

	@Override
	public void onCountdown(int count) {
	}

	@Override
	public void onTextToSpeechStatus(TTSStatus status) {
	}

	@Override
	public void onGpsStatus(int gpsStatusInt,
                            int numSat,
                            boolean hasFix,
                            int accuracy,
                            int batteryStatusInt,
                            int batteryLevel) {
	}

	@Override
	public void onCompassBearing(double bearing) {
	}

	@Override
	public void onWeather(final Weather weather) {
		// The reply may come in on a background thread, so the update is posted to the UI thread.
		// The check runs again there because the fragment can pause in between, and weather that
		// arrives while the fragment is not resumed is not stored.
		if(this.isResumed()) {
			getActivity().runOnUiThread(() -> {
				if (St2PreferenceFragment.this.isResumed()) {
					mWeather = weather;
					updateWeatherSummary();
				}
			});
		}
	}

	@Override
	public void onSensorDataSet(int sensor, int valueType) {
	}

	@Override
	public void onSensorState(int state) {
	}

	@Override
	public void onServiceWeatherState(final WeatherServiceState weatherServiceState) {
		// Follows the same two-step isResumed check as onWeather, then re-renders with the latest
		// weather kept so far.
		if(isResumed()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isResumed()) {
						mWeatherServiceState = weatherServiceState;
						updateWeatherSummary();
					}
				}
			});
		}
	}

	/**
	 * Refreshes the weight summary whenever the watched provider URI changes, reading the value
	 * through mUserWeightDb.
	 */
	private class UserWeightObserver extends ContentObserver {
		UserWeightObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// Display the weight value according to the user's unit settings
			CharSequence cs;
			String str = getResources().getString(R.string.settings_user_weight_unfilled);
			Float floatWeight = mUserWeightDb.getNumber();
			// Uses the same placeholder rule as onCreate: a weight of zero or less shows the
			// unfilled text.
			if(floatWeight>0) {
				cs = String.valueOf(mWorkoutFormater.formatWeight(floatWeight, true));
				mUserWeightDb.setSummary(cs);
			} else {
				mUserWeightDb.setSummary(str);
			}
		}
	}
}
