/*
 * Callback reporting that a wheel's value changed, with old and new values.
 */
package com.welbefen.kit;

import com.welbefen.kit.internal.common.view.cal.WheelView;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
