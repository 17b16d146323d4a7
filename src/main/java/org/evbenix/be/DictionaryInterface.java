/*
 * Bridges a WebView's JavaScript to the Realm dictionary: script can fetch all headwords, test
 * whether a word exists and ask for its definition to pop up. Each method opens its own Realm
 * instance and closes it with try-with-resources, since JavaScript calls arrive on a thread other
 * than the main one. showDefinition moves the popup work onto the main thread. showPopup then
 * renders the definition's title and content as HTML in a centered PopupWindow.
 */
package org.evbenix.be;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import org.evbenix.be.model.DictionaryDefinition;
import org.evbenix.be.model.DictionaryWord;

public class DictionaryInterface {
    /**
     * Static, like cache, so every instance shares one word string and only one thread builds it
     * at a time.
     */
    private static final Object lock = new Object();
    /**
     * Soft, so the garbage collector may drop the string under memory pressure, after which
     * getWords rebuilds it.
     */
    private static SoftReference<String> cache;
    private Handler handler;
    /**
     * Weak, so this bridge does not keep the Context alive.
     */
    private WeakReference<Context> context;

    public DictionaryInterface(Context context) {
        this.context = new WeakReference<>(context);
    }

    private Context getContext() {
        return context.get();
    }

    @JavascriptInterface
    public String getWords() {
        synchronized (lock) {
            String result = cache != null ? cache.get() : null;
            if (result == null) {
                StringBuilder builder = new StringBuilder();
                try (Realm defaultInstance = Realm.getDefaultInstance()) {
                    RealmQuery<DictionaryWord> query = defaultInstance.where(DictionaryWord.class);
                    for (DictionaryWord word : query.findAll()) {
                        // Each word is followed by one space, so the words a and b give "a b ".
                        builder.append(word.getWord()).append(' ');
                    }
                }
                result = builder.toString();
                cache = new SoftReference<>(result);
            }
            return result;
        }
    }

    @JavascriptInterface
    public boolean hasWord(String word) {
        boolean result;
        try (Realm defaultInstance = Realm.getDefaultInstance()) {
            // The query compares against the lowercased word, in the same way
            // showDefinitionInternal does.
            RealmQuery<DictionaryWord> query = defaultInstance.where(DictionaryWord.class)
                    .equalTo("word", word.toLowerCase());

            result = query.findFirst() != null;
        }
        return result;
    }

    @JavascriptInterface
    public void showDefinition(String word) {
        // Views may only be touched on the main thread. Calls from the JavaScript bridge thread
        // are therefore posted to a Handler on the main looper, which is created on first use.
        if (getContext().getMainLooper().getThread() == Thread.currentThread()) {
            showDefinitionInternal(word);
        } else {
            System.out.println(">>>>> SHOW DEFINITION >>" + word+"<<");
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            handler.post(() -> showDefinitionInternal(word));
        }
    }

    private void showDefinitionInternal(String word) {
        try (Realm defaultInstance = Realm.getDefaultInstance()) {
            RealmQuery<DictionaryWord> query = defaultInstance.where(DictionaryWord.class)
                    .equalTo("word", word.toLowerCase());

            DictionaryWord dictionaryWord = query.findFirst();
            // A word not found in the dictionary shows nothing.
            if (dictionaryWord != null) {
                showPopup(dictionaryWord);
            }
        }
    }

    private void showPopup(DictionaryWord word) {
        LayoutInflater layoutInflater
                = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.dictionary_popup,null);
        WebView webView = customView.findViewById(R.id.webView);

        StringBuilder builder = new StringBuilder();
        builder.append("<!doctype html><html lang=\"ro\"><head><meta charset=\"utf-8\"></head><body style='margin:0;'>");
        DictionaryDefinition definition = word.getDefinition();
        builder.append("<b>").append(definition.getTitle()).append("</b>");
        builder.append("<p>").append(definition.getContent()).append("</p>");
        builder.append("</body></html>");

        webView.loadDataWithBaseURL(null, builder.toString(), "text/html", "utf-8", null);

        // Built with zero size and then sized below to wrap its content.
        PopupWindow popupWindow = new PopupWindow(
                customView,
                0, 0,
                true
        );

        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        // With a background drawable set and outside touches enabled, a tap outside the popup
        // dismisses it.
        popupWindow.setOutsideTouchable(true);

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20.0f);
        }

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        popupWindow.showAtLocation(customView, Gravity.CENTER, 0,0);
    }
}
