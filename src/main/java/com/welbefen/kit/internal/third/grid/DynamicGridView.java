/*
 * Lets a grid's items be reordered by dragging once edit mode is on. A drag starts either from
 * startEditMode or from a touch that moves past the touch slop. startDrag copies the item's view
 * into a translucent bitmap and hides the real view. onTouchEvent then moves that bitmap with the
 * finger, and moveIfOverOtherItem asks the MovableColumns adapter to move the item each time the
 * finger reaches another position. layoutChildren keeps the dragged position's cell hidden after
 * the adapter rebinds views, and dispatchDraw paints the bitmap above the children.
 */
package com.welbefen.kit.internal.third.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.welbefen.kit.MovableColumns;

/**
 * GridView whose items can be reordered by dragging while it is in edit mode. The adapter must
 * implement MovableColumns: every time the dragged item passes over another position the grid
 * calls moveItem(from, to), and the adapter reorders its items and notifies.
 */
public class DynamicGridView extends GridView {

    /**
     * Told when a drag starts and whenever the dragged item changes place.
     */
    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDragListener dragListener;
    private boolean editMode = false;
    /**
     * Adapter position of the dragged item, or INVALID_POSITION when there is no drag, which is
     * what isDragging tests; it follows the item as moveIfOverOtherItem moves it.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * Bitmap copy drawn over the grid during a drag; null when there is no drag or when the view
     * had no size.
     */
    private BitmapDrawable hoverCell;
    /**
     * Hover cell bounds in grid coordinates, shifted by every move; they exist even when hoverCell
     * is null.
     */
    private Rect hoverCellBounds;
    /**
     * Coordinates of the previous touch event; the hover cell is shifted by the difference from
     * them.
     */
    private float lastX;
    private float lastY;
    /**
     * Where the current gesture started, compared with touchSlop to decide when a move becomes a
     * drag.
     */
    private float downX;
    private float downY;
    /**
     * Item under the finger at ACTION_DOWN, or INVALID_POSITION over empty space; reset on up or
     * cancel.
     */
    private int downPosition = INVALID_POSITION;
    private int touchSlop;

    public DynamicGridView(Context context) {
        super(context);
        init(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDragListener(OnDragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Whether edit (drag) mode is on.
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Turns edit mode on and picks up the item at position for dragging; a position outside the
     * grid only turns edit mode on.
     */
    public void startEditMode(int position) {
        editMode = true;
        if (position >= 0 && position < getCount()) {
            startDrag(position);
        }
    }

    /**
     * Turns edit mode off and drops any dragged item where it is.
     */
    public void stopEditMode() {
        editMode = false;
        stopDrag();
    }

    private void startDrag(int position) {
        // getChildAt takes a child index, so the adapter position is shifted by the first visible
        // position; e.g. position 12 with 8 first visible is child 4. An off-screen position gives
        // null and no drag starts.
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view == null) {
            return;
        }
        dragPosition = position;
        hoverCell = createHoverCell(view);
        view.setVisibility(View.INVISIBLE);
        // Keeps a scrolling parent from taking over the gesture while an item is dragged.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
        invalidate();
    }

    private BitmapDrawable createHoverCell(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        // The bounds are set before the size check, so a zero-size view still gets bounds that
        // later moves can shift.
        hoverCellBounds = new Rect(view.getLeft(), view.getTop(), view.getLeft() + w, view.getTop() + h);
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // An alpha of 200 out of 255 makes the dragged copy slightly see-through.
        drawable.setAlpha(200);
        drawable.setBounds(hoverCellBounds);
        return drawable;
    }

    private void stopDrag() {
        dragPosition = INVALID_POSITION;
        hoverCell = null;
        hoverCellBounds = null;
        // Every child is made visible again, because after moves the hidden child may no longer
        // sit at the original position.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    private boolean isDragging() {
        return dragPosition != INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downPosition = pointToPosition((int) x, (int) y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A movement-started drag needs edit mode, a start over an item and movement past
                // the slop on either axis; e.g. with a 16 px slop, moving 10 px right and 20 px
                // down qualifies.
                if (editMode && !isDragging() && downPosition != INVALID_POSITION
                        && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    // In edit mode any item can be picked up by moving it.
                    startDrag(downPosition);
                }
                if (isDragging()) {
                    if (hoverCellBounds != null) {
                        // The difference is cast to int, so fractions of a pixel are dropped on
                        // each event.
                        hoverCellBounds.offset((int) (x - lastX), (int) (y - lastY));
                        if (hoverCell != null) {
                            hoverCell.setBounds(hoverCellBounds);
                        }
                    }
                    moveIfOverOtherItem(x, y);
                    lastX = x;
                    lastY = y;
                    invalidate();
                    // Consuming the event keeps GridView from scrolling or clicking while an item
                    // is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downPosition = INVALID_POSITION;
                // Ending a drag consumes the up event, so no click fires on the item under the
                // finger.
                if (isDragging()) {
                    stopDrag();
                    lastX = x;
                    lastY = y;
                    return true;
                }
                break;
            default:
                break;
        }
        // Also updated for events the grid handles itself, so a drag that starts on a later move
        // is shifted from the last event and not from an older point.
        lastX = x;
        lastY = y;
        return super.onTouchEvent(event);
    }

    private void moveIfOverOtherItem(float x, float y) {
        // The position is tested at the finger, not at the hover cell's centre; a point between
        // items gives INVALID_POSITION and nothing moves.
        int target = pointToPosition((int) x, (int) y);
        if (target == INVALID_POSITION || target == dragPosition) {
            return;
        }
        ListAdapter adapter = getAdapter();
        // Without a MovableColumns adapter the copy still floats, but the order never changes.
        if (!(adapter instanceof MovableColumns)) {
            return;
        }
        int from = dragPosition;
        ((MovableColumns) adapter).moveItem(from, target);
        // Later moves are measured from the item's new place; e.g. dragging 3 over 5 calls
        // moveItem(3, 5), and dragPosition becomes 5.
        dragPosition = target;
        if (dragListener != null) {
            dragListener.onDragPositionsChanged(from, target);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Views are rebound after each move; only the dragged item's cell stays empty.
        if (!isDragging()) {
            return;
        }
        int first = getFirstVisiblePosition();
        // Child i shows position first + i, so the hidden cell follows dragPosition as the adapter
        // moves the item.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(first + i == dragPosition ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children keeps the hover cell on top of them.
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }
}
