/*
 * Wraps the health and app-store endpoints used by the health feature. Every public method fills
 * an ApiRequest with a method, an MXInterface path whose placeholders insertParam fills, and
 * optional request parameters or upload files. It then attaches the caller's ToastCallBack to a
 * ViewCallback and runs it. Success handlers either pass the parsed JSON through or copy selected
 * fields into beans, and failures are forwarded unchanged. The class has no fields, so calls share
 * no state here.
 */
package com.welbefen.kit;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.health.bean.HealthSettingPO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each call builds one ApiRequest, parses the response in a ViewCallback and hands both to a new
 * RequestExecutor. Results reach the caller only through mCallBack.
 */
public class HealthApi {
    /**
     * Fetches one app's store info by id and copies four string fields into an AppInfoBean;
     * fastjson's getString returns null for any field missing from the response.
     */
    public void getAppInfo(String appId, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        // Headers and upload files are set to null explicitly for a plain GET.
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setInterface(MXInterface.APPSTORE_APPS_INFO.insertParam(appId));
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object object) {
                JSONObject o = (JSONObject) object;
                AppInfoBean bean = new AppInfoBean();
                bean.setApp_id(o.getString("app_id"));
                bean.setAvatar_url(o.getString("avatar_url"));
                bean.setDescription(o.getString("description"));
                bean.setName(o.getString("name"));
                mCallBack.success(bean);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The ToastCallBack is attached to the ViewCallback before execution, and each call uses a
        // fresh RequestExecutor.
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * Reads the user's ranking and notification switches; getInteger and getBoolean return boxed
     * values, which are null when a key is absent.
     */
    public void getHealthSettings(final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setInterface(MXInterface.HEALTH_GET_SETTING_INFO);
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object object) {
                JSONObject o = (JSONObject) object;
                HealthSettingPO bean = new HealthSettingPO();
                bean.setAccount_id(o.getInteger("account_id"));
                bean.setImage_url(o.getString("image_url"));
                bean.setJoin_ranking(o.getBoolean("join_ranking"));
                bean.setRev_like(o.getBoolean("rev_like"));
                bean.setRev_ranking(o.getBoolean("rev_ranking"));
                mCallBack.success(bean);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 参加排名
     */
    public void joinRanking(boolean join, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);
        // The flag travels in the path through insertParam; the POST body gets an empty parameter
        // list rather than none.
        request.setInterface(MXInterface.HEALTH_JOIN_RANKING
                .insertParam(join));
        request.setParams(new ArrayList<NameValuePair>());
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object object) {
                // The raw response is passed through unparsed.
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 排名通知设置
     *
     * @param rev
     */
    public void revRanking(boolean rev, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(new ArrayList<NameValuePair>());
        // Same shape as joinRanking: the boolean goes into the path and the body list is empty.
        request.setInterface(MXInterface.HEALTH_REV_RANKING.insertParam(rev));
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 点赞通知设置
     *
     * @param rev
     */
    public void revLike(boolean rev, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(new ArrayList<NameValuePair>());
        // The like-notification flag is sent the same way, as a path parameter.
        request.setInterface(MXInterface.HEALTH_REV_LIKE.insertParam(rev));
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 我的点赞接口
     *
     * @param date
     */
    public void getPraiseMe(String date, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setHeaders(null);
        request.setUploadFiles(null);
        // date is inserted into the path rather than sent as a query parameter.
        request.setInterface(MXInterface.HEALTH_GET_PRAISE_ME
                .insertParam(date));
        ViewCallback callback = new ViewCallback() {

            @Override
            public void success(Object object) {
                // A null response is reported as success with null, not as a failure.
                if (object == null) {
                    mCallBack.success(null);
                    return;
                }
                List<AccountInfo> list = new ArrayList<AccountInfo>();
                // The success value is cast to a JSONArray, so this endpoint's body is expected to
                // be a list.
                JSONArray array = (JSONArray) object;
                // Builds one AccountInfo per array element in response order; an empty array
                // yields an empty list.
                for (int i = 0; i < array.size(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    AccountInfo bean = new AccountInfo();
                    // Server fields are renamed on the way into AccountInfo: running_date becomes
                    // description, avatar_url becomes image_url and user_name becomes name.
                    bean.setDescription(obj.getString("running_date"));
                    bean.setAccount_id(obj.getInteger("account_id"));
                    bean.setImage_url(obj.getString("avatar_url"));
                    bean.setName(obj.getString("user_name"));
                    bean.setTime(obj.getLong("time"));
                    list.add(bean);
                }
                mCallBack.success(list);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 执行点赞
     *
     * @param date
     */
    public void postPraise(int id, String date, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(new ArrayList<NameValuePair>());
        // The target id, converted to a string, and the date are inserted into the path in that
        // order.
        request.setInterface(MXInterface.HEALTH_POST_PRAISE.insertParam(
                String.valueOf(id), date));
        ViewCallback callback = new ViewCallback() {

            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 获得排名接口
     *
     * @param range
     * @param step
     * @param userId 作为 user_id 参数传入
     * @param halfPastTen 为 true 时附加 half_past_ten=true
     */
    public void getRanking(String range, String step, String userId, boolean halfPastTen,
                           final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setHeaders(null);
        request.setUploadFiles(null);
        // Builds the query by hand. Example: range "r", step "1", userId "7" and halfPastTen true give
        // "r?step=1&user_id=7&half_past_ten=true". With both step and userId empty, range is used
        // unchanged.
        String url = range;
        if (!TextUtils.isEmpty(step) && !TextUtils.isEmpty(userId)) {
            url = url + "?step=" + step + "&user_id=" + userId;
        } else if (TextUtils.isEmpty(step) && !TextUtils.isEmpty(userId)) {
            url = url + "?user_id=" + userId;
        } else if (!TextUtils.isEmpty(step) && TextUtils.isEmpty(userId)) {
            url = url + "?step=" + step;
        }
        // half_past_ten is joined with & when the earlier steps already opened a query, and opens
        // one otherwise; for example range "r" with no step or userId gives
        // "r?half_past_ten=true".
        if (halfPastTen) {
            if (url.contains("?")) {
                url += "&half_past_ten=true";
            } else {
                url += "?half_past_ten=true";
            }
        }
        // The whole built string, query included, fills the path placeholder of
        // HEALTH_GET_RANKING_POLY.
        request.setInterface(MXInterface.HEALTH_GET_RANKING_POLY
                .insertParam(url));
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object object) {
                if (object == null) {
                    mCallBack.success(null);
                    return;
                }
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 部分用户排名展示
     */
    public void getMainPage(int id, String range, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setHeaders(null);
        request.setUploadFiles(null);
        // Unlike the path-based calls, range is sent as a named request parameter while the id
        // goes into the path.
        List<NameValuePair> paralist = new ArrayList<>();
        paralist.add(new BasicNameValuePair("range", range));
        request.setParams(paralist);
        request.setInterface(MXInterface.HEALTH_MAIN_PAGE.insertParam(String
                .valueOf(id)));

        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object object) {
                // A null response reports success with null. mCallBack is null-checked in this
                // handler, so a ViewCallback without a caller callback is tolerated.
                JSONObject objs = (JSONObject) object;
                if (objs == null) {
                    if (mCallBack != null) {
                        mCallBack.success(null);
                    }
                } else {
                    HealthMainPage healthMainPage = new HealthMainPage();
                    healthMainPage.setAccount_id(objs
                            .getIntValue("account_id"));
                    healthMainPage.setUser_id(objs.getIntValue("user_id"));
                    healthMainPage.setAvatar_url(objs.getString("avatar_url"));
                    healthMainPage.setImage_url(objs.getString("image_url"));
                    JSONArray array = objs.getJSONArray("steps");
                    List<Integer> list = new ArrayList<>();
                    // steps becomes a list of ints in array order; a missing or empty array gives
                    // an empty list.
                    if (array != null && !array.isEmpty()) {
                        for (int i = 0; i < array.size(); i++) {
                            list.add(array.getInteger(i).intValue());
                        }
                    }
                    healthMainPage.setSteps(list);
                    if (mCallBack != null) {
                        mCallBack.success(healthMainPage);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };
        callback.setViewCallBack(toastCallBack);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * Uploads the image at path as the only file of a POST; the file is wrapped as given, without
     * checking that it exists.
     */
    public void uploadMainPageAvatar(String path, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setInterface(MXInterface.HEALTH_MAIN_PAGE_AVATAR);
        request.setHeaders(null);
        List<UploadFile> uploadFiles = new ArrayList<>();
        uploadFiles.add(new UploadFile(new File(path)));
        request.setUploadFiles(uploadFiles);
        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object object) {
                if (mCallBack != null) {
                    mCallBack.success(object);
                }
            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };
        // The avatar upload uses the same ViewCallback wiring, with mCallBack null-checked in both
        // branches.
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }
}
