/*
 * Builds and sends the circle feed's HTTP requests: listing, posting, replying to, liking,
 * deleting and reporting messages, editing task, event and vote attachments, managing topics and
 * uploading files. Apart from uploadAttachments and cancelUpload, each method fills an ApiRequest
 * with an HTTP method, an MXInterface endpoint and usually a list of name-value parameters. It
 * then wraps an anonymous ViewCallback around the caller's ToastCallBack and runs the request
 * through a new RequestExecutor. Each success handler turns the raw result into what the caller
 * gets, through CircleMessageParser, CircleSearchParser or a PO converter, and each failure
 * handler passes the MXError on unchanged. The only state kept between calls is the UploadManager
 * from the latest uploadAttachments call, which cancelUpload stops.
 */
package com.welbefen.kit;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.circle.plugin.TASKCOMPLETYPE;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.circle.ErrorReasonPO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBNewTaskItemPO;
import com.welbefen.kit.internal.common.bean.circle.WBVoteAttachmentPO;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CircleMessageService {
    /**
     * Holds the manager created by the most recent uploadAttachments call so that cancelUpload can
     * stop it. Each new upload call replaces it, so only the latest batch can be cancelled. It is
     * null until the first upload starts.
     */
    private UploadManager uploadManager;

    /**
     * Pages a message list. A positive oldId asks for entries older than it, and a positive newId
     * asks for entries newer than it. Only a newer-than load sends the change markers and marks
     * the parse as a last load. For example, oldId 0, newId 120, lastModifyAt "" and lastReplyIds
     * "5,6" send newer_than=120, last_reply_ids=5,6, limit and threaded=extended, with isLastLoad
     * true.
     */
    public void queryMessages (MessageQueryType type, int groupId, int userId, int threadId, int oldId, int newId, String lastModifyAt, String lastReplyIds, int limit,
                               ToastCallBack callBack) {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        boolean isLastLoad = false;
        // Zero or negative ids mean no bound, so a call with both ids at zero sends only limit and
        // threaded.
        if (oldId > 0) {
            paramsMap.put("older_than", oldId);
        }
        if (newId > 0) {
            paramsMap.put("newer_than", newId);
            // Change markers are only sent together with a newer-than bound; on an older-than page
            // they are dropped even when given. Empty strings count as absent.
            if (lastModifyAt != null && !"".equals(lastModifyAt)) {
                paramsMap.put("last_modified_at", lastModifyAt);
            }
            if (lastReplyIds != null && !"".equals(lastReplyIds)) {
                paramsMap.put("last_reply_ids", lastReplyIds);
            }
            // Flags this response as a newer-than refresh; requestMessageList hands the flag on to
            // CircleMessageParser.parseMessages.
            isLastLoad = true;
        }

        // limit and threaded=extended go out on every list query, whatever bounds were set.
        paramsMap.put("limit", limit);
        paramsMap.put("threaded", "extended");
        requestMessageList(type, groupId, userId, threadId, paramsMap, isLastLoad, callBack);
    }

    /**
     * Loads one page of five replies under a thread, older than olderThan when that is positive.
     * The reply-list branch of requestMessageList fills its endpoint from threadId alone, so the
     * -1 group and user ids are never read.
     */
    public void loadReplyList (int threadId, int olderThan, ToastCallBack callBack) {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        if (olderThan > 0) {
            paramsMap.put("older_than", olderThan);
        }
        paramsMap.put("limit", 5);
        requestMessageList(MessageQueryType.MESSAGE_QUERY_TYPE_REPLYLIST, -1, -1, threadId, paramsMap, false, callBack);
    }

    /**
     * Fetches one thread by message id and reports its first parsed message, or null when parsing
     * yields nothing. With isShowOpeation set it also sends staging=group_activity; otherwise the
     * request matches loadMessageThread.
     */
    public void loadGroupActivityThread (int messageId, final boolean isShowOpeation,ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        MXInterface mxInterface = MXInterface.LOAD_MESSAGE_THREAD;
        // The value insertParam returns is the one set on the request, so the assignment back to
        // mxInterface is what puts messageId into the endpoint.
        mxInterface = mxInterface.insertParam(messageId);
        request.setInterface(mxInterface);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("threaded", "extended"));
        // The staging flag is the only difference from loadMessageThread; the response is handled
        // the same way.
        if(isShowOpeation) {
            params.add(new BasicNameValuePair("staging","group_activity"));
        }
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                ArrayList message = messageParser.parseMessages(mContext, (HashMap<String, Object>) result, false);

                // Only the first parsed message is wanted. An empty or null list is reported as a
                // success with null, so callers must handle a null message instead of expecting a
                // failure.
                if(message!=null && !message.isEmpty()) {
                    mCallBack.success(message.get(0));
                }else {
                   mCallBack.success(null);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 加载指定thread
     */
    public void loadMessageThread (int threadId, int olderThan, ToastCallBack callBack) {
        // Sends the same request as loadGroupActivityThread without the staging parameter:
        // threadId fills the LOAD_MESSAGE_THREAD template and threaded=extended is the only query
        // parameter. olderThan is not read.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        MXInterface mxInterface = MXInterface.LOAD_MESSAGE_THREAD;
        mxInterface = mxInterface.insertParam(threadId);
        request.setInterface(mxInterface);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("threaded", "extended"));
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                ArrayList message = messageParser.parseMessages(mContext, (HashMap<String, Object>) result, false);
                // The response is parsed as a list and narrowed to its first entry, or to null
                // when nothing was parsed.
                if(message!=null && !message.isEmpty()) {
                    mCallBack.success(message.get(0));
                }else {
                    mCallBack.success(null);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Shared sender for every message-list query. It picks the endpoint from the query type, turns
     * the parameter map into name-value pairs, asks for a gzip response and parses the result with
     * parseMessages, passing isLastLoad through. Depending on the type, it reads at most one of
     * groupId, userId or threadId.
     */
    private void requestMessageList (MessageQueryType type, int groupId, int userId, int threadId,
                                     HashMap<String, Object> params, final boolean isLastLoad, ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        // Types that take an id fill it into the endpoint template: group lists use groupId,
        // private and reply lists use threadId, and user and topic lists use userId. A type with
        // no case here leaves the request without an interface.
        switch (type) {
            case MESSAGE_QUERY_TYPE_MY_STORE:
                request.setInterface(MXInterface.STORAGED_MESSAGE_LIST);
                break;
            case MESSAGE_QUERY_TYPE_ALL:
                request.setInterface(MXInterface.DEFAULT_MESSAGE_LIST);
                break;
            case MESSAGE_QUERY_TYPE_MYSELF:
                request.setInterface(MXInterface.MY_MESSAGE_LIST);
                break;
            case MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST:
                MXInterface mxInterface = MXInterface.GROUP_MESSAGE_LIST;
                mxInterface = mxInterface.insertParam(groupId);
                request.setInterface(mxInterface);
                break;
            case MESSAGE_QUERY_TYPE_PRIVATE_MESSAGE_LIST:
                MXInterface msgPrivate = MXInterface.GET_PRIVATE_MESSAGE_LIST;
                msgPrivate = msgPrivate.insertParam(threadId);
                request.setInterface(msgPrivate);
                break;
            case MESSAGE_QUERY_TYPE_REPLYLIST:
                MXInterface msgList = MXInterface.REPLY_MESSAGE_LIST;
                msgList = msgList.insertParam(threadId);
                request.setInterface(msgList);
                break;
            case MESSAGE_QUERY_TYPE_MY_ATTENTION:
                request.setInterface(MXInterface.ATTENTION_MESSAGE_LIST);
                break;
            case MESSAGE_QUERY_TYPE_USER_MESSAGE_LIST:
                MXInterface userMess = MXInterface.USER_MESSAGE_LIST;
                userMess = userMess.insertParam(userId);
                request.setInterface(userMess);
                break;
            case MESSAGE_QUERY_TYPE_ABOUT_TOPIC:
                MXInterface topicList = MXInterface.GET_TOPICS;
                topicList = topicList.insertParam(userId);
                request.setInterface(topicList);
                break;
            default:

                break;
        }
        List<BasicNameValuePair> parametres = new ArrayList<BasicNameValuePair>();

        // Every map value is turned to text with toString, so values must be non-null; the callers
        // here only store ints and non-empty strings. HashMap gives no fixed key order, so the
        // pairs go out in no set order.
        Iterator iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            parametres.add(new BasicNameValuePair(key, params.get(key).toString()));
        }
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(parametres);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                // The parsed list is reported as it is, whether empty or not.
                ArrayList message = messageParser.parseMessages(mContext, (HashMap<String, Object>) result, isLastLoad);
                mCallBack.success(message);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // Message lists are the only requests in this class that call setGzip.
        request.setGzip(true);
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 针对微博进行点赞，取消点赞
     *
     * @param isLike 是否点赞
     */
    public void likeMessage (int threadId, boolean isLike, ToastCallBack callBack) {
        // Liking and unliking use different request shapes. A like POSTs the id as a message_id
        // parameter to a fixed endpoint, while an unlike sends DELETE to an endpoint built from
        // the id. Both report the raw result.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);

        // 微博点赞
        if (isLike) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("message_id", String.valueOf(threadId)));
            request.setMethod(MXMethod.POST);
            request.setInterface(MXInterface.LIKE_MESSAGE);
            request.setParams(params);
        } else {
            // For an unlike, the id travels in the path, so the parameter list stays empty.
            request.setParams(new ArrayList<BasicNameValuePair>());
            request.setMethod(MXMethod.DELETE);
            MXInterface likeMessage = MXInterface.UNLIKE_MESSAGE;
            likeMessage = likeMessage.insertParam(threadId);
            request.setInterface(likeMessage);
        }

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 删除microblog item
     */
    public void deleteMessage (int threadId, ToastCallBack callBack) {
        // Sends DELETE to the DELETE_MESSAGE template filled with threadId, with an empty
        // parameter list, and reports the raw result unparsed.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(new ArrayList<BasicNameValuePair>());
        request.setMethod(MXMethod.DELETE);
        MXInterface msg = MXInterface.DELETE_MESSAGE;
        msg = msg.insertParam(threadId);
        request.setInterface(msg);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * 合并编辑项
     */
    public void mergeTaskItems (int attachmentId, ArrayList<WBNewTaskItemPO> taskItems, String taskTitle,
                                ToastCallBack callBack) {
        // Posts the full edited check list of a task attachment with method=merge. Each item in
        // taskItems becomes one check_items entry, and the title goes beside them, all inside a
        // story JSON string with app_name mini_task. The endpoint is TASK_OPERATION filled with
        // attachmentId, and the reply is parsed with parseTaskAttachments.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        MXInterface mxInterface = MXInterface.TASK_OPERATION;
        mxInterface = mxInterface.insertParam(attachmentId);
        request.setInterface(mxInterface);

        com.alibaba.fastjson.JSONArray checkItemsArray = new com.alibaba.fastjson.JSONArray();
        // taskItems must be non-null; an empty list sends an empty check_items array.
        for (WBNewTaskItemPO item : taskItems) {
            com.alibaba.fastjson.JSONObject itemObject = new com.alibaba.fastjson.JSONObject();
            itemObject.put("content", item.getTaskItemContent());
            // checked and assignee_id are sent as strings, not as JSON booleans or numbers.
            itemObject.put("checked", item.isChecked() ? "true" : "false");
            // A missing person and a person with id 0 both send an empty assignee_id; the key is
            // present either way.
            if (item.getPerson() != null && item.getPerson().getId() != 0) {
                itemObject.put("assignee_id", String.valueOf(item.getPerson().getId()));
            } else {
                itemObject.put("assignee_id", "");
            }

            // A bare date gets midnight in the +08:00 offset; a date that has its time is sent as it is.
            if (item.getCompleteDate() != null) {
                itemObject.put("due_date", item.getCompleteDate().contains("T") ? item.getCompleteDate() : item.getCompleteDate() + "T00:00:00+08:00");
            } else {
                itemObject.put("due_date", "");
            }
            // Only items with a positive id carry one, so items without an id go out with no id
            // key at all.
            if (item.getID() > 0) {
                itemObject.put("id", String.valueOf(item.getID()));
            }
            checkItemsArray.add(itemObject);
        }
        // The resulting form fields are
        // story={"properties":{"check_items":[...],"title":...},"app_name":"mini_task"} and
        // method=merge.
        com.alibaba.fastjson.JSONObject props = new com.alibaba.fastjson.JSONObject();
        props.put("check_items", checkItemsArray);
        props.put("title", taskTitle);
        com.alibaba.fastjson.JSONObject story = new com.alibaba.fastjson.JSONObject();
        story.put("properties", props);
        story.put("app_name", "mini_task");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("story", story.toJSONString()));
        params.add(new BasicNameValuePair("method", "merge"));

        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                ArrayList message = messageParser.parseTaskAttachments(mContext,
                        (HashMap<String, Object>) result);
                mCallBack.success(message);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 编辑项的回复列表
     */
    public void loadCheckItemReplies (int attachmentId, int checkItemId, ToastCallBack callBack) {
        // Reads the reply messages on one check item. The whole path suffix, including its query
        // string, is formatted and inserted into the TASK_OPERATION template, so nothing goes in
        // the parameter list. For attachmentId 7 and checkItemId 3, the inserted text is
        // 7/check_items/3/replies?threaded=extended.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.GET);
        MXInterface mxInterface = MXInterface.TASK_OPERATION;
        String template = "%d/check_items/%d/replies?threaded=extended";
        String ins = String.format(template, attachmentId, checkItemId);
        mxInterface = mxInterface.insertParam(ins);
        request.setInterface(mxInterface);
        request.setParams(new ArrayList<BasicNameValuePair>());

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                // Replies are parsed like any message list, without the last-load flag.
                ArrayList message = messageParser.parseMessages(mContext, (HashMap<String, Object>) result,
                        false);
                mCallBack.success(message);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 修改日程
     */
    public void updateCalendarEvent (String attachmentId, String eventTitle, String eventAddress,
                                     String eventDescription, String startTime, String endTime, String endDueTime,
                                     ToastCallBack callBack) {
        // Edits an event attachment by POSTing proc_name=update with all six event fields to
        // NO_OPERATION filled with attachmentId. Each field is added unconditionally, so unchanged
        // fields are resent as well. The reply is converted by parseActivityAttachment before it
        // is reported.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        MXInterface mxInterface = MXInterface.NO_OPERATION;
        mxInterface = mxInterface.insertParam(attachmentId);
        request.setInterface(mxInterface);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("proc_name", "update"));
        params.add(new BasicNameValuePair("title", eventTitle));
        params.add(new BasicNameValuePair("location", eventAddress));
        params.add(new BasicNameValuePair("description", eventDescription));
        params.add(new BasicNameValuePair("start", startTime));
        params.add(new BasicNameValuePair("end", endTime));
        params.add(new BasicNameValuePair("confirm_end_time", endDueTime));
        request.setParams(params);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                Object message = messageParser.parseActivityAttachment(result);
                mCallBack.success(message);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 修改任务状态
     */
    public void updateTaskStatus (String attachmentId, String status, ToastCallBack callBack) {
        // Uses the same endpoint and reply parsing as updateCalendarEvent, but sends
        // proc_name=merge with the status field alone.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        MXInterface mxInterface = MXInterface.NO_OPERATION;
        mxInterface = mxInterface.insertParam(attachmentId);
        request.setInterface(mxInterface);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("proc_name", "merge"));
        params.add(new BasicNameValuePair("status", status));
        request.setParams(params);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                Object message = messageParser.parseActivityAttachment(result);
                mCallBack.success(message);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 查询任务列表
     *
     * @param type 列表类型
     * @param page 页码
     * @param callBack
     */
    public void queryTaskList (MessageQueryType type, int groupId, TASKCOMPLETYPE finished, int page,
                               ToastCallBack callBack) {

        // Builds the task-list path by hand instead of using parameters. The list type picks a
        // template, then the page and an optional finished flag are appended as a query string,
        // and the whole text is inserted into NO_OPERATION_MAP. The parameter list stays empty.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        request.setMethod(MXMethod.GET);
        request.setParams(params);
        StringBuffer urlStr = new StringBuffer();

        switch (type) {
            case MESSAGE_QUERY_ALL_TASK:
                urlStr.append(MXInterface.GET_ALL_TASK_LIST.getTemplate());
                break;
            case MESSAGE_QUERY_OWNER_BY_ME_TASK:
                urlStr.append(MXInterface.GET_ASSIGNED_BY_ME_TASK_LIST.getTemplate());
                break;
            case MESSAGE_QUERY_CREATE_BY_ME_TASK:
                urlStr.append(MXInterface.GET_CREATE_BY_ME_TASK_LIST.getTemplate());
                break;

            default:
                // Any type other than the three personal task lists is treated as a group list,
                // whose path ends in /groupId.
                urlStr.append(MXInterface.GET_GROUP_TASK_LIST.getTemplate()).append("/").append(groupId);
                break;
        }

        // For example, a group type with groupId 12, page 2 and TASK_COMPLETION_YES gives the
        // group template followed by /12?page=2&finished=true. The same call with any other
        // finished value ends at ?page=2.
        urlStr.append("?page=").append(page);

        switch (finished) {
            case TASK_COMPLETION_YES:
                urlStr.append("&finished=true");
                break;
            case TASK_COMPLETION_NO:
                urlStr.append("&finished=false");
                break;
            default:
                break;
        }
        MXInterface mxInterface = MXInterface.NO_OPERATION_MAP;
        mxInterface = mxInterface.insertParam(urlStr);
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                // Task lists have their own parser, parseTaskMessages, instead of parseMessages.
                ArrayList messages = messageParser.parseTaskMessages(mContext,
                        (HashMap<String, Object>) result);
                mCallBack.success(messages);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * 获取投票详情
     *
     * @param moduleId
     */
    public void loadVoteDetail (int moduleId, ToastCallBack callBack) {

        // GETs a vote module by id from MODULES_OPERATOR and reports it mapped to a
        // WBVoteAttachmentPO. A null result is reported as null instead of as a failure.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        request.setMethod(MXMethod.GET);
        MXInterface mxInterface = MXInterface.MODULES_OPERATOR;
        mxInterface = mxInterface.insertParam(moduleId);
        request.setInterface(mxInterface);
        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                if (result != null) {
                    WBVoteAttachmentPO converter = new WBVoteAttachmentPO();
                    mCallBack.success(converter.mapToBean(result));
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * 对某个选项去执行投票或取消投票
     *
     * @param moduleId
     * @param opIndex
     * @param hasVoted 是否投票，true 投票，false 取消投票
     * @param callBack
     */
    public void voteOnOption (String moduleId, String opIndex, boolean hasVoted, ToastCallBack callBack) {
        // vote/cancel_vote

        ApiRequest request = new ApiRequest();
        // Votes for an option or withdraws from it by POSTing index and has_voted to NO_OPERATION
        // filled with moduleId. has_voted is "true" or "false" from String.valueOf. The reply is
        // mapped to WBVoteAttachmentPO, so the caller gets it in the same form as from
        // loadVoteDetail.
        request.setHeaders(null);
        request.setUploadFiles(null);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        request.setMethod(MXMethod.POST);

        MXInterface mxInterface = MXInterface.NO_OPERATION;
        mxInterface = mxInterface.insertParam(moduleId);
        request.setInterface(mxInterface);
        params.add(new BasicNameValuePair("index", opIndex));
        params.add(new BasicNameValuePair("has_voted", String.valueOf(hasVoted)));

        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                if (result != null) {
                    WBVoteAttachmentPO converter = new WBVoteAttachmentPO();
                    mCallBack.success(converter.mapToBean(result));
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * Ticks or unticks one check item through method=mark_check_item on NO_OPERATION filled with
     * attachId, without resending the whole list as mergeTaskItems does. The raw result is
     * reported without parsing.
     */
    public void markCheckItem (String attachId, int checkItemId, boolean isChecked, ToastCallBack callBack) {

        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);

        request.setMethod(MXMethod.POST);
        MXInterface mxInterface = MXInterface.NO_OPERATION;
        mxInterface = mxInterface.insertParam(attachId);
        request.setInterface(mxInterface);

        // Sent as the text true or false, the same encoding the task JSON in this class uses for
        // checked.
        String check = isChecked ? "true" : "false";

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("check_item_id", String.valueOf(checkItemId)));
        params.add(new BasicNameValuePair("checked", check));
        params.add(new BasicNameValuePair("method", "mark_check_item"));

        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * Uploads files in one request and reports the returned file records as tags of the form
     * uploaded_file:<id>, the same form the create methods send as attached[]. Only the upload
     * files are set on the request; no parameter list is attached.
     */
    public void uploadFiles (List<UploadFile> uploadFiles, ToastCallBack callBack) {

        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setMethod(MXMethod.POST);
        request.setInterface(MXInterface.UPLOAD_FILE);
        request.setUploadFiles(uploadFiles);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                FilePO file = new FilePO();
                // The result is converted to FilePO records through a raw-type cast. For records
                // with ids 42 and 43, the reported list is uploaded_file:42 then uploaded_file:43,
                // in the order collectionConvert returns them.
                ArrayList<FilePO> filelist = (ArrayList<FilePO>) (ArrayList) file.collectionConvert(result, FilePO.class);
                String tagTemplate = "uploaded_file:%d";
                ArrayList<String> tags = new ArrayList<String>();
                for (FilePO po : filelist) {
                    String tag = String.format(tagTemplate, po.getId());
                    tags.add(tag);
                }
                mCallBack.success(tags);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * Uploads attachments one by one through UploadManager. Progress, single failures and the
     * final tag list go to the batch callback.
     */
    public void uploadAttachments (Context context, final List<UploadAttachment> attachments,
                                   final UploadManager.BatchUploadCallback callback) {
        // The request names only the upload endpoint. UploadManager.start receives it with the
        // context and the attachment list and drives the uploads, calling back through the
        // listener below.
        ApiRequest request = new ApiRequest();
        request.setInterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CIRCLE);
        final UploadManager manager = new UploadManager();
        // Stored before start so that cancelUpload can reach this batch; a later call overwrites
        // it.
        uploadManager = manager;
        manager.start(context, attachments, request, new UploadManager.UploadListener() {
            @Override
            public void onProgress (UploadAttachment attachment) {
                callback.onProgress(attachment, manager.getProgressPercent(), manager.getCountText());
            }

            @Override
            public void onSingleComplete (UploadAttachment attachment, String response) {
                // Each single response is JSON text, parsed here into generic objects and then
                // converted to FilePO records.
                Object parsed = JSON.parseObject(response, Object.class);
                ArrayList<FilePO> filelist = (ArrayList<FilePO>) (ArrayList) new FilePO().collectionConvert(parsed, FilePO.class);
                for (FilePO file : filelist) {
                    // An attachment whose UploadFile asks for the original image gets an
                    // original_image:<id> tag; all others get uploaded_file:<id>. If the response
                    // holds several records, each one overwrites the tag and FilePO, so the last
                    // record wins.
                    if(attachment.getUploadFile()!=null && attachment.getUploadFile().isOriginal_image()) {
                        attachment.setTag(String.format("original_image:%d", file.getId()));
                    }else {
                        attachment.setTag(String.format("uploaded_file:%d", file.getId()));
                    }
                    attachment.setFilePO(file);
                }
                // A finished file is reported through onProgress as well, so the caller sees the
                // new percentage and count text after each completion.
                callback.onProgress(attachment, manager.getProgressPercent(), manager.getCountText());
            }

            @Override
            public void onFail (UploadAttachment attachment, MXError error) {
                callback.onFail(attachment, error);
            }

            // Re-uploads are not passed on to the batch callback.
            @Override
            public void onReupload(UploadAttachment attachment) {
            }

            @Override
            public void onComplete (UploadAttachment attachment) {
                Log.i("WBMessageService","[onComplete]");
                ArrayList<String> tags = new ArrayList<String>();
                // Tags are collected from the whole original list in its order, not only from this
                // attachment. An attachment that never completed contributes whatever tag it
                // carries at that point.
                for (UploadAttachment uploaded : attachments) {
                    tags.add(uploaded.getTag());
                }
                callback.onComplete(tags, attachments);
            }
        });
    }

    /**
     * Same as createTextMessage with isShared true, so the caller receives parsed messages instead
     * of the raw result.
     */
    public void createSharedTextMessage (int groupId, String messageId, ShareLink link, String text,
                                         ArrayList<String> attachedList, List<TopicAttachmentPO> topics, ToastCallBack callBack) {
        createTextMessage(groupId, messageId, link, text, attachedList, topics, true, callBack);
    }

    /**
     * Posts a text message to NEW_MESSAGE. group_id and body are always sent. Optional parts are
     * added only when present: a non-empty messageId becomes shared_message_id, a link becomes a
     * share_link story, and each tag and topic name is repeated under attached[] and topic[].
     */
    public void createTextMessage (int groupId, String messageId, ShareLink link, String text,
                                   ArrayList<String> attachedList, List<TopicAttachmentPO> topics, final boolean isShared,
                                   ToastCallBack callBack) {

        Log.i("WBMessageService", "[createTextMessage]");
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // A null or empty messageId sends no shared_message_id at all.
        if(messageId!=null && !"".equals(messageId)){
            params.add(new BasicNameValuePair("shared_message_id", String.valueOf(messageId)));
        }
        // Each link field is copied only when non-empty, so a link with only a url gives story
        // {"share_link":{"url":...}}. A non-null link whose fields are all empty still sends
        // share_link, as an empty object.
        if (link != null) {
            com.alibaba.fastjson.JSONObject linkObj = new com.alibaba.fastjson.JSONObject();
            if (link.getUrl() != null && !"".equals(link.getUrl())) {
                linkObj.put("url", link.getUrl());
            }

            if (link.getTitle() != null && !"".equals(link.getTitle())) {
                linkObj.put("title", link.getTitle());
            }

            if (link.getThumbnail() != null && !"".equals(link.getThumbnail())) {
                linkObj.put("image_url", link.getThumbnail());
            }

            if (link.getDesc() != null && !"".equals(link.getDesc())) {
                linkObj.put("description", link.getDesc());
            }

            if(link.getAppUrl() != null && !"".equals(link.getAppUrl())){
                linkObj.put("app_url", link.getAppUrl());
            }
            if(link.getSource_id() !=null && !"".equals(link.getSource_id())){
                linkObj.put("source_id", link.getSource_id());
            }
            if(link.getSource_type()!=null && !"".equals(link.getSource_type())){
                linkObj.put("source_type",link.getSource_type());
            }
            com.alibaba.fastjson.JSONObject content = new com.alibaba.fastjson.JSONObject();
            content.put("share_link", linkObj);
            params.add(new BasicNameValuePair("story", content.toJSONString()));
        }

        params.add(new BasicNameValuePair("group_id", String.valueOf(groupId)));
        params.add(new BasicNameValuePair("body", text));

        // Repeating the attached[] key once per tag sends the tags as an array; a null or empty
        // list sends no such key.
        if (attachedList != null && !attachedList.isEmpty()) {
            for (String attachment : attachedList) {
                params.add(new BasicNameValuePair("attached[]", attachment));
            }
        }

        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                params.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }

        request.setParams(params);
        MXInterface mxInterface = MXInterface.NEW_MESSAGE;
        request.setInterface(mxInterface);
        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                // Only shared posts are parsed into messages; a plain post reports the raw result.
                // The two entry points therefore hand their callers different types.
                if (isShared) {
                    CircleMessageParser messageParser = new CircleMessageParser();
                    ArrayList message = messageParser.parseMessages(mContext, (HashMap<String, Object>) result,
                            false);
                    mCallBack.success(message);
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * @param groupId
     * @param title
     * @param endDate
     * @param startDate
     * @param canSeeResult
     * @param canModify
     * @param minOptions
     * @param maxOptions
     * @param options
     * @param attachedList 上传图片、文件、音频、视频返回的标签
     * @param topics       话题列表
     * @param callBack
     */
    public void createVoteMessage (Context context, int groupId, String loginUserName, String title,
                                   ArrayList<String> options, String maxOptions, String minOptions, boolean canModify,
                                   boolean canSeeResult, String startDate, String endDate, ArrayList<String> attachedList,
                                   List<TopicAttachmentPO> topics, ToastCallBack callBack) {

        // Posts a poll as a new message. The vote settings form the properties of a story with
        // app_name poll. The body is the mx_label_start_a_vote string resource formatted with
        // loginUserName.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        com.alibaba.fastjson.JSONObject properties = new com.alibaba.fastjson.JSONObject();
        properties.put("title", title);
        com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
        // options must be non-null; addAll copies the option texts into the JSON array in list
        // order.
        array.addAll(options);

        properties.put("options", array);
        // The min and max quantities go in as the caller's strings, while can_modify and
        // see_result become JSON booleans.
        properties.put("max_option_quantity", maxOptions);
        properties.put("min_option_quantity", minOptions);
        properties.put("can_modify", canModify);
        properties.put("see_result", canSeeResult);
        properties.put("start_date", startDate);
        properties.put("end_date", endDate);
        com.alibaba.fastjson.JSONObject content = new com.alibaba.fastjson.JSONObject();
        content.put("app_name", "poll");
        content.put("properties", properties);
        // The Context is used only to read this resource.
        String template = context.getString(R.string.mx_label_start_a_vote);
        String body = String.format(template, loginUserName);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("group_id", String.valueOf(groupId)));
        params.add(new BasicNameValuePair("body", body));
        params.add(new BasicNameValuePair("story", content.toJSONString()));
        if (attachedList != null && !attachedList.isEmpty()) {
            for (String attachment : attachedList) {
                params.add(new BasicNameValuePair("attached[]", attachment));
            }
        }

        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                params.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }
        request.setParams(params);
        MXInterface mxInterface = MXInterface.NEW_MESSAGE;
        request.setInterface(mxInterface);
        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                ArrayList messages = messageParser.parseMessages(mContext,
                        (HashMap<String, Object>) result, false);
                mCallBack.success(messages);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * @param groupId
     * @param taskTitle
     * @param taskItems
     * @param callBack
     */
    public void createTaskMessage (int groupId, String taskTitle, ArrayList<WBNewTaskItemPO> taskItems,
                                   ArrayList<String> attachedList, List<TopicAttachmentPO> topics, ToastCallBack callBack) {

        // Posts a new task as a message with an empty body. The check items are encoded as in
        // mergeTaskItems, except that no item ids are sent. group_id appears both inside the story
        // properties and as a parameter of its own.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        MXInterface mxInterface = MXInterface.NEW_MESSAGE;
        request.setInterface(mxInterface);

        com.alibaba.fastjson.JSONArray items = new com.alibaba.fastjson.JSONArray();

        // taskItems must be non-null; an empty list posts a task with an empty check_items array.
        for (WBNewTaskItemPO item : taskItems) {
            com.alibaba.fastjson.JSONObject task = new com.alibaba.fastjson.JSONObject();
            task.put("content", item.getTaskItemContent());
            task.put("checked", item.isChecked() ? "true" : "false");
            if (item.getPerson() != null && item.getPerson().getId() != 0) {
                task.put("assignee_id", String.valueOf(item.getPerson().getId()));
            } else {
                task.put("assignee_id", "");
            }

            if (item.getCompleteDate() != null) {
                task.put("due_date", item.getCompleteDate().contains("T") ? item.getCompleteDate() : item.getCompleteDate() + "T00:00:00+08:00");
            } else {
                task.put("due_date", "");
            }
            items.add(task);
        }

        com.alibaba.fastjson.JSONObject properties = new com.alibaba.fastjson.JSONObject();
        properties.put("check_items", items);
        properties.put("title", taskTitle);
        properties.put("group_id", String.valueOf(groupId));

        com.alibaba.fastjson.JSONObject content = new com.alibaba.fastjson.JSONObject();
        content.put("properties", properties);
        content.put("app_name", "mini_task");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("story", content.toJSONString()));
        params.add(new BasicNameValuePair("body", ""));
        params.add(new BasicNameValuePair("group_id", String.valueOf(groupId)));
        if (attachedList != null && !attachedList.isEmpty()) {
            for (String attachment : attachedList) {
                params.add(new BasicNameValuePair("attached[]", attachment));
            }
        }
        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                params.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }

        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                ArrayList messages = messageParser.parseMessages(mContext,
                        (HashMap<String, Object>) result, false);
                mCallBack.success(messages);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * @param groupId
     * @param body
     * @param story
     * @param attachedList 上传文件得到的tag列表
     * @param callBack
     */
    public void createGroupMessage (int groupId, String body, String story, ArrayList<String> attachedList,
                                    List<TopicAttachmentPO> topics, ToastCallBack callBack) {
        // Posts a message whose story the caller has already serialized. A null body or story is
        // sent as an empty string, so both keys are always present.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);

        request.setMethod(MXMethod.POST);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("group_id", String.valueOf(groupId)));
        params.add(new BasicNameValuePair("body", body != null ? body : ""));
        params.add(new BasicNameValuePair("story", story != null ? story : ""));
        if (attachedList != null && !attachedList.isEmpty()) {
            for (String attachment : attachedList) {
                params.add(new BasicNameValuePair("attached[]", attachment));
            }
        }
        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                params.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }

        request.setParams(params);
        MXInterface mxInterface = MXInterface.NEW_MESSAGE;
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                ArrayList messages = messageParser.parseMessages(mContext,
                        (HashMap<String, Object>) result, false);
                mCallBack.success(messages);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    public void createEventMessage (int gid, String eventTitle, String eventAddress, String eventDescription,
                                    String beginTime, String endTime, String endDueTime, ArrayList<String> attachedList,
                                    List<TopicAttachmentPO> topics, ToastCallBack callBack) {
        // Posts an event as a new message. The six event fields form the properties of a story
        // with app_name event, sent with an empty body and an empty cc next to the group id. The
        // property names are the same ones updateCalendarEvent sends, so a rename must be made in
        // both.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        MXInterface mxInterface = MXInterface.NEW_MESSAGE;
        request.setInterface(mxInterface);

        com.alibaba.fastjson.JSONObject props = new com.alibaba.fastjson.JSONObject();
        props.put("description", eventDescription);
        props.put("title", eventTitle);
        props.put("location", eventAddress);
        props.put("start", beginTime);
        props.put("end", endTime);
        props.put("confirm_end_time", endDueTime);
        com.alibaba.fastjson.JSONObject con = new com.alibaba.fastjson.JSONObject();
        con.put("properties", props);
        con.put("app_name", "event");

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("story", con.toJSONString()));
        params.add(new BasicNameValuePair("body", ""));
        params.add(new BasicNameValuePair("cc", ""));
        params.add(new BasicNameValuePair("group_id", String.valueOf(gid)));
        if (attachedList != null && !attachedList.isEmpty()) {
            for (String attachment : attachedList) {
                params.add(new BasicNameValuePair("attached[]", attachment));
            }
        }
        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                params.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }
        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                ArrayList messages = messageParser.parseMessages(mContext,
                        (HashMap<String, Object>) result, false);
                mCallBack.success(messages);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    public void replyToMessage (String text, ArrayList<String> attachedList, String threadId, String checkItemId,
                                String mentionUser, ToastCallBack callBack) {

        // Posts a reply as a new message whose replied_to_id is threadId, with empty group_id and
        // cc. replied_to_objects may go out twice, once for the check item and once for the
        // mentioned user.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("body", text));
        params.add(new BasicNameValuePair("group_id", ""));
        params.add(new BasicNameValuePair("cc", ""));
        params.add(new BasicNameValuePair("replied_to_id", threadId));
        // Any non-null checkItemId is sent, even an empty one, which gives check_item: with
        // nothing after it; an empty mention is skipped. For checkItemId 9 and mentionUser 4, both
        // check_item:9 and user:4 are sent.
        if (checkItemId != null) {
            params.add(new BasicNameValuePair("replied_to_objects", "check_item:" + checkItemId));
        }
        if (mentionUser != null && !"".equals(mentionUser)) {
            params.add(new BasicNameValuePair("replied_to_objects", "user:" + mentionUser));
        }
        // attachedList must be non-null here, because it is iterated without the null check the
        // create methods have; pass an empty list for no attachments.
        for (String attachment : attachedList) {
            params.add(new BasicNameValuePair("attached[]", attachment));
        }

        request.setParams(params);

        MXInterface mxInterface = MXInterface.NEW_MESSAGE;
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                CircleMessageParser messageParser = new CircleMessageParser();
                ArrayList messages = messageParser.parseMessages(mContext,
                        (HashMap<String, Object>) result, false);
                mCallBack.success(messages);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Stops the batch from the most recent uploadAttachments call and does nothing if no upload
     * has started. Once a batch is replaced by a newer one, it can no longer be reached from here.
     */
    public void cancelUpload () {
        if (uploadManager != null) {
            uploadManager.stopUpload();
        }
    }

    /**
     * 取消一个存在于message中的话题
     *
     * @param messageId
     * @param topicId
     * @param callBack
     */
    public void deleteTopicFromThread (int messageId, int topicId, ToastCallBack callBack) {

        // Sends DELETE to a template filled with the message id and then the topic id. It reports
        // the result mapped to a TopicAttachmentPO, or null when the result is null.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        request.setMethod(MXMethod.DELETE);

        MXInterface mxInterface = MXInterface.DELETE_THREAD_TOPIC;
        mxInterface = mxInterface.insertParam(messageId, topicId);
        request.setInterface(mxInterface);

        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                if (result != null) {
                    TopicAttachmentPO converter = new TopicAttachmentPO();
                    mCallBack.success(converter.mapToBean(result));
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 为微博添加话题
     *
     * @param messageId
     * @param topicIds
     * @param callBack
     */
    public void addTopicsToThread (int messageId, String topicIds, ToastCallBack callBack) {
        // Attaches several existing topics at once. topicIds goes out as a single topic_ids
        // string, exactly as the caller joined it.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);

        request.setMethod(MXMethod.POST);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("topic_ids", topicIds));

        request.setParams(params);
        MXInterface mxInterface = MXInterface.ADD_THREAD_TOPICS;
        mxInterface = mxInterface.insertParam(messageId);
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                if (result != null) {
                    // The result must be a fastjson JSONArray. Each element is mapped to a
                    // TopicAttachmentPO, so the caller gets a list in response order, empty when
                    // the array is empty.
                    com.alibaba.fastjson.JSONArray json = (com.alibaba.fastjson.JSONArray) result;
                    List<TopicAttachmentPO> topics = new ArrayList<TopicAttachmentPO>();
                    for (int i = 0; i < json.size(); i++) {
                        TopicAttachmentPO converter = new TopicAttachmentPO();
                        TopicAttachmentPO bean = (TopicAttachmentPO) converter.mapToBean(json.getJSONObject(i));
                        topics.add(bean);
                    }
                    mCallBack.success(topics);
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 为消息添加话题
     *
     * @param messageId  微博或者task的id
     * @param topicName
     * @param callBack
     */
    public void addTopicToThread (int messageId, String topicName, ToastCallBack callBack) {

        // Attaches one topic to a message by name, while addTopicsToThread takes ids. The reply is
        // mapped to a single TopicAttachmentPO, or passed on as null.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("name", topicName));
        request.setParams(params);
        MXInterface mxInterface = MXInterface.ADD_THREAD_TOPIC;
        mxInterface = mxInterface.insertParam(messageId);
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                if (result != null) {
                    TopicAttachmentPO converter = new TopicAttachmentPO();
                    mCallBack.success(converter.mapToBean(result));
                } else {
                    mCallBack.success(result);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 创建话题
     *
     * @param topicName
     * @param callBack
     */
    public void createTopic (String topicName, ToastCallBack callBack) {
        // POSTs a topic name to CREATE_TOPIC and reports the reply mapped to a TopicAttachmentPO,
        // or null when the result is null.
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("name", topicName));
        request.setParams(params);
        MXInterface mxInterface = MXInterface.CREATE_TOPIC;
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {

                if (result != null) {
                    TopicAttachmentPO converter = new TopicAttachmentPO();
                    mCallBack.success(converter.mapToBean(result));
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * 搜索话题，根据传入name开始名称的话题列表
     *
     * @param keyword
     * @param callBack
     */
    public void autocompleteTopics (String keyword, ToastCallBack callBack) {
        // Searches topics for autocompletion. The models value is sent as it stands, and q is
        // added only for a non-empty keyword, so a null or empty keyword sends models alone.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("models", "topic:99999"));
        if (keyword != null && !"".equals(keyword)) {
            params.add(new BasicNameValuePair("q", keyword));
        }
        request.setHeaders(null);
        request.setUploadFiles(null);

        request.setParams(params);
        MXInterface mxInterface = MXInterface.TOPIC_AUTOCOMPLETE;
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                if (result != null) {
                    TopicAttachmentPO converter = new TopicAttachmentPO();
                    // collectionConvert turns the result, element by element, into
                    // TopicAttachmentPO records.
                    mCallBack.success(converter.collectionConvert(result, TopicAttachmentPO.class));
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    /**
     * 话题列表 list your topic with last_id
     */
    public void listTopics (int lastid, ToastCallBack callBack) {
        // Pages the topic list twenty at a time. A positive lastid continues after that id, while
        // zero or less sends no last_id. The result becomes a TopicAttachmentPO list, or stays
        // null.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("limit", "20"));
        if (lastid > 0) {
            params.add(new BasicNameValuePair("last_id", String.valueOf(lastid)));
        }

        request.setHeaders(null);
        request.setUploadFiles(null);

        request.setParams(params);
        MXInterface mxInterface = MXInterface.TOPICS_LIST;
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                if (result != null) {
                    TopicAttachmentPO converter = new TopicAttachmentPO();
                    mCallBack.success(converter.collectionConvert(result, TopicAttachmentPO.class));
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);

    }

    public void searchMessages (String q, int page, int page_size, ToastCallBack callBack) {
        // Searches messages by page; q, page and page_size go out as given.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        MXInterface mxInterface = MXInterface.QUERY_MESSAGE_LIST;
        request.setInterface(mxInterface);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        params.add(new BasicNameValuePair("q", q));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        params.add(new BasicNameValuePair("page_size", String.valueOf(page_size)));

        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object result) {
                // Only a result map with an items entry is parsed by CircleSearchParser; otherwise
                // the raw map is reported. Callers may therefore receive either a parsed list or
                // the map itself.
                if ((JSONArray) ((HashMap<String, Object>) result).get("items") != null) {
                    CircleSearchParser circleSearchParser = new CircleSearchParser();
                    ArrayList items = circleSearchParser.parseSearchResults(mContext,
                            (HashMap<String, Object>) result);
                    mCallBack.success(items);
                } else {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    public void loadErrorReasons(ToastCallBack callBack){
        // Fetches the list of report reasons; no parameter list is set on this GET.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        MXInterface mxInterface = MXInterface.CIRCLE_ERROR_REASONS;
        request.setInterface(mxInterface);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                // A null or empty array gives an empty list, never null. For each element, type is
                // read as an Integer and content as a String, copied into an ErrorReasonPO in
                // array order.
                com.alibaba.fastjson.JSONArray array = (com.alibaba.fastjson.JSONArray)result;
                ArrayList<ErrorReasonPO> poList = new ArrayList<ErrorReasonPO>();
                if (array != null && array.size() != 0) {
                    for (int i = 0; i < array.size(); i++) {
                        ErrorReasonPO po = new ErrorReasonPO();
                        com.alibaba.fastjson.JSONObject jsonObject = array.getJSONObject(i);
                        po.setType(jsonObject.getInteger("type"));
                        po.setContent(jsonObject.getString("content"));
                        poList.add(po);
                    }
                }
                mCallBack.success(poList);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    public void reportMessage(int msgId,int type,ToastCallBack callBack){
        // Reports a message by POSTing its id and the reason type, both as text, and passes the
        // raw result on unparsed.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        MXInterface mxInterface = MXInterface.POST_CIRCLE_ERROR_REASON;
        request.setInterface(mxInterface);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("message_id",String.valueOf(msgId)));
        params.add(new BasicNameValuePair("reason_type",String.valueOf(type)));

        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }
}
