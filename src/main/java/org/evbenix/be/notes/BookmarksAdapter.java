/*
 * Feeds a RecyclerView with all stored bookmarks, newest first, from a live Realm query whose
 * change listener redraws the whole list. When no bookmarks exist it shows a single placeholder
 * row of its own view type instead of an empty list. Swiping a row deletes its bookmark inside a
 * Realm transaction, and tapping a row hands the bookmark to the caller's listener.
 */
package org.evbenix.be.notes;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import javax.annotation.Nonnull;

import org.evbenix.be.R;
import org.evbenix.be.SwipeToDeleteCallback;
import org.evbenix.be.model.Bookmark;
import org.evbenix.be.model.Chapter;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BookmarkHolder> {
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * Live Realm results that update in place after writes, which the change listener below reacts
     * to.
     */
    private RealmResults<Bookmark> bookmarks;
    private Listener listener;

    public BookmarksAdapter(RecyclerView recyclerView, Listener listener) {
        this.listener = listener;
        Realm realm = Realm.getDefaultInstance();
        // Sorted on the created field in descending order, so the newest bookmark is at position
        // 0.
        this.bookmarks = realm.where(Bookmark.class).sort("created", Sort.DESCENDING).findAll();
        // Any change, including the deletes made by the swipe handler, rebinds every row.
        this.bookmarks.addChangeListener((collection, changeSet) -> {
            this.notifyDataSetChanged();
        });
        realm.close();

        // Swipe to delete
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(recyclerView.getContext()) {
            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // The placeholder row holds no bookmark to delete.
                return viewHolder.getItemViewType() == TYPE_EMPTY ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Only item rows can be swiped, and onBindViewHolder sets holder.bookmark on each
                // of them, so the bookmark here is the one shown in the swiped row.
                BookmarkHolder holder = (BookmarkHolder) viewHolder;

                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(r -> {
                        holder.bookmark.deleteFromRealm();
                    });
                }

                // The holder still reports the swiped row's position after the delete. The last
                // bookmark's row stays, as the placeholder.
                if (isEmpty())
                    BookmarksAdapter.this.notifyItemChanged(viewHolder.getAdapterPosition());
                else
                    BookmarksAdapter.this.notifyItemRemoved(viewHolder.getAdapterPosition());
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored: either the list is empty and its only row is the placeholder,
        // or every row is a bookmark.
        return isEmpty() ? TYPE_EMPTY : TYPE_ITEM;
    }

    private boolean isEmpty() {
        return this.bookmarks.isEmpty();
    }

    @Nonnull
    @Override
    public BookmarkHolder onCreateViewHolder(@Nonnull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout = R.layout.bookmark_item;

        if (viewType == TYPE_EMPTY) {
            layout = R.layout.bookmark_item_empty;
        }

        View view = inflater.inflate(layout, parent, false);
        return new BookmarkHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkHolder holder, int position) {
        // The placeholder row uses the empty layout and keeps its holder's bookmark null.
        if (this.isEmpty()) {
            return;
        }

        Bookmark bookmark = this.bookmarks.get(position);
        holder.setBookmark(bookmark);
        holder.itemView.setOnClickListener(view -> {
            this.listener.onBookmarkSelected(bookmark);
        });
    }

    @Override
    public int getItemCount() {
        // An empty result still reports one row for the placeholder; with three bookmarks this
        // returns 3.
        return this.isEmpty() ? 1 : this.bookmarks.size();
    }

    @FunctionalInterface
    public interface Listener {
        void onBookmarkSelected(Bookmark bookmark);
    }

    /**
     * Keeps the bound bookmark so the swipe handler can delete the row's object.
     */
    public static class BookmarkHolder extends RecyclerView.ViewHolder {
        protected Bookmark bookmark;

        protected TextView title;
        protected TextView subtitle;

        public BookmarkHolder(@NonNull View view) {
            super(view);

            this.title = view.findViewById(R.id.titleText);
            this.subtitle = view.findViewById(R.id.subTitleText);
        }

        void setBookmark(Bookmark bookmark) {
            this.bookmark = bookmark;
            Chapter chapter = bookmark.getChapter();

            // Title is the book's long ref, a space and the chapter number.
            this.title.setText(chapter.getBook().getLongRef() + " " + chapter.getNumber());
            // Date.toString gives the creation time in its fixed default format.
            this.subtitle.setText(bookmark.getCreated().toString());
        }
    }
}
