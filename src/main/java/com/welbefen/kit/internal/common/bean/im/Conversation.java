/*
 * Models one chat conversation as a serializable, cloneable bean whose fields mirror the
 * conversation record, with several flags kept as strings and parsed on read. Member IDs and VIP
 * IDs are held as comma-separated strings. Helper methods split these strings into arrays or
 * lists, build them from arrays, and resolve member IDs to display names through PersonCache.
 * convertGraphInfo must be called after graph_json is set for getGraphInfo to reflect it. Equality
 * depends only on conversation_id and current_user_id.
 */
package com.welbefen.kit.internal.common.bean.im;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Conversation implements Serializable, Cloneable {

	private static final long serialVersionUID = 7278457612720439408L;

	/**
	 * The CONVERSATION_STATE_ values are candidates for the state field, which starts at 0 and is
	 * only stored and returned here.
	 */
	public final static int CONVERSATION_STATE_CHAT = 1;

	public final static int CONVERSATION_STATE_CONTACT = 2;

	public final static int CONVERSATION_STATE_CHAT_AND_CONTACT = 3;

	public static final String CONVERSATION_TYPE_NORMAL = "conversation";

	public static final String CONVERSATION_TYPE_CATALOG = "catalog_conversation";

	public static final String CONVERSATION_TYPE_CUSTOM = "custom_conversation";

	/**
	 * -999 marks an ID not yet assigned. ocu_id uses the same marker, which isOCUConversation
	 * reads as false because it is not positive.
	 */
	private int id = -999;

	/**
	 * 会话ID
	 */
	private int conversation_id = -999;

	/**
	 * 会话名
	 */
	private String conversation_name;


	/**
	 * 会话公告
	 */
	private String mStrConversationAnnounce;
	/**
	 * 公告更新时间
	 */
	private String mStrConversationUpdatedAt;
	/**
	 * 公告ID
	 */
	private int mConversationAnnounceId;

	private String name;

	/**
	 * 会话创建者ID
	 */
	private int creator_id;

	/**
	 * 当前人在本会话中的user_id
	 */
	private int current_user_id;

	/**
	 * 对话人(会话成员ID,以逗号分隔)
	 */
	private String interlocutor_user_ids;

	/**
	 * 最新消息ID
	 */
	private int last_msg_id;

	/**
	 * 此最新消息ID所对应的接口方的行ID
	 */
	private int last_msg_row_id;

	/**
	 * 此消息是否为客户端内部产生，比如自动产生的创建会话消息
	 */
	private String last_msg_system;

	/**
	 * 最新消息发送者ID
	 */
	private int last_msg_sender_id;

	/**
	 * 最新消息类型
	 */
	private String last_msg_type;

	/**
	 * 最后一条消息文本(界面展现用，摘要信息)
	 */
	private String last_msg_text;

	/**
	 * 最新信息附件ID
	 */
	private int last_msg_att_id;

	/**
	 * 最后一条消息附件路径(语音消息等)
	 */
	private String last_msg_att_catalog;

	/**
	 * 最后一条消息附件标题(语音消息等)
	 */
	private String last_msg_att_title;

	/**
	 * 更新时间
	 */
	private String update_at;

	/**
	 * 会话消息数量
	 */
	private int msg_count;

	/**
	 * 未读消息数量
	 */
	private int unread_messages_count;


	/**
	 * Kept as text: isMultiUser is true only for "true" in any letter case, so null or any other
	 * text counts as a single-user conversation.
	 */
	private String multi_user;

	/**
	 * 类型
	 */
	private String type;

	private String web_url;

	private String api_url;

	/**
	 * 最新的一条消息对应的文章标题
	 */
	private String last_msg_article_title;

	private int feed_id;

	/**
	 * 是否需要删除
	 */
	private boolean needDelete;

	/**
	 * 会话置顶时间，非空即为置顶
	 */
	private String top_at;

	private int ocu_id = -999;

	private int display_order;

	private String avatar_url;

	/**
	 * 会话是否是草稿
	 */
	private String draft = "false";

	private String graph_id;

	private String graph_json;

	private ConversationGraph graphInfo;


	private int last_msg_state = 0;

	/**
	 * The draft and notify flags are strings too. Draft starts as "false" and notify as "true", so
	 * isDraft gives false and isNotify gives true until they are set otherwise.
	 */
	private String notify = "true";

	private int state;

	/**
	 * Cache of the last split of interlocutor_user_ids; getUser_ids overwrites it on each call.
	 */
	private String[] user_ids;

	private String draftText;

	private String category_id;

	private String interlocutor_user_name;

	private boolean searchResult;

	private String searchHitName;

	/**
	 * Defaults to "asc"; this class reads it only through the getter.
	 */
	private String message_order = "asc";

	private String invite_confirm;

	private String custom_key;

	private String vip_ids;

	private boolean isSomeoneAtMe = false;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getConversation_id() {
		return conversation_id;
	}

	public void setConversation_id(int conversation_id) {
		this.conversation_id = conversation_id;
	}

	public String getConversation_name() {
		return conversation_name;
	}

	public void setConversation_name(String conversation_name) {
		this.conversation_name = conversation_name;
	}

	public String getmStrConversationAnnounce() {
		return mStrConversationAnnounce;
	}

	public void setmStrConversationAnnounce(String mStrConversationAnnounce) {
		this.mStrConversationAnnounce = mStrConversationAnnounce;
	}

	public String getmStrConversationUpdatedAt() {
		return mStrConversationUpdatedAt;
	}

	public void setmStrConversationUpdatedAt(String mStrConversationUpdatedAt) {
		this.mStrConversationUpdatedAt = mStrConversationUpdatedAt;
	}

	public int getmConversationAnnounceId() {
		return mConversationAnnounceId;
	}

	public void setmConversationAnnounceId(int mConversationAnnounceId) {
		this.mConversationAnnounceId = mConversationAnnounceId;
	}

	public int getCreator_id() {
		return creator_id;
	}

	public void setCreator_id(int creator_id) {
		this.creator_id = creator_id;
	}

	public int getCurrent_user_id() {
		return current_user_id;
	}

	public void setCurrent_user_id(int current_user_id) {
		this.current_user_id = current_user_id;
	}

	public String getInterlocutor_user_ids() {
		return interlocutor_user_ids;
	}

	public void setInterlocutor_user_ids(String interlocutor_user_ids) {
		this.interlocutor_user_ids = interlocutor_user_ids;
	}

	public int getLast_msg_id() {
		return last_msg_id;
	}

	public void setLast_msg_id(int last_msg_id) {
		this.last_msg_id = last_msg_id;
	}

	public int getLast_msg_row_id() {
		return last_msg_row_id;
	}

	public void setLast_msg_row_id(int last_msg_row_id) {
		this.last_msg_row_id = last_msg_row_id;
	}

	public String getLast_msg_system() {
		return last_msg_system;
	}

	public void setLast_msg_system(String last_msg_system) {
		this.last_msg_system = last_msg_system;
	}

	public int getLast_msg_sender_id() {
		return last_msg_sender_id;
	}

	public void setLast_msg_sender_id(int last_msg_sender_id) {
		this.last_msg_sender_id = last_msg_sender_id;
	}

	public String getLast_msg_type() {
		return last_msg_type;
	}

	public void setLast_msg_type(String last_msg_type) {
		this.last_msg_type = last_msg_type;
	}

	public String getLast_msg_text() {
		return last_msg_text;
	}

	public void setLast_msg_text(String last_msg_text) {
		this.last_msg_text = last_msg_text;
	}

	public int getLast_msg_att_id() {
		return last_msg_att_id;
	}

	public void setLast_msg_att_id(int last_msg_att_id) {
		this.last_msg_att_id = last_msg_att_id;
	}

	public String getLast_msg_att_catalog() {
		return last_msg_att_catalog;
	}

	public void setLast_msg_att_catalog(String last_msg_att_catalog) {
		this.last_msg_att_catalog = last_msg_att_catalog;
	}

	public String getLast_msg_att_title() {
		return last_msg_att_title;
	}

	public void setLast_msg_att_title(String last_msg_att_title) {
		this.last_msg_att_title = last_msg_att_title;
	}

	public String getUpdate_at() {
		return update_at;
	}

	public void setUpdate_at(String update_at) {
		this.update_at = update_at;
	}

	public int getMsg_count() {
		return msg_count;
	}

	public void setMsg_count(int msg_count) {
		this.msg_count = msg_count;
	}

	public int getUnread_messages_count() {
		return unread_messages_count;
	}

	public void setUnread_messages_count(int unread_messages_count) {
		this.unread_messages_count = unread_messages_count;
	}

	public boolean isMultiUser() {
		return Boolean.parseBoolean(multi_user);
	}

	public void setMulti_user(String multi_user) {
		this.multi_user = multi_user;
	}

	public String getMulti_user() {
		return multi_user;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getWeb_url() {
		return web_url;
	}

	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}

	public String getApi_url() {
		return api_url;
	}

	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}

	public String getLast_msg_article_title() {
		return last_msg_article_title;
	}

	public void setLast_msg_article_title(String last_msg_article_title) {
		this.last_msg_article_title = last_msg_article_title;
	}

	public int getFeed_id() {
		return feed_id;
	}

	public void setFeed_id(int feed_id) {
		this.feed_id = feed_id;
	}

	public boolean isNeedDelete() {
		return needDelete;
	}

	public void setNeedDelete(boolean needDelete) {
		this.needDelete = needDelete;
	}

	public String getTop_at() {
		return top_at;
	}

	public void setTop_at(String top_at) {
		this.top_at = top_at;
	}

	/**
	 * A conversation counts as pinned when top_at holds any non-empty text; the value is not
	 * parsed as a time.
	 */
	public boolean isTop() {
		if (top_at != null && !"".equals(top_at))
			return true;
		return false;
	}

	public int getOcu_id() {
		return ocu_id;
	}

	public void setOcu_id(int ocu_id) {
		this.ocu_id = ocu_id;
	}

	public boolean isOCUConversation() {
		if (ocu_id > 0) {
			return true;
		}
		return false;
	}

	public int getDisplay_order() {
		return display_order;
	}

	public void setDisplay_order(int display_order) {
		this.display_order = display_order;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getGraph_id() {
		return graph_id;
	}

	public void setGraph_id(String graph_id) {
		this.graph_id = graph_id;
	}

	public boolean isDraft() {
		return Boolean.parseBoolean(draft);
	}

	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

	public boolean isNotify() {
		return Boolean.parseBoolean(notify);
	}

	public String getNotify() {
		return notify;
	}

	public void setNotify(String notify) {
		this.notify = notify;
	}

	public String getInvite_confirm() {
		return invite_confirm;
	}

	public void setInvite_confirm(String invite_confirm) {
		this.invite_confirm = invite_confirm;
	}

	/**
	 * Parses invite_confirm the same way as the other string flags; with no initializer it gives
	 * false until set.
	 */
	public boolean isInvite() {
		return Boolean.parseBoolean(invite_confirm);
	}

	public String getGraph_json() {
		return graph_json;
	}

	public void setGraph_json(String graph_json) {
		this.graph_json = graph_json;
	}

	public ConversationGraph getGraphInfo() {

		return graphInfo;
	}

	public void setGraphInfo(ConversationGraph graphInfo) {
		this.graphInfo = graphInfo;
	}

	/**
	 * Rebuilds graphInfo from graph_json when that string is non-empty; otherwise any existing
	 * graphInfo is left unchanged. The JSON key thumbnail_url becomes the image, and a missing id
	 * becomes 0 through getIntValue. Whatever fastjson's parser throws propagates out of this
	 * method.
	 */
	public void convertGraphInfo() {
		if (graph_json != null && !"".equals(graph_json)) {
			JSONObject obj = JSONObject.parseObject(graph_json);
			graphInfo = new ConversationGraph();
			graphInfo.setId(obj.getIntValue("id"));
			graphInfo.setTitle(obj.getString("title"));
			graphInfo.setDescription(obj.getString("description"));
			graphInfo.setApp_url(obj.getString("app_url"));
			graphInfo.setImage(obj.getString("thumbnail_url"));
			graphInfo.setUrl(obj.getString("url"));
			graphInfo.setType(obj.getString("type"));

		}
	}

	public int getLast_msg_state() {
		return last_msg_state;
	}

	public void setLast_msg_state(int last_msg_state) {
		this.last_msg_state = last_msg_state;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Splits the member string anew on each call and returns an empty array when it is null.
	 * String.split drops trailing empty pieces, so "3,5," yields two IDs, while an empty string
	 * yields one empty ID.
	 */
	public String[] getUser_ids() {
		if (interlocutor_user_ids == null) {
			return new String[0];
		}
		user_ids = interlocutor_user_ids.split(",");
		return user_ids;
	}

	/**
	 * Writes both the array and the joined string, adding a comma after every element: {"3","5"}
	 * becomes "3,5,", which getUser_ids splits back into the two IDs. A null array makes
	 * Arrays.asList throw.
	 */
	public void setUser_ids(String[] user_ids) {
		this.user_ids = user_ids;

		List<String> userIdsList = Arrays.asList(user_ids);
		StringBuffer ids = new StringBuffer();
		for (String userId : userIdsList) {
			ids.append(userId + ",");
		}
		this.interlocutor_user_ids = ids.toString();
	}

	/**
	 * Reads conversation_name, not the name field. setName writes both, and setConversation_name
	 * alone also changes what getName returns.
	 */
	public String getName() {
		return conversation_name;
	}

	public void setName(String name) {
		this.name = name;
		this.conversation_name = name;
	}

	public String getDraftText() {
		return draftText;
	}

	public void setDraftText(String text) {
		this.draftText = text;
	}

	public String getCategory_id() {
		return category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getInterlocutor_user_name() {
		return interlocutor_user_name;
	}

	public void setInterlocutor_user_name(String interlocutor_user_name) {
		this.interlocutor_user_name = interlocutor_user_name;
	}

	/**
	 * Resolves each non-empty member ID through PersonCache, skipping IDs with no cached person,
	 * and stores the joined names. For example, IDs "3,5" with only 3 cached under the name A give
	 * "A,", which becomes "A" once the trailing comma is cut. With a null or empty ID string, the
	 * stored name is left as it was and returned unchanged.
	 */
	public String convertInterlocutor_user_name(Context context) {
		StringBuilder names = new StringBuilder();
		if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
			String[] userIds = interlocutor_user_ids.split(",");
			for (int i = 0; i < userIds.length; i++) {
				if (userIds[i] != null && !"".equals(userIds[i])) {
					CachePerson person = PersonCache.getInstance().getPersonById(context,
							userIds[i]);
					if (person != null) {
						names.append(person.getName() + ",");
					}
				}
			}

			String temp = names.toString();
			// Every appended name ends with a comma, so finding any comma means the last character
			// is the trailing one. With no names found, the result is the empty string.
			if (temp.indexOf(",") != -1) {
				temp = temp.substring(0, names.toString().length() - 1);
			}
			this.interlocutor_user_name = temp;
		}

		return interlocutor_user_name;
	}

	public boolean isSearchResult() {
		return searchResult;
	}

	public void setSearchResult(boolean searchResult) {
		this.searchResult = searchResult;
	}

	public String getSearchHitName() {
		return searchHitName;
	}

	public void setSearchHitName(String searchHitName) {
		this.searchHitName = searchHitName;
	}

	public String getMessage_order() {
		return message_order;
	}

	public void setMessage_order(String message_order) {
		this.message_order = message_order;
	}

	public String getCustom_key() {
		return custom_key;
	}

	public void setCustom_key(String custom_key) {
		this.custom_key = custom_key;
	}

	public String getVip_ids() {
		return vip_ids;
	}

	/**
	 * Returns null, not an empty list, when there are no VIP IDs. Otherwise it returns a new
	 * mutable list, so changes to that list do not touch vip_ids.
	 */
	public List<String> getVipIDList() {
		if (vip_ids == null || "".equals(vip_ids)) {
			return null;
		} else {
			return new ArrayList<String>(Arrays.asList(vip_ids.split(",")));
		}
	}

	public void setVip_ids(String vip_ids) {
		this.vip_ids = vip_ids;
	}

	/**
	 * Replaces vip_ids with the array joined by trailing commas, the same format setUser_ids
	 * produces.
	 */
	public void setClose_friends(String[] friends) {
		List<String> friendsList = Arrays.asList(friends);
		StringBuffer ids = new StringBuffer();
		for (String friendId : friendsList) {
			ids.append(friendId + ",");
		}
		this.vip_ids = ids.toString();
	}

	/**
	 * Appends with a leading comma when vip_ids already has text, so "3" plus "5" gives "3,5". A
	 * null or empty vip_ids is replaced by the ID alone.
	 */
	public void addVip(String id) {
		if (vip_ids != null && !"".equals(vip_ids))
			vip_ids += "," + id;
		else
			vip_ids = id;
	}

	/**
	 * Compares the ID exactly against each comma-separated piece, so "3" does not match "31".
	 */
	public boolean checkVip(String id) {
		if (vip_ids == null || "".equals(vip_ids))
			return false;
		List<String> vipsList = Arrays.asList(vip_ids.split(","));
		if (vipsList.contains(id))
			return true;
		return false;
	}

	public boolean isSomeoneAtMe() {
		return isSomeoneAtMe;
	}

	public void setSomeoneAtMe(boolean isSomeoneAtMe) {
		this.isSomeoneAtMe = isSomeoneAtMe;
	}

    /**
     * Two conversations are equal when both the conversation ID and the current user's ID match.
     * Every other field, including the name and the last message, is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof Conversation){
            return this.conversation_id==((Conversation)o).getConversation_id() &&this.current_user_id==((Conversation)o).getCurrent_user_id();
        }
        return false;
    }

    /**
     * Object.clone gives a shallow copy: field values are copied as they stand, so the clone
     * shares the user_ids array and the graphInfo object with the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
