/*
 * Slides the second child vertically over the first with a ViewDragHelper. Touches reach the
 * helper through onInterceptTouchEvent and onTouchEvent only while touchMode is set. DragCallback
 * captures only the content view, clamps its top between 0 and the drag range, and records that
 * top in contentTop. onLayout reuses contentTop during a drag or settle, so a relayout does not
 * snap the content back. On release, and in openTopView, the open flag picks the target top, and
 * computeScroll keeps the settle animation moving frame by frame.
 */
package com.brivato.dragTopLayout;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout of two children: the first is a top panel, the second the content laid over it. The
 * user drags the content down to open the panel above it, or up to close it; on release the
 * content settles open or closed. Dragging only starts while touch mode is on (the content's list
 * is at its top).
 */
public class DragTopLayout extends FrameLayout {

    private final ViewDragHelper dragHelper;
    /**
     * Children 0 and 1, taken in onFinishInflate. The layout needs both; with fewer children these
     * stay null and onLayout fails.
     */
    private View topView, contentView;
    private PanelListener panelListener;
    private boolean overDrag;
    private boolean touchMode = true;
    /**
     * The state to rest in. It is set by openTopView and by every release, and onLayout places the
     * content from it whenever the helper is idle.
     */
    private boolean open;
    /**
     * topHeight is the panel's measured height from the last layout; contentTop is the content's
     * current top, in pixels from the layout's top.
     */
    private int topHeight, contentTop;

    public DragTopLayout(Context context) {
        this(context, null);
    }

    public DragTopLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragTopLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A sensitivity of 1.0 leaves the helper's touch slop at its normal value.
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order alone fixes the roles: the first child is always the panel and the second
        // always the content.
        topView = getChildAt(0);
        contentView = getChildAt(1);
    }

    /** With over-drag on, the content can be dragged past the panel's height; it settles back. */
    public DragTopLayout setOverDrag(boolean overDrag) {
        this.overDrag = overDrag;
        return this;
    }

    public DragTopLayout setPanelListener(PanelListener panelListener) {
        this.panelListener = panelListener;
        return this;
    }

    /** Whether the user may drag the content. */
    public void setTouchMode(boolean touchMode) {
        this.touchMode = touchMode;
    }

    /** Opens the panel; before the first layout it is laid out open. */
    public void openTopView(boolean anim) {
        open = true;
        // smoothSlideViewTo returns false when the content already sits at topHeight. Without
        // animation, before the first layout, or when no slide is needed, requestLayout lets
        // onLayout place the content from the open flag.
        if (anim && isLaidOut() && dragHelper.smoothSlideViewTo(contentView, contentView.getLeft(), topHeight)) {
            postInvalidateOnAnimation();
        } else {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The panel is always laid out at the top-left at its measured size; the bounds passed to
        // this method are not used.
        topHeight = topView.getMeasuredHeight();
        topView.layout(0, 0, topView.getMeasuredWidth(), topHeight);
        // During a drag or settle the helper owns the position, so the contentTop from
        // onViewPositionChanged is kept. Only when idle does the open flag decide; for example,
        // open with a 300 px panel gives a top of 300.
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            contentTop = open ? topHeight : 0;
        }
        contentView.layout(0, contentTop, contentView.getMeasuredWidth(), contentTop + contentView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchMode) {
            // Cancelling drops any drag in progress, so turning touch mode off mid-gesture stops
            // the helper from tracking it.
            dragHelper.cancel();
            return false;
        }
        // The helper leaves a move alone when the content could not follow it (closed content
        // moved up), so that scroll stays the content's.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchMode) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling(true) moves the content one step and returns true while it is still
        // moving. The invalidate brings the next computeScroll call.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == contentView;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // The range is the upper bound of the clamp below: the panel height normally, or the
            // whole layout height with over-drag.
            return overDrag ? getHeight() : topHeight;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // For example, with a 300 px panel and no over-drag, a drag to top 420 is held at 300
            // and one to -20 is held at 0.
            return Math.max(0, Math.min(top, getViewVerticalDragRange(child)));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Returning the current left forbids any horizontal movement.
            return child.getLeft();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Stored so that onLayout keeps this position while the helper is not idle.
            contentTop = top;
            // The guard avoids dividing by zero before the panel has a height. With over-drag the
            // ratio can exceed 1.
            if (panelListener != null && topHeight > 0) {
                panelListener.onSliding((float) top / topHeight);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling decides; without one the nearer state wins.
            open = yvel > 0 || (yvel == 0 && contentTop > topHeight / 2);
            // The target is always 0 or topHeight, so content dragged past the panel settles back
            // to the panel's edge.
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), open ? topHeight : 0);
            postInvalidateOnAnimation();
        }
    }

    /** Told how far the panel is open while the content moves: 0 closed, 1 open. */
    public interface PanelListener {
        void onSliding(float ratio);
    }

    /** A PanelListener that does nothing, to override in part. */
    public static class SimplePanelListener implements PanelListener {
        @Override
        public void onSliding(float ratio) {
        }
    }
}
