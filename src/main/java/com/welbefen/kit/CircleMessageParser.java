/*
 * Turns a server response map with "references", "meta", "items" and "threaded_extended" entries
 * into MessagePO lists for the circle feed and for tasks. The references are read first: users go
 * to the person cache, groups are merged into the cached group map and saved back, and every other
 * reference is indexed in a JSON map under an "id-type" key. Items are then built by buildMessage,
 * which pulls the thread, its topics, any shared message and one level of replies out of that
 * index and the threaded map. The cached group map is loaded once from CacheManager and shared by
 * all methods.
 */
package com.welbefen.kit;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.FeedPO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadPO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CircleMessageParser {
        /**
         * Group cache keyed by the group id as a string; filled by init and used both to refresh
         * groups and to attach a group to each message.
         */
        private HashMap<String, GroupPO> cachedGroups = null;

    public CircleMessageParser() {
        init();
    }

    /**
     * Loads the map only while it is null, so later calls reuse the same map.
     */
    private void init() {
        if (this.cachedGroups == null) {
            this.cachedGroups = CacheManager.getInstance().getGroups();
        }
    }

    /**
     * Returns an empty list when ret is null; isInitList enables the deleted-thread placeholders
     * added at the end.
     */
    public ArrayList<MessagePO> parseMessages(Context context, HashMap<String, Object> ret, boolean isInitList) {
        ArrayList<MessagePO> result = new ArrayList();
        if (ret == null)
            return result;
        // Each reference is sorted by its "type" field into one of three paths.
        JSONArray references = (JSONArray) ret.get("references");
        JSONObject refersMap = new JSONObject();
        HashMap<String, GroupPO> groupList = new HashMap();
        if (references != null) {
            Iterator it = references.iterator();
            while (it.hasNext()) {
                JSONObject obj = (JSONObject) it.next();
                String type = obj.getString("type");
                if ("user".equals(type)) {
                    CachePerson cachePerson = new CachePerson().parseJson(obj);
                    PersonCacheManager.getInstance(context).savePerson(cachePerson);
                } else if ("group".equals(type)) {
                    // A group already in the cache is updated in place with its new name and
                    // avatar, so the cached map itself sees the change; an unknown group is mapped
                    // into a new GroupPO.
                    GroupPO group = this.cachedGroups.get(String.valueOf(obj.getIntValue("id")));
                    if (group != null) {
                        group.setName(obj.getString("name"));
                        group.setAvatar_url(obj.getString("avatar_url"));
                    } else {
                        group = (GroupPO) new GroupPO().mapToBean(obj);
                    }
                    groupList.put(String.valueOf(group.getId()), group);
                } else {
                    // Key is id, dash, type, e.g. id 42 of type "thread" gives "42-thread";
                    // buildMessage and parseTaskMessages look references up by this exact format.
                    StringBuffer keyBuffer = new StringBuffer();
                    keyBuffer.append(obj.getIntValue("id"));
                    keyBuffer.append("-");
                    keyBuffer.append(type);
                    refersMap.put(keyBuffer.toString(), obj);
                }
            }
        }
        // Called even when no group references came in, in which case an empty map is passed.
        CacheManager.getInstance().saveGroups(groupList);
        // Map from thread id (as a string) to the reply items of that thread, used by
        // buildMessage.
        JSONObject threadRefs = (JSONObject) ret.get("threaded_extended");
        String threadIdOrder = null;
        JSONObject meta = (JSONObject) ret.get("meta");
        if (meta != null) {
            // A non-empty thread order is stored per account, and only when a user account is
            // cached.
            threadIdOrder = meta.getString("thread_order");
            if (threadIdOrder != null && !"".equals(threadIdOrder)) {
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                if (userAccount != null) {
                    PreferenceEngine.getInstance(context).setCircleOrder(threadIdOrder, userAccount.getAccount_id());
                }
            }
        }
        // The response is expected to carry an "items" array; it is read without a null check.
        JSONArray arrays = (JSONArray) ret.get("items");
        Iterator it = arrays.iterator();
        while (it.hasNext()) {
            JSONObject json = (JSONObject) it.next();
            MessageItemPO item = (MessageItemPO) new MessageItemPO().mapToBean(json);
            item.updateAttachments(json.get("attachments"));
            // Top-level items are built with replies attached; the replies themselves are built
            // without.
            MessagePO message = buildMessage(item, refersMap, threadRefs, true);
            // Every message gets the same order string, which is null when meta or thread_order is
            // missing.
            message.getThreadVO().setOrderBy(threadIdOrder);
            result.add(message);
        }
        if (meta != null) {
            // The feed inside meta is mapped and saved to the cache on each parse.
            FeedPO feedMessage = (FeedPO) new FeedPO().mapToBean(meta.get("feed"));
            CacheManager.getInstance().saveMessageFeed(feedMessage);
            // Placeholders are added only for an initial list of fewer than 10 messages, e.g. 7
            // items and 3 deleted ids give 10 entries, the last 3 holding only a thread id and the
            // deleted flag.
            if (isInitList && result.size() < 10) {
                JSONArray delArr = meta.getJSONArray("deleted_threads");
                if (delArr != null && !delArr.isEmpty()) {
                    for (int i = 0; i < delArr.size(); i++) {
                        MessagePO delMessage = new MessagePO();
                        MessageItemPO delItem = new MessageItemPO();
                        delItem.setThread_id(delArr.getIntValue(i));
                        delMessage.setMessageItemPO(delItem);
                        delMessage.setDeleted(true);
                        result.add(delMessage);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Recursion is one level deep: reply messages are built with withReplyList false, so their own
     * replies are never collected.
     */
    public MessagePO buildMessage(MessageItemPO item, JSONObject refersMap, JSONObject messageExtended, boolean withReplyList) {
        init();
        MessagePO messagePO = new MessagePO();
        messagePO.setGroupPO(this.cachedGroups.get(String.valueOf(item.getGroup_id())));
        messagePO.setMessageItemPO(item);
        if (messageExtended != null && withReplyList) {
            ArrayList<MessagePO> replyList = new ArrayList();
            // Replies are found under the item's thread id as a string, e.g. thread 42 reads key
            // "42".
            List<MessageItemPO> list = (List) new MessageItemPO().collectionConvert(messageExtended.get(String.valueOf(item.getThread_id())), MessageItemPO.class);
            for (MessageItemPO replyItem : list) {
                // Reply attachments come from the item's own attac field, not from a raw JSON
                // entry as for top-level items.
                replyItem.updateAttachments(replyItem.getAttac());
                replyList.add(buildMessage(replyItem, refersMap, messageExtended, false));
            }
            // The reply list is only set when at least one reply exists.
            if (replyList.size() > 0) {
                messagePO.setReplyList(replyList);
            }
        }
        // The thread reference under "<thread_id>-thread" must be present, since its topics array
        // is read straight from it.
        JSONObject threadObj = refersMap.getJSONObject(item.getThread_id() + "-" + "thread");
        WBThreadPO threadPO = (WBThreadPO) new WBThreadPO().mapToBean(threadObj);
        // Topics hold ids; each is looked up as "<id>-topic" and skipped when mapping yields null.
        JSONArray topics = threadObj.getJSONArray("topics");
        if (topics != null && !topics.isEmpty()) {
            List<TopicAttachmentPO> topicList = new ArrayList();
            for (int i = 0; i < topics.size(); i++) {
                StringBuffer keyBuffer = new StringBuffer();
                keyBuffer.append(topics.getString(i));
                keyBuffer.append("-");
                keyBuffer.append("topic");
                TopicAttachmentPO topicPO = (TopicAttachmentPO) new TopicAttachmentPO().mapToBean(refersMap.getJSONObject(String.valueOf(keyBuffer)));
                if (topicPO != null) {
                    topicList.add(topicPO);
                }
            }
            threadPO.setTopics(topicList);
        }
        messagePO.setThreadVO(threadPO);
        // The shared message is found under "<shared_message_id>-message"; when absent, no shared
        // message is set.
        JSONObject sharedMessageObj = (JSONObject) refersMap.get(item.getShared_message_id() + "-" + "message");
        if (sharedMessageObj != null) {
            messagePO.setSharedMessagePO((MessageItemPO) new MessageItemPO().mapToBean(sharedMessageObj));
            messagePO.getSharedMessagePO().updateAttachments(sharedMessageObj.get("attachments"));
        }
        // The message type is derived from the item's app_type through UiHelper.
        messagePO.setType(UiHelper.parseMessageType(messagePO.getMessageItemPO().getApp_type()));
        return messagePO;
    }

    /**
     * Returns null for a null response, unlike parseMessages, which returns an empty list. Only
     * user and group references are used here, and the items convert straight to task attachments.
     */
    public ArrayList<WBTaskAttachmentPO> parseTaskAttachments(Context context, HashMap<String, Object> ret) {
        if (ret == null)
            return null;
        JSONArray references = (JSONArray) ret.get("references");
        HashMap<String, GroupPO> groupList = new HashMap();
        for (Object reference : references) {
            JSONObject obj = (JSONObject) reference;
            String type = obj.getString("type");
            if ("user".equals(type)) {
                CachePerson cachePerson = new CachePerson().parseJson(obj);
                PersonCacheManager.getInstance(context).savePerson(cachePerson);
            } else if ("group".equals(type)) {
                GroupPO group = this.cachedGroups.get(String.valueOf(obj.getIntValue("id")));
                if (group != null) {
                    group.setName(obj.getString("name"));
                    group.setAvatar_url(obj.getString("avatar_url"));
                } else {
                    group = (GroupPO) new GroupPO().mapToBean(obj);
                }
                groupList.put(String.valueOf(group.getId()), group);
            }
        }
        CacheManager.getInstance().saveGroups(groupList);
        JSONArray arrays = (JSONArray) ret.get("items");
        ArrayList<WBTaskAttachmentPO> taskList = (ArrayList) new WBTaskAttachmentPO().collectionConvert(arrays, WBTaskAttachmentPO.class);
        return taskList;
    }

    /**
     * Returns null for null content, else maps it into an ActivityAttachmentPO.
     */
    public ActivityAttachmentPO parseActivityAttachment(Object content) {
        if (content == null)
            return null;
        return (ActivityAttachmentPO) new ActivityAttachmentPO().mapToBean(content);
    }

    /**
     * Returns null for a null response. Each task item is wrapped in a new message whose item
     * holds only the task and its thread id, with the type fixed to task.
     */
    public ArrayList<MessagePO> parseTaskMessages(Context context, HashMap<String, Object> ret) {
        if (ret == null)
            return null;
        init();
        JSONArray references = (JSONArray) ret.get("references");
        JSONObject refersMap = new JSONObject();
        HashMap<String, GroupPO> groupList = new HashMap();
        for (Object reference : references) {
            JSONObject obj = (JSONObject) reference;
            String type = obj.getString("type");
            if ("user".equals(type)) {
                CachePerson cachePerson = new CachePerson().parseJson(obj);
                PersonCacheManager.getInstance(context).savePerson(cachePerson);
            } else if ("group".equals(type)) {
                GroupPO group = this.cachedGroups.get(String.valueOf(obj.getIntValue("id")));
                if (group != null) {
                    group.setName(obj.getString("name"));
                    group.setAvatar_url(obj.getString("avatar_url"));
                } else {
                    group = (GroupPO) new GroupPO().mapToBean(obj);
                }
                groupList.put(String.valueOf(group.getId()), group);
            } else {
                StringBuffer keyBuffer = new StringBuffer();
                keyBuffer.append(obj.getIntValue("id"));
                keyBuffer.append("-");
                keyBuffer.append(type);
                refersMap.put(keyBuffer.toString(), obj);
            }
        }
        CacheManager.getInstance().saveGroups(groupList);
        JSONArray arrays = (JSONArray) ret.get("items");
        ArrayList<WBTaskAttachmentPO> taskList = (ArrayList) new WBTaskAttachmentPO()
                .collectionConvert(arrays, WBTaskAttachmentPO.class);
        ArrayList<MessagePO> messageList = new ArrayList();
        for (int i = 0; i < taskList.size(); i++) {
            WBTaskAttachmentPO taskPO = taskList.get(i);
            MessagePO message = new MessagePO();
            message.setType(MessageType.MESSAGE_TYPE_TASK);
            message.setMessageItemPO(new MessageItemPO());
            message.getMessageItemPO().setTaskVO(taskPO);
            message.getMessageItemPO().setThread_id(taskPO.getThread_id());
            // The thread comes from the "<thread_id>-thread" reference; when mapping yields a
            // thread, the item id is set to the thread starter's id.
            WBThreadPO threadPO = (WBThreadPO) new WBThreadPO()
                    .mapToBean(refersMap.get(taskPO.getThread_id() + "-" + "thread"));
            message.setThreadVO(threadPO);
            if (message.getThreadVO() != null)
                message.getMessageItemPO().setId(threadPO.getThread_starter_id());
            // The group comes from the cached map by the task's group id and stays null when that
            // id is not cached.
            message.setGroupPO(this.cachedGroups.get(String.valueOf(taskPO.getGroup_id())));
            messageList.add(message);
        }
        return messageList;
    }
}
