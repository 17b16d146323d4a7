/*
 * Text helpers for reading, display and speech: they count words, estimate reading time at 200
 * words per minute, strip markup and some punctuation, split and join words, spell durations and
 * ordinal Roman numerals in Romanian, and cut long text into chunks at punctuation. All methods
 * are static and independent; the only shared state is the numeral pattern and the
 * numeral-to-ordinal map used by replaceRomanNumberToReadableFormat. Several methods return the
 * input object itself when there is nothing to change, and a StringBuilder otherwise.
 */
package org.evbenix.be.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Verse;

public class WordUtils {
    /**
     * A fixed locale for the time string, so the result does not depend on the device's default
     * locale.
     */
    private static final Locale LOCALE_RO = new Locale("ro");

    /**
     * Counts the characters that start a word, that is a non-whitespace character at the start or
     * after whitespace, so "a b c" gives 3 and "a  b" gives 2.
     */
    public static final int countWords(CharSequence charSequence) {
        int length = charSequence.length();
        int numberOfWords = 0;
        for(int i = 0; i < length; ++i) {
            // Tabs and newlines count as separators too, since Character.isWhitespace is used;
            // empty or all-whitespace input gives 0.
            if (!Character.isWhitespace(charSequence.charAt(i)) && (i == 0 || Character.isWhitespace(charSequence.charAt(i - 1))))
            ++numberOfWords;
        }
        return numberOfWords;
    }

    /**
     * Sums the counts verse by verse, which gives the same total as counting the verses joined by
     * whitespace.
     */
    public static final String readingTime(Chapter chapter) {
        int totalWordCount = 0;
        for (Verse verse : chapter.getVerses()) {
            totalWordCount += countWords(verse.getContent());
        }
        return readingTime(totalWordCount);
    }

    public static final String readingTime(CharSequence charSequence) {
        return readingTime(countWords(charSequence));
    }

    /**
     * Example: 450 words give 450 / 200 * 60 = 135 seconds, so 2 minutes and 15 seconds, formatted
     * as "02:15"; from 100 minutes up, the minutes field simply grows past two digits.
     */
    public static final String readingTime(int totalWordCount) {
        // reading pace of 200 words per minute
        float seconds = totalWordCount / 200f * 60f;
        int minutes = (int) (seconds / 60f);
        int secondsRemaining = (int) (seconds % 60f);

        return String.format(LOCALE_RO, "%02d:%02d", minutes, secondsRemaining);
    }

    /**
     * Drops everything from '<' through the next '>', so "a<b>c" gives "ac"; a '<' with no closing
     * '>' drops the rest of the text, and a '>' outside a tag is kept. The builder is created only
     * at the first '<', copying the text before it, so text with no tag is returned as the same
     * object.
     */
    public static CharSequence removeHTMLTags(CharSequence charSequence) {
        int length = charSequence.length();
        StringBuilder builder = null;
        boolean tag = false;
        for(int i = 0; i < length; ++i) {
            char c = charSequence.charAt(i);
            if (c == '<') {
                if (builder == null) {
                    builder = new StringBuilder();
                    if (i > 0) {
                        builder.append(charSequence.subSequence(0, i));
                    }
                }
                tag = true;
            } else if (!tag) { // not inside a tag
                if (builder != null) {
                    builder.append(c);
                }
            }
            // Checked after the append step, so the closing '>' itself is skipped because tag is
            // still true when it is reached.
            if (c == '>') {
                tag = false;
            }
        }
        if (builder != null) {
            return builder;
        }
        return charSequence;
    }

    /**
     * Removes the ellipsis character and both guillemets, so "«Da…»" gives "Da"; like
     * removeHTMLTags it copies lazily and returns the input unchanged when none of these occur.
     */
    public static CharSequence prepareTextForSpeech(CharSequence charSequence) {
        int length = charSequence.length();
        StringBuilder builder = null;
        for(int i = 0; i < length; ++i) {
            char c = charSequence.charAt(i);
            if (c == '…' || c == '«' || c == '»') {
                if (builder == null) {
                    builder = new StringBuilder();
                    builder.append(charSequence, 0, i);
                }
            } else if (builder != null) {
                builder.append(c);
            }
        }
        if (builder != null) {
            return builder;
        }
        return charSequence;
    }

    public static void __main(String[] args) {
        System.out.println("");
        String verse = "";
        List<String> words = splitTextBySpaces(verse);
        System.out.println(words);
        CharSequence joined = joinWordsWith(words, "_");
        System.out.println(joined);
    }

