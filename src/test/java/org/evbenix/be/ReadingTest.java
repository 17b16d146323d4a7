/*
 * Tests reading in VerseActivity: paging through chapters, opening references, the psalter, random
 * picks and evangel readings, and parsing references with BibleRef. open builds a reader from an
 * intent. page returns the HTML last loaded into the current page. turn switches to landscape
 * through the controller. Pager items line up with chapter ids: item 5 is Mt 1 and item 6 is Mt 2,
 * and that same id comes back as ARG_CHAPTER_ID when leaving with back. Verse ids start at 22 for
 * Mt 1, 1, so Mt 2, 1 is 27.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import io.realm.Realm;

import java.util.HashSet;
import java.util.Set;

import org.evbenix.be.model.BibleRef;
import org.evbenix.be.model.Chapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Reading chapters and evangel readings in VerseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * The HTML of the page shown for the pager's current item.
     */
    static String page(VerseActivity activity) {
        // Goes through pageView, so the HTML is that of the pager's current, menu-visible page.
        return shadowOf(NotesTest.pageView(activity)).getLastLoadDataWithBaseURL().data;
    }

    static VerseActivity open(Intent intent) {
        return Robolectric.buildActivity(VerseActivity.class, intent).setup().get();
    }

    /**
     * Turns the screen to landscape, as a rotation does.
     */
    static void turn(ActivityController<?> controller) {
        // Adding "+land" to the qualifiers and reporting a configuration change is how Robolectric
        // simulates a rotation.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
    }

    @Test
    public void chapterFromTheChaptersListPagesOn() {
        BibleActivity bible = StartTest.start();
        RecyclerView books = StartTest.books(bible);
        StartTest.row(books, "Noul Testament").performClick();
        StartTest.row(books, "Matei").performClick();
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class,
                shadowOf(bible).getNextStartedActivity()).setup().get();
        ViewPager booksPager = chapters.findViewById(R.id.booksPager);
        // The first child of the books pager is the chapter list of the book tapped, Matei.
        RecyclerView chapterList = (RecyclerView) booksPager.getChildAt(0);
        StartTest.row(chapterList, "Neamul lui Isus Hristos").performClick();

        ActivityController<VerseActivity> controller = Robolectric.buildActivity(VerseActivity.class,
                shadowOf(chapters).getNextStartedActivity()).setup();
        VerseActivity reader = controller.get();
        ActionBar bar = reader.getSupportActionBar();
        assertEquals("Evanghelia după Matei", bar.getTitle());
        // Matei has two chapters here, so the subtitle counts 1 of 2.
        assertEquals("Cap. 1 din 2", bar.getSubtitle());
        assertTrue(page(reader).contains("Cartea neamului lui Isus Hristos"));

        ((ViewPager) reader.findViewById(R.id.versesPager)).setCurrentItem(6);
        // Paging updates the subtitle and loads Mt 2's text.
        assertEquals("Cap. 2 din 2", bar.getSubtitle());
        assertTrue(page(reader).contains("Betleemul"));
        turn(controller);
        // After turning, the page still shows Mt 2.
        assertTrue(page(controller.get()).contains("Betleemul"));
        // A change the reader does not handle itself, such as the display mode, recreates it.
        controller.recreate();
        // The recreated activity keeps Mt 2 and keeps updating the subtitle as the pager moves.
        reader = controller.get();
        bar = reader.getSupportActionBar();
        assertEquals("Cap. 2 din 2", bar.getSubtitle());
        ((ViewPager) reader.findViewById(R.id.versesPager)).setCurrentItem(5);
        assertEquals("Cap. 1 din 2", bar.getSubtitle());
        ((ViewPager) reader.findViewById(R.id.versesPager)).setCurrentItem(6);
        reader.onBackPressed();
        // Back returns the id of the chapter last shown, 6, as the result.
        assertEquals(6, shadowOf(reader).getResultIntent().getIntExtra(VerseActivity.ARG_CHAPTER_ID, -1));
    }

    @Test
    public void referenceMarksItsVersePsalterAndRandomOpenChapters() {
        BibleActivity bible = StartTest.start();
        VerseActivity reader = open(new Intent(bible, VerseActivity.class).putExtra(VerseActivity.ARG_REF, "Mt 2, 1"));
        // The reference opens at Mt 2, pager item 6, and verse 27 (Mt 2, 1) gets the class
        // "marked".
        assertEquals(6, ((ViewPager) reader.findViewById(R.id.versesPager)).getCurrentItem());
        assertTrue(page(reader).contains("<span id=\"v27\" class=\"verse marked\">"));

        Menu menu = shadowOf(bible).getOptionsMenu();
        MenuItem katisma = menu.findItem(R.id.psalterItem).getSubMenu().getItem(0);
        bible.onOptionsItemSelected(katisma);
        VerseActivity psalm = open(shadowOf(bible).getNextStartedActivity());
        // The first psalter submenu entry opens Psalm 1, and the subtitle names its katisma.
        assertEquals("Psalmul 1, Catisma 1 ", psalm.getSupportActionBar().getSubtitle());

        // Every one of the 9 chapters and 42 verses comes up in 1000 draws.
        for (int item : new int[] {R.id.randomChapter, R.id.randomVerse}) {
            // Collects distinct references; with 1000 draws every chapter and every verse should
            // appear at least once.
            Set<String> refs = new HashSet<>();
            for (int i = 0; i < 1000; i++) {
                shadowOf(bible).clickMenuItem(item);
                refs.add(shadowOf(bible).getNextStartedActivity().getStringExtra(VerseActivity.ARG_REF));
            }
            assertEquals(item == R.id.randomChapter ? 9 : 42, refs.size());
            for (String ref : refs) {
                // Each drawn reference must parse back to a chapter.
                assertTrue(ref, BibleRef.chapterForRef(ref) != null);
            }
        }
    }

    @Test
    public void evangelReadingShowsExactlyItsVerses() {
        BibleActivity bible = StartTest.start();
        Menu menu = shadowOf(bible).getOptionsMenu();
        MenuItem reading = menu.findItem(R.id.evangelsItem).getSubMenu().getItem(1).getSubMenu().getItem(0);
        // Submenu 1, item 0 of the evangel readings.
        assertEquals("Duminica dinaintea Nașterii Domnului", reading.getTitle());
        bible.onOptionsItemSelected(reading);
        ActivityController<VerseActivity> controller = Robolectric.buildActivity(VerseActivity.class,
                shadowOf(bible).getNextStartedActivity()).setup();
        // Rotating before the HTML is read checks that the reading is kept over a configuration
        // change.
        turn(controller);
        String html = page(controller.get());
        // Mt 1, 1-3 and Mt 2, 1-2: verse ids 22-24 and 27-28.
        for (int id : new int[] {22, 23, 24, 27, 28}) {
            assertTrue(id + "", html.contains("id=\"v" + id + "\""));
        }
        for (int id : new int[] {25, 26, 29}) {
            assertFalse(id + "", html.contains("id=\"v" + id + "\""));
        }
        // Back returns the chapter of the reading's first verse, Mt 1.
        controller.get().onBackPressed();
        // The result is chapter id 5, Mt 1.
        assertEquals(5, shadowOf(controller.get()).getResultIntent().getIntExtra(VerseActivity.ARG_CHAPTER_ID, -1));
    }

    @Test
    public void chapterForRefReadsEveryForm() {
        StartTest.start();
        // Accepted forms include a space or none after the book, lowercase, a verse range and a
        // book name alone, which gives its first chapter. A chapter the book lacks, or an unknown
        // book, gives null.
        assertEquals(2, BibleRef.chapterForRef("Ps 1").getId());
        assertEquals(5, BibleRef.chapterForRef("Mt 1, 3").getId());
        assertEquals(5, BibleRef.chapterForRef("mt 1, 2-3").getId());
        assertEquals(1, BibleRef.chapterForRef("Fc2").getId());
        assertNull(BibleRef.chapterForRef("Mt 9"));
        assertNull(BibleRef.chapterForRef("Xy 1"));
        assertEquals(5, BibleRef.chapterForRef("mt").getId());
        try (Realm realm = Realm.getDefaultInstance()) {
            Chapter chapter = realm.where(Chapter.class).equalTo("id", 6).findFirst();
            // The verse at index 3 of chapter 6 formats as "Mt 2, 4", and that text parses back to
            // chapter 6.
            assertEquals("Mt 2, 4", chapter.getVerses().get(3).toBibleRef().toString());
            assertEquals(6, BibleRef.chapterForRef(chapter.getVerses().get(3).toBibleRef().toString()).getId());
        }
    }
}
