/*
 * A stored definition that a DictionaryWord links to; both fields have only getters, so they are
 * read here and never edited.
 */
package org.evbenix.be.model;

import io.realm.RealmObject;

/**
 * Realm-stored definition; title and content are shown as markup.
 */
public class DictionaryDefinition extends RealmObject {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
