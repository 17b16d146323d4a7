/*
 * Connects a chapter page shown in a WebView to per-verse note storage. The page's script calls
 * the JavaScript-interface methods, which pass each request to the main thread, look up the tapped
 * verse and its note, and show a floating popup of actions for the selection. Chosen actions go
 * through handleAction to the clipboard, a dictionary lookup, or a dialog editor that creates,
 * updates or deletes a Realm Note. The page is then updated by evaluating its script functions
 * addNote, removeNote and removeSelection. The verse, note and selected-text fields are shared
 * state: the popup path sets them, and every later action reads whatever the last call stored.
 */
package org.evbenix.be.notes;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.TooltipCompat;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import org.evbenix.be.DictionaryInterface;
import org.evbenix.be.R;
import org.evbenix.be.SettingsActivity;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Note;
import org.evbenix.be.model.Verse;
import org.evbenix.be.utils.AbstractTextWatcher;

public class NotesManager implements ValueCallback<String> {

    /**
     * Bound to the main looper so that work arriving from WebView script calls runs on the UI
     * thread, where views, dialogs and the Realm objects held here are used.
     */
    private final Handler handler;

    private Chapter chapter;
    private WebView webView;
    private Activity activity;
    private Verse verse;
    private Note currentNote;
    private String selectedText;
    /**
     * Inflated once on the first popup and reused afterwards; only their visibility changes
     * between popups.
     */
    private View popupContent, copyTextItem, removeNote, addNote, editNote, dictionaryItem;
    /**
     * When the "dictionary.underlineWords" preference is true, the dictionary action is hidden in
     * the popup, whatever the lookup result.
     */
    private boolean disableDictionary = false;
    /**
     * Non-null only while an action mode started by this class is open, so hideToolbar0 can close
     * it.
     */
    private ActionMode currentAction;
    private PopupWindow popup;
    private EditText currentEditor;
    private DictionaryInterface dictionaryInterface;

    public NotesManager(Activity activity, Chapter chapter, WebView webView) {
        this.activity = activity;
        this.chapter = chapter;
        this.webView = webView;
        this.handler = new Handler(Looper.getMainLooper());
        this.disableDictionary = SettingsActivity.getPreferenceValue("dictionary.underlineWords", activity);
    }

    /**
     * Methods marked as JavaScript interfaces are called on a WebView thread, not the UI thread,
     * so each one only posts its real work to the handler.
     */
    @JavascriptInterface
    public void showNote(String verseId) {
        // The verse id arrives as a string from script; a non-numeric value makes parseInt throw
        // inside the posted task on the main thread.
        handler.post(() -> showNote0(Integer.parseInt(verseId)));
    }

    @JavascriptInterface
    public void hideToolbar() {
        handler.post(this::hideToolbar0);
    }

    @JavascriptInterface
    public void showPopupAtLocation(int x, int y, String verseId, String selectedText) {
        // Stored on the main thread, in order with the other posted actions that read or clear
        // it, so the popup built here sees this call's selection.
        handler.post(() -> {
            this.selectedText = selectedText;
            updateCurrentNote(verseId);
            showPopupAtLocation0(x, y);
        });
    }

    /**
     * Leaves both fields unchanged when no verse in the chapter has the given id, so the popup
     * then reflects the previously selected verse.
     */
    private void updateCurrentNote(String verseId) {
        int verseInt = Integer.parseInt(verseId);
        for (Verse verse : chapter.getVerses()) {
            if (verse.getId() == verseInt) {
                this.currentNote =  verse.getNote();
                this.verse = verse;
                break;
            }
        }
    }

    /**
     * Clearing the field after finish keeps a second hide request from finishing the same mode
     * twice.
     */
    private void hideToolbar0() {
        if(currentAction != null) {
            currentAction.finish();
            currentAction = null;
        }
    }

