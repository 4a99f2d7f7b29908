/*
 * Parses circle search responses in the same way as the feed parser: references are sorted into
 * the person cache, the cached group map and an "id-type" keyed JSON index, and meta may store a
 * per-account thread order. Search items are converted straight into CircleSearchResult objects;
 * buildMessage, which assembles a MessagePO from that index with one level of replies, is a
 * separate entry point. Two more methods turn task responses into task attachments or task
 * messages. The group map is loaded once from CacheManager and shared by all methods.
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
import com.welbefen.kit.internal.common.bean.circle.CircleSearchResult;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadPO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CircleSearchParser {
	/**
	 * Group cache keyed by the group id as a string; filled lazily by init.
	 */
	private HashMap<String, GroupPO> cachedGroups = null;

	public CircleSearchParser() {
		super();
		init();
	}

	/**
	 * Maps app_type to a message type, e.g. "poll" gives the poll type; any other value, null
	 * included, gives the third-party type.
	 */
	private MessageType getMessageType(MessagePO message) {
		String app_type = message.getMessageItemPO().getApp_type();
		if ("update".equals(app_type)) {
			return MessageType.MESSAGE_TYPE_TEXT;
		} else if ("mini_task".equals(app_type)) {
			return MessageType.MESSAGE_TYPE_TASK;
		} else if ("event".equals(app_type)) {
			return MessageType.MESSAGE_TYPE_ACTIVITY;
		} else if ("poll".equals(app_type)) {
			return MessageType.MESSAGE_TYPE_POLL;
		} else if ("announcement".equals(app_type)) {
			return MessageType.MESSAGE_TYPE_ANNOUCEMENT;
		} else {
			return MessageType.MESSAGE_TYPE_THIRDPART;
		}
	}

	/**
	 * Loads the groups only while the field is null.
	 */
	private void init() {
		if (cachedGroups == null) {
			cachedGroups = CacheManager.getInstance().getGroups();
		}
	}

	/**
	 * Returns an empty list for a null response or a missing "items" array.
	 */
	public ArrayList<CircleSearchResult> parseSearchResults(Context context,
			HashMap<String, Object> ret) {
		// 解析数据
		ArrayList<CircleSearchResult> result = new ArrayList<CircleSearchResult>();
		if (ret == null) {
			return result;
		}
		JSONArray references = (JSONArray) ret.get("references");
		JSONObject refersMap = new JSONObject();
		HashMap<String, GroupPO> groupList = new HashMap<String, GroupPO>();
		if (references != null) {
			Iterator it = references.iterator();
			while (it.hasNext()) {
				JSONObject obj = (JSONObject) it.next();
				String type = obj.getString("type");
				if ("user".equals(type)) {
					CachePerson cachePerson = new CachePerson()
							.parseJson(obj);
					PersonCacheManager.getInstance(context).savePerson(
							cachePerson);
				} else if ("group".equals(type)) {
					// A known group is renamed and given its new avatar in place; an unknown one
					// is mapped fresh, and both are saved below.
					GroupPO group = cachedGroups.get(String.valueOf(obj
							.getIntValue("id")));
					if (group != null) {
						group.setName(obj.getString("name"));
						group.setAvatar_url(obj.getString("avatar_url"));
					} else {
						group = (GroupPO) new GroupPO().mapToBean(obj);
					}
					groupList.put(String.valueOf(group.getId()), group);
				} else {
					// Builds keys such as "42-thread" from the id and type.
					StringBuffer keyBuffer = new StringBuffer();
					keyBuffer.append(obj.getIntValue("id"));
					keyBuffer.append("-");
					keyBuffer.append(type);
					refersMap.put(keyBuffer.toString(), obj);
				}
			}
		}
		// 更新group缓存
		CacheManager.getInstance().saveGroups(groupList);
		// A non-empty thread_order is saved per account when a user account is cached.
		String threadIdOrder = null;
		JSONObject meta = (JSONObject) ret.get("meta");
		if (meta != null) {
			threadIdOrder = meta.getString("thread_order");
			if (threadIdOrder != null && !"".equals(threadIdOrder)) {
				UserAccount userAccount = CacheManager.getInstance()
						.getUserAccount();
				if (userAccount != null) {
					PreferenceEngine.getInstance(context).setCircleOrder(
							threadIdOrder, userAccount.getAccount_id());
				}
			}

		}

		JSONArray arrays = (JSONArray) ret.get("items");
		if (arrays != null) {
			// The converted list is cast to ArrayList, so collectionConvert must return one.
			List<CircleSearchResult> list = (List) new CircleSearchResult()
					.collectionConvert(arrays, CircleSearchResult.class);
			result = (ArrayList<CircleSearchResult>) list;
		}
		return result;
	}

	/**
	 * Replies are built with withReplyList false, so only one level of replies is collected.
	 */
	public MessagePO buildMessage(MessageItemPO item, JSONObject refersMap,
			JSONObject messageExtended, boolean withReplyList) {
		// 解析数据
		init();
		MessagePO messagePO = new MessagePO();

		messagePO.setGroupPO(cachedGroups.get(String.valueOf(item
				.getGroup_id())));
		messagePO.setMessageItemPO(item);

		if (messageExtended != null && withReplyList) {
			ArrayList<MessagePO> replyList = new ArrayList<MessagePO>();
			// Replies are read from messageExtended under the thread id as a string.
			List<MessageItemPO> list = (List) new MessageItemPO().collectionConvert(
					messageExtended.get(String.valueOf(item.getThread_id())),
					MessageItemPO.class);
			for (MessageItemPO replyItem : list) {
				replyItem.updateAttachments(replyItem.getAttac());
				replyList.add(buildMessage(replyItem, refersMap,
						messageExtended, false));
			}
			if (replyList.size() > 0) {
				messagePO.setReplyList(replyList);
			}
		}

		// The "<thread_id>-thread" reference must exist, since its topics are read from it
		// directly.
		JSONObject threadObj = refersMap.getJSONObject(item.getThread_id()
				+ "-" + "thread");
		WBThreadPO threadPO = (WBThreadPO) new WBThreadPO()
				.mapToBean(threadObj);
		JSONArray topics = threadObj.getJSONArray("topics");
		if (topics != null && !topics.isEmpty()) {
			List<TopicAttachmentPO> topicList = new ArrayList<TopicAttachmentPO>();
			// Each topic id is looked up as "<id>-topic"; entries that map to null are left out.
			for (int i = 0; i < topics.size(); i++) {
				StringBuffer keyBuffer = new StringBuffer();
				keyBuffer.append(topics.getString(i));
				keyBuffer.append("-");
				keyBuffer.append("topic");
				TopicAttachmentPO topicPO = (TopicAttachmentPO) new TopicAttachmentPO()
						.mapToBean(refersMap
								.getJSONObject(String.valueOf(keyBuffer)));
				if (topicPO != null) {
					topicList.add(topicPO);
				}
			}
			threadPO.setTopics(topicList);
		}
		messagePO.setThreadVO(threadPO);

		// A shared message is attached only when "<shared_message_id>-message" is present.
		JSONObject sharedMessageObj = (JSONObject) refersMap.get(item
				.getShared_message_id() + "-" + "message");
		if (sharedMessageObj != null) {
			MessageItemPO messageItemPO = (MessageItemPO) new MessageItemPO()
					.mapToBean(sharedMessageObj);
			messagePO.setSharedMessagePO(messageItemPO);
			messagePO.getSharedMessagePO().updateAttachments(
					sharedMessageObj.get("attachments"));
		}
		// Uses this class's own app_type mapping, not a shared helper.
		messagePO.setType(getMessageType(messagePO));
		return messagePO;
	}

	/**
	 * Returns null for a null response; only user and group references are read, and items convert
	 * straight to task attachments.
	 */
	public ArrayList<WBTaskAttachmentPO> parseTaskAttachments(Context context,
			HashMap<String, Object> ret) {
		if (ret == null) {
			return null;
		}
		JSONArray references = (JSONArray) ret.get("references");
		HashMap<String, GroupPO> groupList = new HashMap<String, GroupPO>();
		for (Object reference : references) {
			JSONObject obj = (JSONObject) reference;
			String type = obj.getString("type");
			if ("user".equals(type)) {
				CachePerson cachePerson = new CachePerson().parseJson(obj);
				// 保存到缓存
				PersonCacheManager.getInstance(context).savePerson(cachePerson);
			} else if ("group".equals(type)) {
				GroupPO group = cachedGroups.get(String.valueOf(obj
						.getIntValue("id")));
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
		ArrayList<WBTaskAttachmentPO> taskList = (ArrayList) new WBTaskAttachmentPO()
				.collectionConvert(arrays, WBTaskAttachmentPO.class);
		return taskList;
	}

	/**
	 * Returns null for null content.
	 */
	public ActivityAttachmentPO parseActivityAttachment(Object content) {
		if (content == null)
			return null;
		return (ActivityAttachmentPO) new ActivityAttachmentPO()
				.mapToBean(content);
	}

	/**
	 * Returns null for a null response. Other references go into an "id-type" index so each task
	 * can find its thread.
	 */
	public ArrayList<MessagePO> parseTaskMessages(Context context,
			HashMap<String, Object> ret) {
		// 解析数据

		if (ret == null) {
			return null;
		}
		init();
		JSONArray references = (JSONArray) ret.get("references");
		JSONObject refersMap = new JSONObject();
		HashMap<String, GroupPO> groupList = new HashMap<String, GroupPO>();
		for (Object reference : references) {
			JSONObject obj = (JSONObject) reference;
			String type = obj.getString("type");
			if ("user".equals(type)) {
				CachePerson cachePerson = new CachePerson().parseJson(obj);
				PersonCacheManager.getInstance(context).savePerson(cachePerson);
			} else if ("group".equals(type)) {
				GroupPO group = cachedGroups.get(String.valueOf(obj
						.getIntValue("id")));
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
		// 更新group缓存
		CacheManager.getInstance().saveGroups(groupList);

		JSONArray arrays = (JSONArray) ret.get("items");

		ArrayList<WBTaskAttachmentPO> taskList = (ArrayList) new WBTaskAttachmentPO()
				.collectionConvert(arrays, WBTaskAttachmentPO.class);
		ArrayList<MessagePO> messageList = new ArrayList<MessagePO>();
		// Each task becomes a task-type message whose item carries only the task and its thread
		// id.
		for (int i = 0; i < taskList.size(); i++) {
			WBTaskAttachmentPO taskPO = taskList.get(i);
			MessagePO message = new MessagePO();
			message.setType(MessageType.MESSAGE_TYPE_TASK);
			message.setMessageItemPO(new MessageItemPO());
			message.getMessageItemPO().setTaskVO(taskPO);
			message.getMessageItemPO().setThread_id(taskPO.getThread_id());
			WBThreadPO threadPO = (WBThreadPO) new WBThreadPO()
					.mapToBean(refersMap.get(taskPO.getThread_id() + "-"
							+ "thread"));
			message.setThreadVO(threadPO);
			// The item id is set to the thread starter's id only when a thread was found.
			if (message.getThreadVO() != null) {
				message.getMessageItemPO().setId(threadPO.getThread_starter_id());
			}
			// The group stays null when the task's group id is not cached.
			message.setGroupPO(cachedGroups.get(String.valueOf(taskPO
					.getGroup_id())));
			messageList.add(message);
		}
		return messageList;

	}
}
