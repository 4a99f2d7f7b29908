package com.welbefen.kit.internal.circle;

/**
 * What a circle screen did to a message, returned under the "operator" extra so that the list
 * replaces or removes its copy.
 */
public enum MessageOperator {
    UPDATE,
    DELETE
}
