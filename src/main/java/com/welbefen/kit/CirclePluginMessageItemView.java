/*
 * Row whose base view binds the shared message parts, after which a PluginPoll, set up on the same
 * root and attachment container, binds its own part. getView returns the same reused root on every
 * call.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.circle.plugin.PluginPoll;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class CirclePluginMessageItemView extends CircleMessageItemView {
    private PluginPoll pluginPoll;

    public CirclePluginMessageItemView(Context context, MessageActionListener listener) {
        super(context, listener);
        this.pluginPoll = new PluginPoll(context, listener);
        pluginPoll.setupViews(currentView, attachmentContainer);
        currentView.setTag(this);
    }

    public View getView(MessagePO message) {
        super.bindMessage(message);
        this.pluginPoll.bindMessage(message, false);
        return currentView;
    }
}
