/*
 * A stored note attached to a verse, with a title, text, and creation and modification times;
 * every field has a setter, so app code creates and edits notes through this class.
 */
package org.evbenix.be.model;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored note, linked both ways with its verse.
 */
public class Note extends RealmObject {
    private String title;
    private String text;
    private Date created;
    private Date modified;
    /**
     * One side of the two-way link; Verse.getNote is the other, and VerseFragment reads it to mark
     * verses that have notes.
     */
    private Verse verse;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public Verse getVerse() {
        return verse;
    }

    public void setVerse(Verse verse) {
        this.verse = verse;
    }
}
