/*
 * Keeps the state of the work-circle screen and hands it to the screens and listeners around it.
 * That state is the current group, a pending switch target, the message query mode, the pop-center
 * data and the hosting activities. The four composer launchers pick a host activity and pass it
 * the current group and whether the mode is my-attention. Group data is read from CacheManager's
 * user account and group cache and turned into MXCircleGroup values with a post-permission flag.
 * The feature checks read client settings for the current account and return false when the
 * account, identity or settings are missing.
 */
package com.welbefen.kit.ui.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.api.bean.CirclePopCenter;
import com.welbefen.kit.api.bean.MXCircleGroup;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.circle.NewMessageActionActivity;
import com.welbefen.kit.internal.circle.NewMessagePollActivity;
import com.welbefen.kit.internal.circle.NewMessageTaskActivity;
import com.welbefen.kit.internal.circle.NewMessageTextActivity;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CircleManager {

    /**
     * Id of the synthetic group that stands for all groups. The field is public static and not
     * final, so changing it changes both the id createTypeAllGroup assigns and the value
     * isAllGroupSelected compares against.
     */
    public static int ALL_GROUP_ID = -1;
    /**
     * When set, this activity hosts every composer and share screen, ahead of the circle activity
     * and the caller's own activity.
     */
    private Activity customActivity;
    private MXCircleActivity mCircleActivity;
    private HomeScreenBackListener backListener;
    /**
     * Target group for a pending switch. switchToGroup sets it, and package code reads it through
     * getSwitchGroup.
     */
    private GroupPO switchGroup;
    private OnGroupChangeListener onGroupChangeListener;
    private GroupPO currentGroup;
    private Context applicationContext;
    /**
     * Starts in my-attention mode, so composers launched before any mode change send
     * is_need_send_contact as true.
     */
    private MessageQueryType currentMessageQueryType = MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION;
    private CirclePopCenter circlePopCenter;
    private ClientSettings clientSettings;
    /**
     * Holds the most recent all-groups placeholder; each createTypeAllGroup call replaces it with
     * a fresh object.
     */
    private GroupPO typeAllGroup;
    private OnCirclePopCenterUpdateListener onCirclePopCenterUpdateListener;
    private ReplyMessageDeleteListener replyMessageDeleteListener;
    private MXUIEngine.NetworkSwitchListener networkSwitchListener;

    void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener networkSwitchListener) {
        this.networkSwitchListener = networkSwitchListener;
    }

    public ReplyMessageDeleteListener getReplyMessageDeleteListener() {
        return this.replyMessageDeleteListener;
    }

    public void setReplyMessageDeleteListener(ReplyMessageDeleteListener replyMessageDeleteListener) {
        this.replyMessageDeleteListener = replyMessageDeleteListener;
    }

    public HomeScreenBackListener getBackListener() {
        return this.backListener;
    }

    public void setBackListener(HomeScreenBackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * Clears the pending group first, so an id the current identity does not know leaves
     * switchGroup null rather than keeping the previous target. Unlike getJoinedGroup, this does
     * not check the account or identity for null.
     */
    public void switchToGroup(int groupId) {
        this.switchGroup = null;
        GroupPO group = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getCurrentGroup(groupId);
        if (group != null) {
            setSwitchGroup(group);
        }
    }

    public View getHeaderView() {
        return this.headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Only stored and returned by the accessors above; nothing else in this class reads it.
     */
    private View headerView;

    /**
     * The application context is captured only for a non-null activity, so passing null drops the
     * circle activity but keeps the old context for naming the all-groups placeholder.
     */
    void setCircleActivity(MXCircleActivity circleActivity) {
        if (circleActivity != null) {
            this.applicationContext = circleActivity.getApplicationContext();
        }
        this.mCircleActivity = circleActivity;
    }

    /**
     * Returns the circle activity, not the custom one, and is null after clearCircleActivity.
     */
    public Activity getActivity() {
        return this.mCircleActivity;
    }

    /**
     * Leaves applicationContext in place, so createTypeAllGroup can still name the placeholder
     * after the screen goes away.
     */
    void clearCircleActivity() {
        this.mCircleActivity = null;
    }

    public void setOnGroupChangeListener(OnGroupChangeListener onGroupChangeListener) {
        this.onGroupChangeListener = onGroupChangeListener;
    }

    public void setOnCirclePopCenterUpdateListener(OnCirclePopCenterUpdateListener onCirclePopCenterUpdateListener) {
        this.onCirclePopCenterUpdateListener = onCirclePopCenterUpdateListener;
    }

    public void startSendText(Activity activity, String itemName) {
        // Prefer the custom activity, then the circle activity, then the caller's activity
        Activity target;
        if (this.customActivity == null) {
            if (this.mCircleActivity != null) {
                target = this.mCircleActivity;
            } else {
                target = activity;
            }
        } else {
            target = this.customActivity;
        }
        // selected_group_id comes from getCurrentGroup, so with no group chosen yet the
        // placeholder is created and -1 is sent. Request code 0 returns the result to the chosen
        // target's onActivityResult.
        Intent intent = new Intent(target, NewMessageTextActivity.class);
        intent.putExtra("is_need_send_contact", isMyAttentionQuery());
        intent.putExtra("selected_group_id", getCurrentGroup().getId());
        intent.putExtra("SELECTED_ITEM_NAME", itemName);
        target.startActivityForResult(intent, 0);
    }

    /**
     * Uses the same host order as startSendText and sends the same extras, but opens the task
     * composer.
     */
    public void createTask(Activity activity, String itemName) {
        Activity target;
        if (this.customActivity == null) {
            if (this.mCircleActivity != null) {
                target = this.mCircleActivity;
            } else {
                target = activity;
            }
        } else {
            target = this.customActivity;
        }
        Intent intent = new Intent(target, NewMessageTaskActivity.class);
        intent.putExtra("is_need_send_contact", isMyAttentionQuery());
        intent.putExtra("selected_group_id", getCurrentGroup().getId());
        intent.putExtra("SELECTED_ITEM_NAME", itemName);
        target.startActivityForResult(intent, 0);
    }

    /**
     * Uses the same host order and extras as startSendText, opening the action composer.
     */
    public void setupActivity(Activity activity, String itemName) {
        Activity target;
        if (this.customActivity == null) {
            if (this.mCircleActivity != null) {
                target = this.mCircleActivity;
            } else {
                target = activity;
            }
        } else {
            target = this.customActivity;
        }
        Intent intent = new Intent(target, NewMessageActionActivity.class);
        intent.putExtra("is_need_send_contact", isMyAttentionQuery());
        intent.putExtra("selected_group_id", getCurrentGroup().getId());
        intent.putExtra("SELECTED_ITEM_NAME", itemName);
        target.startActivityForResult(intent, 0);
    }

    /**
     * Uses the same host order and extras as startSendText, opening the poll composer.
     */
    public void poll(Activity activity, String itemName) {
        Activity target;
        if (this.customActivity == null) {
            if (this.mCircleActivity != null) {
                target = this.mCircleActivity;
            } else {
                target = activity;
            }
        } else {
            target = this.customActivity;
        }
        Intent intent = new Intent(target, NewMessagePollActivity.class);
        intent.putExtra("is_need_send_contact", isMyAttentionQuery());
        intent.putExtra("selected_group_id", getCurrentGroup().getId());
        intent.putExtra("SELECTED_ITEM_NAME", itemName);
        target.startActivityForResult(intent, 0);
    }

    /**
     * Forwards to the listener given through setNetworkSwitchListener and does nothing if none was
     * set.
     */
    public void switchNetwork(int networkId) {
        if (this.networkSwitchListener != null) {
            this.networkSwitchListener.switchNetwork(networkId);
        }
    }

    /**
     * Unlike the composers above, this always asks for contacts and sends no selected_group_id.
     * The label is read from the passed activity, not the target, so that activity must be
     * non-null even when a custom activity is set.
     */
    public void shareToCircle(Activity activity) {
        Activity target;
        if (this.customActivity == null) {
            if (this.mCircleActivity != null) {
                target = this.mCircleActivity;
            } else {
                target = activity;
            }
        } else {
            target = this.customActivity;
        }
        Intent intent = new Intent(target, NewMessageTextActivity.class);
        intent.putExtra("is_need_send_contact", true);
        intent.putExtra("SELECTED_ITEM_NAME", activity.getString(R.string.mx_top_right_circle_message));
        target.startActivityForResult(intent, 0);
    }

    public CirclePopCenter getCirclePopCenter() {
        return this.circlePopCenter;
    }

    public void setCustomActivity(Activity activity) {
        this.customActivity = activity;
    }

    public Activity getCustomActivity() {
        return this.customActivity;
    }

    /**
     * Records vo as the current group even when no listener is registered, then publishes a
     * converted copy. A group allows posting when it has no post limit, or when the current
     * identity id as a decimal string is in its can-post list. For example, id 42 becomes "42": a
     * list of "42" and "7" gives true, and a list of only "7" gives false.
     */
    void notifyGroupChange(GroupPO vo) {
        this.currentGroup = vo;
        MXCircleGroup group = new MXCircleGroup();
        if (vo.isLimit_post()) {
            String userId = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
            if (vo.getCan_post_user_ids().contains(userId)) {
                group.setIsUnLimitPost(true);
            } else {
                group.setIsUnLimitPost(false);
            }
        } else {
            group.setIsUnLimitPost(true);
        }
        group.setName(vo.getName());
        group.setGroupId(vo.getId());
        group.setType(vo.getGroup_type());
        if (this.onGroupChangeListener != null) {
            this.onGroupChangeListener.onGroupChange(group);
        }
    }

    GroupPO getSwitchGroup() {
        return this.switchGroup;
    }

    void setSwitchGroup(GroupPO switchGroup) {
        this.switchGroup = switchGroup;
    }

    /**
     * Builds a new group with id ALL_GROUP_ID on every call. The name comes from a string resource
     * only when an application context is known; otherwise it keeps GroupPO's default.
     */
    GroupPO createTypeAllGroup() {
        this.typeAllGroup = new GroupPO();
        this.typeAllGroup.setId(ALL_GROUP_ID);
        if (this.applicationContext != null) {
            this.typeAllGroup.setName(this.applicationContext.getString(R.string.mx_work_circle_group_all));
        }
        return this.typeAllGroup;
    }

    /**
     * Lazily falls back to the all-groups placeholder, so callers such as the composers always get
     * a group.
     */
    GroupPO getCurrentGroup() {
        if (this.currentGroup == null) {
            this.currentGroup = createTypeAllGroup();
        }
        return this.currentGroup;
    }

    /**
     * Reads the field directly without creating the placeholder. A group must already be set
     * through getCurrentGroup, notifyGroupChange or setCurrentMessageQueryType.
     */
    boolean isAllGroupSelected() {
        return this.currentGroup.getId() == ALL_GROUP_ID;
    }

    void setCirclePopCenter(CirclePopCenter circlePopCenter) {
        this.circlePopCenter = circlePopCenter;
    }

    /**
     * Unlike setCirclePopCenter, this also tells the registered update listener.
     */
    void updateCirclePopCenter(CirclePopCenter circlePopCenter) {
        setCirclePopCenter(circlePopCenter);
        if (this.onCirclePopCenterUpdateListener != null) {
            this.onCirclePopCenterUpdateListener.onChange(circlePopCenter);
        }
    }

    MessageQueryType getCurrentMessageQueryType() {
        return this.currentMessageQueryType;
    }

    /**
     * Entering my-attention mode resets the current group to a fresh placeholder without calling
     * notifyGroupChange, so the group-change listener is not told. Other modes keep the current
     * group.
     */
    void setCurrentMessageQueryType(MessageQueryType currentMessageQueryType) {
        this.currentMessageQueryType = currentMessageQueryType;
        if (currentMessageQueryType == MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION) {
            this.currentGroup = createTypeAllGroup();
        }
    }

    boolean isMyAttentionQuery() {
        return this.currentMessageQueryType == MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION;
    }

    /**
     * Matches by thread id of the message item, scanning the list in order. A message without an
     * item never matches, and list entries without an item are skipped. For example, a msg with
     * thread 9 matches an entry with thread 9 whatever else differs.
     */
    public boolean containsMessage(ArrayList<MessagePO> messages, MessagePO msg) {
        if (msg.getMessageItemPO() == null) {
            return false;
        }
        Iterator<MessagePO> it = messages.iterator();
        while (it.hasNext()) {
            MessagePO m = it.next();
            if (m.getMessageItemPO() != null && m.getMessageItemPO().getThread_id() == msg.getMessageItemPO().getThread_id()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry whose item has this thread id, or null when none does or the list is
     * empty.
     */
    public MessagePO getMessageByThreadId(ArrayList<MessagePO> messages, int threadId) {
        Iterator<MessagePO> it = messages.iterator();
        while (it.hasNext()) {
            MessagePO m = it.next();
            if (m.getMessageItemPO() != null && m.getMessageItemPO().getThread_id() == threadId) {
                return m;
            }
        }
        return null;
    }

    /**
     * Resolves each joined group id string through the cached group map and skips ids that are not
     * cached. Results are keyed by numeric group id, so repeated ids end up as one entry. With no
     * account or identity, the map is empty. The post rule matches notifyGroupChange, and the main
     * flag is also copied.
     */
    public Map<Integer, MXCircleGroup> getJoinedGroup() {
        MXCircleGroup target_group;
        Map<Integer, MXCircleGroup> map = new HashMap<>();
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null && account.getCurrentIdentity() != null) {
            List<String> joinGroups = account.getCurrentIdentity().getJoined_groups();
            Iterator<String> iterator = joinGroups.iterator();
            HashMap<String, GroupPO> existGroups = CacheManager.getInstance().getGroups();
            while (iterator.hasNext()) {
                GroupPO group = existGroups.get(iterator.next());
                if (group != null) {
                    target_group = new MXCircleGroup();
                    if (group.isLimit_post()) {
                        String userId = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
                        if (group.getCan_post_user_ids().contains(userId)) {
                            target_group.setIsUnLimitPost(true);
                        } else {
                            target_group.setIsUnLimitPost(false);
                        }
                    } else {
                        target_group.setIsUnLimitPost(true);
                    }
                    target_group.setGroupId(group.getId());
                    target_group.setName(group.getName());
                    target_group.setMain(group.isMain());
                    target_group.setType(group.getGroup_type());
                    map.put(Integer.valueOf(group.getId()), target_group);
                }
            }
        }
        return map;
    }

    /**
     * Sends a shared text message through CircleMessageService, with the content and link going to
     * the given circle id. The ToastCallBack is built from the context's warning-title and
     * in-progress strings. callback must be non-null because both outcomes call it.
     */
    public void shareToCircle(Context context, int circleId, ShareLink shareLink, String content, final MXApiCallback callback) {
        CircleMessageService request = new CircleMessageService();
        request.createSharedTextMessage(circleId, null, shareLink, content, null, null, new ToastCallBack(context, false, context.getResources().getString(R.string.mx_warning_dialog_title), context.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object result) {
                // Broadcasts the home refresh action before reporting success, so listening
                // screens can reload the new message.
                mContext.sendBroadcast(new Intent("com.welbefen.refreshhome"));
                callback.onSuccess();
            }

            @Override
            public void failure(MXError error) {
                // Lets ToastCallBack handle the error first, then hands it to the caller.
                super.failure(error);
                callback.onFail(error);
            }
        });
    }

    /**
     * Like every settings check below, this returns false when the account, its current identity
     * or its cached client settings are missing. Otherwise it returns the create-group flag.
     */
    public boolean isCreateGroupActionEnabled() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        boolean result = false;
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings setting = CacheManager.getInstance().getClientSettings(account.getAccount_id());
        if (setting == null) {
            return false;
        }
        if (setting.isCreate_group_action()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the allow-create-topic setting under the same false-when-missing rule.
     */
    public boolean isAllowCreateTopicEnabled() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        boolean result = false;
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings setting = CacheManager.getInstance().getClientSettings(account.getAccount_id());
        if (setting == null) {
            return false;
        }
        if (setting.isAllow_create_topic()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the setting that lets others add topics, false when account, identity or settings
     * are missing.
     */
    public boolean isAllowOthersAddTopicEnabled() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        boolean result = false;
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings setting = CacheManager.getInstance().getClientSettings(account.getAccount_id());
        if (setting == null) {
            return false;
        }
        if (setting.isAllow_others_add_topic()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the show-share-button setting under the same guard.
     */
    public boolean isShowShareIcon() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        boolean result = false;
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings setting = CacheManager.getInstance().getClientSettings(account.getAccount_id());
        if (setting == null) {
            return false;
        }
        if (setting.isShow_button_share()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the show-topic-button setting under the same guard.
     */
    public boolean isShowTopicIcon() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        boolean result = false;
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings setting = CacheManager.getInstance().getClientSettings(account.getAccount_id());
        if (setting == null) {
            return false;
        }
        if (setting.isShow_button_topic()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the show-report-button setting under the same guard.
     */
    public boolean isShowReportIcon() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        boolean result = false;
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings setting = CacheManager.getInstance().getClientSettings(account.getAccount_id());
        if (setting == null) {
            return false;
        }
        if (setting.isShow_button_report()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the display-after-reported setting, false when account, identity or settings are
     * missing.
     */
    public boolean isDisplayReported() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        boolean result = false;
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings setting = CacheManager.getInstance().getClientSettings(account.getAccount_id());
        if (setting == null) {
            return false;
        }
        if (setting.isDisplay_after_reported()) {
            result = true;
        }
        return result;
    }

    /**
     * Reads the private-group at-all setting, under the same guard.
     */
    public boolean isShowGroupAllowAtAll() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        boolean result = false;
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings setting = CacheManager.getInstance().getClientSettings(account.getAccount_id());
        if (setting == null) {
            return false;
        }
        if (setting.isPrivate_group_allow_at_all()) {
            result = true;
        }
        return result;
    }

    /**
     * Handler for back on the home screen; it is stored here and read through getBackListener, and
     * returns a boolean to its caller.
     */
    public interface HomeScreenBackListener {
        boolean onBack(Context context);
    }

    /**
     * Receives the new pop-center value each time updateCirclePopCenter runs.
     */
    public interface OnCirclePopCenterUpdateListener {
        void onChange(CirclePopCenter circlePopCenter);
    }

    /**
     * Receives the converted group from notifyGroupChange.
     */
    public interface OnGroupChangeListener {
        void onGroupChange(MXCircleGroup group);
    }

    /**
     * Callback with no arguments; it is stored here and read through
     * getReplyMessageDeleteListener.
     */
    public interface ReplyMessageDeleteListener {
        void onDelete();
    }
}
