/*
 * Feed row that first binds the shared message parts through the base view, then has a
 * ThirdPartMessageHolder, wired to the same root and attachment container, draw its own content.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;

@Deprecated
public class CircleLegacyMessageItemView extends CircleMessageItemView {
    ThirdPartMessageHolder legacyRenderer;

    public CircleLegacyMessageItemView(Context context, MessageActionListener listener) {
        super(context, listener);
        this.legacyRenderer = new ThirdPartMessageHolder(context, listener);

        legacyRenderer.setupViews(currentView, attachmentContainer);
        // The tag makes this holder reachable from the root view that getView returns.
        currentView.setTag(this);
    }

    public View getView(MessagePO message) {
        super.bindMessage(message);
        this.legacyRenderer.bindMessage(message, false);
        return currentView;
    }
}
