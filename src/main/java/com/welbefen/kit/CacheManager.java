/*
 * Serves per-account data through a singleton: user account, groups, conversation catalogs, OCU
 * infos, SSO tokens, client settings, license data and app configs. It also does uncached file
 * reads and writes for message feeds, messages, mini apps and banner images. Getters load a null
 * map from its file, or start an empty one, and save methods lock on instance before changing a
 * map. Most keys join an account id and an item id with a colon; for example, account 7 and OCU 42
 * give "7:42".
 */
package com.welbefen.kit;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.LicensedModules;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.common.bean.circle.FeedPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.MiniApp;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cache of per-user data held in static maps. Most maps mirror a serialized file of
 * the same name through UiHelper: the file is read on first access and rewritten in full after
 * every save. cachedStrings and appConfigs live only in memory.
 */
public class CacheManager {
    /**
     * Set once by getInstance; every save method that locks uses this object as the monitor.
     */
    private static CacheManager instance = null;
    private static UserAccount userAccount = null;
    private static HashMap<String, GroupPO> cachedGroups = null;
    private static HashMap<String, String> ocuSsoTokens = null;
    private static HashMap<String, String> cachedStrings = null;
    private static HashMap<String, ConversationCatalog> catalogs = null;
    /**
     * Keyed "accountId:ocu_id" and mirrored to the "ocuinfos" file.
     */
    private static HashMap<String, ConversationOcuInfo> ocuInfosByOcuId = null;
    private static HashMap<String, ClientSettings> clientSettings = null;
    private static HashMap<String, LicensedModules> licensedModules = null;
    /**
     * The outer key is the account id as a string; each account has its own file, "licenseApp"
     * followed by the id.
     */
    private static HashMap<String, HashMap<String, Boolean>> licenseApps = null;
    private static HashMap<String, AppConfig> appConfigs = null;

    /**
     * Keyed "accountId:id", using getId, and mirrored to the "ocus" file.
     */
    private static HashMap<String, ConversationOcuInfo> ocuInfos = null;
    private CacheManager() {

    }

    /**
     * Only on the first call does it also load the user account, groups, SSO tokens and catalogs;
     * the other maps stay null until a getter or save needs them. instance is assigned before
     * loadUserAccount runs because that method locks on instance.
     */
    public static CacheManager getInstance() {
        synchronized (CacheManager.class) {
            if (instance == null) {
                synchronized (CacheManager.class) {
                    instance = new CacheManager();
                    userAccount = instance.loadUserAccount();
                    cachedGroups = instance.getGroups();
                    ocuSsoTokens = instance.getOcuSsoTokens();
                    catalogs = instance.getCatalogs();
                }
            }
        }
        return instance;
    }

    /**
     * Besides returning the account, refills any of cachedGroups, ocuInfos and ocuInfosByOcuId
     * that are null. After clearCache this reloads both OCU maps from "ocus" and "ocuinfos",
     * because clearCache does not delete those files.
     */
    public UserAccount getUserAccount() {
        if (userAccount == null) {
            userAccount = instance.loadUserAccount();
        }
        if (cachedGroups == null) {
            cachedGroups = instance.getGroups();
        }
        if (ocuInfos == null) {
            ocuInfos = instance.getOcuInfos();
        }
        if (ocuInfosByOcuId == null) {
            ocuInfosByOcuId = instance.getOcuInfosByOcuId();
        }
        return userAccount;
    }

    /**
     * Drops the user account, both OCU maps, the SSO tokens and the cached strings from memory,
     * and clears the stored user token. cachedGroups, catalogs, clientSettings, licensedModules,
     * licenseApps and appConfigs keep their contents.
     */
    public void clearCache(Context context) {
        UiHelper.deleteSerializedObject("draft_mail");
        UiHelper.deleteSerializedObject("message_feed");
        UiHelper.deleteSerializedObject("apps");
        UiHelper.deleteSerializedObject("user");
        UiHelper.deleteSerializedObject("message_");
        UiHelper.deleteSerializedObject("ocu_ssotoken");
        UiHelper.deleteSerializedObject("app_ssotoken");
        userAccount = null;
        ocuInfos = null;
        ocuSsoTokens = null;
        cachedStrings = null;
        ocuInfosByOcuId = null;
        PreferenceEngine.getInstance(context).clearUserToken();
    }

