/*
 * Shapes app-center lists for display: it selects top-level entries, expands a type 0 entry's
 * getApps() tags into the current identity's stored apps, pads grids to rows of three and flattens
 * entries into comma-separated app ids. getAppIds relies on getAppInfoByCategoryId for the
 * expansion. The only state is the lazily created singleton.
 */
package com.welbefen.kit.ui.appcenter.handler;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class HandleAppCenterData {

    private static HandleAppCenterData instance;

    private HandleAppCenterData() {}

    public static HandleAppCenterData getInstance() {
        if (instance == null) {
            instance = new HandleAppCenterData();
        }
        return instance;
    }

    /**
     * Keeps, in input order, every type 0 entry and every other entry whose categories are null or
     * empty; a non-type-0 entry with at least one category is dropped.
     */
    public List<AppInfo> handleMainData(List<AppInfo> dataList) {
        List<AppInfo> mainData = new ArrayList<AppInfo>();

        for (AppInfo appInfo : dataList) {
            if (appInfo.getType() == 0) {
                mainData.add(appInfo);
                continue;
            }
            List<String> category = appInfo.getCategories();
            if (category == null || category.isEmpty()) {
                mainData.add(appInfo);
            }
        }
        return mainData;
    }

    /**
     * Returns an empty list for null or empty apps. Otherwise returns the current
     * identity's stored entries whose oid, as a string, equals one of the tags and whose type is
     * not 0. Results follow stored order, and a tag listed twice adds the entry twice.
     */
    public List<AppInfo> getAppInfoByCategoryId(Context context, List<String> apps) {
        if (apps == null || apps.isEmpty()) {
            return new ArrayList<AppInfo>();
        }

        List<AppInfo> datas = new ArrayList<AppInfo>();

        // Stored apps are kept per identity, so the cached account's current identity must be
        // present here.
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        int userId = userAccount.getCurrentIdentity().getId();

        AppCenterService appCenterService = new AppCenterService();
        List<AppInfo> dbDatas = appCenterService.loadAppList(context, userId);

        for (AppInfo appInfo : dbDatas) {
            String oid = appInfo.getOid() + "";
            for (String tempTag : apps) {
                if (TextUtils.equals(oid, tempTag) && appInfo.getType() != 0) {
                    datas.add(appInfo);
                }
            }
        }
        return datas;
    }

    /**
     * Appends placeholder entries to the given list in place until its size is a multiple of
     * three, and returns that same list. Size 7: 7 % 3 = 1, so 3 - 1 = 2 placeholders make 9; size
     * 6 or an empty list gets none.
     */
    public List<AppInfo> addPlaceHolder(List<AppInfo> dataList) {

        int placeHolderCount = (dataList.size() % 3);
        if (placeHolderCount > 0) {
            placeHolderCount = 3 - placeHolderCount;
        } else {
            placeHolderCount = 0;
        }
        for (int i = 0; i < placeHolderCount; i++) {
            AppInfo appInfo = new AppInfo();
            appInfo.setPlaceHolder(true);
            dataList.add(appInfo);
        }

        return dataList;
    }

    /**
     * A type 0 entry yields the app_ids of its matching stored apps joined by commas, e.g.
     * "a,b,c", or "" when nothing matches or getApps() is null or empty; any other type yields its
     * own app_id, and a null entry yields "".
     */
    public String getAppIds(Context context, AppInfo appInfo) {
        if(appInfo==null) return "";
        if (appInfo.getType() == 0) {

            List<AppInfo> data = getAppInfoByCategoryId(context, appInfo.getApps());
            StringBuilder sb = new StringBuilder();

            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    if (i == 0) {
                        sb.append(data.get(i).getApp_id());
                    } else {
                        sb.append(",");
                        sb.append(data.get(i).getApp_id());
                    }
                }
            }
            return sb.toString();
        }
        return appInfo.getApp_id();
    }
}
