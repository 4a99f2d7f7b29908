/*
 * Renders a message's attachments as grid cells and routes taps on them. Each cell shows a
 * thumbnail, plus a play badge for audio and video or the file name for other types. A tap opens
 * an image viewer, a video preview, a download, a web page or the listener callback. Which one
 * depends on the download-forbidden flag, whether the attachment has an owa URL, and its file
 * type. A long press acts on the reply set through setReplyMessage: the reply's own sender gets a
 * delete dialog, and anyone else opens the reply screen. The click handlers read listener,
 * message, replyMessage and replyToName, so these setters need to run before the user can tap a
 * cell.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.internal.circle.MessageReplyActivity;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class AttachmentGridAdapter extends BaseAdapter {

    private Context context;

    /**
     * Starts empty, so getCount returns 0 until setAttachments is called.
     */
    private List<WBNormalMessageAttachmentPO> attachments = new ArrayList<WBNormalMessageAttachmentPO>();

    private MessageActionListener listener;

    private DisplayImageOptions options;

    private MessagePO replyMessage;

    private MessagePO message;

    private String replyToName;

    public MessagePO getMessage() {
        return message;
    }

    public void setMessage(MessagePO message) {
        this.message = message;
    }

    public MessagePO getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(MessagePO replyMessage) {
        this.replyMessage = replyMessage;
    }

    public String getReplyToName() {
        return replyToName;
    }

    public void setReplyToName(String replyToName) {
        this.replyToName = replyToName;
    }

    /**
     * Single-entry item list for the long-press dialog; index 0 is the delete action checked in
     * the dialog handler.
     */
    final CharSequence[] deleteItems = new CharSequence[] { "删除" };

    public MessageActionListener getListener() {
        return listener;
    }

    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself and does not notify the grid; the caller calls
     * notifyDataSetChanged afterwards.
     */
    public void setAttachments(List<WBNormalMessageAttachmentPO> attachments) {
        this.attachments = attachments;
    }

    public AttachmentGridAdapter(Context context) {
        this.context = context;
        // Thumbnails are always cached in memory, while disk caching follows a boolean string
        // resource with true as the default argument. RGB_565 uses half the memory per pixel of
        // ARGB_8888, and the placeholder covers both empty URLs and failed loads.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(StringResources.getBooleanOrDefault(context, "mx_circle_image_cache_memory", true))
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.mx_image_placeholder)
                .showImageOnFail(R.drawable.mx_image_placeholder).build();

    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the attachment; the attachment data is read from the
        // attachments list directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell reuses the holder stored in its tag. New cells are inflated with a null
        // parent, so layout params on the layout file's root are not applied.
        AttachViewHolder holder = null;
        if (convertView == null) {
            holder = new AttachViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.mx_grid_attach_icon, null);
            holder.attachIcon = (ImageView) convertView.findViewById(R.id.attach_icon);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
            holder.fileNameView = (TextView) convertView.findViewById(R.id.mx_attach_file_name);
            convertView.setTag(holder);
        } else {
            holder = (AttachViewHolder) convertView.getTag();
        }
        final WBNormalMessageAttachmentPO attachment = attachments.get(position);

        // Every branch sets both optional views, because a recycled cell may still show the badge
        // or name of its previous attachment.
        switch (attachment.getFileType()) {
            case VIDEO:
            case AUDIO:
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.fileNameView.setVisibility(View.GONE);
                break;
            case IMAGE:
                holder.playIcon.setVisibility(View.GONE);
                holder.fileNameView.setVisibility(View.GONE);
                break;
            default:
                holder.playIcon.setVisibility(View.GONE);
                holder.fileNameView.setVisibility(View.VISIBLE);
                holder.fileNameView.setText(attachment.getName());
                break;

        }

        // The default icon is set before loading, so a recycled cell does not show its previous
        // thumbnail while the new one loads.
        holder.attachIcon.setImageResource(R.drawable.mx_default_icon_attach);
        ImageLoader.getInstance().displayImage(attachment.getThumbnail_url(), holder.attachIcon, options,
                Constants.DEFAULT_IMAGE_LOADING_LISTENER);

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // There are three outcomes. Without an owa URL, the tap is handled here by file
                // type. With one and downloads allowed, it goes to the listener. With one but
                // downloads forbidden, the owa page opens in the web activity instead.
                boolean isForbidden = MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden();

                if (isForbidden || TextUtils.isEmpty(attachment.getOwa_url())) {
                    if (TextUtils.isEmpty(attachment.getOwa_url())) {
                        // Images and videos open even when downloads are forbidden; only the other
                        // file types check the flag again below.
                        if (attachment.getFileType() == FileType.IMAGE) {
                            int position = 0;
                            ArrayList<ImageUrl> urls = new ArrayList<ImageUrl>();
                            // The viewer gets only the image attachments, so the returned position
                            // indexes that image-only list. With attachments [doc, img1, img2],
                            // tapping img2 gives position 1, not 2.
                            position = collectImageUrls(filterImages(attachments),
                                    attachment.getOpen_preview_url(), urls);
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("image_position", position);
                            intent.putExtra("image_urls", urls);
                            context.startActivity(intent);
                        } else if (attachment.getFileType() == FileType.VIDEO) {

                            Intent viVideo = new Intent(context, ConversationMessageRecordPreviewActivity.class);
                            String fileNmae = attachment.getName();
                            // Builds the file name from the attachment id plus the original
                            // extension. Id 42 with name "clip.mp4" gives "42.mp4", and a name
                            // without a dot gives just "42".
                            int dotIndex = fileNmae.lastIndexOf(".");
                            String suffix = dotIndex >= 0 ? fileNmae.substring(dotIndex, fileNmae.length()) : "";
                            viVideo.putExtra("fileName", attachment.getId() + suffix);
                            viVideo.putExtra("is_preview", false);
                            viVideo.putExtra("is_need_update", false);
                            viVideo.putExtra("video_donwload_url", attachment.getDownload_url());
                            // Adding the 0.00 literal promotes the size, so it is stored as a
                            // double extra.
                            viVideo.putExtra("video_length", attachment.getSize() + 0.00);
                            context.startActivity(viVideo);
                        } else {
                            if (!isForbidden) {
                                UiHelper.downloadAttachment(context, attachment, true);
                            } else {
                                UiHelper.showToastRes(context, R.string.mx_error_file_download_forbidden,
                                        Toast.LENGTH_SHORT);
                            }

                        }
                    } else {
                        // The owa path is relative, so the configured server host is prepended.
                        String url = MXKit.getInstance().getKitConfiguration().getServerHost()
                                + attachment.getOwa_url();
                        MXWebActivity.loadUrl(context, url);
                    }
                } else {
                    // The listener must already be set through setListener, since it is called
                    // without a null check.
                    listener.onMessageAttachClick(attachment);
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The current identity's id is compared with the reply's sender to choose between
                // deleting and replying.
                int uid = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

                // Only the author of the reply gets the delete dialog, whose handler passes both
                // the parent message and the reply to the listener.
                if (replyMessage != null && (replyMessage.getMessageItemPO().getSender_id() == uid)) {
                    new AlertDialog.Builder(context).setItems(deleteItems, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // delete the reply message
                                listener.messageReplyRemoved(message, replyMessage);
                            }
                        }
                    }).setCancelable(true).show();

                } else {
                    // Without a reply message the long press is returned unconsumed.
                    if (replyMessage == null)
                        return false;
                    // The extras identify the reply being answered, the parent message's group,
                    // and the name and sender id of the person replied to; both ids are sent as
                    // strings.
                    Intent intent = new Intent(context, MessageReplyActivity.class);
                    intent.putExtra("replied_to_id", String.valueOf(replyMessage.getMessageItemPO().getId()));
                    intent.putExtra("send_group_key", message.getGroupPO());
                    intent.putExtra("reply_to_name", replyToName);
                    intent.putExtra("reply_to_user", String.valueOf(replyMessage.getMessageItemPO().getSender_id()));

                    // Request code 2 is used either way. When no custom circle activity is
                    // registered, context must be an Activity or the cast fails.
                    Activity circleActivity = MXUIEngine.getInstance().getCircleManager().getCustomActivity();
                    if (circleActivity != null) {
                        circleActivity.startActivityForResult(intent, 2);
                    } else {
                        ((Activity) context).startActivityForResult(intent, 2);
                    }
                }
                return true;
            }
        });
        return convertView;
    }

    /**
     * filter list only have images
     */
    private List<WBNormalMessageAttachmentPO> filterImages(List<WBNormalMessageAttachmentPO> attachments) {
        List<WBNormalMessageAttachmentPO> images = new ArrayList<WBNormalMessageAttachmentPO>();
        for (WBNormalMessageAttachmentPO attachment : attachments) {
            if (attachment.getFileType() == FileType.IMAGE) {
                images.add(attachment);
            }
        }
        return images;
    }

    /**
     * Appends one ImageUrl to urls for each image in attachments. It returns the index of the
     * image whose preview URL equals currentUrl, or 0 when none matches; if several match, the
     * last one wins.
     */
    private int collectImageUrls(List<WBNormalMessageAttachmentPO> attachments, String currentUrl,
            ArrayList<ImageUrl> urls) {
        int selectedPosition = 0;
        if (attachments != null && !attachments.isEmpty()) {
            for (int i = 0; i < attachments.size(); i++) {
                WBNormalMessageAttachmentPO attachment = attachments.get(i);

                if (attachment.getFileType() == FileType.IMAGE) {
                    ImageUrl u = new ImageUrl();
                    String normal = attachment.getOpen_preview_url();
                    String thumbnail = attachment.getThumbnail_url();
                    String original = attachment.getDownload_url();

                    u.setThumbnailUrl(thumbnail);
                    u.setOriginal_image(attachment.isOriginal_image());

                    // Without a preview URL, the thumbnail serves as both normal and original URL,
                    // and the entry can never be selected. With one, the original URL is the
                    // download URL, or the preview URL when the download URL is empty.
                    if (normal == null || "".equals(normal)) {
                        u.setNormalUrl(thumbnail);
                        u.setOrignalUrl(thumbnail);

                    } else {
                        u.setNormalUrl(normal);
                        if (normal.equals(currentUrl))
                            selectedPosition = i;
                        if (original == null || "".equals(original)) {
                            u.setOrignalUrl(normal);
                        } else {
                            u.setOrignalUrl(original);
                        }
                    }
                    urls.add(u);
                }
            }
        }
        return selectedPosition;
    }

    /**
     * Caches a cell's child views in its tag, so getView skips findViewById on recycled cells.
     */
    class AttachViewHolder {
        ImageView attachIcon;
        ImageView playIcon;
        TextView fileNameView;
    }
}
