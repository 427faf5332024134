/*
 * Builds the voice output settings screen: pitch, speech rate, volume, delay, a further slider, a
 * TTS engine chooser, a button and a checkbox that is shown only with sync access.
 * onCreatePreferences inflates the screen and creates a TextToSpeech instance to list the
 * installed engines. It then finds each row by a key read from string resources, attaches summary
 * providers and this fragment as change listener, and clamps the pitch and speech rate ranges
 * against each other. A ServiceEventReceiver for four purchase broadcast actions is registered in
 * onStart and unregistered in onStop, where the TextToSpeech instance is also stopped and shut
 * down.
 */
package com.mivatec.fragments.preferences;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.broadcast.ServiceEventReceiver;
import app.workout2.PremiumManager;

import com.mivatec.settings.SpXZalreTecPreference;
import com.mivatec.settings.SpXButtonPreference;
import com.mivatec.settings.SpXDatePreference;
import com.mivatec.settings.SpXNumeric2Preference;
import com.mivatec.settings.SpXSliderPreference;

import host.SliderValueSummaryProvider;

import java.util.List;

import settings.dialog.BirthdateDialog;
import settings.dialog.ZalreTecDialog;
import settings.dialog.NumericPreferenceDialog;
import settings.dialog.SliderPreferenceDialog;

import compat.ListNumericSummaryProvider;

public class VoiceOutputXPreferenceFragment extends PreferenceFragmentCompat implements TextToSpeech.OnInitListener, SpXButtonPreference.ButtonClickHandler, Preference.OnPreferenceChangeListener {

    public ServiceEventReceiver purchaseReceiver;
    public TextToSpeech            tts;
    public SpXNumeric2Preference pitchPreference;
    public SpXNumeric2Preference speechRatePreference;
    public SpXSliderPreference   volumePreference;
    public SpXSliderPreference   sliderPreference;
    public SpXSliderPreference   delayPreference;
    /**
     * One SliderValueSummaryProvider instance is shared by all three sliders. Pitch and speech
     * rate each get their own list summary provider.
     */
    public final SliderValueSummaryProvider sliderChangeListener = new SliderValueSummaryProvider(5);
    public final ListNumericSummaryProvider pitchChangeListener = new ListNumericSummaryProvider(this, 5);
    public final ListNumericSummaryProvider rateChangeListener = new ListNumericSummaryProvider(this, 5);

    public static final int defaultValue = 0;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(2132148237, rootKey);

        Context ctx = getContext();
        // Used only at the end of onCreatePreferences, to decide whether the checkbox is visible.
        final PremiumManager pmngr = new PremiumManager(ctx);

        String purchaseReceiverActions[] =
                {
                        "BC_REQUEST_SKUDETAILS",
                        "BC_SEND_SKUDETAILS",
                        "BC_REQUEST_PURCHASES",
                        "BC_SEND_PURCHASES"
                };
        // Only built here. It listens only between onStart and onStop.
        purchaseReceiver =
                new ServiceEventReceiver(ctx, purchaseReceiverActions);

        // This fragment is the OnInitListener. getEngines is called right away, and its result is
        // used only to fill the engine list below.
        tts = new TextToSpeech(ctx, this);
        List<TextToSpeech.EngineInfo> engines = tts.getEngines();

