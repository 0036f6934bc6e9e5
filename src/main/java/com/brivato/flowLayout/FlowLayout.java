/*
 * Arranges children in wrapped rows in two passes that share the same breaking rule. onMeasure
 * measures each visible child with its margins and starts a new row when the next child would
 * overflow the width inside the padding. It sums the widest row and the row heights into its own
 * size. onLayout repeats the same row breaking on the measured sizes, then places each row's
 * children left to right and moves each one down by its gravity within the row. GONE children are
 * skipped in both passes and take no space.
 */
package com.brivato.flowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new row when the next child would not fit in
 * the width. Children keep their margins; within its row a child is placed at the top, centre or
 * bottom by its FlowLayoutParams gravity.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, every child fits in a single row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0, rowHeight = 0, usedWidth = 0, usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The parent's full specs are passed with no used space, so each child is measured
            // against the whole width and height, not against what is left in the row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The rowWidth > 0 test means a child too wide for the width still gets a row of its
            // own instead of an empty row before it. For example, width 100 with children 40, 50
            // and 30 gives rows 40+50 and 30.
            if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
                usedWidth = Math.max(usedWidth, rowWidth);
                usedHeight += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        // The last row is still open after the loop, so it is added here.
        usedWidth = Math.max(usedWidth, rowWidth) + getPaddingLeft() + getPaddingRight();
        usedHeight += rowHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize fits the wanted size to the spec: EXACTLY takes the spec size, and AT_MOST
        // takes the smaller of the two.
        setMeasuredDimension(resolveSize(Math.max(usedWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(usedHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The rows are rebuilt from the bounds given here; nothing is kept from onMeasure.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int rowStart = 0, y = getPaddingTop();
        while (rowStart < count) {
            // The row is children [rowStart, rowEnd): as many as fit, at least one.
            int rowEnd = rowStart, rowWidth = 0, rowHeight = 0;
            // The break leaves rowEnd at the child that did not fit, so the next row starts with
            // it. GONE children stay inside whichever range reaches them.
            for (; rowEnd < count; rowEnd++) {
                View child = getChildAt(rowEnd);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
                    break;
                }
                rowWidth += childWidth;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
            int x = getPaddingLeft();
            for (int i = rowStart; i < rowEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
                int childTop = y + lp.topMargin;
                // space is the row height left over around this child. For example, a row of 60
                // and a child of 30 with margins of 5 and 5 gives 20: centre adds 10 and bottom
                // adds 20.
                int space = rowHeight - child.getMeasuredHeight() - lp.topMargin - lp.bottomMargin;
                // Only the vertical bits are read. TOP, or any other value, leaves the child at
                // the row top plus its top margin.
                int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                if (vertical == Gravity.CENTER_VERTICAL) {
                    childTop += space / 2;
                } else if (vertical == Gravity.BOTTOM) {
                    childTop += space;
                }
                int childLeft = x + lp.leftMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                // The next child starts after this child's right margin.
                x = childLeft + child.getMeasuredWidth() + lp.rightMargin;
            }
            // Rows stack directly, with no spacing between them.
            y += rowHeight;
            rowStart = rowEnd;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Accepting only FlowLayoutParams keeps the casts in onMeasure and onLayout valid; other
        // params are converted through generateLayoutParams.
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected FlowLayoutParams generateDefaultLayoutParams() {
        // A child added without params wraps its content, with no margins and TOP gravity.
        return new FlowLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
        // XML gives width, height and margins. Gravity is not read from the attributes, so it
        // stays TOP unless set in code.
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    protected FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    /** Layout parameters of a FlowLayout child: its margins and its gravity within the row. */
    public static class FlowLayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * Only the vertical part is used, by onLayout.
         */
        public int gravity = Gravity.TOP;

        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** Keeps the margins when given MarginLayoutParams (a LinearLayout's, for example). */
        public FlowLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            // The superclass constructor taking plain LayoutParams copies only width and height,
            // so the margins are copied here.
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) source;
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
        }
    }
}
