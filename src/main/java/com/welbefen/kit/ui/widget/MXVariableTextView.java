/*
 * A TextView whose text size follows the FontStyle from AppSessionState, rescaled in each
 * constructor and before each draw while a style is set. The base size is captured once, on the
 * first resize or getScale call, and every later size is derived from it; getScale exposes the
 * same ratio to subclasses without changing the text.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.Constants;

public class MXVariableTextView extends TextView {

    private Context context;

    private float defaultTextSize = -1f;

    public MXVariableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        resizeTextSize();
    }

    public MXVariableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resizeTextSize();
    }

    public MXVariableTextView(Context context) {
        super(context);
        this.context = context;
        resizeTextSize();
    }

    /**
     * The explicit size is applied before resizeTextSize, so it becomes the captured base that the
     * font style scales, in place of the default size.
     */
    public MXVariableTextView(Context context, int unit, float size) {
        super(context);
        this.context = context;
        setTextSize(unit, size);

        resizeTextSize();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (AppSessionState.getInstance().getFontStyle(context) == null) {
            super.onDraw(canvas);
            return;
        }

        // Rescaling on every draw stays stable because each call starts from the fixed base rather
        // than the current size.
        resizeTextSize();
        super.onDraw(canvas);
    }

    private void resizeTextSize() {
        FontStyle fontStyle = AppSessionState.getInstance().getFontStyle(context);
        float textSize = getTextSize();
        float scale = Constants.IconSize.SIZE_MEDIUM;
        // The base is captured only while the field still holds -1, by whichever of resizeTextSize
        // or getScale runs first.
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
        float newSize = defaultTextSize * scale / Constants.IconSize.SIZE_MEDIUM;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
    }

    /**
     * Returns the style's factor relative to SIZE_MEDIUM, such as 1 for Base; it may capture the
     * base size as a side effect but does not set the text size.
     */
    protected float getScale() {
        FontStyle fontStyle = AppSessionState.getInstance().getFontStyle(context);
        float textSize = getTextSize();
        float scale = Constants.IconSize.SIZE_MEDIUM;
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
        return scale / Constants.IconSize.SIZE_MEDIUM;
    }
}
