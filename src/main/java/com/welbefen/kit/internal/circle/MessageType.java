package com.welbefen.kit.internal.circle;

/**
 * The kind of a circle message, taken from its app_type (UiHelper.parseMessageType): a text post,
 * task, event, poll, announcement, or a third party app's post.
 */
public enum MessageType {
    MESSAGE_TYPE_TEXT,
    MESSAGE_TYPE_TASK,
    MESSAGE_TYPE_ACTIVITY,
    MESSAGE_TYPE_POLL,
    MESSAGE_TYPE_ANNOUCEMENT,
    MESSAGE_TYPE_THIRDPART
}
