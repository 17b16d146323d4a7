/*
 * The main screen: it shows the book list and an action-bar menu that switches between browsing
 * and searching. Expanding the search item shows a SearchFragment on the back stack and hides
 * notes, bookmarks and the secondary items. Collapsing it pops that entry and restores them.
 * Search is offered as an expandable view only once a search index exists; otherwise tapping it
 * offers to build one, and when indexing finishes the menu is rebuilt and search opens. Picking a
 * book or chapter from the adapters opens ChaptersActivity or VerseActivity.
 */
package org.evbenix.be;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import javax.annotation.Nullable;

import org.evbenix.be.model.Book;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.notes.BookmarksManager;
import org.evbenix.be.notes.NotesActivity;
import org.evbenix.be.search.BibleIndexerDialogFragment;
import org.evbenix.be.search.BibleIndexerService;
import org.evbenix.be.search.SearchFragment;
import org.evbenix.be.search.SearchHelpActivity;
import org.evbenix.be.search.SearchHistoryAdapter;
import org.evbenix.be.utils.Evangel;
import org.evbenix.be.utils.HistoryUtil;
import org.evbenix.be.utils.Psalter;

public class BibleActivity extends AppCompatActivity
    implements BooksAdapter.Listener, ChaptersAdapter.Listener {
  /**
   * Both are set in onCreateOptionsMenu; onPrepareOptionsMenu later detaches or reattaches this
   * same searchView depending on whether the index exists.
   */
  private MenuItem searchItem;
  private SearchView searchView;
  /**
   * Non-null only between expanding and collapsing search; query submission hands the text to it.
   */
  private SearchFragment searchFragment;

  @Override protected void onCreate(@Nullable Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.bible_activity);
    // Added without a back stack entry, so the book list is the base that popping the search entry
    // returns to.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.main_fragment, BooksFragment.newInstance())
        .commit();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setLogo(R.drawable.ic_launcher_foreground);
      actionBar.setDisplayUseLogoEnabled(true);
    }
  }


  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.bible, menu);
    searchItem = menu.findItem(R.id.searchItem);
    searchView = (SearchView) searchItem.getActionView();
    MenuItem notesItem = menu.findItem(R.id.notesItem);
    MenuItem bookmarksItem = menu.findItem(R.id.bookmarksItem);
    // Search help and the search group stay hidden until search is expanded.
    menu.findItem(R.id.searchHelpItem).setVisible(false);
    menu.setGroupVisible(R.id.searchMenuGroup, false);
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override public boolean onMenuItemActionExpand(MenuItem item) {

        // Expanding swaps the browsing items for the search group; collapse restores exactly these
        // four changes.
        menu.setGroupVisible(R.id.secondaryItemsGroup, false);
        notesItem.setVisible(false);
        bookmarksItem.setVisible(false);
        menu.setGroupVisible(R.id.searchMenuGroup, true);
        // A new fragment is made on each expand and is handed the SearchView before it is shown.
        // An index built in the background expands the search after the state was saved.
        searchFragment = new SearchFragment();
        searchFragment.setSearchView(searchView);
        BibleActivity.this.getSupportFragmentManager().beginTransaction()
            .replace(R.id.main_fragment, searchFragment)
            .addToBackStack(null)
            .commitAllowingStateLoss();
        return true;
      }

      @Override public boolean onMenuItemActionCollapse(MenuItem item) {
        menu.setGroupVisible(R.id.searchMenuGroup, false);
        menu.setGroupVisible(R.id.secondaryItemsGroup, true);
        notesItem.setVisible(true);
        bookmarksItem.setVisible(true);
        // Popping the expand's back stack entry brings the book list back in place of the search.
        BibleActivity.this.getSupportFragmentManager().popBackStack();
        searchFragment = null;

        return true;
      }
    });
    MenuCompat.setGroupDividerEnabled(menu, true);
    Psalter.generateSubMenu(menu.findItem(R.id.psalterItem));
    Evangel.generateSubMenu(menu.findItem(R.id.evangelsItem), this);
    searchView.setIconifiedByDefault(true);
    // The SearchView's inner text field gets a white background so the typed query is readable on
    // the action bar.
    EditText searchBar = searchView.findViewById(R.id.search_src_text);
    searchBar.setBackgroundColor(Color.WHITE);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextSubmit(String s) {
        searchView.clearFocus();
        // Submission is only possible while search is expanded, so searchFragment is set here.
        searchFragment.setQuery(s);
        // Returning false leaves the SearchView's default submit handling in place after the query
        // is passed on.
        return false;
      }

      @Override public boolean onQueryTextChange(String s) {
        // Returning true marks every keystroke as handled, so nothing is searched until submit.
        return true;
      }
    });
    // These entries are removed right after inflation, so this menu never shows them; index
    // building is reached through the search prompt instead.
    menu.removeItem(R.id.createBibleItem);
    menu.removeItem(R.id.createDictionaryItem);
    menu.removeItem(R.id.bibleIndexerItem);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    if (item.getItemId() == android.R.id.home) {
      FragmentManager fm = getSupportFragmentManager();
      // popBackStack is queued rather than run at once, so the count read next may still include
      // the entry being popped.
      fm.popBackStack();
      getSupportActionBar().setDisplayHomeAsUpEnabled(fm.getBackStackEntryCount() > 1);
    } else if (item.getItemId() == R.id.notesItem) {
      startActivity(new Intent(getApplicationContext(), NotesActivity.class));
    } else if (item.getItemId() == R.id.bookmarksItem) {
      BookmarksManager.showBookmarksPopup(BibleActivity.this, null);
    } else if (item.getItemId() == R.id.refSearchItem) {
      new BibleReference(BibleActivity.this).showReferenceDialog();
    } else if (item.getItemId() == R.id.bibleIndexerItem) {
      startBibleIndex();
    } else if (item.getItemId() == R.id.createBibleItem) {
    } else if (item.getItemId() == R.id.optionsItem) {
      startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    } else if (item.getItemId() == R.id.searchHelpItem) {
      startActivity(new Intent(getApplicationContext(), SearchHelpActivity.class));
    } else if (item.getItemId() == R.id.clearHistoryItem) {
      HistoryUtil.clearHistory();
    } else if (item.getItemId() == R.id.searchItem) {
      // onPrepareOptionsMenu clears the action view when no index exists, so the tap asks to build
      // the index instead of expanding search.
      if (item.getActionView() == null) {
        showBibleIndexAlert();
      }
    } else if (item.getItemId() == R.id.randomChapter) {
      BibleActivityExtensionKt.randomChapter(this);
    } else if (item.getItemId() == R.id.randomVerse) {
      BibleActivityExtensionKt.randomVerse(this);
    } else if (item.getItemId() == R.id.helpItem) {
      startActivity(new Intent(this, HelpActivity.class));
    } else if (item.getItemId() == R.id.createDictionaryItem) {
    } else if (Psalter.handleOptionMenu(item, this)) {
      return true;
    } else if (Evangel.handleOptionMenu(item, this)) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem clearHistoryItem = menu.findItem(R.id.clearHistoryItem);
    // The enabled state is only refreshed while the item is shown, so it is greyed out when there
    // is no history to clear.
    if (clearHistoryItem.isVisible()) {
      clearHistoryItem.setEnabled(HistoryUtil.hasHistory());
    }
    // This runs on every menu preparation, including after invalidateOptionsMenu from the indexer,
    // which is how search becomes expandable once indexing finishes.
    if (!BibleIndexerService.isIndexAvailable(this)) {
      menu.findItem(R.id.searchItem).setActionView(null);
    } else {
      menu.findItem(R.id.searchItem).setActionView(searchView);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  private void showBibleIndexAlert() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.search_dialog_title);
    builder.setMessage(R.string.search_dialog_message);
    builder.setPositiveButton(R.string.button_yes, (d, w) -> {
      startBibleIndex();
    });
    builder.setNegativeButton(R.string.button_no, null);
    builder.show();
  }

  private void startBibleIndex() {
    // Search history is cleared before each re-index.
    SearchHistoryAdapter.clearHistory();
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // Any dialog still shown under the same tag is removed in the same transaction, so two indexer
    // dialogs never stack.
    Fragment prev = fm.findFragmentByTag("indexDialog");
    if (prev != null) {
      ft.remove(prev);
    }
    // The callback runs when indexing completes: it rebuilds the menu so the action view is
    // attached, then opens search.
    BibleIndexerDialogFragment.newInstance(() -> {
      invalidateOptionsMenu();
      // Expansion is posted 100 ms later, so it runs after the menu preparation queued by
      // invalidateOptionsMenu has reattached searchView.
      new Handler(Looper.getMainLooper()).postDelayed(() -> searchItem.expandActionView(), 100);
    })
        .show(ft, "indexDialog");
  }

  @Override public void onBookSelected(Book book) {
    // A book with exactly one chapter skips the chapter list; for example, a one-chapter book
    // opens VerseActivity directly.
    if (book.getChapters().size() == 1) {
      onChapterSelected(book.getChapters().first());
    } else {
      Intent intent = new Intent(this, ChaptersActivity.class);
      intent.putExtra("bookId", book.getId());
      startActivity(intent);
    }
  }

  @Override public void onChapterSelected(Chapter chapter) {
    Intent intent = new Intent(this, VerseActivity.class);
    intent.putExtra("chapterId", chapter.getId());
    startActivityForResult(intent, VerseActivity.CODE_SHOW_CHAPTER);
  }
}
