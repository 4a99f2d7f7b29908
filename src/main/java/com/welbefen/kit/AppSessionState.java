/*
 * Holds process-wide session state for the UI in one lazily created instance: which conversation
 * is open, a few cached values and several on/off flags. Callers reach it through getInstance and
 * change fields through paired set/clear or enable/disable methods; only instance creation is
 * synchronized, the fields are not. -999 marks no open conversation, and the font style is loaded
 * on demand from preferences for the signed-in account.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.ui.widget.FontStyle;

/**
 * App session state infomation
 * 
 */
public class AppSessionState {
  /**
   * Created by getInstance and dropped by reset, so the next getInstance after a reset builds a
   * fresh object.
   */
  private static AppSessionState instance                 = null;
  private Object                 cachedObject             = null;
  /**
   * -999 means no conversation is open; MessageRevokeHandler compares against this same value.
   */
  private int                    currentConversationId    = -999;
  private String                 currentKey               = null;
  private String                 alternateKey             = null;
  private boolean                needsReload              = false;
  private boolean                appForceRefresh          = false;
  private boolean                listVisible              = true;
  private boolean                chatEnabled              = true;
  private boolean                inProgress               = false;    /* operation in progress */
  /**
   * Null until getFontStyle loads it or setFontStyle sets it.
   */
  private FontStyle              fontStyle                = null;

  private AppSessionState() {
  }

  /**
   * the single instance of AppSessionState.
   * 
   * @return the singleton instance of it.
   */
  public static AppSessionState getInstance() {

    // Every call synchronizes on the class object, so concurrent callers wait on each other.
    synchronized (AppSessionState.class) {

      if (instance == null) {
        synchronized (AppSessionState.class) {
          instance = new AppSessionState();
        }
      }
    }

    return instance;
  }

  public void reset() {
    // Clears the static reference as well, so anyone still holding this object keeps a reset but
    // detached instance, while the next getInstance returns a new one.
    instance = null;
    cachedObject = null;
    currentConversationId = -999;
    currentKey = null;
    alternateKey = null;
    needsReload = false;
    appForceRefresh = false;
    listVisible = true;
    chatEnabled = true;
    inProgress = false;
    fontStyle = null;
  }

  /**
   * Get the cached object.
   * 
   * @return the cached object, maybe null.
   */
  public Object getCachedObject() {
    return cachedObject;
  }

  /**
   * Set the cached object.
   * 
   * @param cachedObject the cached object.
   */
  public void setCachedObject(Object cachedObject) {
    this.cachedObject = cachedObject;
  }

  public void clearCachedObject() {
    this.cachedObject = null;
  }

  /**
   * Get the current conversation ID.
   * 
   * @return the current conversation ID.
   */
  public int getCurrentConversationId() {
    return currentConversationId;
  }

  /**
   * Set the current conversation ID.
   */
  public void setCurrentConversationId(int conversationId) {
    currentConversationId = conversationId;
  }

  public void clearCurrentConversationId() {
    currentConversationId = -999;
  }

  /**
   * Forgets the open conversation: its ID and its key.
   */
  public void clearConversationCache() {
    clearCurrentConversationId();
    clearCurrentKey();
  }

  public String getCurrentKey() {
    return currentKey;
  }

  /**
   * key must not be null, since equals is called on it; a null currentKey makes the result false.
   */
  public boolean isCurrentKey(String key) {
    return key.equals(currentKey);
  }

  public void setCurrentKey(String key) {
    currentKey = key;
  }

  public void clearCurrentKey() {
    currentKey = null;
  }

  public void setAlternateKey(String key) {
    alternateKey = key;
  }

  public String getAlternateKey() {
    return alternateKey;
  }

  public void setNeedsReload() {
    needsReload = true;
  }

  public void clearNeedsReload() {
    needsReload = false;
  }

  public boolean isNeedsReload() {
    return needsReload;
  }

  public void enableForceRefresh() {
    appForceRefresh = true;
  }

  public void disableForceRefresh() {
    appForceRefresh = false;
  }

  public boolean isForceRefresh() {
    return appForceRefresh;
  }

  public void hideList() {
    listVisible = false;
  }

  public void showList() {
    listVisible = true;
  }

  public boolean isListVisible() {
    return listVisible;
  }
  
  public void disableChat(){
    chatEnabled = false;
  }
  
  public void enableChat(){
    chatEnabled = true;
  }
  
  public boolean isChatEnabled(){
    return chatEnabled;
  }

  public void markInProgress() {
    inProgress = true;
  }

  public void clearInProgress() {
    inProgress = false;
  }

  public boolean isInProgress() {
    return inProgress;
  }
  
  /**
   * Loads the style from the preference for the signed-in account and keeps it in the field for
   * later calls.
   */
  public FontStyle getFontStyle(Context context){    
      if(fontStyle == null){
        UserAccount  userAccount = CacheManager.getInstance().getUserAccount();  
        if(userAccount != null){
          fontStyle =  PreferenceEngine.getInstance(context).getUiFontSize(userAccount.getAccount_id());    
        }        
      }
      
      // With no account or no stored preference nothing is cached, so the call returns Base and
      // the lookup is tried again on the next call.
      if(fontStyle == null){
        return FontStyle.Base;
      }else{
        return fontStyle;
      }   
  }
  
  public void setFontStyle(FontStyle fontStyle){
      this.fontStyle = fontStyle;
  }

}
