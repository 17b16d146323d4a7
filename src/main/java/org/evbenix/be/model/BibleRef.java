/*
 * Parses textual Bible references with one shared pattern and resolves them against the Realm copy
 * of the Bible. It also holds a reference as four fields that toString turns back into text.
 * chapterForRef and findReference each open and close their own Realm, match the book by its short
 * ref ignoring case, and then find the chapter and verse by number. findReference reports the
 * deepest level the text names, or a localized message naming the first level that was not found.
 */
package org.evbenix.be.model;

import android.content.Context;

import io.realm.Case;
import io.realm.Realm;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evbenix.be.R;

/**
 * A reference to a chapter or a range of its verses, e.g. "Mt 1, 2-3". It travels as an intent
 * extra, so it is Serializable.
 */
public class BibleRef implements Serializable {
    /**
     * Book, then optional chapter, then optional ", verse" or ", start-end"; spaces are optional,
     * so "Fc1" reads as Fc 1.
     */
    private static final Pattern REF = Pattern.compile(
            "\\s*(\\d*\\p{L}+)\\s*(?:(\\d+)\\s*(?:,\\s*(\\d+)(?:\\s*-\\s*\\d+)?)?)?\\s*");

    /**
     * The short book ref that toString prints, such as "Mt".
     */
    private String book;
    private int chapter;
    /**
     * 0 means no verse, so toString prints only the book and chapter; verseEnd counts only when it
     * is larger than verseStart.
     */
    private int verseStart;
    private int verseEnd;

    public BibleRef() {
    }

    public BibleRef(String book, int chapter, int verseStart, int verseEnd) {
        this.book = book;
        this.chapter = chapter;
        this.verseStart = verseStart;
        this.verseEnd = verseEnd;
    }

    /**
     * What findReference found: payload is the Book, Chapter or Verse; when it is null, message
     * says why.
     */
    public static class Result {
        /**
         * Set only on failure, so a Result that found something has a null message.
         */
        public String message;
        /**
         * Which type it holds depends on how far the reference goes, so callers tell the cases
         * apart by type.
         */
        public Object payload;
    }

    public String getBook() {
        return book;
    }

    public void setBook(String book) {
        this.book = book;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getVerseStart() {
        return verseStart;
    }

    public void setVerseStart(int verseStart) {
        this.verseStart = verseStart;
    }

    public int getVerseEnd() {
        return verseEnd;
    }

    /**
     * The chapter that ref names ("Ps 1", "Mt 1, 3", "Mt 1, 2-3", "Fc1", or "Mt" for its first
     * chapter), or null when there is none.
     */
    public static Chapter chapterForRef(String ref) {
        // matches needs the whole string to fit, so trailing text such as "Mt 1 x" fails.
        Matcher matcher = REF.matcher(ref);
        if (!matcher.matches()) {
            return null;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            Book book = findBook(realm, matcher.group(1));
            // A book alone names its first chapter.
            int number = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2));
            return book == null ? null : findChapter(book, number);
        }
    }

    /**
     * Resolves the reference level by level. For example, "mt 1, 40" finds book Mt, ignoring case,
     * and then chapter 1; if that chapter has no verse 40, the result carries reference_no_verse
     * with "Mt 1" and 40.
     */
    public static Result findReference(String reference, Context context) {
        Result result = new Result();
        Matcher matcher = REF.matcher(reference);
        if (!matcher.matches()) {
            result.message = context.getString(R.string.reference_not_found);
            return result;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            Book book = findBook(realm, matcher.group(1));
            if (book == null) {
                result.message = context.getString(R.string.reference_unknown_book, matcher.group(1));
                return result;
            }
            // With no chapter number, the whole book is the answer.
            if (matcher.group(2) == null) {
                result.payload = book;
                return result;
            }
            // Group 2 holds digits only, so parseInt fails only on a number too large for int.
            int chapterNumber = Integer.parseInt(matcher.group(2));
            Chapter chapter = findChapter(book, chapterNumber);
            if (chapter == null) {
                result.message = context.getString(R.string.reference_no_chapter, book.getRef(), chapterNumber);
                return result;
            }
            if (matcher.group(3) == null) {
                result.payload = chapter;
                return result;
            }
            int verseNumber = Integer.parseInt(matcher.group(3));
            // Searches only this chapter's verse list, so the same verse number in another chapter
            // never matches.
            Verse verse = chapter.getVerses().where().equalTo("number", verseNumber).findFirst();
            if (verse == null) {
                result.message = context.getString(R.string.reference_no_verse, chapter.asRef(), verseNumber);
            } else {
                result.payload = verse;
            }
        }
        return result;
    }

    /**
     * Case-insensitive, so "mt" and "MT" both find the book with ref "Mt"; if refs repeat, the
     * first match wins.
     */
    private static Book findBook(Realm realm, String ref) {
        return realm.where(Book.class).equalTo("ref", ref, Case.INSENSITIVE).findFirst();
    }

    /**
     * Matches the chapter's number within the book, not its global id.
     */
    private static Chapter findChapter(Book book, int number) {
        return book.getChapters().where().equalTo("number", number).findFirst();
    }

    /**
     * "Mt 1", "Mt 1, 3" or "Mt 1, 2-3": the form chapterForRef reads back.
     */
    @Override
    public String toString() {
        // The book and chapter always print. For example, book "Mt", chapter 1, verseStart 2 and
        // verseEnd 3 give "Mt 1, 2-3", while verseEnd 2 or 0 gives "Mt 1, 2".
        StringBuilder builder = new StringBuilder().append(book).append(' ').append(chapter);
        if (verseStart > 0) {
            builder.append(", ").append(verseStart);
            if (verseEnd > verseStart) {
                builder.append('-').append(verseEnd);
            }
        }
        return builder.toString();
    }
}
