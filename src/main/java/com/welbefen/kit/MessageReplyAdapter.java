/*
 * Lists the replies to one circle message as rows. Each row shows the sender's name and the
 * reply's rich body as HTML, plus a strip of attachment icons. A reply to a task check item gets a
 * label with that item's number, which is found in the parent message's check items. Tapping an
 * attachment opens a web view, opens an image gallery, starts a download or shows a toast. Which
 * one happens depends on the download-forbidden setting and on whether the attachment has an OWA
 * url.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskItemPO;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MessageReplyAdapter extends BaseAdapter {

  Context mContext;
  /**
   * The parent message; its task check items are used to turn a reply's replied-to id into a card
   * number.
   */
  MessagePO message;
  /**
   * The replies shown as rows; positions index straight into this list, so the list must not be
   * null.
   */
  ArrayList<MessagePO> messages;

  public MessageReplyAdapter(Context context, MessagePO message, ArrayList<MessagePO> messages) {
    this.mContext = context;
    this.message = message;
    this.messages = messages;
  }

  @Override
  public int getCount() {
    return messages.size();
  }

  @Override
  public Object getItem(int position) {
    return messages.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ReplyViewHolder holder;
    final MessagePO inner = messages.get(position);
    // Rows are recycled: the layout is inflated and its child views are looked up once, then later
    // calls get them back from the tag.
    if (convertView == null) {
      holder = new ReplyViewHolder();
      convertView = LayoutInflater.from(this.mContext).inflate(R.layout.mx_message_reply_item, null);
      holder.nameView = (TextView) convertView.findViewById(R.id.name);
      holder.attachmentContainer = (LinearLayout) convertView.findViewById(R.id.attachement_file);
      convertView.setTag(holder);
    }
    else {
      holder = (ReplyViewHolder) convertView.getTag();
    }
    // The sender is looked up in the person cache; if no person is found, the name stays empty and
    // the row shows just ":" before the body.
    CachePerson person = PersonCache.getInstance().getPerson(mContext, inner.getMessageItemPO().getSender_id());
    String displayName = "";
    if (person != null)
      displayName = person.getName();
    // The name and colon are wrapped in a font tag so Html.fromHtml below colours them apart from
    // the body.
    String replyToString = "<font color='#576b95'>" + displayName + ":</font>";
    if (inner.getMessageItemPO().getReplied_to_objects() != null) {
      String type = inner.getMessageItemPO().getRepliedToType();
      if (type != null) {
        // check_item
        if (type.equals("check_item")) {
          // This matches the replied-to id against the parent's check items, and the first match
          // adds the label and that card's number. For example, a reply to id 7 where card 7 has
          // number 3 gives "Name:" + label + "3". If nothing matches, only the name prefix stays.
          int relied_to_id = inner.getMessageItemPO().getRepliedToId();
          List<WBTaskItemPO> cards = this.message.getMessageItemPO()
              .getTaskVO().getCheck_items();
          for (WBTaskItemPO card : cards) {
            if (card.getId() == relied_to_id) {
              if (holder.taskView != null)
                holder.taskView.setVisibility(View.VISIBLE);
              replyToString = replyToString + mContext.getString(R.string.mx_lable_circle_task_reply) + card.getNumber();
              break;
            }
          }
        }
      }
    }
    else {
      if (holder.taskView != null)
        holder.taskView.setVisibility(View.GONE);
    }
    // The body is rich text that is joined to the prefix and parsed as HTML together with it.
    String body = inner.getMessageItemPO().getBody().getRich();
    holder.nameView.setText(Html.fromHtml(replyToString + body));
    // 设置评论的附件
    final ArrayList<WBNormalMessageAttachmentPO> attachments = inner.getMessageItemPO().getAttachments();
    // A recycled row still holds the icons of the reply it showed before, so they are cleared
    // before this reply's icons are added.
    holder.attachmentContainer.removeAllViews();
    if (attachments != null && attachments.size() > 0) {
      holder.attachmentContainer.setVisibility(View.VISIBLE);
      for (final WBNormalMessageAttachmentPO attachment : attachments) {
        FileType fileType = attachment.getFileType();
        View attachView = LayoutInflater.from(mContext).inflate(R.layout.mx_comm_attach_icon, null);
        ImageView attachIcon = (ImageView) attachView.findViewById(R.id.attach_icon);
        ImageView playIcon = (ImageView) attachView.findViewById(R.id.play_icon);
        // Audio and video get a play overlay on their icon; every other type hides it, because a
        // recycled icon could still show it.
        switch (fileType) {
        case AUDIO:
        case VIDEO:
          playIcon.setVisibility(View.VISIBLE);
          break;
        default:
          playIcon.setVisibility(View.GONE);
          break;
        }
        // A default icon is shown until the image loader replaces it with the thumbnail.
        attachIcon.setImageResource(R.drawable.mx_default_icon_attach);
        ImageLoader.getInstance().displayImage(attachment.getThumbnail_url(),
            attachIcon, null, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        attachView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            boolean downloadForbiddened = MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden();
            // The web view is used only when downloads are forbidden and an OWA url exists. Images
            // with no OWA url open the gallery even when downloads are allowed. Any other case
            // falls through to the download or the toast below.
            if (downloadForbiddened || TextUtils.isEmpty(attachment.getOwa_url())) {
              if (!TextUtils.isEmpty(attachment.getOwa_url())) {
                String url = MXKit.getInstance().getKitConfiguration().getServerHost() +
                    attachment.getOwa_url();
                MXWebActivity.loadUrl(mContext, url);
                return;
              }
              // IMAGE 直接预览
              if (attachment.getFileType() == FileType.IMAGE) {
                ArrayList<ImageUrl> urls = new ArrayList<ImageUrl>();
                // The selected index is worked out within the image-only list, so it lines up with
                // the urls list passed to the gallery.
                List<WBNormalMessageAttachmentPO> imageAttachments = filterImageAttachments(attachments);
                String target_image = attachment.getOpen_preview_url();
                int selectedIndex = collectImageUrls(imageAttachments, target_image, urls);
                Intent intent = new Intent(mContext, ImageDetailsActivity.class);
                intent.putExtra("image_position", selectedIndex);
                intent.putExtra("image_urls", urls);
                mContext.startActivity(intent);
                return;
              }
            }
            // This is reached by non-image attachments, and by any attachment with an OWA url
            // while downloads are allowed.
            if (!downloadForbiddened) {
              UiHelper.downloadAttachment(mContext, attachment, true);
            }
            else {
              UiHelper.showToastRes(mContext, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
            }
          }
        });
        holder.attachmentContainer.addView(attachView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }
    else {
      holder.attachmentContainer.setVisibility(View.GONE);
    }
    return convertView;
  }

  /**
   * Keeps only IMAGE attachments, in their original order; an empty result is possible.
   */
  private List<WBNormalMessageAttachmentPO> filterImageAttachments(List<WBNormalMessageAttachmentPO> attachments) {
    List<WBNormalMessageAttachmentPO> images = new ArrayList<WBNormalMessageAttachmentPO>();
    for (WBNormalMessageAttachmentPO attachment : attachments) {
      if (attachment.getFileType() == FileType.IMAGE) {
        images.add(attachment);
      }
    }
    return images;
  }

  /**
   * Builds one ImageUrl per image attachment and returns the index of the one whose preview url
   * equals target_image. It returns 0 when there is no match or when the list is null or empty,
   * and if several match, the last one wins. For example, with previews [a, b, c] and target b, it
   * returns 1.
   */
  private int collectImageUrls(List<WBNormalMessageAttachmentPO> attachments, String target_image, ArrayList<ImageUrl> urls) {
    if (attachments == null || attachments.isEmpty())
      return 0;
    int selectedIndex = 0;
    for (int i = 0; i < attachments.size(); i++) {
      WBNormalMessageAttachmentPO attachment = attachments.get(i);
      // Only images are added, so each index i matches a position in urls as long as the input
      // holds only images.
      if (attachment.getFileType() == FileType.IMAGE) {
        ImageUrl url = new ImageUrl();
        String preivewUrl = attachment.getOpen_preview_url();
        String thumbnailUrl = attachment.getThumbnail_url();
        String downloadUrl = attachment.getDownload_url();
        url.setThumbnailUrl(thumbnailUrl);
        if (preivewUrl != null && !"".equals(preivewUrl)) {
          url.setNormalUrl(preivewUrl);
          if (preivewUrl.equals(target_image)) {
            selectedIndex = i;
          }
          // When there is no download url, the preview url also serves as the full-size image.
          if (downloadUrl == null || "".equals(downloadUrl)) {
            url.setOrignalUrl(preivewUrl);
          }
          else {
            url.setOrignalUrl(downloadUrl);
          }
        }
        else {
          // With no preview url, the thumbnail stands in for both sizes, and such an entry can
          // never be the selected one.
          url.setNormalUrl(thumbnailUrl);
          url.setOrignalUrl(thumbnailUrl);
        }
        urls.add(url);
      }
    }
    return selectedIndex;
  }

  /**
   * Holds one row's looked-up child views so that recycling avoids findViewById calls.
   */
  class ReplyViewHolder {

    TextView nameView;

    TextView taskView;

    SpannableTextView bodyView;

    LinearLayout attachmentContainer;

  }

}
