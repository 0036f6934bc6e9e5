/*
 * RelativeLayout that plays a set animation whenever its visibility actually changes. It plays the
 * in animation on becoming VISIBLE and the out animation on becoming INVISIBLE or GONE. Either
 * animation may be left null to skip it.
 */
package com.brivato.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class SimpleViewAnimator extends RelativeLayout {
    private Animation inAnimation;
    private Animation outAnimation;

    public SimpleViewAnimator(Context context) {
        super(context);
    }

    public SimpleViewAnimator(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public SimpleViewAnimator(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    @Override
    public void setVisibility(int visibility) {
        // Setting the same visibility again plays nothing; the base setVisibility runs in every
        // case, after any animation has started.
        if (getVisibility() != visibility) {
            if (visibility == VISIBLE) {
                if (inAnimation != null) startAnimation(inAnimation);
            } else if (visibility == INVISIBLE || visibility == GONE) {
                if (outAnimation != null) startAnimation(outAnimation);
            }
        }
        super.setVisibility(visibility);
    }

}
