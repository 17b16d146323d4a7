/*
 * Lists all notes through NotesAdapter, with a menu item that cycles the sort order and a snackbar
 * that names the new order. Tapping a note opens NoteEditorActivity with a shared-element
 * transition on the note text; tapping a reference opens VerseActivity at it. The adapter calls
 * invalidateOptionsMenu on data changes, so onPrepareOptionsMenu refreshes the sort item's state.
 */
package org.evbenix.be.notes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.evbenix.be.R;
import org.evbenix.be.VerseActivity;
import org.evbenix.be.model.Note;

public class NotesActivity extends AppCompatActivity implements NotesAdapter.Listener {
    private NotesAdapter notesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_activity);

        View recyclerView = findViewById(R.id.list);

        // The adapter is created only when the view is a RecyclerView; the menu code below uses
        // notesAdapter without a null check.
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();

            RecyclerView rv = (RecyclerView) recyclerView;
            rv.setLayoutManager(new LinearLayoutManager(context));
            this.notesAdapter = new NotesAdapter(this, rv);
            rv.setAdapter(this.notesAdapter);
        }

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.notes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sortItem = menu.findItem(R.id.sortItem);
        // Sorting needs at least two rows; the placeholder counts as one, so both zero and one
        // note disable the item.
        sortItem.setEnabled(this.notesAdapter.getItemCount() > 1);

        // Fetched on each call, and tinted grey only when sorting is disabled.
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_sort);

        if (!sortItem.isEnabled()) {
            // mutate() gives this drawable its own state, so the grey tint does not leak into
            // other uses of ic_sort. DrawableCompat also runs before API 21, which has no setTint.
            DrawableCompat.setTint(drawable.mutate(), Color.GRAY);
        }

        sortItem.setIcon(drawable);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else if (item.getItemId() == R.id.sortItem) {
            // Steps through the Order values by ordinal and wraps: e.g. Creation has ordinal 2, 2
            // + 1 = 3 reaches values().length of 3, so it goes back to 0, Verse.
            int nextItemOrdinal = this.notesAdapter.getOrder().ordinal() + 1;

            if (nextItemOrdinal >= NotesAdapter.Order.values().length) {
                nextItemOrdinal = 0;
            }

            this.notesAdapter.setOrder(NotesAdapter.Order.values()[nextItemOrdinal]);
            // Returning true marks the sort click as handled.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNoteSelected(Note note, View view) {
        Intent intent = new Intent(this.getApplication(), NoteEditorActivity.class);
        // The editor looks up the verse by this id and reaches the note through it.
        intent.putExtra(NoteEditorActivity.ARG_VERSE_ID, note.getVerse().getId());

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.findViewById(R.id.contentText), "note"));

        ActivityCompat.startActivity(this, intent, options.toBundle());
    }

    @Override
    public void onReferenceSelected(String ref) {
        Intent intent = new Intent(this.getApplication(), VerseActivity.class);
        intent.putExtra("ref", ref);
        this.startActivity(intent);
    }

    @Override
    public void onOrderChanged(NotesAdapter.Order order) {
        // Stays 0 only if an Order value has no case below.
        int orderMessageId = 0;
        switch (order) {
            case Verse:
                orderMessageId = R.string.note_order_by_verse;
                break;
            case Modification:
                orderMessageId = R.string.note_order_by_modified;
                break;
            case Creation:
                orderMessageId = R.string.note_order_by_creation;
                break;
        }

        Snackbar.make(this.findViewById(R.id.list), orderMessageId, Snackbar.LENGTH_SHORT)
                .show();
    }
}
