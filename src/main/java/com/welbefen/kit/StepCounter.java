/*
 * Counts walking steps from accelerometer samples and adds them to a per-user daily total in
 * preferences. Each sample's magnitude goes through isPeak. A peak counts as a step when it comes
 * more than minStepInterval ms after the last step and its peak-to-valley swing exceeds an
 * adaptive threshold. recordStep credits steps only once ten arrive without a 3000 ms gap, and
 * persistSteps writes batches and notifies the listener. getInstance shares one instance, and so
 * all this state, across callers.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.plugin.android.pedometer.PedometerActivity;

public class StepCounter {
    private static StepCounter instance;

    private float lastMagnitude = 0;
    private int minStepInterval = 250;
    private long previousPeakTime = 0;
    private long lastStepTime = 0;
    private long currentTime = 0;
    /**
     * Starting step threshold; updateThreshold replaces it with one of 1.3, 2.0, 2.3, 3.3 or 4.3.
     */
    private float threshold = (float) 2.0;

    final float lowThreshold = 1.3F;

    private int peakCount = 0;
    private int lastPeakCount = 0;
    private final int minPeaks = 2;

    private boolean rising = false;
    private boolean wasRising = false;

    private float peakValue = 0;
    private float valleyValue = 0;

    private final float strongPeak = 20;

    private final int windowSize = 4;
    private float[] window = new float[windowSize];
    private int windowIndex = 0;

    private final int stepsThreshold = 10;
    private final int stepTimeout = 3000;

    private long previousStepTime = 0;
    private long stepTime = 0;
    private int consecutiveSteps = 0;
    private int pendingSteps = 0;

    private PreferenceStore healthStore;

    private PedometerActivity.StepListener stepListener;


    public static StepCounter getInstance() {
        if (null == instance) {
            instance = new StepCounter();
            return instance;
        } else {
            return instance;
        }
    }

    public void onAccelerometer(float[] event, Context context) {
        //calculate current amplitude of acceleration
        float magnitude = (float) Math.sqrt((event[0] * event[0]) + (event[1] * event[1]) + (event[2] * event[2]));

        // A zero magnitude means there is no previous sample, so the first reading only seeds
        // lastMagnitude. For (0, 0, 9.8) the magnitude is 9.8.
        if (lastMagnitude == 0) {
            lastMagnitude = magnitude;
        } else {
            if (isPeak(magnitude, lastMagnitude)) {
                // The interval is measured from the last counted step, not from the last detected
                // peak.
                previousPeakTime = lastStepTime;
                currentTime = System.currentTimeMillis();
                if (currentTime - previousPeakTime > minStepInterval && peakValue - valleyValue > threshold) {
                    lastStepTime = currentTime;

                    // Created on the first counted step, before recordStep can reach persistSteps,
                    // which reads it.
                    if (healthStore == null) {
                        healthStore = new PreferenceStore(context);
                    }

                    recordStep(context);
                }

                //realize adaptive algorithm
                if (currentTime - previousPeakTime > minStepInterval && peakValue - valleyValue > lowThreshold) {
                    threshold = updateThreshold(peakValue - valleyValue);
                }
            }
        }
        lastMagnitude = magnitude;
    }


    /**
     * A peak is found when the signal was rising and now falls, after it rose
     * for at least minPeaks samples or the last value reached strongPeak.
     * The last value at the start of a rise is kept as the valley.
     */
    private boolean isPeak(float mag, float lastMag) {

        wasRising = rising;

        if (mag >= lastMag) {
            rising = true;
            peakCount++;
        } else {
            lastPeakCount = peakCount;
            rising = false;
            peakCount = 0;
        }

        if (rising || !wasRising || (lastPeakCount < minPeaks && lastMag < strongPeak)) {
            if (!wasRising && rising) {
                valleyValue = lastMag;
            }
            return false;
        } else {
            // The previous sample, the top of the rise, becomes the peak and is compared with the
            // last valley in onAccelerometer.
            peakValue = lastMag;
            return true;
        }
    }

    private float updateThreshold(float maxAmp) {
        float threshold = this.threshold;

        // The first four swings only fill the window and leave the threshold unchanged. After
        // that, the threshold comes from the window before the new swing is shifted in.
        if (windowIndex < windowSize) {
            window[windowIndex] = maxAmp;
            windowIndex++;
        } else {
            threshold = computeThreshold(window, windowSize);

            // Shift window to the left by one position
            for (int i = 1; i < windowSize; i++) {
                window[i - 1] = window[i];
            }
            window[windowSize - 1] = maxAmp;
        }

        return threshold;
    }

    private float computeThreshold(float[] window, int windowSize) {
        float threshold = 2.0F;

        float sum = 0.0F;
        for (int i = 0; i < windowSize; i++) {
            sum += window[i];
        }
        float average = sum / (float) windowSize;
        // Example: swings 6, 7, 8 and 9 average 7.5, giving 3.3; an average of 3.5 gives 2.0, and
        // anything below 3 gives 1.3.
        if (average >= 8) {
            threshold = 4.3F;
        } else if (average >= 7 && average < 8) {
            threshold = 3.3F;
        } else if (average >= 4 && average < 7) {
            threshold = 2.3F;
        } else if (!(average < 3) && !(average >= 4)) {
            threshold = 2.0F;
        } else {
            threshold = 1.3F;
        }
        return threshold;
    }

    private void recordStep(Context context) {
        previousStepTime = stepTime;
        stepTime = System.currentTimeMillis();

        // A gap of 3000 ms or more starts a new run at one step.
        if (stepTime - previousStepTime >= stepTimeout) {
            consecutiveSteps = 1;
        } else {
            consecutiveSteps++;
        }

        // Steps one to nine of a run are not credited; the tenth adds all ten at once, and each
        // later step adds one.
        if (consecutiveSteps == stepsThreshold) {
            pendingSteps += consecutiveSteps;
            persistSteps(context);
        } else if (consecutiveSteps > stepsThreshold) {
            pendingSteps++;
            persistSteps(context);
        }
    }

    private void persistSteps(Context context) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();

        int userId = 0;
        if (null != currentUser) {
            userId = currentUser.getId();
        }

        // The entry is keyed by user id, 0 when no user is signed in. Its first field is compared
        // with today's value and its second is parsed as the step total.
        String[] todaySteps = StepDataHelper.parseStepData(healthStore.getString("health_sp_today_step" + userId, StepDataHelper.defaultStepData()));
        if (TextUtils.equals(todaySteps[0], String.valueOf(DateUtils2.today()))) {

            int lastStep = Integer.parseInt(todaySteps[1]);

            // Pending steps are written only once they exceed 50; for example, the 51st credited
            // step of a run adds 51 to the stored total. A batch of 1000 or more is cleared
            // without being added.
            if (pendingSteps > 50) {
                if (pendingSteps < 1000) {
                    int totalStep = (lastStep + pendingSteps);
                    healthStore.putString("health_sp_today_step" + userId, todaySteps[0] + "," + totalStep);
                    Logger2.log("pedometer","TYPE_ACCELEROMETER ----- last step is [" + todaySteps[1] + "]------add steps is [" + pendingSteps + "]--------total step is-----[" + totalStep + "]---------LoginName is [" + (currentUser != null ? currentUser.getLoginName() : null) + "]");

                    if (null != stepListener) {
                        stepListener.stepChange(totalStep);
                    }

                }
                pendingSteps = 0;
            }
        } else {
            // On a mismatched date the entry is reset to the default data, and the pending count
            // is left as it is.
            healthStore.putString("health_sp_today_step" + userId, StepDataHelper.defaultStepData());
        }
    }

    public void setStepListener(PedometerActivity.StepListener stepListener) {
        this.stepListener = stepListener;
    }
}
