/*
 * A stored bookmark created by VerseFragment's toggle, holding the chapter, the WebView's vertical
 * scroll at that moment and the creation time.
 */
package org.evbenix.be.model;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored bookmark of a chapter and the page's scroll position in it.
 */
public class Bookmark extends RealmObject {
    private Chapter chapter;
    /**
     * A scroll offset in pixels as getScrollY returned it, not a verse number.
     */
    private int position;
    private Date created;

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
