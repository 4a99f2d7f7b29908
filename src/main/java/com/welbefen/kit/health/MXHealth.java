/*
 * Acts as a singleton entry point with two jobs. It routes a launch request to the rankings or
 * settings screen, based on an ampersand-separated key=value string. It also starts or stops
 * SensorService while recording a per-user install flag in PreferenceStore. startActivity parses
 * extParam through parseExtParams and dispatches on the OPEN_PATH value. startSensorService and
 * unInstallApp write the same "health_install" + userId key, as true and false respectively.
 */
package com.welbefen.kit.health;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbefen.kit.PreferenceStore;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.health.service.SensorService;
import com.welbefen.kit.health.setting.HealthSettingActivity;

import java.util.HashMap;
import java.util.Map;

public class MXHealth {
    private static MXHealth mxHealth;

    public static final String OPEN_PATH = "health_open_path";

    public static final String RANKING_PARAM = "ranking_param";

    public static final String SETTING_PARAM = "setting_param";

    public static final String OPEN_SETTING = "health_setting";

    public static final String OPEN_RANKING = "health_ranking";

    public static final String RANKING_MAIN_PAGE_USER_ID = "health_main_page_user_id";

    public static final String RANKING_MAIN_PAGE_USER_NAME = "health_main_page_user_name";

    public static final String RANKING_MAIN_PAGE_IS_FIRST_PLACE = "health_main_page_is_first_place";

    private MXHealth() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static MXHealth getInstance() {
        if (mxHealth == null) {
            mxHealth = new MXHealth();
        }
        return mxHealth;
    }


    /**
     * 处理打开排行榜或者打开设置页面的请求
     * @param context
     * @param appInfo
     * @param extParam
     */
    public void startActivity(Context context, MXAppInfo appInfo, String extParam) {
        // A null or empty extParam opens rankings with a null ranking path.
        if (TextUtils.isEmpty(extParam)) {
            RankingsActivity.start(context, null);
        } else {
            Map<String, String> params = parseExtParams(extParam);
            String openPath = params.get(OPEN_PATH);

            // For example, "health_open_path=health_ranking&ranking_param=week" calls
            // RankingsActivity.start(context, "week"). A missing or unrecognised open path starts
            // nothing.
            String rankingPath = null;
            if (TextUtils.equals(openPath, OPEN_SETTING)) {
                String settingPath = params.get(SETTING_PARAM);
                HealthSettingActivity.start(context, appInfo, settingPath);
            } else if (TextUtils.equals(openPath, OPEN_RANKING)) {
                rankingPath = params.get(RANKING_PARAM);
                RankingsActivity.start(context, rankingPath);
            }
        }
    }

    /**
     * 启动健康小助手的后台服务
     * @param context
     */
    public void startSensorService(Context context) {
        MXAPI api = MXAPI.getInstance(context);
        MXCurrentUser user = api.currentUser();
        // With no current user the id stays 0, so the key becomes "health_install0".
        int userId = 0;
        if (user != null) {
            userId = user.getId();
        }
        // The flag is written before the service starts; unInstallApp resets the same key to
        // false.
        new PreferenceStore(context).putBoolean("health_install" + userId, true);
        context.startService(new Intent(context, SensorService.class));
    }

    /**
     * 处理健康小助手卸载事件
     * @param context
     * @param info
     */
    public void unInstallApp(Context context, MXAppInfo info) {
        MXAPI api = MXAPI.getInstance(context);
        MXCurrentUser user = api.currentUser();
        int userId = 0;

        if (user != null) {
            userId = user.getId();
        }
        // Clears the flag that startSensorService set for the same user id.
        new PreferenceStore(context).putBoolean("health_install" + userId, false);

        context.stopService(new Intent(context, SensorService.class));
    }

    /**
     * 格式化extParam
     * @param extParam
     * @return
     */
    private Map<String, String> parseExtParams(String extParam) {
        Map<String, String> params = new HashMap<>();

        // Each piece must split into exactly two parts. "a=b=c" gives 3 parts and "a=" gives 1,
        // since String.split drops trailing empty strings, and both are skipped. A repeated key
        // keeps its last value.
        String[] paramArray = extParam.split("&");
        String[] param = null;

        for (String str : paramArray) {
            param = str.split("=");
            if (param.length == 2) {
                params.put(param[0], param[1]);
            }
        }

        return params;
    }
}
