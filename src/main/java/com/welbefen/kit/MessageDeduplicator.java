package com.welbefen.kit;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.HashSet;

/**
 * MessageDeduplicator is a message de-duplication tool, which is used to filter duplicate messages.
 */
public class MessageDeduplicator {
  /**
   * Three independent key sets held only in memory for the life of the process.
   */
  private static HashSet<String> messageKeys;
  private static HashSet<String> pairKeys;
  private static HashSet<String> idKeys;
  private static MessageDeduplicator instance;


  private MessageDeduplicator() {

  }

  public static MessageDeduplicator getInstance() {
    if (instance == null) {
      instance = new MessageDeduplicator();
      messageKeys = new HashSet<String>();
      pairKeys = new HashSet<String>();
      idKeys = new HashSet<String>();
    }
    return instance;
  }

  /**
   * Indicates if message is existed
   * @param message
   * @return
   */
  public boolean hasMessageRecord(ConversationMessage message) {
    // Key is message id and current user id, e.g. 5 and 9 give "5_9".
    String needle = message.getMessage_id() + "_" + message.getCurrent_user_id();
    return messageKeys.contains(needle);
  }

  /**
   * Add message into de-duplicator
   * @param message
   */
  public void addMessageRecord(ConversationMessage message) {
    // At 10000 entries the whole set is cleared at once, so messages seen before can pass as new
    // afterwards.
    if (messageKeys.size() >= 10000) {
      messageKeys.clear();
    }
    messageKeys.add(message.getMessage_id() + "_" + message.getCurrent_user_id());
  }

  /**
   * Indicate if the given pair of ids is recorded
   * @param id
   * @param conversationId
   * @return
   */
  public boolean hasPairRecord(int id, int conversationId) {
    // Order matters: (3, 8) gives "3_8", which differs from (8, 3).
    String needle = id + "_" + conversationId;
    return pairKeys.contains(needle);
  }

  /**
   * Add a pair of ids into de-duplicator
   * @param id
   * @param conversationId
   */
  public void addPairRecord(int id, int conversationId) {
    if (pairKeys.size() >= 10000) {
      pairKeys.clear();
    }
    pairKeys.add(id + "_" + conversationId);

  }

  /**
   * Add an id into de-duplicator
   * @param id
   */
  public void addIdRecord(int id) {
    if (idKeys.size() >= 10000) {
      idKeys.clear();
    }
    idKeys.add(String.valueOf(id));
  }

  /**
   * Indicate if id existed in de-duplicator
   * @param id
   * @return
   */
  public boolean hasIdRecord(int id) {
    return idKeys.contains(String.valueOf(id));
  }

}
