/*
 * Splits text, with Lucene 4.5 behaviour, into runs of alphabetic characters and hyphens; digits,
 * spaces and punctuation end a token.
 */
package org.evbenix.be.search;

import java.io.Reader;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Version;

class BibleTokenizer extends CharTokenizer {

    BibleTokenizer(Reader in) {
        super(Version.LUCENE_45, in);
    }

    public BibleTokenizer(AttributeSource.AttributeFactory factory, Reader in) {
        super(Version.LUCENE_45, factory, in);
    }

    /** Collects only characters which satisfy
     * {@link Character#isAlphabetic(int) isAlphabetic} or are a hyphen.*/
    @Override
    protected boolean isTokenChar(int c) {
        // For example, "God-fearing, 3:16" yields only "God-fearing".
        return Character.isAlphabetic(c) || c == '-';
    }
}
