/*
 * Makes US English available to the shadow engine, speaks once before setup, then reports setup
 * success and polls until the manager is ready. The status callback must have fired once, and
 * afterwards the engine must hold exactly one spoken text.
 */
package app.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.test.core.app.ApplicationProvider;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Voice output: the engine is set up for the device language, then announcements are spoken. */
@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {

    @Test
    public void speaksAnnouncementOnceTheEngineIsReady() throws Exception {
        Locale.setDefault(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        int[] statusReports = {0};
        TtsManager tts = new TtsManager(ApplicationProvider.getApplicationContext(), () -> statusReports[0]++);

        // Spoken before onInit; the single-entry list checked at the end shows this text never
        // reached the engine.
        tts.speakWithMode("ignored before setup", TextToSpeech.QUEUE_ADD);
        tts.onInit(TextToSpeech.SUCCESS);
        // Readiness can arrive after posted work, so the loop sleeps and idles the main looper for
        // up to about two seconds.
        for (int i = 0; i < 200 && !tts.isReady(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tts.isReady());
        assertEquals(1, statusReports[0]);

        tts.speakWithMode("1 kilometer in 5 minutes", TextToSpeech.QUEUE_ADD);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech engine = shadowOf(TtsManager.engine);
        assertEquals("1 kilometer in 5 minutes", engine.getLastSpokenText());
        assertEquals(1, engine.getSpokenTextList().size());
    }
}
