/*
 * Lists the books of the first stored Bible in a RecyclerView, split into two collapsible sections
 * that the constructor fills from Realm by each book's New Testament flag. The adapter keeps a
 * flat items list that mixes Section headers and Book rows. prepareItemList rebuilds that list
 * from the sections, getItemViewType picks a layout by each entry's class, and onBindViewHolder
 * fills the row. Tapping a header flips its expanded flag and rebuilds the list. Tapping a book
 * hands it to the Listener, which must also be a Context because the string lookups cast it to
 * one.
 */
package org.evbenix.be;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.evbenix.be.model.Bible;
import org.evbenix.be.model.Book;
import org.evbenix.be.utils.BibleUtils;

public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.BookHolder> {
    private static final int TYPE_LABEL = 1;
    private static final int TYPE_BOOK = 2;
    private Listener listener;
    /**
     * Flat rows as the RecyclerView sees them: each section is followed by its books only when it
     * is expanded. With both sections collapsed it holds just the two headers.
     */
    private List items = new ArrayList();
    private List<Section> sections = new ArrayList<>();
    /**
     * A header row. expanded starts false, so every book row stays hidden until its header is
     * tapped.
     */
    private class Section {
        String title;
        String subTitle;
        boolean expanded;

        List<Book> books = new ArrayList<>();
    }
    public BooksAdapter(@Nonnull Listener listener) {
        this.listener = listener;

        Section ot = new Section();
        ot.title=getString(R.string.OT);

        Section nt = new Section();
        nt.title = getString(R.string.NT);

        RealmQuery<Bible> query = Realm.getDefaultInstance().where(Bible.class);
        // With no Bible stored, no section is added and items stays empty, so the list shows zero
        // rows.
        if (query.count() > 0) {
            Bible bible = query.findFirst();
            RealmList<Book> books = bible.getBooks();
            for (Book book : books) {
                if (book.isNewTestament())
                    nt.books.add(book);
                else
                    ot.books.add(book);
            }
            sections.add(ot);
            sections.add(nt);

            // Each subtitle is the formatted books string filled with that section's book count.
            ot.subTitle = getString(R.string.books, ot.books.size());
            nt.subTitle = getString(R.string.books, nt.books.size());
            prepareItemList();
        }
    }

    public void setListener(@Nonnull Listener listener) {
        this.listener = listener;
    }

    private String getString(int id) {
        return ((Context)listener).getString(id);
    }
    private String getString(int id, Object ... args) {
        return ((Context)listener).getString(id, args);
    }
    private void prepareItemList() {
        items.clear();
        for (Section s : sections) {
            items.add(s);
            if (s.expanded)
                items.addAll(s.books);
        }
    }

    @Override
    @NonNull
    public BookHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_BOOK ? R.layout.fragment_book_item : R.layout.fragment_book_label;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new BookHolder(view);
    }
    @Override
    public int getItemViewType(int position) {
        // Positions follow items. With OT expanded over n books, position 0 is the OT header,
        // positions 1 to n are its books and n+1 is the NT header.
        return items.get(position) instanceof Section ? TYPE_LABEL : TYPE_BOOK;
    }

    @Override
    public void onBindViewHolder(@Nonnull BookHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_LABEL) {
            final Section section = (Section) items.get(position);
            holder.title.setText(section.title);
            holder.subtitle.setText(section.subTitle);
            holder.icon.setImageResource(section.expanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            // Toggling rebuilds items and redraws every row, because the count and positions of
            // all rows after this header change.
            holder.itemView.setOnClickListener(view -> {
                section.expanded = !section.expanded;
                prepareItemList();
                notifyDataSetChanged();
            });
        } else {
            final Book book = (Book) items.get(position);
            holder.title.setText(book.getTitle());
            holder.subtitle.setText(BibleUtils.bookChapterAsTitle(book, (Context) listener));
            holder.itemView.setOnClickListener(view -> listener.onBookSelected(book));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class BookHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView prefix;
        public final TextView subtitle;
        public ImageView icon;

        public BookHolder(View view) {
            super(view);
            title = view.findViewById(R.id.titleText);
            prefix = view.findViewById(R.id.refText);
            subtitle = view.findViewById(R.id.subtitleText);
            icon = view.findViewById(R.id.button);

            // Book rows show no reference prefix, so the refText view is hidden in layouts that
            // have one.
            if (prefix != null)
               prefix.setVisibility(View.GONE);
        }
    }

    public interface Listener {
        public void onBookSelected(Book book);
    }
}
