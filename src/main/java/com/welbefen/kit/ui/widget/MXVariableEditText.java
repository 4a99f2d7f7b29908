/*
 * An EditText whose text size follows the FontStyle held by AppSessionState. resizeTextSize runs
 * in each constructor and again before every draw while a style is set, each time scaling the size
 * captured on its first call, so a style change shows on the next redraw.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.Constants;

public class MXVariableEditText extends EditText {

    private Context context;

    private float defaultTextSize = -1f;

    public MXVariableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        resizeTextSize();
    }

    public MXVariableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resizeTextSize();
    }

    public MXVariableEditText(Context context) {
        super(context);
        this.context = context;
        resizeTextSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no style set, drawing goes ahead at the current size without rescaling.
        if (AppSessionState.getInstance().getFontStyle(context) == null) {
            super.onDraw(canvas);
            return;
        }
        resizeTextSize();
        super.onDraw(canvas);
    }

    private void resizeTextSize() {
        FontStyle fontStyle = AppSessionState.getInstance().getFontStyle(context);
        float textSize = getTextSize();
        float scale = Constants.IconSize.SIZE_MEDIUM;
        // -1 marks the base as not yet captured; keeping the first size stops repeated draws from
        // compounding the scale, since each result comes from this base, not from getTextSize.
        if (defaultTextSize == -1f) {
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
        // Base leaves the base size unchanged; a 20px base under a constant twice SIZE_MEDIUM
        // becomes 40px.
        float newSize = defaultTextSize * scale / Constants.IconSize.SIZE_MEDIUM;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
    }
}
