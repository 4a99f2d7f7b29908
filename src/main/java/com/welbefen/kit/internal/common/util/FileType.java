package com.welbefen.kit.internal.common.util;

/**
 * Kind of an attached file.
 */
public enum FileType {
    UNKNOWN, IMAGE, VIDEO, AUDIO, DOC
}
