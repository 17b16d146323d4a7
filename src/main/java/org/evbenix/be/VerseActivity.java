/*
 * Shows a swipeable reader in one of two modes chosen by the intent: with an evangel id extra the
 * pager walks that evangel group's entries, otherwise it walks every chapter, with the pager index
 * used directly as the chapter id. Each page change stops any speech and refreshes the reading
 * time, the progress bar and, for chapters, the action bar title. The current page is saved in a
 * ViewModel, so a recreated activity returns to it instead of to the intent's start. BibleTalk
 * pulls the current page's sentences through getSentences, and leaving through back or up hands
 * the current chapter id back as the result.
 */
package org.evbenix.be;

import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.TooltipCompat;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.evbenix.be.model.BibleRef;
import org.evbenix.be.model.Book;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Verse;
import org.evbenix.be.notes.BookmarksManager;
import org.evbenix.be.utils.Evangel;
import org.evbenix.be.utils.Psalter;
import org.evbenix.be.utils.WordUtils;

public class VerseActivity extends AppCompatActivity implements BibleTalk.TextSource {

    public static final String ARG_CHAPTER_ID = "chapterId";
    public static final String ARG_REF = "ref";
    public static final String ARG_REF_OBJECT = "refObj";
    public static final String ARG_EVANGEL_ID = "refEvangel";
    public static final String ARG_SCROLL_POSITION = "scroll";
    public static final String ARG_SEARCH_RESULT = "searchResult";
    public static final int CODE_SHOW_CHAPTER = 1;
    private Realm realm;
    private ViewPager versesPager;
    private TextView timeText;
    private TextView speechText;
    private ProgressBar bibleProgress;
    private EvangelAdapter evangelAdapter;
    private VerseAdapter verseAdapter;
    private View bottomPanel;
    private GestureDetector gestureDetector;
    private BibleTalk bibleTalk;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ViewModel outlives a configuration change, so the page stored here is what onCreate
        // reads back as model.position.
        VerseModel model = ViewModelProviders.of(this).get(VerseModel.class);
        model.position = versesPager.getCurrentItem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
        setContentView(R.layout.verse_activity);
        versesPager = findViewById(R.id.versesPager);
        timeText = findViewById(R.id.infoText);
        speechText = findViewById(R.id.speechText);
        bibleProgress = findViewById(R.id.bibleProgress);
        bottomPanel = findViewById(R.id.bottomPanel);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The adapters belong to this activity and are made anew each time. The start position
        // comes from the intent only when the model has no adapter, that is on first creation.
        VerseModel model = ViewModelProviders.of(this).get(VerseModel.class);

        // -1 marks the absence of an evangel id and selects chapter mode.
        int evangelRef = getIntent().getIntExtra(ARG_EVANGEL_ID, -1);

