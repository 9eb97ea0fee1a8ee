/*
 * Shows an image fitted and centred in the view and lets the user pinch-zoom and drag it. The
 * drawn matrix is built from two parts: baseMatrix fits the drawable to the view, and zoomMatrix
 * holds the user's scale and pan. applyMatrix multiplies them into drawMatrix, then shifts both so
 * the image stays centred or keeps covering the view. Both detectors receive every touch event,
 * and scale tracks the factor in zoomMatrix so it stays between 1 and MAX_SCALE. resetZoom runs
 * whenever the drawable or the view size changes, since the fit depends on both.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for the full-screen preview: the image starts fitted to the view, two fingers zoom
 * it (1x to 5x around the fingers), one finger moves a zoomed image, and a single tap is reported
 * to OnSingleTapConfirmedListener.
 */
public class PinchZoomImageView extends ImageView {

    /**
     * Upper bound for scale, the zoom relative to the fitted image; the lower bound is 1.
     */
    private static final float MAX_SCALE = 5f;

    public interface OnSingleTapConfirmedListener {
        void onSingleTapConfirmed();
    }

    /**
     * Maps drawable pixels to the fitted, centred rectangle in the view; only resetZoom rebuilds
     * it.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan in view coordinates, applied after baseMatrix; applyMatrix also adds
     * its edge correction here so the correction carries into the next gesture.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * baseMatrix followed by zoomMatrix, the matrix handed to setImageMatrix; it is rebuilt on
     * each applyMatrix.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Total zoom factor held in zoomMatrix, kept in step by onScale so clamping never has to read
     * the matrix.
     */
    private float scale = 1f;
    private OnSingleTapConfirmedListener singleTapListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PinchZoomImageView(Context context) {
        this(context, null);
    }

    public PinchZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type, ImageView draws with the matrix given to setImageMatrix; any
        // other scale type would ignore drawMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so scale times factor stays within 1 to MAX_SCALE: at scale 4 a
                // factor of 1.5 becomes 5/4 = 1.25, reaching 5; at scale 1.2 a factor of 0.5
                // becomes 1/1.2, landing exactly on 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // Scaling about the focus keeps the point between the fingers fixed on screen.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTapConfirmed();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Panning only when zoomed in, since at 1x applyMatrix would centre the image
                // again anyway; skipping during a pinch stops the fingers' movement from also
                // dragging the image.
                if (scale <= 1f || scaleDetector.isInProgress()) {
                    return false;
                }
                // The distances are the previous position minus the current one, so negating them
                // makes the image follow the finger.
                zoomMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnSingleTapConfirmedListener(OnSingleTapConfirmedListener listener) {
        this.singleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set an android:src before this class's fields exist.
        if (baseMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so zoom goes back to 1 on every size change, including
        // the first layout when width and height become non-zero.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; a tap is then confirmed only when no second tap or
        // pinch follows.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true claims the gesture, so later move and up events keep arriving.
        return true;
    }

    /** Fits the image inside the view, centred, at zoom 1. */
    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        // Without a sized drawable or a laid-out view, baseMatrix stays identity; onSizeChanged
        // calls this again once the view has a size.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales uniformly to fit inside the view and centres the result: a 400x200
            // image in a 1000x1000 view becomes 1000x500 with its top at 250.
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed image over the view: centred when smaller, its edges never inside it. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable d = getDrawable();
        if (d != null) {
            // The drawable's bounds, mapped through drawMatrix, show where the image currently
            // lands in the view.
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(r);
            float dx = fitShift(r.left, r.right, getWidth());
            float dy = fitShift(r.top, r.bottom, getHeight());
            // The same shift is added to zoomMatrix as well, so the next gesture starts from the
            // corrected position instead of jumping back.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Returns the shift along one axis. A span no longer than the view is centred; a longer one is
     * moved just enough that no gap shows. With size 1000: span 200..700 gives (1000-500)/2-200 =
     * 50, span 100..1600 gives -100, and span -900..600 gives 400, which brings the right edge to
     * 1000.
     */
    private static float fitShift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
