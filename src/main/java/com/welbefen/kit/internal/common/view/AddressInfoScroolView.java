/*
 * A ScrollView that can smoothly scroll so that a given view sits at the top of its viewport.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class AddressInfoScroolView extends ScrollView {

    public AddressInfoScroolView(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AddressInfoScroolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressInfoScroolView(Context context) {
        super(context);
    }

    public void scrollToView(View object) {
        // getTop is measured from the view's parent, so the target lines up only when that parent
        // is the scrolled content itself.
        this.smoothScrollTo(0, object.getTop());

    }

}
