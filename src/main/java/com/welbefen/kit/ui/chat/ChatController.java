package com.welbefen.kit.ui.chat;

import android.view.View;

/**
 * Handed to ChatStatesChangeListener.onInitHeaderView so that the host can control the open chat
 * screen: put its own header view above the message list, open the settings of the conversation,
 * or leave the chat.
 *
 * @see ChatManager.ChatStatesChangeListener
 */
public interface ChatController {

    /**
     * Replaces the header of the chat screen with the given view; null leaves the current header.
     */
    public void setHeaderView(View headerView);

    /**
     * Opens the settings of the conversation (the public account's detail for an OCU chat).
     */
    public void showSettingView();

    /**
     * Leaves the chat screen.
     */
    public void finishChat();
}
