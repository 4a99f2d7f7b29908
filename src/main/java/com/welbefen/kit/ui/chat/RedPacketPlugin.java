/*
 * Red-packet plugin. Its view is a fixed layout that does not depend on the message body. Sending
 * builds a JSON body with a launch URL, localized title, description and trademark strings, and
 * empty image URLs, then wraps it with this plugin's key and sends it as one message.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;

/**
 * 红包插件，用于发送一条红包插件消息
 * <p>{@link MXChatPlugin#getPluginView(Context , String)   MXChatPlugin.getPluginView(Context , String) }会返回mx_chat_plugin_redpocket的相应视图，
 * {@link MXChatPlugin#createPluginMessage(Context, MXChatPluginMessageSender) MXChatPlugin.createPluginMessage(Context , MXChatPluginMessageSender)}
 * 方法会向当前会话发送一条红包插件消息<br/>
 * <br/>
 * 关于类的扩展可以参照{@link VideoCallStatusPlugin}
 */
public class RedPacketPlugin extends MXChatPlugin {

    /**
     * These overrides only delegate to the base class, so behavior is unchanged.
     */
    @Override
    public void setKey(String key) {
        super.setKey(key);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public void setNameResStringID(int nameResStringID) {
        super.setNameResStringID(nameResStringID);
    }

    @Override
    public View getPluginView(Context context, String messageBody) {

        // The messageBody argument is ignored, so every red packet renders the same. Inflating
        // with a null root drops the layout root's layout params.
        View parentView = LayoutInflater.from(context).inflate(R.layout.mx_chat_plugin_redpocket, null);

        return parentView;
    }

    @Override
    public void createPluginMessage(Context context,
            MXChatPluginMessageSender sender) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("launch_url", "launchApp://chat");
        jsonObj.put("red_packet_title", context.getResources().getString(R.string.mx_red_packet_title));
        jsonObj.put("red_packet_description", context.getResources().getString(R.string.mx_red_packet_description));
        // The background and icon URLs are always sent as empty strings.
        jsonObj.put("red_packet_bg_normal_url", "");
        jsonObj.put("red_packet_bg_selected_url", "");
        jsonObj.put("red_packet_icon_url", "");
        jsonObj.put("red_packet_trademark", context.getResources().getString(R.string.mx_red_packet_trademask));

        // getKey() is null unless setKey was called earlier, and receivers match messages to a
        // plugin by this key.
        MXChatPluginMessge pluginMessge = new MXChatPluginMessge(jsonObj.toJSONString(), getKey());

        sender.sendSingleMessage(pluginMessge);
    }

}
