/*
 * A serializable carrier that pairs a plugin key with a message body string. toJsonString wraps
 * the two into a single object of the form {"data": ..., "key": ...} for sending.
 */
package com.welbefen.kit.ui.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * M3 sdk 标准化插件消息类
 * 所有的插件(如语音、小视频、红包)消息，都以json格式，封装到messageBody字段中,
 * MXChatPluginMessge为封装消息中数据的接口对象
 */
public class MXChatPluginMessge implements Serializable {

    /**
     * Keep this fixed so that serialized instances still deserialize after the class changes.
     */
    private static final long serialVersionUID = -560349503539734554L;

    /**
     * 插件消息的内容
     */
    private String messageBody;

    /**
     * 区分插件的唯一key
     * example: #{RedPacketPlugin}
     *
     * @see MXChatPlugin
     */
    private String pluginKey;

    public MXChatPluginMessge(String messageBody, String pluginKey) {
        this.messageBody = messageBody;
        this.pluginKey = pluginKey;
    }

    /**
     * 获取插件消息的内容
     *
     * @return 插件消息的内容
     */
    public String getMessageBody() {
        return messageBody;
    }

    /**
     * 设置插件消息的内容
     *
     * @param messageBody
     */
    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    /**
     * 获取插件消息的pluginKey
     *
     * @return 插件消息的pluginKey
     */
    public String getPluginKey() {
        return pluginKey;
    }

    /**
     * 设置插件消息的pluginKey
     *
     * @param pluginKey
     */
    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    /**
     * 将messageBody和pluginKey转化为Json字符串
     *
     * @return 包含messageBody和pluginKey的Json字符串
     */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        JSONObject data = null;
        try {
            // When the body parses as a JSON object, it is nested as an object. When parsing
            // throws or yields null, the raw string is stored instead. For example, body {"a":1}
            // with key k gives {"data":{"a":1},"key":"k"}, while a plain-text body becomes a
            // string value under "data".
            data = JSON.parseObject(getMessageBody());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            object.put("data", data);
        } else {
            object.put("data", getMessageBody());
        }
        object.put("key", getPluginKey());
        return object.toJSONString();
    }
}
