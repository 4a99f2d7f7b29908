package com.welbefen.kit.ui.chat;

import java.util.List;

/**
 * 该接口提供了向会话中发送消息的通用API,可在MXChatPlugin.createPluginMessage()方法中
 * {@link MXChatPlugin#createPluginMessage(Context, MXChatPluginMessageSender) MXChatPlugin.createPluginMessage(Context , MXChatPluginMessageSender)}
 * 被实例化,例如通过调用sender.sendSingleMessage(MXChatPluginMessage);
 * 来发送一条自定义的插件消息
 *
 * @see MXChatPlugin
 */
public interface MXChatPluginMessageSender {

    /**
     * 发送一条单一的插件消息
     *
     * @param pluginMessage 插件消息体对象
     * @see MXChatPlugin#createPluginMessage(Context, MXChatPluginMessageSender) MXChatPlugin.createPluginMessage(Context , MXChatPluginMessageSender)
     * @see MXChatPluginMessge
     */
    public void sendSingleMessage(MXChatPluginMessge pluginMessage);

    /**
     * 发送多条插件消息，典型场景就是向多个不同的会话中分别发送不同的插件消息内容
     *
     * @param pluginMessages 多个插件消息体对象
     * @see MXChatPlugin#createPluginMessage(Context, MXChatPluginMessageSender) MXChatPlugin.createPluginMessage(Context , MXChatPluginMessageSender)
     * @see MXChatPluginMessge
     */
    public void sendMultiMessage(List<MXChatPluginMessge> pluginMessages);
}
