/*
 * Drives a FloatingActionsMenu from a CoordinatorLayout's vertical nested scrolls and flings, and
 * from a snackbar's position. Scrolls add dy to scrollOffset, which restarts from zero whenever
 * the direction flips. collapseOrExpandByOffset compares that sum to a height threshold, then
 * collapses the expanded menu or scales a child to 0 or back to 1. Flings act at once on the
 * menu's last child, while snackbar moves and removal change the menu's translationY.
 */
package com.brivato.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

/* Shows, hides and collapses a FloatingActionsMenu in reaction to vertical nested scrolls
    and flings, and moves it out of the way of a snackbar.
*/
public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior<FloatingActionsMenu> {

    /**
     * Running sum of dy since the scroll direction last changed; it is positive after downward
     * scrolls and negative after upward ones.
     */
    private int scrollOffset = 0;
    /**
     * Set once a scroll has asked the menu to collapse, so later scroll events do not call
     * collapse again; collapseListener clears it when the menu reports a change.
     */
    private boolean collapseRequested = false;
    private static final Interpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

    private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener collapseListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
        @Override
        public void onMenuExpanded() {
            collapseRequested = false;
        }

        @Override
        public void onMenuCollapsed() {
            collapseRequested = false;
        }
    };

    public FloatingActionMenuBehavior() {
        super();
    }

    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            translateMenuByView(child, dependency);
        }
        return false;
    }

    /**
     * The value passed is never positive, e.g. translationY 40 with height 120 gives -80, while
     * 200 gives 0.
     */
    private void translateMenuByView(FloatingActionsMenu child, View dependency) {
        ViewCompat.setTranslationY(child,
                Math.min(0, ViewCompat.getTranslationY(dependency) - dependency.getHeight())
        );
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionsMenu child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only a purely vertical nested scroll is accepted, so the other callbacks here see only
        // vertical scrolls.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                                   FloatingActionsMenu fab, View target, int dx, int dy, int dxUnconsumed, int dyUnconsumed) {
        // make the accumulator account for scroll direction changes
        scrollOffset = ((dy < 0 && scrollOffset > 0) || (dy > 0 && scrollOffset < 0)) ? 0 : scrollOffset;

        // With scrollOffset 30 and dy -5, the sum is reset to 0 before adding and ends at -5. The
        // zero also makes ensureMenuVisible cancel running animations.
        ensureMenuVisible(fab);

        scrollOffset += dy;

        collapseOrExpandByOffset(fab);
    }


    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout,
                     final FloatingActionsMenu fab, final View target, final float velocityX, final float velocityY) {
        Log.i("onNestedPreFling", " velocityY: " + velocityY);

        // Ignore flings that are primarily horizontal
        if (Math.abs(velocityY) < Math.abs(velocityX)){
            return false;
        }

        final View child = fab.getChildAt(fab.getChildCount() - 1);

        // A fling toward the start (negative velocity) brings the child back only when it is fully
        // hidden at scale 0.
        if (velocityY < 0 && isViewAt(child, 0)) {

            animateViewTo(child, 1, null);
            child.setClickable(true);


        } else if (velocityY > 0) {
            if (fab.isExpanded()) {
                fab.collapse();
                // When fab.isExpanded() holds, the last child is hidden only from the listener's
                // onMenuCollapsed(), not right away.
                fab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                    @Override
                    public void onMenuExpanded() {

                    }

                    @Override
                    public void onMenuCollapsed() {
                        if (isViewAt(child, 1)) {
                            animateViewTo(child, 0, null);
                            child.setClickable(false);
                        }
                    }
                });
            } else {
                if (isViewAt(child, 1)) {
                    animateViewTo(child, 0, null);
                    child.setClickable(false);
                }
            }
        }

        // The result comes from the base Behavior, so this method itself never consumes the fling.
        return super.onNestedPreFling(coordinatorLayout, fab, target, velocityX, velocityY);
    }

    private void ensureMenuVisible(FloatingActionsMenu fab) {
        // Zero means scrolling just began or just changed direction; cancelling leaves both views
        // at whatever scale they had reached.
        if (scrollOffset == 0) {
            ViewCompat.animate(fab).cancel();
            ViewCompat.animate(fab.getChildAt(fab.getChildCount() - 1)).cancel();
        }
    }

    private void collapseOrExpandByOffset(FloatingActionsMenu fab) {

        if (fab.getChildCount() > 1) {
            if (fab.isExpanded()) {
                // For an expanded menu the threshold is the menu height minus its first child's
                // height, e.g. 300 - 56 = 244 px of downward scroll before it collapses.
                int totalHeight = fab.getHeight();

                final View label = fab.getChildAt(0);

                int labelHeight = label.getHeight();

                totalHeight -= labelHeight;

                if ((scrollOffset > totalHeight) && (!collapseRequested)) {
                    collapseRequested = true;
                    fab.collapse();
                    // Registering collapseListener replaces any listener set by a fling.
                    fab.setOnFloatingActionsMenuUpdateListener(collapseListener);
                } else if (scrollOffset < 0) {

                    if (!fab.isExpanded() && isViewAt(fab, 0)) {
                        animateViewTo(fab, 1, null);
                        label.setClickable(true);
                    }
                }
            } else {
                final View label = fab.getChildAt(0);
                final View v = fab.getChildAt(fab.getChildCount() - 1);
                // A collapsed menu uses its first child's height as the threshold for hiding or
                // showing its last child.
                final int threshold = label.getHeight();

                hideOrShowChild(v, threshold);
            }
        } else {
            final int threshold = fab.getHeight();
            final View v = fab.getChildAt(0);

            hideOrShowChild(v, threshold);
        }
    }

    /**
     * Hides v when the downward sum passes threshold and v is fully shown, or shows v when the
     * upward sum reaches threshold and v is fully hidden. With threshold 56, an offset of 57 hides
     * v while 56 does not, and -56 already shows it.
     */
    private void hideOrShowChild(final View v, final int threshold) {
        if (scrollOffset > threshold && isViewAt(v, 1)) {
            v.setClickable(false);
            animateViewTo(v, 0, null);
        } else if (scrollOffset < 0 && (Math.abs(scrollOffset) >= threshold) && isViewAt(v, 0)) {
            animateViewTo(v, 1, null);
            v.setClickable(true);
        }
    }

    /**
     * Animates only scaleX and scaleY, over 100 ms; onEnd is optional and is null at every call
     * here.
     */
    private void animateViewTo(View v, float scaleAndAlpha, Runnable onEnd) {
        ViewPropertyAnimatorCompat p = ViewCompat.animate(v)
                .scaleX(scaleAndAlpha)
                .scaleY(scaleAndAlpha)
                .setDuration(100L)
                .setInterpolator(interpolator);

        if (onEnd != null) {
            p.withEndAction(onEnd);
        }

        p.start();
    }

    private boolean isViewAt(View v, float scale) {
        // Exact float comparison, so a view in mid-animation matches neither 0 nor 1 and is left
        // alone.
        return ViewCompat.getScaleX(v) == scale;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        // For a Snackbar, the menu animates only when ViewCompat.getTranslationY(child) is not 0.
        if (dependency instanceof Snackbar.SnackbarLayout) {
            final float currentY = ViewCompat.getTranslationY(child);
            if (currentY != 0) {
                // Besides clearing translationY, this restores scale and alpha to 1 and drops any
                // earlier listener.
                ViewCompat.animate(child)
                        .translationY(0.0F)
                        .scaleX(1.0F)
                        .scaleY(1.0F)
                        .alpha(1.0F)
                        .setInterpolator(interpolator)
                        .setListener(null);
            }
        }
    }
}
