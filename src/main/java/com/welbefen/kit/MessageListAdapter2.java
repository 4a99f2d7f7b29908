/*
 * Backs a chat ListView by turning each ConversationMessage into one of 22 row types, getting a
 * view holder for that type and binding the message to it. Holders for types 0 to 19 come from the
 * MXChatMessageInterceptor set through setMessageInterceptor, so that setter must run before the
 * first row is inflated; only the two placeholder types are built here directly. Selectable rows
 * store the user's check in the message's forward flag inside the shared list, and
 * getForwardedMessages scans that list so OnForwardChangeListener learns whether anything is
 * picked. One voice engine, made in the constructor and given the Handler from setHandler, serves
 * every voice row and autoPlayNextVoice.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.MXChatMessageInterceptor;
import com.welbefen.kit.ui.chat.PlayVoiceEngine;
import com.welbefen.kit.ui.chat.vh.AlonePluginViewHolder;
import com.welbefen.kit.ui.chat.vh.ArticleMultiViewHolder;
import com.welbefen.kit.ui.chat.vh.ArticleSingleViewHolder;
import com.welbefen.kit.ui.chat.vh.NotificationMessageViewHolder;
import com.welbefen.kit.ui.chat.vh.RevokedMessageViewHolder;
import com.welbefen.kit.ui.chat.vh.SystemMessageViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveFileViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveImageViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceivePluginViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveShareLinkViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveTextViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveVideoViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveVoiceViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendFileViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendImageViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendPluginViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendShareLinkViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendTextViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendVideoViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendVoiceViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings made through the setters are stored in fields and read again on each getView call, so a
 * change reaches a row only when that row is next bound.
 */
public class MessageListAdapter2 extends BaseAdapter {

    /**
     * Used to initialise the image loader, to create each holder's view, to bind every row and to
     * reach the main looper for delayed refreshes.
     */
    private Context mContext;

    /**
     * The caller's own list, held by reference and not copied. Edits the caller makes and the
     * forward flags written by row listeners both live in this one list, and getCount, getItem,
     * every bind and getForwardedMessages read it directly.
     */
    private List<ConversationMessage> messages;

    /**
     * Shared by every send and receive voice row and by autoPlayNextVoice. It is only ever
     * assigned a VoicePlayEngineImpl in the constructor, which is why the constructor and
     * setHandler can cast it.
     */
    private PlayVoiceEngine playVoiceEngine = null;

    /**
     * Passed only to the receive-side holders (text, voice, image, video, share link, file and
     * plugin); sent rows, article, alone-plugin and notification rows never get it.
     */
    private boolean isNeedSenderName = false;

    /**
     * Stays 0 unless setFirstUnreadMessageId is called.
     */
    private int firstUnreadMessageId = 0;

    /**
     * Given to every holder except system, revoked and placeholder rows as their view event
     * handler on each bind, and to the voice engine in setHandler. It is null until setHandler is
     * called.
     */
    private Handler handler;

    /**
     * Supplies the holders for types 0 to 19. getView calls it whenever it has to inflate a new
     * row of those types, so it has to be set before the list first draws.
     */
    private MXChatMessageInterceptor messageInterceptor = null;

    /**
     * Boxed flag handed to init and setSelectState of every selectable row. It changes only
     * through setSelectionMode, and rows pick up a new value only when they are rebound.
     */
    private Boolean selectionMode = false;

    /**
     * Told after each selection toggle whether any message in the list is flagged for forwarding.
     * The row listeners call it directly, so it must be set before any row's selection can change.
     */
    public OnForwardChangeListener forwardListener;

    /**
     * Keeps the context and the list, prepares the image loader, and creates the voice engine with
     * a reference back to this adapter.
     */
    public MessageListAdapter2(Context context, List<ConversationMessage> messages) {
        this.mContext = context;
        // Runs before any row exists, with the same context the rows are later created and bound
        // with.
        UiHelper.initImageLoader(this.mContext);
        this.messages = messages;
        // Made once per adapter; every voice row and the auto-play scan go through this one
        // object, so its playing position is shared by all of them.
        playVoiceEngine = new VoicePlayEngineImpl();
        ((VoicePlayEngineImpl) playVoiceEngine).setAdapter(this);
    }

