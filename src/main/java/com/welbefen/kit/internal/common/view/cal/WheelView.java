/*
 * Draws adapter strings in rows around a fixed centre band and turns drags and flings into pixel
 * motion. The state is currentItem plus scrollingOffset, a pixel shift smaller than one row;
 * doScroll is where motion changes both, turning whole row heights into index steps. A drag feeds
 * doScroll directly from onScroll. A fling starts the Scroller, computeScroll feeds its per-frame
 * deltas to doScroll, and justify then runs a short settle to the nearest row. finishScrolling
 * zeroes what is left. The justifying flag tells computeScroll whether a finished animation was a
 * fling, which still needs settling, or the settle itself.
 */
package com.welbefen.kit.internal.common.view.cal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.welbefen.kit.WheelAdapter;

/**
 * Vertical picker wheel: the adapter's items roll past a centre band and the item in the band is
 * the current one. Dragging scrolls, a fling keeps rolling, and on release the wheel settles on
 * the nearest item. A cyclic wheel wraps from the last item to the first.
 */
public class WheelView extends View {

    /**
     * Items shown at once; the middle one is the current item.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Milliseconds of the settle animation started by justify; flings use the Scroller's own
     * duration.
     */
    private static final int SCROLL_DURATION = 400;

    private WheelAdapter adapter = null;
    /**
     * Adapter index of the row drawn in the centre band; setAdapter, setCurrentItem and doScroll
     * keep it within the adapter's range.
     */
    private int currentItem = 0;
    private boolean isCyclic = false;

    /**
     * Row pitch in pixels (36 dp) and the unit doScroll divides offsets by; at density 2 it is 72.
     */
    private int itemHeight = 0;
    /**
     * Offset in pixels of the drawn items from their resting place, less than one item height.
     */
    private int scrollingOffset = 0;
    /**
     * Set by onScroll and onFling and cleared in finishScrolling; onDown uses it to tell that a
     * touch interrupts a running motion.
     */
    private boolean isScrollingPerformed = false;
    /**
     * Scroller position seen in the previous computeScroll; flings and settles both start at 0, so
     * it is reset to 0 before each one.
     */
    private int lastScrollY;

    private Paint itemPaint;
    private Paint currentPaint;
    private Paint linePaint;

    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * True while the Scroller runs the settle animation rather than a fling.
     */
    private boolean justifying = false;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        itemHeight = (int) (36 * density);

        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        // Text sizes use scaledDensity so they follow the user's font size setting, while row
        // height uses plain density.
        itemPaint.setTextSize(16 * scaled);
        itemPaint.setColor(Color.GRAY);

        currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setTextSize(18 * scaled);
        currentPaint.setColor(Color.BLACK);

        linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(Math.max(1, density));

