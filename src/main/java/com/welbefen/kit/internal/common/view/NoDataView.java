/*
 * Shows an empty-state placeholder: an icon above a centred 18sp line of grey text, with the text
 * and icon read from XML attributes.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;

public class NoDataView extends LinearLayout {

    private String text;
    private int iconRes;

    public NoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing text (null) shows nothing, and the icon defaults to mx_comm_nodata. The
        // TypedArray is recycled once both are read.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.nodata);
        text = attrArray.getString(R.styleable.nodata_nodata_text);
        iconRes = attrArray.getResourceId(R.styleable.nodata_nodata_icon, R.drawable.mx_comm_nodata);
        attrArray.recycle();

        setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Set as the background, so with wrap-content params the icon's intrinsic size decides the
        // view's size.
        icon.setBackgroundResource(iconRes);

        TextView textView = new TextView(context);
        textView.setText(text);
        // The unit is sp, the default for this setTextSize overload.
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(context.getResources()
                .getColor(R.color.mx_no_data_text_color));

        // Added icon first so the vertical layout puts the text below it.
        addView(icon, layoutParams);
        addView(textView);
    }
}
