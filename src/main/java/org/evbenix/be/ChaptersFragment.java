/*
 * Shows one book's chapters in a list, loading the book from Realm by the id stored in the
 * fragment's arguments when the view is created. newInstance puts the id in a Bundle so that a
 * fragment recreated by the system can load the same book.
 */
package org.evbenix.be;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;

import org.evbenix.be.model.Book;

public class ChaptersFragment extends Fragment {
    public static final String ARG_BOOK_ID = "bookId";
    private ChaptersAdapter adapter;
    private Realm realm;

    public static ChaptersFragment newInstance(int bookId) {
        ChaptersFragment fragment = new ChaptersFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_BOOK_ID, bookId);
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Works only after onCreateView has created the adapter. It swaps the book and redraws all
     * rows.
     */
    public void setBook(Book book) {
        adapter.setBook(book);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_book_list, container, false);

        LinearLayoutManager layoutManager =  new LinearLayoutManager(view.getContext());
        view.setLayoutManager(layoutManager);

        // Open while the view shows the book's chapters.
        realm = Realm.getDefaultInstance();
        Book book = realm.where(Book.class)
                .equalTo("id", getArguments().getInt(ARG_BOOK_ID))
                .findFirst();

        // The hosting activity must implement ChaptersAdapter.Listener and also be a Context.
        adapter = new ChaptersAdapter(book, (ChaptersAdapter.Listener) getActivity());
        view.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }
}
