/*
 * Feed row whose base view binds the shared message parts, after which a TaskItemView, set up on
 * the same root and attachment container, binds its own content and the reused root is returned.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class CircleMessageItemAltView extends CircleMessageItemView {
    private TaskItemView messageRenderer;

    public CircleMessageItemAltView(Context context, MessageActionListener listener) {
        super(context, listener);
        this.messageRenderer = new TaskItemView(context, false, listener);
        messageRenderer.setupViews(currentView, attachmentContainer);
        currentView.setTag(this);
    }

    public View getView(MessagePO message) {
        super.bindMessage(message);
        this.messageRenderer.bindMessage(message, false);
        return currentView;
    }
}
