/*
 * Row whose base view binds the shared message parts, after which a TextItemView, set up on the
 * same root and attachment container, binds the rest. getView returns the reused root.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class CirclePollMessageItemView extends CircleMessageItemView {
    private TextItemView pollRenderer;

    public CirclePollMessageItemView(Context context, MessageActionListener listener) {
        super(context, listener);
        this.pollRenderer = new TextItemView(context, listener, false);
        pollRenderer.setupViews(currentView, attachmentContainer);
        currentView.setTag(this);
    }

    public View getView(MessagePO message) {
        super.bindMessage(message);
        this.pollRenderer.bindMessage(message, false);
        return currentView;
    }
}
