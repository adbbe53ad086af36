package com.example.android.camera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

/**
 * A [SurfaceView] that can be adjusted to a specified aspect ratio and
 * performs center-crop transformation of input frames.
 */
public final class AutoFitSurfaceView extends SurfaceView {
    private static final String TAG = AutoFitSurfaceView.class.getSimpleName();

    // The desired aspect ratio of the camera parameters.
    private float aspectRatio;

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Set the closet aspect ratio for this view.
    public final void setAspectRatio(int width, int height) {
        // Zero is rejected as well as negatives, so aspectRatio is never 0 or infinite once this
        // method returns.
        if (!(width > 0 && height > 0)) {
            throw new IllegalArgumentException("Size cannot be negative");
        }
        // Cast before dividing so 1920 x 1080 gives about 1.78 rather than the integer 1.
        aspectRatio = (float) width / height;
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // aspectRatio stays 0 until setAspectRatio succeeds, so 0 means "not set".
        if (aspectRatio == 0.0f) {
            // Camera parameter not set yet - skip this call.
            setMeasuredDimension(width, height);
        } else {
            // Try to zoom-in and perform a center-crop
            float aspect = width > height ? aspectRatio : 1.0f / aspectRatio;

            // aspectRatio is width over height, so a portrait layout uses its inverse; e.g. 16:9
            // in a 1080 x 1920 view gives aspect 0.5625.
            if (width < height * aspect) {
                int scaledWidth = Math.round(height * aspect);

                // If the scaled width is larger than the available width, fit to the width instead
                if (scaledWidth > width) {
                    height = Math.round(width / aspect);
                } else {
                    width = scaledWidth;
                }
            } else {
                // E.g. width 1080 with aspect 0.5625 gives height round(1080 / 0.5625) = 1920.
                height = Math.round(width / aspect);
            }

            Log.d(TAG, "Measured dimensions set: " + width + " x " + height);
            setMeasuredDimension(width, height);
        }
    }
}
