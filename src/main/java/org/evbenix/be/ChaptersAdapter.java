/*
 * Lists the chapters of one book in a RecyclerView, showing each chapter's number, title and verse
 * count, and passes a tapped chapter to the Listener. The Listener must also be a Context, because
 * onBindViewHolder casts it to one for string lookups. setBook swaps the book and its chapter
 * list, but the caller must then notify the adapter, as ChaptersFragment.setBook does.
 */
package org.evbenix.be;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.RealmList;

import javax.annotation.Nonnull;

import org.evbenix.be.model.Book;
import org.evbenix.be.model.Chapter;

public class ChaptersAdapter extends RecyclerView.Adapter<ChaptersAdapter.BookHolder> {
    private final Listener listener;
    /**
     * Taken from the book's chapter list and replaced together with book in setBook, so both
     * fields always describe the same book.
     */
    private RealmList<Chapter> chapters;
    private Book book;

    public ChaptersAdapter(@Nonnull Book book, @Nonnull Listener listener) {
        this.book = book;
        chapters = book.getChapters();
        this.listener = listener;
    }

    @Override
    @Nonnull
    public BookHolder onCreateViewHolder(@Nonnull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_book_item, parent, false);
        return new BookHolder(view);
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
        this.chapters = book.getChapters();
    }

    @Override
    public void onBindViewHolder(@Nonnull BookHolder holder, int position) {
        Context context = (Context) listener;
        Chapter chapter = chapters.get(position);
        holder.prefix.setText(Integer.toString(chapter.getNumber()));
        holder.title.setText(chapter.getTitle());

        int count = chapter.getVerses().size();
        // Counts above 19 use of_verses and the rest use verses. For example, 20 verses picks
        // of_verses and 19 picks verses.
        if (count > 19) {
            holder.subtitle.setText(context.getString(R.string.of_verses, count));
        } else {
            holder.subtitle.setText(context.getString(R.string.verses, count));
        }

        holder.itemView.setOnClickListener(view -> listener.onChapterSelected(chapter));
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    /**
     * Holds the shared book item layout, in which prefix shows the chapter number.
     */
    public class BookHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView prefix;
        public final TextView subtitle;

        public BookHolder(View view) {
            super(view);
            prefix = view.findViewById(R.id.refText);
            title = view.findViewById(R.id.titleText);
            subtitle = view.findViewById(R.id.subtitleText);
        }
    }

    public interface Listener {
        public void onChapterSelected(Chapter chapter);
    }
}
