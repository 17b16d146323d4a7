/*
 * A stored Bible record with its ordered books; every field has only a getter, so app code reads a
 * Bible but never changes it, and id is its primary key.
 */
package org.evbenix.be.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored Bible. Its name, build and id go into the search index's commit data.
 */
public class Bible extends RealmObject {
    @PrimaryKey
    private int id;
    private String name;
    private int build;
    private RealmList<Book> books;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBuild() {
        return build;
    }

    public RealmList<Book> getBooks() {
        return books;
    }
}
