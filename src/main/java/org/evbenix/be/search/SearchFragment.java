/*
 * Shows full-text search results for verses in a list that switches to the search history whenever
 * the query box is empty, and completes the last typed word from index terms with their document
 * frequencies. A pie chart popup lets the user drill down from testaments to books to chapters,
 * and each step narrows the result list through a matching adapter filter. Queries arrive through
 * setQuery or a history pick, and the search adapter reports back through onSearchFinished, which
 * sets the result message and records history. Chart navigation state is shared through the level
 * field and the fields of the enum constants themselves. setSearchView must run before
 * onCreateView for autocompletion to be wired.
 */
package org.evbenix.be.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.TooltipCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Sort;
import org.evbenix.be.R;
import org.evbenix.be.SettingsActivity;
import org.evbenix.be.VerseActivity;
import org.evbenix.be.model.Book;
import org.evbenix.be.model.SearchHistory;
import org.evbenix.be.model.Verse;
import org.evbenix.be.utils.HistoryUtil;
import org.evbenix.be.utils.KeyboardUtils;
import org.evbenix.be.utils.WordUtils;

public class SearchFragment extends Fragment implements SearchAdapter.Listener, 
        SearchPieChartView.Listener, SearchHistoryAdapter.Listener {

    /**
     * Drill-down levels of the chart. The back and touch handlers move by ordinal, so Testaments,
     * BooksInTestament and ChaptersInBook must stay in this order, with OtherBooks after them. The
     * fields live on the shared enum constants, so each level keeps its info text, testament flag
     * and touched slice across popups until they are overwritten.
     */
    private enum GraphicLevel {
        Testaments, BooksInTestament, ChaptersInBook, OtherBooks;

        /**
         * Second line of the chart title, written by the slice builder for this level.
         */
        String info;
        /**
         * Testament of this level, set in onSliceTouched; read when building the filter text for
         * ChaptersInBook and OtherBooks.
         */
        boolean nt;
        /**
         * Slice whose touch opened this level; its label is a testament short name or a book ref,
         * and the slice builders filter on it.
         */
        SearchPieChartView.Slice slice;
    }

    /**
     * Read from the "search.keepHistory" preference in onAttach; onSearchFinished records queries
     * only when this is true.
     */
    public boolean searchHistoryEnabled;

    private RecyclerView searchList;
    private TextView infoText;
    private SearchView searchView;
    private ImageButton chartButton;
    private ImageButton helpButton;
    private ImageButton orderButton;
    private View searchToolbar;

    private EditText searchText;
    private List<SearchAdapter.IndexTerm> autocompleteTerms;
    private ArrayAdapter<SearchAdapter.IndexTerm> autocompletionAdapter;
    private SearchAdapter searchAdapter;
    private SearchHistoryAdapter searchHistoryAdapter;
    /**
     * Query given to setQuery before onAttach created the adapter; onCreateView runs it once the
     * views exist.
     */
    private String currentQuery;
    /**
     * Set by onSearchFinished and reused by updateBackButtonAndTitle as the first part of the
     * filtered-results message.
     */
    private String searchResultMessage;

    /**
     * Every new query through setQuery resets this to the top level.
     */
    private GraphicLevel level = GraphicLevel.Testaments;
    private SearchPieChartView pieChart;
    /**
     * Book refs folded into the Others slice by createSlicesForBooks; createSlicesForOtherBooks
     * keeps only results from these books.
     */
    private Set<String> otherBooks = new HashSet<>();//others at a level
    private ImageButton backButton;
    private TextView chartTitle;
    private HistoryUtil historyManager = new HistoryUtil();

    /**
     * Adapters are created here, before any view exists, so a setQuery after attach can search
     * right away. The observer scrolls the list to the top on each full data change.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.searchAdapter = new SearchAdapter(this, context);
        this.searchAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                searchList.scrollToPosition(0);
            }
        });

        searchHistoryEnabled = SettingsActivity.getPreferenceValue(
               "search.keepHistory",getContext());
        
        // If the configuration is set to disable history, we should create an empty adapter
        // so it won't show any items
        this.searchHistoryAdapter = searchHistoryEnabled ? new SearchHistoryAdapter(this) : new SearchHistoryAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment,container, false);

        this.searchList = view.findViewById(R.id.resultsList);
        this.infoText = view.findViewById(R.id.infoText);
        this.chartButton = view.findViewById(R.id.filterButton);
        this.helpButton = view.findViewById(R.id.helpButton);
        this.orderButton = view.findViewById(R.id.orderButton);
        this.searchToolbar = view.findViewById(R.id.searchToolbar);

        // View elevation exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            searchToolbar.setElevation(10f);

        TooltipCompat.setTooltipText(this.chartButton,getString(R.string.search_filter_button_tooltip));
        TooltipCompat.setTooltipText(this.orderButton,getString(R.string.search_order_button_tooltip));

        // Kept hidden until a query is invalid or finds nothing, see showMessageWithHits.
        this.helpButton.setVisibility(View.GONE);
        this.helpButton.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent helpIntent = new Intent(getContext(),SearchHelpActivity.class);
                startActivity(helpIntent);
            }
        });

        this.orderButton.setOnClickListener( _view -> changeResultsOrder());

        this.searchToolbar.setVisibility(View.GONE);//only show if I have results
        this.searchList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The history list shows first because the query box starts empty; the runnable in
        // setAutocompletion swaps adapters as the text changes.
        this.searchList.setAdapter(this.searchHistoryAdapter);
        this.searchHistoryAdapter.setRecyclerView(this.searchList,getContext());
        this.chartButton.setOnClickListener(_view -> showResultsGraphic());

        // Runs a query that setQuery stored while no adapter existed yet.
        if(this.currentQuery!=null&&!this.currentQuery.isEmpty()){
            executeQuery(this.currentQuery);
        }

        // Returns early when setSearchView was not called first, leaving the box without
        // autocompletion.
        setAutocompletion();
        return view;
    }

    /**
     * Toggles between relevance and index order, e.g. RELEVANCE becomes INDEXORDER and the
     * snackbar shows the "by verse" text; the list then scrolls back to the first result.
     */
    private void changeResultsOrder() {
        Sort newSort = this.searchAdapter.getSort()==Sort.RELEVANCE?Sort.INDEXORDER:Sort.RELEVANCE;
        this.searchAdapter.setSort(newSort);
        Context context = getContext();
        int resourceId = newSort==Sort.RELEVANCE?R.string.search_order_by_relevance:
                R.string.search_order_by_verse;
        String message = context.getString(resourceId);
        Snackbar.make(getView(),message,Snackbar.LENGTH_SHORT).show();
        this.searchList.scrollToPosition(0);
    }

    private void setAutocompletion() {
        if(searchView==null)
            return;
        SearchView.SearchAutoComplete searchAutoComplete = this.searchView.findViewById(R.id.search_src_text);
        this.searchText = searchAutoComplete;
        this.searchText.setHint(R.string.tooltip_bible_search);
        this.autocompleteTerms = new ArrayList<>();
        // Shows the history when the query is empty, the search results otherwise
        Runnable r = () -> {
            boolean emptyQuery = this.searchText.getText().length() == 0;
            RecyclerView.Adapter adapterToShow = emptyQuery?this.searchHistoryAdapter:
                    this.searchAdapter;
            if(this.searchList.getAdapter()!= adapterToShow) {
                this.searchList.setAdapter(adapterToShow);
            }

            if(emptyQuery) {
                this.searchAdapter.clear();
                this.searchToolbar.setVisibility(View.GONE);
            }
        };

        // Filtering runs off the UI thread, so the runnable that touches views is posted to the
        // main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        // Built over an empty list; the overrides read objects from the last filter pass, or
        // autocompleteTerms before any pass or when the last pass had no values.
        this.autocompletionAdapter = new ArrayAdapter<SearchAdapter.IndexTerm>(getActivity(),
                R.layout.autocompletion_item,R.id.autocompleteText,Collections.emptyList()) {
            private List<SearchAdapter.IndexTerm> objects;

            @Override
            @Nullable
            public SearchAdapter.IndexTerm getItem(int position) {
                return this.objects==null?autocompleteTerms.get(position):this.objects.get(position);
            }

            @Override
            public @NonNull View getView(int position, @Nullable View convertView, 
                    @NonNull ViewGroup parent) {
                SearchAdapter.IndexTerm item = getItem(position);
                // super.getView inflates the autocompletion_item row; its two text views then get
                // the word and its document frequency.
                View result = super.getView(position,convertView,parent);

                TextView autocompleteText = result.findViewById(R.id.autocompleteText);
                autocompleteText.setText(item.word);
                TextView otherText = result.findViewById(R.id.otherText);
                otherText.setText(Integer.toString(item.docFreq));

                return result;
            }

            @Override
            public int getCount() {
                return this.objects == null?autocompleteTerms.size():this.objects.size();
            }

            @Override
            public int getPosition(@Nullable SearchAdapter.IndexTerm item) {
                return this.objects==null?autocompleteTerms.indexOf(item):this.objects.indexOf(item);
            }

            @Override
            @NonNull
            public Filter getFilter() {
                // A new filter is returned on each call, and each pass builds its own result
                // lists.
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        // Only constraints of three or more characters are looked up; shorter ones
                        // leave count at 0 and values null, so publishResults falls back to
                        // autocompleteTerms.
                        if (constraint != null&&constraint.length()>2) {
                            String query = constraint.toString().toLowerCase();
                            List<String> words = WordUtils.splitText(query);
                            // Only the last word is completed, with non-word characters stripped,
                            // e.g. a last word of "+hop" becomes the prefix "hop".
                            String lastWord = words.get(words.size()-1).replaceAll("[^\\w]","");
                            // A list of this worker's own, since the UI thread reads autocompleteTerms.
                            List<SearchAdapter.IndexTerm> terms = new ArrayList<>();
                            searchAdapter.termsWithPrefix(lastWord, terms);
                            List<SearchAdapter.IndexTerm> filtered = new ArrayList<>();
                            // The startsWith test keeps only terms whose word begins with the
                            // prefix, whatever termsWithPrefix added.
                            for(SearchAdapter.IndexTerm term:terms)
                                if(term.word.startsWith(lastWord))
                                    filtered.add(term);

                            results.count = filtered.size();
                            results.values = filtered;
                        }
                        
                        // Posted on every pass, short constraints included, so the history/results
                        // switch follows each edit.
                        handler.post(r);

                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // May become null when the pass had no lookup, which sends the getters
                        // back to autocompleteTerms.
                        objects = (List<SearchAdapter.IndexTerm>) results.values;
                        if (results.count > 0)
                            notifyDataSetChanged();
                        else
                            notifyDataSetInvalidated();
                    }
                };
            }
        };
        
        searchAutoComplete.setAdapter(this.autocompletionAdapter);
        // Replaces the last space-separated word with the picked term, keeping the earlier words
        // and a leading non-letter. Example: text "faith +hop" and pick "hope" give "faith " + "+"
        // + "hope" = "faith +hope". With one word, the whole text is that word.
        searchAutoComplete.setOnItemClickListener((parent, v, position, id) -> {
            String term = ((SearchAdapter.IndexTerm) parent.getItemAtPosition(position)).word;
            String currentText = this.searchText.getText().toString();
            List<String> words = WordUtils.splitTextBySpaces(currentText);
            StringBuilder sb = new StringBuilder();

            int size = words.size();
            if(size>1){
                for(int i=0;i<size-1;i++){
                    sb.append(words.get(i)).append(' ');
                }
                currentText = words.get(size-1);
            }

            char firstLetter = currentText.charAt(0);
            if(!Character.isAlphabetic(firstLetter))
                sb.append(firstLetter);

            sb.append(term);

            this.searchText.setText(sb);
            // Puts the cursor after the inserted term so typing continues at the end.
            this.searchText.setSelection(this.searchText.length());
        });
    }

    /**
     * Opens the chart at the current level. createPieSlices(false) only computes slices, so the
     * result list keeps whatever filter it already has.
     */
    private void showResultsGraphic() {
        List<SearchPieChartView.Slice> slices = createPieSlices(false);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View chartsPopup = layoutInflater.inflate(R.layout.search_results_graphic,null);

        this.chartTitle = chartsPopup.findViewById(R.id.titleText);
        this.backButton = chartsPopup.findViewById(R.id.backButton);
        // updateBackButtonAndTitle shows it again for any level above Testaments.
        this.backButton.setVisibility(View.GONE);
        this.backButton.setOnClickListener(_view -> {
            // OtherBooks returns to BooksInTestament, since ordinal minus one would land on
            // ChaptersInBook; other levels step back one ordinal. Rebuilding with true reapplies
            // the filter of the level reached.
            if(this.level == GraphicLevel.OtherBooks) {
                this.level = GraphicLevel.BooksInTestament;
            }else{
                this.level = GraphicLevel.values()[this.level.ordinal()-1];
            }

            this.pieChart.setSlices(createPieSlices(true));
            updateBackButtonAndTitle();
        });

        this.pieChart = chartsPopup.findViewById(R.id.pie);
        this.pieChart.setListener(this);
        this.pieChart.setSlices(slices);

        updateBackButtonAndTitle();

        // Sized to its content and shown centered; focusable and outside-touchable so it takes
        // input and reacts to touches around it.
        PopupWindow popup = new PopupWindow(chartsPopup,0,0,true);
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            popup.setElevation(20f);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.showAtLocation(chartsPopup, Gravity.CENTER,0,0);
    }

    @NonNull
    private List<SearchPieChartView.Slice> createPieSlices(boolean updateResults) {
        if(this.level==GraphicLevel.BooksInTestament){
            return createSlicesForBooks(updateResults);
        } else if(this.level==GraphicLevel.ChaptersInBook){
            return createSlicesForChapters(updateResults);
        } else if(this.level==GraphicLevel.OtherBooks){
            return createSlicesForOtherBooks(updateResults);
        }//else --> Testaments level

        List<SearchAdapter.Result> distribution = this.searchAdapter.computeSearchDistribution();
        Set<String> books = new HashSet<>();
        int otFreq = 0,ntFreq = 0;
        // Counts distribution entries, not their count field; e.g. three NT entries and one OT
        // entry give slices NT 3 and OT 1.
        for(int i=0,size=distribution.size();i<size;i++){
            SearchAdapter.Result result = distribution.get(i);
            if(result.nt)
                ntFreq++;
            else
                otFreq++;
            books.add(result.book);
        }

        List<SearchPieChartView.Slice> slices = new ArrayList<>(2);
        // Zero-valued testaments get no slice, so a query hitting only one testament shows a
        // single slice.
        if(ntFreq>0){
            slices.add(new SearchPieChartView.Slice(getString(R.string.NT_short),ntFreq));
        }
        if(otFreq>0)
            slices.add(new SearchPieChartView.Slice(getString(R.string.OT_short),otFreq));

        // Info counts distinct books across both testaments.
        this.level.info = getResources().getQuantityString(R.plurals.books,books.size(),books.size());

        // A null filter removes any narrowing, so the whole result set shows again.
        if(updateResults)
            this.searchAdapter.applyFilter(null);
        return slices;
    }

    /**
     * Groups the entries of the book whose ref is the touched slice label by chapter, summing
     * their counts. Example: two entries for chapter 3 with counts 2 and 1 give slice "3" with
     * value 3 and add 3 to versesCount.
     */
    private List<SearchPieChartView.Slice> createSlicesForChapters(boolean updateResults){
        List<SearchAdapter.Result> distribution = this.searchAdapter.computeSearchDistribution();
        Map<Integer,SearchPieChartView.Slice> slicesMap = new HashMap<>();
        int versesCount = 0;
        for(int i=0,size=distribution.size();i<size;i++){
            SearchAdapter.Result chapterInfo = distribution.get(i);
            if(!this.level.slice.label.equals(chapterInfo.book))
                continue;
            SearchPieChartView.Slice chapterSlice = slicesMap.get(chapterInfo.chapter);
            if(chapterSlice==null){
                chapterSlice = new SearchPieChartView.Slice(Integer.toString(chapterInfo.chapter));
                slicesMap.put(chapterInfo.chapter,chapterSlice);
            }

            chapterSlice.value+=chapterInfo.count;
            versesCount+=chapterInfo.count;
        }

        List<SearchPieChartView.Slice> slices = new ArrayList<>(slicesMap.values());
        // Order comes from the Slice ordering used by Collections.sort.
        Collections.sort(slices);

        this.level.info = getResources().getQuantityString(R.plurals.chapters,slices.size(),slices.size())+", "+
                getResources().getQuantityString(R.plurals.verses,versesCount,versesCount);

        // The filter is a shared enum constant; its book ref is set before it is applied.
        SearchAdapter.FilterType filterType = SearchAdapter.FilterType.ChapterInBook;
        filterType.setBookRef(this.level.slice.label);
        if(updateResults)
            this.searchAdapter.applyFilter(filterType);

        return slices;
    }

    /**
     * Same grouping as the book level but restricted to books in otherBooks; each slice sums the
     * counts of its entries, while chaptersCount counts the entries themselves.
     */
    private List<SearchPieChartView.Slice> createSlicesForOtherBooks(boolean updateResults){
        List<SearchAdapter.Result> distribution = this.searchAdapter.computeSearchDistribution();
        Map<String,SearchPieChartView.Slice> slicesMap = new HashMap<>();
        int chaptersCount = 0;
        for(int i=0,size=distribution.size();i<size;i++){
            SearchAdapter.Result bookInfo = distribution.get(i);
            if(!this.otherBooks.contains(bookInfo.book))
                continue;
            SearchPieChartView.Slice bookSlice = slicesMap.get(bookInfo.book);
            if(bookSlice==null){
                bookSlice = new SearchPieChartView.Slice(bookInfo.book);
                slicesMap.put(bookInfo.book,bookSlice);
            }

            bookSlice.value+=bookInfo.count;
            chaptersCount++;
        }

        List<SearchPieChartView.Slice> slices = new ArrayList<>(slicesMap.values());
        Collections.sort(slices);

        this.level.info = getResources().getQuantityString(R.plurals.books,slices.size(),slices.size())+", "+
                getResources().getQuantityString(R.plurals.chapters,chaptersCount,chaptersCount);

        SearchAdapter.FilterType filterType = SearchAdapter.FilterType.OtherBooks;
        filterType.addBookRefs(this.otherBooks);
        if(updateResults)
            this.searchAdapter.applyFilter(filterType);

        return slices;
    }

    /**
     * Builds one slice per book of the touched testament, valued by the number of its distribution
     * entries, and groups the smaller books into Others.
     */
    private List<SearchPieChartView.Slice> createSlicesForBooks(boolean updateResults){
        List<SearchAdapter.Result> distribution = this.searchAdapter.computeSearchDistribution();
        Map<String,SearchPieChartView.Slice> slicesMap = new HashMap<>();
        // true when the OT slice was touched. The test below skips the other testament's results,
        // so only the touched testament stays.
        boolean ot = this.level.slice.label.equals(getString(R.string.OT_short));

        int chaptersCount = 0;
        for(int i=0,size=distribution.size();i<size;i++){
            SearchAdapter.Result bookInfo = distribution.get(i);
            if(ot&&bookInfo.nt||!ot&&!bookInfo.nt)
                continue;
            SearchPieChartView.Slice bookSlice = slicesMap.get(bookInfo.book);
            if(bookSlice==null){
                bookSlice = new SearchPieChartView.Slice(bookInfo.book);
                slicesMap.put(bookInfo.book,bookSlice);
            }
            chaptersCount++;
            bookSlice.value++;
        }

        List<SearchPieChartView.Slice> slices = new ArrayList<>(distribution.size());
        List<SearchPieChartView.Slice> bookSlices = new ArrayList<>(slicesMap.values());
        Collections.sort(bookSlices);

        // Rebuilt each time this level is built, including when going back from OtherBooks, so it
        // matches the Others slice on screen.
        this.otherBooks.clear();
        SearchPieChartView.Slice others = null;
        for(int i=0,len=bookSlices.size();i<len;i++){
            SearchPieChartView.Slice bookSlice = bookSlices.get(i);
            // The first six sorted book slices stay separate; from the seventh on, books fold into
            // one Others slice, added once at position seven, and their refs go into otherBooks.
            // Example: 9 books give 6 single slices plus Others holding 3.
            if(slices.size() > 5){//let's group...
                if(others==null){
                    others = new SearchPieChartView.Slice(getString(R.string.others));
                    others.other = true;
                    slices.add(others);
                }
                this.otherBooks.add(bookSlice.label);
                others.value+=bookSlice.value;
            }else{
                slices.add(bookSlice);
            }
        }

        // Counts books before grouping, so Others does not reduce the number shown.
        this.level.info = (bookSlices.size()==1?getString(R.string.one_book):getString(R.string.books,bookSlices.size()))+", "+
                getString(R.string.chapters_under_20,chaptersCount);

        SearchAdapter.FilterType filterType = SearchAdapter.FilterType.BooksInTestament;
        // filterType.nt is true when the NT slice was touched.
        filterType.nt = !ot;

        if(updateResults)
            this.searchAdapter.applyFilter(filterType);

        return slices;
    }

    /**
     * Writes the filtered-results message under the search box and the chart title for the current
     * level, then sets back button visibility and chart touch handling.
     */
    private void updateBackButtonAndTitle(){
        String title = "";
        String filterText = "";
        switch (this.level){
            case Testaments:
                title = getString(R.string.bible);
                filterText = getString(R.string.bible);
                break;
            case BooksInTestament:
                // The testament comes from the touched slice label, compared against the OT/NT
                // short strings.
                boolean nt = this.level.slice.label.equals(getString(R.string.NT_short));
                title = nt?getString(R.string.NT):getString(R.string.OT);
                filterText = nt?getString(R.string.NT_short):getString(R.string.OT_short);
                break;
            case ChaptersInBook:
                // Looks up the book by the touched slice ref for its long and short names;
                // try-with-resources closes the Realm instance.
                try(Realm realm = Realm.getDefaultInstance()) {
                    Book book = realm.where(Book.class)
                            .equalTo("ref", this.level.slice.label)
                            .findFirst();

                    title = book.getLongRef();
                    filterText = book.getRef();
                }

                break;
            case OtherBooks:
                title = filterText = getString(R.string.others);
                break;
        }

        //prepend testament...
        if(this.level==GraphicLevel.OtherBooks||this.level==GraphicLevel.ChaptersInBook) {
            filterText = (this.level.nt?getString(R.string.NT_short):getString(R.string.OT_short))+
                    ", "+filterText;
        }

        // The plural form follows the current item count of the adapter, which reflects the filter
        // just applied; the arguments are the earlier result message, the filter text and that
        // count.
        String msg = getResources().getQuantityString(R.plurals.search_filter_message,
                this.searchAdapter.getItemCount(),this.searchResultMessage,
                filterText,this.searchAdapter.getItemCount());
        this.infoText.setText(msg);

        String chartTextMsg = "<b>"+title+"</b><br/>"+this.level.info;
        this.chartTitle.setText(Html.fromHtml(chartTextMsg));
        // The back button shows only above Testaments, and touches are off at the two leaf levels,
        // as also checked in onSliceTouched.
        this.backButton.setVisibility(this.level.ordinal()>0?View.VISIBLE:View.GONE);
        this.pieChart.setTouchEnabled(this.level!=GraphicLevel.OtherBooks
                &&this.level!=GraphicLevel.ChaptersInBook);
    }

    /**
     * An unparsable query shows the invalid-query text with zero hits, which hides the chart and
     * order buttons and shows help.
     */
    private void executeQuery(String query) {
        try {
            this.searchAdapter.search(query);
        }catch (ParseException pe) {
            String invalidQueryMessage = getString(R.string.search_invalid_query);
            this.helpButton.setVisibility(View.VISIBLE);
            showMessageWithHits(invalidQueryMessage,0);
        }
    }

    /**
     * Resets the chart to Testaments for every query. Before onAttach no adapter exists, so the
     * query is stored for onCreateView.
     */
    public void setQuery(String query) {
        this.level = GraphicLevel.Testaments;

        if(this.searchAdapter!=null) {
            executeQuery(query);
        }else{
            this.currentQuery = query;
        }
    }

    /**
     * Puts the picked query into the box and runs it, so the text and results match.
     */
    @Override
    public void onItemSelected(SearchHistory searchHistory) {
        this.searchText.clearFocus();
        this.searchText.setText(searchHistory.getQuery());
        setQuery(searchHistory.getQuery());
    }

    /**
     * Both adapters are closed when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.searchAdapter.close();
        this.searchHistoryAdapter.close();
    }

    /**
     * Chart and order buttons need at least two hits; the help button shows only with none.
     */
    private void showMessageWithHits(String resultMessage, int numberOfHits) {
        this.searchToolbar.setVisibility(View.VISIBLE);
        this.chartButton.setVisibility(numberOfHits>1?View.VISIBLE:View.GONE);
        this.orderButton.setVisibility(this.chartButton.getVisibility());
        this.helpButton.setVisibility(numberOfHits>0?View.GONE:View.VISIBLE);
        this.infoText.setText(resultMessage);
    }

    /**
     * With no hits the box gets focus and the keyboard opens for a new query. Otherwise the
     * bounded message is used when more hits exist than are reported as found, e.g. 500 hits with
     * 100 found pass 100 and 500 to the plural string.
     */
    @Override
    public void onSearchFinished(int numberOfHits, int userFriendlyFound, String queryString) {
        if(numberOfHits==0) {
            this.searchText.requestFocus();
            this.searchResultMessage = getString(R.string.search_no_results);
            KeyboardUtils.show(this.searchText);
        }else{
            int messageId = numberOfHits>userFriendlyFound?R.plurals.search_found_bound_results:
                    R.plurals.search_all_results;

            this.searchResultMessage = getResources().getQuantityString(messageId,
                    userFriendlyFound,userFriendlyFound,numberOfHits);
        }

        showMessageWithHits(this.searchResultMessage,numberOfHits);

        // History is written only for finished searches and only when keeping history is enabled.
        if(this.searchHistoryEnabled) {
            this.historyManager.insert(queryString, numberOfHits);
        }
    }

    /**
     * Opens the verse screen with the verse ref string, its ref object and a flag marking it as
     * reached from search.
     */
    @Override
    public void onResultSelected(Verse verse) {
        Intent intent = new Intent(getActivity(), VerseActivity.class);
        intent.putExtra("ref",verse.toRef());
        intent.putExtra("refObj",verse.toBibleRef());
        intent.putExtra("searchResult",true);
        startActivity(intent);
    }

    /**
     * Moves one level down from the touched slice. Others leads to OtherBooks, any other slice to
     * the next ordinal. Example: touching NT at Testaments opens BooksInTestament with nt true;
     * touching a book there opens ChaptersInBook, which inherits nt.
     */
    @Override
    public void onSliceTouched(SearchPieChartView.Slice touched) {
        if(this.level==GraphicLevel.ChaptersInBook||this.level==GraphicLevel.OtherBooks)
            return;

        GraphicLevel prevLevel = this.level;
        if(touched.other)
            this.level = GraphicLevel.OtherBooks;
        else
            this.level = GraphicLevel.values()[this.level.ordinal()+1];

        if(prevLevel==GraphicLevel.Testaments){
            this.level.nt = touched.label.equals(getString(R.string.NT_short));
        }else{ //between levels conserves its value
            this.level.nt = prevLevel.nt;
        }

        // Stored before rebuilding because the slice builders read the label of this slice.
        this.level.slice = touched;

        this.pieChart.setSlices(createPieSlices(true));
        updateBackButtonAndTitle();

        this.searchList.scrollToPosition(0);
    }

    /**
     * Must be called before onCreateView, which reads this view to set up autocompletion.
     */
    public void setSearchView(SearchView searchViewMenu) {
        this.searchView = searchViewMenu;
    }
}
