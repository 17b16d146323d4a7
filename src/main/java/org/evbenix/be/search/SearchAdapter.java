/*
 * Runs Lucene queries over a verse index and feeds the hits to a RecyclerView, one row per verse
 * looked up in Realm. The constructor reuses or opens a searcher shared across adapters and builds
 * a query parser. search() stores the top hits, an optional FilterType copies matching hits into a
 * separate list, and the Sort choice reorders whichever list is shown. getItemCount and
 * onBindViewHolder read the filtered list when a filter is set and the raw hits otherwise, bounded
 * by getMaxResults. Chart data and the book map sit behind soft references and are rebuilt on
 * demand; close() releases Realm.
 */
package org.evbenix.be.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixTermsEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearchUtils;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.evbenix.be.R;
import org.evbenix.be.SettingsActivity;
import org.evbenix.be.model.Book;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Verse;
import org.evbenix.be.utils.WordUtils;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ResultHolder>
{
    /**
     * Each constant is one shared instance, so its nt flag and ref set persist across every
     * adapter and call until changed; callers set them on the constant, then pass it to
     * applyFilter.
     */
    public enum FilterType {
        BooksInTestament, ChapterInBook, OtherBooks;
        /**
         * Read only by BooksInTestament: true keeps New Testament hits, false keeps the rest.
         */
        boolean nt;
        /**
         * Created lazily by the add and set methods below.
         */
        private Set<String> refs;

        /**
         * Adds to the current refs without clearing them.
         */
        public void addBookRef(String ref) {
            if (refs == null)
                refs = new HashSet<>();
            refs.add(ref);
        }

        /**
         * Replaces the current refs with the given collection, reusing the set when one exists.
         */
        public void addBookRefs(Collection<String> refs) {
            if (this.refs == null)
                this.refs = new HashSet<>();
            else
                this.refs.clear();
            this.refs.addAll(refs);
        }

        /**
         * Leaves exactly one ref: clears any existing set, then adds this one.
         */
        public void setBookRef(String ref) {
            if (refs != null)
                refs.clear();
            addBookRef(ref);
        }

        /**
         * ChapterInBook and OtherBooks keep a hit only when its stored book ref is in this set.
         */
        public boolean hasBookRef(String ref) {
            //noinspection SuspiciousMethodCalls
            return refs.contains(ref);
        }
    }

    /**
     * An index term with the number of documents containing it, as collected by termsWithPrefix.
     */
    public static class IndexTerm {
        public String word;
        public int docFreq;

        public IndexTerm(String word, int docFreq) {
            this.word = word;
            this.docFreq = docFreq;
        }

        /**
         * Equality and the hash use only the word, so two entries for the same word with different
         * counts are equal and a set keeps just one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IndexTerm indexTerm = (IndexTerm) o;
            return Objects.equals(word, indexTerm.word);
        }

        @Override
        public int hashCode() {
            return word.hashCode();
        }

        @Nonnull
        @Override
        public String toString() {
            // E.g. word "love" in 12 documents renders as "love (12)".
            return word + " (" + docFreq + ')';
        }
    }

    /**
     * Row cap applied only when limiting is on; see getMaxResults.
     */
    private static final int MAX_RESULTS = 200;
    private BibleHighlighter bibleHighlighter;
    private Listener listener;
    private QueryParser queryParser;
    // Search results
    private TopDocs topDocs;
    /**
     * Shared by all adapters; the garbage collector may clear it under memory pressure, and the
     * next constructor then opens a new reader.
     */
    private static SoftReference<IndexSearcher> cachedSearcher;
    private IndexSearcher searcher;
    private Realm realm;
    /**
     * Book ref to Book, rebuilt from Realm by getBookMap whenever the soft reference has been
     * cleared.
     */
    private SoftReference<Map<String, Book>> booksMap = new SoftReference<>(null);
    /**
     * Merged index fields, fetched on the first prefix lookup and reused afterwards.
     */
    private Fields fields;
    private Sort sort = Sort.RELEVANCE;
    // These properties needed for the sorting of the search results
    private List<ScoreDoc> filteredDocs;
    /**
     * Ascending document number, which is index order.
     */
    private Comparator<ScoreDoc> docComparator = new Comparator<ScoreDoc>() {
        @Override
        public int compare(ScoreDoc d1, ScoreDoc d2) {
            return d1.doc - d2.doc;
        }

        @Override
        public String toString() {
            return "<doc>";
        }
    };

    /**
     * Descending score, so the best hit comes first; the arguments are swapped to get that order.
     */
    private Comparator<ScoreDoc> scoreComparator = new Comparator<ScoreDoc>() {
        @Override
        public int compare(ScoreDoc d1, ScoreDoc d2) {
            return Float.compare(d2.score, d1.score);
        }

        @Override
        public String toString() {
            return "<score>";
        }
    };
    // For chart
    private SoftReference<List<Result>> searchDistributionResults;
    /**
     * Refs of New Testament books, built once per adapter from the book map for the chart.
     */
    private HashSet<String> ntBooks;
    /**
     * Read once here; a later settings change affects only adapters created afterwards.
     */
    private final boolean limitResults;
    /**
     * Null means the raw hit list is shown; otherwise filteredDocs holds the rows.
     */
    private FilterType filter;


    /**
     * Any failure while building the parser, searcher or highlighter is printed and not rethrown.
     */
    public SearchAdapter(@Nonnull Listener listener, @Nonnull Context context) {
        limitResults = SettingsActivity.getPreferenceValue("search.limitResults", context);
        this.listener = listener;
        try {
            BibleAnalyzer analyzer = new BibleAnalyzer();
            analyzer.setWithSynonyms(false);
            analyzer.setDisableStopWords(true);

            // Query terms without an explicit field search the "text" field.
            queryParser = new QueryParser(Version.LUCENE_45, "text", analyzer);
            // Reuse the searcher from an earlier adapter while the soft reference still holds it.
            searcher = cachedSearcher != null ? cachedSearcher.get() : null;
            if (searcher == null) {
                FSDirectory dir = FSDirectory.open(BibleIndexerService.getIndexRootFile(context));
                searcher = new IndexSearcher(IndexReader.open(dir));
                cachedSearcher = new SoftReference<>(searcher);
            }
            // The highlighter is tied to this searcher; search() hands it each parsed query.
            bibleHighlighter = new BibleHighlighter(searcher);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                       Search
    //----------------------------------------------------------------------------------------------

    private void clearFilter() {
        filter = null;
        // Dropping the list too makes the next applyFilter allocate a fresh one.
        filteredDocs = null;
    }

    public void clear() {
        // Does nothing when there are no results, so no redraw is triggered.
        if (topDocs != null) {
            clearFilter();
            this.topDocs = null;
            notifyDataSetChanged();
        }
    }

    public void search(String query) throws ParseException {
        // Reset search distribution results
        searchDistributionResults = null;
        // The filter is dropped before parsing, so after a ParseException the previous hits stay
        // in place with no filter applied.
        clearFilter();
        Query q = queryParser.parse(query);
        try {
            // Fetches at most 30000 hits, best score first; totalHits still counts every match and
            // can exceed scoreDocs.length.
            topDocs = searcher.search(q, null, 30000);
            // Only index order needs re-sorting here, since hits already arrive in relevance
            // order.
            if (sort == Sort.INDEXORDER)
                Arrays.sort(topDocs.scoreDocs, docComparator);
            bibleHighlighter.setQuery(q);
            // The listener gets the full match count and the number of rows that will show, e.g.
            // 450 and 200 with limiting on.
            listener.onSearchFinished(topDocs.totalHits, getMaxResults(), query);
            notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                       Holder
    //----------------------------------------------------------------------------------------------

    public interface Listener {
        void onResultSelected(Verse verse);
        void onSearchFinished(int totalHits, int maxResults, String query);
    }

    public class ResultHolder extends RecyclerView.ViewHolder {
        public final TextView ref;
        public final TextView verse;

        /**
         * verse shows the highlighted text, ref the book, chapter and verse line.
         */
        ResultHolder(View view) {
            super(view);
            verse = view.findViewById(R.id.titleText);
            ref = view.findViewById(R.id.refText);
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                       Sort
    //----------------------------------------------------------------------------------------------

    public Sort getSort() {
        return sort;
    }

    public void setSort(Sort sort) {
        // An unchanged sort is ignored; otherwise the shown list is reordered and the view
        // refreshed.
        if (sort != this.sort) {
            applySort(sort);
            this.sort = sort;
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts filteredDocs when a filter is active, otherwise the raw hits in place. With limiting
     * on, sorting the raw hits changes which rows fall under the cap: with 450 hits, index order
     * shows the 200 lowest document numbers instead of the 200 best scores.
     */
    private void applySort(Sort sort) {
        Comparator<ScoreDoc> comparator = sort == Sort.INDEXORDER ? docComparator : scoreComparator;
        System.out.println(">>>>>>>>>> " + sort + " " + comparator);
        if (filteredDocs != null)
            Collections.sort(filteredDocs, comparator);
        else if (topDocs != null)
            Arrays.sort(topDocs.scoreDocs, comparator);
    }

    //----------------------------------------------------------------------------------------------
    //                                     Term Query
    //----------------------------------------------------------------------------------------------

    public void termsWithPrefix(String prefix, List<IndexTerm> words)
    {
        // Appends to the caller's list without clearing it; on an IOException the terms added so
        // far remain.
        try {
            // Spans all index segments; computed once, then cached in the field.
            if (fields == null)
                fields = MultiFields.getFields(searcher.getIndexReader());
            TermsEnum te = fields.terms("text").iterator(null);

            // Limits the sorted term enumeration to terms beginning with the prefix bytes.
            PrefixTermsEnum pte = new PrefixTermsEnum(te, new BytesRef(prefix));
            BytesRef term;

            for (int count = 0; (term = pte.next()) != null; ) {
                String text = term.utf8ToString();
                // Terms of three characters or fewer are skipped and not counted, e.g. prefix "lo"
                // yields "love" but not "lot".
                if (text.length() > 3) {
                    words.add(new IndexTerm(text, pte.docFreq()));
                    // count is tested before it increments, so the return comes right after the
                    // 32nd collected term.
                    if (count++ > 30)
                        return;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                      Filtering
    //----------------------------------------------------------------------------------------------

    private Map<String, Book> getBookMap() {
        Map<String, Book> bookMap = booksMap.get();
        // Rebuilds from every Book in Realm when the soft reference is empty, keeping Realm's
        // result order.
        if (bookMap == null) {
            bookMap = new LinkedHashMap<>();
            for (Book book : getRealm().where(Book.class).findAll())
                bookMap.put(book.getRef(), book);
            booksMap = new SoftReference<>(bookMap);
        }
        return bookMap;
    }

    public void applyFilter(@Nullable FilterType filter) {
        // Null removes the filter and re-sorts the raw hits, which setSort left untouched while a
        // filter was on.
        if (filter == null) {
            clearFilter();
            applySort(sort);
            notifyDataSetChanged();
            return;
        }
        // The existing list is cleared and reused rather than reallocated.
        List<ScoreDoc> filteredDocs = this.filteredDocs;
        if (filteredDocs == null)
            this.filteredDocs = filteredDocs = new ArrayList<>(50);
        else
            filteredDocs.clear();

        this.filter = filter;
        Map<String, Book> bookMap = getBookMap();
        // Scans only the rows that would show unfiltered, in their current order, so with limiting
        // on a filter never reaches hits past the first 200. Without a search the count is 0 and
        // the list stays empty.
        for (int i = 0, count = getMaxResults(); i < count; i++) {
            try {
                ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                // Each hit loads its stored document to read the book ref.
                Document doc = searcher.doc(scoreDoc.doc);
                String ref = doc.get("ref");
                switch (filter) {
                    case BooksInTestament:
                        Book book = bookMap.get(ref);
                        // Keeps the hit when its book's testament matches filter.nt.
                        if ((book.isNewTestament() && filter.nt) || (!book.isNewTestament() && !filter.nt))
                            filteredDocs.add(scoreDoc);
                        break;
                    case ChapterInBook:
                    // Both cases keep a hit whose book ref was registered on the constant.
                    case OtherBooks:
                        if (filter.hasBookRef(ref))
                            filteredDocs.add(scoreDoc);
                        break;
                }
            } catch (IOException ex) {
                // A failed document read skips that hit; filtering goes on with the rest.
                ex.printStackTrace();
            }
        }
        // Needed because the raw hits may still be in an older order if the sort changed while a
        // previous filter was active.
        applySort(sort);
        notifyDataSetChanged();
    }

    //----------------------------------------------------------------------------------------------
    //                                   Adapter Impl
    //----------------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        // Must match the list onBindViewHolder indexes into.
        return filter != null ? filteredDocs.size() : getMaxResults();
    }

    /**
     * Returns the cached list while the soft reference holds it; search() drops the cache. Filters
     * are ignored: the counts cover the same rows as the unfiltered display.
     */
    public List<Result> computeSearchDistribution() {
        SoftReference<List<Result>> searchDistributionResults = this.searchDistributionResults;
        List<Result> results = searchDistributionResults != null ? searchDistributionResults.get() : null;

        if (results != null)
            return results;

        // Insertion order keeps chapters in first-seen order.
        Map<String, Result> map = new LinkedHashMap<>(80);
        if (ntBooks == null) {
            ntBooks = new HashSet<>();
            for (Book book : getBookMap().values()) {
                if (book.isNewTestament())
                    ntBooks.add(book.getRef());
            }
        }
        for (int i = 0, count = getMaxResults(); i < count; i++) {
            try {
                ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                Document doc = searcher.doc(scoreDoc.doc);
                String ref = doc.get("ref");
                // One Result per book and chapter: the key joins ref and chapter number, e.g. ref
                // R, chapter 3 gives "R3", and three hits there leave count 3.
                int cno = Integer.parseInt(doc.get("cno"));
                String key = ref + cno;
                Result result = map.get(key);
                if (result == null) {
                    map.put(key, result = new Result());
                    result.book = ref;
                    result.count = 0;
                    result.chapter = cno;
                    result.nt = ntBooks.contains(ref);
                }
                result.count++;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        ArrayList<Result> resultsList = new ArrayList<>(map.values());
        // Most hits first; equal counts keep first-seen order because Collections.sort is stable.
        Collections.sort(resultsList, (o1, o2) -> o2.count - o1.count);
        this.searchDistributionResults = new SoftReference<>(resultsList);
        return resultsList;
    }

    /**
     * One chart entry: a book ref and chapter, its testament flag and the number of hits in it.
     */
    public static final class Result {
        public String book;
        public boolean nt;
        public int chapter;
        public int count;
    }

    @Override
    @Nonnull
    public ResultHolder onCreateViewHolder(@Nonnull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching; RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.search_result, parent, false);
        return new ResultHolder(view);
    }

    @Override
    public void onBindViewHolder(@Nonnull ResultHolder holder, int position) {
        try {
            // position indexes the same list that getItemCount sized.
            ScoreDoc scoreDoc = filter != null ? filteredDocs.get(position) : topDocs.scoreDocs[position];
            Document doc = searcher.doc(scoreDoc.doc);
            // The stored verse id links the hit back to its Realm Verse.
            int id = Integer.parseInt(doc.get("vid"));
            Verse verse = getRealm().where(Verse.class).equalTo("id", id).findFirst();
            Chapter chapter = verse.getChapter();
            Book book = chapter.getBook();
            // E.g. long ref L, chapter 3, verse 16 gives "L 3, 16".
            holder.ref.setText(String.format("%s %d, %d", book.getLongRef(), chapter.getNumber(), verse.getNumber()));
            // HTML tags are removed from the verse content before the highlighter marks query
            // terms.
            holder.verse.setText(bibleHighlighter.highlightTextAsSpannable(WordUtils.removeHTMLTags(verse.getContent())));
            // A recycled holder gets a fresh click handler on each bind, so a click reports the
            // verse it currently shows.
            if (listener != null)
                holder.itemView.setOnClickListener(v -> listener.onResultSelected(verse));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opened lazily, by the first bound row or the first book lookup (the chart or a filter may
     * come first), and released in close().
     */
    private Realm getRealm() {
        if (realm == null)
            realm = Realm.getDefaultInstance();
        return realm;
    }

    public void close() {
        // Closes only a Realm that getRealm actually opened; call once the adapter is no longer
        // used.
        if (realm != null)
            realm.close();
    }

    //----------------------------------------------------------------------------------------------
    //                                       Helper
    //----------------------------------------------------------------------------------------------

    private int getMaxResults() {
        // Without a search this is 0. Otherwise it is totalHits, capped at MAX_RESULTS when
        // limiting is on, e.g. 450 hits give 200 with the limit and 450 without. Without the
        // limit it is the number of hits fetched, which search caps at 30000.
        return limitResults ? Math.min(topDocs != null ? topDocs.totalHits : 0, MAX_RESULTS)
                : topDocs != null ? topDocs.scoreDocs.length : 0;
    }

    static {
        // Runs once when the class loads, before any adapter opens its searcher.
        SearchUtils.setDocCountPercent(99.0);
    }
}
