/*
 * Edits the note attached to one verse, whose id arrives as an intent extra. Verse and note are
 * read through a Realm instance that lives as long as the activity and is closed in onDestroy.
 * Save writes the text and a new modified date in a transaction; leaving by back or Up first asks
 * whether to keep unsaved edits; delete goes through NotesManager. The save item is enabled only
 * while the text is non-empty.
 */
package org.evbenix.be.notes;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.evbenix.be.R;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Note;
import org.evbenix.be.model.Verse;
import org.evbenix.be.utils.AbstractTextWatcher;

public class NoteEditorActivity extends AppCompatActivity {
    public static final String ARG_VERSE_ID = "verseId";

    /**
     * Opened when the activity is constructed; the loaded note and every transaction here rely on
     * it staying open until onDestroy.
     */
    private Realm realm = Realm.getDefaultInstance();

    private Note note;
    private EditText noteText;
    private MenuItem saveItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_editor_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.noteText = findViewById(R.id.noteText);

        // Get current note
        int verseId = getIntent().getExtras().getInt(ARG_VERSE_ID);
        Verse verse = realm.where(Verse.class).equalTo("id", verseId).findFirst();
        this.note = verse.getNote();

        this.noteText.setText(this.note.getText());

        // Set title & date
        Chapter chapter = verse.getChapter();
        this.setTitle(chapter.getBook().getLongRef() + " " + chapter.getNumber() + ", " + verse.getNumber());
        TextView dateText = findViewById(R.id.dateText);

        // Dates use a Romanian locale whatever the device setting, medium date and short time.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale("ro", "RO"));
        dateText.setText(this.getString(R.string.note_editor_date_header, df.format(this.note.getCreated()), df.format(this.note.getModified())));

        // Added after setText above, so loading the stored text does not reach saveItem, which is
        // only assigned in onCreateOptionsMenu.
        this.noteText.addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                saveItem.setEnabled(editable.length() > 0);
            }
        });

        ViewCompat.setTransitionName(this.noteText, "note");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.note_editor, menu);
        this.saveItem = menu.findItem(R.id.saveNoteItem);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs the callback at once when the text matches the stored note; otherwise asks first, and
     * "yes" writes the text before continuing. Unlike the save item, this path leaves the modified
     * date as it was.
     */
    private void checkIfNoteWasModified(Callback callback) {
        String text = this.noteText.getText().toString();

        if (text.equals(this.note.getText())) {
            callback.call();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.note_changed_message)
                    .setNegativeButton(R.string.button_no, (dialog, which) -> {
                        callback.call();
                    })
                    .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                        this.realm.executeTransaction(r -> {
                            this.note.setText(text);
                        });

                        callback.call();
                    })
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        this.checkIfNoteWasModified(() -> {
            super.onBackPressed();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.checkIfNoteWasModified(() -> {
                    ActivityCompat.finishAfterTransition(this);
                });
                break;
            case R.id.saveNoteItem:
                // Saves text and modified time together in one transaction, then closes the
                // screen.
                this.realm.executeTransaction(r -> {
                    note.setText(this.noteText.getText().toString());
                    note.setModified(new Date());
                });

                ActivityCompat.finishAfterTransition(this);
                break;
            case R.id.deleteNoteItem:
                // The screen closes only from NotesManager's callback; the deleted flag is not
                // checked here.
                NotesManager.deleteNote(this.note, this, deleted -> {
                    ActivityCompat.finishAfterTransition(this);
                });
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.realm.close();
    }

    @FunctionalInterface
    private interface Callback {
        void call();
    }
}
