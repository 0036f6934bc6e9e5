/*
 * Tells whether a RecyclerView sits at its top: create returns true when the list cannot scroll up
 * any further.
 */
package com.brivato.dragTopLayout;

import android.support.v7.widget.RecyclerView;

/**
 * The event a scrolling list posts on EventBus for DragTopLayout: whether the list is scrolled to
 * its top, which is when dragging the top panel open may take over the touch.
 */
public class RecyclerViewEvent {

    private RecyclerViewEvent() {
    }

    public static Boolean create(RecyclerView recyclerView) {
        return !recyclerView.canScrollVertically(-1);
    }
}
