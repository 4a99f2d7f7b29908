/*
 * Abstract base for chat input plugins. It stores each plugin's identity (key, name string, name
 * resource id, icon resource id) and three display flags. A subclass must implement getPluginView,
 * which renders a received message body into a View, and createPluginMessage, which builds a
 * message and hands it to the given MXChatPluginMessageSender. The key links the two sides:
 * RedPacketPlugin passes getKey() into each MXChatPluginMessge it sends.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.view.View;

/**
 * M3消息界面的插件基类,实现了基本的操作方法,其他插件可以通过扩展该基类,来实现各种自定义的功能
 */
public abstract class MXChatPlugin {

    /**
     * 插件的唯一key
     */
    protected String key;

    /**
     * 插件名字的字符串
     */
    protected String name;
    /**
     * 插件名称的资源id
     */
    protected int    nameResStringID;
    /**
     * 插件的icon图片的资源id,例如(R.drawable.mx_plugin_type_clound_disk)
     */
    protected int    drawableResID;
    /**
     * 插件是否可用
     */
    protected boolean parentViewEnable = true;

    /**
     * 插件是否显示在消息框的底部
     */
    protected boolean showInIMFooter = false;

    /**
     * 是否需要计算插件的未读标志
     */
    protected boolean calculateUnReadFlag = false;


    /**
     * @return 返回插件的唯一key
     */
    public String getKey() {
        // Returns null until setKey is called. RedPacketPlugin sends this value as the message's
        // plugin key, so set it before createPluginMessage runs.
        return key;
    }

    /**
     * 设置插件的唯一key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return 获取插件名称的字符串
     */
    public String getName() {
        // The name string and nameResStringID are stored side by side, and nothing in this class
        // chooses between them.
        return name;
    }

    /**
     * 设置插件名字的字符串
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return 获取插件名称的资源id
     */
    public int getNameResStringID() {
        return nameResStringID;
    }

    /**
     * 设置插件名称的资源id
     *
     * @param nameResStringID
     */
    public void setNameResStringID(int nameResStringID) {
        this.nameResStringID = nameResStringID;
    }

    /**
     * @return 获取插件的icon图片的资源id, 例如(R.drawable.mx_plugin_type_clound_disk)
     */
    public int getDrawableResID() {
        // Defaults to 0 when no icon has been set.
        return drawableResID;
    }

    /**
     * 设置插件的icon图片的资源id
     *
     * @param drawableResID
     */
    public void setDrawableResID(int drawableResID) {
        this.drawableResID = drawableResID;
    }

    /**
     * @return 获取插件是否可用的状态
     */
    public boolean isParentViewEnable() {
        // Defaults to true, so a plugin is enabled unless a caller turns it off.
        return parentViewEnable;
    }

    /**
     * 设置插件入口在九宫格中是否可用
     */
    public void setParentViewEnable(boolean parentViewEnable) {
        this.parentViewEnable = parentViewEnable;
    }

    /**
     * 获取插件的视图,在插件发送消息后会回调该方法,
     * 在这个方法中可以实现对插件自定制的视图实现,
     * example: #{RedPacketPlugin}
     *
     * @param context     安卓的上下文环境对象
     * @param messageBody 插件发送消息的数据内容
     * @return 插件视图
     */
    public abstract View getPluginView(Context context, String messageBody);

    /**
     * 创建一条插件消息
     *
     * @param context 安卓的上下文环境对象
     * @param sender  插件消息的发送器，该发送器提供了向会话中发送消息的通用API,
     *                可在调用createPluginMessage的方法时，被实例化，例如通过调用sender.sendSingleMessage(pluginMessage);
     *                来发送一条自定义的插件消息，消息的内容就是pluginMessage对象的数据值
     * @see com.welbefen.kit.ui.chat.RedPacketPlugin
     * @see com.welbefen.kit.ui.chat.MXChatPluginMessge
     */
    public abstract void createPluginMessage(Context context, MXChatPluginMessageSender sender);

    /**
     * Defaults to false, so a plugin is not placed in the IM footer unless a caller opts in.
     */
    public boolean isShowInIMFooter() {

        return showInIMFooter;

    }

    public void setShowInIMFooter(boolean showInIMFooter) {

        this.showInIMFooter = showInIMFooter;

    }

    /**
     * Defaults to false, so no unread flag is calculated unless enabled.
     */
    public boolean isCalculateUnReadFlag() {
        return calculateUnReadFlag;
    }

    public void setCalculateUnReadFlag(boolean calculateUnReadFlag) {
        this.calculateUnReadFlag = calculateUnReadFlag;
    }

}
