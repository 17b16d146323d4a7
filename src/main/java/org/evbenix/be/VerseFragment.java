/*
 * Builds one reader page by turning a list of verses into HTML spans, filling them and the theme
 * colors into the verse.html asset template, and loading the result into a WebView. A chapter page
 * opens its own Realm in onCreateView, which findBookmark and toggleBookmark then use and
 * onDestroyView closes. An evangel page needs no Realm, gets no script interfaces and hides the
 * bookmark item. A style broadcast received while the view exists restyles the page through the
 * VerseStyler made with the view.
 */
package org.evbenix.be;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evbenix.be.model.BibleRef;
import org.evbenix.be.model.Bookmark;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Verse;
import org.evbenix.be.notes.NotesManager;
import org.evbenix.be.utils.Evangel;
import org.evbenix.be.utils.FileUtils;
import org.evbenix.be.utils.MyWebView;
import org.evbenix.be.utils.TemplateUtils;

/**
 * One page of VerseActivity: a chapter, or an evangel reading, shown in a WebView from the
 * verse.html template. In chapter mode the page offers notes, the dictionary and a bookmark.
 */
public class VerseFragment extends Fragment {
    private static final String ARG_CHAPTER_ID = "chapterId";
    /**
     * The verse number of a reference such as "Mt 1, 3".
     */
    private static final Pattern REF_VERSE = Pattern.compile(",\\s*(\\d+)");

