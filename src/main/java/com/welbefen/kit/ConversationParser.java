/*
 * Maps server JSON for conversations, conversation catalogs and chat messages onto the kit's
 * beans. parseConversation and parseConversationMessage both resolve the current user per network
 * from the cached account's network identity map. They then copy fields and delegate to private
 * helpers for interlocutor ids, close-friend ids and the last message. Messages are decoded by
 * message_type into body text, article lists, share links or plugin data, and any inline base64
 * thumbnail or voice payload is written to local storage. Missing primitive fields come back from
 * fastjson as 0 or false, and missing strings come back as null.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.MXChatPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;

public class ConversationParser {

	/**
	 * Builds a comma-separated id string. A multi-user conversation keeps every id, and a
	 * one-to-one conversation drops the current user. With ids [3,7,9] and current user 7, it
	 * gives "3,9" one-to-one and "3,7,9" multi-user.
	 */
	private void fillInterlocutorIds(Conversation conversation, JSONObject json, int current_user_id) {
		JSONArray jsonArray = json.getJSONArray("ids");

		StringBuffer ids = new StringBuffer();
		for (int i = 0; i < jsonArray.size(); i++) {
			if (conversation.isMultiUser()) {
				ids.append(jsonArray.getIntValue(i) + ",");
			} else {
				if (current_user_id != jsonArray.getIntValue(i)) {
					ids.append(jsonArray.getIntValue(i) + ",");
				}
			}
		}
		String idStr = ids.toString();
		// Every appended id ends in a comma, so the last character is removed whenever any id was
		// added.
		if (idStr.indexOf(",") != -1) {
			idStr = idStr.substring(0, idStr.length() - 1);
		}
		// A one-to-one conversation whose only id is the current user, e.g. ids [7] with user 7,
		// would be left empty, so it falls back to "7".
		if ("".equals(idStr)) {
			idStr = String.valueOf(current_user_id);
		}
		conversation.setInterlocutor_user_ids(idStr);
	}

	/**
	 * Collects close_friends ids the same way, but only for multi-user conversations. A one-to-one
	 * conversation ends with an empty string, and an absent array leaves the field untouched.
	 */
	private void fillVipIds(Conversation conversation, JSONObject json) {
		JSONArray jsonArray = json.getJSONArray("close_friends");
		if (jsonArray == null) {
			return;
		}

		StringBuffer ids = new StringBuffer();
		for (int i = 0; i < jsonArray.size(); i++) {
			if (conversation.isMultiUser()) {
				ids.append(jsonArray.getIntValue(i) + ",");
			}
		}
		String idStr = ids.toString();
		if (idStr.indexOf(",") != -1) {
			idStr = idStr.substring(0, idStr.length() - 1);
		}
		conversation.setVip_ids(idStr);
	}

	private void fillLastMessage(Conversation conversation, JSONObject json) {
		if (json == null) {
			return;
		}

		conversation.setLast_msg_id(json.getIntValue("id"));
		conversation.setLast_msg_system(json.getString("system"));
		conversation.setLast_msg_type(json.getString("type"));
		conversation.setLast_msg_sender_id(json.getIntValue("sender_id"));
		conversation.setLast_msg_att_id(json.getIntValue("file_id"));
		conversation.setLast_msg_att_title(json.getString("name"));

		String messageType = json.getString("message_type");
		// Rich content and notification bodies are HTML, so they are reduced to plain text with
		// Html.fromHtml and stored as the article title. Every other type keeps the raw body as
		// the last text.
		if ("rich_content_message".equals(messageType) || "notification".equals(messageType)) {
			Spanned spanned = Html.fromHtml(json.getString("body"));
			conversation.setLast_msg_article_title(spanned.toString());
		} else {
			conversation.setLast_msg_text(json.getString("body"));
		}

		// The catalog field holds the raw message_type, which is null when absent.
		conversation.setLast_msg_att_catalog(messageType);

	}

	public Conversation parseConversation(Context ctx, JSONObject json) {
		if (json == null)
			return null;

		Conversation conversation = new Conversation();
		int network_id = json.getIntValue("network_id");
		// Starts from the active identity's id, then prefers the identity mapped to this
		// conversation's network, so a user with several networks is matched to the right one.
		int current_user_id = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
		Map<String, String> identityMap = CacheManager.getInstance().getUserAccount().getNetworkIdentifyMap();
		if (identityMap.containsKey(String.valueOf(network_id))) {
			current_user_id = Integer.parseInt(CacheManager.getInstance().getUserAccount().getNetworkIdentifyMap().get(String.valueOf(network_id)));
		}

		conversation.setConversation_id(json.getIntValue("id"));
		conversation.setConversation_name(json.getString("name"));
		conversation.setCreator_id(json.getIntValue("creator_id"));
		conversation.setCurrent_user_id(current_user_id);
		conversation.setMulti_user(json.getString("is_multi_user"));
		conversation.setNotify(json.getString("remind"));
		fillInterlocutorIds(conversation, json.getJSONObject("user_ids"), current_user_id);
		// Called only once the interlocutor ids are on the conversation.
		conversation.convertInterlocutor_user_name(ctx);
		fillVipIds(conversation, json);
		fillLastMessage(conversation, json.getJSONObject("last_message"));
		conversation.setUnread_messages_count(json.getJSONObject("stats").getIntValue("unread_messages_count"));
		conversation.setOcu_id(json.getIntValue("ocu_id"));
		conversation.setUpdate_at(DateUtils.formatDateString(json.getString("updated_at"), null));
		conversation.setType(json.getString("type"));
		conversation.setWeb_url(json.getString("web_url"));
		conversation.setApi_url(json.getString("api_url"));
		conversation.setAvatar_url(json.getString("avatar_url"));
		conversation.setFeed_id(json.getIntValue("feed_id"));
		conversation.setGraph_id(json.getString("graph_id"));
		conversation.setDisplay_order(json.getIntValue("display_order"));
		// top_at is always reset to empty here rather than read from the JSON.
		conversation.setTop_at("");
		conversation.setInvite_confirm(json.getString("invite_confirm"));
		// category_id is left at the bean's default when it is absent or empty.
		if (json.getString("category_id") != null && !"".equals(json.getString("category_id")))
			conversation.setCategory_id(json.getString("category_id"));
		String messageOrderStr = json.getString("message_order");
		// An absent or empty message_order defaults to "asc".
		if (messageOrderStr == null || "".equals(messageOrderStr))
			messageOrderStr = "asc";
		conversation.setMessage_order(messageOrderStr);
		return conversation;
	}

	public ConversationCatalog parseConversationCatalog(JSONObject json) {
		if (json == null)
			return null;

		ConversationCatalog catalog = new ConversationCatalog();
		catalog.setId(json.getIntValue("id"));
		catalog.setName(json.getString("name"));
		catalog.setDisplay_type(json.getIntValue("display_type"));
		catalog.setAvatar_url(json.getString("avatar_url"));

		return catalog;
	}

	public ConversationMessage parseConversationMessage(JSONObject json) {
		if (json == null)
			return null;

		ConversationMessage message = new ConversationMessage();
		int network_id = json.getIntValue("network_id");
		message.setNetwork_id(network_id);
		Map<String, String> identityMap = CacheManager.getInstance().getUserAccount().getNetworkIdentifyMap();
		int current_user_id = -1;
		String messageType = "";
		// Unlike parseConversation, a message whose network has no entry in the identity map is
		// dropped by returning null instead of falling back to the active identity.
		if (identityMap.containsKey(String.valueOf(network_id))) {
			current_user_id = Integer.parseInt(identityMap.get(String.valueOf(network_id)));
		} else {
			return null;
		}

		message.setMessage_id(json.getIntValue("id"));
		message.setConversation_id(json.getIntValue("conversation_id"));
		message.setCurrent_user_id(current_user_id);
		message.setType(json.getString("type"));
		message.setCreated_at(DateUtils.formatDateString(json.getString("created_at"), null));
		message.setOriginal_image(json.getBooleanValue("original_image"));
		// sender id taken from the message body; 0 means use the message's own sender_id
		int sender_id = 0;
		messageType = json.getString("message_type");
		if ("rich_content_message".equals(messageType) || "notification".equals(messageType)) {
			// The body of these types is expected to be a JSON object. If it is missing or cannot
			// be read as one, the text is kept and the type is downgraded to "text_message".
			JSONObject article_json = null;
			try {
				article_json = json.getJSONObject("body");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (article_json == null) {
				message.setBody_text(json.getString("body"));
				messageType = "text_message";
			} else {
				message.setArticle_count(article_json.getIntValue("article_count"));
				message.setInvalid_time(article_json.getString("invalid_time"));
				boolean secret = article_json.getBooleanValue("secret");
				JSONArray arrticles = article_json.getJSONArray("articles");
				if (arrticles != null) {
					// The message-level secret flag is copied into each article object before the
					// array is serialised, so every article carries it on its own.
					for (Iterator it = arrticles.iterator(); it.hasNext(); ) {
						JSONObject article = (JSONObject) it.next();
						article.put("secret", secret);

					}
					message.setArticles_json(arrticles.toJSONString());
				}
				// convertArticleList runs even when there is no articles array.
				message.convertArticleList();
			}
		} else if ("share_link".equals(messageType)) {
			// Share links take their fields from the top level of the message JSON, not from body.
			ShareLink sl = new ShareLink();
			sl.setDesc(json.getString("description"));
			sl.setTitle(json.getString("title"));
			sl.setUrl(json.getString("url"));
			sl.setThumbnail(json.getString("thumbnail_url"));
			sl.setAppUrl(json.getString("app_url"));
			sl.setSource_id(json.getString("source_id"));
			sl.setSource_type(json.getString("source_type"));

			message.setShareLink(sl);
			message.convertShareGraphJson();

		} else if ("app_message".equals(messageType)) {
			JSONObject body = null;
			try {
				body = json.getJSONObject("body");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// For app messages the body must read as an object, but it is stored in its raw string
			// form. Otherwise the body text stays unset.
			if (body != null) {
				message.setBody_text(json.getString("body"));
			}
		} else if ("plugin_message".equals(messageType)) {
			JSONObject body = null;
			try {
				body = json.getJSONObject("body");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (body != null) {
				if (body.containsKey("key")) {
					try {
						String key = body.getString("key");
						JSONObject data = JSONObject.parseObject(body.getString("data"));
						// For the chat_video_status plugin, the sender becomes the call creator
						// taken from the parsed data. The plugin's unread counting is switched on
						// only when the data carries chat_video_duration. Any other key uses the
						// message's sender_id.
						if (!TextUtils.isEmpty(key) && "chat_video_status".equals(key)) {
							int creatorId = data.getIntValue("chat_video_creator_id");
							MXChatPlugin chatVideo = MXUIEngine.getInstance().getChatManager().getChatPlugin(key);
							if (data.containsKey("chat_video_duration")) {
								chatVideo.setCalculateUnReadFlag(true);
							} else {
								chatVideo.setCalculateUnReadFlag(false);
							}
							sender_id = creatorId;
						} else {
							sender_id = json.getIntValue("sender_id");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				message.setBody_text(json.getString("body"));
			}
		} else {
			message.setBody_text(json.getString("body"));
		}
		if (sender_id != 0) {
			message.setSender_id(sender_id);
		} else {
			message.setSender_id(json.getIntValue("sender_id"));
		}
		message.setMessage_type(messageType);
		message.setContent_type(json.getString("content_type"));
		message.setFile_id(json.getIntValue("file_id"));
		message.setOwa_url(json.getString("owa_url"));
		message.setIcon(json.getString("icon"));
		message.setName(json.getString("name"));
		message.setSize(json.getIntValue("size"));
		// Duration is rounded up to whole units, so 2.3 becomes 3 and 0 stays 0.
		message.setDuration((int) Math.ceil(json.getDoubleValue("duration")));
		message.setDownload_url(json.getString("download_url"));
		message.setPreview(json.getString("preview"));
		message.setPreview_url(json.getString("preview_url"));
		message.setThumbnail_url(json.getString("thumbnail_url"));
		// The open preview URL is derived from the remote thumbnail before saveThumbnailImage may
		// swap thumbnail_url for a local file.
		message.setOpen_preview_url(json.getString("thumbnail_url") + "/1280x1280");
		message.setSystem(json.getString("system"));
		message.setDirect_to_user_id(json.getIntValue("direct_to_user_id"));
		message.setGraph_id(json.getString("graph_id"));
		// Both saves run last. The thumbnail save overrides thumbnail_url, and the voice save
		// needs name and file_id to be set already.
		saveThumbnailImage(message, json.getString("image_base64"));
		saveVoiceFile(message, json.getString("voice_base64"));

		return message;
	}

	private void saveThumbnailImage(ConversationMessage message, String image_base64) {
		if (image_base64 == null || "".equals(image_base64))
			return;

		byte[] bitmapArray = Base64.decode(image_base64, Base64.DEFAULT);
		File image = null;
		FileOutputStream fileOutStr = null;
		try {
			image = File.createTempFile(String.valueOf(System.currentTimeMillis()), null, new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath()));
			fileOutStr = new FileOutputStream(image);
			fileOutStr.write(bitmapArray);
			fileOutStr.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream whether or not the write succeeded.
			FileUtils.close(fileOutStr);
		}

		if (image != null && image.length() > 0) {
			message.setThumbnail_url("file://" + image.getAbsolutePath());
		}
	}

	/**
	 * Writes the decoded voice bytes to the voice directory as file_id plus the extension of the
	 * message name: name "rec.amr" with file_id 42 gives "42.amr". A name with no dot gives no
	 * extension, and an existing file of the same name is overwritten.
	 */
	private void saveVoiceFile(ConversationMessage message, String voice_base64) {

		if (voice_base64 == null || "".equals(voice_base64))
			return;
		String fileName = message.getName();
		int dotIndex = fileName == null ? -1 : fileName.lastIndexOf(".");
		String ext = dotIndex == -1 ? "" : fileName.substring(dotIndex, fileName.length());

		byte[] voiceArray = Base64.decode(voice_base64, Base64.DEFAULT);
		File voice = null;
		FileOutputStream fileOutStr = null;
		try {
			voice = new File(MediaCacheUtil.getVoiceDirectory() + File.separator + message.getFile_id() + ext);
			fileOutStr = new FileOutputStream(voice);
			fileOutStr.write(voiceArray);
			fileOutStr.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtils.close(fileOutStr);
		}

	}

}
