/*
 * A Button that scales its text size once, at construction, by the user's FontStyle from
 * AppSessionState. Its onDraw only delegates to the base class, so the size set in the constructor
 * stays as it is.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.Constants;

public class MXButton extends Button {

	private Context context;

	private float defaultTextSize = -1f;

	public MXButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		resizeTextSize();
	}

	public MXButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resizeTextSize();
	}

	public MXButton(Context context) {
		super(context);
		this.context = context;
		resizeTextSize();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (AppSessionState.getInstance().getFontStyle(context) == null) {
			super.onDraw(canvas);
			return;
		}

		super.onDraw(canvas);
	}

	private void resizeTextSize() {
		FontStyle fontStyle = AppSessionState.getInstance().getFontStyle(context);
		float textSize = getTextSize();
		float scale = Constants.IconSize.SIZE_MEDIUM;
		// The first text size seen is kept as the base, so scaling starts from the original size
		// rather than an already scaled one.
		if (defaultTextSize == -1) {
			defaultTextSize = textSize;
		}

		switch (fontStyle) {
			case Small:
				scale = Constants.IconSize.SIZE_SMALL;
				break;
			case Base:
				scale = Constants.IconSize.SIZE_MEDIUM;
				break;
			case Big:
				scale = Constants.IconSize.SIZE_LARGE;
				break;
			case BigX:
				scale = Constants.IconSize.SIZE_XLARGE;
				break;
			default:
				scale = Constants.IconSize.SIZE_MEDIUM;
				break;
		}
		// The base is scaled by the style's constant relative to SIZE_MEDIUM; e.g. a 30px base
		// with a constant 1.5 times SIZE_MEDIUM gives 45px.
		float newSize = defaultTextSize * scale / Constants.IconSize.SIZE_MEDIUM;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
	}
}
