/*
 * Lists every book with its short ref, title and a chapter summary from BibleUtils, as a reference
 * guide opened from the reference dialog's info button. The adapter reads the query results
 * directly, so the Realm opened in onCreate must stay open until onDestroy closes it. The Up
 * button just finishes the screen.
 */
package org.evbenix.be;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;

import org.evbenix.be.model.Book;
import org.evbenix.be.utils.BibleUtils;

public class BibleReferencesListActivity extends AppCompatActivity {
  private Realm realm;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bible_references_list_activity);
    RecyclerView recyclerView = findViewById(R.id.refList);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // The rows read the live results, so the Realm stays open until the screen is destroyed.
    realm = Realm.getDefaultInstance();
    recyclerView.setAdapter(new RefAdapter(realm.where(Book.class).findAll()));
    // The Up arrow is handled in onOptionsItemSelected by finishing the activity.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Closing the Realm makes the adapter's results unusable, so this must stay the last use of
    // them.
    realm.close();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Finishing returns to whichever screen opened this one rather than navigating to a fixed
      // parent.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private class RefAdapter extends RecyclerView.Adapter<RefAdapter.RefHolder> {
    /**
     * Live results from the activity's Realm; getItemCount and binding read them directly, without
     * copying.
     */
    private RealmResults<Book> books;

    RefAdapter(RealmResults<Book> books) {
      this.books = books;
    }

    class RefHolder extends RecyclerView.ViewHolder {
      TextView refText;
      TextView subtitleText;
      TextView titleText;

      RefHolder(@NonNull View itemView) {
        super(itemView);
        refText = itemView.findViewById(R.id.refText);
        titleText = itemView.findViewById(R.id.titleText);
        subtitleText = itemView.findViewById(R.id.subtitleText);
      }
    }

    @NonNull @Override
    public RefHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = getLayoutInflater().inflate(R.layout.bible_references_list_item, parent, false);
      return new RefHolder(view);
    }

    @Override public void onBindViewHolder(@NonNull RefHolder holder, int position) {
      // The adapter position is used as a direct index into the query results.
      Book book = books.get(position);
      holder.refText.setText(book.getRef());
      holder.titleText.setText(book.getTitle());
      holder.subtitleText.setText(BibleUtils.bookChapterAsTitle(book, BibleReferencesListActivity.this));
    }

    @Override public int getItemCount() {
      return books.size();
    }
  }
}