        String key =  getResources().getString(2131952838);
        pitchPreference = (SpXNumeric2Preference) getPreferenceScreen().findPreference(key);
        if (pitchPreference != null) {
            pitchPreference.setSummaryProvider(pitchChangeListener);
            pitchPreference.setOnPreferenceChangeListener(this);
        }
        key =  getResources().getString(2131952835);
        speechRatePreference = (SpXNumeric2Preference) getPreferenceScreen().findPreference(key);
        if (speechRatePreference != null) {
            speechRatePreference.setSummaryProvider(rateChangeListener);
            speechRatePreference.setOnPreferenceChangeListener(this);
        }
        // Each of the two values bounds the range of the other
        if (pitchPreference != null && speechRatePreference != null) {
            // Speech rate's maximum becomes the pitch's loaded value, then its value is clamped to
            // the maximum and then to its minimum. Because the minimum is applied last, it wins
            // when the two conflict. For example, with limit 0.4, minimum 0.5 and value 1.0, the
            // value goes to 0.4 and then to 0.5. The fields are written directly.
            float limit = pitchPreference.loadValue();
            speechRatePreference.maxValue = limit;
            if (speechRatePreference.value > limit)
                speechRatePreference.value = limit;
            limit = speechRatePreference.minValue;
            if (speechRatePreference.value < limit)
                speechRatePreference.value = limit;

            // Pitch's minimum comes from the speech rate's loadValue() result, not from the value
            // field adjusted just above. Pitch is then clamped to its own maximum first and to
            // this minimum second.
            limit = speechRatePreference.loadValue();
            pitchPreference.minValue = limit;
            if (pitchPreference.value > pitchPreference.maxValue)
                pitchPreference.value = pitchPreference.maxValue;
            if (pitchPreference.value < limit)
                pitchPreference.value = limit;
        }
        key =  getResources().getString(2131952909);
        volumePreference = (SpXSliderPreference) getPreferenceScreen().findPreference(key);
        if (volumePreference != null) {
            volumePreference.setSummaryProvider(sliderChangeListener);
            volumePreference.setOnPreferenceChangeListener(this);
        }
        key =  getResources().getString(2131952910);
        delayPreference = (SpXSliderPreference) getPreferenceScreen().findPreference(key);
        if (delayPreference != null) {
            delayPreference.setSummaryProvider(sliderChangeListener);
            delayPreference.setOnPreferenceChangeListener(this);
        }
        key =  getResources().getString(2131952919);
        SpXButtonPreference bp = (SpXButtonPreference) getPreferenceScreen().findPreference(key);
        if (bp != null) {
            // The button row reports its clicks to this fragment through the public clickHandler
            // field.
            bp.clickHandler = this;
        }

        // Get the list of available engines
        key =  getResources().getString(2131952916);
        ListPreference engineList = (ListPreference) getPreferenceScreen().findPreference(key);
        if (engineList != null) {
            // The entries are replaced only when at least one engine is found; otherwise the
            // entries defined in the resource stay. Labels are shown and package names are stored
            // as values, paired by the same index i.
            if (engines != null && engines.size() > 0)
            {
                CharSequence engineNames[] = new CharSequence[engines.size()];
                CharSequence enginePkg[] = new CharSequence[engines.size()];
                int i = 0;
                for(TextToSpeech.EngineInfo ei : engines)
                {
                    engineNames[i] = ei.label;
                    enginePkg[i++] = ei.name;
                }
                engineList.setEntries(engineNames);
                engineList.setEntryValues(enginePkg);
            }
        }

        key =  getResources().getString(2131952897);
        sliderPreference = (SpXSliderPreference) getPreferenceScreen().findPreference(key);
        if (sliderPreference != null) {
            sliderPreference.setSummaryProvider(sliderChangeListener);
            sliderPreference.setOnPreferenceChangeListener(this);
        }

        key =  getResources().getString(2131952895);
        CheckBoxPreference cbp = (CheckBoxPreference) getPreferenceScreen().findPreference(key);
        if (cbp != null)
        {
            // Evaluated once, when the screen is created. If access changes while the screen is
            // open, visibility does not follow until it is rebuilt.
            cbp.setVisible(pmngr.hasSyncAccess());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        androidx.preference.PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof SpXDatePreference) {
            dialogFragment = BirthdateDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXNumeric2Preference) {
            dialogFragment = NumericPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXZalreTecPreference) {
            dialogFragment = ZalreTecDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXSliderPreference) {
            // Built by hand, without a newInstance factory. Putting the key under "key" matches
            // the argument that PreferenceDialogFragmentCompat reads to find its preference.
            SliderPreferenceDialog sliderDialog = new SliderPreferenceDialog();
            Bundle args = new Bundle();
            args.putString("key", preference.getKey());
            sliderDialog.setArguments(args);
            dialogFragment = sliderDialog;
        }

        if (dialogFragment != null)
        {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else
        {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with unregister() in onStop, so purchase broadcasts are received only while the
        // fragment is started.
        purchaseReceiver.register();
    }

    @Override
    public void onStop() {
        super.onStop();
        purchaseReceiver.unregister();
        // stop() halts any utterance in progress, and shutdown() releases the engine bound in
        // onCreatePreferences.
        tts.stop();
        tts.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onInit(int i) {

    }

    /** Every change a row reports is kept as made. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }
}
