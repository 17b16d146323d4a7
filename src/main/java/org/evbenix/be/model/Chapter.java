/*
 * A stored chapter record holding its number within the book, its title, a link back to its book
 * and its ordered verses; asRef builds the short textual reference from these.
 */
package org.evbenix.be.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored chapter. Ids run from 0 in book order, so the reader's pager index is the id.
 */
public class Chapter extends RealmObject {
    @PrimaryKey
    private int id;
    private int number;
    private String title;
    private Book book;
    private RealmList<Verse> verses;

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public Book getBook() {
        return book;
    }

    public RealmList<Verse> getVerses() {
        return verses;
    }

    /**
     * The book ref, a space and the number, e.g. "Mt 1", as BookmarksManager builds it.
     */
    public String asRef() {
        // Needs book to be set. For example, book ref "Mt" and number 5 give "Mt 5", a form
        // BibleRef's pattern parses back.
        return book.getRef() + " " + number;
    }
}
