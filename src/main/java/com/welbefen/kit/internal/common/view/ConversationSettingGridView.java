package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that shows all its rows at full height and leaves scrolling to the enclosing
 * ScrollView of the settings screen.
 */
public class ConversationSettingGridView extends GridView {

    public ConversationSettingGridView(Context context) {
        super(context);
    }

    public ConversationSettingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationSettingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST height makes the grid measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
