package com.welbefen.kit.api.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXNetwork;
import com.welbefen.kit.api.bean.MXUser;
import com.welbefen.kit.api.callback.AppInfoCallback;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ContactOptionManager;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ApiRequest;
import com.welbefen.kit.ViewCallback;
import com.welbefen.kit.RequestExecutor;
import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.FileDao;
import com.welbefen.kit.UserService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.circle.CircleTopicsListActivity;
import com.welbefen.kit.internal.common.DownloadedFileActivity;
import com.welbefen.kit.internal.common.MXCollectionActivity;
import com.welbefen.kit.internal.common.NetListActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.ContactDetailMeQRActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyMessageActivity;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

public class MXInternalService {

    private Context mContext;

    public static MXInternalService getInstance(Context context) {
        return new MXInternalService(context);
    }

    private MXInternalService(Context context) {
        this.mContext = context;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public MXCurrentUser getCurrentUser() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null && account.getCurrentIdentity() != null) {
            MXCurrentUser user = new MXCurrentUser();
            UserIdentity identity = account.getCurrentIdentity();
            user.setId(identity.getId());
            user.setAccountId(account.getAccount_id());
            user.setName(identity.getName());
            user.setAvatarUrl(identity.getAvatar_url());
            user.setLoginName(account.getLogin_name());
            user.setNetworkID(identity.getNetwork_id());
            user.setNetworkName(identity.getNetwork_name());
            user.setEmail(account.getEmail());
            user.setDept_id(identity.getDept_id());
            user.setDept_code(identity.getDept_code());
            user.setDept_name(identity.getDept_name());
            user.setMobile(identity.getMobile());
            ArrayList networks = new ArrayList();
            Iterator iterator = account.getJoined_networks().iterator();

            while (iterator.hasNext()) {
                WBNetworkPO networkPO = (WBNetworkPO) iterator.next();
                MXNetwork network = new MXNetwork();
                network.setId(networkPO.getId());
                network.setName(networkPO.getName());
                network.setExternal(networkPO.isIs_external());
                network.setUniqueName(networkPO.getNetwork_unique_name());
                networks.add(network);
            }

            user.setNetworks(networks);
            return user;
        } else {
            return null;
        }
    }

    public void viewCurrentUser() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            UiHelper.openMeContactDetail(this.mContext, account.getCurrentIdentity().getId());
        }

    }

    public void viewCurrentUserQRCode() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            Intent intent = new Intent(this.mContext, ContactDetailMeQRActivity.class);
            intent.putExtra("user_avatar", account.getCurrentIdentity().getAvatar_url());
            intent.putExtra("user_name", account.getCurrentIdentity().getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.mContext.startActivity(intent);
        }

    }

    public void viewFavorite() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            Intent intent = new Intent(this.mContext, MXCollectionActivity.class);
            this.mContext.startActivity(intent);
        }

    }

    public void viewMessages() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            Intent intent = new Intent(this.mContext, WorkCircleMyMessageActivity.class);
            this.mContext.startActivity(intent);
        }

    }

    public void viewUploadedFile() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            Intent intent = new Intent(this.mContext, DownloadedFileActivity.class);
            intent.putExtra("request_type", 1);
            this.mContext.startActivity(intent);
        }

    }

    public void viewDownloadedFile() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            Intent intent = new Intent(this.mContext, DownloadedFileActivity.class);
            this.mContext.startActivity(intent);
        }

    }

    public void startOcuChat(String ocuId) {

        final UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null && account.getCurrentIdentity() != null) {
            final int currentUserId = account.getCurrentIdentity().getId();
            ConversationOcuInfo ocuInfo = CacheManager.getInstance().getOcuInfoByOcuId(currentUserId, ocuId);
            if (ocuInfo == null) {
                ConversationService service = new ConversationService();
                ToastCallBack callback = new ToastCallBack(this.mContext) {
                    public void success(Object result) {
                        super.success(result);
                        ConversationOCUOwner owner = (ConversationOCUOwner) result;
                        MXInternalService.this.startOcuConversation(owner.getPublic_person_id(), currentUserId);
                    }
                };
                service.getOcuDetailById(ocuId, currentUserId, callback);
            } else {
                int ocuUserId = ocuInfo.getOcuUserID();
                this.startOcuConversation(ocuUserId, currentUserId);
            }
        }

    }

    private void startOcuConversation(int ocuUserId, int currentUserId) {
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(this.mContext);
        Conversation conversation = dbHelper.getConversationByGraphId(ocuUserId, currentUserId, null);
        final Intent intent = new Intent(this.mContext, ConversationActivity.class);
        if (conversation != null) {
            intent.putExtra("conversation_object", conversation);
            UiHelper.onConversationOpened(this.mContext, conversation, intent);
            this.mContext.startActivity(intent);
        } else {
            ConversationService service = new ConversationService();
            ToastCallBack callback = new ToastCallBack(this.mContext, true, this.mContext.getResources().getString(R.string.mx_warning_dialog_title), this.mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                public void success(Object result) {
                    Conversation created = (Conversation) result;
                    if (created != null) {
                        created.setDraft("true");
                        intent.putExtra("conversation_object", created);
                        context.startActivity(intent);
                    }

                }

                public void failure(MXError error) {
                    super.failure(error);
                }
            };
            service.queryConversationByOcu(ocuUserId, callback);
        }

    }

    public void viewNetlist() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            Intent intent = new Intent(this.mContext, NetListActivity.class);
            this.mContext.startActivity(intent);
        }

    }

    public void chat(final String[] loginNames, final MXApiCallback apiCallback) {
        if (apiCallback != null) {
            apiCallback.onLoading();
        }

        if (loginNames != null && loginNames.length > 0) {
            UserService userService = new UserService();
            ToastCallBack callback = new ToastCallBack(this.mContext) {
                public void success(Object result) {
                    String[] userIds = MXInternalService.this.getUserIdsFromLoginNames(loginNames);
                    if (userIds != null && userIds.length > 0) {
                        MXInternalService.this.startConversation(userIds, apiCallback);
                    }

                }

                public void failure(MXError error) {
                    if (apiCallback != null) {
                        apiCallback.onFail(error);
                    }

                    super.failure(error);
                }
            };
            userService.getUserIdsByLoginNames(callback, loginNames);
        } else {
            String[] userIds = this.getUserIdsFromLoginNames(loginNames);
            this.startConversation(userIds, apiCallback);
        }

    }

    private String[] getUserIdsFromLoginNames(String[] loginNames) {
        ArrayList userIds = new ArrayList();
        int count = loginNames.length;

        for (int index = 0; index < count; ++index) {
            String loginName = loginNames[index];
            CachePerson person = PersonCache.getInstance().getPersonByLoginName(this.mContext, loginName);
            if (person != null) {
                userIds.add(String.valueOf(person.getPersonID()));
            }
        }

        String[] result = new String[userIds.size()];
        userIds.toArray(result);
        return result;
    }

    private void startConversation(String[] userIds, MXApiCallback apiCallback) {
        if (userIds == null || userIds.length == 0) {
            return;
        }

        UserAccount account = CacheManager.getInstance().getUserAccount();
        Conversation conversation;
        Intent intent;
        if (userIds.length == 1) {
            DBStoreHelper dbHelper = DBStoreHelper.getInstance(this.mContext);
            int interlocutorId = (new Integer(userIds[0])).intValue();
            conversation = dbHelper.getConversationByGraphId(interlocutorId, account.getCurrentIdentity().getId(), null);
            intent = new Intent(this.mContext, ConversationActivity.class);
            if (conversation != null) {
                intent.putExtra("conversation_object", conversation);
                UiHelper.onConversationOpened(this.mContext, conversation, intent);
            } else {
                // Local draft conversation for a one-to-one chat not yet on the server
                conversation = new Conversation();
                conversation.setMulti_user("false");
                conversation.setInterlocutor_user_ids(userIds[0]);
                conversation.setCreator_id(account.getCurrentIdentity().getId());
                conversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                conversation.setDraft("true");
                conversation.setTop_at("");
                conversation.setCurrent_user_id(account.getCurrentIdentity().getId());
                conversation.setConversation_id(conversation.hashCode());
                intent.putExtra("conversation_object", conversation);
            }

            this.mContext.startActivity(intent);
            apiCallback.onSuccess();
        } else {
            StringBuffer memberIds = new StringBuffer(String.valueOf(account.getCurrentIdentity().getId()));
            int count = userIds.length;

            for (int index = 0; index < count; ++index) {
                String userId = userIds[index];
                memberIds.append(",").append(userId);
            }

            ConversationService service = new ConversationService();
            String memberIdList = memberIds.toString();
            ToastCallBack callback = new ToastCallBack(this.mContext) {
                public void success(Object result) {
                    Intent conversationIntent;
                    MXError error;
                    if (result == null) {
                        error = new MXError();
                        error.setMessage("Failed to create conversation");
                        apiCallback.onFail(error);
                    } else {
                        conversationIntent = new Intent(MXInternalService.this.mContext, ConversationActivity.class);
                        conversationIntent.putExtra("conversation_object", (Conversation) result);
                        MXInternalService.this.mContext.startActivity(conversationIntent);
                        apiCallback.onSuccess();
                    }

                }

                public void failure(MXError error) {
                    super.failure(error);
                    apiCallback.onFail(error);
                }
            };
            service.createMultiConversation(memberIdList, null, callback);
        }

    }

    public void openConversation(int conversationId) {
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(this.mContext);
        UserAccount account = CacheManager.getInstance().getUserAccount();
        Conversation conversation = dbHelper.getConversationById(conversationId, account.getCurrentIdentity().getId());
        Intent intent;
        if (conversation != null) {
            intent = new Intent(this.mContext, ConversationActivity.class);
            intent.putExtra("conversation_object", conversation);
            UiHelper.onConversationOpened(this.mContext, conversation, intent);
            this.mContext.startActivity(intent);
        } else {
            ConversationService service = new ConversationService();
            int networkId = account.getCurrentIdentity().getNetwork_id();
            ToastCallBack callback = new ToastCallBack(this.mContext) {
                public void success(Object result) {
                    if (result == null) {
                        UiHelper.showToast(MXInternalService.this.mContext, MXInternalService.this.mContext.getString(R.string.mx_toast_conversation_get_fail), Toast.LENGTH_SHORT);
                    } else {
                        Conversation loaded = (Conversation) result;
                        Intent conversationIntent = new Intent(MXInternalService.this.mContext, ConversationActivity.class);
                        conversationIntent.putExtra("conversation_object", loaded);
                        UiHelper.onConversationOpened(MXInternalService.this.mContext, loaded, conversationIntent);
                        MXInternalService.this.mContext.startActivity(conversationIntent);
                    }

                }

                public void failure(MXError error) {
                    super.failure(error);
                }
            };
            service.getConversation(conversationId, networkId, callback);
        }

    }

    public void viewTopics() {
        Intent intent = new Intent(this.mContext, CircleTopicsListActivity.class);
        this.mContext.startActivity(intent);
    }

    public void viewPersonInfo(String loginName) {
        final String[] loginNames = new String[]{loginName};
        final String[] requestNames = new String[]{loginName};
        if (requestNames != null && requestNames.length > 0) {
            UserService userService = new UserService();
            ToastCallBack callback = new ToastCallBack(this.mContext) {
                public void success(Object result) {
                    String[] userIds = MXInternalService.this.getUserIdsFromLoginNames(loginNames);
                    if (userIds != null && userIds.length > 0) {
                        if (!UiHelper.isNetworkAvailable(mContext)) {
                            UiHelper.showToastRes(mContext, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
                            return;
                        }

                        Intent intent = new Intent(mContext, ContactDetailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("person_id", Integer.parseInt(userIds[0]));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(intent);
                    }

                }

                public void failure(MXError error) {
                    super.failure(error);
                }
            };
            userService.getUserIdsByLoginNames(callback, requestNames);
        } else {
            String[] userIds = this.getUserIdsFromLoginNames(loginNames);
            if (userIds == null || userIds.length <= 0) {
                return;
            }

            if (!UiHelper.isNetworkAvailable(this.mContext)) {
                UiHelper.showToastRes(this.mContext, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
                return;
            }

            Intent intent = new Intent(this.mContext, ContactDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("person_id", Integer.parseInt(userIds[0]));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.mContext.startActivity(intent);
        }

    }


    public void personInfo(String loginName, final MXJsonCallBack jsonCallback) {
        final String[] loginNames = new String[]{loginName};
        if (loginNames != null && loginNames.length > 0) {
            UserService userService = new UserService();
            ToastCallBack callback = new ToastCallBack(this.mContext) {
                public void success(Object result) {
                    String[] userIds = MXInternalService.this.getUserIdsFromLoginNames(loginNames);
                    if (userIds != null && userIds.length != 0) {
                        MXInternalService.this.getPersonInfo(Integer.parseInt(userIds[0]), jsonCallback);
                    }

                }

                public void failure(MXError error) {
                    super.failure(error);
                }
            };
            userService.getUserIdsByLoginNames(callback, loginNames);
        } else {
            String[] userIds = this.getUserIdsFromLoginNames(loginNames);
            if (userIds == null || userIds.length == 0) {
                return;
            }

            this.getPersonInfo(Integer.parseInt(userIds[0]), jsonCallback);
        }

    }


    public void personInfo(String loginName, final UserCallback userCallback) {
        final String[] loginNames = new String[]{loginName};
        if (loginNames != null && loginNames.length > 0) {
            UserService userService = new UserService();
            ToastCallBack callback = new ToastCallBack(this.mContext) {
                public void success(Object result) {
                    String[] userIds = MXInternalService.this.getUserIdsFromLoginNames(loginNames);
                    if (userIds != null && userIds.length != 0) {
                        MXInternalService.this.getPersonInfo(Integer.parseInt(userIds[0]), userCallback);
                    }

                }

                public void failure(MXError error) {
                    super.failure(error);
                }
            };
            userService.getUserIdsByLoginNames(callback, loginNames);
        } else {
            String[] userIds = this.getUserIdsFromLoginNames(loginNames);
            if (userIds == null || userIds.length == 0) {
                return;
            }

            this.getPersonInfo(Integer.parseInt(userIds[0]), userCallback);
        }

    }

    private void getPersonInfo(int personId, final MXJsonCallBack jsonCallback) {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null && account.getCurrentIdentity() != null) {
            final int currentUserId = account.getCurrentIdentity().getId();
            jsonCallback.onLoading();
            final ContactApi contactApi = new ContactApi();
            ToastCallBack callback = new ToastCallBack(this.mContext) {
                public void success(Object result) {
                    super.success(result);
                    WBPersonExtension extension = (WBPersonExtension) result;
                    JSONObject object = new JSONObject();
                    object.put("id", extension.getId());
                    object.put("email", extension.getEmail());
                    object.put("name", extension.getName());
                    object.put("login_name", extension.getLogin_name());
                    object.put("avatar_url", extension.getAvatar_url());
                    object.put("dept_id", extension.getDept_id());
                    object.put("dept_code", extension.getDept_code());
                    object.put("dept_name", extension.getDepartment());
                    jsonCallback.onResult(object.toJSONString());
                }
            };
            contactApi.getPersonalInfo(personId, currentUserId, callback);
        } else {
            MXError error = new MXError();
            error.setMessage("no currentUser");
            jsonCallback.onFail(error);
        }

    }

    private void getPersonInfo(int personId, final UserCallback userCallback) {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null && account.getCurrentIdentity() != null) {
            final int currentUserId = account.getCurrentIdentity().getId();
            userCallback.onLoading();
            final ContactApi contactApi = new ContactApi();
            ToastCallBack callback = new ToastCallBack(this.mContext) {
                public void success(Object result) {
                    super.success(result);
                    WBPersonExtension extension = (WBPersonExtension) result;
                    MXUser user = new MXUser();
                    user.setId(extension.getId());
                    user.setEmail(extension.getEmail());
                    user.setName(extension.getName());
                    user.setLoginName(extension.getLogin_name());
                    user.setAvatarUrl(extension.getAvatar_url());
                    user.setDept_id(extension.getDept_id());
                    user.setDept_code(extension.getDept_code());
                    user.setDept_name(extension.getDepartment());
                    user.setMobile(extension.getCellvoice1());
                    userCallback.onResult(user);
                }
            };
            contactApi.getPersonalInfo(personId, currentUserId, callback);
        } else {
            MXError error = new MXError();
            error.setMessage("no currentUser");
            userCallback.onFail(error);
        }

    }

    private int getNetworkUserID(int networkId) {
        int userId = -1;
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            Map identifyMap = account.getNetworkIdentifyMap();
            if (identifyMap.containsKey(String.valueOf(networkId))) {
                String value = (String) identifyMap.get(String.valueOf(networkId));
                userId = Integer.parseInt(value);
            }
        }

        return userId;
    }

    public int getConversationTotalUnreadMessageCount(boolean inNetwork, int networkId) {
        int networkUserId = this.getNetworkUserID(networkId);
        if (inNetwork) {
            if (networkUserId != -1) {
                try {
                    DBStoreHelper dbHelper = DBStoreHelper.getInstance(this.mContext);
                    return dbHelper.getTotalUnreadCount(networkUserId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        } else {
            UserAccount account = CacheManager.getInstance().getUserAccount();
            List joinedNetworks = account.getJoined_networks();
            Map identifyMap = account.getNetworkIdentifyMap();
            StringBuilder userIds = new StringBuilder();
            Iterator iterator = joinedNetworks.iterator();

            // Collect the user ids of all other joined networks
            while (iterator.hasNext()) {
                WBNetworkPO networkPO = (WBNetworkPO) iterator.next();
                String userId = (String) identifyMap.get(String.valueOf(networkPO.getId()));
                if (!String.valueOf(networkUserId).equals(userId)) {
                    if (!"".equals(userIds.toString())) {
                        userIds.append(",");
                    }
                    userIds.append(userId);
                }
            }

            if (!"".equals(userIds.toString())) {
                try {
                    DBStoreHelper dbHelper = DBStoreHelper.getInstance(this.mContext);
                    return dbHelper.getUnreadCountForUsers(userIds.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }
        return 0;
    }


    public boolean checkCircleUnreadMark(int networkId) {
        boolean unread = false;
        int networkUserId = this.getNetworkUserID(networkId);
        if (networkUserId != -1) {
            unread = PreferenceEngine.getInstance(this.mContext).isCircleUnread(String.valueOf(networkUserId));
        }

        return unread;
    }

    public void forceRefreshCircle() {
        Intent intent = new Intent("com.welbefen.refreshhome");
        this.mContext.sendBroadcast(intent);
    }

    public void setCircleAutoRefresh() {
        AppSessionState.getInstance().setNeedsReload();
    }

    public boolean switchNetwork(Context context, int networkId) {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            UserIdentity identity = account.getIdentityMap().get(String.valueOf(networkId));
            account.setCurrentIdentity(identity);
            CacheManager.getInstance().saveUserAccount(account);
            UiHelper.setRequestHeaders(context);
            return true;
        } else {
            return false;
        }
    }

    public void createGraph(Activity activity, ConversationGraph graph, final String[] loginNames, final MXJsonCallBack jsonCallback) {
        ConversationService service = new ConversationService();
        ToastCallBack callback = new ToastCallBack(activity) {
            public void success(Object result) {
                super.success(result);
                JSONObject object = (JSONObject) result;
                String graphId = object.getString("id");
                MXInternalService.this.chatWithGraph(graphId, loginNames, activity, jsonCallback);
            }

            public void failure(MXError error) {
                super.failure(error);
            }
        };
        service.createGraph(activity, graph, loginNames, callback);
    }

    private void chatWithGraph(final String graphId, final String[] loginNames, final Activity activity, final MXJsonCallBack jsonCallback) {
        if (loginNames != null && loginNames.length > 0) {
            UserService userService = new UserService();
            ToastCallBack callback = new ToastCallBack(activity) {
                public void success(Object result) {
                    String[] userIds = MXInternalService.this.getUserIdsFromLoginNames(loginNames);
                    if (userIds != null && userIds.length > 0) {
                        MXInternalService.this.startConversationWithGraph(graphId, userIds, activity, jsonCallback);
                    }

                }

                public void failure(MXError error) {
                    super.failure(error);
                }
            };
            userService.getUserIdsByLoginNames(callback, loginNames);
        } else {
            String[] userIds = this.getUserIdsFromLoginNames(loginNames);
            this.startConversationWithGraph(graphId, userIds, activity, jsonCallback);
        }

    }

    private void startConversationWithGraph(String graphId, String[] userIds, final Activity activity, final MXJsonCallBack jsonCallback) {
        if (userIds == null || userIds.length == 0) {
            return;
        }

        UserAccount account = CacheManager.getInstance().getUserAccount();
        StringBuffer memberIds = new StringBuffer(String.valueOf(account.getCurrentIdentity().getId()));
        int count = userIds.length;

        for (int index = 0; index < count; ++index) {
            String userId = userIds[index];
            memberIds.append(",").append(userId);
        }

        ConversationService service = new ConversationService();
        ToastCallBack callback = new ToastCallBack(this.mContext) {
            public void success(Object result) {
                if (result == null) {
                    String message = mContext.getString(R.string.mx_toast_conversation_creat_fail);
                    UiHelper.showToast(context, message, Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(context, ConversationActivity.class);
                    intent.putExtra("conversation_object", (Conversation) result);
                    activity.startActivity(intent);
                    jsonCallback.onSuccess();
                    JSONObject object = new JSONObject();
                    object.put("conversation_id", ((Conversation) result).getConversation_id());
                    jsonCallback.onResult(object.toJSONString());
                }

            }

            public void failure(MXError error) {
                super.failure(error);
                jsonCallback.onFail(error);
            }
        };
        service.createConversationWithGraph(graphId, memberIds.toString(), null, callback);
    }

    public void getAppCenterInfos(AppInfoCallback callback) {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            if (callback != null) {
                callback.onLoading();
            }

            AppCenterService appCenterService = new AppCenterService();
            List apps = appCenterService.loadAppList(this.mContext, account.getCurrentIdentity().getId());
            if (!UiHelper.isNetworkAvailable(this.mContext)) {
                callback.onResult(this.fixAppInfoResult(apps));
            } else {
                callback.onResult(this.fixAppInfoResult(apps));
            }
        } else {
            MXError error = new MXError();
            error.setMessage("no currentUser");
            callback.onFail(error);
        }

    }

    private List<MXAppInfo> fixAppInfoResult(List<AppInfo> apps) {
        Object result = null;
        if (apps != null && !apps.isEmpty()) {
            result = new ArrayList();
            Iterator iterator = apps.iterator();

            while (iterator.hasNext()) {
                AppInfo app = (AppInfo) iterator.next();
                MXAppInfo appInfo = new MXAppInfo();
                appInfo.setName(app.getName());
                appInfo.setAvatarUrl(app.getAvatar_url());
                appInfo.setId(app.getId());
                appInfo.setAppID(app.getApp_id());
                ((List) result).add(appInfo);
            }
        }

        return (List) result;
    }

    public void launchAppInfo(MXAppInfo appInfo, String params, boolean fromJs, AppLaunchCallback callback) {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            boolean launch = false;
            Object installedApp = null;
            if (appInfo != null) {
                DBStoreHelper dbHelper = DBStoreHelper.getInstance(this.mContext);
                installedApp = dbHelper.getAppByAppId(account.getCurrentIdentity().getId(), appInfo.getAppID());
            }

            if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppID()) && installedApp != null) {
                launch = true;
                AppCenterManager.OnAppClickListener appListener = MXUIEngine.getInstance().getAppCenterManager().getAppListener();
                if (appListener != null) {
                    launch = appListener.onClick(this.mContext, ((AppInfo) installedApp).getApp_id());
                }

                if (launch) {
                    NativeOperation operation = new NativeOperation();
                    operation.setFromJs(fromJs);
                    String url = "launchApp://" + ((AppInfo) installedApp).getApp_id();
                    if (!TextUtils.isEmpty(params)) {
                        url = url + "?" + params;
                    }

                    operation.construct(url);
                    UrlAppLaunchHelper.getInstance().launch(this.mContext, operation, callback);
                }

            } else if (callback != null) {
                callback.onAppNeedInstall(appInfo);
            } else {
                UiHelper.showToast(this.mContext, this.mContext.getResources().getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
            }
        }
    }

    public void invokeRequest(String httpMethod, String url, List<NameValuePair> params, TreeMap<String, String> headers, List<String> filePaths, MXRequestCallBack requestCallback) {
        MXMethod method = null;
        if (httpMethod != null) {
            if (httpMethod.equals(MXMethod.GET.getMethod())) {
                method = MXMethod.GET;
            } else if (httpMethod.equals(MXMethod.POST.getMethod())) {
                method = MXMethod.POST;
            } else if (httpMethod.equals(MXMethod.PUT.getMethod())) {
                method = MXMethod.PUT;
            } else if (httpMethod.equals(MXMethod.DELETE.getMethod())) {
                method = MXMethod.DELETE;
            }
        }

        MXError error = new MXError();
        if (method == null) {
            error.setMessage("Invalid HTTP method");
            if (requestCallback != null) {
                requestCallback.failure(error);
            }

        } else if (url != null && !"".equals(url.trim())) {
            ApiRequest request = new ApiRequest();
            request.setMethod(method);
            request.setInterface(MXInterface.COMMON_SERVER_REQUEST.insertParam(url));
            request.setTag(url);
            request.setParams(params);
            request.setHeaders(headers);
            if (filePaths != null && !filePaths.isEmpty()) {
                ArrayList uploadFiles = new ArrayList();
                Iterator iterator = filePaths.iterator();

                while (iterator.hasNext()) {
                    String path = (String) iterator.next();
                    if (path != null && !"".equals(path.trim())) {
                        uploadFiles.add(new UploadFile(new File(path)));
                    }
                }

                if (!uploadFiles.isEmpty()) {
                    request.setUploadFiles(uploadFiles);
                }
            }

            ViewCallback callback = new ViewCallback() {
                public void success(Object result) {
                    mCallBack.success(result);
                }

                public void failure(MXError failureError) {
                    mCallBack.failure(failureError);
                }
            };
            callback.setViewCallBack(requestCallback);
            (new RequestExecutor(callback)).execute(request);
        } else {
            error.setMessage("No Request URL");
            if (requestCallback != null) {
                requestCallback.failure(error);
            }

        }
    }

    public void requestSMSVerifyCode(String phoneNumber, final MXApiCallback apiCallback) {
        if (apiCallback != null) {
            apiCallback.onLoading();
        }

        UserService userService = new UserService();
        ToastCallBack callback = new ToastCallBack(this.mContext) {
            public void success(Object result) {
                if (result != null) {
                    UiHelper.showToast(mContext, (String) result, Toast.LENGTH_LONG);
                }

                if (apiCallback != null) {
                    apiCallback.onSuccess();
                }

            }

            public void failure(MXError error) {
                if (apiCallback != null) {
                    apiCallback.onFail(error);
                }

                super.failure(error);
            }
        };
        userService.requestSmsCode(phoneNumber, callback);
    }

    public void removeConversationMessage(int messageId) {
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(this.mContext);
        int currentUserId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        ConversationMessage message = dbHelper.getMessageByMessageId(String.valueOf(messageId), currentUserId);
        if (message != null) {
            ArrayList messages = new ArrayList();
            messages.add(message);
            dbHelper.deleteMessages(messages, currentUserId);
            MessageCache.getInstance().removeMessage(message);
            Conversation conversation = dbHelper.getConversationById(message.getConversation_id(), currentUserId);
            if (conversation != null) {
                int unreadCount = conversation.getUnread_messages_count();
                // The removed message was among the unread ones, so lower the unread count (none
                // left from others means it was the last unread one)
                if (unreadCount > 0) {
                    ConversationMessage firstUnread = dbHelper.getFirstMessageBefore(conversation.getConversation_id(), currentUserId, unreadCount);
                    if (firstUnread == null || firstUnread.getMessage_id() <= message.getMessage_id()) {
                        dbHelper.updateUnreadCount(conversation, unreadCount - 1);
                    }
                }

                ConversationMessage latest = dbHelper.getLatestMessage(conversation.getConversation_id(), currentUserId);
                dbHelper.updateLastMessage(latest, conversation.getConversation_id(), currentUserId);
                AppSessionState.getInstance().markInProgress();
            }
        }

    }

    public void deleteMyDownloadFiles(Context context) {
        FileDao fileDao = FileDao.getInstance(context);
        fileDao.clearAll();
    }

    public int getUserIdByLoginName(String loginName) {
        CachePerson person = PersonCache.getInstance().getPersonByLoginName(this.mContext, loginName);
        return person == null ? 0 : person.getPersonID();
    }

    public void addOrDeleteUserContact(final Context context, boolean add, final String loginName, final ToastCallBack resultCallback) {
        ContactOptionManager contactManager = ContactOptionManager.getInstance();
        int userId = this.getUserIdByLoginName(loginName);
        final ToastCallBack callback = new ToastCallBack(context) {
            public void success(Object result) {
                super.success(result);
                int currentUserId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
                // The local personal-contact row is deleted only after a removal.
                if (!add) {
                    ContactOptionManager.getInstance().deletePersonalContact(mContext, currentUserId, MXInternalService.this.getUserIdByLoginName(loginName));
                }
                resultCallback.success(result);
            }

            public void failure(MXError error) {
                super.failure(error);
                resultCallback.failure(error);
            }
        };
        contactManager.syncPersonalContactToServer(add, userId, callback);
    }
}
