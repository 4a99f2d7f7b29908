package com.welbefen.kit.plugin.android.pedometer;

import android.app.Activity;

/**
 * Pedometer screen. StepCounter reports each new day total to a StepListener after it saves it.
 */
public class PedometerActivity extends Activity {

    public interface StepListener {
        void stepChange(int totalSteps);
    }
}
