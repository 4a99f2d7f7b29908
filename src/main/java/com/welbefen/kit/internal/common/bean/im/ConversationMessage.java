/*
 * Holds one chat message as a serializable bean whose fields mirror stored or received message
 * data, and works out from them how the message is shown. getMessageMode picks a Mode from the
 * system flag, the placeholder flags, message_type and whether sender_id equals current_user_id.
 * Several fields exist twice, as a JSON string and as an object view. The convert methods parse
 * articles_json, localAttach_json, graph_json and body_text into articleList, uploadFiles,
 * shareLink and the plugin fields, and two of them write the objects back to JSON. Callers must
 * run the matching convert method before reading an object view, because nothing is converted on
 * demand.
 */
package com.welbefen.kit.internal.common.bean.im;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.ui.chat.MXChatPlugin;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConversationMessage implements Serializable {

    /**
     * Fixed so that serialized messages stay readable while the field set stays compatible;
     * changing it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 5517557822113153868L;

    private int id;// 消息自增ID
    private int message_id;

    private int conversation_id;// 所属群组ID
    private int current_user_id;// 当前用户ID

    private int network_id;// MxID

    private int sender_id;// 发送用户ID

    private String type;// CONVERSATION_STATUS、MESSAGE，其中CONVERSATION_STATUS是消息，MESSAGE是人和人的消息

    /**
     * Kept as a string; isSystem and getMessageMode treat it as true only when it equals "true"
     * ignoring case, so null, "1" or "yes" all count as false.
     */
    private String system;// 是否是系统通知

    private String message_type;// 消息类型

    private String created_at;// 消息创建时间

    /**
     * Starts at -999 until a setter replaces it; nothing else in this class reads the value.
     */
    private int direct_to_user_id = -999;// 直接发送人Id

    // 消息分为消息体和图文两部分组成
    private String body_text;// 消息内容

    /**
     * getMessageMode and isSingleArticle treat exactly 1 as a single article; 0, 2 or any other
     * count gives the multi-article mode.
     */
    private int article_count;// 图文消息的数量，1：单图文消息，其他：多图文消息

    /**
     * Source for convertArticleList; articleList stays null until that method parses a non-empty
     * value.
     */
    private String articles_json;// 图文消息的json字段

    private String invalid_time;//消息失效时间

    private List<ConversationMessageArticle> articleList;

    /**
     * JSON array of objects with a "path" and an optional "name"; convertUploadFiles reads it into
     * uploadFiles and convertUploadFilesJson writes it back.
     */
    private String localAttach_json;// 本地待上传附件的json内容

    private List<UploadFile> uploadFiles;// 内存中存放的待上传文件

    private String content_type;

    private int file_id;// 文件Id

    private String icon;

    private String name; // 文件名

    private int size;// 文件大小(KB)

    private String download_url;

    private String open_preview_url;

    private String preview_url;

    private String thumbnail_url;

    private String preview;// 语音文件用来展示多长

    private String new_flag; // 新语音标志

    private boolean isPlaying; // 语音正在播放

    /**
     * Holds one of the MESSAGE_STATE_* values; new instances start as MESSAGE_STATE_NORMAL.
     */
    private int messageSendState = MESSAGE_STATE_NORMAL;// default state is
                                                        // normal

    private int duration;// 视频时长作为语音文件的播放时长

    /**
     * getMessageMode checks this before message_type, so a placeholder wins over every type and
     * only the system flag beats it; isBigPlaceHolder is checked right after it.
     */
    private boolean isPlaceHolder;

    private boolean isBigPlaceHolder;

    private boolean isNeedTime;//是否需要显示时间

    private boolean isNewMessageIconShown = false;

    private String graph_id;// 图（标签墙，图会等）

    private ShareLink shareLink;// 图（标签墙，图会等）

    private String graph_json;// 图（标签墙，图会等）

    /**
     * Offset from which a chunked upload continues; starts at 0.
     */
    private long file_upload_start_index;//文件分块上传的起始索引

    private boolean original_image = false; //是否是原图上传

    private String pluginKey;// 插件的key

    private String pluginData;// 插件的data

    /**
     * Defaults to true and only convertPluginInfo changes it; when it is false, a plugin message
     * maps to ALONE_PLUGIN whoever sent it.
     */
    private boolean isPluginParentEnable = true;//该插件是否有父布局 默认true

    private boolean forward = false;//消息是否是被转发

    private String owa_url;//owa的附件传递url

    private boolean isPopUpFlag = false; //单聊是否弹出框

    /**
     * Compared against message_type with equals, so matching is case-sensitive; getMessageMode
     * sends any type it does not handle to the file modes.
     */
    public static final String MESSAGE_TYPE_TEXT_MESSAGE = "text_message";
    public static final String MESSAGE_TYPE_SYSTEM_MESSAGE = "system_message";
    public static final String MESSAGE_TYPE_FILE = "file";
    public static final String MESSAGE_TYPE_PLUGIN = "plugin_message";
    public static final String MESSAGE_TYPE_IMAGE = "image";
    public static final String MESSAGE_TYPE_VIDEO = "video";
    public static final String MESSAGE_TYPE_VOICE = "voice_file";
    public static final String MESSAGE_TYPE_GRAPH = "share_link";
    public static final String MESSAGE_TYPE_APP = "app_message";
    public static final String MESSAGE_TYPE_RICH_CONTENT_MESSAGE = "rich_content_message";
    public static final String MESSAGE_TYPE_NOTIFICATION = "notification";
    public static final String MESSAGE_TYPE_REVOKED_MESSAGE = "revoked_message";
    public static final String MESSAGE_TYPE_NOTICE_MESSAGE = "notice_message";
    public static final String MESSAGE_TYPE_TXT = "txt";
    public static final String MESSAGE_TYPE_DOC = "doc";
    public static final String MESSAGE_TYPE_XLS = "xls";
    public static final String MESSAGE_TYPE_PPT = "ppt";
    public static final String MESSAGE_TYPE_UNKNOWN = "unknown";

    /**
     * Allowed values for messageSendState.
     */
    public static final int MESSAGE_STATE_NORMAL = 0;
    public static final int MESSAGE_STATE_SENDING = 1;
    public static final int MESSAGE_STATE_FAIL = 2;

    /**
     * Display categories returned by getMessageMode; most of them come in SENDER_ and RECEIVE_
     * pairs, chosen by comparing sender_id with current_user_id.
     */
    public enum Mode {
        SYSTEM, REVOKED, ARTICLE_SINGLE, ARTICLE_MULTI, RECEIVE_TEXT, SENDER_TEXT, RECEIVE_VOICE, SENDER_VOICE, RECEIVE_IMAGE, SENDER_IMAGE, RECEIVE_VIDEO, SENDER_VIDEO, RECEIVE_GRAPH, SENDER_GRAPH, RECEIVE_FILE, SENDER_FILE, RECEIVE_PLUGIN, SENDER_PLUGIN, ALONE_PLUGIN, NOTIFICATION, PLACE_HOLDER, BIG_PLACE_HOLDER
    }

    /**
     * The checks run in a fixed order and the first match wins: system flag, placeholder, big
     * placeholder, then message_type. For example, message_type "notice_message" with sender_id 7
     * and current_user_id 7 gives SENDER_TEXT, and with current_user_id 9 it gives RECEIVE_TEXT.
     * Rich content ignores the sender and looks only at article_count.
     */
    public Mode getMessageMode() {
        if (Boolean.parseBoolean(system)) {
            return Mode.SYSTEM;
        } else if (this.isPlaceHolder){
            return Mode.PLACE_HOLDER;
        } else if (this.isBigPlaceHolder){
            return Mode.BIG_PLACE_HOLDER;
        }else if (MESSAGE_TYPE_TEXT_MESSAGE.equals(message_type) || MESSAGE_TYPE_NOTICE_MESSAGE.equals(message_type)) {
            if (sender_id == current_user_id) {
                return Mode.SENDER_TEXT;
            } else {
                return Mode.RECEIVE_TEXT;
            }
        } else if (MESSAGE_TYPE_VOICE.equals(message_type)) {
            if (sender_id == current_user_id) {
                return Mode.SENDER_VOICE;
            } else {
                return Mode.RECEIVE_VOICE;
            }
        } else if (MESSAGE_TYPE_RICH_CONTENT_MESSAGE.equals(message_type)) {
            if (article_count == 1) {
                return Mode.ARTICLE_SINGLE;
            } else {
                return Mode.ARTICLE_MULTI;
            }
        } else if (MESSAGE_TYPE_IMAGE.equals(message_type)) {
            if (sender_id == current_user_id) {
                return Mode.SENDER_IMAGE;
            } else {
                return Mode.RECEIVE_IMAGE;
            }
        } else if (MESSAGE_TYPE_VIDEO.equals(message_type)) {
            if (sender_id == current_user_id) {
                return Mode.SENDER_VIDEO;
            } else {
                return Mode.RECEIVE_VIDEO;
            }
        } else if (MESSAGE_TYPE_GRAPH.equals(message_type)) {
            if (sender_id == current_user_id) {
                return Mode.SENDER_GRAPH;
            } else {
                return Mode.RECEIVE_GRAPH;
            }
        } else if (MESSAGE_TYPE_PLUGIN.equals(message_type)) {
            // Reads the flag that convertPluginInfo sets; if that method has not run, the default
            // true applies and the sender alone decides the mode.
            if (isPluginParentEnable == true) {
                if (sender_id == current_user_id) {
                    return Mode.SENDER_PLUGIN;
                } else {
                    return Mode.RECEIVE_PLUGIN;
                }
            } else {
                return Mode.ALONE_PLUGIN;
            }
        } else if (MESSAGE_TYPE_NOTIFICATION.equals(message_type)) {
            return Mode.NOTIFICATION;
        } else if (MESSAGE_TYPE_REVOKED_MESSAGE.equals(message_type)) {
            return Mode.REVOKED;
        } else {
            // Fallback for every other message_type, including "file", "app_message", "unknown"
            // and null, so a type that needs its own mode must get its own branch above or it is
            // shown as a file.
            if (sender_id == current_user_id) {
                return Mode.SENDER_FILE;
            } else {
                return Mode.RECEIVE_FILE;
            }
        }

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public int getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(int conversation_id) {
        this.conversation_id = conversation_id;
    }

    public int getCurrent_user_id() {
        return current_user_id;
    }

    public void setCurrent_user_id(int current_user_id) {
        this.current_user_id = current_user_id;
    }

    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getBody_text() {
        return body_text;
    }

    public void setBody_text(String body_text) {
        this.body_text = body_text;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public int getFile_id() {
        return file_id;
    }

    public void setFile_id(int file_id) {
        this.file_id = file_id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getOpen_preview_url() {
        return open_preview_url;
    }

    public void setOpen_preview_url(String open_preview_url) {
        this.open_preview_url = open_preview_url;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public void setPreview_url(String preview_url) {
        this.preview_url = preview_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    /**
     * Same parse as getMessageMode: only "true", ignoring case, gives true.
     */
    public boolean isSystem() {
        return Boolean.parseBoolean(system);
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getSystem() {
        return this.system;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getNew_flag() {
        return new_flag;
    }

    public void setNew_flag(String new_flag) {
        this.new_flag = new_flag;
    }

    /**
     * Parses new_flag the same way, so null or any text other than "true", ignoring case, means
     * not new.
     */
    public boolean isNewVoiceMessage() {
        return Boolean.parseBoolean(new_flag);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public int getArticle_count() {
        return article_count;
    }

    public void setArticle_count(int article_count) {
        this.article_count = article_count;
    }

    public String getArticles_json() {
        return articles_json;
    }

    public void setArticles_json(String articles_json) {
        this.articles_json = articles_json;
    }

    /**
     * Mirrors the article_count check in getMessageMode.
     */
    public boolean isSingleArticle() {
        return article_count == 1;
    }

    /**
     * Null until convertArticleList has parsed a non-empty articles_json.
     */
    public List<ConversationMessageArticle> getArticleList() {
        return articleList;
    }

    public String getInvalid_time() {
        return invalid_time;
    }

    public void setInvalid_time(String invalid_time) {
        this.invalid_time = invalid_time;
    }

    public void setPlaceHolder(boolean isPlaceHolder){
        this.isPlaceHolder = isPlaceHolder;
    }

    public void setBigPlaceHolder(boolean isBigPlaceHolder){
        this.isBigPlaceHolder = isBigPlaceHolder;
    }

    public boolean isNewMessageIconShown() {
        return isNewMessageIconShown;
    }

    public void setNewMessageIconShown(boolean isNewMessageIconShown) {
        this.isNewMessageIconShown = isNewMessageIconShown;
    }

    public boolean isPopUpFlag() {
        return isPopUpFlag;
    }

    public void setIsPopUpFlag(boolean isPopUpFlag) {
        this.isPopUpFlag = isPopUpFlag;
    }

    /**
     * Rebuilds articleList from articles_json, expecting each array element to be a JSON object.
     * It stamps each article with this message's message_id and conversation_id, so set those
     * before calling. A null or empty articles_json leaves any earlier list in place, and parse
     * errors are not caught here, so they reach the caller.
     */
    public void convertArticleList() {
        if (this.articles_json != null && !"".equals(this.articles_json)) {
            JSONArray jsonArray = JSONArray.parseArray(this.articles_json);
            this.articleList = new ArrayList<ConversationMessageArticle>();
            for (Object object : jsonArray) {
                JSONObject jsonObject = (JSONObject) object;
                ConversationMessageArticle article = new ConversationMessageArticle();
                // The return value of convertFromJson replaces the local, so whichever instance it
                // returns is the one stored.
                article = article.convertFromJson(article, jsonObject);
                article.setMessageID(this.message_id);
                article.setConversationID(this.conversation_id);
                this.articleList.add(article);
            }
        }
    }

    public int getMessageSendState() {
        return messageSendState;
    }

    public void setMessageSendState(int messageSendState) {
        this.messageSendState = messageSendState;
    }

    public String getLocalAttach_json() {
        return localAttach_json;
    }

    public void setLocalAttach_json(String localAttach_json) {
        this.localAttach_json = localAttach_json;
    }

    public List<UploadFile> getUploadFiles() {
        return uploadFiles;
    }

    public void setUploadFiles(List<UploadFile> uploadFiles) {
        this.uploadFiles = uploadFiles;
    }

    /**
     * Restores uploadFiles from localAttach_json, but only for messages without a server file
     * (file_id 0 or below). Every exception, a malformed string included, is printed and
     * swallowed. If parsing fails, uploadFiles keeps its old value; if an entry fails later, the
     * list holds only the entries read before it.
     */
    public void convertUploadFiles() {
        try {
            // 有文件Id ；无需处理
            if (file_id > 0)
                return;

            // 没有附件json；无需处理
            if (localAttach_json == null || "".equals(localAttach_json))
                return;

            JSONArray jsonArray = JSONArray.parseArray(localAttach_json);
            this.uploadFiles = new ArrayList<UploadFile>();
            JSONObject jsonObject;
            UploadFile uploadFile;
            for (Object object : jsonArray) {
                uploadFile = null;
                jsonObject = (JSONObject) object;
                String filePath = jsonObject.getString("path");
                // Entries without a path are skipped, so the list can be shorter than the JSON
                // array; for [{"path":"/a.jpg"},{"name":"x"}] only one UploadFile is built.
                if (filePath == null || "".equals(filePath))
                    continue;
                uploadFile = new UploadFile(new File(filePath));
                String fileName = jsonObject.getString("name");
                // A non-empty name overrides the file name; otherwise the value set by the
                // UploadFile constructor is kept.
                if (fileName != null && !"".equals(fileName)) {
                    uploadFile.setFileName(fileName);
                }

                if (uploadFile != null)
                    this.uploadFiles.add(uploadFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of convertUploadFiles: writes each file's absolute path and non-empty name into
     * localAttach_json as JSON objects, skipping null entries and entries without a File. It does
     * nothing once file_id is positive. If no entry qualifies, the old localAttach_json is left as
     * it was, not cleared. A file "a.jpg" named "x" gives [{"path":"<absolute path of
     * a.jpg>","name":"x"}].
     */
    public void convertUploadFilesJson() {
        // 有文件id 不需要处理
        if (file_id > 0)
            return;

        // 没有待上传列表，不需要处理
        if (this.uploadFiles == null || uploadFiles.isEmpty())
            return;

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (UploadFile uploadFile : this.uploadFiles) {
            if (uploadFile == null || uploadFile.getFile() == null)
                continue;
            jsonObject = new JSONObject();
            // getAbsolutePath resolves a relative path against the working directory, so the
            // stored path no longer depends on that directory when it is read back.
            jsonObject.put("path", uploadFile.getFile().getAbsolutePath());
            if (uploadFile.getFileName() != null && !"".equals(uploadFile.getFileName()))
                jsonObject.put("name", uploadFile.getFileName());
            jsonArray.add(jsonObject);
        }

        if (!jsonArray.isEmpty()) {
            this.localAttach_json = jsonArray.toJSONString();
        }

    }

    public int getDirect_to_user_id() {
        return direct_to_user_id;
    }

    public void setDirect_to_user_id(int direct_to_user_id) {
        this.direct_to_user_id = direct_to_user_id;
    }

    public String getGraph_id() {
        return graph_id;
    }

    public void setGraph_id(String graph_id) {
        this.graph_id = graph_id;
    }

    public int getNetwork_id() {
        return network_id;
    }

    public void setNetwork_id(int network_id) {
        this.network_id = network_id;
    }

    public ShareLink getShareLink() {
        return shareLink;
    }

    public void setShareLink(ShareLink shareLink) {
        this.shareLink = shareLink;
    }

    public String getGraph_json() {
        return graph_json;
    }

    public void setGraph_json(String graph_json) {
        this.graph_json = graph_json;
    }

    public boolean isNeedTime() {
        return isNeedTime;
    }

    public void setNeedTime(boolean isNeedTime) {
        this.isNeedTime = isNeedTime;
    }

    /**
     * Builds a new shareLink from seven keys of graph_json, and any missing key leaves its field
     * null. A null or empty graph_json changes nothing, and parse errors are not caught here.
     */
    public void convertShareGraph() {
        if (graph_json == null || "".equals(graph_json))
            return;

        JSONObject jo = JSONObject.parseObject(graph_json);
        this.shareLink = new ShareLink();
        this.shareLink.setTitle(jo.getString("title"));
        this.shareLink.setDesc(jo.getString("desc"));
        this.shareLink.setThumbnail(jo.getString("thumbnail"));
        this.shareLink.setUrl(jo.getString("url"));
        this.shareLink.setAppUrl(jo.getString("appUrl"));
        this.shareLink.setSource_id(jo.getString("source_id"));
        this.shareLink.setSource_type(jo.getString("source_type"));
    }

    /**
     * Serializes the whole ShareLink bean with fastjson, so the JSON keys follow ShareLink's
     * properties; a null shareLink leaves graph_json as it was.
     */
    public void convertShareGraphJson() {
        if (this.shareLink == null)
            return;

        this.graph_json = JSONObject.toJSONString(this.shareLink);
    }

    public long getFile_upload_start_index() {
        return file_upload_start_index;
    }

    public void setFile_upload_start_index(long file_upload_start_index) {
        this.file_upload_start_index = file_upload_start_index;
    }

    public boolean isOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(boolean original_image) {
        this.original_image = original_image;
    }

    /**
     * Acts only on plugin messages: it parses body_text as a JSON object and copies its "key" and
     * "data" into pluginKey and pluginData. A body that fails to parse is printed and ignored, and
     * both fields keep their earlier values. With a non-empty key, the registered chat plugin's
     * isParentViewEnable value sets isPluginParentEnable, while an unknown key keeps the current
     * value. Call it before getMessageMode so plugin messages get the right mode.
     */
    public void convertPluginInfo() {
        if (MESSAGE_TYPE_PLUGIN.equals(message_type)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = JSONObject.parseObject(body_text);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (jsonObject != null) {
                pluginKey = jsonObject.getString("key");
                pluginData = jsonObject.getString("data");

                if (pluginKey == null || "".equals(pluginKey))
                    return;

                // The plugin comes from the chat manager of MXUIEngine, so only plugins registered
                // there can change the flag.
                final MXChatPlugin chatPlugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(pluginKey);

                if (chatPlugin != null) {
                    isPluginParentEnable = chatPlugin.isParentViewEnable();
                }
            }

        }
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginData() {
        return pluginData;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    /**
     * Two messages are equal when their message_id values match, whatever their other fields hold.
     * So List.contains, indexOf and remove find a message by message_id alone, and two messages
     * that both still have message_id 0 count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConversationMessage) {
            return this.message_id == ((ConversationMessage) obj).getMessage_id();
        }else{
            return false;
        }
    }

    public String getOwa_url() {
        return owa_url;
    }

    public void setOwa_url(String owa_url) {
        this.owa_url = owa_url;
    }
}
