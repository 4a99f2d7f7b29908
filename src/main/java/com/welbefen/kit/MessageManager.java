/*
 * Each public method fills an ApiRequest with an HTTP method, an interface, null headers and null
 * upload files, and hands it to a RequestExecutor. A ViewCallback wraps the caller's ToastCallBack
 * and passes the success data or the MXError on to it. The class holds no state. getUnreadCount is
 * the only method that acts on the response before passing it on: it reads the logged-in account
 * from CacheManager and records unread circles through PreferenceEngine.
 */
package com.welbefen.kit;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Device registration for notifications, pending requests (approve or reject) and the unread
 * counts of the account's networks.
 */
public class MessageManager {

    /**
     * POST /api/v1/users/current/devices with the device's fields (uuid, token, serial,
     * os_version, fingerprint, model, app_version). Logout deletes the device by its uuid.
     */
    public void registerNotification(String uuid, String token, String serial, String osVersion,
                                     String fingerprint, String model, String appVersion, ToastCallBack callBack) {
        // The seven fields go as name-value pairs under the server's field names, in this order,
        // with the values as given.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("serial", serial));
        params.add(new BasicNameValuePair("os_version", osVersion));
        params.add(new BasicNameValuePair("fingerprint", fingerprint));
        params.add(new BasicNameValuePair("model", model));
        params.add(new BasicNameValuePair("app_version", appVersion));

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.POST);
        apiRequest.setInterface(MXInterface.REGIST_NOTIFICATION);
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);
        execute(apiRequest, callBack);
    }

    /**
     * POST /api/v1/pendings/requests/&lt;id&gt;/approve.
     */
    public void applyRequest(int requestId, ToastCallBack callBack) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.POST);
        // insertParam puts the request id into the path, so requestId 42 targets
        // /api/v1/pendings/requests/42/approve.
        apiRequest.setInterface(MXInterface.APPLY_REQUEST.insertParam(requestId));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(null);
        execute(apiRequest, callBack);
    }

    /**
     * POST /api/v1/pendings/requests/&lt;id&gt;/reject.
     */
    public void rejectRequest(int requestId, ToastCallBack callBack) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.POST);
        // The same path pattern as approve, ending in reject instead.
        apiRequest.setInterface(MXInterface.REJECT_REQUEST.insertParam(requestId));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(null);
        execute(apiRequest, callBack);
    }

    /**
     * GET /api/v1/networks/notification_counts: one entry per network ({id, ...,
     * following_feed_unseen_count}). A network with unseen circle posts has its circle marked
     * unread, as the "notification" push does; then the callback gets the array.
     */
    public void getUnreadCount(final ToastCallBack callBack) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.GET);
        apiRequest.setInterface(MXInterface.GET_UNREAD_COUNT);
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(null);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                // A response is scanned only when it is a list and there is both an account and a
                // context. Otherwise the unread marks are left as they are, and the data still
                // goes to the caller unchanged.
                if (data instanceof List && userAccount != null && mContext != null) {
                    JSONArray array = new JSONArray((List<Object>) data);
                    Map<String, String> networkIdentifyMap = userAccount.getNetworkIdentifyMap();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject network = array.getJSONObject(i);
                        // fastjson's getIntValue gives 0 for a missing key, so entries without the
                        // count are skipped along with null entries and counts of zero or less.
                        if (network == null || network.getIntValue("following_feed_unseen_count") <= 0) {
                            continue;
                        }
                        // The entry for the current network is marked under the current identity's
                        // id. Another network is marked under the identity the map gives for it.
                        // For example, with a current network of 5 and a map of {"7":"120"}, an
                        // entry with id 7 and count 3 marks "120". A network that is neither
                        // current nor in the map is ignored.
                        String networkId = String.valueOf(network.getIntValue("id"));
                        if (networkId.equals(String.valueOf(userAccount.getCurrentIdentity().getNetwork_id()))) {
                            PreferenceEngine.getInstance(mContext).setCircleUnread(String.valueOf(userAccount.getCurrentIdentity().getId()));
                        } else if (networkIdentifyMap.containsKey(networkId)) {
                            PreferenceEngine.getInstance(mContext).setCircleUnread(networkIdentifyMap.get(networkId));
                        }
                    }
                }
                // The caller is told only after every network has been marked, so a success
                // handler that reads the circle flags already sees the new ones.
                if (this.mCallBack != null) {
                    this.mCallBack.success(data);
                }
            }

            @Override
            public void failure(MXError error) {
                if (this.mCallBack != null) {
                    this.mCallBack.failure(error);
                }
            }
        };
        // The caller's callback must be set before execute, or the result would have nowhere to
        // go.
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(apiRequest);
    }

    /**
     * This is the shared path for the three plain requests: the response is passed on untouched to
     * the caller's success or failure.
     */
    private void execute(ApiRequest apiRequest, ToastCallBack callBack) {
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                if (this.mCallBack != null) {
                    this.mCallBack.success(data);
                }
            }

            @Override
            public void failure(MXError error) {
                if (this.mCallBack != null) {
                    this.mCallBack.failure(error);
                }
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(apiRequest);
    }
}
