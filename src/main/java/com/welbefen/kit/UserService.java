/*
 * Wraps the kit's account-related server calls (ping, password and SMS login, account fetch,
 * logout, profile edits, avatar upload, login-name lookup, password reset, SSO tokens and a full
 * per-network sync) as ApiRequest objects run by RequestExecutor. Each public method fills in the
 * HTTP method, interface, headers, upload files and params, wraps the caller's ToastCallBack in an
 * anonymous ViewCallback through setViewCallBack, and then executes, so results arrive
 * asynchronously in success or failure. The login paths store a UserToken in PreferenceEngine, and
 * parseUserAccount, saveClientSettings and saveLicensedModules turn the reply into a cached
 * UserAccount before UiHelper.setRequestHeaders runs. syncAllData routes each network's apps,
 * subscribed OCUs and close friends to three save methods. Each one diffs the server list against
 * local rows, writes the server set and deletes what is left over locally.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.LicensedModules;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.mx.google.gson.Gson;
import com.mx.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds user, login and sync requests and runs each one on an RequestExecutor. Results go to the
 * ToastCallBack given to setViewCallBack, and every branch checks it for null first.
 */
public class UserService {

    /**
     * Sends a GET to the PING interface with no headers, files or params. Success is passed on
     * only when the reply body is non-null, so an empty reply reaches neither handler of the
     * caller. A failure is forwarded whenever a callback is set.
     */
    public void ping(ToastCallBack callBack) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.GET);
        apiRequest.setInterface(MXInterface.PING);
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(null);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                if (this.mCallBack != null && data != null) {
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
        // Attaches the caller's callback before the request starts, so the handlers above can
        // reach it through mCallBack when the reply comes in.
        viewCallback.setViewCallBack(callBack);
        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }

    /**
     * Password login over OAUTH2. It posts a form with grant_type, login_name, a fresh nonce, the
     * password encrypted with that nonce, the client id, the device uuid and the include_user and
     * mqtt flags, plus an X-CLIENT-CHECKSUM header when one can be computed. The callback either
     * returns a redirect URL or stores the token and hands back the parsed account.
     */
    public void login(final Context mContext, String account,
                      String password, String grant_type, String deviceUUID, ToastCallBack callBack) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", grant_type));
        params.add(new BasicNameValuePair("login_name", account));

        // A new nonce is made on every call because the password is encrypted with it, and the
        // same value is sent in the nonce field next to it.
        String nonce = CryptoUtil.generateNonce();
        params.add(new BasicNameValuePair("nonce", nonce));
        // When the client_enable_safe_keyboard string resource is true, the incoming password is
        // treated as already encrypted and is decrypted first. The nonce encryption below then
        // works on the decrypted text rather than on ciphertext.
        if (StringResources.isStringTrue(mContext, "client_enable_safe_keyboard")) {
            password = CryptoUtil.decrypt(password);
        }
        String enPassword = CryptoUtil.encryptWithNonce(nonce, password);
        params.add(new BasicNameValuePair("password", enPassword));
        params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
        params.add(new BasicNameValuePair("include_user", "true"));
        params.add(new BasicNameValuePair("device_uuid", deviceUUID));
        params.add(new BasicNameValuePair("mqtt", "true"));

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.POST);
        apiRequest.setInterface(MXInterface.OAUTH2);

        // The TreeMap keeps header names in sorted order. It holds the form content type and, when
        // it can be computed, the checksum header.
        TreeMap<String, String> headers = new TreeMap<String, String>();
        String contentType = "application/x-www-form-urlencoded";
        headers.put("Content-Type", contentType);

        // build checksum
        String uri = null;

        // The checksum input is the server host joined to the login name with a colon, so host H
        // and account alice give "H:alice". If any of the three caught exceptions occurs,
        // client_checksum stays null and the request goes out without the X-CLIENT-CHECKSUM header
        // instead of failing.
        String client_checksum = null;
        try {
            String server_url = MXKit.getInstance().getKitConfiguration().getServerHost();
            URI url = new URI(server_url);
            if (url != null) {
                uri = url.getHost() + ":" + account;
                client_checksum = ChecksumUtil.checksum(uri);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (client_checksum != null) {
            headers.put("X-CLIENT-CHECKSUM", client_checksum);
        }

        apiRequest.setHeaders(headers);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object data) {

                // A null body ends the flow with success(null), so a caller receiving null got
                // neither a redirect nor an account.
                JSONObject resultData = (JSONObject) data;
                if (resultData == null) {
                    if (mCallBack != null) {
                        mCallBack.success(null);
                    }
                    return;
                }

                /**
                 * 返回redirect_url时，回调拼接服务器地址后的跳转地址
                 */
                String redirectUrl = resultData.getString("redirect_url");
                if (null != redirectUrl && !"".equals(redirectUrl)) {
                    if (mCallBack != null) {
                        mCallBack.success(MXKit.getInstance().getKitConfiguration().getServerHost() + redirectUrl);
                    }
                } else {

                    // Builds the token from the reply. getLongValue turns a missing expires_in
                    // into 0, while missing string fields stay null.
                    UserToken token = new UserToken();
                    token.setAccess_token(resultData.getString("access_token"));
                    token.setToken_type(resultData.getString("token_type"));
                    token.setExpires_in(resultData.getLongValue("expires_in"));
                    token.setRefresh_token(resultData.getString("refresh_token"));
                    token.setMqtt_password(resultData.getString("mqtt_password"));
                    // Both log lines record only whether an MQTT password arrived, printing *** or
                    // null rather than the value.
                    Log.e("WBUserService", "[loginCallBack]token.getMqtt_password():" + (token.getMqtt_password() != null ? "***" : null));
                    Logger2.logFormat("mxpush", "[WBU]loginCallBack MQTT PWD:{}", token.getMqtt_password() != null ? "***" : null);
                    // The token is persisted before user_info is parsed and before
                    // UiHelper.setRequestHeaders runs further down.
                    PreferenceEngine.getInstance(mContext).setUserToken(token);
                    JSONObject userObj = resultData.getJSONObject("user_info");
                    // parseUserAccount returns null for a missing user_info. Client settings are
                    // saved only for a parsed account, because saveClientSettings files them under
                    // its account id.
                    UserAccount account = parseUserAccount(mContext, userObj);
                    if (account != null) {
                        JSONObject settingsObj = resultData.getJSONObject("client_settings");
                        if (settingsObj != null) {
                            saveClientSettings(mContext, settingsObj, account);
                        }
                    }
                    JSONObject moduleObj = resultData.getJSONObject("licensed_modules");
                    if (moduleObj != null) {
                        saveLicensedModules(mContext, moduleObj, account);
                    }
                    // Runs after the token and account are stored. The parsed account, which may
                    // be null, is then handed to the caller.
                    UiHelper.setRequestHeaders(mContext);

                    if (mCallBack != null) {
                        mCallBack.success(account);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                Log.e("WBUserService", "failure oauth2=" + error);
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };

        viewCallback.setViewCallBack(callBack);

        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }

    private void saveClientSettings(Context mContext, JSONObject settingsObj, UserAccount resultInfo) {
        boolean allow_create_topic = true;
        boolean allow_others_add_topic = true;
        boolean disable_user_contact_add_action = false;
        boolean disable_user_contact_delete_action = false;
        boolean show_contacts = false;
        boolean show_button_share = false;
        boolean show_button_topic = false;
        boolean show_button_report = false;

        boolean display_after_reported = false;

        boolean private_group_allow_at_all = true;

        if (settingsObj.containsKey("allow_create_topic")) {
            allow_create_topic = settingsObj.getBooleanValue("allow_create_topic");
        }
        if (settingsObj.containsKey("allow_others_add_topic")) {
            allow_others_add_topic = settingsObj.getBooleanValue("allow_others_add_topic");
        }
        if (settingsObj.containsKey("disable_user_contact_add_action")) {
            disable_user_contact_add_action = settingsObj.getBooleanValue("disable_user_contact_add_action");
        }
        if (settingsObj.containsKey("disable_user_contact_delete_action")) {
            disable_user_contact_delete_action = settingsObj.getBooleanValue("disable_user_contact_delete_action");
        }

        if (settingsObj.containsKey("show_contacts")) {
            show_contacts = settingsObj.getBooleanValue("show_contacts");
        }
        if (settingsObj.containsKey("show_button_share")) {
            show_button_share = settingsObj.getBooleanValue("show_button_share");
        }
        if (settingsObj.containsKey("show_button_topic")) {
            show_button_topic = settingsObj.getBooleanValue("show_button_topic");
        }
        if (settingsObj.containsKey("show_button_report")) {
            show_button_report = settingsObj.getBooleanValue("show_button_report");
        }

        if (settingsObj.containsKey("display_type_after_reported")) {
            // display_type_after_reported is an integer, and any non-zero value turns the flag on,
            // so 2 gives true and 0 gives false.
            display_after_reported = settingsObj.getIntValue("display_type_after_reported") == 0 ? false : true;
        }

        if (settingsObj.containsKey("private_group_allow_at_all")) {
            private_group_allow_at_all = settingsObj.getBoolean("private_group_allow_at_all");
        }

        // These two flags are read without a containsKey check, so a missing key falls back to
        // false from getBooleanValue.
        boolean allow_copy_message = settingsObj.getBooleanValue("allow_copy_message");

        boolean create_group_action = settingsObj.getBooleanValue("create_group_action");


        ClientSettings clientSettings = new ClientSettings();
        clientSettings.setAllow_create_topic(allow_create_topic);
        clientSettings.setAllow_others_add_topic(allow_others_add_topic);
        clientSettings.setAllow_copy_message(allow_copy_message);
        clientSettings.setCreate_group_action(create_group_action);
        clientSettings.setDisable_user_contact_add_action(disable_user_contact_add_action);
        clientSettings.setDisable_user_contact_delete_action(disable_user_contact_delete_action);
        clientSettings.setShow_contacts(show_contacts);
        clientSettings.setShow_button_report(show_button_report);
        clientSettings.setShow_button_share(show_button_share);
        clientSettings.setShow_button_topic(show_button_topic);
        clientSettings.setDisplay_after_reported(display_after_reported);
        clientSettings.setPrivate_group_allow_at_all(private_group_allow_at_all);
        // The settings are attached to the passed account as well as cached, so the account
        // returned to the caller carries them.
        resultInfo.setmClientSettings(clientSettings);

        // Settings are cached per account id, so each account keeps its own set.
        int cul_user_id = resultInfo.getAccount_id();
        CacheManager.getInstance().saveClientSettings(clientSettings, cul_user_id);

    }

    /**
     * Reads the module flags, where a missing key becomes false. It then caches the apps map and
     * the LicensedModules object under the account id and attaches the modules to the account.
     */
    private void saveLicensedModules(Context mContext, JSONObject moduleObj, UserAccount resultInfo) {
        LicensedModules licensedModules = new LicensedModules();
        licensedModules.setIm(moduleObj.getBooleanValue("im"));
        // Both branches end with the value getBooleanValue returned: true only for a true flag,
        // false when the flag is false or missing.
        if (moduleObj.getBooleanValue("work_circle")) {
            licensedModules.setWork_circle(true);
        } else {
            licensedModules.setWork_circle(false);
        }

        licensedModules.setMxpp(moduleObj.getBooleanValue("mxpp"));
        licensedModules.setAppstore(moduleObj.getBooleanValue("appstore"));
        licensedModules.setMail(moduleObj.getBooleanValue("mail"));
        int cul_user_id = resultInfo.getAccount_id();

        // parse the apps
        JSONObject obApps = moduleObj.getJSONObject("apps");

        // The TypeToken subclass carries the generic HashMap<String, Boolean> type, so fromJson
        // builds a typed map from the JSON text of the apps object.
        Gson gson = new Gson();
        // The apps object is turned into a string-to-Boolean map through its JSON text and cached
        // per account id, separate from the module flags.
        HashMap<String, Boolean> map = gson.fromJson(obApps.toString(), new TypeToken<HashMap<String, Boolean>>() {
        }.getType());
        CacheManager.getInstance().saveLicenseApps(map, cul_user_id);


        // The modules are attached to the account before caching, so the account the login caller
        // receives carries them.
        resultInfo.setmLicensedModules(licensedModules);
        CacheManager.getInstance().saveLicensedModules(licensedModules, cul_user_id);

    }

    /**
     * Builds a UserAccount from user_info with UserParser and adds one identity and one
     * WBNetworkPO for each entry of the users array, refreshing the person cache for each. It then
     * restores the previously selected network from the serialized "user" object and caches the
     * account. It returns null for a null object, or when the parser yields null, in which case
     * nothing is cached.
     */
    private UserAccount parseUserAccount(Context mContext, JSONObject userObj) {
        if (userObj == null) {
            return null;
        }
        UserAccount account = null;
        UserParser parser = new UserParser();
        account = parser.parseUserAccount(userObj);
        if (null != account) {
            // get other accounts
            JSONArray accountArr = userObj.getJSONArray("users");
            // An absent or empty users array leaves the account without extra identities, and
            // entries the parser rejects are skipped.
            if (accountArr != null && !accountArr.isEmpty()) {
                for (Iterator iterator = accountArr.iterator(); iterator.hasNext(); ) {
                    JSONObject iObject = (JSONObject) iterator.next();
                    UserIdentity userIdentity = parser.parseUserIdentity(mContext, iObject);

                    if (null != userIdentity) {
                        account.addUserIdentify(userIdentity);

                        // Each identity also becomes a network record holding the network id and
                        // name, the external flag, the identity's user id as with_user_id, and the
                        // unique network name.
                        WBNetworkPO networkPO = new WBNetworkPO();
                        networkPO.setId(userIdentity.getNetwork_id());
                        networkPO.setName(userIdentity.getNetwork_name());
                        networkPO.setIs_external(userIdentity.isExternal_network());
                        networkPO.setWith_user_id(userIdentity.getId());
                        networkPO.setNetwork_unique_name(userIdentity.getNetwork_unique_name());
                        account.addNetworkInfo(networkPO);

                        // Reuses the cached person when there is one, so fields not set here keep
                        // their values. Otherwise a fresh CachePerson is filled with id, name and
                        // avatar.
                        CachePerson cachePerson = PersonCache.getInstance().getPerson(mContext, userIdentity.getId());
                        if (cachePerson == null) {
                            cachePerson = new CachePerson();
                        }
                        cachePerson.setPersonID(userIdentity.getId());
                        cachePerson.setName(userIdentity.getName());
                        cachePerson.setAvatar_url(userIdentity.getAvatar_urlForDB());
                        // Only the home identity is given the account's login name.
                        if (userIdentity.isHome_user()) {
                            cachePerson.setLogin_name(account.getLogin_name());
                        }
                        PersonCacheManager.getInstance(mContext).savePerson(cachePerson);


                        // Any positive following-feed unseen count marks that identity's circle as
                        // unread in preferences, keyed by the identity id as a string.
                        if (userIdentity.getFollowing_feed_unseen_count() > 0) {
                            PreferenceEngine.getInstance(mContext).setCircleUnread(String.valueOf(userIdentity.getId()));
                        }

                    }
                }
            }

            // Reads the previously stored account to keep the user on the same network. If its
            // current identity's network id is a key of the new identity map, that entry becomes
            // current: old network 7 with a new map containing "7" selects the new "7" identity. A
            // ClassCastException leaves oldAccount null, and the parser's own current identity
            // stands.
            UserAccount oldAccount = null;
            try {
                oldAccount = (UserAccount) UiHelper.readSerializedObject("user");
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
            if (oldAccount != null && oldAccount.getCurrentIdentity() != null && account.getIdentityMap().containsKey(String.valueOf(oldAccount.getCurrentIdentity().getNetwork_id()))) {
                account.setCurrentIdentity(account.getIdentityMap().get(String.valueOf(oldAccount.getCurrentIdentity().getNetwork_id())));
            }

            // The account is cached here, before the callers attach client settings and licensed
            // modules to it.
            CacheManager.getInstance().saveUserAccount(account);
        }

        return account;
    }

    /**
     * GETs USER_IDENTIFY with an empty param list and runs the same parse-and-cache path as
     * password login, without the token step. That path is parseUserAccount, then client settings
     * and licensed modules, then UiHelper.setRequestHeaders. The caller gets the account, or
     * success(null) when no account could be parsed.
     */
    public void fetchUserAccount(ToastCallBack callBack) {
        ApiRequest apiRequest = new ApiRequest();

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        apiRequest.setMethod(MXMethod.GET);
        apiRequest.setInterface(MXInterface.USER_IDENTIFY);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {

                JSONObject userObj = (JSONObject) data;
                // A null body gives a null account through parseUserAccount and ends in
                // success(null). The settings lookups below run only on a parsed account.
                UserAccount account = parseUserAccount(mContext, userObj);
                if (account != null) {//缓存客户端设置和授权模块
                    JSONObject settingsObj = userObj.getJSONObject("client_settings");
                    if (settingsObj != null) {
                        saveClientSettings(mContext, settingsObj, account);
                    }
                    JSONObject moduleObj = userObj.getJSONObject("licensed_modules");
                    if (moduleObj != null) {
                        saveLicensedModules(mContext, moduleObj, account);
                    }
                    UiHelper.setRequestHeaders(mContext);

                    if (mCallBack != null) {
                        mCallBack.success(account);
                    }

                } else {
                    if (mCallBack != null) {
                        mCallBack.success(null);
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

        viewCallback.setViewCallBack(callBack);

        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }


    /**
     * Sends a DELETE to SIGNOUT with the device's unique identifier inserted into the path.
     * Appending "" turns whatever getUniqueIdentifier returns into a string, so a null becomes the
     * text "null". The reply is passed through unchanged, and both outcomes are logged under the
     * mxpush tag.
     */
    public void logout(Context mContext, ToastCallBack callBack) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.DELETE);
        String uniqueId = UiHelper.getUniqueIdentifier(mContext) + "";
        apiRequest.setInterface(MXInterface.SIGNOUT.insertParam(uniqueId));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                Logger2.log("mxpush", "[WBUserService] [logout][success!!!]");

                if (mCallBack != null) {
                    mCallBack.success(data);
                }
            }

            @Override
            public void failure(MXError error) {
                Logger2.log("mxpush", "[WBUserService] [logout][failure!!!]");
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };
        viewCallback.setViewCallBack(callBack);
        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }


    /**
     * 修改个人信息
     */
    public void saveAccountInfo(String svalue, String type, ToastCallBack callback) {
        // The type argument becomes the parameter name, so type "title" with value "Lead" sends
        // title=Lead in a PUT for the current identity.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(type, svalue));

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.PUT);
        // The target id comes from the cached account's current identity, so a cached account with
        // a current identity must exist before this method is called.
        apiRequest.setInterface(MXInterface.SAVE_ACCOUNT_INFO.insertParam(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);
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
        viewCallback.setViewCallBack(callback);
        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }


    /**
     * POSTs the file at avatarPath as a single upload to UPLOAD_HEADER, with no params set. On
     * success, the first element's normal_url becomes the avatar of the cached current identity,
     * the account is cached again and the URL is returned. A null or empty array produces no
     * callback.
     */
    public void uploadAvatar(String avatarPath, ToastCallBack callBack) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.POST);
        apiRequest.setInterface(MXInterface.UPLOAD_HEADER);
        apiRequest.setHeaders(null);
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        uploadFiles.add(new UploadFile(new File(avatarPath)));

        apiRequest.setUploadFiles(uploadFiles);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                JSONArray arr = (JSONArray) data;
                if (arr != null && arr.size() > 0) {
                    JSONObject obj = arr.getJSONObject(0);
                    String avatar_url = obj.getString("normal_url");
                    UserAccount account = CacheManager.getInstance().getUserAccount();
                    // The current identity and the identity-map entry for its network id are both
                    // updated, so either lookup returns the new URL.
                    UserIdentity identity = account.getIdentityMap().get(String.valueOf(account.getCurrentIdentity().getNetwork_id()));
                    account.getCurrentIdentity().setAvatar_url(avatar_url);
                    identity.setAvatar_url(avatar_url);
                    CacheManager.getInstance().saveUserAccount(account);
                    if (mCallBack != null) {
                        mCallBack.success(avatar_url);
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
        viewCallback.setViewCallBack(callBack);
        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }

    /**
     * 根据loginnames批量获取用户信息
     */
    public void getUserIdsByLoginNames(ToastCallBack callback, String[] loginNames) {
        ApiRequest apiRequest = new ApiRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        StringBuffer sb = new StringBuffer();
        // Each name is followed by a comma, so {"a","b"} gives "a,b," and an empty array gives an
        // empty string. The result is sent as key_values with sso_key=login_name.
        for (String loginName : loginNames) {
            sb.append(loginName).append(",");
        }
        params.add(new BasicNameValuePair("sso_key", "login_name"));
        params.add(new BasicNameValuePair("key_values", sb.toString()));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        apiRequest.setMethod(MXMethod.GET);
        apiRequest.setInterface(MXInterface.GET_USER_IDS_BY_LOGINNAMES);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {

                JSONObject userObj = (JSONObject) data;

                // The items are parsed into WBPersonPO objects, each person is also cached, and
                // the list goes to the caller.
                List<WBPersonPO> persons = parsePersons(mContext, userObj);

                if (this.mCallBack != null) {
                    this.mCallBack.success(persons);
                }

            }

            @Override
            public void failure(MXError error) {
                if (this.mCallBack != null) {
                    this.mCallBack.failure(error);
                }
            }
        };
        viewCallback.setViewCallBack(callback);
        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }


    /**
     * 解析wbpersonPO list
     */
    protected List<WBPersonPO> parsePersons(Context context, JSONObject obj) {
        // Expects an items array. Each element is mapped to a WBPersonPO for the returned list,
        // kept in server order, and is parsed separately into a CachePerson that is saved through
        // PersonCacheManager.
        JSONArray objArr = (JSONArray) obj.get("items");
        List<WBPersonPO> plist = new ArrayList<WBPersonPO>();

        for (Iterator iterator = objArr.iterator(); iterator.hasNext(); ) {
            JSONObject personObj = (JSONObject) iterator.next();
            WBPersonPO person = (WBPersonPO) new WBPersonPO().mapToBean(personObj);
            plist.add(person);
            CachePerson cachePerson = new CachePerson();
            cachePerson = cachePerson.parseJson(personObj);
            PersonCacheManager.getInstance(context).savePerson(cachePerson);
        }
        return plist;
    }


    /**
     * Posts current_pwd and new_pwd to RESET_PASSWORD exactly as passed in and hands the raw reply
     * to the caller.
     */
    public void resetPassword(String currentPsd, String newPsd, ToastCallBack callback) {

        ApiRequest apiRequest = new ApiRequest();

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("current_pwd", currentPsd));
        params.add(new BasicNameValuePair("new_pwd", newPsd));

        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        apiRequest.setMethod(MXMethod.POST);
        apiRequest.setInterface(MXInterface.RESET_PASSWORD);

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
        viewCallback.setViewCallBack(callback);

        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }


    /**
     * 获取sso_token
     */
    public void getSsoToken(final String ssoKey, final String ocuId, ToastCallBack callback) {
        // GETs OCU_SSO_TOKEN for the OCU id. A non-empty sso_token is cached under the ssoKey and
        // ocuId pair and returned. A missing body or an empty token yields success(null) with
        // nothing cached.
        ApiRequest apiRequest = new ApiRequest();

        apiRequest.setMethod(MXMethod.GET);
        apiRequest.setInterface(MXInterface.OCU_SSO_TOKEN.insertParam(ocuId));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {

                JSONObject tokenObj = (JSONObject) data;
                if (tokenObj != null) {
                    String ssotoken = tokenObj.getString("sso_token");
                    if (null != ssotoken && !"".equals(ssotoken)) {
                        // ssoKey and ocuId are final parameters, so this anonymous callback can
                        // capture them to build the cache entry.
                        CacheManager.getInstance().saveOcuSsoToken(ssoKey, ocuId, ssotoken);
                        if (mCallBack != null) {
                            mCallBack.success(ssotoken);
                        }
                        return;
                    }
                }
                if (mCallBack != null) {
                    mCallBack.success(null);
                }
            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };
        viewCallback.setViewCallBack(callback);
        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }


    /**
     * 请求短信验证码
     */
    public void requestSmsCode(String phoneNumber, ToastCallBack callBack) {
        // Inserts the phone number into the SMS_REQUEST path and GETs it. The caller receives the
        // message field of the reply, or null when the body or the field is missing.
        ApiRequest apiRequest = new ApiRequest();

        apiRequest.setMethod(MXMethod.GET);
        apiRequest.setInterface(MXInterface.SMS_REQUEST.insertParam(phoneNumber));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                JSONObject jsonObject = (JSONObject) data;
                String message = null;
                if (jsonObject != null) {
                    message = jsonObject.getString("message");
                }
                if (mCallBack != null) {
                    mCallBack.success(message);
                }
            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };

        viewCallback.setViewCallBack(callBack);

        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);

    }


    /**
     * 短信登录(校验验证码)
     */

    public void verifySmsCode(String phoneNumber, String smsCode, ToastCallBack callBack) {
        // SMS login. It posts the phone number as cellvoice1, a fresh nonce, the code encrypted
        // with that nonce, the client id and mqtt=true to SMS_CODE_VERIFY. The checksum header is
        // built the same way as in password login, but from the phone number.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cellvoice1", phoneNumber));
        String nonce = CryptoUtil.generateNonce();
        params.add(new BasicNameValuePair("nonce", nonce));
        String enValidCode = CryptoUtil.encryptWithNonce(nonce, smsCode);
        params.add(new BasicNameValuePair("valid_code", enValidCode));
        params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
        params.add(new BasicNameValuePair("mqtt", "true"));

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.POST);
        apiRequest.setInterface(MXInterface.SMS_CODE_VERIFY);

        TreeMap<String, String> headers = new TreeMap<String, String>();
        String contentType = "application/x-www-form-urlencoded";
        headers.put("Content-Type", contentType);

        // build checksum
        String uri = null;

        // The checksum input is the host and the phone number, so H and 5550100 give "H:5550100".
        // On any caught exception the header is left out.
        String client_checksum = null;
        try {
            String server_url = MXKit.getInstance().getKitConfiguration().getServerHost();
            URI url = new URI(server_url);
            if (url != null) {
                uri = url.getHost() + ":" + phoneNumber;
                client_checksum = ChecksumUtil.checksum(uri);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (client_checksum != null) {
            headers.put("X-CLIENT-CHECKSUM", client_checksum);
        }

        apiRequest.setHeaders(headers);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                JSONObject resultData = (JSONObject) data;
                if (resultData == null) {
                    if (mCallBack != null) {
                        mCallBack.success(null);
                    }
                    return;
                }

                // Unlike password login, no user_info or redirect_url is read from this reply.
                // Only the token fields are taken.
                UserToken token = new UserToken();
                token.setAccess_token(resultData.getString("access_token"));
                token.setToken_type(resultData.getString("token_type"));
                token.setExpires_in(resultData.getLongValue("expires_in"));
                token.setRefresh_token(resultData.getString("refresh_token"));
                token.setMqtt_password(resultData.getString("mqtt_password"));
                Logger2.logFormat("mxpush", "[WBU]verifySMSCallBack MQTT PWD:{}", token.getMqtt_password() != null ? "***" : null);
                // The token is stored before fetchUserAccount is called with the caller's
                // callback. The result of that second request, not this one, is what reaches the
                // caller on success.
                PreferenceEngine.getInstance(mContext).setUserToken(token);
                // get user info with token
                fetchUserAccount(callBack);
            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };

        viewCallback.setViewCallBack(callBack);

        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);
    }

    /**
     * 同步各网络的应用、OCU和常用联系人
     */
    public void syncAllData(ToastCallBack callBack) {
        ApiRequest apiRequest = new ApiRequest();

        apiRequest.setMethod(MXMethod.GET);
        apiRequest.setInterface(MXInterface.SYNC_ALL_DATA_FROM_SERVER);
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // String.valueOf(true) sends the literal text true for include_category.
        params.add(new BasicNameValuePair("include_category", String.valueOf(true)));

        apiRequest.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {// 数据解析

                // A null body ends with success(null) and makes no local changes.
                if (data == null) {
                    if (mCallBack != null) {
                        mCallBack.success(null);
                    }
                    return;
                }

                UserAccount account = CacheManager.getInstance().getUserAccount();
                // Without a cached account there is no identity map to match networks against, so
                // processing stops here and the caller's callback is not invoked.
                if (account == null) {
                    return;
                }

                // Maps network id strings to the user id held in that network. The values are
                // strings too and are parsed to int below.
                Map<String, String> identitysMap = account.getNetworkIdentifyMap();

                // 获取其他网络的app,ocu,close friends
                JSONArray result = (JSONArray) data;

                for (int i = 0; i < result.size(); i++) {
                    JSONObject network_obj = (JSONObject) result.get(i);
                    int network_id = network_obj.getIntValue("network_id");

                    // Networks the account has no identity in are skipped, so a result for network
                    // 9 changes nothing when the map only has "3" and "5".
                    if (!identitysMap.containsKey(String.valueOf(network_id))) {
                        continue;
                    }

                    String current_user_id = identitysMap.get(String.valueOf(network_id));

                    JSONObject subscribs = network_obj.getJSONObject("subscriptions");
                    // Each list is saved under the user id of that network's identity. A missing
                    // subscriptions object skips all three, and each save method returns early on
                    // its own null or empty array.
                    if (subscribs != null) {
                        saveAppList(mContext, Integer.parseInt(current_user_id), subscribs.getJSONArray("apps"));
                        saveOcuList(mContext, Integer.parseInt(current_user_id), subscribs.getJSONArray("ocus"));
                        saveCloseFriends(mContext, Integer.parseInt(current_user_id), subscribs.getJSONArray("close_friends"));
                    }
                }
                // success(null) is sent once, after every network in the result has been
                // processed.
                if (mCallBack != null) {
                    mCallBack.success(null);
                }
            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };

        viewCallback.setViewCallBack(callBack);

        RequestExecutor mHttpRequestTask = new RequestExecutor(viewCallback);
        mHttpRequestTask.execute(apiRequest);

    }

    /**
     * 保存服务到本地
     */
    private void saveAppList(Context mContext, int current_user_id, JSONArray appsobj) {
        // Replaces the stored app list of one network identity with the server's list. Each entry
        // is parsed into an AppInfo, and old apps whose app id reappears are dropped from the
        // delete set. The new set is written through AppCenterController.updateAppList and the
        // remaining old apps are deleted. A null or empty array returns before anything is loaded,
        // leaving local apps untouched.
        if (appsobj == null || appsobj.size() == 0) {
            return;
        }

        AppCenterService wbAppcenterService = new AppCenterService();
        List<AppInfo> oldApps = wbAppcenterService.loadAppList(mContext, current_user_id);
        // check the app id same with db.
        List<AppInfo> newApps = new ArrayList<AppInfo>();

        // Parse the apps call from rest api.
        for (Iterator iterator = appsobj.iterator(); iterator.hasNext(); ) {
            JSONObject tempapp = (JSONObject) iterator.next();
            AppInfo tempAppInfo = new AppInfo();

            tempAppInfo.setDescription(tempapp.getString("description"));
            tempAppInfo.setApp_id(tempapp.getString("app_id"));

            int type = tempapp.getIntValue("type");
            // set the type
            tempAppInfo.setType(type);

            tempAppInfo.setOid(tempapp.getIntValue("id"));
            tempAppInfo.setAvatar_url(tempapp.getString("avatar_url"));
            tempAppInfo.setName(tempapp.getString("name"));
            tempAppInfo.setNetwork_id(tempapp.getIntValue("network_id"));
            tempAppInfo.setCurrent_user_id(current_user_id);
            tempAppInfo.setApp_order(tempapp.getIntValue("display_order"));


            // check the type
            if (0 != type) {
                tempAppInfo.setAndroid_launcher(tempapp.getString("android_launcher"));
                tempAppInfo.setIs_default_install(tempapp.getBooleanValue("is_default_install"));
                tempAppInfo.setPackage_name(tempapp.getString("package_name"));
                tempAppInfo.setUpgrade_info_url(tempapp.getString("upgrade_info_url"));
                tempAppInfo.setUrl(tempapp.getString("url"));
                tempAppInfo.setVersion(tempapp.getString("version"));
                tempAppInfo.setVersion_code(tempapp.getIntValue("version_code"));

                tempAppInfo.setShow_in_flipper(tempapp.getIntValue("show_in_flipper"));

                tempAppInfo.setFlipper_avatar_url(tempapp.getString("flipper_avatar_url"));

                JSONArray cArr = null;
                List<String> categories = new ArrayList<String>();
                // A missing categories array leaves an empty list rather than null.
                cArr = tempapp.getJSONArray("categories");
                if (null != cArr) {
                    for (int i = 0; i < cArr.size(); i++) {
                        categories.add(cArr.getString(i));
                    }
                }

                tempAppInfo.setCategories(categories);

            } else {
                tempAppInfo.setBundled_install(tempapp.getBooleanValue("bundled_install"));

                List<String> apps = new ArrayList<String>();
                JSONArray pArr = tempapp.getJSONArray("apps");
                for (int i = 0; i < pArr.size(); i++) {
                    apps.add(pArr.getString(i));
                }

                tempAppInfo.setApps(apps);
            }

            // update the app need update status
            AppCenterController.getInstance().isNeedInit(mContext, tempAppInfo);

            // add the new app to server apps
            newApps.add(tempAppInfo);

        }

        if (newApps.isEmpty()) {
            return;
        }

        // add all new apps; old apps with the same app id are kept out of the delete list
        List<AppInfo> toAddApps = new ArrayList<AppInfo>();
        // Every new app is added. The inner loop only removes the first old app with the same
        // non-empty app id, so oldApps ends up holding the set to delete: old {a,b,c} and new
        // {b,d} delete a and c. Old apps with a null or empty app id never match, so they end up
        // in the delete set.
        for (int i = 0; i < newApps.size(); i++) {
            AppInfo newAppInfo = newApps.get(i);
            String newAppId = newAppInfo.getApp_id();

            if (oldApps != null && !oldApps.isEmpty()) {
                for (int j = 0; j < oldApps.size(); j++) {
                    AppInfo oldAppInfo = oldApps.get(j);
                    if (oldAppInfo.getApp_id() == null || "".equals(oldAppInfo.getApp_id())) {
                        continue;
                    }

                    if (oldAppInfo.getApp_id().equals(newAppId)) {
                        // The removal inside the loop is followed at once by break, so the index
                        // shift from remove never skips an element.
                        oldApps.remove(oldAppInfo);
                        break;
                    }
                }
            }

            toAddApps.add(newAppInfo);
        }

        if (!toAddApps.isEmpty()) {
            AppCenterController.getInstance().updateAppList(mContext, toAddApps);
        }

        if (null != oldApps && !oldApps.isEmpty()) {
            DBStoreHelper.getInstance(mContext).deleteApps(oldApps);
        }

        // Reads the current identity id from the cached account to compare with the identity this
        // list belongs to.
        int cul_user_id = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

        if (current_user_id == cul_user_id) {
            Intent intent = new Intent("com.welbefen.appstore.refresh");
            intent.putExtra("com.welbefen.appstore.refresh.isNeedReoload", true);
            // The refresh broadcast with isNeedReoload=true goes out only for the currently
            // selected identity. Passing a permission limits delivery to receivers that hold it.
            mContext.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
        }
    }

    /**
     * 保存订阅的OCU到本地
     */
    private void saveOcuList(Context mContext, int current_user_id, JSONArray ocusobj) {
        // Syncs the subscribed OCUs of one identity. Every OCU from the server is written as a
        // ConversationOCUOwner, its person is cached, its category and ocu_info are stored, and
        // matching conversations are updated. Old subscriptions that the server no longer lists
        // are then deleted. A null or empty array returns early and leaves local subscriptions
        // unchanged.
        if (null == ocusobj || ocusobj.size() == 0) {
            return;
        }

        // old
        ConversationService ocuService = new ConversationService();
        List<ConversationOCUOwner> oldOcus = ocuService.getSubscribedOcus(mContext, current_user_id);
        // check the ocu id same with db.

        List<JSONObject> tempOcus = new ArrayList<JSONObject>();
        // This first pass only diffs. Each server id removes the first old owner with the same
        // public person id, so oldOcus ends up holding the subscriptions the server no longer
        // lists.
        for (int i = 0; i < ocusobj.size(); i++) {
            JSONObject ocu_obj = (JSONObject) ocusobj.get(i);
            int ocuID = ocu_obj.getIntValue("id");

            // drop the matching ocu from the old list
            if (null != oldOcus && !oldOcus.isEmpty()) {
                for (int j = 0; j < oldOcus.size(); j++) {
                    ConversationOCUOwner ocuOwner = oldOcus.get(j);
                    if (ocuOwner.getPublic_person_id() == ocuID) {
                        oldOcus.remove(ocuOwner);
                        break;
                    }
                }
            }

            tempOcus.add(ocu_obj);

        }

        List<ConversationOCUOwner> toAddOcuOwner = new ArrayList<ConversationOCUOwner>();
        List<ConversationOcuInfo> ocuInfoList = new ArrayList<ConversationOcuInfo>();
        // parse the new ocu obj
        for (int i = 0; i < tempOcus.size(); i++) {
            JSONObject ocu_obj = tempOcus.get(i);
            ConversationOCUOwner ownerOcu = new ConversationOCUOwner();
            ownerOcu.setRole_code(3);
            ownerOcu.setPublic_person_id(ocu_obj.getIntValue("id"));
            ownerOcu.setAvatar_url(ocu_obj.getString("avatar_url"));
            ownerOcu.setPerson_name(ocu_obj.getString("name"));
            ownerOcu.setCurrent_user_id(current_user_id);
            ownerOcu.setTop_display_order(ocu_obj.getIntValue("top_display_order"));

            CachePerson cachePerson = new CachePerson();
            cachePerson = cachePerson.parseJson(ocu_obj);
            PersonCacheManager.getInstance(mContext).savePerson(cachePerson);

            JSONObject catalogObj = ocu_obj.getJSONObject("category");

            if (catalogObj != null) {
                ConversationCatalog temp_Catalog = null;
                int catalogId = catalogObj.getIntValue("id");
                // Only category ids above 0 other than 1 are parsed and saved. Id 0 or 1, a
                // negative id, or a missing id (read as 0) leaves the owner without a catalog id
                // or notify setting.
                if (catalogId > 0 && catalogId != 1) {
                    temp_Catalog = new ConversationParser().parseConversationCatalog(catalogObj);
                }

                if (temp_Catalog != null) {
                    CacheManager.getInstance().saveCatalog(temp_Catalog);
                    ownerOcu.setCatalog_id(temp_Catalog.getId());
                    ownerOcu.setCatalog_notify(temp_Catalog.isNotify());
                }
            }

            JSONObject ocu_info = ocu_obj.getJSONObject("ocu_info");
            if (null != ocu_info) {
                ConversationOcuInfo temp = new ConversationOcuInfo();
                // The OCU info is keyed back to the owner's public person id, and its id and type
                // are copied onto the owner as strings.
                temp.construct(ocu_info);
                temp.setOcuUserID(ownerOcu.getPublic_person_id());

                ownerOcu.setOcuID(String.valueOf(temp.getId()));
                ownerOcu.setOcuType(String.valueOf(temp.getOcu_type()));
                ocuInfoList.add(temp);
            }

            toAddOcuOwner.add(ownerOcu);

        }

        boolean needSendRefresh = false;

        // save to db;
        if (null != toAddOcuOwner && !toAddOcuOwner.isEmpty()) {
            // All owners are inserted, then each one is matched to an existing conversation for
            // the same OCU and user. Only a match sets needSendRefresh.
            DBStoreHelper.getInstance(mContext).insertOcuOwners(toAddOcuOwner);
            // refresh the conversation list when new ocu added
            for (ConversationOCUOwner ocuOwner : toAddOcuOwner) {
                // update the existing conversation
                Conversation temp = DBStoreHelper.getInstance(mContext).getConversationByOcuAndUser(ocuOwner.getPublic_person_id(), ocuOwner.getCurrent_user_id());
                if (null != temp) {

                    needSendRefresh = true;

                    if (temp.getDisplay_order() != ocuOwner.getTop_display_order()) {
                        temp.setDisplay_order(ocuOwner.getTop_display_order());
                    }
                    // check the catalog id
                    if (temp.getCategory_id() == null || "".equals(temp.getCategory_id())) {
                        if (ocuOwner.getCatalog_id() > 0) {
                            temp.setCategory_id(String.valueOf(ocuOwner.getCatalog_id()));
                        }
                    } else {
                        if (ocuOwner.getCatalog_id() > 0) {
                            temp.setCategory_id(String.valueOf(ocuOwner.getCatalog_id()));
                        } else {
                            temp.setCategory_id(null);
                        }
                    }
                    // Removes the cached image for the host plus the conversation's avatar path
                    // before the conversation is saved and its interlocutor names are updated.
                    UiHelper.removeImageCache(MXKit.getInstance().getKitConfiguration().getServerHost() + temp.getAvatar_url());
                    DBStoreHelper.getInstance(mContext).saveConversation(temp, false);
                    DBStoreHelper.getInstance(mContext).updateInterlocutorUserNames(temp);

                }
            }
        }

        int cul_user_id = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

        // The list-refresh and unread broadcasts fire only when some conversation changed and this
        // identity is the current one. markInProgress is called just before them.
        if (needSendRefresh && current_user_id == cul_user_id) {
            if (mContext != null) {
                AppSessionState.getInstance().markInProgress();
                Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
                mContext.sendBroadcast(intent);
                UiHelper.sendUnreadBroadcast(mContext, false);
            }
        }

        if (!ocuInfoList.isEmpty()) {
            // The OCU infos are cached twice for the same user: once through saveOcuInfos and once
            // keyed by OCU id.
            CacheManager.getInstance().saveOcuInfos(ocuInfoList, current_user_id);
            CacheManager.getInstance().saveOcuInfosByOcuId(ocuInfoList, current_user_id);
        }

        // delete other ocu subscription
        if (null != oldOcus && !oldOcus.isEmpty()) {
            // Deletion runs last, after the inserts and conversation updates, and removes only
            // owners whose public person id was absent from this sync.
            DBStoreHelper.getInstance(mContext).deleteOcuOwners(oldOcus);
        }

    }

    /**
     * 保存VIP联系人到本地
     */
    private void saveCloseFriends(Context mContext, int current_user_id, JSONArray closefriends) {
        // Syncs the VIP contacts of one identity. It inserts all parsed contacts and deletes
        // locally stored VIP contacts whose person id is absent from the server list. A null or
        // empty array, or a parse that yields no contacts, leaves local contacts as they are.
        if (null == closefriends || closefriends.size() == 0) {
            return;
        }
        ContactParser contactParser = new ContactParser();
        // The raw List cast lets the parser's result be used as List<ContactPeople> without a
        // generic check.
        List<ContactPeople> contacts = (List) contactParser.parseContacts(closefriends, -999);

        if (contacts.isEmpty()) {
            return;
        }

        ContactApi contactApi = new ContactApi();
        List<ContactPeople> oldContacts = contactApi.getLocalVipContacts(mContext, current_user_id);

        List<ContactPeople> toAddContacts = new ArrayList<ContactPeople>();

        // parse the contacts and check whether in the db

        for (int i = 0; i < contacts.size(); i++) {
            // This is the same diff as in the app and OCU syncs. Each parsed contact removes the
            // first local contact with its person id, so local {1,2,3} and server {2,4} insert 2
            // and 4 and delete 1 and 3.
            ContactPeople tempContact = contacts.get(i);
            int personid = tempContact.getPerson_id();

            if (oldContacts != null && !oldContacts.isEmpty()) {
                for (int j = 0; j < oldContacts.size(); j++) {
                    ContactPeople oldPeople = oldContacts.get(j);
                    if (oldPeople.getPerson_id() == personid) {
                        oldContacts.remove(oldPeople);
                        break;
                    }

                }
            }

            toAddContacts.add(tempContact);
        }

        if (!toAddContacts.isEmpty()) {
            // insertVipContacts receives every parsed contact, including those already stored
            // locally.
            DBStoreHelper.getInstance(mContext).insertVipContacts(toAddContacts, current_user_id);
        }

        if (oldContacts != null && !oldContacts.isEmpty()) {
            // Only local contacts that no server entry matched are left to delete here.
            DBStoreHelper.getInstance(mContext).deleteVipContacts(oldContacts, current_user_id);
        }

    }
}
