/*
 * For each token that holds a char at or above 0x80, emits its ASCII-folded form first and then
 * the untouched token at position increment 0, so both spellings are indexed at one position.
 * Other tokens pass through once. The original token is saved with captureState and replayed on
 * the next call.
 */
package org.evbenix.be.search;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.RamUsageEstimator;

/**
 * Emits an ASCII-folded copy of every token that contains non-ASCII
 * characters, followed by the original token at the same position.
 */
class BibleTokenFilter extends TokenFilter {

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final PositionIncrementAttribute posAtt =
            addAttribute(PositionIncrementAttribute.class);

    /**
     * Folding target, grown in foldToASCII and reused across tokens; outputPos holds the folded
     * length.
     */
    private char[] output = new char[512];
    private int outputPos;

    private AttributeSource.State state;

    BibleTokenFilter(TokenStream tokenStream) {
        super(tokenStream);
    }

    @Override
    public boolean incrementToken() throws IOException {
        // A saved state means the previous call emitted a folded copy, so this call replays the
        // original: after "Ève" yields "Eve", "Ève" follows.
        if (state != null) {
            restoreState(state);
            posAtt.setPositionIncrement(0);
            state = null;
            return true;
        }

        if (input.incrementToken()) {
            char[] buffer = termAtt.buffer();
            int length = termAtt.length();

            boolean saveState = false;

            for (int i = 0; i < length; i++) {
                if (buffer[i] >= 0x80) {
                    saveState = true;
                    break;
                }
            }

            if (saveState) {
                state = captureState();

                foldToASCII(buffer, length);
                termAtt.copyBuffer(output, 0, outputPos);
            }

            return true;
        }

        return false;
    }

    public void foldToASCII(char[] input, int length) {
        // One char may fold into up to four, so four times the input length covers the worst case.
        int maxSize = length * 4;
        if (output.length < maxSize) {
            output = new char[ArrayUtil.oversize(maxSize, RamUsageEstimator.NUM_BYTES_CHAR)];
        }
        outputPos = ASCIIFoldingFilter.foldToASCII(input, 0, output, 0, length);
    }
}
