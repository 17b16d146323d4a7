/*
 * Tests the text style popup and reading aloud with text-to-speech. SpeakingEngine adds isSpeaking
 * to Robolectric's text-to-speech shadow and is installed for every test here through @Config.
 * startSpeaking runs the start-up steps in their order: speak, the engine data check, then the
 * engine's init callback. snackbar and find read a message by searching the activity's views. The
 * tests check the stored style, including a later page and the zoom limit, and speech progress and
 * stopping. They also check the Romanian messages, or install request, for a missing language, a
 * failed init and a failed data check.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The text style popup and reading aloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingAidsTest.SpeakingEngine.class)
public class ReadingAidsTest {

    /**
     * Robolectric's engine, which also says whether it is still speaking, as a device's does.
     */
    @Implements(TextToSpeech.class)
    public static class SpeakingEngine extends ShadowTextToSpeech {
        /**
         * Static, so it applies to every engine instance. A test sets it before speaking starts
         * and clears it when done.
         */
        static boolean speaking;

        @Implementation
        protected boolean isSpeaking() {
            return speaking;
        }
    }

    @Test
    public void stylePopupIsStoredAndApplied() {
        VerseActivity reader = NotesTest.readMatthew1();
        WebView page = NotesTest.pageView(reader);
        shadowOf(reader).clickMenuItem(R.id.styleItem);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Two textLarger steps bring the zoom to 108%, which shows in the label and in the
        // WebView's textZoom.
        popup.findViewById(R.id.colorSepia).performClick();
        popup.findViewById(R.id.textLarger).performClick();
        popup.findViewById(R.id.textLarger).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("108%", ((TextView) popup.findViewById(R.id.zoomText)).getText().toString());
        // Sepia is shown as the page background #F4E4BE.
        assertEquals(Color.parseColor("#F4E4BE"), shadowOf(page).getBackgroundColor());
        assertEquals(108, page.getSettings().getTextZoom());

        ((ViewPager) reader.findViewById(R.id.versesPager)).setCurrentItem(0, false);
        // A page built after the change gets the stored zoom and has the sepia colour in its CSS.
        WebView later = NotesTest.pageView(reader);
        assertEquals(108, later.getSettings().getTextZoom());
        assertTrue(shadowOf(later).getLastLoadDataWithBaseURL().data.contains("background-color: #F4E4BE"));

        // A popup opened again at the limit keeps its button disabled.
        shadowOf(reader).clickMenuItem(R.id.styleItem);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Taps textLarger until it disables itself, which happens at the 200% upper limit.
        while (popup.findViewById(R.id.textLarger).isEnabled()) {
            popup.findViewById(R.id.textLarger).performClick();
        }
        assertEquals("200%", ((TextView) popup.findViewById(R.id.zoomText)).getText().toString());
        // After two more taps, the newest popup must still show textLarger disabled, because the
        // stored zoom is at the limit.
        shadowOf(reader).clickMenuItem(R.id.styleItem);
        shadowOf(reader).clickMenuItem(R.id.styleItem);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertFalse(popup.findViewById(R.id.textLarger).isEnabled());
    }

    /**
     * Taps speak, answers the engine's data check and reports the engine's start.
     */
    static TextToSpeech startSpeaking(VerseActivity reader, boolean romanian, int dataCheck, int init) {
        if (romanian) {
            // Adding the ro locale makes the shadow engine report Romanian as available; leaving
            // it out triggers the "not supported" message.
            ShadowTextToSpeech.addLanguageAvailability(new Locale("ro"));
        }
        shadowOf(reader).clickMenuItem(R.id.speak);
        // Speaking first starts ACTION_CHECK_TTS_DATA for a result; the engine is only created
        // once that result arrives.
        Intent check = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(reader).receiveResult(check, dataCheck, null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is only called when the data check passes; on failure the app asks to install the
        // data instead.
        if (dataCheck == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            shadowOf(engine).getOnInitListener().onInit(init);
        }
        return engine;
    }

    @Test
    public void readingAloudShowsProgressAndStops() {
        BibleActivity bible = StartTest.start();
        // Submenu 1, item 2 of the evangel readings, whose text begins "Citire din Epistola lui
        // Iuda".
        MenuItem reading = shadowOf(bible).getOptionsMenu().findItem(R.id.evangelsItem).getSubMenu().getItem(1)
                .getSubMenu().getItem(2);
        bible.onOptionsItemSelected(reading);
        VerseActivity reader = ReadingTest.open(shadowOf(bible).getNextStartedActivity());
        // Tells the app the engine is busy, so speech counts as running until stop.
        SpeakingEngine.speaking = true;
        TextToSpeech engine = startSpeaking(reader, true, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.SUCCESS);
        TextView progress = reader.findViewById(R.id.speechText);
        // Progress shows 0 % before any utterance is reported done, and the speak icon is shown
        // for stopping.
        assertEquals("0 %", progress.getText().toString());
        View speakIcon = reader.findViewById(R.id.speakIcon);
        assertEquals(View.VISIBLE, speakIcon.getVisibility());
        // The engine says each utterance is done as the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The I that starts a word is no Roman numeral.
        assertEquals("Citire din Epistola lui Iuda", shadowOf(engine).getSpokenTextList().get(0));
        // The reading is spoken as five utterances; once all are done the progress reads 100 %.
        assertEquals(5, shadowOf(engine).getSpokenTextList().size());
        assertEquals("100 %", progress.getText().toString());

        // Tapping the icon stops the engine, clears the progress text and hides the icon.
        speakIcon.performClick();
        // Resets the shared flag so it does not carry over to other tests.
        SpeakingEngine.speaking = false;
        assertTrue(shadowOf(engine).isStopped());
        assertEquals("", progress.getText().toString());
        assertEquals(View.INVISIBLE, speakIcon.getVisibility());
    }

    static String snackbar(Activity activity) {
        // Runs pending looper work first, so a snackbar posted by the app is attached before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        return find((ViewGroup) activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first view with the snackbar_text id. Returns its text, or null
     * when no snackbar is shown.
     */
    static String find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == R.id.snackbar_text) {
                return ((TextView) child).getText().toString();
            }
            String text = child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void engineProblemsAreSaidInRomanian() {
        VerseActivity reader = NotesTest.readMatthew1();
        // Keeps the intent so each failure case starts from a fresh reader.
        Intent intent = reader.getIntent();
        startSpeaking(reader, false, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.SUCCESS);
        // Without the ro locale the engine starts but cannot speak Romanian, and a snackbar says
        // so.
        assertEquals("Limba română nu este suportată pentru citirea cu voce", snackbar(reader));

        reader = ReadingTest.open(intent);
        // With Romanian available but init returning ERROR, the message says reading aloud could
        // not start.
        startSpeaking(reader, true, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.ERROR);
        assertEquals("Citirea cu voce nu a putut porni", snackbar(reader));

        reader = ReadingTest.open(intent);
        startSpeaking(reader, true, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, TextToSpeech.SUCCESS);
        // A failed data check starts ACTION_INSTALL_TTS_DATA; no snackbar is expected.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(reader).getNextStartedActivity().getAction());
    }
}
