/*
 * RecyclerView decoration that leaves a fixed gap below every item, including the last.
 */
package com.brivato.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    public SpacingItemDecoration(Context context, int spacing) {
        // The dp value is converted once and truncated, e.g. 5 dp at density 1.5 gives 7 px.
        this.spacing = (int) dpToPx(context, spacing);
    }

    @Override public void getItemOffsets(
            Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = spacing;
    }
    public static float dpToPx(Context context, float dp) {
        return context.getResources().getDisplayMetrics().density * dp;
    }
}
