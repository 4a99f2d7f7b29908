package com.welbefen.kit.internal.common.view.pop;

/**
 * Where a popup is placed under its anchor: left edges aligned, right edges aligned, or centred.
 */
public enum VioletPopupLayoutGravity {
    LEFT,
    RIGHT,
    CENTER
}
