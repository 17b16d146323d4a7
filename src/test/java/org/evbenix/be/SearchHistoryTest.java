/*
 * Robolectric tests of the list of past searches that takes the results list's place while the
 * query is empty. searchTwice builds the index through SearchTest and runs two queries, waiting
 * each time until the SearchHistory rows in the default Realm reach the expected count. history
 * then empties the field without submitting and waits for SearchHistoryAdapter to be bound. The
 * tests check order and counts, that a repeated query bumps a count instead of adding a row, that
 * a row reruns its query, that swiping or the menu deletes rows, and that the "search.keepHistory"
 * preference stops storing.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import io.realm.Realm;

import org.evbenix.be.model.SearchHistory;
import org.evbenix.be.search.SearchHistoryAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search history shown while the search field is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    /**
     * Opens and closes a fresh default instance on each call, so waitFor can poll it as a
     * condition while a search is being stored.
     */
    static long stored() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(SearchHistory.class).count();
        }
    }

    static RecyclerView history(BibleActivity bible) {
        // Passing false empties the field without submitting it; the swap to the history adapter
        // comes later, when the looper runs, so it is waited for.
        SearchTest.searchView(bible).setQuery("", false);
        RecyclerView list = bible.findViewById(R.id.resultsList);
        SearchTest.waitFor(() -> list.getAdapter() instanceof SearchHistoryAdapter);
        return list;
    }

    /**
     * Searches both queries, each stored once the search has run.
     */
    static BibleActivity searchTwice() {
        BibleActivity bible = SearchTest.buildIndex();
        SearchTest.search(bible, "Dumnezeu");
        // Waiting for the first row before sending the second query keeps the two searches in
        // order, so "cuv*" is the newer row.
        SearchTest.waitFor(() -> stored() == 1);
        SearchTest.search(bible, "cuv*");
        SearchTest.waitFor(() -> stored() == 2);
        return bible;
    }

    @Test
    public void pastQueriesAreListedNewestFirstAndRerun() {
        BibleActivity bible = searchTwice();
        RecyclerView list = history(bible);
        View newest = StartTest.row(list, "cuv*");
        // row has laid the list out from the top, so child 0 is the top row, the newest search.
        assertEquals(newest, list.getChildAt(0));
        // The stored row keeps the result count of its search, the same "7 rezultate" that
        // SearchTest asserts for "cuv*".
        assertEquals("7 rezultate", StartTest.subtitle(newest));

        // Differs from "Dumnezeu" only in case and surrounding spaces, so it should count as the
        // same query.
        SearchTest.search(bible, "  dumnezeu ");
        SearchTest.waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                // findFirst gives the "Dumnezeu" row, stored first; its count reaching 2 shows the
                // repeat was added to it, and the next assert shows no third row was made.
                return realm.where(SearchHistory.class).findFirst().getCount() == 2;
            }
        });
        assertEquals(2, stored());
        list = history(bible);
        // The row is still found as "Dumnezeu", so the title first typed is kept after the repeat
        // in lower case.
        StartTest.row(list, "Dumnezeu").performClick();
        // The list is looked up again inside the condition, and the wait ends once the history
        // adapter is gone, that is once the rerun search shows its results.
        SearchTest.waitFor(() -> !(bible.<RecyclerView>findViewById(R.id.resultsList).getAdapter() instanceof SearchHistoryAdapter));
        assertEquals("13 rezultate", SearchTest.info(bible));
    }

    @Test
    public void swipeDeletesAndMenuClears() {
        BibleActivity bible = searchTwice();
        RecyclerView list = history(bible);
        StartTest.swipeLeft(list, StartTest.row(list, "Dumnezeu"));
        // Checked straight after the swipe, with no wait: swipeLeft's two seconds of looper time
        // are enough for the delete to reach the Realm.
        assertEquals(1, stored());
        assertEquals(1, list.getAdapter().getItemCount());

        shadowOf(bible).clickMenuItem(R.id.clearHistoryItem);
        assertEquals(0, stored());
        SearchTest.waitFor(() -> list.getAdapter().getItemCount() == 0);
        Menu menu = shadowOf(bible).getOptionsMenu();
        // Called by hand so the menu's enabled states are worked out again now that the history is
        // empty.
        bible.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.clearHistoryItem).isEnabled());

        // commit writes synchronously, so the preference is in place before the next search runs.
        PreferenceManager.getDefaultSharedPreferences(bible).edit().putBoolean("search.keepHistory", false).commit();
        menu.findItem(R.id.searchItem).collapseActionView();
        menu.findItem(R.id.searchItem).expandActionView();
        SearchTest.search(bible, "Dumnezeu");
        // With keeping turned off, the search that just ran added nothing: the history list and
        // the stored rows both stay at 0.
        assertEquals(0, history(bible).getAdapter().getItemCount());
        assertEquals(0, stored());
    }
}
