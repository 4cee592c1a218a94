// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), which is not served here:
// the zoom of a PhotoView: the matrix that fits the picture to the view, times the user's
// zoom and move.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoViewAttacher {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final ImageView view;
    /** Fits the picture into the view (centred, whole picture shown). */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and move on top of the fit. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoViewAttacher(ImageView view) {
        this.view = view;
        scaleDetector = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float target = clamp(getScale() * detector.getScaleFactor());
                        float factor = target / getScale();
                        suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        apply();
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() <= MIN_SCALE || scaleDetector.isInProgress()) {
                    return false;
                }
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    /** Fits the picture to the view anew and drops the zoom (for a new picture or size). */
    public void update() {
        baseMatrix.reset();
        suppMatrix.reset();
        Drawable d = view.getDrawable();
        float vw = contentWidth();
        float vh = contentHeight();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, vw, vh);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /** The zoom: 1 when the picture just fits. */
    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Zooms to scale (kept between 1 and 3) around the middle of the view. */
    public void setScale(float scale) {
        float target = clamp(scale);
        float factor = target / getScale();
        suppMatrix.postScale(factor, factor, contentWidth() / 2f, contentHeight() / 2f);
        apply();
    }

    boolean onTouch(MotionEvent event) {
        boolean scaled = scaleDetector.onTouchEvent(event);
        boolean moved = gestureDetector.onTouchEvent(event);
        return scaled || moved;
    }

    // The matrix works in the view's content area (inside the padding).
    private float contentWidth() {
        return view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
    }

    private float contentHeight() {
        return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    private float clamp(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    private void apply() {
        keepInside();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        view.setImageMatrix(drawMatrix);
    }

    /** Moves the zoomed picture back so that it covers the view (or stays centred when smaller). */
    private void keepInside() {
        Drawable d = view.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(rect);
        float vw = contentWidth(), vh = contentHeight();
        float dx = 0, dy = 0;
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }
}
