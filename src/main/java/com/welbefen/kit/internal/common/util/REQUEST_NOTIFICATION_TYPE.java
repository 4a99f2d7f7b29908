package com.welbefen.kit.internal.common.util;

/**
 * Kind of a pending request notification.
 */
public enum REQUEST_NOTIFICATION_TYPE {
    REQUEST_NOTIFICATION_NETWORK
}
