/*
 * Shows a dialog where the user types a Bible reference, with book abbreviations autocompleted and
 * their long names shown beneath. On Enter or the positive button, the text is checked by
 * BibleRef.findReference. An error message is shown in red and the dialog stays open. On success
 * the result goes to the callback if one was given, or else VerseActivity opens with the typed
 * text. The dialog, editor and info fields are set by showReferenceDialog, so searchReference only
 * works after it.
 */
package org.evbenix.be;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.evbenix.be.model.BibleRef;
import org.evbenix.be.model.Book;
import org.evbenix.be.utils.AbstractTextWatcher;
import org.evbenix.be.utils.KeyboardUtils;

public class BibleReference {
  interface ReferenceCallback {
    void onReferenceSearch(BibleRef.Result result);
  }

  private Activity activity;
  private AutoCompleteTextView editor;
  private AlertDialog dialog;
  private TextView info;
  /**
   * Stays null with the one-argument constructor, which makes a successful search open
   * VerseActivity directly.
   */
  private ReferenceCallback callback;

  public BibleReference(Activity activity) {
    this.activity = activity;
  }

  public BibleReference(Activity activity, ReferenceCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  public void showReferenceDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.reference_title);
    LayoutInflater inflater = LayoutInflater.from(activity);
    View view = inflater.inflate(R.layout.reference_dialog, null);
    builder.setView(view);
    ImageButton infoButton = view.findViewById(R.id.infoButton);
    infoButton.setOnClickListener(v -> {
      Intent intent = new Intent(activity, BibleReferencesListActivity.class);
      activity.startActivity(intent);
    });
    editor = view.findViewById(R.id.refText);
    // Suggestions appear from the first typed character.
    editor.setThreshold(1);
    editor.setOnKeyListener((v, keyCode, event) -> {

      // Enter is consumed on both press and release, but only the press searches, so one keystroke
      // runs one search.
      if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        // Perform action on key press, not again on its release
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          searchReference();
        }
        return true;
      }

      return false;
    });
    // Book refs are copied into plain wrappers, so the adapter can still use them after this Realm
    // is closed.
    try (Realm realm = Realm.getDefaultInstance()) {
      List<BookWrapper> books = new ArrayList<>();
      for (Book book : realm.where(Book.class).findAll()) {
        books.add(new BookWrapper(book));
      }

      editor.setAdapter(
          new ArrayAdapter<BookWrapper>(activity, R.layout.autocompletion_ref_item, R.id.autocompleteText,
              books) {
            @Override public @NonNull View getView(int position, @Nullable View convertView,
                @NonNull ViewGroup parent) {
              View v = super.getView(position, convertView, parent);
              BookWrapper book = getItem(position);
              ((TextView) v.findViewById(R.id.subtitleText)).setText(book.subtitle);
              return v;
            }
          });
    }
    info = view.findViewById(R.id.infoText);
    // A null listener here is replaced after show(), since getButton returns the button only once
    // the dialog is shown; that replacement does not dismiss, so an invalid reference keeps the
    // dialog open.
    builder.setPositiveButton(R.string.reference_yes_button, null);
    builder.setNegativeButton(R.string.reference_no_button,
        (dialog, which) -> dialog.cancel());
    dialog = builder.create();
    dialog.setOnShowListener(dialogInterface -> KeyboardUtils.show(editor));
    dialog.show();
    final Button searchButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // Search stays disabled until the editor has at least one character.
    searchButton.setEnabled(false);
    searchButton.setOnClickListener(v -> searchReference());
    editor.addTextChangedListener(new AbstractTextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        searchButton.setEnabled(s.length() > 0);
      }
    });
  }

  private void searchReference() {
    String reference = editor.getText().toString();

    BibleRef.Result ref = BibleRef.findReference(reference, activity);
    System.out.println("============ > message = " + ref.message);
    // A non-null message means the reference was not found; it is shown and the dialog stays open.
    if (ref.message != null) {
      info.setTextColor(Color.RED);
      info.setText(ref.message);
    } else {
      if (callback != null) {
        callback.onReferenceSearch(ref);
      } else {
        Intent intent = new Intent(activity, VerseActivity.class);
        // The raw typed text is passed on, not the parsed result.
        intent.putExtra("ref", reference);
        activity.startActivity(intent);
      }
      KeyboardUtils.hide(activity);
      dialog.dismiss();
    }
  }

  private static class BookWrapper {
    String ref;
    String subtitle;

    public BookWrapper(Book book) {
      this.ref = book.getRef();
      this.subtitle = book.getLongRef();
    }

    /**
     * ArrayAdapter uses toString for filtering, display and the text put into the editor, so
     * suggestions match and insert the short ref.
     */
    @Override public String toString() {
      return ref;
    }
  }
}
