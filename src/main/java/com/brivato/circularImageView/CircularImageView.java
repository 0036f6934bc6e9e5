/*
 * Draws the view's drawable as a circle inside an optional solid ring. The constructor reads
 * styled attributes to set the ring width, the ring colour and an optional shadow. On every draw,
 * onDraw converts the current drawable to a bitmap, scales it to a square whose side is the
 * shorter canvas side, and paints the ring first and the image on top. onMeasure reports that same
 * side when the parent imposes no size, so before the first draw that fallback is zero.
 */
package com.brivato.circularImageView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivato.R;

public class CircularImageView extends ImageView {

    /**
     * diameter is written by onDraw and read during measurement; borderWidth is the ring thickness
     * in pixels.
     */
    private int diameter, borderWidth;
    private Bitmap image;
    private Paint imagePaint = new Paint();
    private Paint borderPaint;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyle);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imagePaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        // Defaults: border on, border colour white, no shadow.
        TypedArray styleableAttributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.CircularImageView,
                defStyle,
                0);

        // The border attribute defaults to true. When it is false the width stays 0, so the ring
        // circle has the same radius as the image circle and is covered by it.
        if (styleableAttributes.getBoolean(R.styleable.CircularImageView_civ_border, true)) {
            // The default width is 4 dp rounded to pixels: at density 2.0 this is 4*2+0.5 = 8.5,
            // truncated to 8 px.
            setBorderWidth(styleableAttributes.getDimensionPixelOffset(R.styleable.CircularImageView_civ_borderWidth, (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f)));
            setBorderColor(styleableAttributes.getColor(R.styleable.CircularImageView_civ_borderColor, Color.WHITE));
        }
        if (styleableAttributes.getBoolean(R.styleable.CircularImageView_civ_shadow, false)) {
            addShadow();
        }
        // The array is recycled only after every attribute has been read, because it cannot be
        // used afterwards.
        styleableAttributes.recycle();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        // A width change alters the ring geometry, so it requests layout as well as a redraw; a
        // colour change only needs the redraw.
        this.requestLayout();
        this.invalidate();
    }

    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }
        this.invalidate();
    }

    public void addShadow() {
        // The shadow is set on the border paint, so only the ring casts it; the view is switched
        // to a software layer so the shadow is drawn for a shape.
        setLayerType(LAYER_TYPE_SOFTWARE, borderPaint);
        borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f,
                Color.BLACK);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The conversion runs on every draw, so a drawable that is not a bitmap is rasterised
        // again each time the view draws.
        image = getBitmapFromDrawable(getDrawable());

        if (image != null) {
            diameter = canvas.getWidth();
            if (canvas.getHeight() < diameter) {
                diameter = canvas.getHeight();
            }

            // The bitmap is stretched to a square without keeping its aspect ratio, so a
            // non-square image is distorted rather than cropped.
            Bitmap imageBitmap = Bitmap.createScaledBitmap(image, diameter, diameter, false);
            Shader sh = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(sh);
            // Worked example: a 100 px canvas with an 8 px border gives halfWidth (100-16)/2 = 42
            // and centre 50,50. The ring radius is 42+8-4 = 46 and the image radius is 38, which
            // leaves an 8 px ring inset 4 px from the edge.
            int halfWidth = (diameter - (borderWidth * 2)) / 2;
            canvas.drawCircle(borderWidth + halfWidth,
                    borderWidth + halfWidth, halfWidth + borderWidth - 4.0f,
                    borderPaint);
            canvas.drawCircle(borderWidth + halfWidth,
                    borderWidth + halfWidth, halfWidth - 4.0f, imagePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        this.setMeasuredDimension(width, height);

    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // EXACTLY and AT_MOST both take the offered size in full; only UNSPECIFIED falls back to
        // the last drawn diameter.
        if (specMode == MeasureSpec.EXACTLY
                || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = diameter;
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY
                || specMode == MeasureSpec.AT_MOST) {

            result = specSize;
        } else {
            result = diameter;
        }
        // Height is always two pixels more than the chosen size, so in an exact 100 px slot the
        // view measures 100 wide by 102 high.
        return result + 2;

    }

    public Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // Bitmap drawables are returned as they are, without copying.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawable types are rendered at their intrinsic size, or at 1 px where they have
        // none (a plain colour drawable, say).
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), bitmapConfig);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
