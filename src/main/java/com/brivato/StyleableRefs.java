package com.brivato;

/**
 * The attribute sets of the app's custom views, from R.styleable (res/values/attrs.xml).
 */
public class StyleableRefs {

    public static class StyleableIds {
        /** Index 0: fontName. */
        public static int[] MyTextView = R.styleable.MyTextView;
        /** Indices 0 to 3: civ_border, civ_borderWidth, civ_borderColor, civ_shadow. */
        public static int[] CircularImageView = R.styleable.CircularImageView;
    }
}
