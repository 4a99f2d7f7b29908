/*
 * Maps server JSON for the user's account, identity, menus, OCU info and people onto the kit's
 * beans. parseUserIdentity also walks joined_groups through fillJoinedGroups and
 * fillCategoryGroups. These build GroupPO records with fillGroup and save them into CacheManager
 * as a side effect of parsing. They then record on the identity both the category layout and the
 * flat list of joined group ids. Every public method returns null for null input.
 */
package com.welbefen.kit;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.MenuInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserGroupCategory;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserParser {

	public UserAccount parseUserAccount(JSONObject json) {
		if (json == null)
			return null;
		UserAccount account = new UserAccount();
		account.setAccount_id(json.getIntValue("account_id"));
		account.setEmail(json.getString("email"));
		account.setLogin_name(json.getString("login_name"));
		account.setFeedback_channel(json.getString("feedback_channel"));
		account.setPush_client_id(json.getIntValue("push_client_id"));
		account.setPush_channel_id(json.getString("push_channel_id"));
		return account;
	}

	public UserIdentity parseUserIdentity(Context context, JSONObject json) {
		if (json == null)
			return null;

		UserIdentity identity = new UserIdentity();
		identity.setId(json.getIntValue("id"));
		identity.setName(json.getString("name"));
		identity.setNetwork_id(json.getIntValue("network_id"));
		identity.setNetwork_name(json.getString("network_name"));
		identity.setNetwork_unique_name(json.getString("network_unique_name"));
		identity.setExternal_network(json.getBooleanValue("external_network"));
		identity.setAvatar_url(json.getString("avatar_url"));
		identity.setAdmin(json.getBooleanValue("admin"));
		identity.setType(json.getString("type"));
		// Saves the joined groups to the cache while the identity is still being filled. A missing
		// joined_groups array leaves the identity's group lists unset.
		fillJoinedGroups(identity, json.getJSONArray("joined_groups"));
		identity.setHome_user(json.getBooleanValue("home_user"));
		identity.setFollowing_feed_unseen_count(json.getIntValue("following_feed_unseen_count"));
		identity.setDept_id(json.getIntValue("dept_id"));
		identity.setDept_code(json.getString("dept_code"));
		identity.setDept_name(json.getString("dept_name"));
		identity.setArea_code(json.getString("area_code"));
		identity.setMobile(json.getString("cellvoice1"));

		return identity;
	}

	public ConversationOcuInfo parseOcuInfo(JSONObject json) {
		if (json == null)
			return null;

		// Returns null both for null input and when there is no ocu_info object.
		JSONObject ocu_json = json.getJSONObject("ocu_info");
		if (ocu_json != null) {
			ConversationOcuInfo ocuInfo = new ConversationOcuInfo();
			ocuInfo.construct(ocu_json);
			return ocuInfo;
		}
		return null;
	}

	public MenuInfo parseMenuInfo(JSONObject json) {
		if (json == null)
			return null;
		MenuInfo menu_info = new MenuInfo();
		menu_info.setId(json.getIntValue("id"));
		menu_info.setName(json.getString("name"));
		// The JSON's display_order becomes the menu's order.
		menu_info.setOrder(json.getIntValue("display_order"));
		menu_info.setIdentifier(json.getString("identifier"));
		JSONObject ocu_json = json.getJSONObject("ocu_info");
		if (ocu_json != null) {
			ConversationOcuInfo ocuInfo = new ConversationOcuInfo();
			ocuInfo.construct(ocu_json);
			// Only the OCU's id is kept, as a string, and the built ConversationOcuInfo is
			// otherwise discarded.
			menu_info.setOcuId(String.valueOf(ocuInfo.getId()));
		}

		return menu_info;
	}

	public ConversationMenuInfo parseConversationMenuInfo(JSONObject json) {
		if (json == null)
			return null;
		ConversationMenuInfo menu_info = new ConversationMenuInfo();
		menu_info.setId(json.getIntValue("id"));
		menu_info.setName(json.getString("name"));
		menu_info.setAvatar_url(json.getString("avatar_url"));
		menu_info.setFollowed_by_current(json.getBooleanValue("followed_by_current"));
		menu_info.setType(json.getString("type"));
		JSONObject ocu_json = json.getJSONObject("ocu_info");
		if (ocu_json != null) {
			ConversationOcuInfo ocuInfo = new ConversationOcuInfo();
			ocuInfo.construct(ocu_json);
			menu_info.setOcuId(String.valueOf(ocuInfo.getId()));
		}

		return menu_info;
	}

	public WBPersonPO parseWBPerson(JSONObject json) {
		if (json == null)
			return null;
		WBPersonPO wbPerson = new WBPersonPO();
		// Role code is set to 3 for every person parsed here, whatever the JSON holds.
		wbPerson.setRole_code(3);
		wbPerson.setId(json.getIntValue("id"));
		wbPerson.setAvatar_url(json.getString("avatar_url"));
		wbPerson.setName(json.getString("name"));
		wbPerson.setCellvoice1(json.getString("cellvoice1"));

		return wbPerson;
	}

	private void fillJoinedGroups(UserIdentity identity, JSONArray jsonArrayJoinedGroup) {
		if (jsonArrayJoinedGroup == null) {
			return;
		}

		List<String> groups = new ArrayList();
		List<UserGroupCategory> categories = new ArrayList();
		List<String> undefinedGroups = new ArrayList();
		List<GroupPO> saveGroupList = new ArrayList();

		for (Iterator it = jsonArrayJoinedGroup.iterator(); it.hasNext(); ) {
			JSONObject json_obj = (JSONObject) it.next();
			String type = json_obj.getString("type");

			// Any entry whose type is not exactly "category", including a null or empty type, is
			// treated as a standalone group.
			if (type == null || "".equals(type) || !"category".equals(type)) {
				// 如果是自定义群组
				GroupPO group = new GroupPO();
				fillGroup(group, json_obj);
				saveGroupList.add(group);
				undefinedGroups.add(String.valueOf(group.getId()));
				continue;
			}

			UserGroupCategory category = new UserGroupCategory();
			category.setId(json_obj.getIntValue("id"));
			category.setName(json_obj.getString("name"));
			category.setCategory_type(json_obj.getIntValue("category_type"));
			category.setOrder_number(json_obj.getIntValue("order_number"));
			category.setLimit_size(json_obj.getIntValue("limit_size"));
			category.setType(type);
			// Groups inside a category are saved to the cache, and their ids are gathered before
			// the category is listed.
			fillCategoryGroups(category, json_obj.getJSONArray("groups"));
			categories.add(category);
			if (category.getGroups() != null && !category.getGroups().isEmpty()) {
				groups.addAll(category.getGroups());
			}

		}

		// Standalone groups are saved in one batch after the loop, while category groups were
		// already saved per category by fillCategoryGroups.
		CacheManager.getInstance().saveGroupList(saveGroupList);
		identity.setDisplayGroupCategories(categories);
		identity.setDisplayGroups(undefinedGroups);
		if (undefinedGroups != null && !undefinedGroups.isEmpty()) {
			groups.addAll(undefinedGroups);
		}
		// joined_groups holds every category's group ids in category order, followed by the
		// standalone ones. A category with groups 5 and 6 plus standalone group 9 gives
		// ["5","6","9"], while the display groups are ["9"].
		identity.setJoined_groups(groups);
	}

	private void fillCategoryGroups(UserGroupCategory category, JSONArray groups_json_array) {
		if (groups_json_array == null) {
			return;
		}

		List<String> group_ids = new ArrayList();
		List<GroupPO> saveGroupList = new ArrayList();

		for (Iterator it = groups_json_array.iterator(); it.hasNext(); ) {
			JSONObject json_obj = (JSONObject) it.next();
			GroupPO group = new GroupPO();
			fillGroup(group, json_obj);
			// Each group records the id of the category it was listed under.
			group.setCategory_id(category.getId());

			saveGroupList.add(group);
			group_ids.add(String.valueOf(group.getId()));
		}

		CacheManager.getInstance().saveGroupList(saveGroupList);
		category.setGroups(group_ids);

	}

	private void fillGroup(GroupPO group, JSONObject json_obj) {
		if (json_obj == null) {
			return;
		}

		group.setId(json_obj.getIntValue("id"));
		group.setName(json_obj.getString("name"));
		group.setPublic(json_obj.getBooleanValue("public"));
		group.setUpdates_count(json_obj.getIntValue("updates_count"));
		group.setMembers_count(json_obj.getIntValue("members_count"));
		group.setApi_url(json_obj.getString("api_url"));
		group.setAvatar_url(json_obj.getString("avatar_url"));
		group.setWeb_url(json_obj.getString("web_url"));
		group.setAdmin(json_obj.getBooleanValue("admin"));
		group.setType(json_obj.getString("type"));
		group.setMain(json_obj.getBooleanValue("main"));
		// Every group reaching here came from the user's joined_groups array, so has_joined is
		// always "true".
		group.setHas_joined("true");
		group.setFree_leave(json_obj.getBooleanValue("free_leave"));
		group.setGroup_type(json_obj.getString("group_type"));
		group.setLimit_post(json_obj.getBooleanValue("limit_post"));
		group.setLimit_post_reply(json_obj.getBoolean("limit_post_reply"));
		JSONArray can_post_user_id_array = json_obj.getJSONArray("can_post_user_ids");
		List<String> can_post_user_ids = new ArrayList();
		// An absent can_post_user_ids array yields an empty list, and each id is kept in its
		// string form.
		for (int i = 0; can_post_user_id_array != null && i < can_post_user_id_array.size(); i++) {
			can_post_user_ids.add(can_post_user_id_array.get(i).toString());
		}
		group.setCan_post_user_ids(can_post_user_ids);
		group.setDisplay_order(json_obj.getInteger("display_order"));
	}

}
