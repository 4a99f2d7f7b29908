package com.welbefen.kit.internal.common.util;

/**
 * Kind of a work-circle notification: a message notification or any other.
 */
public enum NotificationType {
    NOTIFICATION_MESSAGE, NOTIFICATION_OTHERS
}