    /**
     * Delegates to the shared voice engine; the flag lives there, not in the adapter.
     */
    public boolean isPlaying() {
        return playVoiceEngine.isPlaying();
    }

    /**
     * Writes the flag straight into the engine, the same one every voice row holds.
     */
    public void setPlaying(boolean playing) {
        playVoiceEngine.setPlaying(playing);
    }

    /**
     * Stores the handler for later binds and also passes it to the engine. Rows already on screen
     * keep the old handler until getView rebinds them.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        ((VoicePlayEngineImpl) playVoiceEngine).setHandler(handler);
    }

    /**
     * Replacing the interceptor later affects only rows inflated afterwards: a recycled view keeps
     * the holder it was built with, because the reuse branch reads that holder back from the view
     * tag.
     */
    public void setMessageInterceptor(MXChatMessageInterceptor messageInterceptor) {
        this.messageInterceptor = messageInterceptor;
    }

    /**
     * Forwarded only to notification rows, as the second argument of their init.
     */
    public void setFirstUnreadMessageId(int firstUnreadMessageId) {
        this.firstUnreadMessageId = firstUnreadMessageId;
    }

    /**
     * Takes effect for receive rows the next time they are bound.
     */
    public void setNeedSenderName(boolean needSenderName) {
        this.isNeedSenderName = needSenderName;
    }

    /**
     * One row per message, placeholders and revoked entries included; an empty list gives zero
     * rows.
     */
    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * Returns the ConversationMessage at that position as a plain Object; valid positions are
     * those of the backing list.
     */
    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable: inserting a message above shifts
     * every later id by one.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Maps each mode to a fixed type number from 0 to 21. getView uses the same numbers to pick
     * and recast holders, so a change here needs the same change in both type switches of getView,
     * in the mode switch that binds, and in getViewTypeCount. For example a SENDER_VOICE message
     * gives 6, so ListView only hands back a view tagged with a SendVoiceViewHolder for it.
     */
    @Override
    public int getItemViewType(int position) {
        ConversationMessage message = messages.get(position);
        ConversationMessage.Mode mode = message.getMessageMode();
        switch (mode) {
            case SYSTEM:
                return 0;
            case ARTICLE_SINGLE:
                return 1;
            case ARTICLE_MULTI:
                return 2;
            case RECEIVE_TEXT:
                return 3;
            case SENDER_TEXT:
                return 4;
            case RECEIVE_VOICE:
                return 5;
            case SENDER_VOICE:
                return 6;
            case RECEIVE_IMAGE:
                return 7;
            case SENDER_IMAGE:
                return 8;
            case RECEIVE_VIDEO:
                return 9;
            case SENDER_VIDEO:
                return 10;
            // Both graph modes are drawn by the share-link holders, as types 11 and 12.
            case RECEIVE_GRAPH:
                return 11;
            case SENDER_GRAPH:
                return 12;
            case RECEIVE_FILE:
                return 13;
            case SENDER_FILE:
                return 14;
            case RECEIVE_PLUGIN:
                return 15;
            case SENDER_PLUGIN:
                return 16;
            case ALONE_PLUGIN:
                return 17;
            case NOTIFICATION:
                return 18;
            case REVOKED:
                return 19;
            // The two placeholder modes get the last two type numbers, which are the only ones not
            // served by the interceptor.
            case PLACE_HOLDER:
                return 20;
            case BIG_PLACE_HOLDER:
                return 21;
        }
        // Reached for any mode not listed above, which is then given the system row type.
        return 0;
    }

