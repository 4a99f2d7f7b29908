package com.welbefen.kit.ui.widget.phasedseekbar;

import android.view.MotionEvent;

/**
 * Told about every touch on a PhasedSeekBar: the phase nearest to the finger and the finger's x
 * and y inside the bar.
 */
public interface PhasedInteractionListener {
    void onInteracted(int pressedPosition, int x, int y, MotionEvent event);
}
