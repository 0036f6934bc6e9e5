/*
 * Keeps a horizontal, centred row of ImageViews in step with a ViewPager. setViewPager registers
 * this view as the pager's page-change listener, builds one icon per adapter page from the adapter
 * cast to PagerIconProvider, and marks the pager's current page. After that, onPageSelected moves
 * the selection. All three pager callbacks are passed on to the optional listener, whether or not
 * one is set when the pager is attached.
 */
package com.brivato.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of icons, one per page of a ViewPager whose adapter is a PagerIconProvider; the current
 * page's icon is shown selected and follows the pager. Page changes are passed on to the listener
 * given by setOnPageChangeListener.
 */
public class IconPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Set by setViewPager and null until then; only that method reads it.
     */
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** Shows one icon per page of the pager's adapter, which must already be set. */
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // From here on, every page the pager selects reaches onPageSelected below.
        viewPager.addOnPageChangeListener(this);
        removeAllViews();
        // The cast throws ClassCastException when the adapter is not a PagerIconProvider. A null
        // adapter passes the cast but fails on the next line's getCount.
        PagerIconProvider iconProvider = (PagerIconProvider) viewPager.getAdapter();
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(iconProvider.getIconResId(i));
            addView(icon);
        }
        // Without this call, the icon of the page the pager already shows would stay unselected
        // until the first page change.
        selectIcon(viewPager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void selectIcon(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Exactly one child is selected when position is in range. An out-of-range position
            // leaves every icon unselected.
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The row is updated before forwarding, so the listener sees the icons already in step
        // with the new page.
        selectIcon(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
