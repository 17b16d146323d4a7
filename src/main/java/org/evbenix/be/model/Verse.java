/*
 * Realm-stored verse row that links to its chapter and an optional note, and turns its chapter's
 * book ref, chapter number and own number into either a BibleRef object or a printable reference
 * string.
 */
package org.evbenix.be.model;

import android.annotation.SuppressLint;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import javax.annotation.Nonnull;

public class Verse extends RealmObject {
    @PrimaryKey
    private int id;
    private int number;
    private String content;
    private Chapter chapter;

    private Note note;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int verseNumber) {
        this.number = verseNumber;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Nonnull
    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    /**
     * Only the start verse is set, so the reference points at this single verse; the chain through
     * chapter to book means chapter must be set before calling.
     */
    public BibleRef toBibleRef() {
        BibleRef bibleRef = new BibleRef();
        bibleRef.setBook(this.chapter.getBook().getRef());
        bibleRef.setChapter(this.chapter.getNumber());
        bibleRef.setVerseStart(this.getNumber());

        return bibleRef;
    }

    /**
     * %d follows the default locale's digits, which the suppression accepts; e.g. chapter 3, verse
     * 16 yields the book ref followed by " 3, 16".
     */
    @SuppressLint("DefaultLocale")
    public String toRef() {
        Chapter chapter = this.getChapter();
        return String.format("%s %d, %d", chapter.getBook().getRef(), chapter.getNumber(), this.getNumber());
    }
}
