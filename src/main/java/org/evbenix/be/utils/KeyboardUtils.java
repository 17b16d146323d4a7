/*
 * Shows or hides the soft keyboard through InputMethodManager.
 */
package org.evbenix.be.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import javax.annotation.Nonnull;

public class KeyboardUtils {

    private KeyboardUtils() {}

    /**
     * Uses the window token of the focused view; when no view has focus, nothing happens.
     */
    public static void hide(@Nonnull Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view first. toggleSoftInput flips the current state, so calling this while the
     * keyboard is shown hides it.
     */
    public static void show(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager )view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
