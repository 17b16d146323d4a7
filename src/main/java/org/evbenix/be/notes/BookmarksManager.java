/*
 * Static helpers for bookmarks: a count check against Realm and a popup that lists them. The popup
 * puts a BookmarksAdapter on an inflated list and wraps the caller's listener so each pick also
 * dismisses the popup. With no listener given, a pick opens VerseActivity at the bookmarked
 * chapter and scroll position.
 */
package org.evbenix.be.notes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import io.realm.Realm;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.evbenix.be.R;
import org.evbenix.be.VerseActivity;
import org.evbenix.be.model.Bookmark;
import org.evbenix.be.model.Chapter;

public class BookmarksManager {
    public static boolean hasBookmarks() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // try-with-resources closes this Realm instance after counting; true once at least one
            // bookmark exists.
            return realm.where(Bookmark.class).count() > 0;
        }
    }

    public static void showBookmarksPopup(@Nonnull Context context, @Nullable BookmarksAdapter.Listener listener) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.bookmarks_list, null);

        RecyclerView bookmarksList = popupView.findViewById(R.id.bookmarksList);
        // Starts at size 0 with focus enabled; the real size is set to WRAP_CONTENT below.
        PopupWindow popupWindow = new PopupWindow(popupView, 0, 0, true);
        bookmarksList.setLayoutManager(new LinearLayoutManager(context));

        if (listener == null) {
            // Default action builds a "ref chapter" reference and passes the saved scroll position
            // along with it.
            listener = bookmark -> {
                Intent intent = new Intent(context, VerseActivity.class);
                Chapter chapter = bookmark.getChapter();
                intent.putExtra("ref", chapter.getBook().getRef() + " " + chapter.getNumber());
                intent.putExtra("scroll", bookmark.getPosition());
                context.startActivity(intent);
            };
        }

        // The lambda below needs an effectively final variable, and listener may have been
        // reassigned above.
        BookmarksAdapter.Listener finalListener = listener;
        // Dismisses only after the chosen listener has run, so every selection closes the popup.
        bookmarksList.setAdapter(new BookmarksAdapter(bookmarksList, bookmark -> {
            finalListener.onBookmarkSelected(bookmark);
            popupWindow.dismiss();
        }));

        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20);
        }

        // Opaque white background behind the list.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }
}
