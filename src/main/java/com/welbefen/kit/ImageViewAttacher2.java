/*
 * Three matrices drive the display: baseMatrix fits the picture to the view, suppMatrix carries
 * the user's zoom and pan, and drawMatrix is base followed by supp, handed to the view. Touches
 * feed a tap detector for double taps and a VersionedGestureDetector that calls back onDrag and
 * onScale. Each of these posts to suppMatrix and then runs checkAndApply. The layout listener
 * re-fits the picture when the view's size or drawable changes, and because the scale is read from
 * suppMatrix alone, 1.0 always means the fitted size.
 */
package com.welbefen.kit;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: pinch to scale, drag to pan a zoomed image, double tap to step
 * through the zoom levels. The picture is first fitted into the view (centre inside). While the
 * zoomed picture is at its left or right edge, a horizontal drag is left to the parent, so an
 * enclosing pager can turn to the next page.
 */
public class ImageViewAttacher2 implements View.OnTouchListener, VersionedGestureDetector.GestureListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Scales are relative to the fitted picture. A double tap cycles 1 → 1.75 → 3 → 1.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3.0f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch array that getScale reuses, so reading the scale does not allocate.
     */
    private final float[] matrixValues = new float[9];
    private final VersionedGestureDetector scaleDragDetector;
    private final GestureDetector tapDetector;
    /**
     * Last seen size and drawable. Layout passes that change none of them keep the current zoom.
     */
    private int lastWidth;
    private int lastHeight;
    private Drawable lastDrawable;

    public ImageViewAttacher2(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        scaleDragDetector = VersionedGestureDetector.create(imageView.getContext(), this);
        tapDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Example: scale 1.0 goes to 1.75, 2.0 goes to 3.0, and 3.0 or more goes back to
                // 1.0. The tap point stays fixed on screen.
                float scale = getScale();
                float target;
                if (scale < MID_SCALE) {
                    target = MID_SCALE;
                } else if (scale < MAX_SCALE) {
                    target = MAX_SCALE;
                } else {
                    target = MIN_SCALE;
                }
                zoomTo(target, e.getX(), e.getY());
                return true;
            }
        });
        // The matrix set by setImageMatrix only takes effect with the MATRIX scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        // At construction the view may still have zero size, which leaves baseMatrix as identity
        // until onGlobalLayout sees real dimensions.
        updateBaseMatrix();
    }

    @Override
    public void onGlobalLayout() {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        Drawable drawable = imageView.getDrawable();
        // The drawable is compared by reference, so setting a new drawable re-fits even when it
        // has the same size.
        if (width != lastWidth || height != lastHeight || drawable != lastDrawable) {
            lastWidth = width;
            lastHeight = height;
            lastDrawable = drawable;
            updateBaseMatrix();
        }
    }

    /**
     * Fits the drawable into the view, centred, and drops any zoom.
     */
    private void updateBaseMatrix() {
        Drawable d = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER scales uniformly to fit, then centres. Example: a 1000x500 picture in a
            // 500x500 view scales by 0.5 to 500x250, with 125 px above and below.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        suppMatrix.reset();
        applyMatrix();
    }

    private float getScale() {
        suppMatrix.getValues(matrixValues);
        // MSCALE_X is the zoom, because suppMatrix only ever receives uniform scales and
        // translations.
        return matrixValues[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // The factor is relative. Going from 1.75 to 3 posts 3 / 1.75 ≈ 1.71 around the focus,
        // which leaves the focus point in place.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndApply();
    }

    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        // drawMatrix is shared scratch space: getDisplayRect and applyMatrix both overwrite it
        // before use.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Keeps the picture on screen: centred along an axis where it is smaller than the view,
     * otherwise with no gap at the edges.
     */
    private void checkAndApply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = imageView.getWidth();
            int viewHeight = imageView.getHeight();
            float dx = 0;
            float dy = 0;
            if (rect.height() <= viewHeight) {
                // Example: in a 500 px tall view, a 250 px tall picture at top 200 gets dy = 125 -
                // 200 = -75, which moves its top to 125.
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                // The picture is taller than the view here, so a gap above is closed by pulling it
                // up, and a gap below by pushing it down.
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        ViewParent parent = v.getParent();
        if (ev.getAction() == MotionEvent.ACTION_DOWN && parent != null) {
            // The parent is told not to intercept from the first touch, so a pager does not take
            // the gesture. onDrag hands it back at the edges.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Both detectors see every event, and returning true consumes all of them.
        tapDetector.onTouchEvent(ev);
        scaleDragDetector.onTouchEvent(ev);
        // onScale allows shrinking down to about half size, and on release the picture snaps back
        // to 1.0 about the view's centre.
        if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
                && getScale() < MIN_SCALE) {
            zoomTo(MIN_SCALE, v.getWidth() / 2f, v.getHeight() / 2f);
        }
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Drags are ignored while a pinch is in progress, so scaling does not also pan the
        // picture.
        if (scaleDragDetector.isInProgress()) {
            return;
        }
        suppMatrix.postTranslate(dx, dy);
        checkAndApply();
        // At an edge, or not zoomed, the parent may take the gesture over.
        RectF rect = getDisplayRect();
        ViewParent parent = imageView.getParent();
        if (parent != null && rect != null) {
            // One pixel of slack absorbs float rounding. An unzoomed picture is centred within the
            // view, so both flags hold and any horizontal drag of 1 px or more frees the parent.
            boolean atLeft = rect.left >= -1;
            boolean atRight = rect.right <= imageView.getWidth() + 1;
            // Dragging right at the left edge, or left at the right edge, hands further moves to
            // the parent.
            if ((atLeft && dx >= 1f) || (atRight && dx <= -1f)) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // A fling ends where the finger left the picture.
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // The test uses the scale before this step: growing is allowed below 3 and shrinking above
        // 0.5. From 2.9, a factor of 1.2 lands at 3.48.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE / 2 || scaleFactor > 1f)) {
            suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkAndApply();
        }
    }
}
