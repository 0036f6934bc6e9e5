/*
 * A TextView that loads its typeface from the app's fonts asset folder, using the fontName
 * attribute when it is present and montserrat_light.ttf otherwise.
 */
package com.brivato.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivato.R;

public class MyTextView extends TextView {

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(attrs);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs);
    }

    public MyTextView(Context context) {
        super(context);
        applyFont(null);
    }

    private void applyFont(AttributeSet attrs) {
        // Views created in code without attributes skip this step and keep the platform typeface;
        // createFromAsset runs again for every view inflated with attributes.
        if (attrs != null) {
            TypedArray styleableAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.MyTextView);
            // The name is relative to the fonts folder, so a fontName of "x.ttf" loads the asset
            // fonts/x.ttf.
            String typefaceAssetPath = styleableAttributes.getString(R.styleable.MyTextView_fontName);
            if (typefaceAssetPath != null) {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/" + typefaceAssetPath);
                setTypeface(typeface);
            } else {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/montserrat_light.ttf");
                setTypeface(typeface);
            }
            styleableAttributes.recycle();
        }
    }
}
