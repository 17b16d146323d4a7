/*
 * Drops every token whose term is shorter than two characters, so single-character and empty terms
 * never reach later filters or the index.
 */
package org.evbenix.be.search;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.FilteringTokenFilter;
import org.apache.lucene.util.Version;

class LengthTokenFilter extends FilteringTokenFilter {
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    LengthTokenFilter(TokenStream in) {
        super(Version.LUCENE_45, in);
    }

    @Override
    protected boolean accept() throws IOException {
        // Tokens for which this returns false are removed from the stream, so a one-letter word
        // such as "a" is skipped.
        return termAtt.length() > 1;
    }
}
