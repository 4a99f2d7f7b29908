/*
 * Two-step renderer contract: setupViews hooks into the row's root and attachment container, then
 * bindMessage fills them for each message.
 */
package com.welbefen.kit;

import android.view.View;
import android.widget.RelativeLayout;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;

/**
 * 插件化的消息渲染器
 */
public abstract class CircleMessageRenderer {
    public abstract void setupViews(final View rootView, RelativeLayout attachmentContainer);

    public abstract void bindMessage(final MessagePO message, boolean isDetailMode);
}
