package com.welbefen.kit.internal.circle;

import android.content.Context;

import com.welbefen.kit.R;

/**
 * Which message list a circle query reads (CircleMessageService.queryMessages picks the route by
 * it), and which task list queryTaskList reads. The four lists offered in the circle's filter
 * popup carry the label that getDesc gives.
 */
public enum MessageQueryType {
    MESSAGE_QUERY_TYPE_MY_STORE(R.string.mx_work_circle_pop_my_favmessage),
    MESSAGE_QUERY_TYPE_ALL(R.string.mx_message_query_all),
    MESSAGE_QUERY_TYPE_MYSELF(R.string.mx_work_circle_pop_my_message),
    MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST,
    MESSAGE_QUERY_TYPE_PRIVATE_MESSAGE_LIST,
    MESSAGE_QUERY_TYPE_REPLYLIST,
    MESSAGE_QUERY_TYPE_MY_ATTENTION(R.string.mx_message_query_my_attention),
    MESSAGE_QUERY_TYPE_USER_MESSAGE_LIST,
    MESSAGE_QUERY_TYPE_ABOUT_TOPIC,
    MESSAGE_QUERY_ALL_TASK,
    MESSAGE_QUERY_OWNER_BY_ME_TASK,
    MESSAGE_QUERY_CREATE_BY_ME_TASK;

    /**
     * 0 for the lists that have no label.
     */
    private int descId;

    MessageQueryType() {
        this(0);
    }

    MessageQueryType(int descId) {
        this.descId = descId;
    }

    public String getDesc(Context context) {
        return context.getString(descId);
    }
}
