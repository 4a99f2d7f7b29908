package com.welbefen.kit.ui.widget.phasedseekbar;

/**
 * Told which phase the user settled on.
 */
public interface PhasedListener {
    void onPositionSelected(int position);
}
