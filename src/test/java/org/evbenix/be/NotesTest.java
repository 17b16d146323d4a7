/*
 * Tests what the reading page's selection popup does: adding, showing and removing notes, copying
 * text and looking up a word. The notes list in NotesActivity and the note editor are tested as
 * well. pageView finds the WebView of the page the pager is showing. select calls the "notes"
 * JavaScript interface the way the page's script would, then taps one action in the popup that
 * opens. addNote builds on select to fill and confirm the note dialog. Verse ids start at 22 for
 * Mt 1, 1, so 23 is Mt 1, 2 and 24 is Mt 1, 3.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.realm.Realm;

import java.time.Duration;

import org.evbenix.be.model.Note;
import org.evbenix.be.model.Verse;
import org.evbenix.be.notes.NoteEditorActivity;
import org.evbenix.be.notes.NotesActivity;
import org.evbenix.be.notes.NotesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notes, copy and the dictionary from the reading page, the notes list and the note editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * The page's WebView, as the script would reach it.
     */
    static WebView pageView(VerseActivity reader) {
        // Runs pending main-looper work first, so the pager's fragment transactions are committed
        // before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            // The pager also builds the neighbouring pages. Only the current one is menu-visible,
            // which singles it out.
            if (fragment.isMenuVisible() && fragment.getView() != null) {
                return (WebView) fragment.getView();
            }
        }
        // Fails the calling test when no page has been built.
        throw new AssertionError("no page");
    }

    /**
     * Selects text in a verse, as the page's script reports it, and taps an action of the popup.
     */
    static void select(WebView page, int verseId, String text, int action) {
        // Fetches the object the app registered with the WebView under the name "notes" and calls
        // it as the page's script does.
        NotesManager notes = (NotesManager) shadowOf(page).getJavascriptInterface("notes");
        // The coordinates only place the popup. The verse id goes in as a string, as it would come
        // from the page's script.
        notes.showPopupAtLocation(10, 20, String.valueOf(verseId), text);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = popup.getContentView().findViewById(action);
        // The popup shows only the actions that apply to this verse, so checking visibility first
        // keeps the test from clicking a hidden action.
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void addNote(WebView page, int verseId, String text) {
        // An empty selection is enough to offer addNote. The note dialog's text field uses the id
        // refText.
        select(page, verseId, "", R.id.addNote);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.refText)).setText(text);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static VerseActivity readMatthew1() {
        BibleActivity bible = StartTest.start();
        return ReadingTest.open(new Intent(bible, VerseActivity.class).putExtra(VerseActivity.ARG_CHAPTER_ID, 5));
    }

    @Test
    public void noteAddedOnThePageIsListed() {
        VerseActivity reader = readMatthew1();
        WebView page = pageView(reader);
        addNote(page, 23, "Despre neamul lui Isus");
        // After saving, the app tells the page to mark verse 23 by evaluating addNote(23).
        assertEquals("addNote(23)", shadowOf(page).getLastEvaluatedJavascript());

        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        RecyclerView list = notes.findViewById(R.id.list);
        View row = StartTest.row(list, ((TextView) list.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
        // Verse 23 is listed with the reference Mt 1, 2.
        assertEquals("Mt 1, 2", ((TextView) row.findViewById(R.id.refText)).getText().toString());
        assertEquals("Despre neamul lui Isus", ((TextView) row.findViewById(R.id.contentText)).getText().toString());

        // Tapping the reference opens the reader at that verse; tapping the rest of the row opens
        // the editor for verse 23.
        row.findViewById(R.id.refText).performClick();
        assertEquals("Mt 1, 2", shadowOf(notes).getNextStartedActivity().getStringExtra(VerseActivity.ARG_REF));
        row.performClick();
        Intent edit = shadowOf(notes).getNextStartedActivity();
        assertEquals(23, edit.getIntExtra(NoteEditorActivity.ARG_VERSE_ID, -1));

        // The marked note opens the editor on the page; a verse with a note offers edit and remove.
        ((NotesManager) shadowOf(page).getJavascriptInterface("notes")).showNote("23");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Despre neamul lui Isus", ((EditText) editor.findViewById(R.id.refText)).getText().toString());
        editor.dismiss();
        // Now that verse 23 has a note, the popup offers removeNote, and it asks for confirmation.
        select(page, 23, "", R.id.removeNote);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("removeNote(23)", shadowOf(page).getLastEvaluatedJavascript());
        try (Realm realm = Realm.getDefaultInstance()) {
            // The verse still exists but no longer has a note, and the page was told to clear it
            // with removeNote(23).
            assertNull(realm.where(Verse.class).equalTo("id", 23).findFirst().getNote());
        }
    }

    /**
     * Returns the text of the first note row; the row lookup is done first, as in
     * noteAddedOnThePageIsListed.
     */
    static String firstNote(RecyclerView list) {
        StartTest.row(list, ((TextView) list.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
        return ((TextView) list.getChildAt(0).findViewById(R.id.contentText)).getText().toString();
    }

    @Test
    public void noteEditorSavesAndDeletes() {
        VerseActivity reader = readMatthew1();
        WebView page = pageView(reader);
        addNote(page, 22, "Prima");
        // Makes the two notes a minute apart, so ordering them by time gives a definite result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        addNote(page, 24, "A doua");

        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        RecyclerView list = notes.findViewById(R.id.list);
        // Each tap of sortItem changes the order. After two taps the later note, A doua, comes
        // first; a third tap puts Prima first.
        shadowOf(notes).clickMenuItem(R.id.sortItem);
        shadowOf(notes).clickMenuItem(R.id.sortItem);
        assertEquals("A doua", firstNote(list));
        shadowOf(notes).clickMenuItem(R.id.sortItem);
        assertEquals("Prima", firstNote(list));

        Intent intent = new Intent(notes, NoteEditorActivity.class).putExtra(NoteEditorActivity.ARG_VERSE_ID, 22);
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        // The editor's title is the full reference of verse 22, Mt 1, 1, with the book's long
        // name.
        assertEquals("Evanghelia după Matei 1, 1", editor.getTitle().toString());
        EditText text = editor.findViewById(R.id.noteText);
        text.setText("");
        // An empty text disables saving.
        assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.saveNoteItem).isEnabled());
        text.setText("Prima, schimbată");
        shadowOf(editor).clickMenuItem(R.id.saveNoteItem);
        // Saving finishes the editor.
        assertTrue(editor.isFinishing());

        NoteEditorActivity deleter = Robolectric.buildActivity(NoteEditorActivity.class,
                new Intent(notes, NoteEditorActivity.class).putExtra(NoteEditorActivity.ARG_VERSE_ID, 24)).setup().get();
        // Deleting asks for confirmation, and the editor finishes only after the positive button.
        shadowOf(deleter).clickMenuItem(R.id.deleteNoteItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(deleter.isFinishing());
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only verse 22's note remains, with the text the editor saved.
            assertEquals(1, realm.where(Note.class).count());
            assertEquals("Prima, schimbată", realm.where(Note.class).findFirst().getText());
        }
    }

    @Test
    public void copyAndDictionaryFromTheSelection() {
        VerseActivity reader = readMatthew1();
        WebView page = pageView(reader);
        // Copy puts exactly the selected text on the system clipboard.
        select(page, 22, "fiul lui David", R.id.copyText);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("fiul lui David", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        select(page, 22, "Avraam", R.id.dictionary);
        PopupWindow definition = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WebView view = definition.getContentView().findViewById(R.id.webView);
        // The dictionary popup loads HTML into its own WebView; the looked-up word appears in
        // bold.
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<b>Avraam</b>"));
    }
}
