/*
 * A ListView whose child layout pass can be switched off, and whose layout exceptions are caught
 * and printed instead of thrown.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ConversationListView extends ListView {

    private boolean blockLayoutChildren = false;

    public ConversationListView(Context context) {
        super(context);
    }

    public ConversationListView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlockLayoutChildren(boolean block) {
        this.blockLayoutChildren = block;
    }

    @Override
    protected void layoutChildren() {
        try {
            // While blocked, the whole layoutChildren pass is skipped, and rows stay where they
            // were until the flag is cleared and another layout runs.
            if (!blockLayoutChildren) {
                super.layoutChildren();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
