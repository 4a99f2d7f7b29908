/*
 * The phase positions are worked out from the current width on every draw and touch; they are not
 * stored, so they follow changes of layout. While the finger moves, thumbX holds the free thumb
 * position. currentPosition changes only on ACTION_UP, which is also when the PhasedListener hears
 * about it. The PhasedInteractionListener hears every event. onDraw reads dragging, thumbX and
 * currentPosition to place the thumb.
 */
package com.welbefen.kit.ui.widget.phasedseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal seek bar with a fixed number of phases (stops). The thumb follows the finger and, on
 * release, snaps to the nearest phase, which is reported to the PhasedListener. The phases and
 * their labels come from the layout's android:entries array; without one the bar has
 * DEFAULT_PHASES unlabelled phases.
 */
public class PhasedSeekBar extends View {

    /**
     * Used when android:entries is missing or has fewer than two items.
     */
    private static final int DEFAULT_PHASES = 5;

    private CharSequence[] labels;
    /**
     * This is always at least 2, because getAnchorX and getNearestPosition divide by phaseCount -
     * 1.
     */
    private int phaseCount = DEFAULT_PHASES;
    private int currentPosition = 0;
    /**
     * -1 means there is no drag position yet, and onDraw then falls back to the anchor of
     * currentPosition.
     */
    private float thumbX = -1;
    private boolean dragging = false;

    private PhasedListener listener;
    private PhasedInteractionListener interactionListener;

    private Paint linePaint;
    private Paint anchorPaint;
    private Paint thumbPaint;
    private Paint labelPaint;
    private float density;

    public PhasedSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public PhasedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PhasedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // getTextArray returns null when the layout sets no entries, and the TypedArray is
            // recycled because it is pooled.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
            labels = a.getTextArray(0);
            a.recycle();
        }
        // A single label is ignored for the count, so five phases stay, yet onDraw still draws
        // that label at phase 0.
        if (labels != null && labels.length > 1) {
            phaseCount = labels.length;
        }
        density = context.getResources().getDisplayMetrics().density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2 * density);
        anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        anchorPaint.setColor(Color.GRAY);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.rgb(0x2a, 0x8c, 0xe6));
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the label size follow the user's font-size setting.
        labelPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListener(PhasedListener listener) {
        this.listener = listener;
    }

    public void setInteractionListener(PhasedInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    public int getCurrentItem() {
        return currentPosition;
    }

    private float getStartX() {
        // The 16dp inset at each end leaves room for the 10dp thumb radius.
        return getPaddingLeft() + 16 * density;
    }

    private float getEndX() {
        return getWidth() - getPaddingRight() - 16 * density;
    }

    private float getAnchorX(int position) {
        float start = getStartX();
        // Example at density 1, no padding and width 332: start 16, end 316, five phases, step
        // 300/4 = 75, so phase 2 sits at 166.
        float step = (getEndX() - start) / (phaseCount - 1);
        return start + step * position;
    }

    private int getNearestPosition(float x) {
        float start = getStartX();
        float step = (getEndX() - start) / (phaseCount - 1);
        // The step is zero or negative before layout, or when the view is narrower than its
        // insets, so the result falls back to phase 0.
        if (step <= 0) {
            return 0;
        }
        // With start 16 and step 75: x 200 gives 2.45 and rounds to 2, while x 210 gives 2.59 and
        // rounds to 3.
        int position = Math.round((x - start) / step);
        return Math.max(0, Math.min(phaseCount - 1, position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is a fixed 56dp high; resolveSize lets an exact or at-most height spec
        // override it. The width is whatever the parent offers.
        int desiredHeight = (int) (56 * density) + getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineY = getPaddingTop() + 20 * density;
        canvas.drawLine(getStartX(), lineY, getEndX(), lineY, linePaint);
        for (int i = 0; i < phaseCount; i++) {
            float x = getAnchorX(i);
            canvas.drawCircle(x, lineY, 4 * density, anchorPaint);
            if (labels != null && i < labels.length) {
                canvas.drawText(labels[i].toString(), x, lineY + 24 * density, labelPaint);
            }
        }
        // After ACTION_UP dragging is false, so the thumb jumps from the finger to the anchor it
        // snapped to.
        float x = dragging && thumbX >= 0 ? thumbX : getAnchorX(currentPosition);
        canvas.drawCircle(x, lineY, 10 * density, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Clamping to the line's ends keeps the thumb on the track.
        float x = Math.max(getStartX(), Math.min(getEndX(), event.getX()));
        int nearest = getNearestPosition(x);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                thumbX = x;
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the gesture in the middle of
                    // a drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                thumbX = x;
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // The listener fires on every release, even when the phase is unchanged.
                currentPosition = nearest;
                if (listener != null) {
                    listener.onPositionSelected(currentPosition);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without changing currentPosition, so the thumb goes back
                // to its last phase.
                dragging = false;
                break;
            default:
                break;
        }
        if (interactionListener != null) {
            // The nearest phase comes from the clamped x, but the x and y reported are raw, so
            // they can lie outside the track.
            interactionListener.onInteracted(nearest, (int) event.getX(), (int) event.getY(), event);
        }
        invalidate();
        // Consuming every event while enabled makes the MOVE and UP events reach this view.
        return true;
    }
}
