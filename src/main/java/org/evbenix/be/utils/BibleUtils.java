package org.evbenix.be.utils;

import android.content.Context;

import org.evbenix.be.R;
import org.evbenix.be.model.Book;

public final class BibleUtils {

    /**
     * Generate Bible book chapters title
     * @param book Bible book
     * @param androidContext Android context
     * @return Human readable book chapters title;
     */
    public static String bookChapterAsTitle(Book book, Context androidContext) {
        int chapters = book.getChapters().size();
        // Psalms always get the of_psalms wording, whatever the count, so the one, two and
        // under-20 forms never apply to that book.
        if (book.getRef().equals("Ps")) {
            return androidContext.getString(R.string.of_psalms, chapters);
        }
        if (chapters == 1) return androidContext.getString(R.string.one_chapter);
        if (chapters == 2) return androidContext.getString(R.string.two_chapters);
        // Zero and counts from 3 to 19 take chapters_under_20. Twenty and above fall through to
        // of_chapters.
        if (chapters < 20) return androidContext.getString(R.string.chapters_under_20, chapters);
        return androidContext.getString(R.string.of_chapters, chapters);
    }
}
