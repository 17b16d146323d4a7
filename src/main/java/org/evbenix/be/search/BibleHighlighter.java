/*
 * Marks the places in a verse where query terms occur, either by inserting prefix and suffix
 * strings or by applying bold black spans. setQuery collects the texts of the rewritten query's
 * terms, then each highlight call runs the verse through a BibleAnalyzer with stop words disabled
 * and records the character offsets of tokens whose text is in that set. The offsets live in a
 * shared array, so one instance serves one thread and setQuery must come first.
 */
package org.evbenix.be.search;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.io.IOException;
import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class BibleHighlighter
{
	private final IndexReader reader;
	private final Analyzer analyzer;

	private final HashSet<String> terms = new HashSet<>();
	private final HashSet<Term> queryTerms = new HashSet<>();
	private int[] positions = new int[100];
	private int positionsLen;

	private String prefix;
	private String suffix;

	public BibleHighlighter(IndexSearcher indexSearcher)
	{
		this.reader = indexSearcher.getIndexReader();
		BibleAnalyzer an = new BibleAnalyzer();
		an.setDisableStopWords(true);
		this.analyzer = an;
	}

	public void setHighlightMargins(String prefix, String suffix)
	{
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public void setQuery(Query query)
	{
		try {
			queryTerms.clear();
			terms.clear();
			// A failure here is printed and leaves the sets cleared or only partly filled.
			query.rewrite(reader).extractTerms(queryTerms);
			for (Term t: queryTerms) {
				terms.add(t.text());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void computePositions(String text)
	{
		try {
			TokenStream tokenStream = analyzer.tokenStream(BibleDocumentBuilder.FIELD_TEXT, text);
			CharTermAttribute cta = tokenStream.addAttribute(CharTermAttribute.class);
			OffsetAttribute oa = tokenStream.addAttribute(OffsetAttribute.class);
			HashSet<String> terms = this.terms;
			int[] positions = this.positions;
			int p = 0;
			int lastStart = -1;
			tokenStream.reset();
			while (tokenStream.incrementToken()) {
				if (terms.contains(cta.toString())) {
					int start = oa.startOffset();
					// Several tokens can share a start offset; only the first matching one is
					// recorded, so a word is not wrapped twice.
					if (start == lastStart) {
						continue;
					}
					int end = oa.endOffset();
					// start offset in the high 16 bits, end offset in the low 16 bits
					positions[p++] = (start << 16) + end;
					lastStart = start;
				}
			}
			// Ended and closed, so the analyzer can hand the stream out again for the next verse.
			tokenStream.end();
			tokenStream.close();
			positionsLen = p;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String highlightTextAsHtml(String text)
	{
		StringBuilder sb = new StringBuilder(text);
		computePositions(text);
		String suffix = this.suffix;
		String prefix = this.prefix;
		int i = positionsLen;
		// Walking from the last match backward keeps earlier offsets valid, and at each match the
		// suffix goes in before the prefix so the end offset is still measured on unshifted text.
		// Example: a match at 5..9 in "abcdefghijk" with prefix "[" and suffix "]" gives
		// "abcdefghi]jk" and then "abcde[fghi]jk".
		while (--i >= 0) {
			int p = positions[i];
			sb.insert(p & 0x0000FFFF, suffix);
			sb.insert((p >> 16) & 0x0000FFFF, prefix);
		}
		return sb.toString();
	}

	public Spannable highlightTextAsSpannable(CharSequence text)
	{
		computePositions(text.toString());
		Spannable s = new SpannableString(text);
		for (int i = 0; i < positionsLen; i++) {
			int p = positions[i];
			int start = (p >> 16) & 0x0000FFFF;
			int end = p & 0x0000FFFF;
			s.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

}