    /**
     * The file is written before the field is set, and both happen under the lock.
     */
    public void saveUserAccount(UserAccount _userAccount) {
        synchronized (instance) {
            UiHelper.writeSerializedObject("user", _userAccount);
            Logger2.log("debug", "MXCacheManager save [cacheUser]user:" + _userAccount);
            userAccount = _userAccount;
        }
    }

    private UserAccount loadUserAccount() {
        synchronized (instance) {
            UserAccount account = (UserAccount) UiHelper.readSerializedObject("user");
            Logger2.log("debug", "MXCacheManager [cachedUser]user:" + account);
            return account;
        }
    }

    /**
     * Held only in memory and never written to a file, so values vanish with the process or on
     * clearCache. For example, account 7 and key "name" give the key "7:name".
     */
    public void putCachedString(int accountId, String key, String value) {
        synchronized (instance) {
            if (cachedStrings == null) {
                cachedStrings = new HashMap<String, String>();
            }
            cachedStrings.put(String.valueOf(accountId) + ":" + key, value);
        }
    }

    /**
     * Returns null before the first put, and for a null or empty key.
     */
    public String getCachedString(int accountId, String key) {
        if (cachedStrings == null) {
            return null;
        }
        if (key == null || "".equals(key)) {
            return null;
        }
        return cachedStrings.get(String.valueOf(accountId) + ":" + key);
    }

    /**
     * Stored under key + ":" + user_id; for example, OCU "a1" and user "u9" give "a1:u9".
     */
    public void saveOcuSsoToken(String key, String user_id, String token) {
        synchronized (instance) {
            if (ocuSsoTokens == null) {
                ocuSsoTokens = new HashMap<String, String>();
            }
            ocuSsoTokens.put(key + ":" + user_id, token);
            UiHelper.writeSerializedObject("ocu_ssotoken", ocuSsoTokens);
        }
    }

    public HashMap<String, String> getOcuSsoTokens() {
        if (ocuSsoTokens == null) {
            ocuSsoTokens = (HashMap<String, String>) UiHelper.readSerializedObject("ocu_ssotoken");
        }
        if (ocuSsoTokens == null) {
            ocuSsoTokens = new HashMap<String, String>();
        }
        return ocuSsoTokens;
    }

    /**
     * Loads the map even when the arguments are invalid, then returns null for a null or empty
     * ocuId or userId, or when no token is stored.
     */
    public String getOcuSsoToken(String ocuId,String userId) {
        if (ocuSsoTokens == null) {
            ocuSsoTokens = (HashMap<String, String>) UiHelper.readSerializedObject("ocu_ssotoken");
        }
        if (ocuSsoTokens == null) {
            ocuSsoTokens = new HashMap<String, String>();
        }
        if (ocuId == null || ""
            .equals(ocuId)) {
            return null;
        }
        if (userId == null || ""
            .equals(userId)) {
            return null;
        }
        return ocuSsoTokens.get(ocuId + ":" + userId);
    }

    /**
     * Reads the file when the map is null, so the first save after start-up or clearCache adds to
     * the stored entries instead of replacing the file with a single entry.
     */
    public void saveOcuInfo(ConversationOcuInfo ocuinfo,int accountId) {
        synchronized (instance) {
            if (ocuInfos == null) {
                ocuInfos = (HashMap<String, ConversationOcuInfo>) UiHelper.readSerializedObject("ocus");
            }
            if (ocuInfos == null) {
                ocuInfos = new HashMap<String, ConversationOcuInfo>();
            }
            ocuInfos.put(String.valueOf(accountId)+":"+String.valueOf(ocuinfo.getId()), ocuinfo);
            UiHelper.writeSerializedObject("ocus", ocuInfos);
        }
    }

    /**
     * A null or empty list still rewrites the file, with the loaded map unchanged.
     */
    public void saveOcuInfos(List<ConversationOcuInfo> ocuinfos,int accountId) {
        synchronized (instance) {

            if (ocuInfos == null) {
                ocuInfos = (HashMap<String, ConversationOcuInfo>) UiHelper.readSerializedObject("ocus");
            }
            if (ocuInfos == null) {
                ocuInfos = new HashMap<String, ConversationOcuInfo>();
            }

            if (ocuinfos != null && !ocuinfos.isEmpty()) {
                for (ConversationOcuInfo info : ocuinfos) {
                    ocuInfos.put(String.valueOf(accountId)+":"+String.valueOf(info.getId()), info);
                }
            }
            UiHelper.writeSerializedObject("ocus", ocuInfos);
        }
    }

