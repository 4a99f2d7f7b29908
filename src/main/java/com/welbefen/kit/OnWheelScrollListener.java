/*
 * Callback marking when a wheel starts and stops scrolling.
 */
package com.welbefen.kit;

import com.welbefen.kit.internal.common.view.cal.WheelView;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
