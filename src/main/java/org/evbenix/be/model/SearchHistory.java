/*
 * A stored record for one distinct search text, keyed by that text, with counters and timestamps.
 */
package org.evbenix.be.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-stored search query, one per query text, with its hit count and how often it ran.
 */
public class SearchHistory extends RealmObject {
    /**
     * The query text is the primary key, so running the same text again has to update this row
     * rather than add another one.
     */
    @PrimaryKey
    private String query;
    /**
     * The number of times the query ran; hits is the number of results, which the history list
     * shows.
     */
    private int count;
    private int hits;
    private Date created;
    /**
     * SearchHistoryAdapter sorts by this field, newest first.
     */
    private Date modified;

    public String getQuery() {
        return query;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }
}
