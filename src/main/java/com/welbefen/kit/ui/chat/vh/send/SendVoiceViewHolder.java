/*
 * Base for sent-voice rows that holds a PlayVoiceEngine given through setPlayVoiceEngine;
 * subclasses implement init.
 */
package com.welbefen.kit.ui.chat.vh.send;

import android.content.Context;

import com.welbefen.kit.ResendableItemHolder;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.PlayVoiceEngine;

import java.util.List;

public abstract class SendVoiceViewHolder extends ResendableItemHolder {

    /**
     * Stays null until setPlayVoiceEngine is called, since nothing in this class assigns it
     * otherwise.
     */
    protected PlayVoiceEngine playVoiceEngine = null;

    public void setPlayVoiceEngine(PlayVoiceEngine engine) {
        this.playVoiceEngine = engine;
    }

    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages, final Boolean fowardflag);
}
