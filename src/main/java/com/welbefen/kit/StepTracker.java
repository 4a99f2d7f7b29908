package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;

/**
 * Step counting with the hardware step counter (TYPE_STEP_COUNTER). The sensor reports the total
 * since boot. The total at the last write is stored under "health_sp_init_step" + user id, and
 * the steps since then are added to the same per-user "day,count" record that StepCounter keeps
 * for the accelerometer. Steps taken while the service was not running are counted at its next
 * value. A total below the stored one means the device has restarted, and the whole total is new.
 */
public class StepTracker {

    private static StepTracker instance;

    /**
     * Steps are written once more than this many are pending, as StepCounter does.
     */
    private static final int SAVE_THRESHOLD = 50;

    private Context context;

    private PreferenceStore healthStore;

    /**
     * The last total reported by the sensor, or -1 before the first value.
     */
    private long lastTotal = -1;

    public static StepTracker getInstance() {
        if (null == instance) {
            instance = new StepTracker();
        }
        return instance;
    }

    public void onStepCounter(float totalSinceBoot, Context context) {
        if (healthStore == null) {
            this.context = context.getApplicationContext();
            healthStore = new PreferenceStore(this.context);
        }
        lastTotal = (long) totalSinceBoot;
        String initKey = "health_sp_init_step" + getUserId();
        // The first value ever seen only sets the starting total.
        if (TextUtils.isEmpty(healthStore.getString(initKey, null))) {
            healthStore.putString(initKey, String.valueOf(lastTotal));
            return;
        }
        saveSteps(false);
    }

    /**
     * Adds the steps since the last write to today's record. Unless force is set, nothing is
     * written until more than SAVE_THRESHOLD steps are pending. A record of an earlier day is
     * replaced by today's, and the pending steps count for today.
     */
    public void saveSteps(boolean force) {
        if (healthStore == null || lastTotal < 0) {
            return;
        }
        int userId = getUserId();
        String initKey = "health_sp_init_step" + userId;
        long initTotal = Long.parseLong(healthStore.getString(initKey, String.valueOf(lastTotal)));
        int pendingSteps = (int) (lastTotal >= initTotal ? lastTotal - initTotal : lastTotal);
        if (!force && pendingSteps <= SAVE_THRESHOLD) {
            return;
        }
        String key = "health_sp_today_step" + userId;
        String[] todaySteps = StepDataHelper.parseStepData(healthStore.getString(key, StepDataHelper.defaultStepData()));
        int lastStep = 0;
        if (TextUtils.equals(todaySteps[0], DateUtils2.today())) {
            lastStep = Integer.parseInt(todaySteps[1]);
        }
        int totalStep = lastStep + pendingSteps;
        healthStore.putString(key, DateUtils2.today() + "," + totalStep);
        healthStore.putString(initKey, String.valueOf(lastTotal));
        Logger2.log("pedometer", "TYPE_STEP_COUNTER ----- last step is [" + lastStep + "]------add steps is [" + pendingSteps + "]--------total step is-----[" + totalStep + "]");
    }

    private int getUserId() {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        int userId = 0;
        if (null != currentUser) {
            userId = currentUser.getId();
        }
        return userId;
    }
}
