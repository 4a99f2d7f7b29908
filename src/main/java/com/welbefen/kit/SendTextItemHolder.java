/*
 * Binds an outgoing text message to its chat row. createCurrentView must run first: it inflates
 * the layout and caches the child views that init later fills and wires. init picks the text
 * rendering and status widgets from the message's send state, then attaches long-press, double-tap
 * and multi-select handlers. The row's selection flag is shared between init, the forward-area
 * click listener and the listener given through setOnSelectedListener, which must be set before
 * that area is tapped.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.ui.chat.vh.send.SendTextViewHolder;

import java.util.List;

public final class SendTextItemHolder extends SendTextViewHolder {

    private View currentView = null;

    private LinearLayout mx_message_descript_header = null;

    private SpannableTextView messageText = null;

    private ImageView userAvatar = null;

    private ImageView messageState = null;

    private ProgressBar uploadingProgressBar = null;

    /* 多选状态下的选中状态 */
    private Boolean isselected = false;

    public ImageButton imgbtn_message_selected = null;

    /**
     * Receives each toggle from the forward area; init's click listener calls it directly, so it
     * must be assigned through setOnSelectedListener before the user taps.
     */
    public ConversationItemHolder.OnSelectedListener mOnselectedListener = null;

    private View forwardView = null;

    private LinearLayout messageTextContainer;


    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        messageText = (SpannableTextView) currentView.findViewById(R.id.message_text);
        userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        messageState = (ImageView) currentView.findViewById(R.id.message_state);
        uploadingProgressBar = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        messageTextContainer = (LinearLayout) currentView.findViewById(R.id.message_text_container);
        return currentView;
    }

    @Override
    public void init(Context context, final int position, List<ConversationMessage> data, Boolean isSelected) {
        // Null or empty data leaves the cached views as they were; otherwise position must index
        // into data.
        if (data == null || data.isEmpty()) return;

        final ConversationMessage message = data.get(position);

        // Resets to the default avatar before displayUserAvatar gets the signed-in account's
        // current identity URL, so every sent row uses that identity's avatar rather than one
        // stored on the message.
        userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);

        displayUserAvatar(userAvatar, CacheManager.getInstance().getUserAccount().getCurrentIdentity().getAvatar_url(), position);

        switch(message.getMessageSendState()) {
            // Sending and failed messages both show the body HTML-escaped; sending shows the
            // progress bar, while failed shows the state icon, which calls handleResendEvent on
            // tap.
            case ConversationMessage.MESSAGE_STATE_SENDING:
                messageText.setText(StringUtils.escapeHtml(message.getBody_text()));
                uploadingProgressBar.setVisibility(View.VISIBLE);
                messageState.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_FAIL:
                messageText.setText(StringUtils.escapeHtml(message.getBody_text()));
                uploadingProgressBar.setVisibility(View.GONE);
                messageState.setVisibility(View.VISIBLE);
                messageState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleResendEvent(position);
                    }
                });
                break;
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                String text = message.getBody_text();
                // Normal messages of type notice_message are prefixed with "@", the localized
                // target-all string and a space; text containing a link is set as it is; any other
                // text goes through textToHtml.
                if ("notice_message".equals(message.getMessage_type())) {
                    messageText.setText("@" + context.getResources().getString(R.string.mx_target_all) + " " + StringUtils.textToHtml(text));
                } else if (StringUtils.containsLink(text)) {
                    messageText.setText(text);
                } else {
                    messageText.setText(StringUtils.textToHtml(text));
                }
                uploadingProgressBar.setVisibility(View.GONE);
                messageState.setVisibility(View.GONE);
                break;
        }
        // The long-press handler gets the message captured at bind time together with its
        // position.
        messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position,message);
            }
        });

        // The header is worked out from the whole list and this position, not from the message
        // alone.
        displayMessageDescriptHeader(mx_message_descript_header, position, data);

        /* 消息多选状态处理 */
        setSelectedView(imgbtn_message_selected, forwardView, isSelected);

        // Seeded from the message's forward flag after setSelectedView, so the first tap on the
        // forward area flips that stored value; a message already marked for forwarding becomes
        // unselected.
        isselected = data.get(position).isForward();

        //点击消息的多选区域
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //改变当前条目选中状态
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                //回调通知选中状态变化
                mOnselectedListener.onSelectedChanged(isselected);
            }
        });

        // The container and the text each get their own DoubleTapListener for the same message, so
        // a double tap is caught whether it lands on the text or elsewhere in its container.
        messageTextContainer.setOnTouchListener(new DoubleTapListener(context, message));

        messageText.setOnTouchListener(new DoubleTapListener(context, message));

    }

    /* 设置回调函数 */
    public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener listener) {
        this.mOnselectedListener = listener;
    }

    /**
     * Only updates the button while multi-select is on; otherwise the button's selected state is
     * left as it is.
     */
    public void setSelectState(Boolean isMultiSelected, Boolean selected) {
        if(isMultiSelected) {
            imgbtn_message_selected.setSelected(selected);
        }
    }
}
