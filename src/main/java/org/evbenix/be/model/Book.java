/*
 * A stored book record with its ordered chapters; the fields are read-only here, and BibleRef
 * finds a book by matching ref without regard to case.
 */
package org.evbenix.be.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored book. ref is the short reference ("Mt"), longRef the name shown in titles.
 */
public class Book extends RealmObject {
    @PrimaryKey
    private int id;
    private String ref;
    private String title;
    private String longRef;
    private boolean newTestament;
    /**
     * The chapters in stored order; BibleRef picks one by its number field, not by its position in
     * this list.
     */
    private RealmList<Chapter> chapters;

    public int getId() {
        return id;
    }

    public String getRef() {
        return ref;
    }

    public String getTitle() {
        return title;
    }

    public String getLongRef() {
        return longRef;
    }

    public boolean isNewTestament() {
        return newTestament;
    }

    public RealmList<Chapter> getChapters() {
        return chapters;
    }
}
