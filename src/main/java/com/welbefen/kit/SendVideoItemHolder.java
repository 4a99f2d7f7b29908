/*
 * Binds an outgoing video message to its chat row. createCurrentView must run before init, because
 * it inflates the layout and caches the views that init fills. init loads the thumbnail cover and
 * resizes it once loaded, wires playback, long-press and multi-select clicks, and chooses the
 * progress, mask, percent and retry widgets from the send state and the upload progress tracked by
 * MessageSendManager. Resend taps first store the message as sending through DBStoreHelper, then
 * call handleResendEvent. computeScaledSize supplies the cover size used in the load callback.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.send.SendVideoViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public final class SendVideoItemHolder extends SendVideoViewHolder {

    private View currentView = null;

    private LinearLayout mx_message_descript_header = null;

    private ImageView userAvatar = null;

    private FrameLayout videoClickArea = null;

    private ImageView videoCover = null;

    private ProgressBar uploadingProgressBar = null;

    private ImageView videoMask = null;

    private ImageView messageState = null;

    private TextView uploadProgress = null;

    /* 多选状态下的选择控件 */
    private ImageButton imgbtn_message_selected = null;

    private Boolean isselected = false;

    private View forwardView = null;

    public ConversationItemHolder.OnSelectedListener mOnselectedListener;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_video_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        videoClickArea = (FrameLayout) currentView.findViewById(R.id.video_click_area);
        videoCover = (ImageView) currentView.findViewById(R.id.video_cover);
        uploadingProgressBar = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        videoMask = (ImageView) currentView.findViewById(R.id.video_mask);
        messageState=(ImageView)currentView.findViewById(R.id.message_state);
        uploadProgress = (TextView) currentView.findViewById(R.id.upload_progress);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);


        return currentView;
    }

    @Override
    public void init(final Context context,final int position, List<ConversationMessage> data, Boolean isSelected) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        // There is no empty check here, so position must index into data.
        final ConversationMessage message = data.get(position);

        userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);
        displayUserAvatar(userAvatar, CacheManager.getInstance().getUserAccount().getCurrentIdentity().getAvatar_url(), position);

        // A non-null, non-empty thumbnail URL shows the cover and starts loading it; otherwise the
        // cover is hidden.
        if (message.getThumbnail_url()!=null && !"".equals(message.getThumbnail_url())){
            videoCover.setVisibility(View.VISIBLE);
            imageLoader.displayImage(MediaCacheUtil.resolveThumbnailUrl(message), videoCover, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
                    // Once loaded, the cover is resized to fit the pic-size dimension, the second
                    // child of the cover's parent FrameLayout gets the same params so both match,
                    // handleThumbnailLoadedEvent is called, and the bitmap is saved to the video
                    // thumbnail directory.
                    int[] size = computeScaledSize(loadedImage, context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_message_pic_size));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size[0], size[1]);
                    view.setLayoutParams(params);
                    ImageView videoMark = (ImageView) ((FrameLayout) view.getParent()).getChildAt(1);
                    videoMark.setLayoutParams(params);
                    handleThumbnailLoadedEvent();
                    MediaCacheUtil.saveThumbnail(message, loadedImage, MediaCacheUtil.getVideoThumbnailDirectory());
                }
            });
        } else {
            videoCover.setVisibility(View.GONE);
        }

        videoClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from starting playback is printed and swallowed, so the tap does
                // not propagate it.
                try {
                    handleVideoStartEvent(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each branch sets the progress bar, mask, state icon and percent text, so nothing from a
        // previous bind lingers in these four views.
        switch(message.getMessageSendState()) {
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                uploadingProgressBar.setVisibility(View.GONE);
                videoMask.setVisibility(View.VISIBLE);
                messageState.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_SENDING:
                uploadingProgressBar.setVisibility(View.VISIBLE);
                videoMask.setVisibility(View.GONE);
                messageState.setVisibility(View.GONE);
                // A progress entry exists only while MessageSendManager tracks this message id; a
                // tracked upload at 42 shows "42%". A message still marked sending without an
                // entry is shown like a failure, with a resend icon.
                UploadAttachment ua=MessageSendManager.getInstance().getProgressMap().get(message.getMessage_id());
                if(ua!=null){
                    uploadProgress.setVisibility(View.VISIBLE);
                    uploadProgress.setText(ua.getProgress()+"%");
                    messageState.setVisibility(View.GONE);
                }else{
                    uploadingProgressBar.setVisibility(View.GONE);
                    uploadProgress.setVisibility(View.GONE);
                    videoMask.setVisibility(View.VISIBLE);
                    messageState.setVisibility(View.VISIBLE);
                    messageState.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state is set back to sending and persisted before the resend is
                            // requested, so the stored record reflects the retry before
                            // handleResendEvent runs.
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                            DBStoreHelper.getInstance(context).updateMessage(message);
                            SendVideoItemHolder.this.handleResendEvent(position);
                        }
                    });
                }
                break;
            case ConversationMessage.MESSAGE_STATE_FAIL:
                uploadingProgressBar.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.GONE);
                videoMask.setVisibility(View.VISIBLE);
                messageState.setVisibility(View.VISIBLE);
                messageState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                        DBStoreHelper.getInstance(context).updateMessage(message);
                        handleResendEvent(position);
                    }
                });

                break;
        }

        // Long-press on the video area passes the bound message and position, as the text row
        // does.
        videoClickArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position,message);
            }
        });

        displayMessageDescriptHeader(mx_message_descript_header, position, data);

        /* 消息多选状态处理 */
        setSelectedView(imgbtn_message_selected, forwardView, isSelected);

        // Reseeded from the message's forward flag on every bind; the forward-area tap toggles
        // this copy.
        isselected = data.get(position).isForward();

        /* 点击消息的多选区域 */
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //改变当前条目选中状态
                isselected=!isselected;
                //回调通知选中状态变化
                mOnselectedListener.onSelectedChanged(isselected);
                // Here the listener is notified before the button is updated, so the listener sees
                // the new value before the UI does.
                imgbtn_message_selected.setSelected(isselected);
            }
        });
    }


    /**
     * Scales the bitmap so that its longer side equals sliceSize while keeping its aspect ratio:
     * 400x200 with sliceSize 240 gives rate 0.6 and 240x120, and 300x600 gives rate 0.4 and
     * 120x240. Square bitmaps take the width branch, and the int casts truncate toward zero.
     */
    private int[] computeScaledSize(Bitmap bitmap, int sliceSize) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        float rate = 0;
        if (bw >= bh) {
            rate = sliceSize / (float) bw;
        } else {
            rate = sliceSize / (float) bh;
        }

        return new int[] {(int) (rate * bw), (int) (rate * bh)};
    }

    /* 设置回调函数 */
    public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener listener) {
        this.mOnselectedListener = listener;
    }

    /**
     * Only updates the button while multi-select is on, using the passed selected value.
     */
    public void setSelectState(Boolean isMultiSelected, Boolean selected) {
        if(isMultiSelected) {
            imgbtn_message_selected.setSelected(selected);
        }
    }

}
