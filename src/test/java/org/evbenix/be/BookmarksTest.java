/*
 * Covers bookmarking chapters from the reader and opening or removing those bookmarks from the
 * popup, which both the main screen and the reader can show. bookmarkTwoChapters sets up the state
 * both tests share. It opens a reader at Fc 2, scrolls the page and bookmarks it, then pages to
 * item 5 and bookmarks that chapter, so two bookmarks exist, a minute apart. popupList and
 * bookmarkIcon read back the latest popup's list and the toggle's drawable. The tests then open a
 * bookmark, checking the pager position and the restored scroll, and remove bookmarks with the
 * toggle and by swiping down to the placeholder row.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bookmarks added while reading, and the bookmarks popup.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Takes the list from whichever popup window Robolectric saw shown last. Call it right after
     * the click that opens the bookmarks popup; otherwise an older popup is returned.
     */
    static RecyclerView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.bookmarksList);
    }

    static int bookmarkIcon(VerseActivity reader) {
        MenuItem item = shadowOf(reader).getOptionsMenu().findItem(R.id.bookmarkItem);
        // Compares the icon by the resource id Robolectric recorded when the drawable was created,
        // not by its pixels.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /**
     * Reads Fc 2, then Mt 1, bookmarking each.
     */
    static VerseActivity bookmarkTwoChapters(BibleActivity bible) {
        VerseActivity reader = ReadingTest.open(new Intent(bible, VerseActivity.class).putExtra(VerseActivity.ARG_REF, "Fc 2"));
        // With no bookmarks yet, the bookmarks menu entry is disabled and the toggle shows
        // ic_bookmark_remove. After a bookmark is added it shows ic_bookmark_add.
        assertFalse(shadowOf(reader).getOptionsMenu().findItem(R.id.bookmarks).isEnabled());
        assertEquals(R.drawable.ic_bookmark_remove, bookmarkIcon(reader));
        // The offset 120 is saved with the Fc 2 bookmark; bookmarkRemovedByToggleAndBySwipe
        // expects the same scrollY of 120 back.
        NotesTest.pageView(reader).scrollTo(0, 120);
        shadowOf(reader).clickMenuItem(R.id.bookmarkItem);
        // Advances the main looper's clock by a minute and runs the work that falls due, so the
        // two bookmarks are made a minute apart. The popup later lists the Mt 1 one first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(R.drawable.ic_bookmark_add, bookmarkIcon(reader));
        ((ViewPager) reader.findViewById(R.id.versesPager)).setCurrentItem(5, false);
        // Builds and loads the page for item 5 (Mt 1) before tapping the toggle, so the second
        // bookmark names that chapter.
        ReadingTest.page(reader);
        shadowOf(reader).clickMenuItem(R.id.bookmarkItem);
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    @Test
    public void bookmarkAddedWhileReadingOpensFromThePopup() {
        BibleActivity bible = StartTest.start();
        bookmarkTwoChapters(bible);

        // Opens the popup from the main screen's menu rather than the reader's.
        shadowOf(bible).clickMenuItem(R.id.bookmarksItem);
        RecyclerView list = popupList();
        StartTest.row(list, "Evanghelia după Matei 1");
        // The later bookmark, Mt 1, is the first child of the list.
        assertEquals("Evanghelia după Matei 1", StartTest.title(list.getChildAt(0)));
        StartTest.row(list, "Facerea 2").performClick();
        Intent intent = shadowOf(bible).getNextStartedActivity();
        // From the main screen a bookmark starts a new reader and passes its reference as text;
        // that reader opens at pager item 1, which is Fc 2.
        assertEquals("Fc 2", intent.getStringExtra(VerseActivity.ARG_REF));
        VerseActivity reader = ReadingTest.open(intent);
        assertEquals(1, ((ViewPager) reader.findViewById(R.id.versesPager)).getCurrentItem());

        // An evangel reading has no chapter pages: the bookmark opens a new reader.
        bible.onOptionsItemSelected(shadowOf(bible).getOptionsMenu().findItem(R.id.evangelsItem).getSubMenu()
                .getItem(1).getSubMenu().getItem(0));
        // This reader shows an evangel reading; its own bookmarks popup is used next.
        VerseActivity evangel = ReadingTest.open(shadowOf(bible).getNextStartedActivity());
        shadowOf(evangel).clickMenuItem(R.id.bookmarks);
        StartTest.row(popupList(), "Facerea 2").performClick();
        assertEquals("Fc 2", shadowOf(evangel).getNextStartedActivity().getStringExtra(VerseActivity.ARG_REF));
        // The evangel reader stays on item 0 and the bookmarked chapter opens in the newly started
        // reader.
        assertEquals(0, ((ViewPager) evangel.findViewById(R.id.versesPager)).getCurrentItem());
    }

    @Test
    public void bookmarkRemovedByToggleAndBySwipe() {
        BibleActivity bible = StartTest.start();
        VerseActivity reader = bookmarkTwoChapters(bible);
        // With two bookmarks saved, the bookmarks menu entry is enabled in the reader.
        assertTrue(shadowOf(reader).getOptionsMenu().findItem(R.id.bookmarks).isEnabled());

        shadowOf(reader).clickMenuItem(R.id.bookmarks);
        RecyclerView list = popupList();
        // Swiping the Mt 1 row away deletes that bookmark and leaves one row.
        StartTest.swipeLeft(list, StartTest.row(list, "Evanghelia după Matei 1"));
        assertEquals(1, list.getAdapter().getItemCount());
        // Fc 1's neighbour Fc 2 is already built when the bookmark names it.
        ViewPager pager = reader.findViewById(R.id.versesPager);
        // Item 0 is Fc 1. Building it also builds its neighbour Fc 2, so the bookmark can move
        // this pager instead of starting a new reader.
        pager.setCurrentItem(0, false);
        NotesTest.pageView(reader);
        StartTest.row(list, "Facerea 2").performClick();
        // The tap moves the same pager to item 1 rather than starting an activity.
        assertEquals(1, pager.getCurrentItem());
        WebView page = NotesTest.pageView(reader);
        // Scroll restore waits for the page to finish loading, so onPageFinished is called by hand
        // to trigger it.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals(120, page.getScrollY());

        pager.setCurrentItem(1, false);
        ReadingTest.page(reader);
        // On a chapter that is already bookmarked the toggle removes the bookmark. With none left,
        // the icon goes back to ic_bookmark_remove and the menu entry is disabled again.
        shadowOf(reader).clickMenuItem(R.id.bookmarkItem);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_bookmark_remove, bookmarkIcon(reader));
        assertFalse(shadowOf(reader).getOptionsMenu().findItem(R.id.bookmarks).isEnabled());

        // Swiping the last bookmark leaves the placeholder, which does not swipe.
        shadowOf(reader).clickMenuItem(R.id.bookmarkItem);
        // The toggle has just bookmarked Fc 2 again, so the popup has one real row to swipe.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(reader).clickMenuItem(R.id.bookmarks);
        list = popupList();
        StartTest.swipeLeft(list, StartTest.row(list, "Facerea 2"));
        // The count stays 1 because the empty list shows a placeholder row in place of the removed
        // bookmark.
        assertEquals(1, list.getAdapter().getItemCount());
        View placeholder = list.getChildAt(0);
        assertEquals("Nu există semne de carte", ((TextView) placeholder).getText().toString());
        StartTest.swipeLeft(list, placeholder);
        // The placeholder is not removed by the swipe and is not left shifted sideways: its
        // translationX stays 0.
        assertEquals(1, list.getChildCount());
        assertEquals(0, list.getChildAt(0).getTranslationX(), 0);
    }
}
