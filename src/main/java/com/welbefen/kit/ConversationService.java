/*
 * Drives conversations, messages and OCU subscriptions against the server and mirrors the results
 * into local storage and caches. Nearly every network method follows one path: build an ApiRequest
 * with a method, interface and parameters, hand an anonymous ViewCallback to RequestExecutor, and
 * in success parse the JSON with ConversationParser. It then saves people through
 * PersonCacheManager, catalogs and OCU info through CacheManager, and rows through DBStoreHelper,
 * and finally forwards a result to the caller's ToastCallBack via mCallBack. The only instance
 * state is the upload task list, which the two upload methods replace and cancelUpload reads. The
 * lite sync must fetch the conversations it cannot find locally through getConversationsByIds
 * before it writes unread counts, inserts messages and reports them seen.
 */
package com.welbefen.kit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.plugin.web.MXPopUpWebActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConversationService {

    /**
     * Holds the tasks of the latest upload started on this instance. uploadVoice and
     * uploadAttachment each replace it with a fresh one-element list, so cancelUpload can reach
     * only the most recent upload; an earlier upload that is still running is no longer in the
     * list. It stays null until the first upload starts, and cancelUpload treats null like an
     * empty list.
     */
    private List<UploadAttachment> uploadTasks;

    /**
     * Starts a resumable upload of a voice message's recording and records the server's file on
     * the message. Only the first UploadFile is sent, and a message without upload files returns
     * at once with no callback at all. The offset saved on the message is written back after each
     * progress step, so calling this again for the same message continues from there. On
     * completion the message gains the server file id and a voice_file attach value that
     * sendMessage can later post.
     */
    public void uploadVoice(final Context context, final ConversationMessage message,
            final UploadManager.UploadCallback outerListener) {
        List<UploadFile> uploadFiles = message.getUploadFiles();
        if (uploadFiles == null || uploadFiles.isEmpty()) {
            return;
        }

        // Replacing the list rather than appending to it means a second upload makes the first
        // unreachable for cancelUpload.
        uploadTasks = new ArrayList<UploadAttachment>();

        // Only the first file is uploaded; any further entries in the list are ignored here.
        UploadFile uploadFile = uploadFiles.get(0);
        UploadAttachment uploadFileInfo = new UploadAttachment(uploadFile);
        // Resuming starts from the offset stored on the message, which onProgress keeps up to
        // date; a message that never uploaded begins from whatever start index it was created
        // with.
        uploadFileInfo.setOffset(message.getFile_upload_start_index());
        // The salt is the conversation id turned into a string, so conversation 42 gives "42".
        uploadFileInfo.setSalt(message.getConversation_id() + "");
        uploadTasks.add(uploadFileInfo);
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setInterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CONVERSATION);

        // A new UploadManager is created for every call and receives the task list, the request
        // carrying the break-point interface, and a callback that wraps the caller's listener.
        new UploadManager().start(context, uploadTasks, apiRequest, new UploadManager.UploadCallback() {

            @Override
            public void onProgress(UploadAttachment uploadFileInfo) {
                // The caller hears of progress before the new offset is stored. The update is
                // written to the database on every progress step, so an interrupted upload can
                // restart from the last saved point.
                outerListener.onProgress(uploadFileInfo);
                message.setFile_upload_start_index(uploadFileInfo.getOffset());
                DBStoreHelper.getInstance(context).updateMessage(message);
            }

            @Override
            public void onFail(UploadAttachment uploadFileInfo, MXError error) {
                // The failed state is persisted, and set as the conversation's last message,
                // before the caller's listener is told, so anything the listener reads from
                // storage already shows the failure.
                markMessageFailed(context, message);
                outerListener.onFail(uploadFileInfo, error);
            }

            @Override
            public void onComplete(UploadAttachment uploadFileInfo) {
                outerListener.onComplete(uploadFileInfo);
            }

            @Override
            public void onSingleComplete(UploadAttachment uploadFileInfo, String response) {
                // The server response is parsed to a generic object and converted into FilePO
                // records. When parsing yields null, the message is marked failed and this handler
                // makes no call to the outer listener.
                Object responseObj = JSON.parseObject(response, Object.class);
                if (responseObj == null) {
                    markMessageFailed(context, message);
                    return;
                }
                List<FilePO> files = (ArrayList<FilePO>) (new FilePO().collectionConvert(responseObj,
                        FilePO.class));
                // The first returned file record supplies both the id and the name used below.
                FilePO file = files.get(0);

                // The locally cached voice file is renamed from the server file name to the file
                // id plus .amr, so file id 517 gives 517.amr.
                MediaCacheUtil.renameVoiceFile(file.getName(), file.getId() + ".amr");

                message.setFile_id(file.getId());
                // The attach value is the text voice_file: followed by the id, for example
                // voice_file:517. sendMessage posts this value as attached[] when the message is
                // not sent as text.
                message.setLocalAttach_json(String.format("voice_file:%d", file.getId()));

                // As elsewhere in this class, an id of 0 marks a message that has no database row
                // yet, so the new file id and attach value stay only on the in-memory message.
                if (message.getId() != 0) {
                    DBStoreHelper.getInstance(context).updateMessage(message);
                }
            }

            @Override
            public void onReupload(UploadAttachment uploadFileInfo) {
                outerListener.onReupload(uploadFileInfo);
            }

        });
    }

    /**
     * Uploads a message's first attachment with the same resumable flow as uploadVoice, sharing
     * the upload task list and the conversation break-point interface. Only the completion step
     * differs: no local file is renamed, and the attach value is original_image:<id> when the
     * message is flagged as an original image and uploaded_file:<id> otherwise. An empty or
     * missing upload list returns with no callback.
     */
    public void uploadAttachment(final Context context, final ConversationMessage message,
            final UploadManager.UploadCallback outerListener) {
        List<UploadFile> uploadFiles = message.getUploadFiles();
        if (uploadFiles == null || uploadFiles.isEmpty()) {
            return;
        }

        uploadTasks = new ArrayList<UploadAttachment>();
        UploadFile uploadFile = uploadFiles.get(0);
        UploadAttachment uploadFileInfo = new UploadAttachment(uploadFile);
        // The offset comes from the message, so a retry after a failure picks up from the last
        // progress step that onProgress persisted.
        uploadFileInfo.setOffset(message.getFile_upload_start_index());
        uploadFileInfo.setSalt(message.getConversation_id() + "");
        uploadTasks.add(uploadFileInfo);

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setInterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CONVERSATION);
        new UploadManager().start(context, uploadTasks, apiRequest, new UploadManager.UploadCallback() {

            @Override
            public void onProgress(UploadAttachment uploadFileInfo) {
                // Each progress step is forwarded to the caller and then stores the offset in the
                // database for later resumption.
                outerListener.onProgress(uploadFileInfo);
                message.setFile_upload_start_index(uploadFileInfo.getOffset());
                DBStoreHelper.getInstance(context).updateMessage(message);
            }

            @Override
            public void onFail(UploadAttachment uploadFileInfo, MXError error) {
                // Failure marks the message failed, both in storage and as the conversation's last
                // message, before the caller's listener runs.
                markMessageFailed(context, message);
                outerListener.onFail(uploadFileInfo, error);
            }

            @Override
            public void onComplete(UploadAttachment uploadFileInfo) {
                outerListener.onComplete(uploadFileInfo);
            }

            @Override
            public void onSingleComplete(UploadAttachment uploadFileInfo, String response) {
                Object responseObj = JSON.parseObject(response, Object.class);

                List<FilePO> files = (ArrayList<FilePO>) (new FilePO().collectionConvert(responseObj,
                        FilePO.class));
                FilePO file = files.get(0);

                // The first returned file record gives the message its server file id.
                message.setFile_id(file.getId());
                // Example: file id 517 yields original_image:517 for an original image and
                // uploaded_file:517 for anything else; this string is what sendMessage later posts
                // as attached[].
                if (message.isOriginal_image()) {
                    message.setLocalAttach_json(String.format("original_image:%d",
                            file.getId()));
                } else {
                    message.setLocalAttach_json(String.format("uploaded_file:%d",
                            file.getId()));
                }

                // Only a message already stored, with a non-zero id, is updated in the database.
                if (message.getId() != 0) {
                    DBStoreHelper.getInstance(context).updateMessage(message);
                }
            }

            @Override
            public void onReupload(UploadAttachment uploadFileInfo) {
                outerListener.onReupload(uploadFileInfo);
            }
        });
    }

    /**
     * Fetches one conversation under the given network and stores what comes with it. It parses
     * only the first item, then walks the references: users go to the person cache, a graph is
     * applied only if it matches, OCU references become owners with their info, and qualifying
     * categories become cached catalogs. The conversation is saved, its unread count is taken from
     * the save, and it is passed to success; a null body or empty items give success(null).
     */
    public void getConversation(int conversationId, int networkId, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.GET);
        // networkId is passed straight to the request; syncSubscribedOcus, by contrast, skips -1.
        request.setNetworkId(networkId);
        // The conversation id is inserted into the interface path; the request carries no
        // parameters.
        request.setInterface(MXInterface.CONVERSATION_INFO.insertParam(conversationId));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                // A null body is passed on as a null success rather than as a failure.
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    mCallBack.success(null);
                } else {
                    Conversation conversation = null;
                    ConversationParser parser = new ConversationParser();
                    // Only the first element of items is parsed; further elements are ignored, and
                    // an empty or absent array gives success(null).
                    JSONArray items_Array = (JSONArray) data_JSON.get("items");
                    if (items_Array != null && items_Array.size() != 0) {
                        conversation = parser.parseConversation(mContext, items_Array.getJSONObject(0));
                        if (conversation != null) {
                            JSONArray references_Array = (JSONArray) data_JSON.get("references");
                            List<ConversationOCUOwner> owners = new ArrayList<ConversationOCUOwner>();
                            List<ConversationOcuInfo> infos = new ArrayList<ConversationOcuInfo>();
                            // References are walked in server order, and every type other than
                            // user, graph, ocu and category is ignored.
                            for (Iterator iterator = references_Array.iterator(); iterator.hasNext(); ) {
                                JSONObject reference = (JSONObject) iterator.next();
                                String type = reference.getString("type");
                                if ("user".equals(type)) {
                                    CachePerson person = new CachePerson().parseJson(reference);
                                    PersonCacheManager.getInstance(mContext).savePerson(person);
                                } else if ("graph".equals(type)) {
                                    // A graph reference is applied only when the conversation has
                                    // a non-empty graph id equal to the reference id. The raw JSON
                                    // is stored and convertGraphInfo derives the graph fields from
                                    // it.
                                    if (conversation.getGraph_id() != null && !"".equals(conversation.getGraph_id())) {
                                        if (conversation.getGraph_id().equals(reference.getString("id"))) {
                                            conversation.setGraph_json(reference.toJSONString());
                                            conversation.convertGraphInfo();
                                        }
                                    }
                                } else if ("ocu".equals(type)) {
                                    ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                                    // Every OCU owner built in this class gets role code 3 and
                                    // takes its public person id, avatar and name from the
                                    // reference.
                                    ocuOwner.setRole_code(3);
                                    ocuOwner.setPublic_person_id(reference.getIntValue("id"));
                                    ocuOwner.setAvatar_url(reference.getString("avatar_url"));
                                    ocuOwner.setPerson_name(reference.getString("name"));
                                    ocuOwner.setCurrent_user_id(conversation.getCurrent_user_id());
                                    JSONObject ocuOwnerInfo_JSON = reference.getJSONObject("ocu_info");
                                    // An owner and its info are collected only when the reference
                                    // carries an ocu_info object. The reference is saved as a
                                    // person either way, so a reference without ocu_info reaches
                                    // the person cache but not the owner table.
                                    if (ocuOwnerInfo_JSON != null) {
                                        ConversationOcuInfo info = new ConversationOcuInfo();
                                        info.construct(ocuOwnerInfo_JSON);
                                        info.setOcuUserID(ocuOwner.getPublic_person_id());
                                        // The owner stores the info's id and type as strings, for
                                        // example id 12 becomes "12"; getOcuInfo later uses this
                                        // OCU id to find the info in the cache.
                                        ocuOwner.setOcuID(String.valueOf(info.getId()));
                                        ocuOwner.setOcuType(String.valueOf(info.getOcu_type()));
                                        infos.add(info);
                                        owners.add(ocuOwner);
                                    }
                                    CachePerson person = new CachePerson().parseJson(reference);
                                    PersonCacheManager.getInstance(mContext).savePerson(person);
                                } else if ("category".equals(type)) {
                                    ConversationCatalog catalog = null;
                                    int catalog_id = reference.getIntValue("id");
                                    // Catalog ids of 0 or below and the id 1 produce no catalog;
                                    // any other id is parsed and cached. For example id 5 is
                                    // cached, while ids 1 and 0 are skipped. The same rule appears
                                    // wherever this class reads a category.
                                    if (catalog_id > 0) {
                                        if (catalog_id != 1) {
                                            catalog = parser.parseConversationCatalog(reference);
                                        }
                                    }
                                    if (catalog != null) {
                                        CacheManager.getInstance().saveCatalog(catalog);
                                    }
                                }
                            }

                            // Owners are written before the conversation is saved, and only when
                            // at least one OCU reference had ocu_info.
                            if (!owners.isEmpty()) {
                                DBStoreHelper.getInstance(mContext).insertOcuOwners(owners);
                            }
                            // saveConversation returns a count that becomes the conversation's
                            // unread count; every call to it in this class passes true as the
                            // second argument.
                            int count = DBStoreHelper.getInstance(mContext).saveConversation(conversation, true);
                            conversation.setUnread_messages_count(count);
                            // OCU info is stored through both saveOcuInfos and saveOcuInfosByOcuId
                            // under the conversation's current user, so lookups by either route
                            // find it; an empty list is passed through as is.
                            CacheManager.getInstance().saveOcuInfos(infos, conversation.getCurrent_user_id());
                            CacheManager.getInstance().saveOcuInfosByOcuId(infos, conversation.getCurrent_user_id());
                        }
                        // Success receives the conversation, or null when the first item could not
                        // be parsed.
                        mCallBack.success(conversation);
                    } else {
                        mCallBack.success(null);
                    }
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The caller's ToastCallBack is attached before the request runs; the handlers above
        // forward their results through mCallBack.
        viewCallback.setViewCallBack(toastCallBack);
        // The executor sends the request and then calls either success with the parsed body or
        // failure with an MXError.
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Batch form of getConversation. conversationIds is a comma-separated list such as "12,40"
     * that is placed into the interface path. Unlike getConversation, references are first indexed
     * by type and id, so each parsed conversation can pick its own graph, OCU and category from
     * them. Every parsed conversation is saved and collected, and the OCU owners are inserted in
     * one batch after the loop. syncLiteFromLastSeen relies on this method to fill in
     * conversations that are missing locally.
     */
    public void getConversationsByIds(String conversationIds, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.GET);
        request.setInterface(MXInterface.CONVERSATION_INFO_LIST.insertParam(conversationIds));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    mCallBack.success(null);
                } else {
                    ConversationParser parser = new ConversationParser();
                    JSONArray items_Array = (JSONArray) data_JSON.get("items");
                    if (items_Array != null && items_Array.size() != 0) {
                        JSONArray references_JSON = (JSONArray) data_JSON.get("references");
                        // Keys join the type and the reference id with an underscore, e.g.
                        // graph_7, ocu_301 or category_5. User references are cached at once and
                        // never indexed, and a later reference with the same key replaces an
                        // earlier one.
                        Map<String, JSONObject> hashMap = new HashMap<String, JSONObject>();
                        List<ConversationOCUOwner> ownerList = new ArrayList<ConversationOCUOwner>();
                        for (Iterator iterator = references_JSON.iterator(); iterator.hasNext(); ) {
                            JSONObject reference = (JSONObject) iterator.next();
                            String type = reference.getString("type");
                            if ("user".equals(type)) {
                                CachePerson person = new CachePerson().parseJson(reference);
                                PersonCacheManager.getInstance(mContext).savePerson(person);
                            } else if ("graph".equals(type)) {
                                // Graph references are only indexed here; they are applied per
                                // conversation below.
                                hashMap.put("graph" + "_" + reference.getString("id"), reference);
                            } else if ("ocu".equals(type)) {
                                // OCU references are indexed and are also saved as people right
                                // away.
                                hashMap.put("ocu" + "_" + reference.getString("id"), reference);
                                CachePerson person = new CachePerson().parseJson(reference);
                                PersonCacheManager.getInstance(mContext).savePerson(person);
                            } else if ("category".equals(type)) {
                                hashMap.put("category" + "_" + reference.getString("id"), reference);
                            }
                        }

                        List<Conversation> conversations = new ArrayList<Conversation>();
                        for (int i = 0; i < items_Array.size(); i++) {
                            Conversation conversation = parser.parseConversation(mContext, items_Array.getJSONObject(i));
                            if (conversation != null) {
                                // A conversation with a non-empty graph id looks up graph_<id>, so
                                // graph id 7 reads the key graph_7; no match leaves the graph
                                // fields as parsed.
                                if (conversation.getGraph_id() != null && !"".equals(conversation.getGraph_id())) {
                                    JSONObject graph_JSON = hashMap.get("graph" + "_" + conversation.getGraph_id());
                                    if (graph_JSON != null) {
                                        conversation.setGraph_json(graph_JSON.toJSONString());
                                        conversation.convertGraphInfo();
                                    }
                                }
                                // Only a positive OCU id is looked up as ocu_<id>. The OCU info is
                                // cached for this conversation's user straight away, while the
                                // owner waits in ownerList for the batch insert.
                                if (conversation.getOcu_id() > 0) {
                                    JSONObject ocu_JSON = hashMap.get("ocu" + "_" + conversation.getOcu_id());
                                    if (ocu_JSON != null) {
                                        ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                                        ocuOwner.setRole_code(3);
                                        ocuOwner.setPublic_person_id(ocu_JSON.getIntValue("id"));
                                        ocuOwner.setAvatar_url(ocu_JSON.getString("avatar_url"));
                                        ocuOwner.setPerson_name(ocu_JSON.getString("name"));
                                        ocuOwner.setCurrent_user_id(conversation.getCurrent_user_id());
                                        JSONObject ocuInfo_JSON = ocu_JSON.getJSONObject("ocu_info");
                                        if (ocuInfo_JSON != null) {
                                            ConversationOcuInfo ocuInfo = new ConversationOcuInfo();
                                            ocuInfo.construct(ocuInfo_JSON);
                                            ocuInfo.setOcuUserID(ocuOwner.getPublic_person_id());
                                            ocuOwner.setOcuID(String.valueOf(ocuInfo.getId()));
                                            ocuOwner.setOcuType(String.valueOf(ocuInfo.getOcu_type()));
                                            ownerList.add(ocuOwner);
                                            CacheManager.getInstance().saveOcuInfo(ocuInfo, conversation.getCurrent_user_id());
                                            CacheManager.getInstance().saveOcuInfoByOcuId(ocuInfo, conversation.getCurrent_user_id());
                                        }
                                    }
                                }
                                // The conversation's category id selects category_<id>. The usual
                                // catalog rule applies, so category 1 or a non-positive id stores
                                // nothing.
                                if (conversation.getCategory_id() != null && !"".equals(conversation.getCategory_id())) {
                                    JSONObject category_JSON = hashMap.get("category" + "_" + conversation.getCategory_id());
                                    if (category_JSON != null) {
                                        ConversationCatalog catalog = null;
                                        int catalog_id = category_JSON.getIntValue("id");
                                        if (catalog_id > 0) {
                                            if (catalog_id != 1) {
                                                catalog = parser.parseConversationCatalog(category_JSON);
                                            }
                                        }
                                        if (catalog != null) {
                                            CacheManager.getInstance().saveCatalog(catalog);
                                        }
                                    }
                                }
                                // Each conversation is saved as soon as its references are
                                // attached. The count returned by the save becomes its unread
                                // count before it is added to the result.
                                int count = DBStoreHelper.getInstance(mContext).saveConversation(conversation, true);
                                conversation.setUnread_messages_count(count);
                                conversations.add(conversation);
                            }
                        }

                        // Owners from all conversations are inserted together, after every
                        // conversation has been saved.
                        if (!ownerList.isEmpty()) {
                            DBStoreHelper.getInstance(mContext).insertOcuOwners(ownerList);
                        }

                        // The result is the list of parsed conversations, which is empty if no
                        // item parsed; null is passed only for a null body or an empty items
                        // array.
                        mCallBack.success(conversations);
                    } else {
                        mCallBack.success(null);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Builds one of three bodies. With a share link and sendAsText false, a "share_link"
     * JSON is sent. With sendAsText true, the body text is sent. Otherwise the upload's
     * "attached[]" value is sent. Missing text or attach value returns without a request and
     * without any callback.
     */
    public void sendMessage(boolean sendAsText, final ConversationMessage message, ToastCallBack toastCallBack) {
        // The request is a POST to the conversation reply interface, and exactly one of the three
        // body kinds, share_link, body or attached[], is added below.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        ShareLink shareLink = message.getShareLink();
        // A share link is used only while sendAsText is false; with sendAsText true, the body text
        // is sent even if a share link exists.
        if (shareLink != null && !sendAsText) {
            JSONObject shareLink_JSON = new JSONObject();
            // Each share link field is written only when it is non-null and non-empty, so the JSON
            // holds just the fields that are set. The thumbnail is sent under image_url and the
            // desc under description.
            if (shareLink.getUrl() != null && !"".equals(shareLink.getUrl())) {
                shareLink_JSON.put("url", shareLink.getUrl());
            }
            if (shareLink.getTitle() != null && !"".equals(shareLink.getTitle())) {
                shareLink_JSON.put("title", shareLink.getTitle());
            }
            if (shareLink.getThumbnail() != null && !"".equals(shareLink.getThumbnail())) {
                shareLink_JSON.put("image_url", shareLink.getThumbnail());
            }
            if (shareLink.getDesc() != null && !"".equals(shareLink.getDesc())) {
                shareLink_JSON.put("description", shareLink.getDesc());
            }
            if (shareLink.getAppUrl() != null && !"".equals(shareLink.getAppUrl())) {
                shareLink_JSON.put("app_url", shareLink.getAppUrl());
            }
            if (shareLink.getSource_id() != null && !"".equals(shareLink.getSource_id())) {
                shareLink_JSON.put("source_id", shareLink.getSource_id());
            }
            if (shareLink.getSource_type() != null && !"".equals(shareLink.getSource_type())) {
                shareLink_JSON.put("source_type", shareLink.getSource_type());
            }
            // The whole share link travels as one JSON string in the share_link parameter, shaped
            // like {"url":"...","title":"..."}.
            params.add(new BasicNameValuePair("share_link", shareLink_JSON.toJSONString()));
        } else if (sendAsText) {
            if (message == null || message.getBody_text() == null || "".equals(message.getBody_text())) {
                return;
            }
            params.add(new BasicNameValuePair("body", message.getBody_text()));
            // Only a plugin_message adds a message_type parameter beside the body.
            if ("plugin_message".equals(message.getMessage_type())) {
                params.add(new BasicNameValuePair("message_type", message.getMessage_type()));
            }
        } else {
            if (message == null || message.getLocalAttach_json() == null || "".equals(message.getLocalAttach_json())) {
                return;
            }
            // The attach value comes from a finished upload, e.g. uploaded_file:517 or
            // voice_file:517.
            params.add(new BasicNameValuePair("attached[]", message.getLocalAttach_json()));
        }
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        // The conversation id goes into the reply interface path.
        request.setInterface(MXInterface.CONVERSATION_REPLY.insertParam(message.getConversation_id()));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                // A null body is treated as a failed send: the message is marked failed and
                // success receives null.
                if (data_JSON == null) {
                    markMessageFailed(mContext, message);
                    mCallBack.success(null);
                    return;
                }

                // Without a cached user account, the handler returns before storing anything, and
                // the caller's callback is not invoked.
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                if (userAccount == null) {
                    return;
                }

                ConversationParser parser = new ConversationParser();
                // The server's parsed message replaces the local one in storage, but local media
                // links are carried over by mode. Images keep their thumbnail and preview links,
                // plus their download link when one exists; videos keep thumbnail and preview;
                // files keep the download link.
                ConversationMessage realMessage = parser.parseConversationMessage(data_JSON);
                if (realMessage != null) {
                    if (realMessage.getMessageMode() == ConversationMessage.Mode.SENDER_IMAGE) {
                        realMessage.setThumbnail_url(message.getThumbnail_url());
                        realMessage.setOpen_preview_url(message.getOpen_preview_url());
                        if (message.getDownload_url() != null && !"".equals(message.getDownload_url())) {
                            realMessage.setDownload_url(message.getDownload_url());
                        }
                    }
                    if (realMessage.getMessageMode() == ConversationMessage.Mode.SENDER_VIDEO) {
                        realMessage.setThumbnail_url(message.getThumbnail_url());
                        realMessage.setPreview_url(message.getPreview_url());
                    }

                    if (realMessage.getMessageMode() == ConversationMessage.Mode.SENDER_FILE) {
                        realMessage.setDownload_url(message.getDownload_url());
                    }

                    // A forwarded message keeps all five local values regardless of its mode,
                    // overwriting anything set above.
                    if (message.isForward()) {
                        realMessage.setDownload_url(message.getDownload_url());
                        realMessage.setFile_id(message.getFile_id());
                        realMessage.setOpen_preview_url(message.getOpen_preview_url());
                        realMessage.setThumbnail_url(message.getThumbnail_url());
                        realMessage.setPreview_url(message.getPreview_url());
                    }

                    // For a plugin_message, the body is JSON whose data field is itself a JSON
                    // string. When that data has a chat_video_code key or a non-empty
                    // chat_video_duration, the local sender id is kept on the stored message.
                    if ("plugin_message".equals(message.getMessage_type()) && !TextUtils.isEmpty(message.getBody_text())) {
                        JSONObject bodyJSONObject = JSONObject.parseObject(message.getBody_text());
                        JSONObject dataJSONObject = JSONObject.parseObject(bodyJSONObject.getString("data"));
                        boolean isFromRecord = dataJSONObject.containsKey("chat_video_code");
                        String isFromChatVideo = dataJSONObject.getString("chat_video_duration");
                        if (isFromRecord || !TextUtils.isEmpty(isFromChatVideo)) {
                            realMessage.setSender_id(message.getSender_id());
                        }
                    }

                    DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);
                    // A message already stored, with a non-zero id, keeps its row id and is
                    // updated in place. If its conversation is the one AppSessionState reports as
                    // current, and that value is not -999, the in-memory MessageCache entry is
                    // swapped as well. A message that was never stored is inserted for the
                    // account.
                    if (message.getId() != 0) {
                        realMessage.setId(message.getId());
                        dbStoreHelper.updateMessage(realMessage);
                        int appendingConversationId = AppSessionState.getInstance().getCurrentConversationId();
                        if (appendingConversationId != -999 && realMessage.getConversation_id() == appendingConversationId) {
                            MessageCache.getInstance().replaceMessage(message, realMessage);
                        }
                    } else {
                        dbStoreHelper.insertMessage(realMessage, userAccount.getAccount_id(), false);
                    }

                    // hasLastMessage is asked with the local message's message id; when it reports
                    // true, the conversation's last message is replaced with the server version.
                    boolean isTheLastMessage = dbStoreHelper.hasLastMessage(realMessage.getConversation_id(), realMessage.getCurrent_user_id(), message.getMessage_id());
                    if (isTheLastMessage) {
                        dbStoreHelper.updateLastMessage(realMessage, realMessage.getConversation_id(), realMessage.getCurrent_user_id());
                    }
                    mCallBack.success(realMessage);
                } else {
                    // A response that does not parse to a message is handled like a null body.
                    markMessageFailed(mContext, message);
                    mCallBack.success(null);
                }

            }

            @Override
            public void failure(MXError error) {
                // A request failure marks the message failed before the caller's failure callback
                // runs.
                markMessageFailed(mContext, message);
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Sets the failed send state, updates the stored message, then writes it as its conversation's
     * last message, so the conversation shows the failure. Both uploads, sendMessage and
     * createConversation use it.
     */
    private void markMessageFailed(Context context, ConversationMessage message) {
        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
        DBStoreHelper.getInstance(context).updateMessage(message);
        DBStoreHelper.getInstance(context).updateLastMessage(message, message.getConversation_id(), message.getCurrent_user_id());
    }

    /**
     * Opens a conversation by sending its first message. The body is built exactly as in
     * sendMessage, and the recipients choose the interface: department ids or several user ids go
     * to the multi interface, and one user id goes to the single interface with the id in its
     * path. With no recipients, or with missing text or attach value, it returns without a request
     * or a callback. On success the first returned message is stored and the caller gets the
     * conversation.
     */
    public void createConversation(boolean sendAsText, final ConversationMessage message, String single_user_id,
                                   String multi_user_id, ToastCallBack toastCallBack) {
        final ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();


        ShareLink shareLink = message.getShareLink();
        if (shareLink != null && !sendAsText) {
            JSONObject shareLink_JSON = new JSONObject();
            if (shareLink.getUrl() != null && !"".equals(shareLink.getUrl())) {
                shareLink_JSON.put("url", shareLink.getUrl());
            }
            if (shareLink.getTitle() != null && !"".equals(shareLink.getTitle())) {
                shareLink_JSON.put("title", shareLink.getTitle());
            }
            if (shareLink.getThumbnail() != null && !"".equals(shareLink.getThumbnail())) {
                shareLink_JSON.put("image_url", shareLink.getThumbnail());
            }
            if (shareLink.getDesc() != null && !"".equals(shareLink.getDesc())) {
                shareLink_JSON.put("description", shareLink.getDesc());
            }
            if (shareLink.getAppUrl() != null && !"".equals(shareLink.getAppUrl())) {
                shareLink_JSON.put("app_url", shareLink.getAppUrl());
            }
            if (shareLink.getSource_id() != null && !"".equals(shareLink.getSource_id())) {
                shareLink_JSON.put("source_id", shareLink.getSource_id());
            }
            if (shareLink.getSource_type() != null && !"".equals(shareLink.getSource_type())) {
                shareLink_JSON.put("source_type", shareLink.getSource_type());
            }
            params.add(new BasicNameValuePair("share_link", shareLink_JSON.toJSONString()));
        } else if (sendAsText) {
            if (message == null || message.getBody_text() == null || "".equals(message.getBody_text())) {
                return;
            }
            params.add(new BasicNameValuePair("body", message.getBody_text()));
            if ("plugin_message".equals(message.getMessage_type())) {
                params.add(new BasicNameValuePair("message_type", message.getMessage_type()));
            }
        } else {
            if (message == null || message.getLocalAttach_json() == null || "".equals(message.getLocalAttach_json())) {
                return;
            }
            params.add(new BasicNameValuePair("attached[]", message.getLocalAttach_json()));
        }

        // Worked cases: multi "3" with single "7" sends both direct_to_user_ids=7 and
        // direct_to_dept_ids=3 to the multi interface. Multi "3" alone sends only the department
        // ids. Single "7,9" alone sends direct_to_user_ids=7,9 to the multi interface. Single "7"
        // alone uses the single interface with 7 in the path.
        if (multi_user_id != null && !"".equals(multi_user_id)) {
            if (single_user_id != null && !"".equals(single_user_id)) {
                params.add(new BasicNameValuePair("direct_to_user_ids", single_user_id));
                request.setInterface(MXInterface.CONVERSATION_NEW_MULTI);
                params.add(new BasicNameValuePair("direct_to_dept_ids", multi_user_id));
            } else {
                params.add(new BasicNameValuePair("direct_to_dept_ids", multi_user_id));
                request.setInterface(MXInterface.CONVERSATION_NEW_MULTI);
            }
        } else {
            if (single_user_id != null && !"".equals(single_user_id)) {
                // Splitting on commas decides between one and several users: "7" gives one element
                // and "7,9" gives two.
                String[] singleIds = single_user_id.split(",");
                if (singleIds.length > 1) {
                    params.add(new BasicNameValuePair("direct_to_user_ids", single_user_id));
                    request.setInterface(MXInterface.CONVERSATION_NEW_MULTI);
                } else {
                    // The lone id is parsed with Integer.parseInt, which throws
                    // NumberFormatException for text such as "abc"; the body parameters still go
                    // with the request.
                    request.setInterface(MXInterface.CONVERSATION_NEW_SINGLE.insertParam(Integer.parseInt(singleIds[0])));
                }
            } else {
                return;
            }
        }
        request.setParams(params);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    markMessageFailed(mContext, message);
                    mCallBack.success(null);
                    return;
                }

                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                if (userAccount == null) {
                    return;
                }

                Conversation conversation = null;
                ConversationCatalog catalog = null;
                List<ConversationMessage> realMessages = new ArrayList<ConversationMessage>();

                ConversationParser parser = new ConversationParser();
                // Only conversation and category references are read here, and the parsed
                // conversation's unread count is set to 0.
                JSONArray references_JSONArray = (JSONArray) data_JSON.get("references");
                for (Iterator iterator = references_JSONArray.iterator(); iterator.hasNext(); ) {
                    JSONObject reference = (JSONObject) iterator.next();
                    String type = reference.getString("type");
                    if ("conversation".equals(type)) {
                        conversation = parser.parseConversation(mContext, reference);
                        conversation.setUnread_messages_count(0);
                    } else if ("category".equals(type)) {
                        int catalog_id = reference.getIntValue("id");
                        if (catalog_id > 0) {
                            if (catalog_id != 1) {
                                catalog = parser.parseConversationCatalog(reference);
                            }
                        }
                    }
                }
                // Each qualifying category reference overwrites catalog, so only the last one is
                // cached.
                if (catalog != null) {
                    CacheManager.getInstance().saveCatalog(catalog);
                }

                // Every item is parsed as a message, but only the first parsed message is patched
                // and stored below.
                JSONArray items_JSONArray = (JSONArray) data_JSON.get("items");
                for (Iterator iterator = items_JSONArray.iterator(); iterator.hasNext(); ) {
                    JSONObject item = (JSONObject) iterator.next();
                    ConversationMessage realMessage = parser.parseConversationMessage(item);
                    if (realMessage != null) {
                        realMessages.add(realMessage);
                    }
                }

                if (realMessages != null && !realMessages.isEmpty()) {
                    // The same media links as in sendMessage are carried over from the local
                    // message, chosen by mode and by the forward flag.
                    ConversationMessage realMessage = realMessages.get(0);

                    if (realMessage.getMessageMode() == ConversationMessage.Mode.SENDER_IMAGE) {
                        realMessage.setThumbnail_url(message.getThumbnail_url());
                        realMessage.setOpen_preview_url(message.getOpen_preview_url());
                        if (message.getDownload_url() != null && !"".equals(message.getDownload_url())) {
                            realMessage.setDownload_url(message.getDownload_url());
                        }
                    }
                    if (realMessage.getMessageMode() == ConversationMessage.Mode.SENDER_VIDEO) {
                        realMessage.setThumbnail_url(message.getThumbnail_url());
                        realMessage.setPreview_url(message.getPreview_url());
                    }

                    if (message.isForward()) {
                        realMessage.setDownload_url(message.getDownload_url());
                        realMessage.setFile_id(message.getFile_id());
                        realMessage.setOpen_preview_url(message.getOpen_preview_url());
                        realMessage.setThumbnail_url(message.getThumbnail_url());
                        realMessage.setPreview_url(message.getPreview_url());
                    }

                    DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);
                    // A stored local message keeps its row id and is updated; otherwise the server
                    // message is inserted for the account.
                    if (message.getId() != 0) {
                        realMessage.setId(message.getId());
                        int rowsAffected = dbStoreHelper.updateMessage(realMessage);
                        if (rowsAffected > 0) {
                            PreferenceEngine.getInstance(mContext).getConversationLastMessageId(userAccount.getAccount_id());
                        }
                    } else {
                        dbStoreHelper.insertMessage(realMessage, userAccount.getAccount_id(), false);
                    }

                    // Success gets the conversation from the references, which stays null if the
                    // response had no conversation reference.
                    mCallBack.success(conversation);
                } else {
                    markMessageFailed(mContext, message);
                    mCallBack.success(null);
                }

            }

            @Override
            public void failure(MXError error) {
                // A request failure marks the local message failed before the caller is told.
                markMessageFailed(mContext, message);
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Fetches the one-to-one conversation with a user without storing it. user_id must be a
     * decimal integer string, since Integer.parseInt throws NumberFormatException otherwise. The
     * whole body is parsed as the conversation, and its unread count is set to 0 before it is
     * returned.
     */
    public void getSingleConversation(String user_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setInterface(MXInterface.CONVERSATION_NEW_SINGLE.insertParam(Integer.parseInt(user_id)));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    mCallBack.success(null);
                } else {
                    ConversationParser parser = new ConversationParser();
                    Conversation conversation = parser.parseConversation(mContext, data_JSON);
                    conversation.setUnread_messages_count(0);
                    mCallBack.success(conversation);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Opens a multi-user conversation without a graph, so no attached[] parameter is sent.
     */
    public void createMultiConversation(String user_ids, String dept_ids, ToastCallBack toastCallBack) {
        createConversationWithGraph(null, user_ids, dept_ids, toastCallBack);
    }

    /**
     * Opens a multi-user conversation for the given user and department id lists, and attaches a
     * graph when graphId is non-null: graph 12 adds attached[]=graph:12. From the response it
     * caches the last qualifying category, applies the matching graph to the conversation, and
     * stores the returned messages that MessageDeduplicator has not seen yet. The conversation is
     * saved only when at least one such message exists, yet it is handed to success either way.
     */
    public void createConversationWithGraph(String graphId, String user_ids, String dept_ids, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("direct_to_user_ids", user_ids));
        params.add(new BasicNameValuePair("direct_to_dept_ids", dept_ids));
        if (graphId != null) {
            params.add(new BasicNameValuePair("attached[]", "graph:" + graphId));
        }

        request.setInterface(MXInterface.CONVERSATION_NEW_MULTI);
        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    mCallBack.success(null);
                    return;
                }
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                if (userAccount == null) {
                    return;
                }
                Conversation conversation = null;
                ConversationCatalog catalog = null;
                List<ConversationMessage> messages = new ArrayList<ConversationMessage>();

                JSONObject graph_JSON = null;
                ConversationParser parser = new ConversationParser();
                // conversation and graph_JSON keep the last reference of each type; the graph is
                // applied only if its id equals the conversation's graph id.
                JSONArray references = (JSONArray) data_JSON.get("references");
                for (Iterator iterator = references.iterator(); iterator.hasNext(); ) {
                    JSONObject reference = (JSONObject) iterator.next();
                    String type = reference.getString("type");
                    if ("conversation".equals(type)) {
                        conversation = parser.parseConversation(mContext, reference);
                    } else if ("graph".equals(type)) {
                        graph_JSON = reference;
                    } else if ("category".equals(type)) {
                        int catalog_id = reference.getIntValue("id");
                        if (catalog_id > 0) {
                            if (catalog_id != 1) {
                                catalog = parser.parseConversationCatalog(reference);
                            }
                        }
                    }
                }
                if (catalog != null) {
                    CacheManager.getInstance().saveCatalog(catalog);
                }

                if (conversation != null && graph_JSON != null) {
                    if (conversation.getGraph_id() != null && !"".equals(conversation.getGraph_id())) {
                        if (conversation.getGraph_id().equals(graph_JSON.getString("id"))) {
                            conversation.setGraph_json(graph_JSON.toJSONString());
                            conversation.convertGraphInfo();
                        }
                    }
                }
                JSONArray items = (JSONArray) data_JSON.get("items");
                for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                    JSONObject item = (JSONObject) iterator.next();
                    ConversationMessage message = parser.parseConversationMessage(item);

                    // Messages already recorded by MessageDeduplicator are skipped; this method
                    // only checks the record and does not add new messages to it.
                    if (message != null && !MessageDeduplicator.getInstance().hasMessageRecord(message)) {
                        messages.add(message);
                    }
                }

                // Messages are inserted for the account first, then the conversation is saved if
                // one was parsed.
                if (messages != null && !messages.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).insertMessages(messages, userAccount.getAccount_id(), false);

                    if (conversation != null) {
                        DBStoreHelper.getInstance(mContext).saveConversation(conversation, true);
                    }
                }
                // The conversation may be null when no conversation reference came back.
                mCallBack.success(conversation);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    private boolean isMentionedMe(ConversationMessage message) {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null) {
            return false;
        }
        if (message == null || message.getSender_id() == message.getCurrent_user_id()) {
            return false;
        }
        if (!"text_message".equals(message.getMessage_type()) && !"notice_message".equals(message.getMessage_type())) {
            return false;
        }

        String mentiontion_text = message.getBody_text();
        if (mentiontion_text == null || "".equals(mentiontion_text)) {
            return false;
        }

        int index = mentiontion_text.indexOf("@" + account.getCurrentIdentity().getName());
        if (index != -1) {
            return true;
        }
        return false;
    }

    /**
     * lastSeenMessageId is sent as last_seen_message_id, and a negative value sends no such
     * parameter. The success path stores people, conversations and messages, recomputes unread
     * counts, and may open a popup.
     */
    public void syncFromLastSeen(int lastSeenMessageId, final ToastCallBack toastCallBack) {
        // Log lines go to both the mxpush and mxmessage tags.
        Logger2.info("mxpush", "[ConversationService]start from last seen! lastSeenMessageID:" + lastSeenMessageId);
        Logger2.info("mxmessage", "[fromlastseen] from last seen start...");
        Logger2.debug("mxmessage", "[fromlastseen] lastSeenMessageID is {}", lastSeenMessageId);
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Any id of 0 or more is sent, so 0 gives last_seen_message_id=0; -1 sends the request
        // with no parameters.
        if (lastSeenMessageId > -1) {
            params.add(new BasicNameValuePair("last_seen_message_id", String.valueOf(lastSeenMessageId)));
        }
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_MESSAGE_SYNC);

        ViewCallback viewCallback = new ViewCallback() {

            @SuppressLint("UseSparseArrays")
            @Override
            public void success(Object response) {
                Logger2.info("mxmessage", "[fromlastseen] from last seen success");
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    mCallBack.success(null);
                    return;
                }
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                if (userAccount == null) {
                    return;
                }
                // Per-response working state: the conversations in order and by id, the highest
                // message per conversation, unread counts by conversation id, graph references by
                // graph id, OCU owners by public person id, and the owners to insert after the
                // conversation loop.
                List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
                List<Conversation> conversations = new ArrayList<Conversation>();
                Map<Integer, Conversation> conversationMaps = new HashMap<Integer, Conversation>();
                Map<Integer, ConversationMessage> lastMessageMaps = new HashMap<Integer, ConversationMessage>();
                Map<Integer, Integer> lastMessageUserIdMaps = new HashMap<Integer, Integer>();
                Map<Integer, Integer> unreadCountsMaps = new HashMap<Integer, Integer>();
                Map<String, JSONObject> graphMaps = new HashMap<String, JSONObject>();
                Map<String, ConversationOCUOwner> ocuMaps = new HashMap<String, ConversationOCUOwner>();
                List<ConversationOCUOwner> newOcuList = new ArrayList<ConversationOCUOwner>();

                // Popup messages are collected in response order; the first one drives the popup
                // shown at the end.
                List<ConversationMessage> messagesNeedPopup = new ArrayList<ConversationMessage>();


                ConversationParser cp = new ConversationParser();
                JSONArray references = (JSONArray) data_JSON.get("references");
                List<ConversationOcuInfo> ocuInfos = new ArrayList<com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo>();


                List<ConversationCatalog> catalogs = new ArrayList<ConversationCatalog>();
                for (Iterator iterator = references.iterator(); iterator.hasNext(); ) {
                    JSONObject reference = (JSONObject) iterator.next();
                    String type = reference.getString("type");
                    if ("user".equals(type)) {
                        CachePerson person = new CachePerson().parseJson(reference);
                        PersonCacheManager.getInstance(mContext).savePerson(person);
                    } else if ("conversation".equals(type)) {
                        // Conversations on networks for which the account has no identity are
                        // skipped, and the same network test is applied to every item below. For
                        // example, network 3 is kept only if the account's map has the key "3".
                        int networkID = reference.getIntValue("network_id");
                        if (!userAccount.getNetworkIdentifyMap().containsKey(String.valueOf(networkID))) {
                            continue;
                        }
                        Conversation conversation = cp.parseConversation(mContext, reference);
                        if (conversation != null) {
                            conversations.add(conversation);
                            conversationMaps.put(conversation.getConversation_id(), conversation);
                        }
                    } else if ("graph".equals(type)) {
                        graphMaps.put(reference.getString("id"), reference);
                    } else if ("ocu".equals(type)) {
                        // Owners are built without a current user; copyOcuOwner adds one per
                        // conversation later, so each identity gets its own owner row.
                        ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                        ocuOwner.setRole_code(3);
                        ocuOwner.setPublic_person_id(reference.getIntValue("id"));
                        ocuOwner.setAvatar_url(reference.getString("avatar_url"));
                        ocuOwner.setPerson_name(reference.getString("name"));
                        JSONObject ocuOwnerInfo_JSON = reference.getJSONObject("ocu_info");
                        if (ocuOwnerInfo_JSON != null) {
                            com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo info = new ConversationOcuInfo();
                            info.construct(ocuOwnerInfo_JSON);
                            info.setOcuUserID(ocuOwner.getPublic_person_id());
                            ocuOwner.setOcuID(String.valueOf(info.getId()));
                            ocuOwner.setOcuType(String.valueOf(info.getOcu_type()));
                            ocuInfos.add(info);
                        }
                        // Owners are indexed by public person id as a string whether or not
                        // ocu_info was present, so such an owner is inserted without an OCU id.
                        ocuMaps.put(String.valueOf(ocuOwner.getPublic_person_id()), ocuOwner);
                        CachePerson person = new CachePerson().parseJson(reference);
                        PersonCacheManager.getInstance(mContext).savePerson(person);
                    } else if ("category".equals(type)) {
                        ConversationCatalog catalog = null;
                        int catalog_id = reference.getIntValue("id");
                        if (catalog_id > 0) {
                            if (catalog_id != 1) {
                                catalog = cp.parseConversationCatalog(reference);
                            }
                        }
                        if (catalog != null) {
                            catalogs.add(catalog);
                        }
                    }
                }
                // OCU info is cached under the current identity id rather than a per-conversation
                // user, and catalogs are saved in one batch.
                CacheManager.getInstance().saveOcuInfos(ocuInfos, userAccount.getCurrentIdentity().getId());
                CacheManager.getInstance().saveOcuInfosByOcuId(ocuInfos, userAccount.getCurrentIdentity().getId());
                CacheManager.getInstance().saveCatalogs(catalogs);


                JSONArray items = (JSONArray) data_JSON.get("items");
                // url is filled from the first article of the popup message and stays empty when
                // it has none.
                String url = "";
                for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                    JSONObject item = (JSONObject) iterator.next();
                    int networkID = item.getIntValue("network_id");
                    if (!userAccount.getNetworkIdentifyMap().containsKey(String.valueOf(networkID))) {
                        continue;
                    }
                    ConversationMessage message = cp.parseConversationMessage(item);
                    if (message != null) {
                        Logger2.debug("mxpush", "[ConversationService] fromlastseen received message id is {}", message.getMessage_id());
                        Logger2.debug("mxmessage", "[fromlastseen] received msg id is {}", message.getMessage_id());
                        if (MessageDeduplicator.getInstance().hasMessageRecord(message)) {//check message duplicated!!!
                            Logger2.debug("mxpush", "[ConversationService]start dup message id  is {}", message.getMessage_id());
                            Logger2.debug("mxmessage", "[fromlastseen] msg dup  id  is {}", message.getMessage_id());
                            continue;
                        } else {
                            // The record is added before the revoke check below, so a revoked
                            // message is also remembered and skipped by later syncs.
                            MessageDeduplicator.getInstance().addMessageRecord(message);
                        }
                        // skip messages that were already revoked
                        if (MessageDeduplicator.getInstance().hasPairRecord(message.getMessage_id(), message.getCurrent_user_id())) {
                            Logger2.debug("mxpush", "[ConversationService]start checkRevokedSignalHistory true", message.getMessage_id());
                            Logger2.debug("mxmessage", "[fromlastseen] msg revoked  id  is {}", message.getMessage_id());
                            continue;
                        }

                        int latestMessageId = message.getMessage_id();
                        int currentMessageId = -1;
                        if (lastMessageMaps.get(message.getConversation_id()) != null) {
                            currentMessageId = lastMessageMaps.get(message.getConversation_id()).getMessage_id();
                        }

                        // keep the message with the highest id per conversation, together with its user
                        if (latestMessageId > currentMessageId) {
                            lastMessageMaps.put(message.getConversation_id(), message);
                            lastMessageUserIdMaps.put(latestMessageId, message.getCurrent_user_id());
                        }

                        Conversation conversation = conversationMaps.get(message.getConversation_id());

                        // The popup flag comes from the item, not from the parsed message; popup
                        // messages are still stored like any other message.
                        if (item.getBooleanValue("popup")) {
                            message.setIsPopUpFlag(true);
                            messagesNeedPopup.add(message);
                        } else {
                            message.setIsPopUpFlag(false);
                        }
                        // Unread counting needs three things: the conversation is in this
                        // response, the sender is not the current user, and the message is not a
                        // system message. Each non-popup message then adds one, starting at 1, so
                        // three such messages with one popup leave the map count at 2.
                        if (conversation != null) {
                            if (message.getSender_id() != message.getCurrent_user_id() && !message.isSystem()) {
                                // popup messages are not counted as unread
                                if (!message.isPopUpFlag() && unreadCountsMaps.containsKey(conversation.getConversation_id())) {
                                    int unreadCount = unreadCountsMaps.get(conversation.getConversation_id());
                                    unreadCountsMaps.put(conversation.getConversation_id(), unreadCount + 1);
                                } else if (!message.isPopUpFlag()) {
                                    unreadCountsMaps.put(conversation.getConversation_id(), 1);
                                }
                                // The at-me flag is set for a mention of the current identity. It
                                // is also set for any incoming non-system message when the
                                // conversation's last attachment catalog is notice_message.
                                if (isMentionedMe(message)) {
                                    conversation.setSomeoneAtMe(true);
                                }
                                if ("notice_message".equals(conversation.getLast_msg_att_catalog())) {
                                    conversation.setSomeoneAtMe(true);
                                }
                            }
                        }
                        // Messages are kept even when their conversation is absent from the
                        // response; they are inserted but affect no counts.
                        messages.add(message);
                    }
                }


                DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);

                Logger2.debug("mxpush", "[ConversationService] fromlastseen received message size is {}", messages.size());
                Logger2.debug("mxmessage", "[fromlastseen] received valid messages size is {}", messages.size());
                if (messages != null && !messages.isEmpty()) {
                    // Messages are ordered by ascending message id before they are inserted and
                    // returned, so ids 105, 101 and 103 become 101, 103 and 105.
                    Collections.sort(messages, new Comparator() {

                        private int compareByMessageId(ConversationMessage message1,
                                                       ConversationMessage message2) {
                            return message1.getMessage_id() - message2.getMessage_id();
                        }

                        @Override
                        public int compare(Object arg0, Object arg1) {
                            return this.compareByMessageId((ConversationMessage) arg0, (ConversationMessage) arg1);
                        }
                    });
                }

                long realUpdateTime = 0;

                for (int i = 0; i < conversations.size(); i++) {
                    Conversation conversation = conversations.get(i);

                    if (conversation.getCurrent_user_id() == userAccount.getMainIdentityID()) {
                        if (Long.parseLong(conversation.getUpdate_at()) > realUpdateTime) {
                            realUpdateTime = Long.parseLong(conversation.getUpdate_at());
                        }
                    }

                    // Graph details are attached from the response when the conversation names a
                    // graph.
                    if (conversation.getGraph_id() != null && !"".equals(conversation.getGraph_id())) {
                        JSONObject graph_JSON = graphMaps.get(conversation.getGraph_id());
                        if (graph_JSON != null) {
                            conversation.setGraph_json(graph_JSON.toJSONString());
                            conversation.convertGraphInfo();
                        }
                    }
                    // A positive OCU id picks the indexed owner, and a copy carrying this
                    // conversation's user is queued for insertion.
                    if (conversation.getOcu_id() > 0) {
                        ConversationOCUOwner tempOcuOwner = ocuMaps.get(String.valueOf(conversation.getOcu_id()));
                        if (tempOcuOwner != null) {
                            ConversationOCUOwner ownerCopy = copyOcuOwner(tempOcuOwner);
                            ownerCopy.setCurrent_user_id(conversation.getCurrent_user_id());
                            newOcuList.add(ownerCopy);
                        }
                    }
                    // The stored count is chosen from three numbers: the server's unread count,
                    // realUnreadCount counted from this response, and the count already in the
                    // database. For an ordinary conversation with server 5, response 2 and
                    // database 3, the server value exceeds the response value, so 2 + 3 = 5 is
                    // used; with server 1 and response 2, the server's 1 stays. A conversation
                    // with an OCU app always keeps the server count.
                    int realUnreadCount = 0;
                    if (unreadCountsMaps.containsKey(conversation.getConversation_id())) {
                        realUnreadCount = unreadCountsMaps.get(conversation.getConversation_id());
                    }
                    int dbUnreadCount = dbStoreHelper.getUnreadCount(conversation.getConversation_id(), conversation.getCurrent_user_id());
                    boolean isOCUConversation = false;
                    // A non-empty launch app id marks the conversation as belonging to an OCU app;
                    // hasOcuApp uses the same test.
                    String appId = getLaunchAppId(mContext, conversation.getOcu_id(), conversation.getCurrent_user_id());
                    if (!TextUtils.isEmpty(appId)) {
                        isOCUConversation = true;
                    }
                    if (isOCUConversation || conversation.getUnread_messages_count() > realUnreadCount) {
                        if (!isOCUConversation) {
                            conversation.setUnread_messages_count(realUnreadCount + dbUnreadCount);
                        }
                    } else {
                        conversation.setUnread_messages_count(conversation.getUnread_messages_count());
                    }
                    // The popup count is taken over the popup messages of this conversation in
                    // the response. It is subtracted from the count and clamped at zero: 3 unread with
                    // 1 popup stores 2, and 0 unread with 2 popups stores 0.
                    int popupCount = 0;
                    for (int z = 0; z < messagesNeedPopup.size(); z++) {
                        if (messagesNeedPopup.get(z).isPopUpFlag()
                                && messagesNeedPopup.get(z).getConversation_id() == conversation.getConversation_id()) {
                            popupCount++;
                        }
                    }
                    int realCount = conversation.getUnread_messages_count() - popupCount;
                    if (realCount < 0) {
                        realCount = 0;
                    }
                    // The popup-adjusted count is written to the database and to the conversation
                    // before the conversation is saved below.
                    dbStoreHelper.updateUnreadCount(conversation, realCount);
                    conversation.setUnread_messages_count(realCount);

                    // A refresh broadcast goes out once for every conversation in the loop, before
                    // that conversation is saved.
                    Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
                    mContext.sendBroadcast(intent);

                    // A conversation with nothing unread does not keep the at-me flag.
                    if (conversation.getUnread_messages_count() == 0) {
                        if (conversation.isSomeoneAtMe()) {
                            conversation.setSomeoneAtMe(false);
                        }
                    }

                    // For a multi-user conversation, notify becomes "false" when the interlocutor
                    // ids are empty or do not include the current user; otherwise the avatar is
                    // loaded. With ids "3,7,9", user 7 loads the avatar and user 8 gets notify
                    // false. The conversation is then saved.
                    if (conversation.isMultiUser()) {
                        String user_ids = conversation.getInterlocutor_user_ids();
                        if (user_ids == null || "".equals(user_ids)) {
                            conversation.setNotify("false");
                        } else {
                            List<String> userIdList = Arrays.asList(user_ids.split(","));
                            if (!userIdList.contains(String.valueOf(conversation.getCurrent_user_id()))) {
                                conversation.setNotify("false");
                            } else {
                                // The avatar URL is the server host followed by the conversation's
                                // avatar path.
                                AvatarLoader.load(MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url(), conversation.getCurrent_user_id());
                            }
                        }
                        dbStoreHelper.saveConversation(conversation, true);
                    } else {
                        // A one-to-one conversation not tied to an OCU app expects a single
                        // numeric interlocutor id, e.g. "15". An id list such as "15,16" fails to
                        // parse, leaving -1, and the conversation is not saved here. A parsed id
                        // looks for a stored conversation by that id, user and graph id. A match
                        // gives its row id to the new conversation and updates it with its
                        // messages; otherwise the conversation is saved.
                        if (!isOCUConversation) {
                            int group_id = -1;
                            try {
                                group_id = Integer.parseInt(conversation.getInterlocutor_user_ids());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            if (group_id != -1) {
                                Conversation existingConversation = dbStoreHelper.getConversationByGraphId(group_id, conversation.getCurrent_user_id(), conversation.getGraph_id());
                                if (existingConversation != null) {
                                    conversation.setId(existingConversation.getId());
                                    dbStoreHelper.updateConversationAndMessages(existingConversation.getConversation_id(), conversation);
                                } else {
                                    dbStoreHelper.saveConversation(conversation, true);
                                }
                            }
                        } else {
                            // For a conversation with an OCU app, the highest-id message of this
                            // response is read. When its body is JSON with
                            // enable_badge_in_app_store true, the app center badge is set to the
                            // conversation's unread count. A body that is not JSON is logged and
                            // skipped.
                            ConversationMessage tempMessage = findLatestMessage(conversation.getConversation_id(), messages);
                            if (tempMessage != null) {
                                com.alibaba.fastjson.JSONObject bodyText_JSON = null;
                                try {
                                    String btext = tempMessage.getBody_text();
                                    bodyText_JSON = JSONObject.parseObject(btext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (bodyText_JSON != null && bodyText_JSON.getBooleanValue("enable_badge_in_app_store")) {
                                    MXUIEngine.getInstance().getAppCenterManager().
                                            setAppUnreadCount(mContext, appId, conversation.getUnread_messages_count());
                                }
                            }
                            dbStoreHelper.saveConversation(conversation, true);
                        }
                    }
                    // Every conversation, whichever branch ran, gets its interlocutor names and
                    // at-me flag written.
                    dbStoreHelper.updateInterlocutorUserNames(conversation);
                    dbStoreHelper.updateSomeoneAtMe(conversation);
                }
                // OCU owner copies are inserted after all conversations are processed.
                if (newOcuList != null && !newOcuList.isEmpty()) {
                    dbStoreHelper.insertOcuOwners(newOcuList);
                }
                if (messages != null && !messages.isEmpty()) {
                    // Incoming voice messages are flagged new before the insert. Success receives
                    // the sorted messages, or null when none survived filtering.
                    markVoiceAsNew(messages);
                    dbStoreHelper.insertMessages(messages, userAccount.getAccount_id(), true);
                    mCallBack.success(messages);
                } else {
                    mCallBack.success(null);
                }
                // show the first popup message while it is still valid and the app is in the foreground
                if (messagesNeedPopup != null && messagesNeedPopup.size() > 0) {
                    // The flag, the conversation id and the invalid time are stored for any popup,
                    // before the validity and foreground checks. The id and time are reset only
                    // after the popup activity is started.
                    SharedPreferenceKeys.setPopupHasLastSeenMessage(mContext, true);
                    ConversationMessage messageNeedPopup = messagesNeedPopup.get(0);
                    String invalidString = messageNeedPopup.getInvalid_time();
                    // The invalid time is reformatted with the pattern yyyy-M-d HH:mm:ss and
                    // compared with the current time by secondsBetweenStrings; only a positive
                    // result continues.
                    String beginSring = DateUtils.formatDateString(invalidString, "yyyy-M-d HH:mm:ss");
                    String endString = DateUtils.getCurrentDateTime();
                    int invalidTime = DateUtils.secondsBetweenStrings(beginSring, endString);
                    SharedPreferenceKeys.setPopupConversationId(mContext, messageNeedPopup.getConversation_id());
                    SharedPreferenceKeys.setInvalidTime(mContext, messageNeedPopup.getInvalid_time());
                    if (invalidTime > 0) {
                        if (MXKit.getInstance().isForeground()) {
                            List<ConversationMessageArticle> tempList = messageNeedPopup.getArticleList();
                            if (tempList != null && tempList.size() > 0) {
                                ConversationMessageArticle temp = tempList.get(0);
                                url = temp.getUrl();
                            }
                            SharedPreferenceKeys.setPopupUrl(mContext, url);
                            SharedPreferenceKeys.setShowed(mContext, true);
                            // With a gesture password enabled, the handler returns after saving
                            // the URL and the shown flag, so no activity starts and the stored id
                            // and time remain.
                            if (MXKit.getInstance().isStartGesturePsd()) {
                                return;
                            }
                            Intent intent = new Intent(mContext, MXPopUpWebActivity.class);
                            intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
                            intent.putExtra("MXKIT_WEB_IS_POPUP", true);
                            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity
                            // from a context that is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);

                            SharedPreferenceKeys.setPopupConversationId(mContext, 0);
                            SharedPreferenceKeys.setInvalidTime(mContext, "");
                        }
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                // Failure is logged and forwarded; nothing is stored.
                Logger2.debug("mxpush", "[CS] start from fail error is {}!", error.getMessage());
                Logger2.info("mxmessage", "[fromlastseen] from last seen fail ");
                Logger2.debug("mxmessage", "[fromlastseen] error of from last seen is {}", error.getMessage());
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);


    }

    /**
     * Reports whether the conversation's OCU has a launch app, which is true exactly when
     * getLaunchAppId returns a non-empty string.
     */
    protected boolean hasOcuApp(Context context, Conversation conversation) {
        boolean hasOcuApp = false;
        String appId = getLaunchAppId(context, conversation.getOcu_id(), conversation.getCurrent_user_id());
        if (!TextUtils.isEmpty(appId)) {
            hasOcuApp = true;
        }
        return hasOcuApp;
    }

    /**
     * Returns the message with the highest message id in the given conversation, or null when the
     * list holds none for it; among equal ids, the earlier one is kept. With ids 101 and 105 for
     * conversation 12, it returns 105.
     */
    private ConversationMessage findLatestMessage(int conversation_id, List<ConversationMessage> messages) {
        ConversationMessage result = null;
        for (ConversationMessage tempMessage : messages) {
            if (tempMessage.getConversation_id() != conversation_id) {
                continue;
            }
            if (result == null || tempMessage.getMessage_id() > result.getMessage_id()) {
                result = tempMessage;
            }
        }
        return result;
    }

    /**
     * Returns the launch app id of the OCU info for an OCU person, or null when there is no owner
     * row, no cached account, or no cached info.
     */
    public String getLaunchAppId(Context context, int ocuId, int currentUserId) {
        ConversationOcuInfo ocuInfo = getOcuInfo(context, ocuId, currentUserId);
        if (ocuInfo == null) {
            return null;
        }
        return ocuInfo.getLaunch_app_id();
    }

    /**
     * Two-step lookup: the owner row is found by OCU person id and user, and its OCU id then
     * selects the cached info. The cache is keyed by the current identity id from the cached
     * account, not by the currentUserId argument.
     */
    public ConversationOcuInfo getOcuInfo(Context context, int ocuId, int currentUserId) {
        ConversationOCUOwner owner = DBStoreHelper.getInstance(context).getOcuOwnerByPersonId(ocuId, currentUserId);
        if (owner == null) {
            return null;
        }
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount == null) {
            return null;
        }

        ConversationOcuInfo ocuInfo = CacheManager.getInstance().getOcuInfo(String.valueOf(userAccount.getCurrentIdentity().getId()), owner.getOcuID());
        if (ocuInfo == null) {
            return null;
        }
        return ocuInfo;
    }

    /**
     * Lighter version of syncFromLastSeen that also sends lite=true. Only user references are
     * read. Conversations come from the local database, one lookup per conversation id, and those
     * not found are fetched through getConversationsByIds before unread counts are updated.
     * Afterwards the messages are inserted, the highest message of each conversation is reported
     * seen with markMessagesSeen, and the caller gets the sorted messages.
     */
    public void syncLiteFromLastSeen(int lastSeenMessageId, ToastCallBack toastCallBack) {
        Logger2.info("mxpush", "[ConversationService]syncConversationMessageLite start from last seen! lastSeenMessageID:" + lastSeenMessageId);
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // As in the full sync, only ids of 0 or more are sent as last_seen_message_id.
        if (lastSeenMessageId > -1) {
            params.add(new BasicNameValuePair("last_seen_message_id", String.valueOf(lastSeenMessageId)));
        }
        params.add(new BasicNameValuePair("lite", "true"));
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_MESSAGE_SYNC);

        ViewCallback viewCallback = new ViewCallback() {

            @SuppressLint("UseSparseArrays")
            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    mCallBack.success(null);
                    return;
                }
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                if (userAccount == null) {
                    return;
                }
                List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
                // lastMessageMaps holds the highest-id message per conversation, and
                // lastMessageUserIdMaps holds the user for each such message id; both feed
                // markMessagesSeen. someoneAtMeList holds each mentioned conversation id once.
                Map<Integer, ConversationMessage> lastMessageMaps = new HashMap<Integer, ConversationMessage>();
                Map<Integer, Integer> lastMessageUserIdMaps = new HashMap<Integer, Integer>();
                Map<Integer, Integer> unreadCountMaps = new HashMap<Integer, Integer>();
                List<Integer> someoneAtMeList = new ArrayList<Integer>();

                List<Conversation> conversations = new ArrayList<Conversation>();
                // fullConversations marks the conversation ids already found locally, and
                // missingConversations holds, as strings, the ids that were not found.
                Map<Integer, Conversation> fullConversations = new HashMap<Integer, Conversation>();
                List<String> missingConversations = new ArrayList<String>();


                ConversationParser cp = new ConversationParser();
                JSONArray references = (JSONArray) data_JSON.get("references");

                for (Iterator iterator = references.iterator(); iterator.hasNext(); ) {
                    JSONObject reference = (JSONObject) iterator.next();
                    String type = reference.getString("type");
                    if ("user".equals(type)) {
                        CachePerson person = new CachePerson().parseJson(reference);
                        PersonCacheManager.getInstance(mContext).savePerson(person);
                    }
                }

                DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);
                JSONArray items = (JSONArray) data_JSON.get("items");
                for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                    JSONObject item = (JSONObject) iterator.next();
                    // Items on networks for which the account has no identity are skipped before
                    // parsing.
                    int networkID = item.getIntValue("network_id");
                    if (!userAccount.getNetworkIdentifyMap().containsKey(String.valueOf(networkID))) {
                        continue;
                    }
                    ConversationMessage message = cp.parseConversationMessage(item);
                    if (message != null) {//find a dup message, continue!
                        if (MessageDeduplicator.getInstance().hasMessageRecord(message)) {
                            continue;
                        } else {
                            // A new message is recorded before the revoke check, so a later sync
                            // also skips it as a duplicate.
                            MessageDeduplicator.getInstance().addMessageRecord(message);
                        }

                        //find a check revoked signal message, continue!
                        if (MessageDeduplicator.getInstance().hasPairRecord(message.getMessage_id(), message.getCurrent_user_id())) {
                            continue;
                        }

                        // The first message of a conversation always becomes its entry, because
                        // the starting id is -1. Later ones replace it only with a higher id, so
                        // 88 then 90 keeps 90, and 90 then 88 also keeps 90.
                        int latestMessageId = message.getMessage_id();
                        int currentMessageId = -1;
                        if (lastMessageMaps.get(message.getConversation_id()) != null) {
                            currentMessageId = lastMessageMaps.get(message.getConversation_id()).getMessage_id();
                        }

                        // keep the message with the highest id per conversation, together with its user
                        if (latestMessageId > currentMessageId) {
                            lastMessageMaps.put(message.getConversation_id(), message);
                            lastMessageUserIdMaps.put(latestMessageId, message.getCurrent_user_id());
                        }

                        // Unlike the full sync, every incoming non-system message counts as unread
                        // here: there is no popup exclusion, and the conversation need not be
                        // known.
                        if (message.getSender_id() != message.getCurrent_user_id()) {
                            if (!message.isSystem()) {
                                if (unreadCountMaps.containsKey(message.getConversation_id())) {
                                    int unreadCount = unreadCountMaps.get(message.getConversation_id());
                                    unreadCountMaps.put(message.getConversation_id(), unreadCount + 1);
                                } else {
                                    unreadCountMaps.put(message.getConversation_id(), 1);
                                }

                                if (isMentionedMe(message) && !someoneAtMeList.contains(message.getConversation_id())) {
                                    someoneAtMeList.add(message.getConversation_id());
                                }
                            }
                        }

                        messages.add(message);

                        // Each conversation id is looked up in the database once. For messages in
                        // conversations 12, 12 and 40 where only 12 is stored, conversation 12 is
                        // loaded once and "40" is listed as missing.
                        if (!fullConversations.containsKey(message.getConversation_id()) && !missingConversations.contains(String.valueOf(message.getConversation_id()))) {
                            Conversation conversationInDB = dbStoreHelper.getConversationById(message.getConversation_id(), message.getCurrent_user_id());
                            if (conversationInDB != null) {
                                conversations.add(conversationInDB);
                                fullConversations.put(conversationInDB.getConversation_id(), conversationInDB);
                            } else {
                                missingConversations.add(String.valueOf(message.getConversation_id()));
                            }
                        }
                    }
                }
                if (messages != null && !messages.isEmpty()) {
                    // Messages are sorted by ascending message id before insertion.
                    Collections.sort(messages, new Comparator() {

                        private int compareByMessageId(ConversationMessage message1,
                                                       ConversationMessage message2) {
                            return message1.getMessage_id() - message2.getMessage_id();
                        }

                        @Override
                        public int compare(Object arg0, Object arg1) {
                            return this.compareByMessageId((ConversationMessage) arg0, (ConversationMessage) arg1);
                        }
                    });
                }

                // Only locally found conversations get their last-message fields and response
                // unread counts here; the conversations fetched below keep the values the server
                // sent.
                fillLastMessage(conversations, lastMessageMaps, unreadCountMaps);
                if (!missingConversations.isEmpty()) {
                    // conversations not yet stored locally are fetched from the server first
                    StringBuffer missingIds = new StringBuffer();
                    // Missing ids are joined with commas and the trailing comma is cut, so "12,"
                    // and "40," become "12,40".
                    for (int i = 0; i < missingConversations.size(); i++) {
                        missingIds.append(missingConversations.get(i)).append(",");
                    }
                    String missingIdsString = missingIds.toString();
                    if (missingIdsString.indexOf(",") != -1) {
                        missingIdsString = missingIdsString.substring(0, missingIdsString.length() - 1);
                    }

                    // The missing conversations are fetched and saved by getConversationsByIds.
                    // Its success continues the sync with them added, while its failure fails the
                    // whole sync and no messages are inserted.
                    getConversationsByIds(missingIdsString, new ToastCallBack(mContext) {
                        @Override
                        public void success(Object response) {
                            List<Conversation> missingConversations = (List<Conversation>) response;
                            if (missingConversations != null && !missingConversations.isEmpty()) {
                                conversations.addAll(missingConversations);
                            }

                            // Counts and rows are updated for the locally found and the fetched
                            // conversations together; then the messages are inserted and reported
                            // seen.
                            updateUnreadCounts(conversations, someoneAtMeList, unreadCountMaps, dbStoreHelper);
                            if (messages != null && !messages.isEmpty()) {
                                markVoiceAsNew(messages);
                                dbStoreHelper.insertMessages(messages, userAccount.getAccount_id(), true);
                                // The seen report runs with its own ToastCallBack, so its outcome
                                // is not passed to this sync's caller.
                                markMessagesSeen(lastMessageMaps, lastMessageUserIdMaps, new ToastCallBack(mContext));
                                mCallBack.success(messages);
                            } else {
                                mCallBack.success(null);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            mCallBack.failure(error);
                        }
                    });
                } else {
                    updateUnreadCounts(conversations, someoneAtMeList, unreadCountMaps, dbStoreHelper);
                    if (messages != null && !messages.isEmpty()) {
                        markVoiceAsNew(messages);
                        dbStoreHelper.insertMessages(messages, userAccount.getAccount_id(), true);
                        markMessagesSeen(lastMessageMaps, lastMessageUserIdMaps, new ToastCallBack(mContext));
                        mCallBack.success(messages);
                    } else {
                        mCallBack.success(null);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * Copies the highest-id message of each conversation onto its last-message fields and sets its
     * unread count from the response counts, or 0 when it had none. Preview texts longer than 100
     * characters are cut to their first 99: a 150-character title keeps 99, and one of exactly 100
     * is kept whole. Conversations without a message in the map are left unchanged.
     */
    private void fillLastMessage(List<Conversation> conversations, Map<Integer, ConversationMessage> lastMessageMaps, Map<Integer, Integer> unreadCountMaps) {
        if (conversations == null || conversations.isEmpty()) {
            return;
        }

        for (Conversation conversation : conversations) {
            if (conversation != null) {
                ConversationMessage tempMessage = lastMessageMaps.get(conversation.getConversation_id());
                if (tempMessage != null) {
                    conversation.setLast_msg_id(tempMessage.getMessage_id());
                    conversation.setLast_msg_system(tempMessage.getSystem());
                    conversation.setLast_msg_sender_id(tempMessage.getSender_id());
                    conversation.setLast_msg_type(tempMessage.getType());
                    conversation.setLast_msg_att_id(tempMessage.getFile_id());
                    conversation.setLast_msg_att_catalog(tempMessage.getMessage_type());
                    conversation.setLast_msg_att_title(tempMessage.getName());
                    conversation.setUpdate_at(tempMessage.getCreated_at());

                    // Rich content and notification messages use the title of their first article;
                    // share links use the link title as their text.
                    if ("rich_content_message".equals(tempMessage.getMessage_type()) || "notification".equals(tempMessage.getMessage_type())) {
                        String articleTitle = tempMessage.getArticleList().get(0).getTitle();
                        if (articleTitle != null && articleTitle.length() > 100) {
                            articleTitle = articleTitle.substring(0, 99);
                        }
                        conversation.setLast_msg_article_title(articleTitle);
                    } else if ("share_link".equals(tempMessage.getMessage_type())) {
                        String shareLinkTitle = tempMessage.getShareLink().getTitle();
                        if (shareLinkTitle != null && shareLinkTitle.length() > 100) {
                            shareLinkTitle = shareLinkTitle.substring(0, 99);
                        }
                        conversation.setLast_msg_text(shareLinkTitle);
                    } else {
                        String bodyText = tempMessage.getBody_text();
                        if (bodyText != null && !"".equals(bodyText)) {
                            // Other messages have anything shaped like an HTML tag removed,
                            // matched lazily, before trimming, so "<b>hi</b>" becomes "hi".
                            bodyText = bodyText.replaceAll("\\<.*?>", "");
                        }

                        if (bodyText != null && bodyText.length() > 100) {
                            bodyText = bodyText.substring(0, 99);
                        }
                        conversation.setLast_msg_text(bodyText);
                    }

                    conversation.setLast_msg_state(tempMessage.getMessageSendState());
                    int unreadCount = 0;
                    if (unreadCountMaps.containsKey(conversation.getConversation_id())) {
                        unreadCount = unreadCountMaps.get(conversation.getConversation_id());
                    }
                    // This overwrites the stored unread count with the response count;
                    // updateUnreadCounts then adds the database count.
                    conversation.setUnread_messages_count(unreadCount);
                }
            }
        }
    }

    /**
     * Final step of the lite sync for each conversation: it sets at-me, computes the unread count,
     * fixes the notify flag or the one-to-one row, and writes names and at-me to the database. The
     * count is the response count plus the database count when the current count exceeds the
     * response count, and the current count plus the database count otherwise. A locally found
     * conversation enters with its current count equal to the response count, so 2 with 3 in the
     * database gives 5. A fetched one with server 4, response 1 and database 2 gives 3.
     */
    private void updateUnreadCounts(List<Conversation> conversations, List<Integer> someoneAtMeList, Map<Integer, Integer> unreadCountMaps, DBStoreHelper dbStoreHelper) {
        for (int i = 0; i < conversations.size(); i++) {
            Conversation conversation = conversations.get(i);
            if (someoneAtMeList.contains(conversation.getConversation_id())) {
                conversation.setSomeoneAtMe(true);
            }
            int realUnreadCount = 0;
            if (unreadCountMaps.containsKey(conversation.getConversation_id())) {
                realUnreadCount = unreadCountMaps.get(conversation.getConversation_id());
            }
            int dbUnreadCount = dbStoreHelper.getUnreadCount(conversation.getConversation_id(), conversation.getCurrent_user_id());
            if (conversation.getUnread_messages_count() > realUnreadCount) {
                conversation.setUnread_messages_count(realUnreadCount + dbUnreadCount);
            } else {
                conversation.setUnread_messages_count(conversation.getUnread_messages_count() + dbUnreadCount);
            }

            // A conversation left with nothing unread drops its at-me flag.
            if (conversation.getUnread_messages_count() == 0) {
                if (conversation.isSomeoneAtMe()) {
                    conversation.setSomeoneAtMe(false);
                }
            }

            // The membership rule is the same as in the full sync: notify is "false" when the
            // current user is missing from the interlocutor ids. For members, the avatar image
            // cache is cleared instead of the avatar being loaded.
            if (conversation.isMultiUser()) {
                String user_ids = conversation.getInterlocutor_user_ids();
                if (user_ids == null || "".equals(user_ids)) {
                    conversation.setNotify("false");
                } else {
                    List<String> userIdList = Arrays.asList(user_ids.split(","));
                    if (!userIdList.contains(String.valueOf(conversation.getCurrent_user_id()))) {
                        conversation.setNotify("false");
                    } else {
                        UiHelper.removeImageCache(MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url());
                    }
                }
                dbStoreHelper.saveConversation(conversation, true);
            } else {
                // A one-to-one conversation needs a single numeric interlocutor id. One that fails
                // to parse is not saved, and a match by that id, user and graph id is updated
                // together with its messages. There is no OCU app branch here.
                int group_id = -1;
                try {
                    group_id = Integer.parseInt(conversation.getInterlocutor_user_ids());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (group_id != -1) {
                    Conversation existingConversation = dbStoreHelper.getConversationByGraphId(group_id, conversation.getCurrent_user_id(), conversation.getGraph_id());
                    if (existingConversation != null) {
                        conversation.setId(existingConversation.getId());
                        dbStoreHelper.updateConversationAndMessages(existingConversation.getConversation_id(), conversation);
                    } else {
                        dbStoreHelper.saveConversation(conversation, true);
                    }
                }
            }
            dbStoreHelper.updateInterlocutorUserNames(conversation);
            dbStoreHelper.updateSomeoneAtMe(conversation);
        }
    }

    /**
     * Copies an owner with role code 3 and every field except the current user, which the caller
     * sets; the avatar is read through getAvatar_urlForDB.
     */
    private ConversationOCUOwner copyOcuOwner(ConversationOCUOwner ownerInUI) {
        ConversationOCUOwner ownerCopy = new ConversationOCUOwner();
        ownerCopy.setRole_code(3);
        ownerCopy.setPublic_person_id(ownerInUI.getPublic_person_id());
        ownerCopy.setAvatar_url(ownerInUI.getAvatar_urlForDB());
        ownerCopy.setPerson_name(ownerInUI.getPerson_name());
        ownerCopy.setOcuID(ownerInUI.getOcuID());
        ownerCopy.setOcuType(ownerInUI.getOcuType());
        return ownerCopy;
    }

    /**
     * Sets new_flag to the string "true" on received voice messages only; other modes keep their
     * flag.
     */
    private void markVoiceAsNew(List<ConversationMessage> messages) {
        for (ConversationMessage message : messages) {
            if (message.getMessageMode() == ConversationMessage.Mode.RECEIVE_VOICE) {
                message.setNew_flag("true");
            }
        }
    }

    /**
     * Reports the highest message of each conversation as seen in one POST. The data parameter is
     * a JSON array with one object per conversation, e.g.
     * [{"conversation_id":12,"message_id":90,"user_id":7}], where user_id comes from
     * lastMessageUserIdMaps keyed by the message id. An empty or null map returns without a
     * request. The ToastCallBack is given to the executor directly, without a ViewCallback.
     */
    private void markMessagesSeen(Map<Integer, ConversationMessage> lastMessageMaps, Map<Integer, Integer> lastMessageUserIdMaps, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        JSONArray data_JSON = new JSONArray();
        if (lastMessageMaps == null || lastMessageMaps.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, ConversationMessage> entry : lastMessageMaps.entrySet()) {
            JSONObject item_JSON = new JSONObject();
            item_JSON.put("conversation_id", entry.getKey());
            item_JSON.put("message_id", entry.getValue().getMessage_id());
            item_JSON.put("user_id", lastMessageUserIdMaps.get(entry.getValue().getMessage_id()));
            data_JSON.add(item_JSON);
        }
        params.add(new BasicNameValuePair("data", data_JSON.toJSONString()));
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_MARK_SEEN);

        new RequestExecutor(toastCallBack).execute(request);
    }

    /**
     * Marks read up to the given message id, which goes into the interface path; the request has
     * an empty parameter list, and the raw response is passed on.
     */
    public void markConversationRead(final int messageId, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_MARK_READ.insertParam(messageId));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Sends a DELETE for the conversation to the server and removes the local row only after
     * success; success receives the value that removeConversation returns. On failure the local
     * conversation stays.
     */
    public void deleteConversationLocally(final Conversation conversation, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.DELETE);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(null);
        request.setInterface(MXInterface.CONVERSATION_DELETE.insertParam(conversation.getConversation_id()));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(DBStoreHelper.getInstance(mContext).removeConversation(conversation));
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Posts the text as the data parameter to the conversation's sign interface. A null response
     * produces no callback; any other response is forwarded.
     */
    public void signData(String text, int conversationId, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("data", text));

        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_MESSAGE_SIGN_DATA.insertParam(conversationId));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                if (response != null)
                    mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Invites users by posting one user_id[] parameter per id, so ids 3 and 7 send user_id[]=3 and
     * user_id[]=7. The returned conversation's references are handled as in getConversation, but
     * the conversation itself is not saved to the database. A null body or empty items returns
     * with no callback.
     */
    public void inviteMembers(int conversation_id, List<String> user_ids, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (String user_id : user_ids) {
            params.add(new BasicNameValuePair("user_id[]", user_id));
        }
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_INVITE.insertParam(conversation_id));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    return;
                }
                JSONArray items_Array = (JSONArray) data_JSON.get("items");
                if (items_Array == null || items_Array.size() == 0) {
                    return;
                }
                ConversationParser parser = new ConversationParser();
                Conversation conversation = parser.parseConversation(mContext, items_Array.getJSONObject(0));
                if (conversation != null) {
                    JSONArray references_Array = (JSONArray) data_JSON.get("references");
                    List<ConversationOCUOwner> owners = new ArrayList<ConversationOCUOwner>();
                    List<ConversationOcuInfo> infos = new ArrayList<ConversationOcuInfo>();
                    for (Iterator iterator = references_Array.iterator(); iterator.hasNext(); ) {
                        JSONObject reference = (JSONObject) iterator.next();
                        String type = reference.getString("type");
                        if ("user".equals(type)) {
                            CachePerson person = new CachePerson().parseJson(reference);
                            PersonCacheManager.getInstance(mContext).savePerson(person);
                        } else if ("graph".equals(type)) {
                            if (conversation.getGraph_id() != null && !"".equals(conversation.getGraph_id())) {
                                if (conversation.getGraph_id().equals(reference.getString("id"))) {
                                    conversation.setGraph_json(reference.toJSONString());
                                    conversation.convertGraphInfo();
                                }
                            }
                        } else if ("ocu".equals(type)) {
                            ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                            ocuOwner.setRole_code(3);
                            ocuOwner.setPublic_person_id(reference.getIntValue("id"));
                            ocuOwner.setAvatar_url(reference.getString("avatar_url"));
                            ocuOwner.setPerson_name(reference.getString("name"));
                            ocuOwner.setCurrent_user_id(conversation.getCurrent_user_id());
                            JSONObject ocuOwnerInfo_JSON = reference.getJSONObject("ocu_info");
                            if (ocuOwnerInfo_JSON != null) {
                                ConversationOcuInfo info = new ConversationOcuInfo();
                                info.construct(ocuOwnerInfo_JSON);
                                info.setOcuUserID(ocuOwner.getPublic_person_id());
                                ocuOwner.setOcuID(String.valueOf(info.getId()));
                                ocuOwner.setOcuType(String.valueOf(info.getOcu_type()));
                                infos.add(info);
                                owners.add(ocuOwner);
                            }
                            CachePerson person = new CachePerson().parseJson(reference);
                            PersonCacheManager.getInstance(mContext).savePerson(person);
                        } else if ("category".equals(type)) {
                            ConversationCatalog catalog = null;
                            int catalog_id = reference.getIntValue("id");
                            if (catalog_id > 0) {
                                if (catalog_id != 1) {
                                    catalog = parser.parseConversationCatalog(reference);
                                }
                            }
                            if (catalog != null) {
                                CacheManager.getInstance().saveCatalog(catalog);
                            }
                        }
                    }
                    if (!owners.isEmpty()) {
                        DBStoreHelper.getInstance(mContext).insertOcuOwners(owners);
                    }
                    CacheManager.getInstance().saveOcuInfos(infos, conversation.getCurrent_user_id());
                    CacheManager.getInstance().saveOcuInfosByOcuId(infos, conversation.getCurrent_user_id());

                }
                // Success may receive null when the first item did not parse.
                mCallBack.success(conversation);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Removes a user from a conversation with a DELETE whose path holds both ids; the raw response
     * is forwarded.
     */
    public void deletePeople(int conversation_id, int user_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.DELETE);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(null);
        request.setInterface(MXInterface.CONVERSATION_DELETE_PEOPLE.insertParam(conversation_id, user_id));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Renames a conversation with a PUT carrying the name parameter, and forwards the raw
     * response.
     */
    public void changeConversationName(int conversation_id, String name, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.PUT);
        request.setHeaders(null);
        request.setUploadFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", name));
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_CHANGE_NAME.insertParam(conversation_id));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Fetches the OCUs the user is not subscribed to. Each item yields an owner for
     * current_user_id and, when ocu_info is present, cached info. Owners whose info has an empty
     * launch app id are deleted from the local owner table, and that same list is what success
     * receives.
     */
    public void getUnsubscribedOcus(int current_user_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setInterface(MXInterface.OCUS_UNSUBSCRIBED);
        request.setParams(null);
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONArray data_JSONArray = (JSONArray) response;
                List<ConversationOCUOwner> owners = new ArrayList<ConversationOCUOwner>();
                List<WBPersonPO> persons = new ArrayList<WBPersonPO>();
                List<ConversationOcuInfo> infos = new ArrayList<ConversationOcuInfo>();
                for (int i = 0; i < data_JSONArray.size(); i++) {
                    JSONObject item_JSON = (JSONObject) data_JSONArray.get(i);
                    ConversationOCUOwner ownerPO = new ConversationOCUOwner();
                    WBPersonPO person = new WBPersonPO();
                    ownerPO.setRole_code(3);
                    person.setRole_code(3);
                    ownerPO.setPublic_person_id(item_JSON.getIntValue("id"));
                    person.setId(item_JSON.getIntValue("id"));
                    ownerPO.setAvatar_url(item_JSON.getString("avatar_url"));
                    person.setAvatar_url(item_JSON.getString("avatar_url"));
                    ownerPO.setPerson_name(item_JSON.getString("name"));
                    person.setName(item_JSON.getString("name"));
                    ownerPO.setCurrent_user_id(current_user_id);
                    JSONObject ocuInfo_JSON = item_JSON.getJSONObject("ocu_info");
                    ConversationOcuInfo info = new ConversationOcuInfo();
                    if (ocuInfo_JSON != null) {
                        info.construct(ocuInfo_JSON);
                        info.setOcuUserID(ownerPO.getPublic_person_id());
                        ownerPO.setOcuID(String.valueOf(info.getId()));
                        ownerPO.setOcuType(String.valueOf(info.getOcu_type()));
                        infos.add(info);
                    }
                    // Only owners whose info lacks a launch app id go into the deletion list;
                    // owners with a launch app stay in local storage.
                    if (TextUtils.isEmpty(info.getLaunch_app_id())) {
                        owners.add(ownerPO);
                    }
                    persons.add(person);

                }
                if (!owners.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).deleteOcuOwners(owners);
                }
                // Info is cached only when at least one item had ocu_info.
                if (!infos.isEmpty()) {
                    CacheManager.getInstance().saveOcuInfos(infos, current_user_id);
                    CacheManager.getInstance().saveOcuInfosByOcuId(infos, current_user_id);
                }
                mCallBack.success(owners);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Reads the user's locally stored OCU owners and syncs them with the server using a fresh
     * ToastCallBack, so no result reaches the caller.
     */
    public void loadSubscribedOcus(Context context, int current_user_id, int networkId, String identifyId) {
        List<ConversationOCUOwner> current_user_owners = getSubscribedOcus(context, current_user_id);
        ToastCallBack toastCallBack = new ToastCallBack(context);
        syncSubscribedOcus(current_user_id, networkId, current_user_owners, toastCallBack);
    }

    /**
     * Fetches the subscribed OCUs from the server; locally stored owners that the server
     * no longer returns are removed.
     */
    public void syncSubscribedOcus(int current_user_id, int networkId, List<ConversationOCUOwner> current_user_oldOwners, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setInterface(MXInterface.OCUS_SUBSCRIBED);
        request.setParams(null);
        request.setHeaders(null);
        request.setUploadFiles(null);
        // -1 leaves the request's default network id (-999).
        if (networkId != -1) {
            request.setNetworkId(networkId);
        }

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                // A null response still reports success(null); here and below, mCallBack is
                // checked for null first.
                if (response == null) {
                    if (mCallBack != null) {
                        mCallBack.success(null);
                    }
                    return;
                }
                JSONObject data_JSON = (JSONObject) response;
                JSONArray items_JSONArray = data_JSON.getJSONArray("items");
                List<JSONObject> addItems = new ArrayList<JSONObject>();
                List<ConversationOCUOwner> newOcuList = new ArrayList<ConversationOCUOwner>();
                List<ConversationOcuInfo> ocuInfos = new ArrayList<com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo>();

                // Each server item removes the first old owner with the same public person id from
                // the caller's list, which is changed in place. Old owners 3, 7 and 9 against
                // server items 3 and 9 leave only 7, which is deleted at the end.
                for (int i = 0; i < items_JSONArray.size(); i++) {
                    JSONObject item_JSON = (JSONObject) items_JSONArray.get(i);
                    int reference_id = item_JSON.getIntValue("id");
                    // drop old owners that are still subscribed
                    if (current_user_oldOwners != null && !current_user_oldOwners.isEmpty()) {
                        for (int m = 0; m < current_user_oldOwners.size(); m++) {
                            ConversationOCUOwner tempOwnerGot = current_user_oldOwners.get(m);
                            if (tempOwnerGot.getPublic_person_id() == reference_id) {
                                // The removal inside the index loop is followed by break, so the
                                // loop never reads past the shortened list.
                                current_user_oldOwners.remove(tempOwnerGot);
                                break;
                            }
                        }
                    }
                    // Every server item is stored again, whether or not it was already known
                    // locally.
                    addItems.add(item_JSON);
                }

                for (int i = 0; i < addItems.size(); i++) {
                    JSONObject item_JSON = addItems.get(i);
                    ConversationOCUOwner ownerPO = new ConversationOCUOwner();
                    ownerPO.setRole_code(3);
                    ownerPO.setPublic_person_id(item_JSON.getIntValue("id"));
                    ownerPO.setAvatar_url(item_JSON.getString("avatar_url"));
                    ownerPO.setPerson_name(item_JSON.getString("name"));
                    ownerPO.setCurrent_user_id(current_user_id);

                    // The top display order is kept so that matching conversations can take it
                    // below.
                    ownerPO.setTop_display_order(item_JSON.getIntValue("top_display_order"));
                    // A category with a qualifying id, above 0 and not 1, is cached and gives the
                    // owner its catalog id and notify flag; otherwise the owner keeps its
                    // defaults.
                    JSONObject category_JSON = item_JSON.getJSONObject("category");
                    if (category_JSON != null) {
                        ConversationCatalog catalog = null;
                        int catalog_id = category_JSON.getIntValue("id");
                        if (catalog_id > 0) {
                            if (catalog_id != 1) {
                                ConversationParser parser = new ConversationParser();
                                catalog = parser.parseConversationCatalog(category_JSON);
                            }
                        }
                        if (catalog != null) {
                            CacheManager.getInstance().saveCatalog(catalog);
                            ownerPO.setCatalog_id(catalog.getId());
                            ownerPO.setCatalog_notify(catalog.isNotify());
                        }
                    }

                    JSONObject ocuInfo_JSON = item_JSON.getJSONObject("ocu_info");
                    ConversationOcuInfo info = new ConversationOcuInfo();
                    if (ocuInfo_JSON != null) {
                        info.construct(ocuInfo_JSON);
                        info.setOcuUserID(ownerPO.getPublic_person_id());
                        ownerPO.setOcuID(String.valueOf(info.getId()));
                        ownerPO.setOcuType(String.valueOf(info.getOcu_type()));
                        ocuInfos.add(info);
                    }
                    newOcuList.add(ownerPO);
                    CachePerson person = new CachePerson().parseJson(item_JSON);
                    PersonCacheManager.getInstance(mContext).savePerson(person);
                }
                if (!newOcuList.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).insertOcuOwners(newOcuList);
                    boolean needShow = false;
                    for (ConversationOCUOwner tempOwner : newOcuList) {
                        // For each owner with a stored conversation, the display order is copied
                        // from the owner and the category is aligned with the owner's catalog. A
                        // positive catalog id replaces or fills the category, e.g. 5 gives "5"; an
                        // owner without one clears an existing category and leaves an empty one
                        // empty. The avatar image cache is cleared before the conversation is
                        // saved and its names are updated.
                        Conversation conversation = DBStoreHelper.getInstance(mContext).getConversationByOcuAndUser(tempOwner.getPublic_person_id(), tempOwner.getCurrent_user_id());
                        if (conversation != null) {
                            needShow = true;
                            if (conversation.getDisplay_order() != tempOwner.getTop_display_order()) {
                                conversation.setDisplay_order(tempOwner.getTop_display_order());
                            }
                            if (conversation.getCategory_id() == null || "".equals(conversation.getCategory_id())) {
                                if (tempOwner.getCatalog_id() > 0) {
                                    conversation.setCategory_id(String.valueOf(tempOwner.getCatalog_id()));
                                }
                            } else {
                                if (tempOwner.getCatalog_id() > 0) {
                                    conversation.setCategory_id(String.valueOf(tempOwner.getCatalog_id()));
                                } else {
                                    conversation.setCategory_id(null);
                                }
                            }
                            UiHelper.removeImageCache(MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url());
                            // The conversation is stored through saveConversationWithOptions with
                            // false and true, unlike the saveConversation(conversation, true)
                            // calls elsewhere in this class.
                            DBStoreHelper.getInstance(mContext).saveConversationWithOptions(conversation, false, true);
                            DBStoreHelper.getInstance(mContext).updateInterlocutorUserNames(conversation);
                        }
                    }
                    // The refresh and unread broadcasts are sent once, after the loop, and only
                    // when some owner had a conversation.
                    if (needShow && mContext != null) {
                        AppSessionState.getInstance().markInProgress();
                        Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
                        mContext.sendBroadcast(intent);
                        UiHelper.sendUnreadBroadcast(mContext, false);
                    }
                }
                //update for ocuInfos
                if (!ocuInfos.isEmpty()) {
                    CacheManager.getInstance().saveOcuInfos(ocuInfos, current_user_id);
                    CacheManager.getInstance().saveOcuInfosByOcuId(ocuInfos, current_user_id);
                }

                //remove local old OCU which is not subscribed anymore
                if (current_user_oldOwners != null) {
                    if (!current_user_oldOwners.isEmpty()) {
                        DBStoreHelper.getInstance(mContext).deleteOcuOwners(current_user_oldOwners);
                    }
                }
                // Success receives the owners inserted from the response.
                if (mCallBack != null) {
                    mCallBack.success(newOcuList);
                }
            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Reads the user's stored OCU owners through getOcuOwners; no request is made.
     */
    public List<ConversationOCUOwner> getSubscribedOcus(Context context, int current_user_id) {
        return DBStoreHelper.getInstance(context).getOcuOwners(current_user_id);
    }

    /**
     * Reads owners through getAllOcuOwners instead of getOcuOwners; no request is made.
     */
    public List<ConversationOCUOwner> getCachedOcus(Context context, int current_user_id) {
        return DBStoreHelper.getInstance(context).getAllOcuOwners(current_user_id);
    }

    /**
     * Subscribes with a POST carrying an empty parameter list, or unsubscribes with a DELETE
     * without parameters; the id goes into the path in both cases.
     */
    public void setOcuSubscribedSync(boolean isSubscribed, int id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        if (isSubscribed) {
            request.setMethod(MXMethod.POST);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            request.setParams(params);
        } else {
            request.setMethod(MXMethod.DELETE);
            request.setParams(null);
        }
        request.setInterface(MXInterface.OCUS_SUBSCRIBED_SYNC.insertParam(id));
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Deletes, locally only, the user's conversation with an OCU when one exists, then the owner
     * row, and returns the result of deleteOcuOwner; the initial -1 is always replaced.
     * AppSessionState is marked in progress afterwards.
     */
    public int deleteConversationById(Context context, int current_user_id, int ocuId) {
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
        int execResult = -1;
        Conversation conversation = dbStoreHelper.getConversationByOcuAndUser(ocuId, current_user_id);
        if (conversation != null) {
            dbStoreHelper.deleteConversation(conversation);
        }
        execResult = dbStoreHelper.deleteOcuOwner(current_user_id, ocuId);
        AppSessionState.getInstance().markInProgress();
        return execResult;
    }

    /**
     * Fetches an OCU by its user id with with_subscripted=true, and caches the person and, when
     * ocu_info is present, the info. The owner row is refreshed only if the OCU is already
     * subscribed locally; in that case, the first OCU conversation whose interlocutor ids include
     * the OCU gets its avatar cache cleared and refresh broadcasts are sent. A null response gives
     * no callback; otherwise success receives the owner.
     */
    public void getOcuDetailByUserId(int public_person_id, int current_user_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setInterface(MXInterface.OCUS_DETAIL_BY_OCU_USER_ID.insertParam(public_person_id));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("with_subscripted", "true"));
        request.setParams(params);
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                if (response == null) {
                    return;
                }
                JSONObject data_JSON = (JSONObject) response;
                ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                ocuOwner.setRole_code(3);
                ocuOwner.setPublic_person_id(data_JSON.getIntValue("id"));
                ocuOwner.setAvatar_url(data_JSON.getString("avatar_url"));
                ocuOwner.setPerson_name(data_JSON.getString("name"));
                ocuOwner.setFollowing(data_JSON.getBooleanValue("following"));
                ocuOwner.setCurrent_user_id(current_user_id);
                ocuOwner.setSignature(data_JSON.getString("signature"));
                CachePerson person = new CachePerson().parseJson(data_JSON);
                PersonCacheManager.getInstance(mContext).savePerson(person);

                JSONObject ocuInfo_JSON = data_JSON.getJSONObject("ocu_info");
                if (ocuInfo_JSON != null) {
                    ConversationOcuInfo info = new ConversationOcuInfo();
                    info.construct(ocuInfo_JSON);
                    info.setOcuUserID(ocuOwner.getPublic_person_id());
                    CacheManager.getInstance().saveOcuInfo(info, current_user_id);
                    CacheManager.getInstance().saveOcuInfoByOcuId(info, current_user_id);
                    ocuOwner.setOcuID(String.valueOf(info.getId()));
                    ocuOwner.setOcuType(String.valueOf(info.getOcu_type()));
                    // The subscription check reads the owner table before the insert, so an OCU
                    // that is not yet stored is not added here.
                    if (isOcuSubscribed(mContext, current_user_id, ocuOwner.getPublic_person_id())) {

                        DBStoreHelper.getInstance(mContext).insertOcuOwner(ocuOwner);
                        List<Conversation> conversations = DBStoreHelper.getInstance(mContext).getOcuConversations(current_user_id);
                        boolean needShow = false;
                        // The scan stops at the first conversation whose comma-separated
                        // interlocutor ids contain the OCU's person id; for OCU 301, the ids "301"
                        // match and "3010" do not.
                        for (Conversation tempConversation : conversations) {
                            String user_ids = tempConversation.getInterlocutor_user_ids();
                            if (user_ids == null || "".equals(user_ids)) {
                                continue;
                            } else {
                                List<String> userIdList = Arrays.asList(user_ids.split(","));
                                if (!userIdList.contains(String.valueOf(ocuOwner.getPublic_person_id()))) {
                                    continue;
                                } else {
                                    needShow = true;
                                    UiHelper.removeImageCache(MXKit.getInstance().getKitConfiguration().getServerHost() + tempConversation.getAvatar_url());
                                    break;
                                }
                            }
                        }
                        if (needShow) {
                            AppSessionState.getInstance().markInProgress();
                            Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
                            mContext.sendBroadcast(intent);
                            UiHelper.sendUnreadBroadcast(mContext, false);
                        }
                    }
                }
                mCallBack.success(ocuOwner);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Fetches an OCU by its OCU id and caches the person and info like getOcuDetailByUserId. It
     * differs in two ways: it inserts the owner whenever ocu_info is present, without checking the
     * subscription, and it records followed_by_current instead of following. A null response gives
     * no callback.
     */
    public void getOcuDetailById(String ocuId, int current_user_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setInterface(MXInterface.OCUS_DETAIL_BY_OCU_ID.insertParam(ocuId));
        request.setParams(null);
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                if (response == null) {
                    return;
                }
                JSONObject data_JSON = (JSONObject) response;
                ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                ocuOwner.setRole_code(3);
                ocuOwner.setPublic_person_id(data_JSON.getIntValue("id"));
                ocuOwner.setAvatar_url(data_JSON.getString("avatar_url"));
                ocuOwner.setPerson_name(data_JSON.getString("name"));
                ocuOwner.setCurrent_user_id(current_user_id);
                ocuOwner.setSignature(data_JSON.getString("signature"));
                ocuOwner.setFollowed_by_current(data_JSON.getBooleanValue("followed_by_current"));

                CachePerson person = new CachePerson().parseJson(data_JSON);
                PersonCacheManager.getInstance(mContext).savePerson(person);

                JSONObject ocuInfo_JSON = data_JSON.getJSONObject("ocu_info");
                if (ocuInfo_JSON != null) {
                    ConversationOcuInfo info = new ConversationOcuInfo();
                    info.construct(ocuInfo_JSON);
                    info.setOcuUserID(ocuOwner.getPublic_person_id());
                    CacheManager.getInstance().saveOcuInfo(info, current_user_id);
                    CacheManager.getInstance().saveOcuInfoByOcuId(info, current_user_id);
                    ocuOwner.setOcuID(String.valueOf(info.getId()));
                    ocuOwner.setOcuType(String.valueOf(info.getOcu_type()));

                    DBStoreHelper.getInstance(mContext).insertOcuOwner(ocuOwner);
                    List<Conversation> conversations = DBStoreHelper.getInstance(mContext).getOcuConversations(current_user_id);
                    boolean needShow = false;
                    for (Conversation tempConversation : conversations) {
                        String user_ids = tempConversation.getInterlocutor_user_ids();
                        if (user_ids == null || "".equals(user_ids)) {
                            continue;
                        } else {
                            List<String> userIdList = Arrays.asList(user_ids.split(","));
                            if (!userIdList.contains(String.valueOf(ocuOwner.getPublic_person_id()))) {
                                continue;
                            } else {
                                needShow = true;
                                UiHelper.removeImageCache(MXKit.getInstance().getKitConfiguration().getServerHost() + tempConversation.getAvatar_url());
                                break;
                            }
                        }
                    }
                    if (needShow) {
                        AppSessionState.getInstance().markInProgress();
                        Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
                        mContext.sendBroadcast(intent);
                        UiHelper.sendUnreadBroadcast(mContext, false);
                    }
                }
                mCallBack.success(ocuOwner);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * True when the owner table has a row for this user and OCU person; no request is made.
     */
    public boolean isOcuSubscribed(Context context, int current_user_id, int public_person_id) {
        return DBStoreHelper.getInstance(context).hasOcuOwner(current_user_id, public_person_id);
    }

    /**
     * Fetches API event data for an OCU and a user, both placed in the path, and forwards the raw
     * response.
     */
    public void getConversationApiEvent(int ocuId, int userId, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setInterface(MXInterface.CONVERSATION_API_EVENT.insertParam(ocuId, userId));
        request.setParams(null);
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {

                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Looks up the conversation with an OCU. The first item is parsed and returned without being
     * stored; empty items give success(null), and a null body gives no callback.
     */
    public void queryConversationByOcu(int ocuId, ToastCallBack toastCallBack) {
        final ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(null);
        request.setInterface(MXInterface.CONVERSATION_QUERY_BY_OCU.insertParam(ocuId));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    return;
                }
                Conversation conversation = null;
                JSONArray items_JSONArray = (JSONArray) data_JSON.get("items");
                if (items_JSONArray != null && items_JSONArray.size() > 0) {
                    ConversationParser parser = new ConversationParser();
                    conversation = parser.parseConversation(mContext, items_JSONArray.getJSONObject(0));
                }
                mCallBack.success(conversation);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Reconciles the local multi-user conversations with the server's list. Each server
     * conversation is removed from the local list when an equal one is there. If not, it is queued
     * as new with state 2 when the database lacks it, or given state 3 and updated when a row
     * exists. Local ones the server did not list are passed to restoreConversation, and the queued
     * conversations are inserted and returned. An empty server list returns success(null) before
     * any of this.
     */
    public void syncMultiConversations(ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);

        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(null);

        request.setInterface(MXInterface.CONVERSATION_SYNC_MULTI);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    mCallBack.success(null);
                    return;
                }
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                if (userAccount == null) {
                    return;
                }

                ConversationParser cp = new ConversationParser();
                JSONArray references = (JSONArray) data_JSON.get("references");
                for (Iterator iterator = references.iterator(); iterator.hasNext(); ) {
                    JSONObject reference = (JSONObject) iterator.next();
                    String type = reference.getString("type");
                    if ("user".equals(type)) {
                        CachePerson person = new CachePerson().parseJson(reference);
                        PersonCacheManager.getInstance(mContext).savePerson(person);
                    }
                }

                DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);
                int current_user_id = userAccount.getCurrentIdentity().getId();
                List<Conversation> oldMultiConversations = dbStoreHelper.getMultiUserConversations(current_user_id);
                List<Conversation> newMultiConversations = new ArrayList<Conversation>();
                JSONArray items = (JSONArray) data_JSON.get("items");
                for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                    JSONObject item = (JSONObject) iterator.next();
                    Conversation newMultiConversation = cp.parseConversation(mContext, item);
                    if (newMultiConversation != null) {
                        newMultiConversations.add(newMultiConversation);
                    }
                }
                if (newMultiConversations == null || newMultiConversations.isEmpty()) {
                    mCallBack.success(null);
                    return;
                }
                List<Conversation> insertedMulticonversations = new ArrayList<Conversation>();
                for (Conversation multiConversation : newMultiConversations) {
                    // List.remove relies on Conversation.equals to match a server conversation
                    // against a stored one.
                    if (!oldMultiConversations.remove(multiConversation)) {
                        if (!dbStoreHelper.hasConversation(multiConversation.getConversation_id(), current_user_id)) {
                            multiConversation.setState(2);
                            insertedMulticonversations.add(multiConversation);
                        } else {
                            multiConversation.setState(3);
                            dbStoreHelper.updateState(multiConversation);
                        }
                    }
                }
                if (!oldMultiConversations.isEmpty()) {
                    for (Conversation needToRestore : oldMultiConversations) {
                        dbStoreHelper.restoreConversation(needToRestore);
                    }
                }
                // The new conversations are inserted in one batch, and then AppSessionState is
                // marked in progress.
                dbStoreHelper.insertConversations(insertedMulticonversations);
                AppSessionState.getInstance().markInProgress();
                mCallBack.success(insertedMulticonversations);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Adds a conversation with a POST whose id parameter names it, or removes it with a DELETE
     * that has the id in the path.
     */
    public void setMultiConversation(boolean isAdd, int conversationId, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        if (isAdd) {
            request.setMethod(MXMethod.POST);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", String.valueOf(conversationId)));
            request.setParams(params);
            request.setInterface(MXInterface.CONVERSATION_ADD_MULTI);
        } else {
            request.setMethod(MXMethod.DELETE);
            request.setParams(null);
            request.setInterface(MXInterface.CONVERSATION_DELETE_MULTI.insertParam(conversationId));
        }
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Fetches conversations for a user from the multi graph interface, caches the users, attaches
     * graph references by graph id, and returns the conversations without storing them. Success
     * gets null for a null body or when no item parsed.
     */
    public void getGraphMulti(ToastCallBack toastCallBack, int userId) {
        final ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);

        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(null);

        request.setInterface(MXInterface.CONVERSATION_GRAPH_MULTI.insertParam(userId));
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                JSONObject data_JSON = (JSONObject) response;
                if (data_JSON == null) {
                    mCallBack.success(null);
                    return;
                }
                ConversationParser cp = new ConversationParser();

                JSONArray references = (JSONArray) data_JSON.get("references");
                Map<String, JSONObject> graphReferencesMap = new HashMap<String, JSONObject>();
                for (Iterator iterator = references.iterator(); iterator.hasNext(); ) {
                    JSONObject reference = (JSONObject) iterator.next();
                    String type = reference.getString("type");
                    if ("user".equals(type)) {
                        CachePerson person = new CachePerson().parseJson(reference);
                        PersonCacheManager.getInstance(mContext).savePerson(person);
                    } else if ("graph".equals(type)) {
                        graphReferencesMap.put(reference.getString("id"), reference);
                    }
                }

                List<Conversation> conversations = new ArrayList<Conversation>();
                JSONArray items = (JSONArray) data_JSON.get("items");
                for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                    JSONObject item = (JSONObject) iterator.next();
                    Conversation conversation = cp.parseConversation(mContext, item);
                    if (conversation != null) {
                        conversations.add(conversation);
                    }
                }
                List<Conversation> realData = new ArrayList<Conversation>();
                if (conversations != null && !conversations.isEmpty()) {
                    for (Conversation conversation : conversations) {
                        if (conversation.getGraph_id() != null && !"".equals(conversation.getGraph_id())) {
                            JSONObject graphJSON = graphReferencesMap.get(conversation.getGraph_id());
                            if (graphJSON != null) {
                                conversation.setGraph_json(graphJSON.toJSONString());
                                conversation.convertGraphInfo();
                            }
                        }
                        realData.add(conversation);
                    }
                    mCallBack.success(realData);
                } else {
                    mCallBack.success(null);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Sends the remind setting, unchanged, in a PUT for the conversation.
     */
    public void syncNotify(final String remind, final int conversation_id, ToastCallBack toastCallBack) {
        final ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.PUT);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("remind", remind));
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_SYNC_NOTIFY.insertParam(conversation_id));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Posts user_id to the conversation's new admin interface and forwards the raw response.
     */
    public void setNewAdmin(int conversation_id, String userId, ToastCallBack toastCallBack) {
        final ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", userId));
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_SET_NEW_ADMIN.insertParam(conversation_id));
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Sends isAllow unchanged as invite_confirm in a PUT for the conversation.
     */
    public void syncInvite(String isAllow, int conversation_id, ToastCallBack toastCallBack) {
        final ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.PUT);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("invite_confirm", isAllow));
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_SYNC_INVITE.insertParam(conversation_id));
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Posts the graph's url, app_url, title, description and image to the graph create interface.
     * The handlers forward straight to the toastCallBack argument, which is also attached as the
     * view callback.
     */
    public void createGraph(Activity activity, ConversationGraph graph,
                            String[] imgtime, final ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("url", graph.getUrl()));
        params.add(new BasicNameValuePair("app_url", graph.getApp_url()));
        params.add(new BasicNameValuePair("title", graph.getTitle()));
        params.add(new BasicNameValuePair("description", graph.getDescription()));
        params.add(new BasicNameValuePair("image", graph.getImage()));
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_GRAPH_CREATE);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                toastCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                toastCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Marks the matching upload tasks with STATUS_REUPLOAD. A task matches when its UploadFile is
     * the very same object as one of the message's upload files, compared by reference, so an
     * equal copy does not match. Only the task list of the latest upload on this instance is
     * searched, and nothing happens when either list is empty.
     */
    public void cancelUpload(ConversationMessage message) {
        if (uploadTasks == null || uploadTasks.isEmpty()) {
            return;
        }
        List<UploadFile> uploadFiles = message.getUploadFiles();
        if (uploadFiles == null || uploadFiles.isEmpty()) {
            return;
        }
        for (UploadFile uploadFile : uploadFiles) {
            for (UploadAttachment tempInfo : uploadTasks) {
                if (tempInfo.getUploadFile() == uploadFile) {
                    tempInfo.setStatus(UploadAttachment.STATUS_REUPLOAD);
                }
            }
        }
    }

    /**
     * Wraps one conversation for deleteConversations; a null conversation does nothing and calls
     * nothing back.
     */
    public void deleteConversationWithCheck(Context context, Conversation conversation, ToastCallBack toastCallBack) {
        List<Conversation> conversations = new ArrayList<Conversation>();
        if (conversation != null) {
            conversations.add(conversation);
            deleteConversations(context, conversations, toastCallBack);
        }
    }

    /**
     * Deletes the conversations locally only if none of them is blocked. A conversation blocks the
     * whole batch when it is an OCU conversation with a stored owner whose cached info exists and
     * is not removable; non-OCU conversations, missing owners or info, and removable info all
     * pass. One blocked conversation means none are deleted and failure(null) is called; otherwise
     * all are deleted and success(null) follows.
     */
    public void deleteConversations(Context context, List<Conversation> conversations, ToastCallBack toastCallBack) {
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);

        boolean isDeleteable = true;
        if (conversations != null && !conversations.isEmpty()) {
            for (Conversation conversation : conversations) {
                if (!conversation.isOCUConversation()) {
                    continue;
                } else {
                    ConversationOCUOwner owner = dbStoreHelper.getOcuOwnerByPersonId(conversation.getOcu_id(), conversation.getCurrent_user_id());
                    if (owner == null) {
                        continue;
                    }
                    ConversationOcuInfo ocuInfoInCache = CacheManager.getInstance().getOcuInfo(String.valueOf(conversation.getCurrent_user_id()), owner.getOcuID());

                    if (ocuInfoInCache == null || ocuInfoInCache.isRemovable()) {
                        continue;
                    } else {
                        isDeleteable = false;
                        break;
                    }
                }
            }
        }
        if (isDeleteable) {
            for (Conversation conversation : conversations) {
                dbStoreHelper.deleteConversation(conversation);
            }
            if (toastCallBack != null) {
                toastCallBack.success(null);
            }
        } else {
            if (toastCallBack != null) {
                toastCallBack.failure(null);
            }
            return;
        }
    }

    /**
     * Revokes a message with a DELETE whose path holds the conversation and message ids.
     */
    public void revokeMessage(final int conversation_id, int message_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.DELETE);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(null);
        request.setInterface(MXInterface.CONVERSATION_REVOKE_MESSAGE.insertParam(
                conversation_id, message_id));
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Posts the single user id as user_ids to the conversation's VIP interface.
     */
    public void addVip(final int conversation_id, int user_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_ids", String.valueOf(user_id)));
        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_ADD_VIP.insertParam(conversation_id));

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Removes a VIP with a DELETE whose path holds both ids.
     */
    public void deleteVip(final int conversation_id, int user_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.DELETE);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(null);
        request.setInterface(MXInterface.CONVERSATION_DELETE_VIP.insertParam(conversation_id, user_id));

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * GETs the conversation's announcement and forwards the raw response.
     */
    public void getAnnounce(final int conversation_id, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(null);
        request.setInterface(MXInterface.CONVERSATION_ANNOUNCE.insertParam(conversation_id));
        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * PUTs notice_text to the announcement interface that getAnnounce also uses. only_save is
     * "true" for a null or empty text and "false" otherwise, so "" sends only_save=true and
     * "Meeting at 3" sends only_save=false.
     */
    public void setAnnounce(final int conversation_id, String text, ToastCallBack toastCallBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.PUT);
        request.setHeaders(null);
        request.setUploadFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("notice_text", text));
        if (TextUtils.isEmpty(text)) {
            params.add(new BasicNameValuePair("only_save", "true"));
        } else {
            params.add(new BasicNameValuePair("only_save", "false"));
        }

        request.setParams(params);
        request.setInterface(MXInterface.CONVERSATION_ANNOUNCE.insertParam(conversation_id));

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object response) {
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(toastCallBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    //-----------------DataStore operations---------------

    public int getLatestMessageId(Context context, UserAccount userAccount) {

        // Reads from the local database for the account's current identity; no request is made.
        return DBStoreHelper.getInstance(context).getLatestMessageId(userAccount.getCurrentIdentity().getId(), 1);
    }

    /**
     * Reads the conversation's last stored message from the local database; no request is made.
     */
    public ConversationMessage getLastMessage(Context mContext, int conversationId) {
        return DBStoreHelper.getInstance(mContext).getLastLocalMessage(conversationId);
    }
}
