/*
 * Renders an incoming shared-link message as a card with a title, an optional thumbnail and a
 * description. createCurrentView inflates the row once and caches its views; init rebinds them for
 * each position. init first resets the sender avatar and name, then fills the card from the
 * message's ShareLink. A tap passes the position to the inherited handleShareLinkEvent, and a long
 * press goes to handleLongClickEvent. Forward selection is seeded from the message's flag and
 * toggled by the forward area, which reports to mOnselectedListener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveShareLinkViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class ReceiveShareLinkHolder extends ReceiveShareLinkViewHolder {

  private View currentView = null;

  private LinearLayout mx_message_descript_header = null;

  private ImageView avatarView = null;

  private TextView senderNameView = null;

  private LinearLayout shareClickArea = null;

  private TextView shareTitleView = null;

  private ImageView shareThumbView = null;

  private TextView shareDescView = null;

  private ImageButton imgbtn_message_selected = null;

  /**
   * Forward-selection flag, overwritten from the message on every init so it follows the bound
   * message.
   */
  private Boolean isselected = false;

  private View forwardView = null;

  public ConversationItemHolder.OnSelectedListener mOnselectedListener;

  @Override
  public View createCurrentView(Context context) {
    currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_appmsg_from, null);
    mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
    avatarView = (ImageView) currentView.findViewById(R.id.user_avatar);
    senderNameView = (TextView) currentView.findViewById(R.id.sender_name);
    shareClickArea = (LinearLayout) currentView.findViewById(R.id.graph_click_area);
    shareTitleView = (TextView) currentView.findViewById(R.id.graph_top_title);
    shareThumbView = (ImageView) currentView.findViewById(R.id.graph_thumb);
    shareDescView = (TextView) currentView.findViewById(R.id.graph_desc);

    imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
    forwardView = currentView.findViewById(R.id.forward_click_view);
    return currentView;
  }

  @Override
  public void init(Context context, final int position, final List<ConversationMessage> conversationMessages, Boolean isStartForwarding) {
    ImageLoader imageLoader = ImageLoader.getInstance();

    final ConversationMessage message = conversationMessages.get(position);

    // Defaults are restored first because the views are rebound across positions; an uncached
    // sender would otherwise keep the previous avatar, long-press handler and name.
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

    ShareLink shareLink = message.getShareLink();
    String thumb = shareLink.getThumbnail();
    // A null or empty thumbnail hides the image view entirely.
    if (thumb != null && !"".equals(thumb)) {
      // Any thumbnail starting with "http" (which also matches "https") is used as is. Anything
      // else is treated as a path relative to the configured server host; for example,
      // "/img/a.png" becomes the host string followed by "/img/a.png".
      if (thumb.startsWith("http")) {
        imageLoader.displayImage(thumb, shareThumbView, Constants.PREVIEW_IMAGE_OPTIONS, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
      } else {
        imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + thumb, shareThumbView, Constants.PREVIEW_IMAGE_OPTIONS, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
      }
      shareThumbView.setVisibility(View.VISIBLE);
    } else {
      shareThumbView.setVisibility(View.GONE);
    }
    shareTitleView.setText(shareLink.getTitle());
    String url = shareLink.getUrl();
    String appUrl = shareLink.getAppUrl();
    // The description comes from desc when non-empty. Without one, an app URL blanks the text, and
    // only when both are absent is the raw link URL shown.
    if (shareLink.getDesc() != null && !"".equals(shareLink.getDesc())) {
      shareDescView.setText(shareLink.getDesc());
    } else {
      if (appUrl != null && !"".equals(appUrl)) {
        shareDescView.setText("");
      } else {
        shareDescView.setText(url);
      }
    }

    // Only the position is captured; the handler resolves the message itself.
    shareClickArea.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleShareLinkEvent(position);
      }
    });

    shareClickArea.setOnLongClickListener(new View.OnLongClickListener() {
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
        // already be set through setOnSelectedListener.
        isselected = !isselected;
        imgbtn_message_selected.setSelected(isselected);
        mOnselectedListener.onSelectedChanged(isselected);
      }
    });
  }

  public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener onselectedListener) {
    this.mOnselectedListener = onselectedListener;
  }

  public void setSelectState(Boolean selectionMode, Boolean selected) {
    // This updates only the button; isselected keeps the value seeded in init.
    if (selectionMode)
      imgbtn_message_selected.setSelected(selected);
  }
}
