/*
 * Applies server-pushed sync records to local state. handleSyncObject reads the record's "object"
 * kind and picks a branch for conversations, other users, the account's own identities, groups, or
 * reload signals for subscribed ocus and apps. Each branch walks the "attrs" array, whose entries
 * carry a method, an attribute name and a value array. It applies each entry either with code for
 * that attribute or through ObjectAttributeUpdater, then writes the result back to DBStoreHelper,
 * PersonCacheManager or CacheManager. The UI is told about changes through broadcasts, mostly sent
 * with the app signature permission. Per-network branches first turn the record's network id into
 * that network's identity id and drop records for networks the account doesn't know.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserGroupCategory;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncEventHandler {
	/**
	 * Values of an attr entry's "method" field that the branches compare against with equals, so
	 * matching is exact and case-sensitive.
	 */
	public static String METHOD_ADD = "add";
	public static String METHOD_DELETE = "delete";
	public static String METHOD_CHANGE = "change";
	public static String METHOD_MERGE = "merge";

	/**
	 * Returns without effect for a null record or when no account is cached. An "object" kind that
	 * matches no branch is ignored silently.
	 */
	public void handleSyncObject(Context mContext, JSONObject syncObject) {
		if (syncObject == null)
			return;
		UserAccount account = CacheManager.getInstance().getUserAccount();
		if (account == null)
			return;
		// The kind string chosen here decides which branch below runs; each record takes only one
		// branch.
		String object = syncObject.getString("object");

		DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);

		if ("conversation".equals(object)) {
			String conversation_id = syncObject.getString("object_id");
			String network_identify = syncObject.getString("network_id");
			int currentIdentityId = account.getCurrentIdentity().getId();
			if (!account.getNetworkIdentifyMap().containsKey(network_identify)) {
				return;
			}
			// The network-identify map holds identity ids as strings keyed by network id strings.
			// For example, network "12" mapped to "345" makes currentIdentityId 345, so the work
			// below uses the identity for the record's network rather than the active one.
			currentIdentityId = Integer.parseInt(account.getNetworkIdentifyMap().get(network_identify));

			JSONArray attrs = syncObject.getJSONArray("attrs");

			JSONArray references = syncObject.getJSONArray("references");

			// References carry user and group snapshots that arrive with the record. Users go to
			// the person cache, and groups are gathered by id so they can be saved in one call.
			if (references != null && references.size() > 0) {

				HashMap<String, GroupPO> groups = new HashMap<String, GroupPO>();

				for (int i = 0; i < references.size(); i++) {
					JSONObject reference = (JSONObject) references.get(i);
					String type = reference.getString("type");
					if (type.equals("user")) {
						CachePerson person = new CachePerson().parseJson(reference);
						// When this network's own identity is among the referenced users and any
						// attr uses method "add", the full conversation is fetched from the
						// server. RefreshCallback then refreshes the list once that fetch
						// succeeds.
						if (currentIdentityId == person.getPersonID() && hasAddMethod(attrs)) {
							ConversationService manager = new ConversationService();
							manager.getConversation(Integer.parseInt(conversation_id), Integer.parseInt(network_identify),
									new RefreshCallback(mContext));
						}

						// The person snapshot is saved whether or not the fetch above was started.
						PersonCacheManager.getInstance(mContext).savePerson(person);
					} else if (type.equals("group")) {
						GroupPO groupPO = (GroupPO) new GroupPO().mapToBean(reference);
						groups.put(String.valueOf(groupPO.getId()), groupPO);
					}

				}

				if (!groups.isEmpty()) {
					CacheManager.getInstance().saveGroups(groups);
				}

			}

			// Only a conversation already stored for this identity and not a draft is patched;
			// otherwise handling of the record ends here.
			if (attrs.size() > 0) {

				Conversation conversation = dbHelper.getConversationById(Integer.valueOf(conversation_id),
						currentIdentityId);

				if (conversation == null || conversation.isDraft()) {
					return;
				}
				// The interlocutor refresh is deferred until after the save below, so names and
				// avatar are rebuilt from the stored conversation.
				boolean isUpdateInterlocutor = false;

				for (int j = 0; j < attrs.size(); j++) {
					JSONObject attr = (JSONObject) attrs.get(j);
					String method = attr.getString("method");
					String attribute = attr.getString("attribute");
					JSONArray value = attr.getJSONArray("value");

					// This check must run before ObjectAttributeUpdater below overwrites the
					// count. A local count above zero that is being set to 0 means the messages
					// were read, so the chat notification is dismissed.
					if ("unread_messages_count".equals(attribute)) {
						if (conversation.getUnread_messages_count() > 0) {
							if (value.getIntValue(0) == 0) {

								MXKit.MXChatNotificationListener notifyListener = MXKit.getInstance()
										.getChatNotifyListener();
								if (notifyListener != null) {
									notifyListener.dismissNotification(mContext, conversation.getConversation_id());
								}
							}
						}

					} else if ("user_ids".equals(attribute)) {
						isUpdateInterlocutor = true;
					} else if ("creator_id".equals(attribute)) {
						// 修改会话创建者
						// 找到管理员
						int creatorId = value.getIntValue(0);
						// The creator is swapped to the front of the interlocutor list. For
						// example, ids "7,9,12" with creator 12 give pos 2, and the swap yields
						// "12,9,7". If the creator is not found, pos stays 0 and the swap changes
						// nothing.
						conversation.setCreator_id(creatorId);
						// 如果有管理员了，找到他们在哪个位置，并将他们移到最前面显示
						String interlocutor_user_ids = conversation.getInterlocutor_user_ids();
						if (interlocutor_user_ids != null && (!"".equals(interlocutor_user_ids))) {
							int pos = 0;
							String[] userIds = interlocutor_user_ids.split(",");
							for (int k = 0; k < userIds.length; k++) {
								if (userIds[k].equals(Integer.toString(creatorId))) {
									pos = k;
									break;
								}
							}
							List<String> list = StringUtils.toList(userIds);
							Collections.swap(list, 0, pos);
							interlocutor_user_ids = StringUtils.joinList(list);
							conversation.setInterlocutor_user_ids(interlocutor_user_ids);
						}
					} else if ("invite_confirm".equals(attribute)) {
						// invite_confirm is written to the database at once through its own
						// update, in addition to the full save later.
						conversation.setInvite_confirm(Boolean.toString(value.getBooleanValue(0)));
						DBStoreHelper.getInstance(mContext).updateInviteConfirm(conversation);
					}

					// last_msg_id is set here only when the incoming id is larger, so it never
					// moves backwards: local 50 with incoming 52 sets 52. All other entries,
					// including those handled above, also go through ObjectAttributeUpdater with
					// their raw method and value.
					if ("last_read_message_id".equals(attribute)
							&& value.getIntValue(0) > conversation.getLast_msg_id()) {
						conversation.setLast_msg_id(value.getIntValue(0));
					} else {
						ObjectAttributeUpdater.updateAttribute(method, conversation, Conversation.class, attribute,
								value);
					}

				}

				// A multi-user conversation that has no interlocutors, or no longer lists this
				// identity, gets notifications turned off. It is then removed if its state is 2,
				// or moved to state 1 if its state is 3.
				if (conversation.isMultiUser()) {
					String interlocutor_user_ids = conversation.getInterlocutor_user_ids();
					if (interlocutor_user_ids == null || "".equals(interlocutor_user_ids)) {
						conversation.setNotify("false");
						if (conversation.getState() == 2) {
							dbHelper.removeConversation(conversation);
							conversation = null;
						} else if (conversation.getState() == 3) {
							conversation.setState(1);
						}
					} else {
						// 别人的话处理取消订阅的情况。自己的话当头像被修改时处理
						String[] users = interlocutor_user_ids.split(",");
						// Membership is an exact string match against the comma-split ids, so the
						// id must appear with no padding.
						List<String> tempList = Arrays.asList(users);
						if (!tempList.contains(String.valueOf(currentIdentityId))) {
							conversation.setNotify("false");
							if (conversation.getState() == 2) {
								dbHelper.removeConversation(conversation);
								conversation = null;
							} else if (conversation.getState() == 3) {
								conversation.setState(1);
							}
						} else {
							// This identity is still a member, so the cached avatar image at
							// server host plus avatar path is dropped and will be reloaded.
							UiHelper.removeImageCache(
									MXKit.getInstance().getKitConfiguration().getServerHost() + conversation
											.getAvatar_url());
						}
					}

				}

				// A removed conversation needs no save; only the list is refreshed.
				if (conversation == null) {
					refreshConversationList(mContext);
					return;
				}
				dbHelper.saveConversation(conversation, false);
				if (isUpdateInterlocutor) {
					dbHelper.updateInterlocutorUserNames(conversation);
					AvatarLoader.refreshAvatar(
							MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url(),
							currentIdentityId);
				}
				boolean needRefresh = false;
				// The open-conversation id is checked against -999 first. The update broadcast
				// carrying the conversation is sent only when that id equals this conversation's
				// id.
				int currentConversationId = AppSessionState.getInstance().getCurrentConversationId();
				if (currentConversationId != -999) // 激活
				{
					if (conversation.getConversation_id() == currentConversationId) {
						needRefresh = true;
					}
				}
				if (needRefresh) {
					Intent intent = new Intent("com.welbefen.action.conversation.update");
					intent.putExtra("updatedConversation", conversation);
					mContext.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
				}
				refreshConversationList(mContext);
			}

		} else if ("user".equals(object)) {
			String object_id = syncObject.getString("object_id");
			// _person is null when the user is not in the person cache, which skips all person and
			// conversation updates below.
			CachePerson _person = PersonCache.getInstance().getPersonById(mContext, object_id);
			String network_identify = syncObject.getString("network_id");
			int currentIdentityId = account.getCurrentIdentity().getId();

			if (!account.getNetworkIdentifyMap().containsKey(network_identify)) {
				return;
			}
			currentIdentityId = Integer.parseInt(account.getNetworkIdentifyMap().get(network_identify));

			JSONArray attrs = syncObject.getJSONArray("attrs");
			if (attrs.size() > 0) {
				UserIdentity ui = null;

				// ui is set only when the changed user is one of the account's own identities; if
				// several ids match, the last one wins.
				for (Map.Entry<String, UserIdentity> entry : account.getIdentityMap().entrySet()) {
					UserIdentity identity = entry.getValue();
					if (identity.getId() == Integer.parseInt(object_id))
						ui = identity;
				}

				for (int i = 0; i < attrs.size(); i++) {
					JSONObject attr = (JSONObject) attrs.get(i);
					String method = attr.getString("method");
					String attribute = attr.getString("attribute");
					JSONArray value = attr.getJSONArray("value");

					if (ui != null) {
						// email and login_name are stored on the account itself rather than on the
						// identity; every other attribute patches the identity.
						if (attribute.equals("email")) {

							account.setEmail(value.getString(0));

						} else if (attribute.equals("login_name")) {
							account.setLogin_name(value.getString(0));

						} else {
							ObjectAttributeUpdater.updateAttribute(method, ui, UserIdentity.class, attribute, value);
						}
					}

					if (_person != null) {
						// The cached person is patched first. Avatar and name changes are then
						// copied into conversations that include this user.
						ObjectAttributeUpdater.updateAttribute(method, _person, CachePerson.class, attribute, value);

						// 如果修改了头像或姓名，需要改变会话的头像或名称
						if (attribute.equals("avatar_url")) {

							updateConversationAvatar(mContext, Integer.parseInt(object_id), dbHelper, value.getString(0),
									currentIdentityId);
						} else if (attribute.equals("name")) {
							updateConversationName(mContext, Integer.parseInt(object_id), value.getString(0), dbHelper);
						}

						// A "delete" method on any entry removes the user from this identity's
						// conversations. This runs once per such entry, not once per record.
						if (!TextUtils.isEmpty(method)) {

							if ("delete".equals(method)) {
								removeUserFromConversations(mContext, Integer.parseInt(object_id), dbHelper,
										currentIdentityId);
							}

						}
					}
				}

				if (_person != null) {
					PersonCacheManager.getInstance(mContext).savePerson(_person);
				}

				// An own identity only needs the account saved. For any other user, the personal
				// and VIP contact rows held by this network's identity are patched instead.
				if (ui != null) {
					CacheManager.getInstance().saveUserAccount(account);
				} else {
					if (!account.getNetworkIdentifyMap().containsKey(network_identify)) {
						return;
					}
					currentIdentityId = Integer.parseInt(account.getNetworkIdentifyMap().get(network_identify));
					ContactPeople cp = dbHelper.getPersonalContact(currentIdentityId, Integer.parseInt(object_id));

					// 增加VIP联系人数据
					ContactPeople vipPeople = dbHelper.getVipContact(currentIdentityId, Integer.parseInt(object_id));
					for (int k = 0; k < attrs.size(); k++) {
						JSONObject attr = (JSONObject) attrs.get(k);
						String attribute = attr.getString("attribute");
						JSONArray value = attr.getJSONArray("value");

						if (attribute != null) {

							// An email change also rewrites the stored mail contact address
							// directly, even if neither contact row exists.
							if (attribute.equals("email")) {
								DBStoreHelper.getInstance(mContext).updateMailContactAddress(
										Integer.parseInt(object_id), currentIdentityId, value.getString(0));
							}
						}

						// Attribute names map to contact fields: cellvoice1 to mobile number,
						// workvoice to work number, department to dept_name. Names not listed
						// leave the contact unchanged.
						if (cp != null) {
							if (attribute.equals("name")) {
								cp.setPerson_name(value.getString(0));
							} else if (attribute.equals("cellvoice1")) {
								cp.setMobile_number(value.getString(0));
							} else if (attribute.equals("preferred_mobile")) {
								cp.setPreferred_mobile(value.getString(0));
							} else if (attribute.equals("pinyin")) {
								cp.setPinyin(value.getString(0));
							} else if (attribute.equals("short_pinyin")) {
								cp.setShort_pinyin(value.getString(0));
							} else if (attribute.equals("avatar_url")) {
								cp.setAvatar_url(value.getString(0));
							} else if (attribute.equals("department")) {
								cp.setDept_name(value.getString(0));
							} else if (attribute.equals("email")) {
								cp.setEmail(value.getString(0));
							} else if (attribute.equals("workvoice")) {
								cp.setWork_number(value.getString(0));
							} else if (attribute.equals("call_phones")) {
								cp.setCall_phones(value.getString(0));
							} else if (attribute.equals("email_exts")) {
								cp.setEmail_exts(value.getString(0));
							}

						}

						if (vipPeople != null) {
							if (attribute.equals("name")) {
								vipPeople.setPerson_name(value.getString(0));
							} else if (attribute.equals("cellvoice1")) {
								vipPeople.setMobile_number(value.getString(0));
							} else if (attribute.equals("preferred_mobile")) {
								vipPeople.setPreferred_mobile(value.getString(0));
							} else if (attribute.equals("pinyin")) {
								vipPeople.setPinyin(value.getString(0));
							} else if (attribute.equals("short_pinyin")) {
								vipPeople.setShort_pinyin(value.getString(0));
							} else if (attribute.equals("avatar_url")) {
								vipPeople.setAvatar_url(value.getString(0));
							} else if (attribute.equals("department")) {
								vipPeople.setDept_name(value.getString(0));
							} else if (attribute.equals("email")) {
								vipPeople.setEmail(value.getString(0));
							} else if (attribute.equals("workvoice")) {
								vipPeople.setWork_number(value.getString(0));
							} else if (attribute.equals("call_phones")) {
								vipPeople.setCall_phones(value.getString(0));
							} else if (attribute.equals("email_exts")) {
								vipPeople.setEmail_exts(value.getString(0));
							}

						}
					}
					// Saving the personal contact also sets the contact-refresh flag for this
					// identity.
					if (cp != null) {
						dbHelper.updatePersonalContact(cp);
						PreferenceEngine.getInstance(mContext).setContactRefresh(currentIdentityId);
					}

					if (vipPeople != null) {
						dbHelper.updateVipContact(vipPeople);
					}

				}
				// These refresh broadcasts go out whenever attrs was non-empty, whether or not
				// anything matched.
				refreshConversationList(mContext);
				mContext.sendBroadcast(new Intent("com.welbefen.action.message.refresh"),
						MXKit.getInstance().getAppSignaturePermission());
				mContext.sendBroadcast(new Intent("com.welbefen.refresh.contact"),
						MXKit.getInstance().getAppSignaturePermission());
			}

		} else if ("current_user".equals(object)) {
			String object_id = syncObject.getString("object_id");

			Map<String, UserIdentity> identifyMap = account.getIdentityMap();
			UserIdentity ui = null;
			boolean identityRemoved = false;
			// ui is the account identity whose id equals object_id, or null when none does.
			for (Map.Entry<String, UserIdentity> entry : identifyMap.entrySet()) {
				UserIdentity identity = entry.getValue();
				if (identity.getId() == Integer.parseInt(object_id)) {
					ui = identity;
				}
			}

			JSONArray attrs = syncObject.getJSONArray("attrs");
			if (attrs.size() > 0) {
				for (int j = 0; j < attrs.size(); j++) {
					JSONObject attr = (JSONObject) attrs.get(j);
					String method = attr.getString("method");
					JSONArray value = attr.getJSONArray("value");

					String attribute = attr.getString("attribute");

					// With no matching identity, the method returns without saving at the first
					// entry whose attribute is not "users". Only "users" entries are processed in
					// that case.
					if (ui == null) {
						if (attribute.equals("joined_groups") || !attribute.equals("users")) {
							return;
						}
					}

					if (attribute.equals("joined_groups")) {
						// Each value item is either a category, marked by category_type, or a bare
						// group. A category's groups are recorded under it and in joined groups; a
						// bare group joins the default display groups if it is not already there.
						// In both cases the cached GroupPO is merged from the JSON and marked
						// joined, and the map is saved once after the loop.
						if (method.equals(METHOD_ADD)) {

							List<UserGroupCategory> categories = ui.getDisplayGroupCategories();

							HashMap<String, GroupPO> groupMap = CacheManager.getInstance().getGroups();

							for (int i = 0; i < value.size(); i++) {

								JSONObject userGroup = (JSONObject) value.get(i);
								if (userGroup.getString("category_type") != null) {

									String categoryId = userGroup.getString("id");

									// An existing category with this id is reused, otherwise a new
									// one is appended. Then its id and whichever of name,
									// category_type and type are present are overwritten.
									UserGroupCategory userCategory = findCategoryById(categories,
											Integer.parseInt(categoryId));
									if (userCategory == null) {
										userCategory = new UserGroupCategory();
										categories.add(userCategory);

									}
									userCategory.setId(Integer.parseInt(categoryId));

									if (userGroup.containsKey("name")) {
										userCategory.setName(userGroup.getString("name"));
									}
									if (userGroup.containsKey("category_type")) {
										userCategory.setCategory_type(
												Integer.parseInt(userGroup.getString("category_type")));
									}
									if (userGroup.containsKey("type")) {
										userCategory.setType(userGroup.getString("type"));
									}
									if (userGroup.containsKey("groups")) {
										JSONArray groupIds = userGroup.getJSONArray("groups");

										for (int k = 0; k < groupIds.size(); k++) {

											JSONObject group = (JSONObject) groupIds.get(k);
											String groupId = group.getString("id");

											userCategory.getGroups().add(groupId);
											ui.getJoined_groups().add(groupId);

											GroupPO groupPO = groupMap.get(groupId);
											if (groupPO == null)
												groupPO = new GroupPO();
											// mapToBean is called on the cached group, so the JSON
											// fields are merged into what was already known about
											// it.
											groupPO = (GroupPO) groupPO.mapToBean(group);

											groupPO.setHas_joined("true");

											groupMap.put(groupId, groupPO);
										}

									}

								} else {

									String groupId = userGroup.getString("id");

									// 可能是属于默认分类
									if (ui.getDisplayGroups() != null) {
										if (!ui.getDisplayGroups().contains(groupId)) {
											ui.getDisplayGroups().add(groupId);
											ui.getJoined_groups().add(groupId);

											GroupPO groupPO = groupMap.get(groupId);
											if (groupPO == null)
												groupPO = new GroupPO();
											groupPO = (GroupPO) groupPO.mapToBean(userGroup);
											groupPO.setHas_joined("true");
											groupMap.put(groupId, groupPO);
										}
									}

								}
							}
							CacheManager.getInstance().saveGroups(groupMap);

						} else if (method.equals(METHOD_DELETE)) {
							// Value items are group ids. Each id is removed from display groups,
							// from every category and from joined groups, and then its cached
							// messages are cleared. The message key is identity id plus "group"
							// plus group id, for example 345 and 17 give "345group17".
							List<UserGroupCategory> categories = ui.getDisplayGroupCategories();
							List<String> groupIds = ui.getDisplayGroups();
							for (int i = 0; i < value.size(); i++) {
								String groupId = String.valueOf(value.get(i));
								if (groupIds.contains(groupId)) {
									// remove(Object) on a List<String> drops the first equal
									// string, not an index.
									groupIds.remove(groupId);
								}

								if (categories != null) {
									for (UserGroupCategory category : categories) {
										List<String> ids = category.getGroups();
										if (ids.contains(groupId)) {
											ids.remove(groupId);
										}
									}

								}

								if (ui.getJoined_groups().contains(groupId))
									ui.getJoined_groups().remove(groupId);

								String ownerKey = ui.getId() + "group" + groupId;

								CacheManager.getInstance().clearMessages(ownerKey);

							}
						}
					} else if (attribute.equals("users")) {
						if (method.equals(METHOD_DELETE)) {

							// value[0] is the user id of the identity to drop. The identity and
							// its network info are removed by network id, and identityRemoved
							// keeps the identity from being put back after the loop.
							String userId = String.valueOf(value.get(0));

							for (Map.Entry<String, UserIdentity> entry : identifyMap.entrySet()) {
								UserIdentity identity = entry.getValue();
								if (identity.getId() == Integer.parseInt(userId))
									ui = identity;
							}

							if (ui == null) {
								return;
							}
							account.removeUserIdentify(ui.getNetwork_id());
							account.removeNetworkInfo(ui.getNetwork_id());
							identityRemoved = true;

						} else if (method.equals(METHOD_ADD)) {
							// The parsed identity is added, together with a network info record
							// built from its network id, name, external flag and user id.
							UserParser userParser = new UserParser();

							UserIdentity addidentity = userParser.parseUserIdentity(mContext, value.getJSONObject(0));

							account.addUserIdentify(addidentity);

							WBNetworkPO info = new WBNetworkPO();
							info.setId(addidentity.getNetwork_id());
							info.setName(addidentity.getNetwork_name());
							info.setIs_external(addidentity.isExternal_network());
							info.setWith_user_id(addidentity.getId());
							account.addNetworkInfo(info);

						}
					} else if (attribute.equals("ocu_ids")) {
						// Dropping an ocu deletes its owner row and removes every conversation
						// under it, refreshing the list only if any conversation was removed. The
						// ocu-info refresh broadcast is sent whenever the id is non-empty.
						if (method.equals(METHOD_DELETE)) {
							String ocuId = String.valueOf(value.get(0));
							if (ocuId != null && !"".equals(ocuId)) {
								dbHelper.deleteOcuOwner(ui.getId(), Integer.parseInt(ocuId));

								// 移除该 ocu 下的会话
								List<Conversation> rmvConvs = dbHelper.getConversationsByOcu(ui.getId(),
										Integer.parseInt(ocuId));

								if (rmvConvs != null && !rmvConvs.isEmpty()) {
									for (Conversation conv : rmvConvs) {
										dbHelper.removeConversation(conv);
									}
									refreshConversationList(mContext);
								}

								// 通知刷新 ocu 信息
								Intent intent = new Intent("com.welbefen.refresh.ocuinfos");
								intent.putExtra("isNeedReoload", true);
								mContext.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
							}
						}

					} else {
						// Attributes without their own handling are applied to the identity
						// generically.
						ObjectAttributeUpdater.updateAttribute(method, ui, UserIdentity.class, attribute, value);
					}
				}

				// Unless it was removed, the updated identity is stored back under its network id
				// key before the account is saved.
				if (!identityRemoved) {
					account.getIdentityMap().put(String.valueOf(ui.getNetwork_id()), ui);
				}

				CacheManager.getInstance().saveUserAccount(account);
				mContext.sendBroadcast(new Intent("com.welbefen.refreshUserInfo"),
						MXKit.getInstance().getAppSignaturePermission());
			}

		} else if ("group".equals(object)) {
			String object_id = syncObject.getString("object_id");

			JSONArray attrs = syncObject.getJSONArray("attrs");
			// Only groups already in the cache are updated, and only entries whose method is
			// "change" are applied.
			GroupPO groupPO = CacheManager.getInstance().getGroups().get(object_id);
			if (attrs.size() > 0 && groupPO != null) {
				for (int j = 0; j < attrs.size(); j++) {
					JSONObject attr = (JSONObject) attrs.get(j);
					String method = attr.getString("method");
					if (method.equals(METHOD_CHANGE)) {
						JSONArray value = attr.getJSONArray("value");

						String attribute = attr.getString("attribute");
						if (attribute.equals("limit_post")) {
							groupPO.setLimit_post(value.getBoolean(0));
						} else if (attribute.equals("limit_post_reply")) {
							groupPO.setLimit_post_reply(value.getBoolean(0));
						} else if (attribute.equals("can_post_user_ids")) {
							// Every element is stored through toString, so numeric ids become
							// strings. The entry is then also passed to ObjectAttributeUpdater
							// like the other attributes.
							List<String> can_post_user_ids = new ArrayList<String>();
							for (int k = 0; k < value.size(); k++) {
								can_post_user_ids.add(value.get(k).toString());
							}
							groupPO.setCan_post_user_ids(can_post_user_ids);

						}
						ObjectAttributeUpdater.updateAttribute(method, groupPO, GroupPO.class, attribute, value);
					}
				}
				// The patched group is saved once, after all entries are applied.
				CacheManager.getInstance().saveGroup(groupPO);
				mContext.sendBroadcast(new Intent("com.welbefen.refreshUserInfo"),
						MXKit.getInstance().getAppSignaturePermission());
			}

		} else if ("ocu_sync_signal".equals(object)) {
			String network_identify = syncObject.getString("network_id");
			int currentIdentityId = account.getCurrentIdentity().getId();

			if (!account.getNetworkIdentifyMap().containsKey(network_identify)) {
				return;
			}
			currentIdentityId = Integer.parseInt(account.getNetworkIdentifyMap().get(network_identify));

			ConversationService cs = new ConversationService();
			// The signal carries no data; it only triggers a reload of subscribed ocus for this
			// network's identity, passing "1" as the last argument.
			cs.loadSubscribedOcus(mContext, currentIdentityId, Integer.parseInt(network_identify), "1");

		} else if ("app_sync_signal".equals(object)) {
			String network_identify = syncObject.getString("network_id");
			int currentIdentityId = account.getCurrentIdentity().getId();

			if (!account.getNetworkIdentifyMap().containsKey(network_identify)) {
				return;
			}
			currentIdentityId = Integer.parseInt(account.getNetworkIdentifyMap().get(network_identify));

			// The signal only triggers a reload of the app list for this network and identity.
			AppCenterController.getInstance().loadCurrentNetworkApps(mContext, currentIdentityId,Integer.parseInt(network_identify), null);

		}

	}

	/**
	 * mContext is not a field of the outer class, so this refers to the context held by
	 * ToastCallBack. Failures are ignored.
	 */
	class RefreshCallback extends ToastCallBack {

		public RefreshCallback(Context context) {
			super(context);
		}

		@Override
		public void success(Object data) {
			// The list is refreshed before ToastCallBack handles the success.
			refreshConversationList(mContext);
			super.success(data);
		}

		@Override
		public void failure(MXError ae) {
		}
	}

	/**
	 * Returns true when any attr's method equals "add"; an empty array gives false.
	 */
	private boolean hasAddMethod(JSONArray attrs) {

		for (int k = 0; k < attrs.size(); k++) {
			JSONObject attr = (JSONObject) attrs.get(k);
			String method = attr.getString("method");
			if (method.equals(METHOD_ADD))
				return true;
		}
		return false;
	}

	/**
	 * Linear search that returns the first category with the id, or null when none matches.
	 */
	private UserGroupCategory findCategoryById(List<UserGroupCategory> categories, int categoryId) {

		for (UserGroupCategory category : categories) {
			if (category.getId() == categoryId) {
				return category;
			}
		}

		return null;
	}

	/**
	 * Scans conversations of the active identity and refreshes the avatar image of each one that
	 * includes the user. Only one-to-one conversations take the new avatar url and are saved. The
	 * whole scan stops at the first matching mail conversation, so conversations after it are left
	 * untouched.
	 */
	private void updateConversationAvatar(Context context, int userId, DBStoreHelper dbHelper, String avatar_url,
			int currentIdentityId) {

		List<Conversation> conversations = dbHelper.getConversationList(CacheManager.getInstance().getUserAccount()
				.getCurrentIdentity().getId());

		for (Conversation conv : conversations) {

			String userIds = conv.getInterlocutor_user_ids();
			if (userIds != null && (!"".equals(userIds))) {
				String[] users = userIds.split(",");
				List<String> tempList = Arrays.asList(users);

				if (tempList.contains(String.valueOf(userId))) {

					UiHelper.removeImageCache(
							MXKit.getInstance().getKitConfiguration().getServerHost() + conv.getAvatar_url());
					AvatarLoader.refreshAvatar(
							MXKit.getInstance().getKitConfiguration().getServerHost() + conv.getAvatar_url(),
							currentIdentityId);
					// 遇到邮件会话时直接返回
					if (isMailConversation(conv))
						return;

					if (!conv.isMultiUser()) {
						conv.setAvatar_url(avatar_url);
						dbHelper.saveConversation(conv, false);
					}
				}
			}
		}

	}

	private boolean isMailConversation(Conversation conv) {

		String customKey = conv.getCustom_key();
		if (TextUtils.isEmpty(customKey))
			return false;

		if (customKey.startsWith("mxmail://"))
			return true;

		return false;
	}

	/**
	 * Of the active identity's conversations that include the user, only one-to-one ones take the
	 * new name, but every matching one is saved.
	 */
	private void updateConversationName(Context context, int userId, String name, DBStoreHelper dbHelper) {
		List<Conversation> conversations = dbHelper.getConversationList(CacheManager.getInstance().getUserAccount()
				.getCurrentIdentity().getId());

		for (Conversation conv : conversations) {

			String userIds = conv.getInterlocutor_user_ids();
			if (userIds != null && (!"".equals(userIds))) {
				String[] users = userIds.split(",");
				List<String> tempList = Arrays.asList(users);

				if (tempList.contains(String.valueOf(userId))) {

					if (!conv.isMultiUser()) {
						conv.setConversation_name(name);
					}
					dbHelper.saveConversation(conv, false);

				}
			}
		}

	}

	/**
	 * In each multi-user conversation that includes the user, the id list is rebuilt without that
	 * user. For example, "7,12,9" minus 12 builds "7,9," and the trailing comma is trimmed to give
	 * "7,9". A sole member leaves "". Each id goes through Integer.parseInt. One-to-one
	 * conversations are kept and only get an avatar refresh and a save.
	 */
	private void removeUserFromConversations(Context context, int userId, DBStoreHelper dbHelper, int currentIdentityId) {

		List<Conversation> conversations = dbHelper.getConversationList(currentIdentityId);
		boolean needRefresh = false;

		for (Conversation conv : conversations) {
			String userIds = conv.getInterlocutor_user_ids();
			if (userIds != null && !"".equals(userIds)) {
				String[] array = userIds.split(",");
				List<String> tempList = Arrays.asList(array);
				if (tempList.contains(String.valueOf(userId))) {
					needRefresh = true;
					if (conv.isMultiUser()) {
						StringBuffer buffer = new StringBuffer();
						for (int k = 0; k < array.length; k++) {
							if (userId != Integer.parseInt(array[k])) {
								buffer.append(array[k]).append(",");
							}
						}
						String inters = buffer.toString();
						if (inters.indexOf(",") != -1)
							inters = inters.substring(0, inters.length() - 1);
						conv.setInterlocutor_user_ids(inters);
						conv.convertInterlocutor_user_name(context);
					}

					AvatarLoader.refreshAvatar(
							MXKit.getInstance().getKitConfiguration().getServerHost() + conv.getAvatar_url(),
							currentIdentityId);
					dbHelper.saveConversation(conv, true);
					dbHelper.updateInterlocutorUserNames(conv);
				}
			}
		}

		// When any conversation changed, an update broadcast without a conversation extra and an
		// unread-count broadcast are sent; the list refresh follows in every case.
		if (needRefresh) {
			context.sendBroadcast(new Intent("com.welbefen.action.conversation.update"));
			UiHelper.sendUnreadBroadcast(context, false);
		}

		refreshConversationList(context);

	}

	/**
	 * Marks the session state as in progress before the list refresh broadcast, then sends the
	 * unread-count broadcast.
	 */
	private void refreshConversationList(Context context) {
		AppSessionState.getInstance().markInProgress();
		context.sendBroadcast(new Intent("com.welbefen.action.conversationList.refresh"),
				MXKit.getInstance().getAppSignaturePermission());
		UiHelper.sendUnreadBroadcast(context, false);
	}
}
