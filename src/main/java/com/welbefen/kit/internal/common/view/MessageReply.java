/*
 * Builds the list of replies shown under a circle message, one inflated item view per reply,
 * stacked vertically. showReplies is the only entry point: it hides the view for no replies,
 * otherwise clears all children and rebuilds them. Each item gets an HTML header naming the sender
 * and possibly the reply target, the rich body, a copy/delete context menu, a tap action and an
 * attachment grid. Bodies longer than 150 characters start collapsed behind a toggle. Opening a
 * context menu hands the shared CircleManager a delete callback bound to that item's reply, and
 * deletions are reported through the caller's MessageActionListener.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.AttachmentGridAdapter;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.MessageActionListener;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.circle.MessageReplyActivity;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskItemPO;
import com.welbefen.kit.ui.circle.CircleManager;

import java.util.ArrayList;
import java.util.List;

public class MessageReply extends LinearLayout {

    private Context mContext;
    private List<MessagePO> messages;
    /**
     * Rebuilt for every reply that has attachments, so after showReplies it refers only to the
     * adapter of the last such reply.
     */
    private AttachmentGridAdapter adapter = null;
    /**
     * Id of the signed-in identity, read once when the view is built; it decides both the delete
     * menu item and what a tap on a reply does.
     */
    private int currentUserID;
    /**
     * Bound to the main looper; used to post the toggle's visibility changes so they run after
     * showReplies has returned.
     */
    private Handler handler;

    public MessageReply(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        currentUserID = CacheManager.getInstance()
                .getUserAccount()
                .getCurrentIdentity()
                .getId();
        handler = new Handler(mContext.getMainLooper());
    }

    /**
     * Replaces any earlier content; parent supplies the group, the task check items and the scroll
     * target, and listener receives scroll, delete and attachment events.
     */
    public void showReplies(final MessagePO parent, List<MessagePO> replies, final MessageActionListener listener) {
        //replys为null时隐藏整个Reply view

        if (replies == null || replies.size() == 0) {
            // Null or empty input collapses the whole block instead of leaving an empty container.
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        // Clearing first keeps repeated calls on a recycled view from stacking old replies above
        // new ones.
        removeAllViews();
        messages = replies;

        for (int i = 0; i < messages.size(); i++) {
            final MessagePO reply = messages.get(i);
            String sender_name = "";
            // An uncached sender leaves the name as an empty string, so the header link then shows
            // only its colon.
            CachePerson sender = PersonCache.getInstance()
                    .getPerson(mContext, reply.getMessageItemPO()
                            .getSender_id());
            if (sender != null) {
                sender_name = sender.getName();
            }
            if (reply != null) {
                View view = LayoutInflater.from(mContext)
                        .inflate(R.layout.mx_message_reply_item, null);

                // Both views get the same text; only their visibility differs, text for the full
                // reply and short_text for the collapsed form.
                final SpannableTextView text = (SpannableTextView) view.findViewById(R.id.name);
                final SpannableTextView short_text = (SpannableTextView) view.findViewById(R.id.short_name);

                // Item id 0 is Copy and always present; item id 1 is Delete and appears only on
                // the current user's own replies.
                text.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        menu.add(0, 0, 0, mContext.getResources()
                                .getString(R.string.mx_menu_copy));
                        if (reply.getMessageItemPO().getSender_id() == currentUserID) {
                            menu.add(0, 1, 1, mContext.getResources()
                                    .getString(R.string.mx_menu_delete));
                        }
                        // Runs each time the menu opens, so the delete callback on CircleManager
                        // points at the reply whose menu was opened last.
                        setDeleteListener(parent, reply, listener);
                    }
                });
                short_text.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        menu.add(0, 0, 0, mContext.getResources()
                                .getString(R.string.mx_menu_copy));
                        if (reply.getMessageItemPO().getSender_id() == currentUserID) {
                            menu.add(0, 1, 1, mContext.getResources()
                                    .getString(R.string.mx_menu_delete));
                        }
                        setDeleteListener(parent, reply, listener);
                    }
                });

                // The toggle starts hidden with the expand label; only the long-text branch below
                // shows it.
                final TextView fulltext_reply = (TextView) view.findViewById(R.id.fulltext_reply);
                fulltext_reply.setText(mContext.getResources()
                        .getString(R.string.mx_text_content_expanding));
                fulltext_reply.setVisibility(GONE);


                // Header HTML; each user link has the form "#users/<id>" so the rich text view can
                // resolve it to a person.
                StringBuilder textBuffer = new StringBuilder();

                if (reply.getMessageItemPO().getReplied_to_objects() == null || reply.getMessageItemPO().getReplied_to_objects()
                        .isEmpty()) {
                    // Plain reply, e.g. sender 42 named Ann gives a link to "#users/42" reading
                    // "Ann" followed by a full-width colon and a space.
                    textBuffer.append("<a href=\"" + "#users/" + reply.getMessageItemPO()
                            .getSender_id() + "\">")
                            .append(sender_name)
                            .append("：" + " " + "</a>");
                } else {
                    String replyType = reply.getMessageItemPO().getRepliedToType();
                    // Reply to a task check item: the sender link is followed by the task reply
                    // label and the number of the check item whose id matches; with no match only
                    // the sender link remains.
                    if(replyType!=null&&replyType.equals("check_item")){
                        int repliedId = reply.getMessageItemPO().getRepliedToId();
                        List<WBTaskItemPO> check_items = parent.getMessageItemPO().getTaskVO().getCheck_items();
                        textBuffer.append("<a href=\"" + "#users/" + reply.getMessageItemPO().getSender_id() + "\">").append(sender_name).append("： " + "</a>");
                        // Stops at the first check item with the matching id.
                        for (WBTaskItemPO checkItem : check_items) {
                            if (checkItem.getId() == repliedId) {
                                textBuffer.append(mContext.getString(R.string.mx_lable_circle_task_reply))
                                        .append(checkItem.getNumber());
                                break;
                            }
                        }
                    }else if (replyType!=null&&replyType.equals("user")){
                        // 回复人
                        String replied_name = "";
                        // Reply to a person: the sender link carries no colon here; the colon
                        // comes after the replied-to name.
                        textBuffer.append("<a href=\"" + "#users/" + reply.getMessageItemPO().getSender_id() + "\">").append(sender_name).append("</a>");

                        //被回复人名称
                        int repliedId = reply.getMessageItemPO().getRepliedToId();
                        CachePerson replied_to_object =  PersonCache.getInstance()
                                .getPerson(mContext, repliedId);
                            // If the replied-to person is not cached, the header is just the
                            // sender link, with no reply label and no colon.
                            if (replied_to_object!=null){
                                replied_name =  replied_to_object.getName();
                                textBuffer.append(mContext.getString(R.string.mx_reply))
                                        .append("<a href=\"" + "#users/" + repliedId + "\">")
                                        .append(replied_name)
                                        .append("： " + "</a>");

                            }

                    }
                }

                // Any other reply type, including null, with replied-to objects present leaves the
                // header empty.
                String header = textBuffer.toString();
                // Eight spaces are appended to the rich body, and the same string goes to both
                // text views.
                String bodyText = reply.getMessageItemPO()
                        .getBody()
                        .getRich() + "        ";
                // Final copy of the sender name so the click listener and the attachment adapter
                // can capture it.
                final String replyToName = sender_name;
                text.setRichText(header + bodyText);
                text.setPlainText(reply.getMessageItemPO()
                        .getBody()
                        .getPlain());
                short_text.setRichText(header + bodyText);
                short_text.setPlainText(reply.getMessageItemPO()
                        .getBody()
                        .getPlain());

                // The length test uses the trimmed plain body, e.g. 151 characters shows the
                // collapsed view with the toggle, and 150 shows the full view without it.
                if (reply.getMessageItemPO()
                        .getBody()
                        .getPlain()
                        .trim()
                        .length() > 150) {
                    text.setVisibility(GONE);
                    short_text.setVisibility(VISIBLE);
                    handler.post(new Runnable() {
                        public void run() {
                            fulltext_reply.setText(mContext.getResources()
                                    .getString(R.string.mx_text_content_expanding));
                            fulltext_reply.setVisibility(VISIBLE);
                        }
                    });
                    fulltext_reply.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Tag 1 marks the expanded state; a null or 0 tag means collapsed.
                            // Collapsing also asks the listener to scroll back to the parent
                            // message.
                            if (fulltext_reply.getTag() != null && (Integer) fulltext_reply.getTag() == 1) {
                                text.setVisibility(GONE);
                                short_text.setVisibility(VISIBLE);
                                fulltext_reply.setTag(0);
                                fulltext_reply.setText(mContext.getResources()
                                        .getString(R.string.mx_text_content_expanding));
                                listener.onScrollTo(parent);
                            } else {
                                text.setVisibility(VISIBLE);
                                short_text.setVisibility(GONE);
                                fulltext_reply.setTag(1);
                                fulltext_reply.setText(mContext.getResources()
                                        .getString(R.string.mx_text_content_collapsing));
                            }
                        }
                    });
                } else {
                    text.setVisibility(VISIBLE);
                    short_text.setVisibility(GONE);
                    handler.post(new Runnable() {
                        public void run() {
                            fulltext_reply.setVisibility(GONE);
                        }
                    });
                }

                // Only the full-text view gets this tap handler. Tapping your own reply opens your
                // profile; tapping anyone else's opens the reply screen, passing ids as strings
                // along with the group and the sender name.
                text.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Activity activity;
                        if (reply.getMessageItemPO()
                                .getSender_id() == currentUserID) {
                            UiHelper.openPersonDetail(mContext, currentUserID);
                        } else {
                            Intent intent = new Intent(mContext, MessageReplyActivity.class);
                            intent.putExtra("replied_to_id", String.valueOf(reply.getMessageItemPO()
                                    .getId()));
                            intent.putExtra("send_group_key", parent.getGroupPO());
                            intent.putExtra("reply_to_name", replyToName);
                            intent.putExtra("reply_to_user", String.valueOf(reply.getMessageItemPO()
                                    .getSender_id()));
                            // An activity registered on CircleManager takes the result when
                            // present. Otherwise the view's own context, which must then be an
                            // Activity, starts the screen with request code 2.
                            Activity requestActivity = MXUIEngine.getInstance()
                                    .getCircleManager()
                                    .getCustomActivity();
                            if (requestActivity != null) {
                                activity = requestActivity;
                                activity.startActivityForResult(intent, 2);
                            } else {
                                activity = (Activity) mContext;
                                activity.startActivityForResult(intent, 2);
                            }
                        }
                    }
                });
                // A new adapter per reply ties its attachments to the parent, the reply and the
                // listener; replies without attachments hide the grid.
                GridView gridView = (GridView) view.findViewById(R.id.attachement_file);
                ArrayList attachs = reply.getMessageItemPO()
                        .getAttachments();
                if (attachs != null && !attachs.isEmpty()) {
                    gridView.setVisibility(VISIBLE);
                    adapter = new AttachmentGridAdapter(mContext);
                    adapter.setListener(listener);
                    adapter.setMessage(parent);
                    adapter.setReplyMessage(reply);
                    adapter.setReplyToName(replyToName);
                    adapter.setAttachments(attachs);
                    gridView.setAdapter(adapter);
                } else {
                    gridView.setVisibility(GONE);
                }
                // Inserts at the reply's index, keeping the on-screen order the same as the list
                // order.
                addView(view, i);
            }
        }
    }

    /**
     * Registers on the shared CircleManager a callback that reports this parent and reply to
     * listener as removed when a delete is confirmed.
     */
    private void setDeleteListener(MessagePO parent, MessagePO reply, MessageActionListener listener) {
        MXUIEngine.getInstance()
                .getCircleManager()
                .setReplyMessageDeleteListener(new CircleManager.ReplyMessageDeleteListener() {

                    @Override
                    public void onDelete() {
                        listener.messageReplyRemoved(parent, reply);
                    }
                });
    }

}
