/*
 * Converts internal conversation and message records into the MX model objects handed to plugins,
 * filling in server-relative avatar URLs and participant details taken from PersonCache. One
 * shared instance is created lazily through getInstance. convertMXConversation copies the
 * conversation fields, picks a type label and builds the participant list through convertMXPerson,
 * while convertMXMessage copies message fields and rewrites the creation time.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.DateUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.plugin.web.model.MXConversation;
import com.welbefen.kit.plugin.web.model.MXMessage;
import com.welbefen.kit.plugin.web.model.MXPerson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatService{
	
	/**
	 * Volatile, so a thread that sees the reference set by the double-checked lock also sees a
	 * fully constructed object.
	 */
	private static volatile ChatService instance;
	
	/**
	 * The outer check skips locking once the instance exists, and the inner check stops two
	 * threads that both passed the first check from each creating one.
	 */
	public static ChatService getInstance(){
		    if (instance == null){
			   synchronized(ChatService.class ) {
				   if (instance == null){
					   instance = new ChatService();
				   }
			   }
			}
			return instance;
			
	}
			
	public MXConversation convertMXConversation(final Context context,Conversation conv){
		MXConversation imConv = new MXConversation();
		String avatar_url = conv.getAvatar_url();
		if(!TextUtils.isEmpty(avatar_url)){
			// A relative avatar path gets the configured server host in front, for example
			// "img/a.png" becomes host + separator + "img/a.png", while "/img/a.png" is appended
			// directly so the separator is not doubled.
			if(!avatar_url.startsWith("http")){
				if(avatar_url.startsWith(File.separator)){
					avatar_url = MXKit.getInstance().getKitConfiguration().getServerHost()+avatar_url;
				}else{
					avatar_url = MXKit.getInstance().getKitConfiguration().getServerHost()+File.separator+avatar_url;
				}
			}
		}
		imConv.setAvatar_url(avatar_url);
		imConv.setChatID(conv.getConversation_id());
		imConv.setChatID(conv.getConversation_id());
		imConv.setMultiUser(conv.isMultiUser());
		imConv.setDraft(conv.isDraft());
		imConv.setDisplay_order(conv.getDisplay_order());
		imConv.setTop(conv.isTop());
		imConv.setDraftText(conv.getDraftText());
		imConv.setLast_msg_text(conv.getLast_msg_text());
		imConv.setLast_msg_att_catalog(conv.getLast_msg_att_catalog());
		imConv.setLast_msg_article_title(conv.getLast_msg_article_title());
		imConv.setUnread_messages_count(conv.getUnread_messages_count());
		imConv.setNotify(conv.isNotify());
		// update_at must be a decimal string, because Long.parseLong throws NumberFormatException
		// on anything else, including null.
		imConv.setUpdate_at(DateUtils.formatRelativeDate(context, Long.parseLong(conv.getUpdate_at())));
		imConv.setInterlocutor_user_ids(conv.getInterlocutor_user_ids());
		imConv.setUser_ids(conv.getUser_ids());
		String[] user_ids = conv.getUser_ids();
		String name = conv.getConversation_name();
		if(TextUtils.isEmpty(name)){
			name = "";
		}
		imConv.setName(name);
		// An ocu id above zero wins over every other check: a multi-user conversation with ocu id
		// 5 is still typed "ocu". After that comes "multi", then the "custom_conversation" type,
		// then "single".
		if(conv.getOcu_id()>0){
			imConv.setType("ocu");
		}else{
			if(conv.isMultiUser()){
				imConv.setType("multi");
			}else if("custom_conversation".equals(conv.getType())){
				imConv.setType("custom");
			}else {
				imConv.setType("single");
			}
		}
		List<MXPerson> users = new ArrayList<MXPerson>();
		boolean addAccount = false;
		UserAccount account = CacheManager.getInstance().getUserAccount();
		if(account != null){
			int id = account.getCurrentIdentity().getId();
			 if(user_ids != null && user_ids.length> 0){
				 for(String uid : user_ids){
					 if(!TextUtils.isEmpty(uid)){
						 // Each non-empty id is parsed as an integer, so a non-numeric id throws
						 // NumberFormatException out of this method.
						 if(Integer.valueOf(uid) ==id ){
							 addAccount = true;
							 break;
						 }
					 }
				 }
			 }
			 // the current user is added when not among the conversation's users
			 if(!addAccount){
				 // When the current identity is not among user_ids, it goes first in the list,
				 // ahead of the per-id entries added below.
				 MXPerson user = convertMXPerson(PersonCache.getInstance().getPerson(context, id));
				 users.add(user);
			 }
		}
		
		// One person is appended for every id in order, including empty strings, so ids ["3","7"]
		// with current user 9 give [9, 3, 7].
		if(user_ids != null){
			for(String uid : user_ids){
				MXPerson user = convertMXPerson(PersonCache.getInstance().getPersonById(context,uid));
				users.add(user);
			}
		}
		imConv.setPersons(users);
		return imConv;
	}
	
	/**
	 * Copies avatar, id, login name and display name. cp must not be null, since its getters are
	 * called directly.
	 */
	private MXPerson convertMXPerson(CachePerson cp){
		MXPerson per = new MXPerson();
		per.setAvatar_url(cp.getAvatar_url());
		per.setId(cp.getPersonID());
		per.setLogin_name(cp.getLogin_name());
		per.setName(cp.getName());
		return per;
	}
	
	
	public MXMessage convertMXMessage(Context context,ConversationMessage openMsg){
		   MXMessage msg = new MXMessage();
		   // A null message yields an empty MXMessage rather than null.
		   if(openMsg == null){
			   return msg;
		   }
			msg.setMessage_id(openMsg.getMessage_id());
			msg.setSender_id(openMsg.getSender_id());
			// created_at must be a decimal string for Long.parseLong. It is reformatted as an ISO
			// 8601 timestamp.
			msg.setCreated_at(DateUtils.formatIso8601(Long.parseLong(openMsg.getCreated_at())));
			msg.setContent_type(openMsg.getContent_type());
			msg.setBody_text(openMsg.getBody_text());
			msg.setSize(openMsg.getSize());
			msg.setDownload_url(openMsg.getDownload_url());
			msg.setThumbnail_url(openMsg.getThumbnail_url());
			return msg;
	   }
	 
	
}
