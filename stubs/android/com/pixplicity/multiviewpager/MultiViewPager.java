package com.pixplicity.multiviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Stand-in for pixplicity's MultiViewPager, which is not served: a ViewPager that shows the edges
 * of the neighbouring pages beside the current one. Unless the layout gives it side padding, each
 * side gets 32dp, and the pages are drawn into the padding (clipToPadding off).
 */
public class MultiViewPager extends ViewPager {

    private static final int SIDE_PADDING_DP = 32;

    public MultiViewPager(Context context) {
        this(context, null);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library adds no default padding; it sizes pages from attributes like
        // matchChildWidth, which this stub ignores.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            int padding = Math.round(SIDE_PADDING_DP * getResources().getDisplayMetrics().density);
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        }
        setClipToPadding(false);
    }
}
