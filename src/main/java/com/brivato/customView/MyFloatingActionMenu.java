/*
 * Slides a floating action menu off the screen when a RecyclerView scrolls down and slides it back
 * when the list scrolls up. attachToRecyclerView registers a DelegatingScrollListener whose
 * direction test fires only once a scroll passes a threshold read from resources. That listener
 * calls collapseMenu or expandMenu, which move the whole view rather than opening its items, and
 * then informs an optional MenuStateListener. The expanded flag starts true and is what
 * animateState compares against, so repeated scrolls in one direction move the view only once.
 */
package com.brivato.customView;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.brivato.R;

public class MyFloatingActionMenu extends FloatingActionsMenu {
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * The number of pixels of vertical scroll, in a single callback, that must be exceeded before
     * the menu reacts.
     */
    private int scrollThreshold;
    private boolean expanded;

    public MyFloatingActionMenu(Context context) {
        super(context);
        init(context, null);
    }

    public MyFloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyFloatingActionMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        expanded = true;

        Resources res = getResources();
        scrollThreshold = res.getDimensionPixelOffset(R.dimen.fab_scroll_threshold);
    }


    /**
     * The top margin is added to the slide distance when collapsing; layout params without margins
     * count as 0.
     */
    private int getMarginTop() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            return marginParams.topMargin;
        } else {
            return 0;
        }
    }

    public void expandMenu() {
        setExpanded(true);
    }

    public void collapseMenu() {
        setCollapsed(true);
    }

    /**
     * Despite the method name, the argument only says whether to animate; the target state is
     * always expanded.
     */
    public void setExpanded(boolean animate) {
        animateState(true, animate, false);
    }

    public void setCollapsed(boolean animate) {
        animateState(false, animate, false);
    }

    private void animateState(final boolean expand, final boolean animate, boolean force) {
        // force skips the unchanged-state check so that the deferred retry can run after expanded
        // has already been updated.
        if (this.expanded != expand || force) {
            this.expanded = expand;

            final int size = getHeight();
            // A zero height would give a slide of only the top margin, so the move waits for the
            // next pre-draw, after layout has run; if the observer is not alive the code falls
            // through and slides using height 0.
            if (size == 0 && !force) {
                // Not laid out yet: retry once the height is known
                final ViewTreeObserver vto = getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                // The listener removes itself so that the retry runs only once.
                                currentVto.removeOnPreDrawListener(this);
                            }
                            animateState(expand, animate, true);
                            return true;
                        }
                    });
                    return;
                }
            }
            // Example: collapsing a menu 56 px high with a 16 px top margin moves it down 72 px;
            // expanding returns the translation to 0.
            final int translationSize = expand ? 0 : (size + getMarginTop());
            if (animate) {
                // The nineoldandroids calls keep the same code working on platforms before
                // Honeycomb; the slide lasts 200 ms and eases in and out.
                com.nineoldandroids.view.ViewPropertyAnimator.animate(this)
                        .setInterpolator(interpolator)
                        .setDuration(200L)
                        .translationY(translationSize);
            } else {
                com.nineoldandroids.view.ViewHelper.setTranslationY(this, translationSize);
            }

            // Below Honeycomb, clickability follows the state, so a collapsed menu stops taking
            // clicks there.
            if (!isHoneycombOrLater()) {
                setClickable(expand);
            }
        }
    }


    public void attachToRecyclerView(RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView, null, null);
    }

    /**
     * Each call adds a new listener, so attaching twice to one RecyclerView makes both listeners
     * react. The caller's scroll listener receives every callback before the menu's own handling
     * runs.
     */
    public void attachToRecyclerView(RecyclerView recyclerView, MenuStateListener menuListener,
                                     RecyclerView.OnScrollListener scrollListener) {
        DelegatingScrollListener listener = new DelegatingScrollListener();
        listener.setMenuListener(menuListener);
        listener.setScrollListener(scrollListener);
        listener.setThreshold(scrollThreshold);
        recyclerView.addOnScrollListener(listener);
    }

    private boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }


    public interface MenuStateListener {

        void onExpanded();

        void onCollapsed();
    }


    abstract class ScrollDirectionListener extends RecyclerView.OnScrollListener {

        private int threshold;

        public void setThreshold(int value) {
            this.threshold = value;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Example with a threshold of 10: dy 15 collapses the menu, dy -15 expands it, and dy
            // 8 in either direction does nothing, so slow scrolling below the threshold never
            // moves the menu.
            boolean pastThreshold = Math.abs(dy) > threshold;
            if (pastThreshold) {
                if (dy > 0) {
                    onScrollDown();
                } else {
                    onScrollUp();
                }
            }
        }

        abstract void onScrollDown();

        abstract void onScrollUp();
    }

    private class DelegatingScrollListener extends ScrollDirectionListener {

        private MenuStateListener menuListener;
        private RecyclerView.OnScrollListener scrollListener;

        private void setMenuListener(MenuStateListener listener) {
            this.menuListener = listener;
        }

        public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
            this.scrollListener = scrollListener;
        }

        @Override
        public void onScrollUp() {
            expandMenu();
            if (menuListener != null) {
                menuListener.onExpanded();
            }
        }

        @Override
        public void onScrollDown() {
            collapseMenu();
            if (menuListener != null) {
                menuListener.onCollapsed();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (scrollListener != null) {
                scrollListener.onScrolled(recyclerView, dx, dy);
            }
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(recyclerView, newState);
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    }
}