    public HashMap<String, ConversationOcuInfo> getOcuInfos() {
        if (ocuInfos == null) {
            ocuInfos = (HashMap<String, ConversationOcuInfo>) UiHelper.readSerializedObject("ocus");
        }
        if (ocuInfos == null) {
            ocuInfos = new HashMap<String, ConversationOcuInfo>();
        }
        return ocuInfos;
    }

    /**
     * Builds the lookup key as key, a colon, then accountId, in that order.
     */
    public ConversationOcuInfo getOcuInfo(String key,String accountId) {
        if (ocuInfos == null) {
            ocuInfos = (HashMap<String, ConversationOcuInfo>) UiHelper.readSerializedObject("ocus");
        }
        if (ocuInfos == null) {
            ocuInfos = new HashMap<String, ConversationOcuInfo>();
        }
        return ocuInfos.get(key+":"+accountId);
    }

    /**
     * Keys on the OCU id string from getOcu_id rather than getId; for example, account 7 and OCU
     * id "abc" give "7:abc".
     */
    public void saveOcuInfoByOcuId(ConversationOcuInfo ocuinfo,int accountId) {
        synchronized (instance) {
            if (ocuInfosByOcuId == null) {
                ocuInfosByOcuId = (HashMap<String, ConversationOcuInfo>) UiHelper.readSerializedObject(
                    "ocuinfos");
            }
            if (ocuInfosByOcuId == null) {
                ocuInfosByOcuId = new HashMap<String, ConversationOcuInfo>();
            }
            ocuInfosByOcuId.put(String.valueOf(accountId)+":"+ocuinfo.getOcu_id(), ocuinfo);

            UiHelper.writeSerializedObject("ocuinfos", ocuInfosByOcuId);
        }
    }

    public void saveOcuInfosByOcuId(List<ConversationOcuInfo> ocuinfos,int accountId) {
        synchronized (instance) {
            if (ocuInfosByOcuId == null) {
                ocuInfosByOcuId = (HashMap<String, ConversationOcuInfo>) UiHelper.readSerializedObject(
                    "ocuinfos");
            }
            if (ocuInfosByOcuId == null) {
                ocuInfosByOcuId = new HashMap<String, ConversationOcuInfo>();
            }
            if (ocuinfos != null && !ocuinfos.isEmpty()) {
                for (ConversationOcuInfo info : ocuinfos) {
                    ocuInfosByOcuId.put(String.valueOf(accountId)+":"+info.getOcu_id(), info);
                }
            }
            UiHelper.writeSerializedObject("ocuinfos", ocuInfosByOcuId);
        }
    }

    public HashMap<String, ConversationOcuInfo> getOcuInfosByOcuId() {
        if (ocuInfosByOcuId == null) {
            ocuInfosByOcuId = (HashMap<String, ConversationOcuInfo>) UiHelper.readSerializedObject("ocuinfos");
        }
        if (ocuInfosByOcuId == null) {
            ocuInfosByOcuId = new HashMap<String, ConversationOcuInfo>();
        }
        return ocuInfosByOcuId;
    }

    public ConversationOcuInfo getOcuInfoByOcuId(int accountId,String key) {
        if (ocuInfosByOcuId == null) {
            ocuInfosByOcuId = (HashMap<String, ConversationOcuInfo>) UiHelper.readSerializedObject("ocuinfos");
        }
        if (ocuInfosByOcuId == null) {
            ocuInfosByOcuId = new HashMap<String, ConversationOcuInfo>();
        }
        return ocuInfosByOcuId.get(String.valueOf(accountId)+":"+key);
    }

    /**
     * Catalogs are keyed by their id alone, with no account part, so all accounts share one key
     * space.
     */
    public void saveCatalog(ConversationCatalog catalog) {
        synchronized (instance) {
            if (catalogs == null) {
                catalogs = (HashMap<String, ConversationCatalog>) UiHelper.readSerializedObject("catalogs");
            }
            if (catalogs == null) {
                catalogs = new HashMap<String, ConversationCatalog>();
            }
            catalogs.put(String.valueOf(catalog.getId()), catalog);
            UiHelper.writeSerializedObject("catalogs", catalogs);
        }
    }

