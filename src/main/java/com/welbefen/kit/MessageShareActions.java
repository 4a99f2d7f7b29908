/*
 * Turns a circle message into a share link and starts the screen that shares it: a conversation
 * picker for chat, or a share-to-circle screen started for a result. Both builders map the message
 * type to a label, a content source and a thumbnail, and both give the same web and native thread
 * URLs. They differ only in where the content text goes. A null message, or a type outside the
 * five handled ones, makes the share do nothing.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.Intent;

import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.circle.NewMessageShareGraphActivity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;

public class MessageShareActions implements ShareMenu.ShareListener {

  private MessagePO message;

  /**
   * Must be an Activity so that the circle share can be started for a result.
   */
  private Activity mContext;

  public MessageShareActions(Activity activity, MessagePO message) {
    this.mContext = activity;
    this.message = message;
  }

  @Override
  public void onShareToChat() {
    if (message == null) {
      return;
    }
    ShareLink shareLink = buildConversationLink(message);
    if (shareLink == null) {
      return;
    }
    Intent intent = new Intent(mContext, ConversationSelecterActivity.class);
    intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
    // The link uses the same extra key as the circle share, with data type 4 added for the
    // conversation picker.
    intent.putExtra("app2app_data_type", 4);
    mContext.startActivity(intent);
  }

  @Override
  public void onShareToCircle() {
    if (message == null) {
      return;
    }
    ShareLink shareLink = buildGraphLink(message);
    if (shareLink == null) {
      return;
    }
    Intent intent = new Intent(mContext, NewMessageShareGraphActivity.class);
    intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
    // Request code 3 comes back to this activity's onActivityResult when the share screen
    // finishes.
    mContext.startActivityForResult(intent, 3);
  }

  // 构造分享动态至会话对象
  private ShareLink buildConversationLink(MessagePO curMessagePO) {

    // For chat, the title is a fixed label per type and the content goes in the description. Null
    // or empty content is replaced by a single space.
    ShareLink shareLink = new ShareLink();
    switch (curMessagePO.getType()) {
      case MESSAGE_TYPE_TEXT:
        shareLink.setTitle(mContext.getString(R.string.mx_share_update));
        String plain = curMessagePO.getMessageItemPO().getBody().getPlain();
        if (plain != null && !"".equals(plain)) {
          // Text bodies are passed through EmojiFormatter before display.
          shareLink.setDesc(EmojiFormatter.getInstance(mContext).toDisplayText(plain));
        } else {
          shareLink.setDesc(" ");
        }
        // Each thumbnail is the server host plus a per-type image path, with the app version name
        // as the vc query value, giving host/images/update.png?vc= followed by the version.
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/update.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      case MESSAGE_TYPE_ACTIVITY:
        shareLink.setTitle(mContext.getString(R.string.mx_share_event));
        String title = curMessagePO.getMessageItemPO().getActivityVO().getTitle();
        if (title != null && !"".equals(title)) {
          shareLink.setDesc(title);
        } else {
          shareLink.setDesc(" ");
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/event.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      case MESSAGE_TYPE_POLL:
        shareLink.setTitle(mContext.getString(R.string.mx_share_poll));
        String pollTitle = curMessagePO.getMessageItemPO().getVoteVO().getTitle();
        if (pollTitle != null && !"".equals(pollTitle)) {
          shareLink.setDesc(pollTitle);
        } else {
          shareLink.setDesc(" ");
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/poll.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      case MESSAGE_TYPE_TASK:
        shareLink.setTitle(mContext.getString(R.string.mx_share_mini_task));
        String taskTitle = curMessagePO.getMessageItemPO().getTaskVO().getTitle();
        if (taskTitle != null && !"".equals(taskTitle)) {
          shareLink.setDesc(taskTitle);
        } else {
          shareLink.setDesc(" ");
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/mini_task.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      case MESSAGE_TYPE_ANNOUCEMENT:
        shareLink.setTitle(mContext.getString(R.string.mx_share_announcement));
        String announceTitle = curMessagePO.getMessageItemPO().getAnnouceVO().getTitle();
        if (announceTitle != null && !"".equals(announceTitle)) {
          shareLink.setDesc(announceTitle);
        } else {
          shareLink.setDesc(" ");
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/announcement.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      default:
        // Types other than the five handled return null, which onShareToChat treats as nothing to
        // share.
        return null;
    }
    shareLink.setAppUrl(
        "native://" + "showThread?" + curMessagePO.getMessageItemPO().getThread_id());
    shareLink.setUrl("#" + "groups" + "/" + curMessagePO.getGroupPO().getId() + "/threads/show?" + "thread_id=" + curMessagePO
        .getMessageItemPO().getThread_id());

    return shareLink;
  }

  // 构造分享动态至圈子对象
  private ShareLink buildGraphLink(MessagePO curMessagePO) {
    // For the circle, the content itself becomes the title and falls back to the type's label when
    // null or empty. No description is set.
    ShareLink shareLink = new ShareLink();
    switch (curMessagePO.getType()) {
      case MESSAGE_TYPE_TEXT:
        String plain = curMessagePO.getMessageItemPO().getBody().getPlain();
        if (plain != null && !"".equals(plain)) {
          // As in the chat link, text bodies go through EmojiFormatter, so the title holds display
          // text.
          shareLink.setTitle(EmojiFormatter.getInstance(mContext).toDisplayText(plain));
        } else {
          shareLink.setTitle(mContext.getString(R.string.mx_share_update));
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/update.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      case MESSAGE_TYPE_ACTIVITY:
        String title = curMessagePO.getMessageItemPO().getActivityVO().getTitle();
        if (title != null && !"".equals(title)) {
          shareLink.setTitle(title);
        } else {
          shareLink.setTitle(mContext.getString(R.string.mx_share_event));
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/event.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      case MESSAGE_TYPE_POLL:
        String pollTitle = curMessagePO.getMessageItemPO().getVoteVO().getTitle();
        if (pollTitle != null && !"".equals(pollTitle)) {
          shareLink.setTitle(pollTitle);
        } else {
          shareLink.setTitle(mContext.getString(R.string.mx_share_poll));
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/poll.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      case MESSAGE_TYPE_TASK:
        String taskTitle = curMessagePO.getMessageItemPO().getTaskVO().getTitle();
        if (taskTitle != null && !"".equals(taskTitle)) {
          shareLink.setTitle(taskTitle);
        } else {
          shareLink.setTitle(mContext.getString(R.string.mx_share_mini_task));
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/mini_task.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      case MESSAGE_TYPE_ANNOUCEMENT:
        String announceTitle = curMessagePO.getMessageItemPO().getAnnouceVO().getTitle();
        if (announceTitle != null && !"".equals(announceTitle)) {
          shareLink.setTitle(announceTitle);
        } else {
          shareLink.setTitle(mContext.getString(R.string.mx_share_announcement));
        }
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/announcement.png?vc="
            + MXKit.getInstance().getAppVersionName());
        break;
      default:
        // Unhandled types again yield null, and onShareToCircle then starts nothing.
        return null;
    }
    // URLs are built exactly as for the chat link, so both shares open the same thread.
    shareLink.setAppUrl(
        "native://" + "showThread?" + curMessagePO.getMessageItemPO().getThread_id());
    shareLink.setUrl("#" + "groups" + "/" + curMessagePO.getGroupPO().getId() + "/threads/show?" + "thread_id=" + curMessagePO
        .getMessageItemPO().getThread_id());
    return shareLink;
  }
}
