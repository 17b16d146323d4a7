/*
 * Shows the BooksAdapter list and keeps it across activity recreation by storing the adapter and
 * the first visible row in a ViewModel scoped to the activity. onCreateView reuses or creates the
 * adapter, then scrolls to the saved row. onDestroyView records that row before the view goes
 * away.
 */
package org.evbenix.be;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BooksFragment extends Fragment {
    public static BooksFragment newInstance() {
        return new BooksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Lives as long as the activity's ViewModel store, so the adapter's expanded sections survive
     * a rotation. scrollPosition starts at 0, the top of the list.
     */
    public static class BooksModel extends ViewModel {
        BooksAdapter booksAdapter;
        int scrollPosition;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_book_list, container, false);

        LinearLayoutManager layMgr =  new LinearLayoutManager(view.getContext());
        view.setLayoutManager(layMgr);

        BooksModel model = ViewModelProviders.of(getActivity()).get(BooksModel.class);
        BooksAdapter adapter;
        if (model.booksAdapter != null) {
            adapter = model.booksAdapter;
            // A recreated activity takes the taps over from the one that made the adapter.
            adapter.setListener((BooksAdapter.Listener) getActivity());
        } else {
            // The activity must implement BooksAdapter.Listener and, because the adapter looks up
            // strings through it, must also be a Context.
            adapter = new BooksAdapter((BooksAdapter.Listener) getActivity());
            model.booksAdapter = adapter;
        }
        view.setAdapter(adapter);
        layMgr.scrollToPosition(model.scrollPosition);

        return view;
    }

    @Override
    public void onDestroyView() {
        BooksModel model = ViewModelProviders.of(getActivity()).get(BooksModel.class);
        RecyclerView view = (RecyclerView) getView();
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
        // Saved here so that the next onCreateView can scroll back to this row.
        model.scrollPosition = layoutManager.findFirstVisibleItemPosition();

        super.onDestroyView();
    }
}