        gestureDetector = new GestureDetector(context, gestureListener);
        // With long press on, GestureDetector stops reporting moves once a press is held still,
        // which would freeze a slow drag.
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context, new DecelerateInterpolator());
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Clamps the index for a shorter adapter: item 10 with 4 items becomes 3, and an empty
        // adapter gives 0.
        if (adapter != null && currentItem >= adapter.getItemsCount()) {
            currentItem = Math.max(0, adapter.getItemsCount() - 1);
        }
        scrollingOffset = 0;
        // Measured width depends on the adapter's longest item, so layout must run again.
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * The interpolator of the settling and fling animation.
     */
    public void setInterpolator(Interpolator interpolator) {
        // Stops any running animation where it is before the old Scroller is dropped.
        scroller.forceFinished(true);
        scroller = new Scroller(getContext(), interpolator);
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public boolean isCyclic() {
        return isCyclic;
    }

    /**
     * Out-of-range indexes wrap on a cyclic wheel and are ignored otherwise.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // On a cyclic wheel with 5 items, -7 becomes -2 and then 3, and 12 becomes 2; a plain
        // wheel keeps its item.
        if (index < 0 || index >= count) {
            if (isCyclic) {
                while (index < 0) {
                    index += count;
                }
                index %= count;
            } else {
                return;
            }
        }
        currentItem = index;
        scrollingOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * The adapter's text of the current item, or null without an adapter.
     */
    public String getCurrentItemValue() {
        if (adapter == null) {
            return null;
        }
        return adapter.getItem(currentItem);
    }

    private String getTextItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return null;
        }
        int count = adapter.getItemsCount();
        // Past the ends of a plain wheel there is no text, so onDraw leaves those rows blank; on a
        // cyclic wheel with 5 items, -1 maps to 4.
        if ((index < 0 || index >= count) && !isCyclic) {
            return null;
        }
        while (index < 0) {
            index += count;
        }
        index %= count;
        return adapter.getItem(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int maxLength = adapter != null ? adapter.getMaximumLength() : 0;
        // Estimate: longest item in characters (at least 2), times the width of "0" in the larger
        // paint, times 1.5. For 4 characters and a 10 px "0" that gives 60 px plus padding.
        int width = (int) (Math.max(maxLength, 2) * currentPaint.measureText("0") * 1.5f)
                + getPaddingLeft() + getPaddingRight();
        // EXACTLY takes the parent's size as is; AT_MOST only caps the estimate.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        // Room for five rows, e.g. 5 × 72 = 360 px plus padding.
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = getHeight() / 2;
        float centerX = getWidth() / 2f;
        // The two lines bound the centre band, one row tall around the vertical middle.
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);

        if (adapter == null) {
            return;
        }
        // half is 3, so seven rows are drawn: one beyond each visible edge, so a row sliding in is
        // already drawn.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            String text = getTextItem(currentItem + i);
            if (text == null) {
                continue;
            }
            // Centre of row i, shifted by the offset; a positive offset moves rows down.
            float y = centerY + i * itemHeight + scrollingOffset;
            // The centre row keeps the highlight paint only while it is less than half a row away;
            // with 72 px rows and an offset of 40 the neighbour is nearer, so no row is
            // highlighted.
            Paint paint = (i == 0 && Math.abs(scrollingOffset) < itemHeight / 2) ? currentPaint : itemPaint;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Ascent is negative, so this puts the glyphs' vertical middle on y.
            float baseline = y - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            // Touches are consumed even when nothing can scroll, so they do not reach views
            // underneath.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a scrolling parent from taking over vertical drags that begin on the wheel.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // On ACTION_UP the detector returns true when onFling handled it, so a fling keeps
        // running; a plain release settles at once.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    /**
     * Moves the items by delta pixels, turning whole item heights into a change of current item.
     */
    private void doScroll(int delta) {
        scrollingOffset += delta;
        // Integer division truncates toward zero. With 72 px rows, an offset of 30 plus a delta of
        // 50 gives 80, one step back, and 8 px left over.
        int count = scrollingOffset / itemHeight;
        int pos = currentItem - count;
        int itemsCount = adapter.getItemsCount();
        if (isCyclic && itemsCount > 0) {
            while (pos < 0) {
                pos += itemsCount;
            }
            pos %= itemsCount;
        } else if (pos < 0) {
            count = currentItem;
            pos = 0;
        } else if (pos >= itemsCount) {
            // count is negative here. At item 8 of 10 with count -3, pos would be 11; count
            // becomes -1 and pos becomes 9.
            count = currentItem - itemsCount + 1;
            pos = itemsCount - 1;
        }
        int offset = scrollingOffset;
        if (pos != currentItem) {
            currentItem = pos;
        }
        // The rows that became the new current item are taken out of the offset, leaving less than
        // one row.
        scrollingOffset = offset - count * itemHeight;
        if (!isCyclic) {
            // A plain wheel stops at its ends.
            if (currentItem == 0 && scrollingOffset > 0) {
                scrollingOffset = 0;
            } else if (currentItem == itemsCount - 1 && scrollingOffset < 0) {
                scrollingOffset = 0;
            }
        }
        invalidate();
    }

    /**
     * Settles on the nearest item.
     */
    private void justify() {
        if (adapter == null) {
            return;
        }
        lastScrollY = 0;
        int offset = scrollingOffset;
        // Past half a row, the target is the neighbouring row. With 72 px rows an offset of 50
        // becomes -22: the settle adds 22, the offset reaches 72, and doScroll steps back one
        // item.
        if (Math.abs(offset) > itemHeight / 2) {
            offset += offset < 0 ? itemHeight : -itemHeight;
        }
        // A shift of one pixel or less is snapped at once instead of animated.
        if (Math.abs(offset) > 1) {
            justifying = true;
            scroller.startScroll(0, 0, 0, offset, SCROLL_DURATION);
            invalidate();
        } else {
            finishScrolling();
        }
    }

    private void finishScrolling() {
        isScrollingPerformed = false;
        justifying = false;
        // The leftover offset is less than one row, so this only zeroes it without changing the
        // item.
        if (scrollingOffset != 0) {
            doScroll(-scrollingOffset);
        }
        scrollingOffset = 0;
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset moves the animation to the current time and returns false once it
        // has ended.
        if (scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            // Negated because the fling and the settle are both started with the opposite sign to
            // the motion wanted on screen.
            int delta = lastScrollY - currY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            // A fling that ends hands over to justify; a settle that ends calls finishScrolling.
            // Otherwise postInvalidate asks for the next frame.
            if (scroller.isFinished() || (Math.abs(currY - scroller.getFinalY()) < 1)) {
                scroller.forceFinished(true);
                if (justifying) {
                    finishScrolling();
                } else {
                    justify();
                }
            } else {
                postInvalidate();
            }
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling or settle where it is so the finger takes over; the offset
            // left behind is settled again on release.
            if (isScrollingPerformed) {
                scroller.forceFinished(true);
                justifying = false;
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            isScrollingPerformed = true;
            // distanceY is the previous y minus the current y, so negating it gives the finger's
            // motion: 10 px down gives +10.
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            isScrollingPerformed = true;
            justifying = false;
            lastScrollY = 0;
            // The fling runs from 0 in the direction of the finger; computeScroll turns it into
            // item steps.
            scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            invalidate();
            return true;
        }
    };
}
