/*
 * A stored lookup entry that maps one lower-case word to its linked definition, read through
 * getters only.
 */
package org.evbenix.be.model;

import io.realm.RealmObject;

/**
 * Realm-stored dictionary word, in lower case.
 */
public class DictionaryWord extends RealmObject {
    private String word;
    private DictionaryDefinition definition;

    public String getWord() {
        return word;
    }

    public DictionaryDefinition getDefinition() {
        return definition;
    }
}
