/*
 * Drives paged loading for a RecyclerView with a LinearLayoutManager. On each scroll it broadcasts
 * a RecyclerViewEvent, and when the last visible rows come close enough to the end, it asks the
 * subclass for the next page through loadMore. A loading flag blocks further requests until the
 * adapter's item count grows past the count seen at the last load.
 */
package com.brivato.helpers;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brivato.dragTopLayout.RecyclerViewEvent;

/**
 * Abstract class to support continuous scrolling in {@link RecyclerView}.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public static String TAG = BaseScrollListener.class.getSimpleName();

    // The minimum number of items to have below your current scroll position before loading more.
    private int visibleThreshold = 3;
    // The current offset index of data you have loaded
    private int offset = 0;
    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    private LinearLayoutManager layoutManager;

    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        // Posted on every scroll callback, before the paging check, so subscribers see scrolls
        // even while paging is blocked.
        de.greenrobot.event.EventBus.getDefault().post(RecyclerViewEvent.create(view));

        visibleItemCount = view.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // Example: previousTotal is 0 and 10 items arrive, so loading clears and previousTotal
        // becomes 10.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // With 10 items, 5 visible and the first at position 3: 10 - 5 = 5 ≤ 3 + 3 = 6, so offset
        // becomes 10 and loadMore(10) runs.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached
            visibleThreshold = 3;
            // The offset grows by a fixed 10 per request, so the first call passes 10 and the page
            // at 0 is assumed already loaded.
            offset += 10;
            loadMore(offset);

            loading = true;
        }
    }

    public abstract void loadMore(int offset);

    /**
     * Sets loading, so nothing fires until items appear again; the first growth above 0 re-arms
     * paging.
     */
    public void reset() {
        loading = true;
        offset = 0;
        totalItemCount = 0;
        previousTotal = 0;
    }

    /**
     * Paging stays off until the item count grows again. The threshold of 0 then fires only once
     * the last item is in view, and firing restores it to 3.
     */
    public void disable(){
        loading = true;
        visibleThreshold = 0;
    }
}
