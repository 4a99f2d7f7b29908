/*
 * Shows a list of messages, picking one of five item view classes by message type and letting it
 * build the row. Each mutating method below holds a lock on the list. None of them calls
 * notifyDataSetChanged, so callers do that after each change. insertMessages also removes
 * duplicates, keeping each message where it first appears.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
    private ArrayList<MessagePO> messages = new ArrayList<MessagePO>();
    private Context mContext;
    private MessageActionListener listener;

    public MessageListAdapter(Context context, MessageActionListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to fall below this count; the values
        // used are 0 to 5.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        MessagePO msg = messages.get(position);
        // Separate view types keep recycled rows apart by message kind, and unknown types share 0
        // with text. Third-party messages get their own type 5 but are drawn by the text class in
        // getView.
        switch (msg.getType()) {
            case MESSAGE_TYPE_TEXT:
                return 0;
            case MESSAGE_TYPE_TASK:
                return 1;
            case MESSAGE_TYPE_ACTIVITY:
                return 2;
            case MESSAGE_TYPE_POLL:
                return 3;
            case MESSAGE_TYPE_ANNOUCEMENT:
                return 4;
            case MESSAGE_TYPE_THIRDPART:
                return 5;
            default:
                return 0;
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int arg0) {
        return messages.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessagePO msg = messages.get(position);

        CirclePollMessageItemView textItemView = null;
        CircleMessageItemAltView taskItemView = null;
        MessageItemView activityItemView = null;
        CirclePluginMessageItemView pollItemView = null;
        MessageDetailView announcementItemView = null;

        if (convertView == null) {
            // A new row gets the item view class for its view type; type 5 falls to the default
            // case and uses the text class.
            switch (getItemViewType(position)) {
                case 0:
                    textItemView = new CirclePollMessageItemView(mContext, listener);
                    break;
                case 1:
                    taskItemView = new CircleMessageItemAltView(mContext, listener);
                    break;
                case 2:
                    activityItemView = new MessageItemView(mContext, listener);
                    break;
                case 3:
                    pollItemView = new CirclePluginMessageItemView(mContext, listener);
                    break;
                case 4:
                    announcementItemView = new MessageDetailView(mContext, listener);
                    break;
                default:
                    textItemView = new CirclePollMessageItemView(mContext, listener);
                    break;
            }
        } else {
            // The recycled row's tag is cast to the expected class, and a fresh item view is
            // created if the cast throws.
            switch (getItemViewType(position)) {
                case 0:
                    try {
                        textItemView = (CirclePollMessageItemView) convertView.getTag();
                    } catch (Exception e) {
                        textItemView = new CirclePollMessageItemView(mContext, listener);
                    }
                    break;
                case 1:
                    try {
                        taskItemView = (CircleMessageItemAltView) convertView.getTag();
                    } catch (Exception e) {
                        taskItemView = new CircleMessageItemAltView(mContext, listener);
                    }
                    break;
                case 2:
                    try {
                        activityItemView = (MessageItemView) convertView.getTag();
                    } catch (Exception e) {
                        activityItemView = new MessageItemView(mContext, listener);
                    }
                    break;
                case 3:
                    try {
                        pollItemView = (CirclePluginMessageItemView) convertView.getTag();
                    } catch (Exception e) {
                        pollItemView = new CirclePluginMessageItemView(mContext, listener);
                    }
                    break;
                case 4:
                    try {
                        announcementItemView = (MessageDetailView) convertView.getTag();
                    } catch (Exception e) {
                        announcementItemView = new MessageDetailView(mContext, listener);
                    }
                    break;
                default:
                    try {
                        textItemView = (CirclePollMessageItemView) convertView.getTag();
                    } catch (Exception e) {
                        textItemView = new CirclePollMessageItemView(mContext, listener);
                    }
                    break;
            }
        }

        View view;
        // Rendering switches on the message type again; third-party and unknown types use the text
        // class created by the default cases above. The text, task and poll classes build the row
        // with getView, while the activity and announcement classes use render.
        switch (msg.getType()) {
            case MESSAGE_TYPE_TEXT:
                view = textItemView.getView(msg);
                break;
            case MESSAGE_TYPE_TASK:
                view = taskItemView.getView(msg);
                break;
            case MESSAGE_TYPE_ACTIVITY:
                view = activityItemView.render(msg);
                break;
            case MESSAGE_TYPE_POLL:
                view = pollItemView.getView(msg);
                break;
            case MESSAGE_TYPE_ANNOUCEMENT:
                view = announcementItemView.render(msg);
                break;
            default:
                view = textItemView.getView(msg);
                break;
        }

        return view;
    }

    /**
     * Every row reports itself disabled, so ListView fires no item clicks and shows no selection
     * for them.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * remove all message
     */
    public void clear() {
        synchronized (messages) {
            messages.clear();
        }

    }

    /**
     * replace all messages
     * 
     * @param messages
     */
    public void replaceMessages(List<MessagePO> messages) {
        synchronized (this.messages) {
            this.messages.clear();
            this.messages.addAll(messages);
        }

    }

    /**
     * Returns the live list rather than a copy, without taking the lock.
     */
    public ArrayList<MessagePO> getMessages() {
        return this.messages;
    }

    public void removeMessages(ArrayList<MessagePO> messages) {
        synchronized (this.messages) {
            // removeAll drops every element equal to any of the given messages.
            this.messages.removeAll(messages);
        }

    }

    /**
     * sort by natural order
     */
    public void sort() {
        synchronized (this.messages) {
            // The natural order comes from MessagePO's own compareTo.
            Collections.sort(this.messages);
        }

    }

    /**
     * sort with the given comparator
     */
    public void sort(Comparator<MessagePO> comparator) {
        synchronized (this.messages) {
            Collections.sort(this.messages, comparator);
        }

    }

    /**
     * remove a message from list
     * 
     * @param message
     */
    public void removeMessage(MessagePO message) {
        synchronized (this.messages) {
            // Only the first element equal to message is removed.
            this.messages.remove(message);
        }
    }

    public void addOrMoveMessage(MessagePO message) {
        synchronized (this.messages) {
            // An existing message is moved to the end as the passed instance, and a new one is
            // appended. With [A, B, C], passing B gives [A, C, B].
            if (this.messages.contains(message)) {
                this.messages.remove(message);
                this.messages.add(message);
            } else {
                this.messages.add(message);
            }
        }

    }

    /**
     * Inserts at index, which must lie between 0 and the size, and then removes duplicates by
     * equals. Each message keeps the position of its first occurrence but the instance of its
     * last. With [A, B], inserting [B2, C] at 0, where B2 equals B, yields [B2, C, A, B] and then
     * [B, C, A].
     */
    public void insertMessages(int index, ArrayList<MessagePO> insertedMessages) {

        ArrayList<MessagePO> newMessages = new ArrayList<MessagePO>();

        synchronized (this.messages) {
            this.messages.addAll(index, insertedMessages);

            for (MessagePO msg : this.messages) {
                if (!newMessages.contains(msg)) {
                    newMessages.add(msg);
                    // append to the end
                } else {
                    // remove the old message and insert the message again
                    int i = newMessages.indexOf(msg);
                    newMessages.remove(i);
                    newMessages.add(i, msg);
                }
            }
            // replace the old contents
            this.messages.clear();
            this.messages.addAll(newMessages);
        }

    }
}
