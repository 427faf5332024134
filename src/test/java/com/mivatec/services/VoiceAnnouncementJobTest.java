package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.test.core.app.ApplicationProvider;

import app.prefs.SettingsFragment;
import app.prefs.SettingsFromMainTest;
import app.tts.TtsManager;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.fragments.preferences.VoiceOutputXPreferenceFragment;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Voice output during a recording, set on the voice screen that the settings open: the service's
 * speech engine is the one chosen there; with its sliders at 0.5 km and 1 minute, each split's
 * distance, time and pace is spoken as the track passes it, and the stop speaks the summary.
 */
@RunWith(RobolectricTestRunner.class)
// the service's clock follows the fixes' clock, which the test moves
@Config(instrumentedPackages = "app.prefs2.TimeSource")
public class VoiceAnnouncementJobTest {

    @Test
    public void splitsAreSpokenAtTheChosenDistanceAndTime() throws Exception {
        Application context = ApplicationProvider.getApplicationContext();
        shadowOf(context).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        Locale.setDefault(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TtsManager.engine = null;
        // The speech engine installed on the device.
        ResolveInfo pico = new ResolveInfo();
        pico.serviceInfo = new ServiceInfo();
        pico.serviceInfo.packageName = "com.svox.pico";
        pico.serviceInfo.name = "com.svox.pico.PicoService";
        pico.serviceInfo.applicationInfo = new ApplicationInfo();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), pico);

        // Settings from the drawer, then its voice output row.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = SettingsFromMainTest.openSettings(main);
        settings.findPreference(main.getString(R.string.key_voice_output)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VoiceOutputXPreferenceFragment voice = (VoiceOutputXPreferenceFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The engine list's choice, and the sliders at 0.5 km and 1 minute.
        DialogFragment engines = SettingsFromMainTest.openDialog(voice, voice.findPreference(main.getString(2131952916)));
        ListView items = ((AlertDialog) engines.getDialog()).getListView();
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        for (int key : new int[]{2131952909, 2131952910}) {
            DialogFragment slider = SettingsFromMainTest.openDialog(voice, voice.findPreference(main.getString(key)));
            ((SeekBar) slider.getDialog().findViewById(R.id.slider_bar)).setProgress(1);
            SettingsFromMainTest.pressOk(slider);
        }
        Preference distance = voice.findPreference(main.getString(2131952909));
        assertEquals("0.5 " + main.getString(2131953161), distance.getSummary().toString());

        ServiceController<DataCollectorService> controller = Robolectric.buildService(DataCollectorService.class).create();
        DataCollectorService service = controller.get();
        assertEquals("com.svox.pico", ReflectionHelpers.getField(TtsManager.engine, "mRequestedEngine"));
        // The engine reports that it is bound; the manager then sets its language up.
        shadowOf(TtsManager.engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 1000 && !service.textToSpeech.isReady(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.textToSpeech.isReady());

        service.eventReceiver.sendStartRecording(1, -1L);
        RecordingJobTest.runWorkers(service);
        // 4 m/s northwards, a fix every 2 s: 72 fixes make about 570 m.
        RecordingJobTest.feedFixes(service, 72, 0.000072, 4f);

        // Each split is a beep, then its distance, time and pace as the speech formatter words
        // them: the time splits at 1 and 2 minutes, the distance split where 500 m was reached.
        List<String> spoken = shadowOf(TtsManager.engine).getSpokenTextList();
        assertEquals(7, spoken.size());
        assertEquals("beep_sound", spoken.get(1));
        assertTrue(spoken.get(2), spoken.get(2).startsWith(" Distance 0.2 kilometers, Duration one minute, Pace 4 minutes "));
        assertTrue(spoken.get(4), spoken.get(4).startsWith(" Distance 0.5 kilometers, Duration 2 minutes, Pace 4 minutes "));
        assertTrue(spoken.get(6), spoken.get(6).startsWith(" Distance 0.5 kilometers, Duration 2 minutes 7 seconds, Pace 4 minutes "));
        service.eventReceiver.sendStopRecording();
        RecordingJobTest.runWorkers(service);
        // The stop speaks the workout's summary.
        String summary = shadowOf(TtsManager.engine).getLastSpokenText();
        assertTrue(summary, summary.startsWith("Workout finished:  Distance 0.6 kilometers, Duration 2 minutes "));
        controller.destroy();
    }
}
