/*
 * Keeps a live Realm query of all SearchHistory rows, sorted by modified time with the newest
 * first, and redraws the whole list whenever that query changes. The listener constructor opens a
 * Realm that only close releases, so the owner has to call close when finished. The no-argument
 * adapter has no Realm and reports zero items. setRecyclerView attaches swipe-to-delete, which
 * removes a row's stored entry, and the change listener then refreshes the list.
 */
package org.evbenix.be.search;

import android.content.Context;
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

import org.evbenix.be.R;
import org.evbenix.be.SwipeToDeleteCallback;
import org.evbenix.be.model.SearchHistory;
import org.evbenix.be.utils.HistoryUtil;

/**
 * Lists the stored searches, most recently used first, and follows the data as searches are
 * added. The adapter made without a listener shows nothing.
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryHolder> {
    private Listener listener;
    /**
     * Opened only by the listener constructor; the live results and swipe deletion need it to stay
     * open until close.
     */
    private Realm realm;
    private RealmResults<SearchHistory> history;

    public SearchHistoryAdapter() {
    }

    public SearchHistoryAdapter(Listener listener) {
        this.listener = listener;
        this.realm = Realm.getDefaultInstance();
        this.history = realm.where(SearchHistory.class).sort("modified", Sort.DESCENDING).findAll();
        // Every change, including a new search or a swipe delete, rebinds every row, because the
        // change set is ignored.
        this.history.addChangeListener((collection, changeSet) -> notifyDataSetChanged());
    }

    public static void clearHistory() {
        HistoryUtil.clearHistory();
    }

    /**
     * Attaches swipe-left deletion. The list also shows search results, whose rows do not swipe.
     */
    public void setRecyclerView(RecyclerView recyclerView, Context context) {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(context) {
            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Returning 0 turns swiping off for that row.
                return viewHolder instanceof HistoryHolder ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Only the adapter made with a listener, and so with a Realm, shows history rows.
                SearchHistory entry = ((HistoryHolder) viewHolder).entry;
                // The row is not removed from the adapter here; the deletion changes the live
                // results, and the change listener then refreshes the list.
                realm.executeTransaction(r -> entry.deleteFromRealm());
            }
        };
        new ItemTouchHelper(swipeToDeleteCallback).attachToRecyclerView(recyclerView);
    }

    public void close() {
        // The no-argument adapter never opened a Realm.
        if (realm != null) {
            realm.close();
        }
    }

    @NonNull
    @Override
    public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_item, parent, false);
        return new HistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
        // history is a live result, so position indexes the current sort order at the time of
        // binding.
        SearchHistory entry = history.get(position);
        holder.entry = entry;
        holder.query.setText(entry.getQuery());
        holder.hits.setText(holder.itemView.getContext().getString(R.string.history_hits, entry.getHits()));
        // Uses the entry captured at bind time; the no-argument adapter reports no items and so
        // never binds, which means listener is non-null here.
        holder.itemView.setOnClickListener(view -> listener.onItemSelected(entry));
    }

    @Override
    public int getItemCount() {
        return history == null ? 0 : history.size();
    }

    public interface Listener {
        void onItemSelected(SearchHistory searchHistory);
    }

    static class HistoryHolder extends RecyclerView.ViewHolder {
        final TextView query;
        final TextView hits;
        /**
         * Set on each bind so that onSwiped can find the stored row behind this holder.
         */
        SearchHistory entry;

        HistoryHolder(View view) {
            super(view);
            query = view.findViewById(R.id.titleText);
            hits = view.findViewById(R.id.subtitleText);
        }
    }
}
