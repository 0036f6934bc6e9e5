/*
 * Extends Button with a setPressed that refuses a press while its parent View is pressed. When a
 * row is pressed its pressed state is passed down to the button, and this refusal means the
 * button's own touch remains the only way it shows pressed.
 */
package com.brivato.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A Button inside a clickable row that does not show itself pressed when the row is pressed; it
 * shows pressed only when touched itself.
 */
public class DontPressWithParentButton extends Button {

    public DontPressWithParentButton(Context context) {
        super(context);
    }

    public DontPressWithParentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DontPressWithParentButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        // A press passed down from the pressed parent is ignored.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        // Releases always pass through, so the button never stays stuck pressed.
        super.setPressed(pressed);
    }
}
