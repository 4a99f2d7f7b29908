/*
 * Four font-size choices, each pairing a Constants.IconSize value with a string resource for its
 * label; getTitle resolves that label through the given Context, while getSize returns the raw
 * size constant.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;

import com.welbefen.kit.Constants;
import com.welbefen.kit.R;

public enum FontStyle {
	Small(Constants.IconSize.SIZE_SMALL, R.string.mx_label_font_style_small),

	Base(Constants.IconSize.SIZE_MEDIUM, R.string.mx_label_font_style_base),

	Big(Constants.IconSize.SIZE_LARGE, R.string.mx_label_font_style_big),

	BigX(Constants.IconSize.SIZE_XLARGE, R.string.mx_label_font_style_very_big);

	private int size;

	public int getSize() {
		return size;
	}

	public String getTitle(Context context) {
		return context.getString(resId);
	}

	private int resId;

	FontStyle(int size, int resId) {
		this.size = size;
		this.resId = resId;
	}

}
