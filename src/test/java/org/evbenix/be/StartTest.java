/*
 * Holds the helpers that the other tests use to start the app and read its lists, plus a test of
 * the first screens. startController clears static state with newProcess, runs LauncherActivity,
 * checks that it forwards to BibleActivity and builds that activity from the forwarded intent. row
 * lays a RecyclerView out and finds a row by its title text, and swipeLeft drags a row found that
 * way. The test opens a section and a book, builds the ChaptersActivity from its intent, then
 * checks that a single-chapter book opens VerseActivity directly.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.evbenix.be.search.SearchAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as README names it: LauncherActivity on a fresh install opens BibleActivity,
 * whose book list leads to the chapters and the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static View row(RecyclerView list, String title) {
        // Runs posted work first, so adapter changes are bound before the list is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        // A 480 by 4000 pixel layout attaches every row that fits in 4000 pixels; only attached
        // children are searched, so a row further down gives the AssertionError.
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.titleText);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Drags a row of a laid-out list (see row) to the left past half the list's width.
     */
    static void swipeLeft(RecyclerView list, View row) {
        // Dragging along the middle of the row keeps every event on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Starts near the right edge of the 480 pixel list and moves in steps of 20 to x = 20, a
        // drag of 440 pixels, past the 240 that is half the width.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 460, y, 0));
        for (int x = 440; x >= 20; x -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 20, y, 0));
        // Two seconds of looper time let the swipe animation and the removal that follows it
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.titleText)).getText().toString();
    }

    static String subtitle(View row) {
        return ((TextView) row.findViewById(R.id.subtitleText)).getText().toString();
    }

    /**
     * Static state lives as long as the test JVM, where the app's would end with its process.
     */
    static void newProcess() {
        try {
            // Resets RealmUtil.configured and BibleIndexerService.indexAvailable to false, clears
            // SearchAdapter.cachedSearcher, and empties the static map in Store.OPEN, so one
            // test's state does not carry into the next.
            for (String[] field : new String[][] {{"org.evbenix.be.RealmUtil", "configured"},
                    {"org.evbenix.be.search.BibleIndexerService", "indexAvailable"}}) {
                Field flag = Class.forName(field[0]).getDeclaredField(field[1]);
                flag.setAccessible(true);
                flag.setBoolean(null, false);
            }
            Field searcher = SearchAdapter.class.getDeclaredField("cachedSearcher");
            searcher.setAccessible(true);
            searcher.set(null, null);
            Field stores = Class.forName("io.realm.Store").getDeclaredField("OPEN");
            stores.setAccessible(true);
            ((java.util.Map<?, ?>) stores.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field makes the test fail here instead of running with stale
            // state.
            throw new AssertionError(e);
        }
    }

    static ActivityController<BibleActivity> startController() {
        // Must run before the launcher, which reads the state it resets.
        newProcess();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BibleActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records started activities without starting them, so BibleActivity is built
        // from the launcher's intent by hand.
        return Robolectric.buildActivity(BibleActivity.class, next).setup();
    }

    static BibleActivity start() {
        return startController().get();
    }

    static RecyclerView books(BibleActivity bible) {
        return (RecyclerView) ((android.view.ViewGroup) bible.findViewById(R.id.main_fragment)).getChildAt(0);
    }

    @Test
    public void startShowsSectionsThatOpenBooks() {
        BibleActivity bible = start();
        RecyclerView books = books(bible);
        // row lays the list out first; the book rows are not there until a section is tapped.
        View oldTestament = row(books, "Vechiul Testament");
        assertEquals("2 cărți", subtitle(oldTestament));
        oldTestament.performClick();
        View genesis = row(books, "Facerea");
        assertEquals("două capitole", subtitle(genesis));
        genesis.performClick();

        Intent chaptersIntent = shadowOf(bible).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chaptersIntent.getComponent().getClassName());
        // ChaptersActivity is likewise built from the recorded intent.
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, chaptersIntent).setup().get();
        assertEquals("Facerea", chapters.getSupportActionBar().getTitle());
        android.support.v4.view.ViewPager pager = chapters.findViewById(R.id.booksPager);
        // The pager's first child is the page for the first chapter.
        View firstChapter = row((RecyclerView) pager.getChildAt(0), "Facerea lumii");
        assertEquals("1", ((TextView) firstChapter.findViewById(R.id.refText)).getText().toString());
        assertEquals("5 versete", subtitle(firstChapter));

        row(books, "Noul Testament").performClick();
        row(books, "Iuda").performClick();
        Intent verses = shadowOf(bible).getNextStartedActivity();
        assertEquals(VerseActivity.class.getName(), verses.getComponent().getClassName());
        // A book with one chapter opens VerseActivity directly, with the id of that chapter.
        assertEquals(8, verses.getIntExtra(VerseActivity.ARG_CHAPTER_ID, -1));
    }
}