    public void saveCatalogs(List<ConversationCatalog> list) {
        synchronized (instance) {
            if (catalogs == null) {
                catalogs = (HashMap<String, ConversationCatalog>) UiHelper.readSerializedObject("catalogs");
            }
            if (catalogs == null) {
                catalogs = new HashMap<String, ConversationCatalog>();
            }
            if (list != null && !list.isEmpty()) {
                for (ConversationCatalog catalog : list) {
                    catalogs.put(String.valueOf(catalog.getId()), catalog);
                }
            }
            UiHelper.writeSerializedObject("catalogs", catalogs);
        }
    }

    public HashMap<String, ConversationCatalog> getCatalogs() {
        if (catalogs == null) {
            catalogs = (HashMap<String, ConversationCatalog>) UiHelper.readSerializedObject("catalogs");
        }

        if (catalogs == null) {
            catalogs = new HashMap<String, ConversationCatalog>();
        }
        return catalogs;
    }

    public ConversationCatalog getCatalog(String key) {
        if (catalogs == null) {
            catalogs = (HashMap<String, ConversationCatalog>) UiHelper.readSerializedObject("catalogs");
        }

        if (catalogs == null) {
            catalogs = new HashMap<String, ConversationCatalog>();
        }
        return catalogs.get(key);
    }

    /**
     * Does not read the "groups" file first: getInstance has already filled cachedGroups through
     * getGroups, which never leaves it null, and clearCache does not reset it.
     */
    public void saveGroup(GroupPO group) {
        synchronized (instance) {
            if (cachedGroups == null) {
                cachedGroups = new HashMap<String, GroupPO>();
            }
            cachedGroups.put(String.valueOf(group.getId()), group);
            UiHelper.writeSerializedObject("groups", cachedGroups);
        }
    }

    /**
     * putAll adds or replaces the given groups and keeps the others; a null map skips both the
     * merge and the file write.
     */
    public void saveGroups(HashMap<String, GroupPO> groups) {
        synchronized (instance) {
            if (cachedGroups == null) {
                cachedGroups = new HashMap<String, GroupPO>();
            }
            if (groups != null) {
                cachedGroups.putAll(groups);
                UiHelper.writeSerializedObject("groups", cachedGroups);
            }
        }
    }

    /**
     * Unlike saveGroups, a null or empty list still rewrites the file.
     */
    public void saveGroupList(List<GroupPO> groups) {
        synchronized (instance) {
            if (cachedGroups == null) {
                cachedGroups = new HashMap<String, GroupPO>();
            }
            if (groups != null && !groups.isEmpty()) {
                for (GroupPO group : groups) {
                    cachedGroups.put(String.valueOf(group.getId()), group);
                }
            }
            UiHelper.writeSerializedObject("groups", cachedGroups);
        }
    }

