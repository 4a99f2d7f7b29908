/*
 * Sizes and places children as square thumbnail cells. onMeasure and onLayout both get the cell
 * edge from getCellSize, so each pass uses the same grid. Children that are GONE take no cell in
 * either pass, so the visible children close up without gaps.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out attachment thumbnails in rows of COLUMNS square cells, left to right and then
 * downwards. The height grows by one row for every COLUMNS children.
 */
public class ImageViewColumn extends ViewGroup {

    private static final int COLUMNS = 4;
    /**
     * Gap in pixels between cells, both across and down: 5 dp scaled by screen density, for
     * example 10 px at density 2.
     */
    private int spacing;

    public ImageViewColumn(Context context) {
        super(context);
        init(context);
    }

    public ImageViewColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewColumn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        spacing = (int) (5 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shares the width left after padding and the three gaps among the four columns, rounding
     * down. For example, a width of 400 with no padding and a spacing of 10 gives (400 - 30) / 4 =
     * 92. Too small a width gives 0 rather than a negative size.
     */
    private int getCellSize(int width) {
        int content = width - getPaddingLeft() - getPaddingRight() - spacing * (COLUMNS - 1);
        return Math.max(0, content / COLUMNS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken as the spec's size whatever its mode, so the view always fills the
        // width it is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = getCellSize(width);
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each visible child is forced to an exact cell square, whatever its own layout params
            // ask for.
            child.measure(cellSpec, cellSpec);
            visible++;
        }
        // Rounds up to whole rows: 5 visible children give (5 + 3) / 4 = 2 rows, so the height is
        // 2 * 92 + 10 plus the vertical padding.
        int rows = (visible + COLUMNS - 1) / COLUMNS;
        int height = getPaddingTop() + getPaddingBottom();
        if (rows > 0) {
            height += rows * cell + (rows - 1) * spacing;
        }
        // resolveSize keeps the wanted height within an AT_MOST limit and gives way to an EXACTLY
        // one.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = getCellSize(r - l);
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The running index counts only visible children. For example, the sixth visible child
            // (index 5) goes to row 1, column 1.
            int row = index / COLUMNS;
            int column = index % COLUMNS;
            int left = getPaddingLeft() + column * (cell + spacing);
            int top = getPaddingTop() + row * (cell + spacing);
            child.layout(left, top, left + cell, top + cell);
            index++;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap_content. onMeasure overrides their size anyway.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
