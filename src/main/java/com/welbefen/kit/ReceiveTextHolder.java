/*
 * Renders an incoming text message as a conversation list row. createCurrentView inflates the row
 * and caches its views; init rebinds them per position. init resets the sender avatar and name,
 * fills them from PersonCache, and then chooses how to set the text. Notice messages get an "@"
 * prefix and the localized all-members label. Text containing a link is set raw, and all other
 * text goes through StringUtils.textToHtml. A double-tap listener for the message is attached to
 * both the text and its container, alongside long-press and forward-selection handling.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveTextViewHolder;

import java.util.List;

public final class ReceiveTextHolder extends ReceiveTextViewHolder {

  private View currentView = null;

  private SpannableTextView messageTextView = null;

  private ImageView avatarView = null;

  private TextView senderNameView = null;

  /**
   * Forward-selection flag, overwritten from the message on every init.
   */
  private Boolean isselected = false;

  private ImageButton imgbtn_message_selected = null;

  private View forwardView = null;

  public ConversationItemHolder.OnSelectedListener mOnselectedListener;

  private LinearLayout mx_message_descript_header = null;

  private long touchTimes[] = new long[3];

  private LinearLayout messageTextContainer;

  @Override
  public View createCurrentView(Context context) {
    currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_from, null);
    messageTextView = (SpannableTextView) currentView.findViewById(R.id.message_text);
    avatarView = (ImageView) currentView.findViewById(R.id.user_avatar);
    senderNameView = (TextView) currentView.findViewById(R.id.sender_name);

    imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
    forwardView = currentView.findViewById(R.id.forward_click_view);
    mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
    messageTextContainer = (LinearLayout) currentView.findViewById(R.id.message_text_container);
    return currentView;
  }

  @Override
  public void init(final Context context, final int position, final List<ConversationMessage> conversationMessages, Boolean isStartForwarding) {
    final ConversationMessage message = conversationMessages.get(position);

    // Defaults are restored first so an uncached sender cannot keep the previous binding's avatar,
    // long-press handler or name.
    avatarView.setImageResource(R.drawable.mx_default_icon_avatar);
    avatarView.setOnLongClickListener(null);
    senderNameView.setVisibility(View.GONE);
    final CachePerson person = PersonCache.getInstance().getPerson(context, message.getSender_id());
    if (person != null) {
      displayUserAvatar(avatarView, person.getAvatar_url(), position);

      final String userName = person.getName();
      if (userName != null && !"".equals(userName)) {
        avatarView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            return handleAtEvent(userName);
          }
        });

        displayUserName(senderNameView, userName);
      }
    }

    String body_text = message.getBody_text();

    // Notice type is checked before links, so a notice containing a link still goes through
    // textToHtml. For example, body "hi" becomes "@", the mx_target_all label, a space, then
    // textToHtml("hi").
    if ("notice_message".equals(message.getMessage_type())) {
      String target = context.getResources().getString(R.string.mx_target_all);
      messageTextView.setText("@" + target + " " + StringUtils.textToHtml(body_text));
    } else if (StringUtils.containsLink(body_text)) {
      // Text with a link skips textToHtml and is handed to the SpannableTextView unchanged.
      messageTextView.setText(body_text);
    } else {
      messageTextView.setText(StringUtils.textToHtml(body_text));
    }
    messageTextView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return handleLongClickEvent(v.getContext(), position, message);
      }
    });
    displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessages);
    setSelectedView(imgbtn_message_selected, forwardView, isStartForwarding);
    // Seeding from the stored forward flag makes the first tap toggle relative to the message's
    // saved state.
    isselected = conversationMessages.get(position).isForward();
    forwardView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap flips the flag, mirrors it on the button and notifies the listener, which must
        // be set through setOnSelectedListener first.
        isselected = !isselected;
        imgbtn_message_selected.setSelected(isselected);
        mOnselectedListener.onSelectedChanged(isselected);
      }
    });

    // Both the container and the text view get a DoubleTapListener for this message, so a double
    // tap on either reaches one. New instances are created on every bind, so neither keeps a
    // reference to the previously bound message.
    messageTextContainer.setOnTouchListener(new DoubleTapListener(context, message));
    messageTextView.setOnTouchListener(new DoubleTapListener(context, message));
  }

  public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener onselectedListener) {
    this.mOnselectedListener = onselectedListener;
  }

  public void setSelectState(Boolean selectionMode, Boolean selected) {
    // This updates only the button, not isselected.
    if (selectionMode)
      imgbtn_message_selected.setSelected(selected);
  }


}