    /**
     * Opens the editor only for a verse that already has a note; a tap on a verse without one does
     * nothing.
     */
    private void showNote0(int verseId) {
        // Reset first so a missing verse id cannot leave an earlier verse's note in place.
        this.verse = null;
        this.currentNote = null;
        // No break here, so if several verses shared the id the last one would win.
        for (Verse verse : chapter.getVerses()) {
            if (verse.getId() == verseId) {
                this.verse = verse;
                this.currentNote = verse.getNote();
            }
        }
        if (this.currentNote != null) {
            showEditor();
        }

    }

    /**
     * Creates the dictionary helper lazily on the first lookup. showDictionary depends on this
     * having run, which holds because the dictionary action is only visible after this check.
     */
    private boolean hasWordInDictionary() {
        if(dictionaryInterface == null) {
            dictionaryInterface = new DictionaryInterface(activity);
        }
        return this.dictionaryInterface.hasWord(selectedText);
    }

    private void showDictionary() {
        this.dictionaryInterface.showDefinition(selectedText);
    }


    private void showPopupAtLocation0(String verseId) {

        ActionMode.Callback callback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                currentAction = mode;
                menu.clear();

                activity.getMenuInflater().inflate(R.menu.highlight, menu);
                MenuItem addNote = menu.findItem(R.id.addNote);
                MenuItem removeNote = menu.findItem(R.id.removeNote);
                MenuItem editNote = menu.findItem(R.id.editNote);
                MenuItem copyItem = menu.findItem(R.id.copyText);
                MenuItem dictionaryItem = menu.findItem(R.id.dictionary);
                dictionaryItem.setVisible(hasWordInDictionary() && !disableDictionary);
                copyItem.setVisible(!selectedText.isEmpty());
                if (currentNote != null) {
                    addNote.setVisible(false);
                    removeNote.setVisible(true);
                    editNote.setVisible(true);

                } else {
                    addNote.setVisible(true);
                    removeNote.setVisible(false);
                    editNote.setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                mode.finish();
                handleAction(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        };
        ((AppCompatActivity) activity).startSupportActionMode(callback);
    }

    /**
     * Builds the popup content on first use, then on each call sets which actions are visible and
     * shows a new PopupWindow at the page coordinates.
     */
    private void showPopupAtLocation0(int x, int y) {
        if (popupContent == null) {
            popupContent = activity.getLayoutInflater().inflate(R.layout.verse_popup_menu, null);
            addNote = popupContent.findViewById(R.id.addNote);
            TooltipCompat.setTooltipText(addNote, activity.getString(R.string.note_add));
            removeNote = popupContent.findViewById(R.id.removeNote);
            TooltipCompat.setTooltipText(removeNote, activity.getString(R.string.note_deleted));
            editNote = popupContent.findViewById(R.id.editNote);
            TooltipCompat.setTooltipText(editNote, activity.getString(R.string.note_edit));
            copyTextItem = popupContent.findViewById(R.id.copyText);
            TooltipCompat.setTooltipText(copyTextItem, activity.getString(R.string.copy_text));
            dictionaryItem = popupContent.findViewById(R.id.dictionary);
            TooltipCompat.setTooltipText(dictionaryItem, activity.getString(R.string.dictionary_definition));
            // A single listener serves every action button: it closes the popup and then routes by
            // the clicked view's id, so each button's id must match a case in handleAction.
            View.OnClickListener handler = v -> {
                this.popup.dismiss();
                this.handleAction(v.getId());
            };
            copyTextItem.setOnClickListener(handler);
            addNote.setOnClickListener(handler);
            removeNote.setOnClickListener(handler);
            editNote.setOnClickListener(handler);
            dictionaryItem.setOnClickListener(handler);
        }
        // Only one popup is kept on screen; the previous one is closed before a replacement is
        // created.
        if (popup != null) {
            popup.dismiss();
        }
        // An existing note offers remove and edit; without a note, only add is shown.
        if (currentNote != null) {
            addNote.setVisibility(View.GONE);
            removeNote.setVisibility(View.VISIBLE);
            editNote.setVisibility(View.VISIBLE);

        } else {
            addNote.setVisibility(View.VISIBLE);
            removeNote.setVisibility(View.GONE);
            editNote.setVisibility(View.GONE);
        }

        dictionaryItem.setVisibility(hasWordInDictionary() && !disableDictionary ? View.VISIBLE : View.GONE);
        // selectedText is expected to be non-null here; handleAction sets it to null, and only the
        // next popup call restores it.
        copyTextItem.setVisibility(!selectedText.isEmpty() ? View.VISIBLE : View.GONE);

        popup = new PopupWindow(popupContent, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(20);
        }
        float density = activity.getResources().getDisplayMetrics().density;
        // showAsDropDown places the popup below the WebView, so subtracting its height moves the
        // origin to its top edge. Page coordinates are scaled by screen density, and the popup is
        // raised 40 units. With density 2, x=100 and y=300, the offsets are 200 and -height+520.
        popup.showAsDropDown(webView, (int) (x * density), -webView.getHeight() + (int) ((y - 40) * density));
    }

    /**
     * Addition and editing both open the same editor; whether it creates or updates depends on
     * currentNote.
     */
    private void handleAction(int actionID) {
        switch (actionID) {
            case R.id.dictionary:
                showDictionary();
                break;
            case R.id.copyText:
                copyTextToClipboard();
                break;
            case R.id.addNote:
                showEditor();
                break;
            case R.id.editNote:
                showEditor();
                break;
            case R.id.removeNote:
                deleteNote(null);
                break;
        }
        // After any action the stored selection is cleared and the page is told to drop its text
        // selection, even when no case matched.
        selectedText = null;
        this.webView.evaluateJavascript("removeSelection()", this);
    }

    /**
     * Deletes currentNote, with confirmation if the setting asks for it, then removes the page
     * marker and reports the result to the optional callback.
     */
    private void deleteNote(@Nullable NotesManager.DeleteNoteCallback callback) {
        // Read before deletion, because once a Realm object is deleted its fields can no longer be
        // read.
        int verseId = this.currentNote.getVerse().getId();
        NotesManager.deleteNote(currentNote, activity, deleted -> {
            if (deleted) {
                this.webView.evaluateJavascript("removeNote(" + verseId + ")", this);
                Snackbar.make(this.webView, R.string.note_deleted, Snackbar.LENGTH_SHORT)
                        .show();
            }
            if(callback != null) {
                callback.afterNoteDelete(deleted);
            }
        });
    }

    /**
     * Uses currentNote to choose between editing an existing note, which shows its text, date and
     * delete button, and starting a new one, which hides them.
     */
    private void showEditor() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.note_editor_title);
        View v = activity.getLayoutInflater().inflate(R.layout.note_editor_popup, null);
        builder.setView(v);
        currentEditor = v.findViewById(R.id.refText);
        TextView noteInfo = v.findViewById(R.id.noteInfo);
        ImageButton deleteButton = v.findViewById(R.id.deleteButton);
        if (currentNote != null) {
            currentEditor.setText(currentNote.getText());
            noteInfo.setVisibility(View.VISIBLE);
            // Last-modified time is formatted with a full date and short time in the Romanian
            // locale.
            noteInfo.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, new Locale("ro", "RO"))
                    .format(currentNote.getModified()));
        } else {
            noteInfo.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        builder.setPositiveButton(R.string.note_save_button, (dialog, which) -> {
            this.saveNote();
        });
        builder.setNegativeButton(R.string.note_close_button, (dialog, which) -> {
            dialog.cancel();
        });
        // Runs on every dismissal, including after Save. At that point the saved text equals the
        // editor text, so no prompt appears.
        builder.setOnDismissListener(dialog -> checkIfNoteWasModified());
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            this.currentEditor.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(currentEditor, InputMethodManager.SHOW_IMPLICIT);
            }

        });

        // The delete and save buttons are looked up after show(), because the dialog's buttons do
        // not exist until then.
        dialog.show();
        deleteButton.setOnClickListener(view -> {
            // The editor closes only when the note was really deleted; if confirmation is
            // declined, it stays open.
            deleteNote(deleteFinished -> {
                if(deleteFinished) {
                    dialog.dismiss();
                }
            });
        });
        Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A new note starts with Save disabled, while an existing note can be saved at once.
        saveButton.setEnabled(currentNote != null);
        // the save button is only enabled while the editor holds some text
        currentEditor.addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                saveButton.setEnabled(s.length() > 0);
            }
        });
    }

    /**
     * Commits in one Realm transaction; try-with-resources closes the Realm instance afterwards.
     */
    private void saveNote() {
        try(Realm r = Realm.getDefaultInstance()){
            r.executeTransaction(e -> {
                Note note = currentNote;
                Date now = new Date();
                // A new note is linked to its verse in both directions and marked on the page. It
                // is then stored as currentNote, so a later save updates it rather than creating a
                // second one.
                if(note == null) {
                    note = e.createObject(Note.class);
                    note.setCreated(now);
                    note.setVerse(verse);
                    verse.setNote(note);
                    webView.evaluateJavascript("addNote(" + verse.getId() + ")", this);
                    Snackbar.make(webView, R.string.note_added, Snackbar.LENGTH_SHORT).show();
                    currentNote = note;
                }
                // Runs for both new and existing notes, so each save refreshes the modified time
                // and text.
                note.setModified(now);
                note.setText(currentEditor.getText().toString());
            });
        }
    }

    /**
     * Copies the selection as unlabeled plain text and confirms with a snackbar; when the
     * clipboard service is unavailable, nothing happens.
     */
    private void copyTextToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(null, selectedText);
            clipboard.setPrimaryClip(clip);
            Snackbar.make(webView, R.string.text_copied, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the results of the evaluateJavascript calls made with this instance and prints them
     * to standard output.
     */
    @Override
    public void onReceiveValue(String s) {
        System.out.println(s);
    }

    /**
     * Prompts to save when the editor differs from the stored note, or holds text for a note not
     * yet created. Answering yes runs saveNote with the current editor content.
     */
    private void checkIfNoteWasModified() {
        String text = currentEditor.getText().toString();
        // isValid is false for a note deleted in this dialog, so closing after a delete asks
        // nothing.
        if ((currentNote != null && currentNote.isValid() && currentNote.getText().equals(text) == false)
                || ((currentNote == null) && !text.isEmpty())
        ) {
            new AlertDialog.Builder(activity)
                    .setMessage(currentNote == null ? R.string.new_note_message : R.string.note_changed_message)
                    .setNegativeButton(R.string.button_no, null)
                    .setPositiveButton(R.string.button_yes, (dialog, which) -> saveNote())
                    .show();
        }
    }


    /**
     * Public entry point shared with other screens. When the "note.deleteConfirmation" preference
     * is set, a yes/no dialog is shown first: No reports false, and closing the dialog without
     * either button calls the callback not at all.
     */
    public static void deleteNote(Note note, Context context, DeleteNoteCallback callback) {
        if(SettingsActivity.getPreferenceValue("note.deleteConfirmation", context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.delete_note_confirmation);
            builder.setPositiveButton(R.string.button_yes, ((dialog, which) -> {
                deleteNote0(note, callback);
            }));
            builder.setNegativeButton(R.string.button_no, ((dialog, which) -> {
                if (callback != null) {
                    callback.afterNoteDelete(false);
                }
            }));
            builder.show();
        } else {
            deleteNote0(note, callback);
        }
    }

    /**
     * The verse's link to the note is cleared in the same transaction as the deletion. The
     * callback is told true only after the transaction has committed.
     */
    private static void deleteNote0(Note note, DeleteNoteCallback callback) {
        try (Realm r = Realm.getDefaultInstance()){
            r.executeTransaction(realm -> {
                note.getVerse().setNote(null);
                note.deleteFromRealm();
            });
            if (callback != null) {
                callback.afterNoteDelete(true);
            }
        }
    }

    /**
     * Called with true once the note is deleted, or false when confirmation is declined.
     */
    interface DeleteNoteCallback {
        void afterNoteDelete(boolean deleted);
    }
}
