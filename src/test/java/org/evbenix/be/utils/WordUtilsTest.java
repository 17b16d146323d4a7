/*
 * Tests two WordUtils helpers that prepare text to be read aloud: spelling out a Roman ordinal
 * inside a phrase, and splitting a verse into pieces of at most 250 characters at its breaks.
 */
package org.evbenix.be.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The text that reading aloud sends to the engine.
 */
public class WordUtilsTest {

    @Test
    public void wholeRomanNumeralIsSpelledOut() {
        assertEquals("Duminica a optsprezecea după Rusalii",
                WordUtils.replaceRomanNumberToReadableFormat("Duminica a XVIII-a după Rusalii").toString());
        // One that is not spelled out stays as it is.
        assertEquals("Duminica a XXXIV-a după Rusalii",
                WordUtils.replaceRomanNumberToReadableFormat("Duminica a XXXIV-a după Rusalii").toString());
    }

    /**
     * The pieces that reading aloud sends for a verse, at reading aloud's own 250-character limit.
     */
    static List<String> pieces(CharSequence verse) {
        List<String> pieces = new ArrayList<>();
        for (CharSequence piece : WordUtils.splitTextBySentence(verse, 250)) {
            pieces.add(piece.toString());
        }
        return pieces;
    }

    @Test
    public void longVerseIsCutOnlyAtItsBreaks() {
        StringBuilder verse = new StringBuilder();
        // Each "și cuvântul " adds 12 characters, so 29 of them make 348, and "era." brings the
        // verse to 352, over the limit but without any break.
        while (verse.length() < 340) {
            verse.append("și cuvântul ");
        }
        verse.append("era.");
        // With no break to cut at, the whole verse stays a single piece even though it is over 250
        // characters.
        assertEquals(List.of(verse.toString()), pieces(verse));

        verse.insert(120, ',');
        // The comma at index 120 ends the first piece, 121 characters long including the comma,
        // and leaves 232 for the second, both under 250.
        assertEquals(List.of(verse.substring(0, 121), verse.substring(121)), pieces(verse));
    }
}
