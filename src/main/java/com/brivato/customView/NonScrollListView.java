/*
 * A ListView that measures itself at the full height of all its rows instead of a scrolling
 * window.
 */
package com.brivato.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so every row is laid out
        int expandedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedHeightMeasureSpec);
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        // The measured height is written into the layout params so later layout passes use the
        // full height; getLayoutParams must return non-null here, so the view needs layout params
        // before it is measured.
        params.height = getMeasuredHeight();
    }
}
