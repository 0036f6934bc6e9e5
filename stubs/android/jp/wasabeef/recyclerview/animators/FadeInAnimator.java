package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Stand-in for recyclerview-animators' FadeInAnimator: the served versions are built either for
 * the old ItemAnimator API (1.x, which the support library 28 can't run) or for AndroidX (4.x).
 * Items fade in and out, as the support library's DefaultItemAnimator animates them.
 */
public class FadeInAnimator extends DefaultItemAnimator {
}
