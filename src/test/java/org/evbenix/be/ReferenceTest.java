/*
 * Tests the go-to-reference dialog, opened from the main screen or from a reader, and the list of
 * book abbreviations it links to. search types into the newest dialog and confirms. The tests
 * check the error shown for an unknown book, and opening a chapter in a new reader or moving an
 * open reader. They also cover book suggestions, a single start for one Enter key press, and the
 * exact messages and payloads of BibleRef.findReference.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.evbenix.be.model.BibleRef;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The "go to reference" dialog and the list of book abbreviations.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceTest {

    /**
     * Acts on the newest dialog, so the menu click that opens it must come first. The positive
     * button must be enabled before it is clicked.
     */
    static AlertDialog search(String reference) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.refText)).setText(reference);
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void referenceOpensChapterFromBibleAndMovesReader() {
        BibleActivity bible = StartTest.start();
        shadowOf(bible).clickMenuItem(R.id.refSearchItem);
        AlertDialog dialog = search("Xy 1");
        TextView info = dialog.findViewById(R.id.infoText);
        // An unknown book gets a red message and the dialog stays open.
        assertEquals("Cartea Xy nu există", info.getText().toString());
        assertEquals(Color.RED, info.getCurrentTextColor());
        assertTrue(dialog.isShowing());

        search("mt 2");
        Intent intent = shadowOf(bible).getNextStartedActivity();
        // The reference is passed to the reader as typed, without normalising it.
        assertEquals("mt 2", intent.getStringExtra(VerseActivity.ARG_REF));
        VerseActivity reader = ReadingTest.open(intent);
        ViewPager pager = reader.findViewById(R.id.versesPager);
        assertEquals(6, pager.getCurrentItem());

        // Mt 1's neighbour Mt 2 is already built when the reference names it.
        pager.setCurrentItem(5, false);
        // Makes sure Mt 1, and with it its neighbour, is built before the search.
        assertTrue(ReadingTest.page(reader).contains("id=\"v22\""));
        shadowOf(reader).clickMenuItem(R.id.refSearchItem);
        search("Mt 2, 1");
        // Searching from a reader moves its own pager to Mt 2 and marks verse 27.
        assertEquals(6, pager.getCurrentItem());
        assertTrue(ReadingTest.page(reader).contains("<span id=\"v27\" class=\"verse marked\">"));

        // A book picked from the suggestions opens at its first chapter.
        shadowOf(bible).clickMenuItem(R.id.refSearchItem);
        AutoCompleteTextView editor = ShadowDialog.getLatestDialog().findViewById(R.id.refText);
        editor.setText("I");
        // Suggestions are filtered off the main thread, so the test polls until the two matches
        // for "I" are in.
        SearchTest.waitFor(() -> editor.getAdapter().getCount() == 2);
        assertEquals("Iuda", editor.getAdapter().getItem(1).toString());
        search(editor.getAdapter().getItem(1).toString());
        reader = ReadingTest.open(shadowOf(bible).getNextStartedActivity());
        // Iuda opens at its first chapter, pager item 8.
        assertEquals(8, ((ViewPager) reader.findViewById(R.id.versesPager)).getCurrentItem());

        // One press of Enter opens the reader once.
        shadowOf(bible).clickMenuItem(R.id.refSearchItem);
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.refText);
        field.setText("In 1");
        // Key down and key up are both sent; only one start is recorded, and the second get finds
        // none.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("In 1", shadowOf(bible).getNextStartedActivity().getStringExtra(VerseActivity.ARG_REF));
        assertNull(shadowOf(bible).getNextStartedActivity());

        // Uses the first dialog's info button, from the Bible screen, to open the abbreviation
        // list.
        dialog.findViewById(R.id.infoButton).performClick();
        BibleReferencesListActivity list = Robolectric.buildActivity(BibleReferencesListActivity.class,
                shadowOf(bible).getNextStartedActivity()).setup().get();
        RecyclerView refs = list.findViewById(R.id.refList);
        assertEquals(5, refs.getAdapter().getItemCount());
        // The list has five books; Iuda's subtitle says it has one chapter.
        assertEquals("un capitol", StartTest.subtitle(StartTest.row(refs, "Iuda")));
    }

    @Test
    public void findReferenceSaysWhatIsWrong() {
        BibleActivity bible = StartTest.start();
        // Each kind of failure gets its own message: unknown book, missing chapter, missing verse.
        assertEquals("Cartea Xy nu există", BibleRef.findReference("Xy 1", bible).message);
        assertEquals("Mt nu are capitolul 9", BibleRef.findReference("Mt 9", bible).message);
        assertEquals("Mt 1 nu are versetul 99", BibleRef.findReference("Mt 1, 99", bible).message);
        BibleRef.Result notAReference = BibleRef.findReference("1, 2", bible);
        assertEquals("Referința nu este validă", notAReference.message);
        // Text that is not a reference gives a message and no payload.
        assertNull(notAReference.payload);
        // A book name on its own, in lowercase, gives the Book as payload.
        assertEquals("Iuda", ((org.evbenix.be.model.Book) BibleRef.findReference("iuda", bible).payload).getRef());
    }
}
