/*
 * Pages through every stored book, one ChaptersFragment per page, starting on the book whose id
 * arrives in the bookId extra. A progress bar and the action bar title follow the selected page.
 * Picking a chapter opens VerseActivity for a result, and a returned chapterId from another book
 * moves the pager to that book. The private BooksAdapter maps between pager positions and the live
 * Realm results, which the activity's Realm instance keeps readable until onDestroy.
 */
package org.evbenix.be;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ProgressBar;

import io.realm.Realm;
import io.realm.RealmResults;

import org.evbenix.be.model.Book;
import org.evbenix.be.model.Chapter;

public class ChaptersActivity extends AppCompatActivity implements ChaptersAdapter.Listener {
    private ViewPager booksPager;
    private ProgressBar progressBar;
    private BooksAdapter booksAdapter;
    /**
     * Set on the first chapter tap and cleared in onStart, so further taps made before this
     * activity is shown again open no second VerseActivity.
     */
    private boolean locked;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapters_activity);

        progressBar = findViewById(R.id.progressBar);
        booksPager = findViewById(R.id.booksPager);

        // Open for the activity's life, since the pager reads the live results; closed in onDestroy.
        realm = Realm.getDefaultInstance();
        RealmResults<Book> books = realm.where(Book.class).findAll();
        // Positions run from 0 to size - 1, so the last book fills the bar. With 5 books the
        // maximum is 4.
        progressBar.setMax(books.size() - 1);

        // This is the inner pager adapter below, not org.evbenix.be.BooksAdapter.
        booksAdapter = new BooksAdapter(getSupportFragmentManager(), books);
        booksPager.setAdapter(booksAdapter);
        booksPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
                progressBar.setProgress(position);
            }
        });

        int bookId = getIntent().getExtras().getInt("bookId");
        // Starts past the end, so an id not found among the books leaves offset at books.size().
        int offset = books.size();
        for (int i = 0, n = books.size(); i < n; i++) {
            if (books.get(i).getId() == bookId) {
                offset = i;
                break;
            }
        }
        progressBar.setProgress(offset);
        booksPager.setCurrentItem(offset);
        // The pager already sits on page 0, so selecting it fires no onPageSelected and the title
        // has to be set here.
        if (offset == 0)
            updateTitle();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateTitle() {
        // Reads the book under the pager's current page, so it must run after the page has been
        // selected.
        Book book = booksAdapter.bookAtPosition(booksPager.getCurrentItem());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(book.getTitle());
        actionBar.setSubtitle("("+book.getRef()+")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        locked = false;
    }

    @Override
    public void onChapterSelected(Chapter chapter) {
        if (locked)
            return;
        locked = true;

        Intent intent = new Intent(this, VerseActivity.class);
        intent.putExtra("chapterId", chapter.getId());
        startActivityForResult(intent, VerseActivity.CODE_SHOW_CHAPTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VerseActivity.CODE_SHOW_CHAPTER && resultCode == Activity.RESULT_OK) {
            int chapterId = data.getIntExtra("chapterId", -1);
            Chapter chapter = realm.where(Chapter.class).equalTo("id", chapterId).findFirst();

            // The pager moves only when the returned chapter belongs to a book other than the one
            // shown.
            if (booksAdapter.bookAtPosition(booksPager.getCurrentItem()).getId() != chapter.getBook().getId()) {
                booksPager.setCurrentItem(booksAdapter.positionOfBook(chapter.getBook()));
            }
        }
    }

    /**
     * Pager pages map one to one onto the order of the Realm results, so a position from the pager
     * indexes books directly.
     */
    private class BooksAdapter extends FragmentStatePagerAdapter {
        private RealmResults<Book> books;
        public BooksAdapter(FragmentManager fm, RealmResults<Book> books) {
            super(fm);
            this.books = books;
        }

        @Override
        public Fragment getItem(int position) {
            return ChaptersFragment.newInstance(books.get(position).getId());
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            return books.get(position).getTitle();
        }

        public Book bookAtPosition(int position) {
            return books.get(position);
        }

        /**
         * Matches by id rather than by object, since the Book passed in comes from a separate
         * query. With no match it returns books.size().
         */
        public int positionOfBook(Book book) {
            int i = 0;
            for (int n = books.size(); i < n; i++) {
                if (books.get(i).getId() == book.getId())
                    return i;
            }
            return i;
        }
    }
}
