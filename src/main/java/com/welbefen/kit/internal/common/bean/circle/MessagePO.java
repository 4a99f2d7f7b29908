/*
 * Wraps one message item together with its group, its thread, any shared message, its replies, a
 * notification and display flags such as deleted, news mark and draft. Equality is decided by the
 * wrapped item's thread id and message id. Natural ordering is delegated to the thread object, so
 * sorting a list of these orders it by thread. Both comparisons rely on the wrapped objects being
 * set beforehand.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.common.bean.AbstractPO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.WBNotificationPO;

import java.util.ArrayList;

public class MessagePO extends AbstractPO implements Comparable<MessagePO> {

	private static final long		  serialVersionUID	= -917910532551135828L;

	private GroupPO					  groupPO;

	private MessageItemPO			  messageItemPO;

	/**
	 * Starts as an empty list so replies can be added without a null check, though setReplyList
	 * can replace it with any list, null included.
	 */
	private ArrayList<MessagePO>	  replyList			= new ArrayList<MessagePO>();

	private WBThreadPO				  threadVO;

	private MessageItemPO			  sharedMessagePO;

	private boolean					  deleted;

	private MessageType				  type;

	private WBNotificationPO         notification;

	private boolean                  isNewsMarkItem;
	
	private boolean                 isDraftItem;
	
	public boolean isDraftItem() {
		return isDraftItem;
	}

	public void setDraftItem(boolean isDraftItem) {
		this.isDraftItem = isDraftItem;
	}

	public boolean isNewsMarkItem() {
	    return isNewsMarkItem;
	}

	public void setNewsMarkItem(boolean isNewsMarkItem) {
	    this.isNewsMarkItem = isNewsMarkItem;
	}

	public GroupPO getGroupPO() {
		return groupPO;
	}

	public void setGroupPO(GroupPO groupPO) {
		this.groupPO = groupPO;
	}

	public MessageItemPO getMessageItemPO() {
		return messageItemPO;
	}

	public void setMessageItemPO(MessageItemPO messageItemPO) {
		this.messageItemPO = messageItemPO;
	}

	public ArrayList<MessagePO> getReplyList() {
		return replyList;
	}

	public void setReplyList(ArrayList<MessagePO> replyList) {
		this.replyList = replyList;
	}

	public WBThreadPO getThreadVO() {
		return threadVO;
	}

	public void setThreadVO(WBThreadPO threadVO) {
		this.threadVO = threadVO;
	}

	public MessageItemPO getSharedMessagePO() {
		return sharedMessagePO;
	}

	public void setSharedMessagePO(MessageItemPO sharedMessagePO) {
		this.sharedMessagePO = sharedMessagePO;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public WBNotificationPO getNotification() {
		return notification;
	}

	public void setNotification(WBNotificationPO notification) {
		this.notification = notification;
	}

	/**
	 * Two wrappers are equal when their items share both thread_id and id. For example, thread 7
	 * message 30 matches another thread 7 message 30 whatever their groups or flags. messageItemPO
	 * must be non-null on both sides.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof MessagePO) {
			return messageItemPO.getThread_id() == ((MessagePO) obj).getMessageItemPO().getThread_id() && messageItemPO.getId() == ((MessagePO) obj).getMessageItemPO().getId();
		}
		return false;
	}
	
	public int compareTo(MessagePO po) {
		return threadVO.compareTo(po.threadVO);
	}
	
	

}
