/*
 * Supplies the default view holder for each kind of chat-message row: system, revoked, single and
 * multi article, and notification rows, a send and a receive holder for text, share link, file,
 * voice, image, video and plugin messages, and a receive-only holder for standalone plugins. Each
 * getter does nothing but construct one concrete holder from com.welbefen.kit and return it typed
 * as the abstract holder the list expects. The class keeps no state, so its getters can be called
 * in any order and as often as rows need them.
 */
package com.welbefen.kit.ui.chat;

import com.welbefen.kit.MultiArticleMessageHolder;
import com.welbefen.kit.NotificationMessageHolder;
import com.welbefen.kit.PictureMessageViewHolder;
import com.welbefen.kit.PluginMessageViewHolder;
import com.welbefen.kit.PluginMessageViewHolder2;
import com.welbefen.kit.ReceiveFileMessageHolder;
import com.welbefen.kit.ReceiveImageHolder;
import com.welbefen.kit.ReceivePluginHolder;
import com.welbefen.kit.ReceiveShareLinkHolder;
import com.welbefen.kit.ReceiveTextHolder;
import com.welbefen.kit.SendTextItemHolder;
import com.welbefen.kit.SendVideoItemHolder;
import com.welbefen.kit.SendVoiceItemHolder;
import com.welbefen.kit.ShareLinkMessageViewHolder;
import com.welbefen.kit.SingleArticleMessageHolder;
import com.welbefen.kit.SystemMessageItemHolder;
import com.welbefen.kit.SystemMessageViewHolder2;
import com.welbefen.kit.FileMessageToViewHolder;
import com.welbefen.kit.VideoMessageFromViewHolder;
import com.welbefen.kit.VoiceMessageFromViewHolder;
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

/**
 * 用户获取聊天界面消息列表数据的拦截器,用来为各个列表提供响应的缺省处理办法。
 */
public class MXChatMessageInterceptor {
    /**
     * 获取系统消息类型ViewHolder
     */
    public SystemMessageViewHolder getSystemMessageViewHolder() {

        // A subclass may override any getter to swap the default holder, and each call builds
        // a new instance, so no two rows share one.
        SystemMessageViewHolder view = new SystemMessageItemHolder();

        return view;

    }

    /**
     * 获取撤回消息类型ViewHolder
     */
    public RevokedMessageViewHolder getRevokedMessageViewHolder() {

        // Revoked rows get SystemMessageViewHolder2, a different class from the
        // SystemMessageItemHolder used for system rows, so the two kinds can be restyled
        // separately.
        RevokedMessageViewHolder view = new SystemMessageViewHolder2();

        return view;

    }

    /**
     * 获取文章单条消息类型ViewHolder
     */
    public ArticleSingleViewHolder getArticleSingleViewHolder() {

        ArticleSingleViewHolder view = new SingleArticleMessageHolder();
        return view;

    }

    /**
     * 获取文章多条消息类型ViewHolder
     */
    public ArticleMultiViewHolder getArticleMultiViewHolder() {

        ArticleMultiViewHolder view = new MultiArticleMessageHolder();

        return view;

    }

    /**
     * Unlike the other getters, the local here is typed as the concrete NotificationMessageHolder.
     * The method still returns the abstract NotificationMessageViewHolder, so an override must
     * return that type.
     */
    public NotificationMessageViewHolder getNotificationMessageViewHolder() {

        NotificationMessageHolder vh = new NotificationMessageHolder();

        return vh;

    }

    /**
     * A lone semicolon is an empty class member and has no effect.
     */
    ;

    /**
     * 获取接收文本消息的ViewHolder
     */
    public ReceiveTextViewHolder getReceiveTextViewHolder() {

        ReceiveTextViewHolder vh = new ReceiveTextHolder();

        return vh;

    }

    /**
     * 获取发送文本消息的ViewHolder
     */
    public SendTextViewHolder getSendTextViewHolder() {

        SendTextViewHolder vh = new SendTextItemHolder();

        return vh;

    }

    /**
     * 获取接收分享消息的ViewHolder
     */
    public ReceiveShareLinkViewHolder getReceiveShareLinkViewHolder() {

        ReceiveShareLinkViewHolder vh = new ReceiveShareLinkHolder();

        return vh;

    }

    ;

    /**
     * 获取发送分享消息的ViewHolder
     */
    public SendShareLinkViewHolder getSendShareLinkViewHolder() {

        // The send-side share link row is backed by ShareLinkMessageViewHolder. For each
        // direction, the holder is set only by assignments like this one, not by the class names.
        SendShareLinkViewHolder vh = new ShareLinkMessageViewHolder();

        return vh;

    }

    /**
     * 获取接收文件消息的ViewHolder
     */
    public ReceiveFileViewHolder getReceiveFileViewHolder() {

        ReceiveFileViewHolder vh = new ReceiveFileMessageHolder();

        return vh;

    }

    /**
     * 获取发送文件消息的ViewHolder
     */
    public SendFileViewHolder getSendFileViewHolder() {

        // Outgoing files use FileMessageToViewHolder, while incoming files use
        // ReceiveFileMessageHolder above.
        SendFileViewHolder vh = new FileMessageToViewHolder();

        return vh;

    }

    /**
     * 获取接收语音消息的ViewHolder
     */
    public ReceiveVoiceViewHolder getReceiveVoiceViewHolder() {

        // Incoming voice uses VoiceMessageFromViewHolder, which pairs with SendVoiceItemHolder on
        // the send side.
        ReceiveVoiceViewHolder vh = new VoiceMessageFromViewHolder();

        return vh;

    }

    /**
     * 获取发送语音消息的ViewHolder
     */
    public SendVoiceViewHolder getSendVoiceViewHolder() {

        SendVoiceViewHolder vh = new SendVoiceItemHolder();

        return vh;

    }

    public ReceiveImageViewHolder getReceiveImageViewHolder() {

        ReceiveImageViewHolder vh = new ReceiveImageHolder();

        return vh;

    }

    public SendImageViewHolder getSendImageViewHolder() {

        // Outgoing images use PictureMessageViewHolder, not a Send-prefixed class.
        SendImageViewHolder vh = new PictureMessageViewHolder();

        return vh;

    }

    public ReceiveVideoViewHolder getReceiveVideoViewHolder() {

        // Incoming video uses VideoMessageFromViewHolder, which pairs with SendVideoItemHolder
        // below.
        ReceiveVideoViewHolder vh = new VideoMessageFromViewHolder();

        return vh;

    }

    public SendVideoViewHolder getSendVideoViewHolder() {

        SendVideoViewHolder vh = new SendVideoItemHolder();

        return vh;

    }

    public ReceivePluginViewHolder getReceivePluginViewHolder() {

        ReceivePluginViewHolder vh = new ReceivePluginHolder();

        return vh;

    }

    ;

    public SendPluginViewHolder getSendPluginViewHolder() {

        // Outgoing plugin rows use PluginMessageViewHolder2, while standalone plugin rows below
        // use PluginMessageViewHolder.
        SendPluginViewHolder vh = new PluginMessageViewHolder2();

        return vh;

    }

    /**
     * 独立插件模块，只接收不发送消息
     */
    public AlonePluginViewHolder getAlonePluginViewHolder() {
        // Standalone plugins have no send counterpart, so this is the only getter for them.
        AlonePluginViewHolder vh = new PluginMessageViewHolder();
        return vh;
    }


}