        if (evangelRef != -1) {
            int position = model.position;

            if (model.evangelAdapter == null) {
                position = Evangel.getEvangelEntryFromId(evangelRef);
            }
            // The whole group of the given id becomes the pager's pages, and the entry index found
            // above picks the starting one.
            Evangel.Group group = Evangel.getGroupFromId(evangelRef);
            evangelAdapter = new EvangelAdapter(getSupportFragmentManager(), group.getEvangels());
            model.evangelAdapter = evangelAdapter;

            versesPager.setAdapter(evangelAdapter);
            getSupportActionBar().setTitle(R.string.evangel_title);

            // With N entries the bar spans N and updateTime sets position + 1, so the last entry
            // fills it; e.g. index 4 of 10 entries shows 5 of 10.
            bibleProgress.setMax(evangelAdapter.getCount());

            versesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Speech belongs to one page, so any reading is stopped as soon as the user
                    // moves to another.
                    if (bibleTalk != null) {
                        bibleTalk.stop();
                    }
                    evangelAdapter.updateTime(position);
                }
            });

            versesPager.setCurrentItem(position);
            // setCurrentItem reports no selection when the target is already the current page,
            // e.g. position 0 on a fresh pager, so the time and progress are set here directly.
            evangelAdapter.updateTime(position);
        } else {
            int position = model.position;

            if (model.verseAdapter == null) {
                // A textual ref wins over a chapter id; a ref that resolves to no chapter leaves
                // the saved position, which is 0 on first creation.
                String ref = getIntent().getStringExtra(ARG_REF);
                if (ref != null) {
                    Chapter chapter = BibleRef.chapterForRef(ref);
                    if (chapter != null) {
                        position = chapter.getId();
                    }
                } else {
                    position = getIntent().getIntExtra(ARG_CHAPTER_ID, -1);
                }
            }
            // Must be built after realm is opened, since the adapter counts chapters in its field
            // initializer.
            verseAdapter = new VerseAdapter(getSupportFragmentManager());
            model.verseAdapter = verseAdapter;
            versesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (bibleTalk != null) {
                        bibleTalk.stop();
                    }
                    verseAdapter.updateTitle(position);
                }
            });

            // The bar spans the chapter count and updateTitle sets it to the chapter id, which is
            // also the pager index.
            bibleProgress.setMax((int) realm.where(Chapter.class).count());

            versesPager.setAdapter(verseAdapter);
            versesPager.setCurrentItem(position);
            verseAdapter.updateTitle(position);
        }

        // A double tap toggles the action bar and bottom panel through updateStatusBarVisibility.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                updateStatusBarVisibility();
                return true;
            }
        });

        // Returning the detector's result makes a touch it handles skip the pager's own touch
        // handling.
        versesPager.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // Read on each creation, so a changed setting takes effect when the reader is reopened or
        // recreated.
        boolean keepOn = SettingsActivity.getPreferenceValue("reader.keepScreenOn", this);
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        View speakIcon = findViewById(R.id.speakIcon);
        // The stop icon stays hidden until BibleTalk reports that reading started; tapping it
        // stops the reading.
        speakIcon.setVisibility(View.INVISIBLE);
        speakIcon.setOnClickListener(v -> {
            bibleTalk.stop();
        });

        TooltipCompat.setTooltipText(speakIcon, getString(R.string.tts_stop_reading));

        bibleTalk = new BibleTalk(this, new BibleTalk.TalkProgressListener() {
            @Override
            public void onTalkStart() {
                findViewById(R.id.speakIcon).setVisibility(View.VISIBLE);
                speechText.setText("0 %");
                // Pulses the icon from full to nearly transparent and back, one second each way,
                // until onTalkEnd clears it.
                final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.05f);
                animation.setDuration(1000);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.REVERSE);
                speakIcon.startAnimation(animation);
            }

            @Override
            public void onTalkProgress(float progress) {
                // progress runs from 0 to 1 and is truncated to a whole percent, e.g. 0.437 shows
                // 43.
                speechText.setText(getString(R.string.tts_reading_progress, (int) (100 * progress)));
            }

            @Override
            public void onTalkEnd() {
                speakIcon.clearAnimation();
                speakIcon.setVisibility(View.INVISIBLE);
                speechText.setText("");
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the detector before any view; an event it reports as handled, such
        // as the second tap of a double tap, is consumed here and never reaches the pager.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    private void updateStatusBarVisibility() {
        // The action bar's visibility is the single record of the toggle state; the bottom panel
        // only follows it.
        if (getSupportActionBar().isShowing()) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    private void hideSystemUI() {
        getSupportActionBar().hide();
        // The panel is only faded to transparent, so it keeps its place in the layout.
        ObjectAnimator.ofFloat(bottomPanel, "alpha", 1f, 0f).start();
    }

    private void showSystemUI() {
        getSupportActionBar().show();
        ObjectAnimator.ofFloat(bottomPanel, "alpha", 0f, 1f).start();
    }

    /**
     * Toggles the action bar, the panel that holds timeText, and the system navigation and status
     * bars together.
     */
    private void updateStatusBarVisibility0() {
        ActionBar actionBar = getSupportActionBar();
        View infoPanel = (View) timeText.getParent();

        boolean visible = actionBar.isShowing();
        int flags;
        if (visible) {
            actionBar.hide();
            infoPanel.getHeight();
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            actionBar.show();
            flags = View.SYSTEM_UI_FLAG_VISIBLE;
        }

        infoPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the up button, so in both cases the caller gets the current
        // chapter id.
        prepareResultAndFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Realm objects read through this instance become unusable once it closes; nulling
        // bibleTalk lets the page listeners' null check skip it.
        realm.close();
        bibleTalk.onDestroy();
        bibleTalk = null;
    }

    /**
     * Returns the chapter being read to the caller: the pager index looked up as a chapter id, or
     * in evangel mode the chapter of the current entry's first verse.
     */
    private void prepareResultAndFinish() {
        int position = versesPager.getCurrentItem();
        Chapter chapter = evangelAdapter != null ? evangelAdapter.entries.get(position).getVerses().get(0).getChapter()
                : realm.where(Chapter.class).equalTo("id", position).findFirst();
        Intent intent = new Intent();
        intent.putExtra(ARG_CHAPTER_ID, chapter.getId());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.verse, menu);
        // Reference search moves the chapter pager, so it is shown only in chapter mode, where
        // verseAdapter is set.
        menu.findItem(R.id.refSearchItem).setVisible(verseAdapter != null);
        bibleTalk.updateMenuItem(menu.findItem(R.id.speak));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any reading is stopped when the activity leaves the foreground.
        bibleTalk.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is handed to BibleTalk.
        bibleTalk.onActivityResult(requestCode, resultCode);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-checked each time the menu is shown, so the item is disabled while no bookmark
        // exists.
        menu.findItem(R.id.bookmarks).setEnabled(BookmarksManager.hasBookmarks());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            prepareResultAndFinish();
        } else if (item.getItemId() == R.id.speak) {
            bibleTalk.speakMenuItemSelected();
        } else if (item.getItemId() == R.id.bookmarks) {
            // The scroll position and ref are put on this activity's intent, and the built pages
            // rebuilt to read them, before the pager moves to the bookmarked chapter id. The
            // evangel pager has no chapter pages, so there the bookmark opens a new reader.
            BookmarksManager.showBookmarksPopup(this, verseAdapter == null ? null : bookmark -> {
                Chapter chapter = bookmark.getChapter();
                getIntent().putExtra(ARG_SCROLL_POSITION, bookmark.getPosition());
                getIntent().putExtra(ARG_REF, chapter.asRef());
                verseAdapter.notifyDataSetChanged();

                versesPager.setCurrentItem(chapter.getId());
            });
        } else if (item.getItemId() == R.id.refSearchItem) {
            BibleReference reference = new BibleReference(this, result -> {
                Object payload = result.payload;
                if (payload instanceof Book) {
                    // A book opens at its first chapter.
                    Chapter chapter = ((Book) payload).getChapters().first();
                    versesPager.setCurrentItem(chapter.getId());
                } else if (payload instanceof Chapter) {
                    versesPager.setCurrentItem(((Chapter) payload).getId());
                } else if (payload instanceof Verse) {
                    // A verse stores its ref on the intent and rebuilds the built pages, then
                    // moves to its chapter.
                    getIntent().putExtra(ARG_REF, ((Verse) payload).toRef());
                    verseAdapter.notifyDataSetChanged();
                    versesPager.setCurrentItem(((Verse) payload).getChapter().getId());
                }
            });

            reference.showReferenceDialog();
            // Returning true marks the item handled; the other items fall through to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public List<CharSequence> getSentences() {
        // Both adapters implement SpeakTextSource, so the cast holds in either mode.
        SpeakTextSource source = (SpeakTextSource) versesPager.getAdapter();
        int position = versesPager.getCurrentItem();
        return source.getSentencesToSpeakAtPosition(position);
    }

    private class EvangelAdapter extends FragmentStatePagerAdapter implements SpeakTextSource {
        /**
         * Entries of one evangel group, in pager order.
         */
        private List<Evangel.Entry> entries;

        public EvangelAdapter(FragmentManager fm, List<Evangel.Entry> entries) {
            super(fm);
            this.entries = entries;
        }

        public void updateTime(int position) {
            Evangel.Entry entry = entries.get(position);
            // Reading time comes from the entry's verse word count.
            timeText.setText(WordUtils.readingTime(entry.getVerseWordCount()));
            bibleProgress.setProgress(position + 1);
        }

        @Override
        public List<CharSequence> getSentencesToSpeakAtPosition(int position) {
            // The title is spoken first, with Roman numerals made readable, then each verse's text
            // in order.
            List<CharSequence> sentences = new ArrayList<>(0);
            Evangel.Entry entry = entries.get(position);

            sentences.add(WordUtils.replaceRomanNumberToReadableFormat(entry.getTitle()));
            for (Verse verse : entry.getVerses()) {
                sentences.add(verse.getContent());
            }
            return sentences;
        }

        @Override
        public Fragment getItem(int position) {
            return VerseFragment.newInstance(entries.get(position));
        }

        @Override
        public int getCount() {
            return entries.size();
        }
    }

    private class VerseAdapter extends FragmentStatePagerAdapter implements SpeakTextSource {
        /**
         * Counted once at construction, so getCount stays fixed for this adapter's life.
         */
        private final int count = (int) realm.where(Chapter.class).count();

        public VerseAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return VerseFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Every built page is rebuilt on notifyDataSetChanged, so it reads the intent's new ref.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public List<CharSequence> getSentencesToSpeakAtPosition(int position) {
            List<CharSequence> sentences = new ArrayList<>(0);
            // The pager index is looked up as the chapter id; the sentences are the chapter title
            // followed by each verse's text.
            Chapter chapter = realm.where(Chapter.class).equalTo("id", position).findFirst();

            sentences.add(chapter.getTitle());
            for (Verse verse : chapter.getVerses()) {
                sentences.add(verse.getContent());
            }
            return sentences;
        }

        private void updateTitle(int position) {
            Chapter chapter = realm.where(Chapter.class).equalTo("id", position).findFirst();
            // The chapter id doubles as the progress value, on a bar whose maximum is the chapter
            // count.
            bibleProgress.setProgress(chapter.getId());
            // Reading time is computed from a word count summed over all verses of the chapter.
            int words = 0;
            for (Verse verse : chapter.getVerses()) {
                words += WordUtils.countWords(verse.getContent());
            }
            timeText.setText(WordUtils.readingTime(words));
            Book book = chapter.getBook();
            ActionBar actionBar = getSupportActionBar();
            int number = chapter.getNumber();
            actionBar.setTitle(book.getLongRef());
            // Psalms are detected by book ref, ignoring case, and get a Psalter subtitle after the
            // psalm number; other books show the chapter out of the book's total, e.g. chapter 3
            // of a 50-chapter book gives "Cap. 3 din 50".
            if (book.getRef().equalsIgnoreCase("ps")) {
                StringBuilder stringBuilder = new StringBuilder();
                Psalter.generateSubtitle(chapter, stringBuilder);
                actionBar.setSubtitle("Psalmul " + number + ", " + stringBuilder);
            } else {
                actionBar.setSubtitle("Cap. " + number + " din " + book.getChapters().size());
            }
        }

    }

    /**
     * Lets getSentences read the current page's text without knowing which adapter the pager
     * holds.
     */
    private interface SpeakTextSource {
        public List<CharSequence> getSentencesToSpeakAtPosition(int position);
    }

    /**
     * Keeps the current page across activity recreation, and the adapter of the latest activity,
     * which tells a recreation from a first creation. position defaults to 0.
     */
    public static class VerseModel extends ViewModel {
        EvangelAdapter evangelAdapter;
        VerseAdapter verseAdapter;
        int position = 0;
        String evangelRef;
    }
}
