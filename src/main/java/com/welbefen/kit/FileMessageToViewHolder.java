/*
 * Renders an outgoing file message as a conversation row. createCurrentView inflates the layout
 * and keeps its child views in fields; init reads those fields, so it must run afterwards, and
 * binds the message at the given position. init shows the current account's avatar, the thumbnail
 * or a default icon, and the file name and size. It then wires the tap that opens, previews or
 * downloads the file, the send-state indicator with its resend tap, the long press, and the
 * forward-selection toggle, which reports each change to the listener from setOnSelectedListener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.chat.vh.send.SendFileViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public final class FileMessageToViewHolder extends
        SendFileViewHolder {

    private View currentView = null;

    private LinearLayout mx_message_descript_header = null;
    private ImageView userAvatar = null;

    private LinearLayout fileClickArea = null;
    private TextView fileName = null;
    private ImageView fileThumb = null;
    private TextView fileSize = null;

    private ImageView messageState = null;
    private TextView uploadProgress = null;
    private ProgressBar uploadProgressBar = null;
    private ImageButton imgbtn_message_selected = null;
    /**
     * Local forward-selection state. Each init resets it from the message's isForward flag, and
     * each tap on forwardView flips it.
     */
    private Boolean isselected = false;
    private View forwardView = null;
    public ConversationItemHolder.OnSelectedListener mOnselectedListener;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(
                R.layout.mx_conversation_message_file_to, null);

        mx_message_descript_header = (LinearLayout) currentView
                .findViewById(R.id.mx_message_descript_header);
        userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        fileClickArea = (LinearLayout) currentView
                .findViewById(R.id.file_click_area);
        fileThumb = (ImageView) currentView.findViewById(R.id.file_thumb);
        fileName = (TextView) currentView.findViewById(R.id.file_name);
        fileSize = (TextView) currentView.findViewById(R.id.file_size);

        uploadProgressBar = (ProgressBar) currentView
                .findViewById(R.id.uploading_pb);
        messageState = (ImageView) currentView.findViewById(R.id.message_state);
        uploadProgress = (TextView) currentView
                .findViewById(R.id.upload_progress);
        imgbtn_message_selected = (ImageButton) currentView
                .findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position,
                     List<ConversationMessage> messages, Boolean isSelected) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        final ConversationMessage message = messages.get(position);

        // Resets the avatar to the default drawable before displayUserAvatar runs, so the row
        // starts from a known image.
        userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);

        // Takes the avatar from the current account's identity, not from any sender field on the
        // message.
        displayUserAvatar(userAvatar, CacheManager.getInstance().getUserAccount()
                .getCurrentIdentity().getAvatar_url(), position);

        // The thumbnail url is relative; it is appended to the configured server host string
        // before loading. An empty or null url falls back to the generic file icon.
        if (message.getThumbnail_url() != null
                && !"".equals(message.getThumbnail_url())) {
            imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + message.getThumbnail_url(),
                    fileThumb, Constants.THUMBNAIL_IMAGE_OPTIONS, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        } else {
            fileThumb.setImageResource(R.drawable.mx_ic_fp_file);
        }

        fileName.setText(message.getName());
        fileSize.setText(UiHelper.formatFileSize(message.getSize()));
        // Only a message with a non-empty download url gets a tap handler; any other message has
        // its tap handler cleared below.
        if (message.getDownload_url() != null
                && !"".equals(message.getDownload_url())) {

            fileClickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileViewer fileViewer = new FileViewer(context);
                    if (message.getDownload_url().startsWith("file://")) {
                        String path = message.getDownload_url().replaceFirst(
                                "file://", "");
                        File file = new File(path);
                        if (file.exists()) {
                            fileViewer.openPath(path, message.getContent_type(), context);
                            return;
                        }
                    }
                    // Branch order: with downloads allowed and an owa url set, the position goes
                    // to the inherited handleFileClickEvent. With downloads forbidden but an owa
                    // url set, that url is opened in MXWebActivity after the server host. With no
                    // owa url and downloads allowed, the file is opened by path or downloaded.
                    // Otherwise a download-forbidden toast is shown.
                    boolean isDownloadForbidden = MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden();
                    if (!isDownloadForbidden && !TextUtils.isEmpty(message.getOwa_url())) {
                        handleFileClickEvent(position);
                    } else if (!TextUtils.isEmpty(message.getOwa_url())) {
                        MXWebActivity.loadUrl(context, MXKit.getInstance().getKitConfiguration().getServerHost()  + message.getOwa_url());
                    } else if(!isDownloadForbidden) {

                        if (message.getDownload_url().startsWith("file://")) {
                            fileViewer.openPath(message.getDownload_url().replaceFirst(
                                    "file://", ""), message.getContent_type(), context);
                        } else {
                            UiHelper.downloadConversationFile(context, message, true);
                        }
                    } else {
                        UiHelper.showToastRes(context, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                    }
                }
            });
        } else {
            // Clears a handler left by an earlier init call on this holder, so a message without a
            // download url does not react to taps.
            fileClickArea.setOnClickListener(null);
        }

        // 0: sent, 1: sending, 2: failed
        switch (message.getMessageSendState()) {
            // Only these three states change the indicators. Any other value skips the switch and
            // leaves the views as an earlier init set them.
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                uploadProgressBar.setVisibility(View.GONE);
                messageState.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.GONE);
                break;
            // While sending, an upload entry in MessageSendManager's progress map, keyed by
            // message id, means progress is known; for example, progress 42 shows "42%". Without
            // an entry the row shows the resend icon, the same as a failed send.
            case ConversationMessage.MESSAGE_STATE_SENDING:
                uploadProgressBar.setVisibility(View.VISIBLE);
                messageState.setVisibility(View.GONE);
                UploadAttachment entry = MessageSendManager.getInstance()
                        .getProgressMap().get(message.getMessage_id());
                if (entry != null) {
                    uploadProgress.setVisibility(View.VISIBLE);
                    uploadProgress.setText(entry.getProgress() + "%");
                    messageState.setVisibility(View.GONE);
                } else {
                    uploadProgressBar.setVisibility(View.GONE);
                    uploadProgress.setVisibility(View.GONE);
                    messageState.setVisibility(View.VISIBLE);
                    messageState.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state is set to sending and saved through DBStoreHelper before
                            // handleResendEvent runs, so the stored message already reflects the
                            // retry.
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                            DBStoreHelper.getInstance(context).updateMessage(message);
                            handleResendEvent(position);
                        }
                    });
                }
                break;
            // A failed send hides both progress views and shows the state icon, wired to the same
            // resend steps as a sending message with no progress entry.
            case ConversationMessage.MESSAGE_STATE_FAIL:
                uploadProgressBar.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.GONE);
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
        // The long press is registered for every message, whether or not a tap handler was set.
        // Its boolean result decides whether the event is consumed.
        fileClickArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return handleLongClickEvent(view.getContext(), position,
                        message);
            }
        });
        displayMessageDescriptHeader(mx_message_descript_header, position,
                messages);
        // setSelectedView receives the caller's isSelected flag, while the toggle below starts
        // from the message's isForward flag instead.
        setSelectedView(imgbtn_message_selected, forwardView, isSelected);
        isselected = messages.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                // setOnSelectedListener must have been called before the user taps, because the
                // listener is called without a null check.
                mOnselectedListener.onSelectedChanged(isselected);
            }
        });
    }


    /**
     * Replaces any earlier listener; the holder keeps only the last one set.
     */
    public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener listener) {
        this.mOnselectedListener = listener;

    }

    /**
     * selected is applied only when selectionMode is true. The isselected field is left as it is.
     */
    public void setSelectState(Boolean selectionMode, Boolean selected) {
        if (selectionMode) {
            imgbtn_message_selected.setSelected(selected);
        }

    }

}
