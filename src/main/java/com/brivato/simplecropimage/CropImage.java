/*
 * Reads an image file into memory and shows it in CropView under a crop frame of a fixed aspect
 * that the user can drag. On Save, the frame is cut from that same bitmap and written back over
 * the file. The activity and the view share one Bitmap, and the frame is kept in its pixel
 * coordinates, so the cut needs no conversion. The view maps those coordinates to the screen
 * through a matrix, which can only be built once the view has a size. For that reason setImage and
 * onSizeChanged both rebuild it, in whichever order they arrive.
 */
package com.brivato.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brivato.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image file at extra "image-path" to a frame of aspect "aspectX":"aspectY", the
 * largest such frame centred on the image, which the user may drag. Save writes the crop back to
 * the same path as a JPEG and returns RESULT_OK with "image-path"; Cancel returns
 * RESULT_CANCELED. With "scale" (the default) a large image is read down-sampled to about the
 * screen's size.
 */
public class CropImage extends Activity {

    private String imagePath;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        Bundle extras = getIntent().getExtras();
        imagePath = extras.getString("image-path");
        // decodeImage reads imagePath, so the field must be set first. BitmapFactory returns null
        // for a file it cannot decode, which sends the activity straight back as cancelled.
        bitmap = decodeImage(extras.getBoolean("scale", true));
        if (bitmap == null) {
            Log.e("CropImage", "Cannot read " + imagePath);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = (CropView) findViewById(R.id.cropView);
        // Without an aspect the frame is the whole image.
        cropView.setImage(bitmap, extras.getInt("aspectX", bitmap.getWidth()), extras.getInt("aspectY", bitmap.getHeight()));

        findViewById(R.id.bCropCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.bCropSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
    }

    /** Reads the image, halving its size while it is larger than the screen when scale is on. */
    private Bitmap decodeImage(boolean scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (scale) {
            // With inJustDecodeBounds, the first decode only fills outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            int imageSide = Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            // Doubling keeps the sample a power of two. For example, a 4000-pixel side on a
            // 1920-pixel screen tries 4000, then 2000, then 1000, and stops at inSampleSize 4.
            while (imageSide / options.inSampleSize > maxSide) {
                options.inSampleSize *= 2;
            }
            // Without this reset, the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(imagePath, options);
    }

    private void saveCrop() {
        Rect crop = cropView.getCropRect();
        // The rectangle is in this bitmap's pixels and has been clipped to its bounds, as
        // createBitmap requires.
        Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        try {
            // The crop replaces the source file rather than being written to a new one.
            FileOutputStream out = new FileOutputStream(imagePath);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e("CropImage", "Cannot write " + imagePath, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("image-path", imagePath));
        finish();
    }

    /**
     * Shows the image fitted to the view with the crop frame over it, the outside dimmed. Dragging
     * moves the frame within the image.
     */
    public static class CropView extends View {

        /**
         * The very Bitmap the activity holds, so getCropRect's coordinates fit it.
         */
        private Bitmap image;
        /** The frame, in image pixels. */
        private final RectF crop = new RectF();
        /** Image pixels to view pixels. */
        private final Matrix matrix = new Matrix();
        /**
         * Stays 0 until the view has a size; onTouchEvent checks it before dividing by it.
         */
        private float scale;
        /**
         * Reused on every draw rather than allocated.
         */
        private final RectF imageOnView = new RectF();
        private final RectF cropOnView = new RectF();
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint();
        /**
         * The previous touch position in view pixels, from which each move's delta is measured.
         */
        private float lastX, lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Translucent black laid over the image outside the frame.
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            // A 2 dp stroke, scaled by screen density.
            framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        void setImage(Bitmap image, int aspectX, int aspectY) {
            this.image = image;
            float width = image.getWidth(), height = image.getHeight();
            // The largest frame of the aspect: a 1600x1200 image at 16:9 gives 1600x900.
            float cropWidth = width, cropHeight = width * aspectY / aspectX;
            // When the width-led frame is too tall, height leads instead: 1600x1200 at 1:1 becomes
            // 1200x1200.
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = height * aspectX / aspectY;
            }
            crop.set((width - cropWidth) / 2, (height - cropHeight) / 2, (width + cropWidth) / 2, (height + cropHeight) / 2);
            // This is a no-op before layout; onSizeChanged then builds the matrix.
            updateMatrix();
            invalidate();
        }

        Rect getCropRect() {
            Rect rect = new Rect();
            // Rounding the float frame can overshoot the image by a pixel, which the intersect
            // trims off.
            crop.round(rect);
            rect.intersect(0, 0, image.getWidth(), image.getHeight());
            return rect;
        }

        private void updateMatrix() {
            // Before layout the width is 0, which would give a scale of 0.
            if (image == null || getWidth() == 0) {
                return;
            }
            // Fits the whole image: 1600x1200 in an 800x1000 view gives min(0.5, 0.83) = 0.5.
            scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
            matrix.setScale(scale, scale);
            // Centres the scaled image; 800x600 in 800x1000 is shifted 200 pixels down.
            matrix.postTranslate((getWidth() - image.getWidth() * scale) / 2, (getHeight() - image.getHeight() * scale) / 2);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            updateMatrix();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (image == null) {
                return;
            }
            canvas.drawBitmap(image, matrix, null);
            imageOnView.set(0, 0, image.getWidth(), image.getHeight());
            matrix.mapRect(imageOnView);
            matrix.mapRect(cropOnView, crop);
            // The top and bottom bands span the full width, while the side bands cover only the
            // frame's height, so no area is dimmed twice.
            canvas.drawRect(imageOnView.left, imageOnView.top, imageOnView.right, cropOnView.top, dimPaint);
            canvas.drawRect(imageOnView.left, cropOnView.bottom, imageOnView.right, imageOnView.bottom, dimPaint);
            canvas.drawRect(imageOnView.left, cropOnView.top, cropOnView.left, cropOnView.bottom, dimPaint);
            canvas.drawRect(cropOnView.right, cropOnView.top, imageOnView.right, cropOnView.bottom, dimPaint);
            canvas.drawRect(cropOnView, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches are ignored before setImage or before layout.
            if (image == null || scale == 0) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // The view-pixel delta is divided by scale to get image pixels: a 10-pixel drag at
                // scale 0.5 moves the frame 20.
                crop.offset((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                // The frame stays inside the image.
                crop.offset(Math.max(0, -crop.left) - Math.max(0, crop.right - image.getWidth()),
                        Math.max(0, -crop.top) - Math.max(0, crop.bottom - image.getHeight()));
                invalidate();
            }
            // Recorded on every event, ACTION_DOWN included, so the first move is measured from
            // the touch-down point.
            lastX = event.getX();
            lastY = event.getY();
            // Returning true keeps the gesture's later move events coming to this view.
            return true;
        }
    }
}
