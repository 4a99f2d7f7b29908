/*
 * Shows image and video messages as a grid of square thumbnails, reusing cells through an
 * ImageHolder kept in the view's tag. Each bind sizes the thumbnail from the screen width and
 * shows or hides a video mask based on the message type. It then loads the thumbnail either from a
 * local file URI or from the server host joined with the stored path.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageListAdapter extends BaseAdapter {

    private List<ConversationMessage> messages;
    private Context                   mContext;

    public ImageListAdapter(Context ctx, List<ConversationMessage> messages) {
        this.mContext = ctx;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        ImageHolder holder;
        if (convertView == null) {
            holder = new ImageHolder();
            convertView = View.inflate(mContext, R.layout.mx_conversation_image, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.conversation_image_thumbnail);
            holder.videoMask = (ImageView) convertView.findViewById(R.id.video_mask);
            convertView.setTag(holder);
        } else {
            holder = (ImageHolder) convertView.getTag();
        }

        // four thumbnails per row
        int pixel = (DisplayUtils.getScreenWidth(mContext) - 20 * 2) / 4;

        // Both sides are set to pixel, which is the screen width minus 40, divided by four with
        // integer division. On a screen 1080 pixels wide, this gives (1080 - 40) / 4 = 260.
        ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
        layoutParams.width = pixel;
        layoutParams.height = pixel;
        holder.thumbnail.setLayoutParams(layoutParams);

        // Message types other than "image" and "video" leave the mask as the recycled cell had it.
        if (TextUtils.equals("image", messages.get(position).getMessage_type())) {
            holder.videoMask.setVisibility(View.GONE);
        } else if (TextUtils.equals("video", messages.get(position).getMessage_type())) {
            holder.videoMask.setVisibility(View.VISIBLE);
        }

        String url = null;
        if (!TextUtils.isEmpty(messages.get(position).getThumbnail_url())) {

            if (messages.get(position).getThumbnail_url().startsWith("file://")) {
                url = messages.get(position).getThumbnail_url();
            } else {
                url = MXKit.getInstance().getKitConfiguration().getServerHost() + messages.get(position).getThumbnail_url();
            }
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(url, holder.thumbnail);
        } else {
            // With no thumbnail, pending loads for this recycled ImageView are cancelled and the
            // picture is cleared, so an earlier message's image does not appear here.
            ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }

        return convertView;
    }

    class ImageHolder {
        public ImageView thumbnail;
        public ImageView videoMask;
    }

}
