/*
 * Lays out children left to right and wraps them to a new row when the next one would pass the
 * right edge. onMeasure measures each visible child, finds the row step and computes its own
 * height; it saves the step in lineHeight for onLayout, so a layout pass must follow a measure.
 * Each child's FlowLayoutParams give the gap after it and the extra space below it.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
	/**
	 * The row step from the last measure pass: the tallest child height plus its vertical spacing.
	 */
	private int lineHeight;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Rows need a width limit, so a width spec with no bound is not supported.
		assert MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
				- getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop()
				- getPaddingBottom();
		int count = getChildCount();
		int lineHeight = 0;

		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		int childHeightMeasureSpec;
		// Children may grow up to the available height only when the parent gives an upper bound;
		// otherwise their height is unbounded.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.AT_MOST);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
				child.measure(MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.AT_MOST), childHeightMeasureSpec);

				int childw = child.getMeasuredWidth();
				int childh = child.getMeasuredHeight();
				// Never reset between rows, so every row advances by the same step: child heights
				// 30 and 50 with spacing 1 give a step of 51.
				lineHeight = Math.max(lineHeight, childh + lp.verticalSpacing);

				// Wraps when the child would pass the content edge: at xpos 70 with width 100 and
				// no padding, a 40-wide child reaches 110 and starts a new row.
				if (xpos + childw > getPaddingLeft() + width) {
					xpos = getPaddingLeft();
					ypos += lineHeight;
				}

				xpos += childw + lp.horizontalSpacing;
			}
		}
		this.lineHeight = lineHeight;

		// Unbounded height takes the content height; an upper bound is kept only if the content is
		// taller; an exact height is kept as given.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = ypos - getPaddingTop() + lineHeight;

		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (ypos - getPaddingTop() + lineHeight < height) {
				height = ypos - getPaddingTop() + lineHeight;
			}
		}
		// The measured size is the content size plus padding.
		setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(),
				height + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without parameters get a gap of 1 pixel on each side.
		return new FlowLayoutParams(1, 1);
	}

	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return (p instanceof FlowLayoutParams);
	}

	public static class FlowLayoutParams extends ViewGroup.LayoutParams {
		public final int horizontalSpacing;
		public final int verticalSpacing;

		public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(0, 0);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int count = getChildCount();
		// The right limit for children, including the left padding offset, so xpos is compared
		// with it directly.
		int width = right - left - getPaddingRight();
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int childw = child.getMeasuredWidth();
				int childh = child.getMeasuredHeight();
				FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

				if (xpos + childw > width) {
					xpos = getPaddingLeft();
					ypos += lineHeight;
				}

				// Each child is placed at its measured size, at the top of its row.
				child.layout(xpos, ypos, xpos + childw, ypos + childh);
				xpos += childw + lp.horizontalSpacing;
			}
		}
	}
}
