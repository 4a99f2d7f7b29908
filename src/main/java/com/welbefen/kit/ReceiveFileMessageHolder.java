/*
 * Binds a received file message with several parts: the sender's avatar and name from the person
 * cache, the file thumbnail, the file name and formatted size. A tap on the file previews, opens,
 * downloads or refuses it, depending on the kit's download policy and whether an OWA URL exists.
 * createCurrentView must run before init, which resets reused views before filling them. The row
 * also carries a forward-selection toggle. Its flag starts from the message's forward state and is
 * reported through the listener from setOnSelectedListener, which must be set before the toggle is
 * tapped.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveFileViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class ReceiveFileMessageHolder extends ReceiveFileViewHolder{

    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView userAvatar = null;
    private TextView senderName = null;
    private LinearLayout fileClickArea = null;
    private TextView fileName = null;
    private ImageView fileThumb = null;
    private TextView fileSize = null;
    private ImageButton imgbtn_message_selected = null;
    /**
     * Holder-local forward selection flag, seeded from message.isForward() in init and flipped by
     * each tap on forwardView.
     */
    private Boolean isselected = false;
    private View forwardView = null;
    /**
     * Receives every selection change from the toggle. It stays null until setOnSelectedListener
     * is called.
     */
    public ConversationItemHolder.OnSelectedListener mOnselectedListener;
    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_file_from, null);
        this.mx_message_descript_header = (LinearLayout)this.currentView.findViewById(R.id.mx_message_descript_header);
        this.userAvatar = (ImageView)this.currentView.findViewById(R.id.user_avatar);
        this.senderName = (TextView)this.currentView.findViewById(R.id.sender_name);
        this.fileClickArea = (LinearLayout)this.currentView.findViewById(R.id.file_click_area);
        this.fileThumb = (ImageView)this.currentView.findViewById(R.id.file_thumb);
        this.fileName = (TextView)this.currentView.findViewById(R.id.file_name);
        this.fileSize = (TextView)this.currentView.findViewById(R.id.file_size);
        this.imgbtn_message_selected = (ImageButton) this.currentView.findViewById(R.id.message_forward_selected);
        this.forwardView = this.currentView.findViewById(R.id.forward_click_view);
        return this.currentView;
    }

    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> messages, Boolean isforwardSelected ) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        final ConversationMessage message = messages.get(position);
        // Defaults are applied first, so a reused row never keeps the previous sender's avatar,
        // long-press handler or name. When the cache returns no person, these defaults stay in
        // place.
        this.userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);
        this.userAvatar.setOnLongClickListener(null);
        this.senderName.setVisibility(View.GONE);
        CachePerson person = PersonCache.getInstance().getPerson(context, message.getSender_id());
        if (person != null) {
            displayUserAvatar(this.userAvatar, person.getAvatar_url(), position);
            final String name = person.getName();
            // The avatar long press is wired only for a non-empty name, because it hands that name
            // to handleAtEvent.
            if (name != null && !"".equals(name)) {
                this.userAvatar.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return handleAtEvent(name);
                    }

                });
                displayUserName(this.senderName, name);

            }
        }
        if (message.getThumbnail_url() != null && !"".equals(message.getThumbnail_url())) {
            String url = null;
            if (!message.getThumbnail_url().startsWith("http://") && !message.getThumbnail_url().startsWith("https://")) {
                url = MXKit.getInstance().getKitConfiguration().getServerHost()
                        + message.getThumbnail_url();
            } else {
                url = message.getThumbnail_url();
            }
            imageLoader.displayImage(url, this.fileThumb,
                    Constants.THUMBNAIL_IMAGE_OPTIONS,
                    Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        }
        this.fileName.setText(message.getName());
        this.fileSize.setText(UiHelper.formatFileSize(message.getSize()));
        // Cleared first, so a reused row without a download URL keeps no stale click handler. For
        // such a message, tapping the file does nothing.
        this.fileClickArea.setOnClickListener(null);
        if (message.getDownload_url() != null && !"".equals(message.getDownload_url())) {
            this.fileClickArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean forbidden = MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden();
                    // There are four outcomes. Not forbidden with an OWA URL calls
                    // handleFileClickEvent. Forbidden with an OWA URL opens host + OWA URL in
                    // MXWebActivity. Not forbidden without an OWA URL opens or downloads the file.
                    // Forbidden without one shows a toast.
                    if (forbidden || TextUtils.isEmpty(message.getOwa_url())) {
                        if (!TextUtils.isEmpty(message.getOwa_url())) {
                            String url = MXKit.getInstance().getKitConfiguration().getServerHost()
                                    + message.getOwa_url();
                            MXWebActivity.loadUrl(context, url);
                        } else {
                            if (!forbidden) {
                                FileViewer fileViewer = new FileViewer(context);
                                if (message.getDownload_url().startsWith("file://")) {
                                    fileViewer.openPath(message.getDownload_url()
                                                    .replaceFirst("file://", ""), message.getContent_type(),
                                            context);
                                } else {
                                    UiHelper.downloadConversationFile(context, message, true);
                                }
                            } else {
                                UiHelper.showToastRes(context, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        handleFileClickEvent(position);
                    }
                }

            });
        }
        // The long press is wired whether or not a download URL exists.
        this.fileClickArea.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }

        });
        displayMessageDescriptHeader(this.mx_message_descript_header, position, messages);
        // setSelectedView receives the caller's flag, while the toggle's own flag is taken from
        // the message on the next line.
        setSelectedView(this.imgbtn_message_selected,this.forwardView,isforwardSelected);
        this.isselected = messages.get(position).isForward();
        this.forwardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the local flag and reports it. setOnSelectedListener must have been
                // called before the first tap.
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelectedChanged(isselected);
            }

        });
    }

    public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener onselectedListener){
         this.mOnselectedListener = onselectedListener;
    }

    /**
     * Applies selected only when selectionMode is true. Both values are unboxed, so neither
     * may be null.
     */
    public void setSelectState(Boolean selectionMode,Boolean selected){
         if(selectionMode){
             this.imgbtn_message_selected.setSelected(selected.booleanValue());
         }
    }
}
