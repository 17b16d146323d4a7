/*
 * Builds the Lucene analysis chain used for verse text: a BibleTokenizer feeds a
 * BibleLowerCaseFilter and a LengthTokenFilter, then an optional BibleStopFilter and an optional
 * BibleTokenFilter, chosen by two flags. The stop set is either a built-in list of short Romanian
 * function words or a copy of a caller's set. The flags are read only inside createComponents, and
 * Lucene's Analyzer caches those components for reuse, so the setters belong before the first
 * tokenStream call.
 */
package org.evbenix.be.search;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;

public class BibleAnalyzer extends Analyzer
{
	/**
	 * Built case-insensitive, since the third argument is true, with an initial capacity of 100,
	 * so stop-word matching ignores letter case.
	 */
	private CharArraySet defaultStopWords = new CharArraySet(Version.LUCENE_45, 100, true);

	private boolean withSynonyms;
	private boolean disableStopWords;

	private CharArraySet stopWords;

	public BibleAnalyzer()
	{
		defaultStopWords.add("aș");
		defaultStopWords.add("al");
		defaultStopWords.add("ca");
		defaultStopWords.add("că");
		defaultStopWords.add("ce");
		defaultStopWords.add("ci");
		defaultStopWords.add("cu");
		defaultStopWords.add("care");
		defaultStopWords.add("din");
		defaultStopWords.add("da");
		defaultStopWords.add("dă");
		defaultStopWords.add("de");
		defaultStopWords.add("iar");
		defaultStopWords.add("la");
		defaultStopWords.add("le");
		defaultStopWords.add("li");
		defaultStopWords.add("ma");
		defaultStopWords.add("mă");
		defaultStopWords.add("ne");
		defaultStopWords.add("or");
		defaultStopWords.add("pe");
		defaultStopWords.add("să");
		defaultStopWords.add("se");
		defaultStopWords.add("te");
		defaultStopWords.add("și");
		defaultStopWords.add("un");
		defaultStopWords.add("în");
		defaultStopWords.add("va");
		defaultStopWords.add("vă");
		defaultStopWords.add("vi");
		defaultStopWords.add("vor");
		defaultStopWords.add("vom");
		defaultStopWords.add("îi");
		defaultStopWords.add("il");
		defaultStopWords.add("îl");
		defaultStopWords.add("îmi");
		defaultStopWords.add("am");
		defaultStopWords.add("ai");
		defaultStopWords.add("lui");
		defaultStopWords.add("eu");
		defaultStopWords.add("cel");
		defaultStopWords.add("el");

		this.withSynonyms = true;
		this.disableStopWords = false;
		this.stopWords = defaultStopWords;
	}

	/**
	 * Fills the default list the same way, but the active stop set becomes a new CharArraySet
	 * copied from the given set, so later changes to the caller's set do not reach this analyzer.
	 */
	public BibleAnalyzer(Set stopWords)
	{
		defaultStopWords.add("aș");
		defaultStopWords.add("al");
		defaultStopWords.add("ca");
		defaultStopWords.add("că");
		defaultStopWords.add("ce");
		defaultStopWords.add("ci");
		defaultStopWords.add("cu");
		defaultStopWords.add("care");
		defaultStopWords.add("din");
		defaultStopWords.add("da");
		defaultStopWords.add("dă");
		defaultStopWords.add("de");
		defaultStopWords.add("iar");
		defaultStopWords.add("la");
		defaultStopWords.add("le");
		defaultStopWords.add("li");
		defaultStopWords.add("ma");
		defaultStopWords.add("mă");
		defaultStopWords.add("ne");
		defaultStopWords.add("or");
		defaultStopWords.add("pe");
		defaultStopWords.add("să");
		defaultStopWords.add("se");
		defaultStopWords.add("te");
		defaultStopWords.add("și");
		defaultStopWords.add("un");
		defaultStopWords.add("în");
		defaultStopWords.add("va");
		defaultStopWords.add("vă");
		defaultStopWords.add("vi");
		defaultStopWords.add("vor");
		defaultStopWords.add("vom");
		defaultStopWords.add("îi");
		defaultStopWords.add("il");
		defaultStopWords.add("îl");
		defaultStopWords.add("îmi");
		defaultStopWords.add("am");
		defaultStopWords.add("ai");
		defaultStopWords.add("lui");
		defaultStopWords.add("eu");
		defaultStopWords.add("cel");
		defaultStopWords.add("el");

		this.withSynonyms = true;
		this.disableStopWords = false;
		this.stopWords = CharArraySet.copy(Version.LUCENE_45, stopWords);
	}

	/**
	 * Read only when components are built; turning it off drops the final BibleTokenFilter stage
	 * from the chain.
	 */
	public void setWithSynonyms(boolean withSynonyms)
	{
		this.withSynonyms = withSynonyms;
	}

	/**
	 * When true the stop stage is skipped entirely, so every token that leaves the length filter
	 * goes on to the synonym stage; the highlighter sets this.
	 */
	public void setDisableStopWords(boolean disableStopWords)
	{
		this.disableStopWords = disableStopWords;
	}

	@Override
	protected Analyzer.TokenStreamComponents createComponents(String fieldName, Reader reader)
	{
		final Version matchVersion = Version.LUCENE_45;

		// The tokenizer is kept in its own variable because TokenStreamComponents needs the
		// source, not the filtered end, to take a new Reader when the components are reused.
		final BibleTokenizer source = new BibleTokenizer(reader);
		TokenStream sink = new BibleLowerCaseFilter(matchVersion, source);

		sink = new LengthTokenFilter(sink);
		if (!disableStopWords)
		{
			// The four words here also appear, lower-cased, in the default stop list; this set is
			// passed to BibleStopFilter together with the active stop words.
			CharArraySet ignore = BibleStopFilter.makeStopSet(Version.LUCENE_45, "Eu", "Lui", "Cel", "El");
			sink = new BibleStopFilter(matchVersion, sink, stopWords, ignore);
		}
		if (withSynonyms)
		{
			sink = new BibleTokenFilter(sink);
		}

		return new Analyzer.TokenStreamComponents(source, sink) {
			@Override
			protected void setReader(final Reader reader) throws IOException
			{
				super.setReader(reader);
			}
		};
	}
}
