/*
 * Sets up the voice output settings screen: two heart-rate limits, volume, pitch and rate sliders,
 * a speech engine list, a button preference hosted by this fragment, and a checkbox offered only
 * with sync access. onCreate finds each preference by key and asks a TextToSpeech instance for
 * installed engines to fill the engine list. It then writes a summary for each value, and
 * onSharedPreferenceChanged later refreshes only the summary whose key changed. The two heart-rate
 * preferences pass their stored values to each other's limits when either changes and on pause.
 * The TextToSpeech instance is created in onCreate and shut down in onStop, and the purchase
 * broadcast receiver is registered from onStart to onStop.
 */
package com.mivatec.fragments.preferences;

import app.broadcast.ServiceEventReceiver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.mivatec.settings.ButtonPreference;
import com.mivatec.settings.NumericPreference2;
import com.mivatec.settings.SliderPreference;

import java.util.List;

import app.workout2.UnitFormatter;
import app.workout2.PremiumManager;

public class PreferenceVoiceOutputFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener,
        ButtonPreference.ButtonHost {

	/**
	 * Both hold float values, and each receives the other's stored value as a limit.
	 */
	public NumericPreference2 maxValuePreference, minValuePreference;
    
    /**
     * Engines reported by the TextToSpeech instance in onCreate; may be null or empty.
     */
    public List<TextToSpeech.EngineInfo> engineInfos;
    public ListPreference enginePreference;
    public TextToSpeech tts;

    public UnitFormatter formatter;

    public SliderPreference volumeSlider, pitchSlider, rateSlider;
    
    /**
     * Set in both onAttach overloads, which run before onCreate, and used for every helper built
     * there so none holds the activity.
     */
    public Context appContext;

    public CheckBoxPreference voiceCheckBox;
    public PreferenceGroup ttsCategory;

    public PremiumManager purchaseChecker;
    public ServiceEventReceiver broadcastHelper;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // appContext is already set here because attach always precedes create.
        purchaseChecker = new PremiumManager(appContext);
        // The receiver listens for these four action names; onStart registers it and onStop
        // unregisters it.
        broadcastHelper = new ServiceEventReceiver(appContext, new String[]{
        	"BC_REQUEST_SKUDETAILS", 
        	"BC_SEND_SKUDETAILS",
        	"BC_REQUEST_PURCHASES",
        	"BC_SEND_PURCHASES"
        });
        
        formatter = new UnitFormatter(appContext);

        addPreferencesFromResource(2132148232);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        SharedPreferences preferences = getPreferenceScreen()
                .getSharedPreferences();

        int unitType = Integer.parseInt(preferences.getString(
                getResources().getString(2131952815), "0"));

        String key = getResources().getString(
                2131952836);

        @SuppressWarnings("unused")
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952838);

        minValuePreference = (NumericPreference2) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952835);

        maxValuePreference = (NumericPreference2) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952909);

        volumeSlider = (SliderPreference) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952910);

        pitchSlider = (SliderPreference) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952919);
        
        ButtonPreference ttsTest = (ButtonPreference) getPreferenceScreen()
                .findPreference(key);
        
        // Makes this fragment the host that handles the button's press.
        ttsTest.listener = this;

        key = getResources().getString(2131952916);

        enginePreference = (ListPreference) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952897);

        rateSlider = (SliderPreference) getPreferenceScreen().findPreference(
                key);
        
        key = getResources().getString(2131952902);
        ttsCategory = (PreferenceGroup) preferenceScreen.findPreference(key);


        // The engine list and default engine below are read right after construction, without
        // waiting for onInit.
        tts = new TextToSpeech(appContext, this);
        
        // Each engine's label is shown and its name is the stored value. With no engines
        // reported, the entries from the XML stay as they are.
        engineInfos = tts.getEngines();

        if (engineInfos != null && engineInfos.size() > 0) {

            int i = 0;

            // The arrays are parallel: index i holds the label that is shown and the name that is
            // stored for the same engine; with two engines, entries holds both labels and
            // entryValues both names, in the same order.
            CharSequence entries[] = new CharSequence[engineInfos.size()];
            CharSequence entryValues[] = new CharSequence[engineInfos.size()];

            for (TextToSpeech.EngineInfo info : engineInfos) {
                entries[i] = info.label;
                entryValues[i] = info.name;
                ++i;
            }

            enginePreference.setEntries(entries);
            enginePreference.setEntryValues(entryValues);
        }

        // A failure in any line below skips the remaining summaries and shows a single toast; the
        // engine lookups are inside, so they are covered too.
        try {

        	minValuePreference.setSummary(formatter.formatHeartRate(minValuePreference.readStoredValue(), true));
        	maxValuePreference.setSummary(formatter.formatHeartRate(maxValuePreference.readStoredValue(), true));
            volumeSlider.setSummary(volumeSlider.formatValue());
            pitchSlider.setSummary(pitchSlider.formatValue());
            rateSlider.setSummary(rateSlider.formatValue());

            // The summary shows the stored engine's label, falling back to the system default
            // engine when none is stored.
            String defaultEngine = tts.getDefaultEngine();
            defaultEngine = getPreferenceScreen().getSharedPreferences()
                    .getString(getResources().getString(2131952916), defaultEngine);
            // findIndexOfValue returns -1 when the stored name is not among the entries, such as
            // an engine no longer installed, and then the raw name is shown.
            int engineIndex = enginePreference.findIndexOfValue(defaultEngine);
            enginePreference.setSummary(engineIndex >= 0 ? enginePreference.getEntries()[engineIndex] : defaultEngine);
            
        } catch (Exception e) {

            String msg = getActivity().getResources().getString(
                    2131952245);

            Toast toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
            toast.show();
        }

        // Built in code rather than in the XML so that onResume can decide whether it appears;
        // with default false, a key that was never stored reads as unticked.
        voiceCheckBox = new CheckBoxPreference(appContext);
        voiceCheckBox.setKey(getString(2131952895));
        voiceCheckBox.setTitle(2131951647);
        voiceCheckBox.setDefaultValue(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, parent, savedInstanceState);

        if (v != null) {
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);
        }

        return v;
    }

    @Override
    public final void onPause() {

        super.onPause();

        // This pairs with the registration in onResume, so summaries refresh only while the screen
        // is visible.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        
        maxValuePreference.setMaxValue(minValuePreference.readStoredValue());
        minValuePreference.setMinValue(maxValuePreference.readStoredValue());
    }

    @Override
    public final void onResume() {

        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Removing first stops the checkbox from being added twice on repeated resumes; removing
        // an entry that is not present does nothing.
        ttsCategory.removePreference(voiceCheckBox);
        
        // Without sync access the checkbox stays hidden, but any value already stored under its
        // key is kept.
        if(purchaseChecker.hasSyncAccess())
            ttsCategory.addPreference(voiceCheckBox);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        
        // Each branch rebuilds the summary for the key that changed only; the two heart-rate
        // branches also pass the stored value on to the other preference's limit.
        if (key.equals(
                getResources().getString(2131952838))) {
            
            minValuePreference.setSummary(formatter.formatHeartRate(
            		sharedPreferences.getFloat(key, 0), true));
            
            maxValuePreference.setMaxValue(minValuePreference.
            		readStoredValue());
            
        } else if (key.equals(getResources().getString(
                2131952835))) {
            
        	maxValuePreference.setSummary(formatter.formatHeartRate(
            		sharedPreferences.getFloat(key, 0), true));
            
        	minValuePreference.setMinValue(maxValuePreference.
            		readStoredValue());
            
        } else if (key.equals(getResources().getString(
                2131952909))) {

            volumeSlider.setSummary(volumeSlider.formatValue());
            
        } else if (key.equals(getResources().getString(
                2131952910))) {
            
            pitchSlider.setSummary(pitchSlider.formatValue());
            
        } else if (key.equals(getResources().getString(
                2131952916))) {
            
            // The entry text is the chosen engine's label.
            String engine = enginePreference.getEntry().toString();
            enginePreference.setSummary(engine);
            
        } else if (key.equals(getResources().getString(
                2131952897))) {
            
            rateSlider.setSummary(rateSlider.formatValue());
        }
    }


    @Override
    public final void onInit(int arg0) {
        
    }

    @Override
    public final void onStart() {
        super.onStart();
        broadcastHelper.register();
    }

    @Override
    public final void onStop() {
        super.onStop();
        broadcastHelper.unregister();
        
    	// stop ends any speech in progress, and shutdown releases the engine, after which this
    	// instance cannot speak again.
    	tts.stop();
        tts.shutdown();
    }
    
	/**
	 * Older platform releases call only this Activity overload, so it also sets appContext.
	 */
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
	}
}
