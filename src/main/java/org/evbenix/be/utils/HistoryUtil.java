/*
 * Keeps a per-query search history in Realm. insert records a search on a background thread, while
 * hasHistory and clearHistory run on the caller's thread, each with its own Realm instance.
 */
package org.evbenix.be.utils;

import android.os.AsyncTask;

import io.realm.Case;
import io.realm.Realm;

import java.util.Date;

import org.evbenix.be.model.SearchHistory;

public class HistoryUtil {

    /**
     * A query that matches an earlier one case-insensitively increments count and updates
     * modified. hits is stored only the first time a query is seen.
     */
    public void insert(String query, final int hits) {
        AsyncTask.execute(() -> {

            // The Realm is opened and closed on the background thread, because Realm instances are
            // bound to the thread that opened them.
            try (Realm realm = Realm.getDefaultInstance()) {
                // The query is rebuilt from its space-split words joined by single spaces. That
                // string is both the lookup value and the primary key passed to createObject.
                final String q = WordUtils.joinWordsWith(WordUtils.splitTextBySpaces(query), " ").toString();
                final SearchHistory searchHistory = realm.where(SearchHistory.class)
                        .equalTo("query", q, Case.INSENSITIVE)
                        .findFirst();
                realm.executeTransaction((r) -> {
                    if (searchHistory != null) {
                        searchHistory.setCount(searchHistory.getCount() + 1);
                        searchHistory.setModified(new Date());
                    } else {
                        SearchHistory item = realm.createObject(SearchHistory.class, q);
                        item.setCount(1);
                        item.setHits(hits);
                        item.setCreated(new Date());
                        item.setModified(new Date());
                    }
                });
            }
        });
    }

    public static boolean hasHistory() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(SearchHistory.class).count() > 0L;
        }
    }

    public static void clearHistory() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.delete(SearchHistory.class);
            });
        }
    }
}