    /**
     * Set only for evangel pages; when it is non-null, onCreateView takes the evangel branch.
     */
    private Evangel.Entry entry;
    /**
     * Opened in onCreateView for chapter pages only and closed in onDestroyView; the chapter and
     * bookmark queries need it to stay open.
     */
    private Realm realm;
    /**
     * A managed Realm object, readable only while realm is open; null on evangel pages, which also
     * hides the bookmark menu item.
     */
    private Chapter chapter;
    private MyWebView webView;
    /**
     * Created with the view; both the style receiver and the style menu item go through it.
     */
    private VerseStyler styler;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it fires only while styler
     * and the WebView exist.
     */
    private final BroadcastReceiver styleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            styler.applyTheme();
        }
    };

    /**
     * A chapter page carries only the id, so the chapter is queried from Realm again each time the
     * view is created.
     */
    public static VerseFragment newInstance(int chapterId) {
        VerseFragment fragment = new VerseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_CHAPTER_ID, chapterId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds an evangel page; because entry is set, onCreateView takes the evangel branch and
     * never opens a Realm.
     */
    public static VerseFragment newInstance(Evangel.Entry entry) {
        VerseFragment fragment = new VerseFragment();
        fragment.entry = entry;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (MyWebView) inflater.inflate(R.layout.verse_fragment, container, false);
        // Page script can reach the notes and dictionary objects added below only while JavaScript
        // is enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        styler = new VerseStyler(webView, getContext());
        // The text size comes from the stored style, as a percentage of the default size.
        webView.getSettings().setTextZoom(styler.getZoom());

        Map<String, Object> values = new HashMap<>();
        List<Verse> verses;
        // Stays 0 for evangel pages and whenever applyReference finds no verse number for this
        // chapter.
        int markedVerse = 0;
        if (entry != null) {
            values.put("title", entry.getTitle());
            values.put("subtitle", entry.getSubTitle());
            // Evangel pages never underline dictionary words, because no dictionary interface is
            // added for them.
            values.put("underline", false);
            verses = entry.getVerses();
        } else {
            realm = Realm.getDefaultInstance();
            chapter = realm.where(Chapter.class).equalTo("id", getArguments().getInt(ARG_CHAPTER_ID)).findFirst();
            values.put("title", chapter.getTitle());
            // The preference value goes into the template as stored; getPreferenceValue supplies
            // the XML default if the user never changed it.
            values.put("underline", SettingsActivity.getPreferenceValue("dictionary.underlineWords", getContext()));
            verses = chapter.getVerses();
            // The second argument is the name under which page script reaches each object.
            webView.addJavascriptInterface(new NotesManager(getActivity(), chapter, webView), "notes");
            webView.addJavascriptInterface(new DictionaryInterface(getContext()), "dictionary");
            // Runs only after chapter is loaded, since it compares the referenced chapter's id
            // with this one.
            markedVerse = applyReference();
        }

        StringBuilder html = new StringBuilder();
        // Each verse becomes a span with id "v" plus the verse id and class "verse", adding "note"
        // when it has a note and "marked" when its number equals markedVerse; for example verse id
        // 17, number 3, with a note and markedVerse 3 gives id="v17" class="verse note marked".
        // The content is appended without escaping, so stored verse text goes in as markup.
        for (Verse verse : verses) {
            html.append("<span id=\"v").append(verse.getId()).append("\" class=\"verse")
                    .append(verse.getNote() != null ? " note" : "")
                    .append(verse.getNumber() == markedVerse ? " marked" : "")
                    .append("\"><sup>").append(verse.getNumber()).append("</sup> <span class=\"text\">")
                    .append(verse.getContent()).append("</span></span>\n");
        }
        values.put("verses", html);
        values.put("color", styler.getColorTuple().color);
        values.put("background", styler.getColorTuple().backGroundColor);
        String template = FileUtils.loadDataFromAssets(getContext().getAssets(), "verse.html");
        webView.loadDataWithBaseURL(null, TemplateUtils.interpolateVariablesInTemplate(values, template).toString(),
                "text/html", "utf-8", null);

        // Any sender of the local "ACTION_STYLE_CHANGED" action makes this page reapply its theme;
        // the unregister in onDestroyView pairs with this.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(styleReceiver, new IntentFilter("ACTION_STYLE_CHANGED"));
        return webView;
    }

    /**
     * When the activity's reference names this chapter, the page scrolls to the given position and
     * the referenced verse's number is returned, to be marked; 0 otherwise.
     */
    private int applyReference() {
        Intent intent = getActivity().getIntent();
        String ref = intent.getStringExtra(VerseActivity.ARG_REF);
        // chapterForRef returns null for a malformed reference or an unknown book or chapter, and
        // all of these leave the page unmarked.
        Chapter refChapter = ref != null ? BibleRef.chapterForRef(ref) : null;
        if (refChapter == null || refChapter.getId() != chapter.getId()) {
            return 0;
        }
        // The scroll waits for onPageFinished so the content is laid out first; a 0 or absent
        // extra skips it.
        int scroll = intent.getIntExtra(VerseActivity.ARG_SCROLL_POSITION, 0);
        if (scroll > 0) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.scrollTo(0, scroll);
                }
            });
        }
        // Takes the first ", N" in the reference: "Mt 1, 2-3" gives 2, so a range marks only its
        // first verse, and "Mt 1" gives 0.
        Matcher matcher = REF_VERSE.matcher(ref);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * Uses realm and chapter, so it is only called on chapter pages; it returns the first bookmark
     * found for the chapter.
     */
    private Bookmark findBookmark() {
        return realm.where(Bookmark.class).equalTo("chapter.id", chapter.getId()).findFirst();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.verse_fragment, menu);
        MenuItem bookmarkItem = menu.findItem(R.id.bookmarkItem);
        // Evangel pages have no chapter to bookmark, so the item is hidden.
        bookmarkItem.setVisible(chapter != null);
        if (chapter != null) {
            bookmarkItem.setIcon(findBookmark() != null ? R.drawable.ic_bookmark_add : R.drawable.ic_bookmark_remove);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bookmarkItem) {
            toggleBookmark();
            return true;
        } else if (item.getItemId() == R.id.styleItem) {
            styler.showStylePopup(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes this chapter's bookmark, or adds one at the page's scroll position.
     */
    private void toggleBookmark() {
        // Looked up outside the transaction, so the snackbar below can still tell which branch ran
        // after the object is deleted.
        Bookmark bookmark = findBookmark();
        realm.executeTransaction(r -> {
            if (bookmark != null) {
                bookmark.deleteFromRealm();
            } else {
                Bookmark added = r.createObject(Bookmark.class);
                added.setChapter(chapter);
                // Stores the WebView's current vertical scroll offset in pixels.
                added.setPosition(webView.getScrollY());
                added.setCreated(new Date());
            }
        });
        Snackbar.make(webView, bookmark != null ? R.string.bookmark_removed : R.string.bookmark_added,
                Snackbar.LENGTH_SHORT).show();
        // Rebuilds the menu so that onCreateOptionsMenu picks the icon from the new bookmark
        // state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is removed before the Realm is closed, so a later broadcast cannot reach a
        // styler bound to a destroyed WebView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(styleReceiver);
        // Null on evangel pages; it is cleared after closing so that a second call does not close
        // it twice.
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }
}
