/*
 * Configures an ItemTouchHelper callback with dragging off and only left swipes on, leaving
 * subclasses to act on the swipe.
 */
package org.evbenix.be;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swiping a row to the left deletes it; callers implement onSwiped. Rows cannot be moved.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public SwipeToDeleteCallback(Context context) {
        // No drag directions, so rows cannot be picked up and reordered; only a left swipe reaches
        // onSwiped.
        super(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
            @NonNull RecyclerView.ViewHolder target) {
        return false;
    }
}
