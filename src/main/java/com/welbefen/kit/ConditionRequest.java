/*
 * A ToastCallBack that can also carry a condition string; only the two-argument constructor sets
 * it, so getCondition returns null after the four-argument one.
 */
package com.welbefen.kit;

import android.content.Context;

public class ConditionRequest extends ToastCallBack {
    private String condition;

    public ConditionRequest(Context c, boolean isFirst, String name, String title) {
        super(c, isFirst, name, title);
    }

    public ConditionRequest(Context c, String name) {
        super(c);
        this.condition = name;
    }

    public String getCondition() {
        return this.condition;
    }

}
