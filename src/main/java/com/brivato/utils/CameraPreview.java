/*
 * Shows a Camera's live preview on this view's surface. The camera comes from the first
 * constructor or from setCamera. The holder callbacks then bind it to the surface when the surface
 * is created, rotating the preview by 90 degrees and starting it. On every size or format change
 * they stop the preview and start it again on the same holder.
 */
package com.brivato.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    String logTag= "CameraPreview";
    private SurfaceHolder holder;
    private Camera camera;


    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera=camera;
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Leaves camera null, so setCamera must be called before the surface is created, because both
     * callbacks use the field directly.
     */
    public CameraPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public CameraPreview(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setCamera(Camera camera) {
        this.camera=camera;

    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            this.camera.setPreviewDisplay(surfaceHolder);
            // The 90 degree turn is set only here, not again in surfaceChanged.
            this.camera.setDisplayOrientation(90);
            this.camera.startPreview();
        } catch (IOException e) {
            Log.d(logTag + " surfaceCreated","Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // Any exception is swallowed so that the restart below still runs.
            camera.stopPreview();

        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }


        // start preview with new settings
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (Exception e){
            Log.d(logTag + " surfaceChanged","Error starting camera preview: " + e.getMessage());
        }
    }

}