    /**
     * Must be one more than the highest type getItemViewType returns (21), because ListView keeps
     * a recycle bin per type and expects every type index to lie below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 22;
    }


    /**
     * Works in two steps. First it gets the holder for the row's type, either newly made and
     * stored as the view's tag or read back from the recycled view's tag; then it switches on the
     * message mode to push context, position, list and flags into that holder. Only the local for
     * the current type is assigned, so the type switches and the mode switch must agree on which
     * mode goes with which holder.
     */
    @Override
    public View getView(final int postion, View convertView, ViewGroup parent) {
        // One local per holder kind; all start null and only the one matching this row's type is
        // assigned below.
        RevokedMessageViewHolder revokedMessageViewHolder = null;
        SystemMessageViewHolder systemMessageViewHolder = null;

        ArticleSingleViewHolder articleSingleViewHolder = null;
        ArticleMultiViewHolder articleMultiViewHolder = null;

        NotificationMessageViewHolder notificationMessageViewHolder = null;

        ReceiveTextViewHolder receiveTextViewHolder = null;
        SendTextViewHolder sendTextViewHolder = null;

        ReceiveShareLinkViewHolder receiveShareLinkViewHolder = null;
        SendShareLinkViewHolder sendShareLinkViewHolder = null;

        ReceiveFileViewHolder receiveFileViewHolder = null;
        SendFileViewHolder sendFileViewHolder = null;

        ReceiveVoiceViewHolder receiveVoiceViewHolder = null;
        SendVoiceViewHolder sendVoiceViewHolder = null;

        ReceiveImageViewHolder receiveImageViewHolder = null;
        SendImageViewHolder sendImageViewHolder = null;

        ReceiveVideoViewHolder receiveVideoViewHolder = null;
        SendVideoViewHolder sendVideoViewHolder = null;

        ReceivePluginViewHolder receivePluginViewHolder = null;
        SendPluginViewHolder sendPluginViewHolder = null;
        AlonePluginViewHolder alonePluginViewHolder = null;

        // ListView passes back a recycled view only for a position of the same type, which is what
        // makes the casts in the reuse branch hold.
        View view = convertView;
        // Looked up once for the mode switch; the selection listeners below look the message up
        // again through postion each time they fire.
        final ConversationMessage message = messages.get(postion);
        // No recycled view: ask the interceptor for a fresh holder, let it create its view, and
        // keep the holder as the tag so a later recycle can find it.
        if (null == view) {
            switch (getItemViewType(postion)) {
                case 0:
                    systemMessageViewHolder = messageInterceptor.getSystemMessageViewHolder();
                    view = systemMessageViewHolder.createCurrentView(
                            mContext);
                    view.setTag(systemMessageViewHolder);
                    break;
                case 1:
                    articleSingleViewHolder = messageInterceptor.getArticleSingleViewHolder();
                    view = articleSingleViewHolder.createCurrentView(
                            mContext);
                    view.setTag(articleSingleViewHolder);
                    break;
                case 2:
                    articleMultiViewHolder = messageInterceptor.getArticleMultiViewHolder();
                    view = articleMultiViewHolder.createCurrentView(
                            mContext);
                    view.setTag(articleMultiViewHolder);
                    break;
                case 3:
                    receiveTextViewHolder = messageInterceptor.getReceiveTextViewHolder();
                    view = receiveTextViewHolder.createCurrentView(
                            mContext);
                    view.setTag(receiveTextViewHolder);
                    break;
                case 4:
                    sendTextViewHolder = messageInterceptor.getSendTextViewHolder();
                    view = sendTextViewHolder.createCurrentView(
                            mContext);
                    view.setTag(sendTextViewHolder);
                    break;
                case 5:
                    receiveVoiceViewHolder = messageInterceptor.getReceiveVoiceViewHolder();
                    view = receiveVoiceViewHolder.createCurrentView(
                            mContext);
                    view.setTag(receiveVoiceViewHolder);
                    break;
                case 6:
                    sendVoiceViewHolder = messageInterceptor.getSendVoiceViewHolder();
                    view = sendVoiceViewHolder.createCurrentView(
                            mContext);
                    view.setTag(sendVoiceViewHolder);
                    break;
                case 7:
                    receiveImageViewHolder = messageInterceptor.getReceiveImageViewHolder();
                    view = receiveImageViewHolder.createCurrentView(
                            mContext);
                    view.setTag(receiveImageViewHolder);
                    break;
                case 8:
                    sendImageViewHolder = messageInterceptor.getSendImageViewHolder();
                    view = sendImageViewHolder.createCurrentView(
                            mContext);
                    view.setTag(sendImageViewHolder);
                    break;
                case 9:
                    receiveVideoViewHolder = messageInterceptor.getReceiveVideoViewHolder();
                    view = receiveVideoViewHolder.createCurrentView(
                            mContext);
                    view.setTag(receiveVideoViewHolder);
                    break;
                case 10:
                    sendVideoViewHolder = messageInterceptor.getSendVideoViewHolder();
                    view = sendVideoViewHolder.createCurrentView(
                            mContext);
                    view.setTag(sendVideoViewHolder);
                    break;
                case 11:
                    receiveShareLinkViewHolder = messageInterceptor.getReceiveShareLinkViewHolder();
                    view = receiveShareLinkViewHolder.createCurrentView(mContext);
                    view.setTag(receiveShareLinkViewHolder);
                    break;
                case 12:
                    sendShareLinkViewHolder = messageInterceptor.getSendShareLinkViewHolder();
                    view = sendShareLinkViewHolder.createCurrentView(mContext);
                    view.setTag(sendShareLinkViewHolder);
                    break;
                case 13:
                    receiveFileViewHolder = messageInterceptor.getReceiveFileViewHolder();
                    view = receiveFileViewHolder.createCurrentView(mContext);
                    view.setTag(receiveFileViewHolder);
                    break;
                case 14:
                    sendFileViewHolder = messageInterceptor.getSendFileViewHolder();
                    view = sendFileViewHolder.createCurrentView(mContext);
                    view.setTag(sendFileViewHolder);
                    break;
                case 15:
                    receivePluginViewHolder = messageInterceptor.getReceivePluginViewHolder();
                    view = receivePluginViewHolder.createCurrentView(mContext);
                    view.setTag(receivePluginViewHolder);
                    break;
                case 16:
                    sendPluginViewHolder = messageInterceptor.getSendPluginViewHolder();
                    view = sendPluginViewHolder.createCurrentView(mContext);
                    view.setTag(sendPluginViewHolder);
                    break;
                case 17:
                    alonePluginViewHolder = messageInterceptor.getAlonePluginViewHolder();
                    view = alonePluginViewHolder.createCurrentView(mContext);
                    view.setTag(alonePluginViewHolder);
                    break;
                case 18:
                    notificationMessageViewHolder = messageInterceptor.getNotificationMessageViewHolder();
                    view = notificationMessageViewHolder.createCurrentView(
                            mContext);
                    view.setTag(notificationMessageViewHolder);
                    break;
                case 19:
                    revokedMessageViewHolder = messageInterceptor.getRevokedMessageViewHolder();
                    view = revokedMessageViewHolder.createCurrentView(mContext);
                    view.setTag(revokedMessageViewHolder);
                    break;
                case 20:
                    // The two placeholder holders are made here directly rather than through the
                    // interceptor, and the bind step below does nothing further with them.
                    ReceivePluginPlaceholderHolder placeholderHolder = new ReceivePluginPlaceholderHolder();
                    view = placeholderHolder.createCurrentView(mContext);
                    view.setTag(placeholderHolder);
                    break;
                case 21:
                    ReceivePlaceholderViewHolder placeholderViewHolder = new ReceivePlaceholderViewHolder();
                    view = placeholderViewHolder.createCurrentView(mContext);
                    view.setTag(placeholderViewHolder);
                    break;
            }
        } else {
            // Recycled view: its tag is the holder made when the view was first built for this
            // same type, so only a cast is needed.
            switch (getItemViewType(postion)) {
                case 0:
                    systemMessageViewHolder = (SystemMessageViewHolder) view.getTag();
                    break;
                case 1:
                    articleSingleViewHolder = (ArticleSingleViewHolder) view.getTag();
                    break;
                case 2:
                    articleMultiViewHolder = (ArticleMultiViewHolder) view.getTag();
                    break;
                case 3:
                    receiveTextViewHolder = (ReceiveTextViewHolder) view.getTag();
                    break;
                case 4:
                    sendTextViewHolder = (SendTextViewHolder) view.getTag();
                    break;
                case 5:
                    receiveVoiceViewHolder = (ReceiveVoiceViewHolder) view.getTag();
                    break;
                case 6:
                    sendVoiceViewHolder = (SendVoiceViewHolder) view.getTag();
                    break;
                case 7:
                    receiveImageViewHolder = (ReceiveImageViewHolder) view.getTag();
                    break;
                case 8:
                    sendImageViewHolder = (SendImageViewHolder) view.getTag();
                    break;
                case 9:
                    receiveVideoViewHolder = (ReceiveVideoViewHolder) view.getTag();
                    break;
                case 10:
                    sendVideoViewHolder = (SendVideoViewHolder) view.getTag();
                    break;
                case 11:
                    receiveShareLinkViewHolder = (ReceiveShareLinkViewHolder) view.getTag();
                    break;
                case 12:
                    sendShareLinkViewHolder = (SendShareLinkViewHolder) view.getTag();
                    break;
                case 13:
                    receiveFileViewHolder = (ReceiveFileViewHolder) view.getTag();
                    break;
                case 14:
                    sendFileViewHolder = (SendFileViewHolder) view.getTag();
                    break;
                case 15:
                    receivePluginViewHolder = (ReceivePluginViewHolder) view.getTag();
                    break;
                case 16:
                    sendPluginViewHolder = (SendPluginViewHolder) view.getTag();
                    break;
                case 17:
                    alonePluginViewHolder = (AlonePluginViewHolder) view.getTag();
                    break;
                case 18:
                    notificationMessageViewHolder = (NotificationMessageViewHolder) view.getTag();
                    break;
                case 19:
                    revokedMessageViewHolder = (RevokedMessageViewHolder) view.getTag();
                    break;
                case 20:
                    ReceivePluginPlaceholderHolder placeholderHolder = (ReceivePluginPlaceholderHolder) view.getTag();
                    break;
                case 21:
                    ReceivePlaceholderViewHolder placeholderViewHolder = (ReceivePlaceholderViewHolder) view.getTag();
                    break;
            }
        }

        // Binding step, keyed on the mode instead of the type number; each case uses the holder
        // local filled in above for the matching type.
        switch (message.getMessageMode()) {
            case SYSTEM:
                // System rows get no handler and no selection support; only context, position and
                // list.
                systemMessageViewHolder.init(mContext, postion, messages);
                break;
            case ARTICLE_SINGLE:
                // Article rows take the handler but are not selectable, so they get no listener or
                // check state.
                articleSingleViewHolder.setViewEventHandler(handler);
                articleSingleViewHolder.init(mContext, postion, messages);
                break;
            case ARTICLE_MULTI:
                articleMultiViewHolder.setViewEventHandler(handler);
                articleMultiViewHolder.init(mContext, postion, messages);
                break;
            case SENDER_TEXT:
                // Selectable rows all follow one order: handler (plus sender-name flag on receive
                // rows and the engine on voice rows), then init with selectionMode, then a new
                // selection listener, then the check state taken from the message's forward flag.
                sendTextViewHolder.setViewEventHandler(handler);
                sendTextViewHolder.init(mContext, postion, messages, selectionMode);
                ((SendTextItemHolder) sendTextViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        // Writes the choice into the message itself, so it stays with the message
                        // when the view is recycled; postion is the value captured when this row
                        // was last bound.
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        // Redraws every row so all visible rows reflect the new flag.
                        MessageListAdapter2.this.notifyDataSetChanged();
                        // Rescans the whole list; the listener gets true while at least one
                        // message is flagged and false once the last one is cleared. Example: with
                        // the messages at 2 and 5 flagged, unchecking 5 still reports true;
                        // unchecking 2 afterwards reports false.
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                // The stored flag decides the check state on every bind, so the mark follows the
                // message rather than the recycled view, and selectionMode decides whether the
                // selector is shown.
                if (messages.get(postion).isForward()) {
                    ((SendTextItemHolder) sendTextViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((SendTextItemHolder) sendTextViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case RECEIVE_TEXT:
                receiveTextViewHolder.setViewEventHandler(handler);
                // Receive rows also get the sender-name flag before init.
                receiveTextViewHolder.setNeedSenderName(isNeedSenderName);
                receiveTextViewHolder.init(mContext, postion, messages, selectionMode);
                ((ReceiveTextHolder) receiveTextViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((ReceiveTextHolder) receiveTextViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((ReceiveTextHolder) receiveTextViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case SENDER_VOICE:
                sendVoiceViewHolder.setViewEventHandler(handler);
                // Voice rows are handed the shared engine before init, the same object
                // autoPlayNextVoice asks for the playing position.
                sendVoiceViewHolder.setPlayVoiceEngine(this.playVoiceEngine);
                sendVoiceViewHolder.init(mContext, postion, messages, selectionMode);
                ((SendVoiceItemHolder) sendVoiceViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((SendVoiceItemHolder) sendVoiceViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((SendVoiceItemHolder) sendVoiceViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case RECEIVE_VOICE:
                receiveVoiceViewHolder.setViewEventHandler(handler);
                receiveVoiceViewHolder.setNeedSenderName(this.isNeedSenderName);
                // Same engine as the sent voice rows, so a received voice and a sent voice draw on
                // one playback state.
                receiveVoiceViewHolder.setPlayVoiceEngine(playVoiceEngine);
                receiveVoiceViewHolder.init(mContext, postion, messages, selectionMode);
                ((VoiceMessageFromViewHolder) receiveVoiceViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);

                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((VoiceMessageFromViewHolder) receiveVoiceViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((VoiceMessageFromViewHolder) receiveVoiceViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case RECEIVE_IMAGE:
                receiveImageViewHolder.setViewEventHandler(handler);
                // Received images get the sender-name flag; the sent image case below is otherwise
                // the same.
                receiveImageViewHolder.setNeedSenderName(this.isNeedSenderName);
                receiveImageViewHolder.init(mContext, postion, messages, selectionMode);
                ((ReceiveImageHolder) receiveImageViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((ReceiveImageHolder) receiveImageViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((ReceiveImageHolder) receiveImageViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case SENDER_IMAGE:
                sendImageViewHolder.setViewEventHandler(handler);
                sendImageViewHolder.init(mContext, postion, messages, selectionMode);
                ((PictureMessageViewHolder) sendImageViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((PictureMessageViewHolder) sendImageViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((PictureMessageViewHolder) sendImageViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case RECEIVE_VIDEO:
                receiveVideoViewHolder.setViewEventHandler(handler);
                // Received video follows the same selectable pattern, with the sender-name flag
                // set first.
                receiveVideoViewHolder.setNeedSenderName(this.isNeedSenderName);
                receiveVideoViewHolder.init(mContext, postion, messages, selectionMode);
                ((VideoMessageFromViewHolder) receiveVideoViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((VideoMessageFromViewHolder) receiveVideoViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((VideoMessageFromViewHolder) receiveVideoViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case SENDER_VIDEO:
                sendVideoViewHolder.setViewEventHandler(handler);
                // Sent video rows get no sender-name flag.
                sendVideoViewHolder.init(mContext, postion, messages, selectionMode);
                ((SendVideoItemHolder) sendVideoViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((SendVideoItemHolder) sendVideoViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((SendVideoItemHolder) sendVideoViewHolder).setSelectState(selectionMode, false);
                }
                break;
            // RECEIVE_GRAPH is drawn by the receiving share-link holder built for type 11.
            case RECEIVE_GRAPH:
                receiveShareLinkViewHolder.setViewEventHandler(handler);
                receiveShareLinkViewHolder.setNeedSenderName(this.isNeedSenderName);
                receiveShareLinkViewHolder.init(mContext, postion, messages, selectionMode);
                ((ReceiveShareLinkHolder) receiveShareLinkViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((ReceiveShareLinkHolder) receiveShareLinkViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((ReceiveShareLinkHolder) receiveShareLinkViewHolder).setSelectState(selectionMode, false);
                }
                break;
            // SENDER_GRAPH uses the sending share-link holder built for type 12.
            case SENDER_GRAPH:
                sendShareLinkViewHolder.setViewEventHandler(handler);
                sendShareLinkViewHolder.init(mContext, postion, messages, selectionMode);
                ((ShareLinkMessageViewHolder) sendShareLinkViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((ShareLinkMessageViewHolder) sendShareLinkViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((ShareLinkMessageViewHolder) sendShareLinkViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case RECEIVE_FILE:
                receiveFileViewHolder.setViewEventHandler(handler);
                // Received files get the sender-name flag like the other receive rows.
                receiveFileViewHolder.setNeedSenderName(this.isNeedSenderName);
                receiveFileViewHolder.init(mContext, postion, messages, selectionMode);
                ((ReceiveFileMessageHolder) receiveFileViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((ReceiveFileMessageHolder) receiveFileViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((ReceiveFileMessageHolder) receiveFileViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case SENDER_FILE:
                sendFileViewHolder.setViewEventHandler(handler);
                // Sent files follow the selectable pattern without a sender-name flag.
                sendFileViewHolder.init(mContext, postion, messages, selectionMode);
                ((FileMessageToViewHolder) sendFileViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((FileMessageToViewHolder) sendFileViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((FileMessageToViewHolder) sendFileViewHolder).setSelectState(selectionMode, false);
                }
                break;
            // A standalone plugin row is selectable like the others but gets no sender-name flag.
            case ALONE_PLUGIN:
                alonePluginViewHolder.setViewEventHandler(handler);
                alonePluginViewHolder.init(mContext, postion, messages, selectionMode);
                ((PluginMessageViewHolder) alonePluginViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((PluginMessageViewHolder) alonePluginViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((PluginMessageViewHolder) alonePluginViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case RECEIVE_PLUGIN:
                receivePluginViewHolder.setViewEventHandler(handler);
                // Received plugins get the sender-name flag before init.
                receivePluginViewHolder.setNeedSenderName(this.isNeedSenderName);
                receivePluginViewHolder.init(mContext, postion, messages, selectionMode);
                ((ReceivePluginHolder) receivePluginViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((ReceivePluginHolder) receivePluginViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((ReceivePluginHolder) receivePluginViewHolder).setSelectState(selectionMode, false);
                }
                break;
            case SENDER_PLUGIN:
                sendPluginViewHolder.setViewEventHandler(handler);
                // Sent plugin rows are bound the same way without the sender-name flag.
                sendPluginViewHolder.init(mContext, postion, messages, selectionMode);
                ((PluginMessageViewHolder2) sendPluginViewHolder).setOnSelectedListener(new SelectableMessageViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelectedChanged(Boolean checked) {
                        if (checked) {
                            messages.get(postion).setForward(true);
                        } else {
                            messages.get(postion).setForward(false);
                        }
                        MessageListAdapter2.this.notifyDataSetChanged();
                        if (null == getForwardedMessages() || getForwardedMessages().size() == 0) {
                            forwardListener.onSelectionChanged(false);
                        } else {
                            forwardListener.onSelectionChanged(true);
                        }
                    }
                });
                if (messages.get(postion).isForward()) {
                    ((PluginMessageViewHolder2) sendPluginViewHolder).setSelectState(selectionMode, true);
                } else {
                    ((PluginMessageViewHolder2) sendPluginViewHolder).setSelectState(selectionMode, false);
                }
                break;
            // Notification rows are the only ones given firstUnreadMessageId, passed to init ahead
            // of the position.
            case NOTIFICATION:
                notificationMessageViewHolder.setViewEventHandler(handler);
                notificationMessageViewHolder.init(mContext, this.firstUnreadMessageId, postion, messages);
                break;
            // Revoked rows only receive context, position and list; they take no handler and
            // cannot be selected.
            case REVOKED:
                revokedMessageViewHolder.init(mContext, postion, messages);
                break;
            // Placeholder rows keep whatever their holder built and are not bound to the message.
            case PLACE_HOLDER:
                break;
            case BIG_PLACE_HOLDER:
                break;

        }

        // Either the recycled view or the new one, now bound to this position.
        return view;
    }

    // Plays the next new received voice message after the one currently playing.
    public void autoPlayNextVoice() {
        // Scans from the top for the first received voice message after the engine's playing
        // position. A new one is played; an already heard one, no match at all, or an engine that
        // does not loop each unmute the player and start nothing. Example: with modes [text,
        // receive voice playing at 1, text, new receive voice, receive voice], index 3 is the
        // first match, playVoice(3) runs, and since 3 + 1 is not 5 the mute state is left alone.
        // An empty list leaves the player untouched.
        for (int i = 0; i < messages.size(); i++) {
            ConversationMessage message = messages.get(i);
            // Checked on the first pass, so when looping is off the player is unmuted and the scan
            // ends at once.
            if (!playVoiceEngine.isNeedLoop()) {
                AudioPlayer.getInstance().setMuted(false);
                break;
            }
            // Only entries after the one playing are candidates; earlier voice messages and all
            // other modes are passed over.
            if (i > playVoiceEngine.getPlayingVoicePosition() &&
                    message.getMessageMode() == ConversationMessage.Mode.RECEIVE_VOICE) {
                // The first later received voice decides the outcome: one that is not new stops
                // the chain and unmutes.
                if (!message.isNewVoiceMessage()) {
                    AudioPlayer.getInstance().setMuted(false);
                    break;
                }

                if (message.isNewVoiceMessage()) {
                    // The engine is given the list index of the message to play.
                    playVoiceEngine.playVoice(i);
                }
                // When the message just started is the last in the list, the player is unmuted
                // now, since no later voice can follow it.
                if ((i + 1) == messages.size()) {
                    AudioPlayer.getInstance().setMuted(false);
                }
                break;
            } else if (i + 1 == messages.size()) {
                AudioPlayer.getInstance().setMuted(false);
            }
        }
    }

    /**
     * Schedules a full refresh 250 ms later on the main thread. Each call posts its own refresh,
     * so several calls in a row give several redraws.
     */
    public void notifyDataSetChangedDelayed(ConversationMessage message, UploadAttachment attachment) {
        // A new Handler on the context's main looper each time, so the refresh runs on the UI
        // thread even when this is called from a worker thread.
        Handler refresh = new Handler(mContext.getMainLooper());
        refresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 250);
    }

    /**
     * Returns a new list of every message whose forward flag is set, in list order; it is empty
     * rather than null when nothing is flagged. Each call is a full pass over the messages.
     */
    public List<ConversationMessage> getForwardedMessages() {

        List<ConversationMessage> forwardMessages = new ArrayList<ConversationMessage>();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).isForward()) {
                forwardMessages.add(messages.get(i));
            }

        }
        return forwardMessages;
    }

    /**
     * Stored only; visible rows show the new mode after the next notifyDataSetChanged or rebind.
     */
    public void setSelectionMode(Boolean mode) {
        this.selectionMode = mode;

    }

    /**
     * Must be in place before any row's selection can change, since the row listeners call it
     * directly.
     */
    public void setForwardListener(OnForwardChangeListener forwardListener) {
        this.forwardListener = forwardListener;
    }

    /**
     * Receives true while at least one message is flagged for forwarding and false when none is.
     */
    public interface OnForwardChangeListener {
        void onSelectionChanged(Boolean hasSelection);
    }

}