    /**
     * Only the plain space character separates words, and runs of spaces produce no empty strings:
     * "a  b " gives [a, b].
     */
    public static List<String> splitTextBySpaces(String text) {
        List<String> out = new ArrayList<>();
        int start = 0;
        int length = text.length();
        for(int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                if (start < i) {
                    out.add(text.substring(start, i));
                }

                start = i + 1;
            }
        }
        if (start < length) { // last word
            out.add(text.substring(start, length));
        }
        return out;
    }

    /**
     * Any non-alphabetic character separates words, including digits, hyphens and punctuation, so
     * "VIII-a, 3" gives [VIII, a].
     */
    public static List<String> splitText(String text) {
        List<String> out = new ArrayList<>();
        int start = 0;
        int length = text.length();
        for(int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (!Character.isAlphabetic(c)) {
                if (start < i) {
                    out.add(text.substring(start, i));
                }

                start = i + 1;
            }
        }
        if (start < length) { // last word
            out.add(text.substring(start, length));
        }
        return out;
    }

    /**
     * A single word is returned as it is; an empty list gives an empty builder. Example: [a, b, c]
     * with "_" gives "a_b_c".
     */
    public static CharSequence joinWordsWith(List<String> words, String separator) {
        if (words.size() == 1) {
            return words.get(0);
        }
        StringBuilder builder = new StringBuilder();
        for(int i = 0, len = words.size(); i < len; ++i) {
            builder.append(words.get(i));
            if (i + 1 < words.size()) {
                builder.append(separator);
            }
        }
        return builder;
    }

    /**
     * Romanian duration phrase: 125 gives "două minute, 5 secunde", 61 gives "un minut, o
     * secundă", and 0 gives an empty builder; 1 and 2 use the spelled forms, other counts use
     * digits.
     */
    public static CharSequence timeToRelativeTime(int seconds) {
        int minutes = seconds / 60;
        int seconds2Show = seconds % 60;
        StringBuilder builder = new StringBuilder();
        if (minutes > 0) {
            if (minutes == 1) {
                builder.append("un minut");
            } else if (minutes == 2) {
                builder.append("două minute");
            } else {
                builder.append(minutes);
                builder.append(" minute");
            }
        }
        if (seconds2Show > 0) {
            if (minutes > 0) {
                builder.append(", ");
            }
            if (seconds2Show == 1) {
                builder.append("o secundă");
            } else if (seconds2Show == 2) {
                builder.append("două secunde");
            } else {
                builder.append(seconds2Show);
                builder.append(" secunde");
            }
        }
        return builder;
    }

    /**
     * Text no longer than maxLength comes back as the only piece, as the same object; otherwise
     * each piece is a CharSequenceWrapper view on the input rather than a copy.
     */
    public static List<CharSequence> splitTextBySentence(CharSequence charSequence, int maxLength) {
        List<CharSequence> pieces = new ArrayList<>();
        if (charSequence.length() <= maxLength) { // quick exit
            pieces.add(charSequence);
            return pieces;
        }
        int start = 0;
        int length = charSequence.length();
        int lastPosition = 0;
        int i = 0;
        while(i < length) {
            // Example with maxLength 5 on "ab, cd. efgh": the comma sets lastPosition to 3, and at
            // i = 5 the piece "ab," is cut; the period sets it to 7, and at i = 8 the piece " cd."
            // is cut; the tail " efgh" is added after the loop. Cut points fall just after the
            // punctuation, so later pieces keep their leading space.
            char c = charSequence.charAt(i);

            if (c == '.' || c == ',' || c == '?' || c == '!' || c == ';' || c == '\n') {
                lastPosition = i + 1;
            }
            // try to break on lastPosition
            if (i >= start + maxLength && lastPosition > start) {
                // Cuts at the last punctuation seen, so a chunk can be shorter or longer than the
                // limit. With none seen since the last cut, the chunk grows until one is.
                pieces.add(new CharSequenceWrapper(charSequence, start, lastPosition));
                start = lastPosition;
            }

            i++;
        }
        // At this point i equals length, so this adds the remaining text whenever the last cut did
        // not end at the very end.
        if (i > start) {
            pieces.add(new CharSequenceWrapper(charSequence, start, length));
        }
        return pieces;
    }

    public static void mai__n(String[] args) {
        CharSequence charSequence = prepareTextForSpeech("Queue mode…" +
                " where");
        System.out.println(charSequence);
    }

    /**
     * A view over a range of another sequence: it holds the original plus start and end offsets
     * and reads characters through it, so it reflects later changes to a mutable original.
     */
    private static class CharSequenceWrapper implements CharSequence {
        private CharSequence wrapped;
        private int start;
        private int end;

        public CharSequenceWrapper(CharSequence wrapped, int start, int end) {
            this.wrapped = wrapped;
            this.start = start;
            this.end = end;
        }

        @Override
        public int length() {
            return end - start;
        }

        @Override
        public char charAt(int index) {
            // Offsets the index by start; the range check is left to the wrapped sequence.
            return wrapped.charAt(start + index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException("subSequence");
        }

        @Override
        public String toString() {
            // Copies the range into a String only when a string is asked for.
            return wrapped.subSequence(start, end).toString();
        }
    }

    /**
     * Only the first whole-word numeral found is considered: if it is missing from the map, the
     * text is returned unchanged even when a later numeral is in the map. The whole match,
     * including an "-a" suffix, is replaced by the ordinal for group 2.
     */
    public static CharSequence replaceRomanNumberToReadableFormat(CharSequence charSequence) {
        Matcher matcher = romanNumberPattern.matcher(charSequence);
        // A numeral that the map does not spell out is left as it is.
        if (matcher.find() && romanNumbersToText.containsKey(matcher.group(2))) {
            String group = matcher.group(2);
            System.out.println(group);
            System.out.println(romanNumbersToText.get(group));
            StringBuilder builder = new StringBuilder(charSequence);
            builder.replace(matcher.start(), matcher.end(), romanNumbersToText.get(group));
            return builder;
        }
        return charSequence;
    }

    private static final Pattern romanNumberPattern = Pattern.compile("\\b(([VIX]+)(-a)?)\\b"); // a whole word only; group 1 is the whole match, e.g. "XVIII-a"; group 2 the numeral
    static Map<String, String> romanNumbersToText = new HashMap<>();
    static {
        romanNumbersToText.put("I", "întâi");
        romanNumbersToText.put("II", "doua");
        romanNumbersToText.put("III", "treia");
        romanNumbersToText.put("IV", "patra");
        romanNumbersToText.put("V", "cincea");
        romanNumbersToText.put("VI", "șasea");
        romanNumbersToText.put("VII", "șaptea");
        romanNumbersToText.put("VIII", "opta");
        romanNumbersToText.put("IX", "noua");
        romanNumbersToText.put("X", "zecea");
        romanNumbersToText.put("XI", "unsprezecea");
        romanNumbersToText.put("XII", "doisprezecea");
        romanNumbersToText.put("XIII", "treisprezecea");
        romanNumbersToText.put("XIV", "patrusprezecea");
        romanNumbersToText.put("XV", "cincisprezecea");
        romanNumbersToText.put("XVI", "șaisprezecea");
        romanNumbersToText.put("XVII", "șaptisprezecea");
        romanNumbersToText.put("XVIII", "optsprezecea");
        romanNumbersToText.put("XIX", "nouăsprezecea");
        romanNumbersToText.put("XX", "douăzecea");
        romanNumbersToText.put("XXI", "douăzeci și una");
        romanNumbersToText.put("XXII", "douăzeci și două");
        romanNumbersToText.put("XXIII", "douăzeci și trei");
        romanNumbersToText.put("XXIV", "douăzeci și patru");
        romanNumbersToText.put("XXV", "douăzeci și cinci");
        romanNumbersToText.put("XXVI", "douăzeci și șase");
        romanNumbersToText.put("XXVII", "douăzeci și șapte");
        romanNumbersToText.put("XXVIII", "douăzeci și opt");
        romanNumbersToText.put("XXIX", "douăzeci și nouă");
        romanNumbersToText.put("XXX", "treizeci");
        romanNumbersToText.put("XXXI", "treizeci și una");
        romanNumbersToText.put("XXXII", "treizeci și două");
        romanNumbersToText.put("XXXIII", "treizeci și trei");
    }

    public static void main(String[] args) {
        // "VIII-a" matches with group 2 "VIII", so the whole "VIII-a" is replaced and the result
        // reads "Duminica opta după Pogorârea Sfântului Duh".
        CharSequence charSequence = replaceRomanNumberToReadableFormat("Duminica VIII-a după Pogorârea Sfântului Duh");
        System.out.println("charSequence = " + charSequence);
    }
}
