/*
 * Dispatches clicks from a message's quick action buttons by view id. Reply, topic change and
 * error report open activities for a result. Like toggles the current user's like on the server
 * and then updates the local liker list, and favourite saves a link to the thread. Share and more
 * options are handed to the callback. The callback can be replaced later, but it must be set
 * before like, share or more-option clicks.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.MessageErrorPostActivity;
import com.welbefen.kit.internal.circle.MessageReplyActivity;
import com.welbefen.kit.internal.circle.MessageTopicChangeActivity;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

import java.util.List;

public class MessageActionListener2 implements View.OnClickListener {

  private MessagePO message;

  private Context mContext;

  private MessageActionListener callback;

  /**
   * Cleared on success, on failure and when the message has no liker data.
   */
  private boolean liking = false; // prevent multiple like click

  public MessageActionListener2(Context mContext, MessagePO message, MessageActionListener callback) {
    this.mContext = mContext;
    this.message = message;
    this.callback = callback;
  }

  public void setCallback(MessageActionListener callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Ids are compared against string resource ids and one view id, so the buttons must carry
    // these ids.
    if (id == R.string.circle_quick_comment_id_reply) {
      Intent replyIntent = new Intent(mContext, MessageReplyActivity.class);
      replyIntent.putExtra("replied_to_id", String.valueOf(message.getMessageItemPO().getId()));
      replyIntent.putExtra("send_group_key", message.getGroupPO());
      Activity customActivity = MXUIEngine.getInstance().getCircleManager().getCustomActivity();
      // Without a custom activity, mContext must be an Activity or the cast throws
      // ClassCastException. Request code 2 returns to whichever activity started the reply screen.
      if (customActivity == null) {
        ((Activity) mContext).startActivityForResult(replyIntent, 2);
      } else {
        customActivity.startActivityForResult(replyIntent, 2);
      }
    } else if (id == R.string.circle_quick_comment_id_like) {
      if (liking) {
        return;
      } else {
        liking = true;
      }
      final int messageId = message.getMessageItemPO().getId();
      final MessageAttributePO likedBy = message.getMessageItemPO().getLiked_by();
      if (likedBy == null) {
        // The flag is cleared here so that a message without liker data does not block later like
        // clicks.
        liking = false;
        return;
      }
      final List<String> likedIds = likedBy.getIds();
      final int currentUserId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

      // The user's id is compared as a string against the liker ids, and the request asks for the
      // opposite of the current state.
      final boolean alreadyLiked = likedIds.contains(String.valueOf(currentUserId));

      CircleMessageService likeRequest = new CircleMessageService();

      likeRequest.likeMessage(messageId, !alreadyLiked, new ToastCallBack(mContext) {

        @Override
        public void success(Object data) {
          liking = false;
          super.success(data);
          // The local list and count change only after the server succeeds. For example, count 5
          // with the user already liked becomes 4 with the id removed; otherwise it becomes 6 with
          // the id put first.
          int count = likedBy.getCount();
          if (alreadyLiked) {
            likedIds.remove(String.valueOf(currentUserId));
            likedBy.setCount(count - 1);
          } else {
            likedIds.add(0, String.valueOf(currentUserId));
            likedBy.setCount(count + 1);
          }

          // The callback runs after the local update, so it sees the new likers and count.
          callback.messageDataChange(message);
        }

        @Override
        public void failure(MXError error) {
          liking = false;
          super.failure(error);
        }
      });
    } else if (id == R.string.circle_quick_comment_id_share) {
      callback.messageShare(message);
    } else if (id == R.id.more_container) {
      callback.messageMoreOption(message);
    } else if (id == R.string.circle_quick_comment_id_collection) {
      final int message_id = message.getMessageItemPO().getId();
      final int thread_id = message.getThreadVO().getId();
      String quote;
      // The saved quote is the plain body for text and for any unlisted type, or the title of the
      // task, activity, poll or announcement.
      switch (message.getType()) {
        case MESSAGE_TYPE_TEXT:
          quote = message.getMessageItemPO().getBody().getPlain();
          break;
        case MESSAGE_TYPE_TASK:
          quote = message.getMessageItemPO().getTaskVO().getTitle();
          break;
        case MESSAGE_TYPE_ACTIVITY:
          quote = message.getMessageItemPO().getActivityVO().getTitle();
          break;
        case MESSAGE_TYPE_POLL:
          quote = message.getMessageItemPO().getVoteVO().getTitle();
          break;
        case MESSAGE_TYPE_ANNOUCEMENT:
          quote = message.getMessageItemPO().getAnnouceVO().getTitle();
          break;
        default:
          quote = message.getMessageItemPO().getBody().getPlain();
          break;
      }
      String threadURL = "#" + "groups" + "/" + message.getGroupPO().getId() + "/threads/show?"
            + "thread_id=" + thread_id;
      String threadNativeURL = "native://" + "showThread?" + thread_id;
      // The callback carries a dialog title and in-progress text, and its success shows a
      // favourite toast instead of calling the superclass success.
      new CollectionApi().addCollectionByLink(message_id, quote, threadURL, threadNativeURL, new ToastCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources()
        .getString(R.string.mx_warning_dialog_in_progress)) {

        @Override
        public void success(Object data) {
          UiHelper.showToastRes(mContext, R.string.mx_work_circle_message_fav, Toast.LENGTH_SHORT);
        }
      });
    } else if (id == R.string.circle_quick_comment_id_topic) {
      Intent messageIntent = new Intent(mContext, MessageTopicChangeActivity.class);
      // Passes page type 0 and the whole message. This branch and the error report below both need
      // mContext to be an Activity.
      messageIntent.putExtra("current_page_type", 0);
      messageIntent.putExtra("message_key", message);
      ((Activity) mContext).startActivityForResult(messageIntent, 1);
    } else if (id == R.string.circle_quick_comment_id_error) {
      Intent messageIntent = new Intent(mContext, MessageErrorPostActivity.class);
      messageIntent.putExtra("message_key", message);
      ((Activity) mContext).startActivityForResult(messageIntent, 10003);
    }
  }
}
