package org.evbenix.be.search;

import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.FilteringTokenFilter;
import org.apache.lucene.util.Version;

/**
 * Removes stop words by their lower-cased term, but keeps any token whose original text is in the
 * accepted set. OriginalTermAttribute is shared along the chain, so it must be filled upstream,
 * for example by BibleLowerCaseFilter.
 */
public final class BibleStopFilter extends FilteringTokenFilter {
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OriginalTermAttribute originalAtt = addAttribute(OriginalTermAttribute.class);
    private final CharArraySet stopWords;
    private final CharArraySet acceptedWords;

    /**
     * Constructs a filter which removes words from the input
     * TokenStream that are named in the stop word set, unless their
     * original text is in the accepted word set.
     *
     * @param matchVersion     Lucene version for compatibility
     * @param in               Input stream
     * @param stopWords        A Set of Strings or char[] or any other toString()-able set representing the stopwords
     * @param acceptedWords    A set of Strings or char[] or any other toString()-able set representing the accepted words
     */
    public BibleStopFilter(Version matchVersion, TokenStream in,
                           CharArraySet stopWords,
                           CharArraySet acceptedWords) {
        // The matchVersion passed to FilteringTokenFilter decides whether removed tokens leave
        // position gaps.
        super(matchVersion, in);
        this.stopWords = stopWords;
        this.acceptedWords = acceptedWords;
    }

    /**
     * Builds a Set from an array of stop words,
     * appropriate for passing into the BibleStopFilter constructor.
     *
     * @see #makeStopSet(org.apache.lucene.util.Version, String[], boolean) passing false to ignoreCase
     */
    public static CharArraySet makeStopSet(Version matchVersion, String... stopWords) {
        // Delegates with ignoreCase false, so entries match only exactly as written.
        return makeStopSet(matchVersion, stopWords, false);
    }

    /**
     * Creates a stopword set from the given stopword list.
     *
     * @param matchVersion                     Lucene version for compatibility
     * @param stopWords    A list of stopwords
     * @return A Set ({@link CharArraySet}) containing the words
     * @see #makeStopSet(org.apache.lucene.util.Version, java.util.List, boolean) passing false to ignoreCase
     */
    public static CharArraySet makeStopSet(Version matchVersion, List<?> stopWords) {
        // Delegates with ignoreCase false, so entries match only exactly as written.
        return makeStopSet(matchVersion, stopWords, false);
    }

    /**
     * Creates a stopword set from the given stopword array.
     *
     * @param matchVersion    Lucene version for compatibility
     * @param stopWords    An array of stopwords
     * @param ignoreCase   If true, all words are lower cased first.
     * @return a Set containing the words
     */
    public static CharArraySet makeStopSet(Version matchVersion, String[] stopWords, boolean ignoreCase) {
        // The initial capacity is the word count. With ignoreCase true, lookups ignore case.
        CharArraySet stopSet = new CharArraySet(matchVersion, stopWords.length, ignoreCase);
        stopSet.addAll(Arrays.asList(stopWords));
        return stopSet;
    }

    /**
     * Creates a stopword set from the given stopword list.
     *
     * @param matchVersion                     Lucene version for compatibility
     * @param stopWords    A List of Strings or char[] or any other toString()-able list representing the stopwords
     * @param ignoreCase   if true, all words are lower cased first
     * @return A Set ({@link CharArraySet}) containing the words
     */
    public static CharArraySet makeStopSet(Version matchVersion, List<?> stopWords, boolean ignoreCase) {
        // Entries are added by their toString form.
        CharArraySet stopSet = new CharArraySet(matchVersion, stopWords.size(), ignoreCase);
        stopSet.addAll(stopWords);
        return stopSet;
    }

    /**
     * Keeps the current token if its original text is an accepted word
     * or its term is not a stop word.
     */
    @Override
    protected boolean accept() {
        // The accepted check uses the case-preserved original, while the stop check uses the
        // current term. For example, a capitalized word listed as accepted survives even when its
        // lower-case form is a stop word.
        return acceptedWords.contains(originalAtt.buffer(), 0, originalAtt.length())
                || !stopWords.contains(termAtt.buffer(), 0, termAtt.length());
    }
}