    /**
     * Exceptions from reading or casting the file are printed and swallowed, and an empty map is
     * used instead.
     */
    public HashMap<String, GroupPO> getGroups() {
        if (cachedGroups == null) {
            try {
                cachedGroups = (HashMap<String, GroupPO>) UiHelper.readSerializedObject("groups");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cachedGroups == null) {
            cachedGroups = new HashMap<String, GroupPO>();
        }
        return cachedGroups;
    }

    /**
     * Not cached in memory; each call reads the file again.
     */
    public FeedPO getMessageFeed() {

        return (FeedPO) UiHelper.readSerializedObject("message_feed");
    }

    public void saveMessageFeed(FeedPO messageFeed) {
        UiHelper.writeSerializedObject("message_feed", messageFeed);
    }

    /**
     * Each feed has its own file, "message_" plus feedId. The cast throws ClassCastException
     * unless the list is Serializable, as ArrayList is.
     */
    public void saveMessages(String feedId, List<MessagePO> messages) {
        UiHelper.writeSerializedObject("message_" + feedId, (Serializable) messages);
    }

    public List<MessagePO> getMessages(String feedId) {

        return (List<MessagePO>) UiHelper.readSerializedObject("message_" + feedId);
    }

    public void clearMessages(String feedId) {
        UiHelper.deleteSerializedObject("message_" + feedId);
    }

    /**
     * A non-empty "apps" file answers synchronously from disk, so the server is asked only when no
     * list is stored, and a written list is reused until clearCache deletes it. toastCallback must
     * not be null on the cached path.
     */
    public void loadMiniApps(final ToastCallBack toastCallback) {
        List<MiniApp> cachedApps = (List<MiniApp>) UiHelper.readSerializedObject("apps");

        if (cachedApps != null && cachedApps.size() != 0) {

            toastCallback.success(cachedApps);

        } else {
            // Sends no parameters, and sets headers and upload files to null.
            List params = new ArrayList();

            ApiRequest request = new ApiRequest();
            request.setMethod(MXMethod.GET);
            request.setInterface(MXInterface.GET_MINI_APPS);
            request.setHeaders(null);
            request.setUploadFiles(null);
            request.setParams(params);

            ViewCallback callback = new ViewCallback() {

                @Override
                public void success(Object resultObject) {
                    // Treats the result as a JSONArray of objects; fastjson's getIntValue and
                    // getBooleanValue give 0 and false for missing keys.
                    JSONArray jarray = (JSONArray) resultObject;
                    List<MiniApp> miniApps = new ArrayList<MiniApp>();

                    for (int i = 0; i < jarray.size(); i++) {
                        JSONObject obj = (JSONObject) jarray.get(i);
                        MiniApp app = new MiniApp();

                        app.setId(obj.getIntValue("id"));
                        app.setName(obj.getString("name"));
                        app.setText(obj.getString("text"));
                        app.setPlugin(obj.getBooleanValue("plugin"));
                        miniApps.add(app);
                    }

                    // Stored before notifying, so the next call is answered from the file without
                    // a request.
                    UiHelper.writeSerializedObject("apps", (Serializable) miniApps);
                    mCallBack.success(miniApps);
                }

                @Override
                public void failure(MXError error) {
                    mCallBack.failure(error);
                }
            };
            callback.setViewCallBack(toastCallback);
            new RequestExecutor(callback).execute(request);
        }
    }

    /**
     * 通过launch_app_id获取ConversationOcuInfo
     */
    public ConversationOcuInfo getOcuInfoByLaunchAppId(String launchAppId,int accountId) {
        // Scans the entries stored for accountId and returns the first match in HashMap
        // iteration order. A null launchAppId throws NullPointerException.
        ConversationOcuInfo result = null;
        HashMap<String, ConversationOcuInfo> infosByOcuId = getOcuInfosByOcuId();
        for(Map.Entry<String,ConversationOcuInfo> entry : infosByOcuId.entrySet()) {
            ConversationOcuInfo info = entry.getValue();
            // The colon in the prefix keeps account 1 from matching account 12's entries: "12:abc"
            // does not start with "1:".
            if(entry.getKey().startsWith(accountId + ":") && launchAppId.equals(info.getLaunch_app_id())) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * 按用户acount id ,缓存clientSettings
     */
    public void saveClientSettings(ClientSettings clientSetting,int accountId) {
        // Holds one object per account under "accountId:client_settings", for example
        // "5:client_settings", so a later save for that account replaces the earlier one.
        synchronized (instance) {
            if (clientSettings == null) {
                clientSettings = (HashMap<String, ClientSettings>) UiHelper.readSerializedObject("client_settings");
            }
            if (clientSettings == null) {
                clientSettings = new HashMap<String, ClientSettings>();

            }
            clientSettings.put(String.valueOf(accountId) + ":" + "client_settings", clientSetting);

            UiHelper.writeSerializedObject("client_settings", clientSettings);
        }
    }

    /**
     * 按用户account id 获取缓存的clientSettings
     */
    public ClientSettings getClientSettings(int accountId) {
        // Returns null when nothing was saved for the account.
        if (clientSettings == null) {
            clientSettings = (HashMap<String, ClientSettings>) UiHelper.readSerializedObject("client_settings");
        }
        if (clientSettings == null) {
            clientSettings = new HashMap<String, ClientSettings>();
        }
        return clientSettings.get(String.valueOf(accountId) + ":" + "client_settings");
    }

    /**
     * 按用户acount id ,缓存licensedModules
     */
    public void saveLicensedModules(LicensedModules clientSetting,int accountId) {
        // Uses the same scheme as saveClientSettings, with key "accountId:licensed_modules" and
        // the "licensed_modules" file.
        synchronized (instance) {
            if (licensedModules == null) {
                licensedModules = (HashMap<String, LicensedModules>) UiHelper.readSerializedObject("licensed_modules");
            }
            if (licensedModules == null) {
                licensedModules = new HashMap<String, LicensedModules>();

            }
            licensedModules.put(String.valueOf(accountId) + ":" + "licensed_modules", clientSetting);

            UiHelper.writeSerializedObject("licensed_modules", licensedModules);
        }
    }

    /**
     * 获取用accountId 授权认证信息
     */
    public LicensedModules getLicensedModules(int accountId) {
        if (licensedModules == null) {
            licensedModules = (HashMap<String, LicensedModules>) UiHelper.readSerializedObject("licensed_modules");
        }
        if (licensedModules == null) {
            licensedModules = new HashMap<String, LicensedModules>();
        }
        return licensedModules.get(String.valueOf(accountId) + ":" + "licensed_modules");
    }

    /**
     * 按用户acount id ,缓存licenseApps
     */
    public void saveLicenseApps(HashMap<String, Boolean> pLicenseApps,int accountId) {
        // Whenever the in-memory map lacks this account's entry, the whole map is replaced by the
        // account's own file, dropping other accounts from memory; the file then receives the
        // entire in-memory map. For example, after a save for account 3, a save for account 4
        // reads "licenseApp4" and, if that yields null, starts a new map holding only account 4.
        synchronized (instance) {

            if (licenseApps == null || licenseApps.get(String.valueOf(accountId)) == null) {
                licenseApps = (HashMap<String, HashMap<String, Boolean>>) UiHelper.readSerializedObject("licenseApp" + String.valueOf(accountId));
            }
            if (licenseApps == null) {
                licenseApps = new HashMap<String, HashMap<String, Boolean>>();

            }
            licenseApps.put(String.valueOf(accountId), pLicenseApps);
            UiHelper.writeSerializedObject("licenseApp" + String.valueOf(accountId), licenseApps);
        }
    }

    /**
     * 获取accountId授权信息
     */
    public HashMap<String, Boolean> getLicenseApps(int accountId) {
        // Applies the same reload rule as saveLicenseApps and returns null when the account's file
        // holds no entry for it.
        if (licenseApps == null || licenseApps.get(String.valueOf(accountId)) == null) {
            licenseApps = (HashMap<String, HashMap<String, Boolean>>) UiHelper.readSerializedObject("licenseApp" + String.valueOf(accountId));
        }
        if (licenseApps == null) {
            licenseApps = new HashMap<String, HashMap<String, Boolean>>();
        }
        return licenseApps.get(String.valueOf(accountId));
    }

    /**
     * Kept in memory only, under "accountId:appID"; a null config is ignored.
     */
    public void saveAppConfig(AppConfig config,int accountId) {
        if (config == null) {
            return;
        }
        synchronized (instance) {
            if (appConfigs == null) {
                appConfigs = new HashMap<String, AppConfig>();
            }
            appConfigs.put(accountId + ":" + config.getAppID(), config);
        }
    }

    /**
     * Returns null when nothing is stored, which is always the case after a process restart.
     */
    public AppConfig getAppConfig(String appID,int accountId) {
        if (appConfigs == null) {
            appConfigs = new HashMap<String, AppConfig>();
        }
        return appConfigs.get(accountId + ":" + appID);
    }

    /**
     * Uses one file per conversation, named "ocuBannerInfo : " plus the id, holding a one-entry
     * map keyed by the id string. For example, conversation 42 gives the file "ocuBannerInfo : 42"
     * and the key "42". A null info deletes the file instead.
     */
    public void saveOcuBannerInfo(int conversationId,OcuImageInfo info) {
        synchronized (instance) {
            if (info != null) {
                HashMap<String, OcuImageInfo> map = new HashMap<String, OcuImageInfo>();
                map.put("" + conversationId, info);
                UiHelper.writeSerializedObject("ocuBannerInfo : " + conversationId, map);
            } else {
                UiHelper.deleteSerializedObject("ocuBannerInfo : " + conversationId);
            }
        }
    }

    /**
     * Returns null when the file is missing or its map is empty.
     */
    public OcuImageInfo getOcuBannerInfo(int conversationId) {
        HashMap<String, OcuImageInfo> map = (HashMap<String, OcuImageInfo>) UiHelper.readSerializedObject("ocuBannerInfo : "+conversationId);
        if(map != null && !map.isEmpty()) {
            return map.get("" + conversationId);
        }
        return null;
    }

    /**
     * Flags the chat list to reload on its next resume, so a conversation whose message was
     * resent or removed shows its new last message.
     */
    public void triggerRefreshUnfinishedChats() {
        AppSessionState.getInstance().markInProgress();
    }
}
