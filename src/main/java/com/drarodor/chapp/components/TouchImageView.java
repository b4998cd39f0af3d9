/*
 * An image view that zooms between 1x and 4x with a pinch and pans with one finger while zoomed,
 * using its own matrix and a running scale. At scale 1 it shows the image with FIT_CENTER; once
 * zoomed it switches to MATRIX and applies the accumulated matrix. A pinch that starts from 1x
 * first copies the current fit-center matrix, so zooming continues from what is on screen.
 */
package com.drarodor.chapp.components;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that pinches to zoom (1x to 4x) and pans with one finger while zoomed.
 */
public class TouchImageView extends ImageView {

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scale == 1f) {
                    imageMatrix.set(getImageMatrix());
                }
                // Clamps the new total scale to 1..4, then divides by the current scale to get
                // this step. Example: at scale 3 with a detector factor of 2, min(4, 6) = 4, so
                // the step is 4/3 and the scale becomes 4.
                float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                showMatrix();
                return true;
            }
        });
    }

    private void showMatrix() {
        if (scale == 1f) {
            imageMatrix.reset();
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(imageMatrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning only happens while no pinch is in progress, so a two-finger gesture only scales.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && !scaleDetector.isInProgress()) {
            imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            showMatrix();
        }
        // Recorded on every event, including the first touch, so the first move's delta starts
        // where the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        // Returning true keeps delivering the rest of the gesture to this view.
        return true;
    }
}
