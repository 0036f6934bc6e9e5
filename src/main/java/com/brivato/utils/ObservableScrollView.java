/*
 * ScrollView that reports each scroll position change to one registered listener, after the base
 * class has handled the change. Setting a new listener replaces the old one, and setting null
 * stops the reports.
 */
package com.brivato.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    private OnScrollChangedListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface OnScrollChangedListener {
        /**
         * l and t are the new horizontal and vertical scroll positions, and oldl and oldt are the
         * previous ones.
         */
        void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt);
    }
}
