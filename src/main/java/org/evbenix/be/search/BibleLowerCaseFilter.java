package org.evbenix.be.search;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharacterUtils;
import org.apache.lucene.util.Version;

/**
 * Normalizes token text to lower case, keeping the original text in
 * {@link OriginalTermAttribute}.
 * <p/>
 * <a name="version"/>
 * <p>You must specify the required {@link Version} compatibility when
 * creating BibleLowerCaseFilter
 */
public final class BibleLowerCaseFilter extends TokenFilter {
    /**
     * Normalizes token text to lower case and keeps the unchanged text in OriginalTermAttribute
     * for later filters.
     */
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OriginalTermAttribute originalAtt = addAttribute(OriginalTermAttribute.class);
    private final CharacterUtils charUtils;

    /**
     * Create a new BibleLowerCaseFilter, that normalizes token text to lower case.
     *
     * @param matchVersion See <a href="#version">above</a>
     * @param in           TokenStream to filter
     */
    public BibleLowerCaseFilter(Version matchVersion, TokenStream in) {
        super(in);
        // The matchVersion decides how CharacterUtils handles supplementary characters.
        charUtils = CharacterUtils.getInstance(matchVersion);
    }

    @Override
    public final boolean incrementToken() throws IOException {
        if (input.incrementToken()) {
            // The copy must happen before lower casing, which rewrites the term buffer in place at
            // the same length.
            originalAtt.copyBuffer(termAtt.buffer(), 0, termAtt.length());
            charUtils.toLowerCase(termAtt.buffer(), 0, termAtt.length());
            return true;
        } else
            return false;
    }
}
