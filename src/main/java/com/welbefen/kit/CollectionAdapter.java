/*
 * Binds a list of collected messages to list rows, picking one of seven row layouts from each
 * item's message_type string. Each row gets a sender header (avatar, name, relative time) plus
 * content for its type. getItemViewType and getView test the same type strings, so ListView only
 * hands a row a recycled view of the same layout; unknown types fall back to type 0, the text
 * layout. One PlayVoiceEngine serves every voice row: togglePlay starts or stops playback by
 * position, and getView reads the engine's playing position to choose which voice row animates.
 * Images load through the ImageLoader singleton, with relative URLs prefixed by the configured
 * server host.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.view.RoundImageView;
import com.welbefen.kit.ui.chat.PlayVoiceEngine;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class CollectionAdapter extends BaseAdapter {

    private Context                          ctx         = null;

    /**
     * Scratch reference to the holder of the row being bound; every getView call reassigns it, so
     * it is only meaningful inside that call.
     */
    private ViewHolder                       holder      = null;

    /**
     * Backing list, kept as the caller's reference; positions given to getView, getItem and
     * togglePlay index straight into it.
     */
    private List<CollectionObject>           data        = null;

    private PlayVoiceEngine                  playVoiceEngine = null;

    public CollectionAdapter(Context context, List<CollectionObject> list) {
        this.ctx = context;
        this.data = list;
        // The engine gets a back reference to this adapter right after creation; setHandler later
        // casts to the same concrete class, so this field must keep holding a VoicePlayEngineImpl.
        this.playVoiceEngine = new VoicePlayEngineImpl();
        ((VoicePlayEngineImpl) this.playVoiceEngine).setAdapter(this);
    }

    public void setHandler(Handler handler) {
        ((VoicePlayEngineImpl) this.playVoiceEngine).setHandler(handler);
    }

    public boolean isPlaying() {
        return this.playVoiceEngine.isPlaying();
    }

    public void setPlaying(boolean playing) {
        this.playVoiceEngine.setPlaying(playing);
    }

    /**
     * Three cases by engine state: tapping the row that is playing stops it, tapping another row
     * while something plays stops that clip and starts the new one, and with nothing playing it
     * only starts. Example: with position 3 playing, togglePlay(5) stops 3 and plays 5, while
     * togglePlay(3) only stops.
     */
    public void togglePlay(int position) {
        if(playVoiceEngine.getPlayingVoicePosition() == position && playVoiceEngine.isPlaying()) {
            playVoiceEngine.stopPlayVoice();
        } else if(playVoiceEngine.isPlaying()) {
            playVoiceEngine.stopPlayVoice();
            playVoiceEngine.playVoice(position);
        } else {
            playVoiceEngine.playVoice(position);
        }
    }

    /**
     * Only clears the mute flag on the shared AudioPlayer singleton; it makes no call on
     * playVoiceEngine.
     */
    public void stopMedia() {
        AudioPlayer.getInstance().setMuted(false);
    }

    @Override
    public int getItemViewType(int position) {
        String message_type = data.get(position).getMessage_type();
        if("text_message".equals(message_type)) {
            return 0;
        } else if("file".equals(message_type)) {
            return 1;
        } else if("image".equals(message_type)) {
            return 2;
        } else if("video".equals(message_type)) {
            return 3;
        } else if("voice_file".equals(message_type)) {
            return 4;
        } else if("link".equals(message_type)) {
            return 5;
        } else if("thread".equals(message_type)) {
            return 6;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every index from getItemViewType to be below this count, so it must
        // stay one more than the largest index, 6.
        return 7;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the slot, not the item, when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final CollectionObject object = data.get(position);
            final String message_type = object.getMessage_type();
            // A new row inflates the layout for its type and stores its child views in a holder
            // set as the view's tag. A recycled row already has the matching layout because
            // recycling is per view type, so only the tag is read.
            if(convertView == null) {
                holder = new ViewHolder();
                // Tested through getItemViewType rather than the string, so unknown types also get
                // the text layout. None of their content branches below match, so only the header
                // is bound.
                if(getItemViewType(position) == 0) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_text, null);
                    holder.textMessageView = (TextView) convertView.findViewById(R.id.collection_message);
                } else if("file".equals(message_type)) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_file, null);
                    holder.fileThumbView = (ImageView) convertView.findViewById(R.id.file_thumb);
                    holder.fileNameView = (TextView) convertView.findViewById(R.id.file_name);
                    holder.fileSizeView = (TextView) convertView.findViewById(R.id.file_size);
                } else if("image".equals(message_type)) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_image, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.image_content);
                } else if("video".equals(message_type)) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_video, null);
                    holder.videoCoverView = (ImageView) convertView.findViewById(R.id.video_cover);
                    holder.videoMaskView = (ImageView) convertView.findViewById(R.id.video_mask);
                } else if("voice_file".equals(message_type)) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_voice, null);
                    holder.voiceAnimView = (TextView) convertView.findViewById(R.id.message_voice_play_anim_tv);
                    holder.voiceDurationView = (TextView) convertView.findViewById(R.id.message_voice_duration);
                } else if("link".equals(message_type)) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_link, null);
                    holder.linkHeaderView = (LinearLayout) convertView.findViewById(R.id.link_message_header);
                    holder.linkWebHeaderView = (LinearLayout) convertView.findViewById(R.id.link_message_web_header);
                    holder.linkTimeView = (TextView) convertView.findViewById(R.id.message_web_link_time);
                    holder.linkTitleView = (TextView) convertView.findViewById(R.id.link_title);
                    holder.linkThumbLayout = (RelativeLayout) convertView.findViewById(R.id.link_thumb_layout);
                    holder.linkThumbView = (ImageView) convertView.findViewById(R.id.link_thumb);
                    holder.linkDescView = (TextView) convertView.findViewById(R.id.link_desc);
                } else if("thread".equals(message_type)) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_thread, null);
                    holder.threadThumbLayout = (RelativeLayout) convertView.findViewById(R.id.thread_thumb_layout);
                    holder.threadThumbView = (ImageView) convertView.findViewById(R.id.thread_thumb);
                    holder.threadTitleView = (TextView) convertView.findViewById(R.id.thread_title);
                }
                // Header views are looked up for every layout. A layout without one leaves the
                // field null, and the avatar and name blocks check for that.
                holder.avatarView = (RoundImageView) convertView.findViewById(R.id.user_avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.message_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = null;
            String avatar_url = null;
            // The sender is looked up in PersonCache only for a positive id. With no id or no
            // cached person, name and avatar stay null and sender_noexist stays true; the link
            // branch uses that flag to choose its header.
            final int sender_id = object.getSender_id();
            boolean sender_noexist = true;
            if(sender_id > 0){
                CachePerson person = PersonCache.getInstance().getPerson(ctx, sender_id);
                if(person != null){
                    name = person.getName();
                    avatar_url = person.getAvatar_url();
                    sender_noexist = false;
                }
            }

            ImageLoader instance = ImageLoader.getInstance();
            if(holder.avatarView != null){
                // Reset to the default icon with no click handler first, because a recycled row
                // may still hold the previous sender's image and listener.
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.avatarView.setImageResource(R.drawable.mx_default_icon_avatar);
                holder.avatarView.setOnClickListener(null);
                holder.avatarView.setClickable(false);
                if(avatar_url != null && (!"".equals(avatar_url))){
                    // A path starting with "/" is taken as relative to the server, so "/a/b.png"
                    // becomes server host + "/a/b.png"; any other value goes to the loader
                    // unchanged.
                    if(avatar_url.startsWith("/")){
                        instance.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                                + avatar_url,
                                holder.avatarView, Constants.AVATAR_IMAGE_OPTIONS,
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    }else{
                        instance.displayImage(avatar_url, holder.avatarView, Constants.AVATAR_IMAGE_OPTIONS,
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    }
                    // The avatar opens the sender's profile only when a URL exists; otherwise it
                    // stays unclickable from the reset above.
                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiHelper.openPersonDetail(ctx, sender_id);
                        }
                    });

                }
            }

            if(holder.nameView != null){
                // Cleared first so a recycled row never shows the previous sender's name.
                holder.nameView.setText("");
                if(name != null && (!"".equals(name))) {
                    holder.nameView.setText(name);
                    holder.nameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiHelper.openPersonDetail(ctx, sender_id);
                        }
                    });
                }
            }

            // created_at is a number stored as a string and passed to formatRelativeDate. A
            // non-numeric value makes Long.parseLong throw NumberFormatException, which the outer
            // catch absorbs, and the type-specific content is then left unbound.
            if(object.getCreated_at() != null && (!"".equals(object.getCreated_at()))) {
                holder.timeView.setText(DateUtils.formatRelativeDate(ctx, Long.parseLong(object.getCreated_at())));
            } else {
                holder.timeView.setText("");
            }

            if("text_message".equals(message_type)) {
                // The title is parsed as HTML. The cast expects Html.fromHtml to return a
                // SpannableStringBuilder, and EmojiFormatter then formats emoji in it.
                SpannableStringBuilder ssb = (SpannableStringBuilder) Html.fromHtml(object.getTitle());
                holder.textMessageView.setText(EmojiFormatter.getInstance(ctx).format(ctx, ssb));
            } else if("file".equals(message_type)) {
                if(object.getThumbnail_url() != null && (!"".equals(object.getThumbnail_url()))) {
                    String url = null;
                    // A thumbnail without an http or https scheme counts as a server path and gets
                    // the server host prefixed.
                    if(!(object.getThumbnail_url().startsWith("http://") || object.getThumbnail_url()
                            .startsWith("https://"))) {
                        url = MXKit.getInstance().getKitConfiguration().getServerHost()
                                + object.getThumbnail_url();
                    } else {
                        url = object.getThumbnail_url();
                    }
                    instance.displayImage(url, holder.fileThumbView, Constants.THUMBNAIL_IMAGE_OPTIONS,
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                } else {
                    // A null URI is still passed to the loader with the same options, so this
                    // recycled view gets the loader's empty-URI handling rather than keeping an
                    // earlier thumbnail.
                    instance.displayImage(null, holder.fileThumbView, Constants.THUMBNAIL_IMAGE_OPTIONS);
                }
                holder.fileNameView.setText(object.getFile_name());
                holder.fileSizeView.setText(UiHelper.formatFileSize(object.getFile_size()));
            } else if("image".equals(message_type)) {
                if(object.getThumbnail_url() != null && (!"".equals(object.getThumbnail_url()))) {
                    String url = null;
                    if(!(object.getThumbnail_url().startsWith("http://") || object.getThumbnail_url()
                            .startsWith("https://"))) {
                        // Server-relative images get a "/1280x1280" suffix, so "/files/9" becomes
                        // host + "/files/9/1280x1280"; absolute URLs are used unchanged.
                        url = MXKit.getInstance().getKitConfiguration().getServerHost()
                                + object.getThumbnail_url() + "/1280x1280";
                    } else {
                        url = object.getThumbnail_url();
                    }

                    holder.imageView.setVisibility(View.VISIBLE);
                    // After loading, the view's height is set to half the bitmap's pixel width,
                    // whatever the bitmap's height. Example: a 1000-pixel-wide bitmap gives a
                    // 500-pixel-tall view.
                    instance.displayImage(url, holder.imageView, new SimpleImageLoadingListener(){
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            int imgWidth = loadedImage.getWidth();
                            ViewGroup.LayoutParams lp = view.getLayoutParams();
                            lp.height = imgWidth / 2;
                            view.setLayoutParams(lp);
                        }
                    });

                } else {
                    holder.imageView.setVisibility(View.GONE);
                }
            } else if("video".equals(message_type)) {
                // The play mask is hidden until a cover is requested, so a video row without a
                // thumbnail shows neither cover nor mask.
                holder.videoMaskView.setVisibility(View.GONE);
                if(object.getThumbnail_url() != null && (!"".equals(object.getThumbnail_url()))) {
                    String url = null;
                    if(!(object.getThumbnail_url().startsWith("http://") || object.getThumbnail_url()
                            .startsWith("https://"))) {
                        url = MXKit.getInstance().getKitConfiguration().getServerHost()
                                + object.getThumbnail_url();
                    } else {
                        url = object.getThumbnail_url();
                    }
                    holder.videoCoverView.setVisibility(View.VISIBLE);
                    instance.displayImage(url, holder.videoCoverView, new SimpleImageLoadingListener(){
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // scaleSize fits the cover into a square of
                            // mx_conversation_message_pic_size pixels and keeps its aspect ratio.
                            // The result replaces the view's layout params with FrameLayout
                            // params.
                            final int[] imageDimensions = scaleSize(loadedImage, ctx.getResources()
                                    .getDimensionPixelSize(R.dimen.mx_conversation_message_pic_size));
                            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(imageDimensions[0], imageDimensions[1]);
                            view.setLayoutParams(linearParams);
                        }
                    });
                    // The mask is made visible as soon as the cover load is requested, before the
                    // cover image arrives.
                    holder.videoMaskView.setVisibility(View.VISIBLE);
                } else {
                    holder.videoCoverView.setVisibility(View.GONE);
                }
            } else if("voice_file".equals(message_type)) {
                // Duration is hidden by default and shown only when positive, formatted through
                // mx_collections_voice_unit.
                holder.voiceDurationView.setVisibility(View.GONE);
                if(object.getDuration() > 0) {
                    holder.voiceDurationView.setText(String.format(
                            ctx.getString(R.string.mx_collections_voice_unit), object.getDuration()));
                    holder.voiceDurationView.setVisibility(View.VISIBLE);
                }
                // Only the row the engine reports as playing gets an animation; a fresh
                // AnimationDrawable is fetched and started on each bind. Every other voice row
                // gets the static icon, so a recycled row does not keep an old animation.
                if(playVoiceEngine.getPlayingVoicePosition() == position && playVoiceEngine.isPlaying()) {
                    AnimationDrawable anim = (AnimationDrawable) ctx.getResources().getDrawable(
                            R.drawable.mx_voice_from_icon_anim);
                    holder.voiceAnimView.setCompoundDrawablesWithIntrinsicBounds(anim, null, null, null);
                    anim.start();
                } else {
                    holder.voiceAnimView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.mx_icon_others_voice4, 0, 0, 0);
                }
            } else if("link".equals(message_type)) {
                // With no known sender, the row shows the web header, whose time view is filled by
                // the same created_at rule as the common time. With a known sender, the user
                // header is shown instead.
                if(sender_noexist){
                    holder.linkHeaderView.setVisibility(View.GONE);
                    holder.linkWebHeaderView.setVisibility(View.VISIBLE);
                    if(object.getCreated_at() != null && (!"".equals(object.getCreated_at()))) {
                        holder.linkTimeView.setText(DateUtils.formatRelativeDate(ctx, Long.parseLong(object.getCreated_at())));
                    } else {
                        holder.linkTimeView.setText("");
                    }
                }else{
                    holder.linkHeaderView.setVisibility(View.VISIBLE);
                    holder.linkWebHeaderView.setVisibility(View.GONE);
                }
                // Same URL rule as the file branch, tested the other way round: http or https URLs
                // are used directly, and anything else gets the server host prefixed.
                if(object.getThumbnail_url() != null && (!"".equals(object.getThumbnail_url()))) {
                    final String url = object.getThumbnail_url();
                    if(url.startsWith("http://") || url.startsWith("https://")) {
                        instance.displayImage(url, holder.linkThumbView, Constants.PREVIEW_IMAGE_OPTIONS,
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    } else {
                        instance.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                                        + url, holder.linkThumbView,
                                Constants.PREVIEW_IMAGE_OPTIONS, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    }
                    holder.linkThumbLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.linkThumbLayout.setVisibility(View.GONE);
                }
                holder.linkTitleView.setText(object.getTitle());
                String url = object.getUrl();
                String app_url = object.getApp_url();
                // When app_url is set, the description is cleared; otherwise the link's url is
                // shown as the description.
                if(app_url != null && (!"".equals(app_url))) {
                    holder.linkDescView.setText("");
                } else {
                    holder.linkDescView.setText(url);
                }
            } else if("thread".equals(message_type)) {
                if(object.getThumbnail_url() != null && (!"".equals(object.getThumbnail_url()))) {
                    String url = object.getThumbnail_url();
                    if(url.startsWith("http://") || url.startsWith("https://")) {
                        instance.displayImage(url, holder.threadThumbView, Constants.PREVIEW_IMAGE_OPTIONS,
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    } else {
                        instance.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                                        + url, holder.threadThumbView,
                                Constants.PREVIEW_IMAGE_OPTIONS, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    }
                    holder.threadThumbLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.threadThumbLayout.setVisibility(View.GONE);
                }
                // A non-empty title is rendered like a text message. Without a title, one is built
                // from the sender's name and app_type; it stays empty when the name is unknown or
                // app_type is none of the five handled values.
                if(object.getTitle() != null && (!"".equals(object.getTitle()))) {
                    SpannableStringBuilder ssb = (SpannableStringBuilder) Html.fromHtml(object.getTitle());
                    holder.threadTitleView.setText(EmojiFormatter.getInstance(ctx).format(ctx, ssb));
                } else {
                    String title = "";
                    if(name != null && (!"".equals(name))) {
                        String app_type = object.getApp_type();
                        if("update".equals(app_type)) {
                            title = String.format(ctx.getString(R.string.mx_collections_thread_title_update), name);
                        } else if("mini_task".equals(app_type)) {
                            title = String.format(ctx.getString(R.string.mx_collections_thread_title_mini_task), name);
                        } else if("event".equals(app_type)) {
                            title = String.format(ctx.getString(R.string.mx_collections_thread_title_event), name);
                        } else if("poll".equals(app_type)) {
                            title = String.format(ctx.getString(R.string.mx_collections_thread_title_poll), name);
                        } else if("announcement".equals(app_type)) {
                            title = String.format(ctx.getString(R.string.mx_collections_thread_title_announcement), name);
                        }
                    }
                    holder.threadTitleView.setText(title);
                }
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError a garbage collection is requested, and the row is returned as
            // far as it was bound.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Scales both sides by maxSize divided by the longer side, truncating to int, so the longer
     * side becomes maxSize and the ratio holds. Example with maxSize 300: 400x200 gives scale 0.75
     * and 300x150, and 200x400 gives 150x300. Smaller images are scaled up the same way.
     */
    private int[] scaleSize(Bitmap bitmap, int maxSize) {
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        float scale = 0;
        final int[] result = new int[2];
        if(imageWidth >= imageHeight) {
            scale = (float) maxSize / (float) imageWidth;
        } else {
            scale = (float) maxSize / (float) imageHeight;
        }
        result[0] = (int) (scale * (float) imageWidth);
        result[1] = (int) (scale * (float) imageHeight);
        return result;
    }

    /**
     * Caches the child views of one row. Each layout fills its own fields and the header fields,
     * so fields for other types stay null.
     */
    class ViewHolder {
        RoundImageView avatarView;
        TextView nameView;
        TextView timeView;
        TextView textMessageView;
        TextView voiceAnimView;
        TextView voiceDurationView;
        ImageView imageView;
        ImageView videoCoverView;
        ImageView videoMaskView;
        ImageView fileThumbView;
        TextView fileNameView;
        TextView fileSizeView;
        LinearLayout linkHeaderView;
        LinearLayout linkWebHeaderView;
        TextView linkTimeView;
        TextView linkTitleView;
        RelativeLayout linkThumbLayout;
        ImageView linkThumbView;
        TextView linkDescView;
        RelativeLayout threadThumbLayout;
        ImageView threadThumbView;
        TextView threadTitleView;

        private ViewHolder() {
        }
    }
}
