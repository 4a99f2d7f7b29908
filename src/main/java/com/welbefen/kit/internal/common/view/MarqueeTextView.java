/*
 * Text view subclass whose isFocused always returns true, so any code that checks focus treats it
 * as focused even when another view holds input focus.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.MXVariableTextView;

public class MarqueeTextView extends MXVariableTextView {

	public MarqueeTextView(Context context) {
		super(context);
	}
	
	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    public boolean isFocused() {
        return true;
    }

}
