/*
 * RecyclerView adapter over every stored note, in an order the screen switches between verse, last
 * modification and creation. A live Realm query drives rebinding and asks the host activity to
 * refresh its menu; an empty result shows one placeholder row. Each row shows reference, modified
 * date, verse text and note text; tapping the reference or the row goes to the listener, and a
 * swipe asks NotesManager to delete the note, then removes or restores the row.
 */
package org.evbenix.be.notes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.evbenix.be.R;
import org.evbenix.be.SwipeToDeleteCallback;
import org.evbenix.be.model.Book;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Note;
import org.evbenix.be.model.Verse;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteHolder> {
    public enum Order {
        Verse,
        Modification,
        Creation
    }

    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * Shared formatter for the modified date on each row, Romanian locale.
     */
    public static final DateFormat DF = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, new Locale("ro"));

    private final Listener listener;
    /**
     * The constructor's query applies no sort; sorting takes effect the first time setOrder runs.
     */
    private Order order = Order.Verse;
    private RealmResults<Note> notes;

    /**
     * The activity argument is also cast to NotesActivity and to Context, so it must be both.
     */
    public NotesAdapter(Listener activity, RecyclerView recyclerView) {
        Realm realm = Realm.getDefaultInstance();

        this.notes = realm.where(Note.class).findAll();
        realm.close();

        // Keep in sync
        this.notes.addChangeListener((collection, changeSet) -> {
            ((NotesActivity) activity).invalidateOptionsMenu();
            // Rebinds only when the change set reports an insertion, deletion or modification.
            if (changeSet.getInsertions().length > 0 || changeSet.getDeletions().length > 0 || changeSet.getChanges().length > 0) {
                this.notifyDataSetChanged();
            }
        });
        this.listener = activity;

        // Swipe to delete
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback((Context) activity) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                NoteHolder holder = (NoteHolder) viewHolder;

                // When deletion goes ahead the row is removed; otherwise notifyItemChanged redraws
                // the swiped row back in place.
                NotesManager.deleteNote(holder.note, (Context) activity, deleted -> {
                    if (deleted) {
                        NotesAdapter.this.notifyItemRemoved(viewHolder.getAdapterPosition());
                    } else {
                        NotesAdapter.this.notifyItemChanged(viewHolder.getAdapterPosition());
                    }
                });
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        return isEmpty() ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Nonnull
    @Override
    public NoteHolder onCreateViewHolder(@Nonnull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int layout = R.layout.note_item;

        if (viewType == TYPE_EMPTY) {
            layout = R.layout.note_item_empty;
        }

        final View view = inflater.inflate(layout, parent, false);
        return new NoteHolder(view);
    }

    public Order getOrder() {
        return this.order;
    }

    public void setOrder(Order order) {
        switch (order) {
            case Verse:
                // sort returns new results, so the field is replaced for get and size to read the
                // new order; verse order is ascending by verse id, the others newest first.
                this.notes = this.notes.sort("verse.id", Sort.ASCENDING);
                break;
            case Modification:
                this.notes = this.notes.sort("modified", Sort.DESCENDING);
                break;
            case Creation:
                this.notes = this.notes.sort("created", Sort.DESCENDING);
                break;
            default:
                break;
        }

        this.order = order;
        // The listener hears of the new order before the rows are rebound.
        this.listener.onOrderChanged(this.order);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@Nonnull final NoteHolder holder, final int position) {
        // The placeholder row has nothing to bind and keeps a null note.
        if (this.isEmpty()) return;

        final Note note = this.notes.get(position);
        final Verse verse = note.getVerse();
        final Chapter chapter = verse.getChapter();
        final Book book = chapter.getBook();

        // Same "ref chapter, verse" form as Verse.toRef, e.g. chapter 3, verse 16 gives the book
        // ref and " 3, 16".
        holder.ref.setText(String.format("%s %d, %d", book.getRef(), chapter.getNumber(), verse.getNumber()));
        // Shows "N/A" when the note has no modified date.
        holder.title.setText(note.getModified() != null ? DF.format(note.getModified()) : "N/A");
        // Passes back the TextView's own text, which is the reference string set just above.
        holder.ref.setOnClickListener(r -> listener.onReferenceSelected(((TextView) r).getText().toString()));

        holder.verse.setText(verse.getContent());
        holder.content.setText(note.getText());

        holder.itemView.setOnClickListener(view -> this.listener.onNoteSelected(note, holder.itemView));
        // Stored for the swipe handler, which deletes this note.
        holder.note = note;
    }

    public boolean isEmpty() {
        return this.notes.isEmpty();
    }

    @Override
    public int getItemCount() {
        // One row for the placeholder when empty, otherwise one row per note.
        return isEmpty() ? 1 : this.notes.size();
    }

    public class NoteHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView verse;
        public final TextView content;
        public final TextView ref;
        final ImageButton deleteButton;

        Note note;

        NoteHolder(final View view) {
            super(view);

            this.title = view.findViewById(R.id.titleText);
            this.verse = view.findViewById(R.id.verseText);
            this.content = view.findViewById(R.id.contentText);
            this.ref = view.findViewById(R.id.refText);
            this.deleteButton = view.findViewById(R.id.deleteButton);
        }
    }

    interface Listener {
        void onNoteSelected(Note note, View view);
        void onReferenceSelected(String ref);
        void onOrderChanged(Order order);
    }
}
