/*
 * Keeps conversation messages in memory as one ordered list per conversation, keyed by the
 * conversation id as a decimal string. Messages can be added one at a time or in batches at either
 * end, replaced in place, removed and looked up by id. Every method except getMessages
 * synchronizes on the single instance. The lists handed back are the stored lists themselves, so
 * callers see later changes, and anything they change alters the cache.
 */
package com.welbefen.kit;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageCache
{
  private static MessageCache                       instance   = null;
  /**
   * Keys come from String.valueOf, so conversation 42 is stored under "42".
   */
  private Map<String, List<ConversationMessage>> messageMap = new HashMap<String, List<ConversationMessage>>();

  private MessageCache(){

  }

  public static MessageCache getInstance()
  {
    // The class lock lets only one thread create the instance; the inner block takes the same lock
    // again.
    synchronized (MessageCache.class)
    {
      if (instance == null)
      {
        synchronized (MessageCache.class)
        {
          instance = new MessageCache();
        }
      }
    }
    return instance;
  }
  
  public synchronized void clear(){
    messageMap.clear();
  }

  /**
   * If the ids differ, nothing changes and the original's list (or null) is returned. A found
   * message is replaced at the same position; a message not found leaves the list unchanged. An
   * unknown conversation gets a new list holding only the new message. Matching uses equals.
   */
  public synchronized List<ConversationMessage> replaceMessage(ConversationMessage orignial, ConversationMessage message){
    if (orignial.getConversation_id() != message.getConversation_id()){
      return messageMap.get(String.valueOf(orignial.getConversation_id()));
    }
    List<ConversationMessage> messages = null;
    if (messageMap.containsKey(String.valueOf(orignial.getConversation_id()))){
      messages = messageMap.get(String.valueOf(orignial.getConversation_id()));
      int index = -1;
      if (messages.contains(orignial)){
        index = messages.indexOf(orignial);
      }

      // When the message is found, its index is always below size, so this holds whenever index is
      // not -1.
      if (index >= 0 && messages.size() >= index){
        messages.remove(index);
        messages.add(index, message);
      }
    }else{
      messages = new ArrayList<ConversationMessage>();
      messages.add(message);
      messageMap.put(String.valueOf(message.getConversation_id()), messages);
    }

    return messages;
  }

  /**
   * Removes the first equal element. A list left empty is dropped, so getMessages then returns
   * null rather than an empty list.
   */
  public synchronized boolean removeMessage(ConversationMessage message){
    if (messageMap.containsKey(String.valueOf(message.getConversation_id()))){
      List<ConversationMessage> messages = messageMap.get(String.valueOf(message.getConversation_id()));

      boolean removed = messages.remove(message);

      if (messages.isEmpty()){
        messageMap.remove(String.valueOf(message.getConversation_id()));
      }
      return removed;
    }
    return false;
  }

  /**
   * Scans in list order and returns the first message with that id, or null if the conversation or
   * the message is absent.
   */
  public synchronized ConversationMessage findMessage(int cid, int mid){
    if (messageMap.containsKey(String.valueOf(cid))){
      List<ConversationMessage> messages = messageMap.get(String.valueOf(cid));

      Iterator<ConversationMessage> it = messages.iterator();
      while(it.hasNext()){
        ConversationMessage m = it.next();
        if (m.getMessage_id() == mid){
          return m;
        }
      }
    }
    return null;
  }

  /**
   * A message already present by equals is not added again. An unknown conversation gets a new
   * list.
   */
  public synchronized List<ConversationMessage> addMessageToEnd(ConversationMessage message)
  {
    List<ConversationMessage> messageList = null;
    if (messageMap.containsKey(String.valueOf(message.getConversation_id())))
    {
      messageList = messageMap.get(String.valueOf(message.getConversation_id()));
      if (!messageList.contains(message))
      {
        messageList.add(message);
      }
    }
    else
    {
      messageList = new ArrayList<ConversationMessage>();
      messageList.add(message);
      messageMap.put(String.valueOf(message.getConversation_id()), messageList);
    }
    return messageList;
  }

  /**
   * Files the whole batch under the first message's conversation id, and does not check for
   * duplicates. A null or empty batch changes nothing and returns null.
   */
  public synchronized List<ConversationMessage> appendMessages(List<ConversationMessage> messages)
  {
    List<ConversationMessage> messageList = null;
    if (messages != null && !messages.isEmpty())
    {
      String cid = String.valueOf(messages.get(0).getConversation_id());
      if (messageMap.containsKey(cid))
      {
        messageList = messageMap.get(cid);
        messageList.addAll(messages);
      }
      else
      {
        messageList = new ArrayList<ConversationMessage>();
        messageList.addAll(messages);
        messageMap.put(cid, messageList);
      }
    }
    return messageList;
  }

  /**
   * Like addMessageToEnd, but inserts at index 0.
   */
  public synchronized List<ConversationMessage> addMessageToFront(ConversationMessage message)
  {
    List<ConversationMessage> messageList = null;
    if (messageMap.containsKey(String.valueOf(message.getConversation_id())))
    {
      messageList = messageMap.get(String.valueOf(message.getConversation_id()));
      if (!messageList.contains(message))
      {
        messageList.add(0,message);
      }
    }
    else
    {
      messageList = new ArrayList<ConversationMessage>();
      messageList.add(message);
      messageMap.put(String.valueOf(message.getConversation_id()), messageList);
    }
    return messageList;
  }

  public synchronized List<ConversationMessage> prependMessages(List<ConversationMessage> messages)
  {
    List<ConversationMessage> messageList = null;
    if (messages != null && !messages.isEmpty())
    {
      String cid = String.valueOf(messages.get(0).getConversation_id());
      if (messageMap.containsKey(cid))
      {
        messageList = messageMap.get(cid);
        // Keeps the batch's order ahead of the existing messages: [c, d] with batch [a, b] becomes
        // [a, b, c, d].
        messageList.addAll(0, messages);
      }
      else
      {
        messageList = new ArrayList<ConversationMessage>();
        messageList.addAll(messages);
        messageMap.put(cid, messageList);
      }
    }
    return messageList;
  }

  public synchronized void removeConversation(int cid)
  {
    // The removed list is also cleared, so a caller still holding it sees it empty.
    List<ConversationMessage> messages = messageMap.remove(String.valueOf(cid));
    if (messages != null && !messages.isEmpty()){
      messages.clear();
      messages = null;
    }
  }

  /**
   * Returns the stored list, or null when the conversation has no entry.
   */
  public List<ConversationMessage> getMessages(int cid){
    return messageMap.get(String.valueOf(cid));
  }
}
