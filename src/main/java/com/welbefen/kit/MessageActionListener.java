/*
 * Callbacks through which message views and adapters report user actions to the hosting screen;
 * AttachmentGridAdapter calls onMessageAttachClick and messageReplyRemoved.
 */
package com.welbefen.kit;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;

public interface MessageActionListener {

    void messageRemoved(MessagePO message);

    void messageReplyRemoved(MessagePO message, MessagePO reply);

    void messageShare(MessagePO message);

    void messageMoreOption(MessagePO message);

    void messageDataChange(Object data);

    void onMessageAttachClick(WBNormalMessageAttachmentPO attachment);

    void onScrollTo(MessagePO message);
}
